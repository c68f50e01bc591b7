package app.chat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import stub.chatserver.ChatServer;

/** Test helper: the stand-in server, following the activities that the app starts, and what a screen shows. */
public final class Screen {
    private static ChatServer server;

    private Screen() {
    }

    /**
     * The stand-in chat server, started once per JVM on a free port of this machine; the addresses
     * that Config read from config.properties are pointed at that port (several test JVMs may run).
     */
    public static synchronized ChatServer server() throws Exception {
        if (server == null) {
            server = ChatServer.start(0);
            Properties settings = settings();
            for (String key : settings.stringPropertyNames()) {
                settings.setProperty(key, settings.getProperty(key).replace("127.0.0.1:8790", "127.0.0.1:" + server.port()));
            }
        }
        return server;
    }

    /** Sets one of the app's settings (config.properties) and returns the value it had. */
    public static String setting(String key, String value) throws Exception {
        return (String) settings().setProperty(key, value);
    }

    private static Properties settings() throws Exception {
        Field field = Config.class.getDeclaredField("settings");
        field.setAccessible(true);
        return (Properties) field.get(Config.getInstance());
    }

    /**
     * Starts "me" as the app keeps a signed-in session: the user with its server token, the
     * database opened with the key "db-key", and its key pair stored as profile creation leaves it.
     */
    public static User signIn(String me, String token, String[] keys) {
        Application app = RuntimeEnvironment.getApplication();
        User user = new UserAccount(me);
        user.setEmailAddress(me);
        user.setPassword("db-key");
        user.setFirstName("");
        user.setLastName(token);
        ChatManager.start(app, user);
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        db.execSQL("CREATE TABLE IF NOT EXISTS ecdhkeys (_id INTEGER PRIMARY KEY AUTOINCREMENT,public_key TEXT,private_key TEXT )");
        ChatDatabase.getInstance(app).addEcdhKeys(db, keys[0], keys[1]);
        return user;
    }

    /** Runs the main looper while background work (AsyncTasks, server calls) comes back to it. */
    public static void idle() {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Follows each activity that the current one starts, as the system would, and returns the last. */
    public static Activity follow(Activity activity) {
        for (int hop = 0; hop < 5; hop++) {
            idle();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) return activity;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                activity = Robolectric.buildActivity(cls, next).setup().get();
            } catch (ClassNotFoundException e) {
                return activity;
            }
        }
        idle();
        return activity;
    }

    /** The visible views of the activity, one a line, with their texts. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        describe(activity.getWindow().getDecorView(), 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? idName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!(view instanceof ViewGroup) || !id.isEmpty() || !text.isEmpty()) {
            out.append("  ".repeat(depth)).append(view.getClass().getSimpleName()).append(id).append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), depth + 1, out);
        }
    }

    private static String idName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }
}
