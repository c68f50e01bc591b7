package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfo {
    /**
     * Her kurulu cihaz icin farki bir device_id uretir.
     * Cihazın uygulamayı siler yeniden yüklerse farklı bir device_id uretir.
     */
    public static String getDeviceId(Context ctx) {
        // An empty stored value means no id has been made yet. Once saved, the same id returns
        // until the app's data is cleared.
        SharedPreferences sp = ctx.getSharedPreferences("dev.yildiz.sharedpreferences", Context.MODE_PRIVATE);
        String id = sp.getString("device_id", "");
        if (id.equals("")) {
            // cihaza özel kalıcı bir id al
            String androidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // sonuna random bir deger ekle
            String unique = androidID + StringUtils.randomHex(32);
            // sayfayi sonraki acilislarda tekrar random devide id uretilmesini onlemek icin yaz
            sp.edit().putString("device_id", unique).apply();
            return unique;
        } else {
            // önceden üretilen kayitli idyi geri ver
            return id;
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getSdkVersion() {
        // Appending "" turns the int SDK level into a String, for example 33 becomes "33".
        return (Build.VERSION.SDK_INT) + "";
    }
}
