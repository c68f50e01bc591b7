/*
 * Pages through chat media messages, showing an image or a video thumbnail per page. A single tap
 * on a page flips one adapter-wide controls flag and reports it through ToggleListener. Messages
 * whose thumbnail is null are reloaded from the chat database, which the constructor opens with
 * the logged user's password. A video page's play button opens VideoPlayerActivity with the
 * message id.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jsibbold.zoomage.ZoomageView;
import com.bumptech.glide.Glide;
import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.VideoPlayerActivity;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class MediaPagerAdapter extends RecyclerView.Adapter<MediaPagerAdapter.MediaViewHolder> {


    private Context context;
    private List<Message> items;
    ToggleListener listener;
    private boolean controlsVisible;
    User settings;
    SQLiteDatabase database;
    GestureDetector gestureDetector;

    public MediaPagerAdapter(Context context, List<Message> items, ToggleListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        settings = ChatManager.getInstance().getLoggedUser();
        // Opened once here and reused by every bind; getPassword is called on the logged user, so
        // construction needs one to exist.
        database = ChatDatabase.getInstance(context ).getWritableDatabase(settings.getPassword());
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                // The flag belongs to the adapter, not to a page, and starts false, so the first
                // tap anywhere reports true.
                controlsVisible = !controlsVisible;
                listener.onToggle(controlsVisible);

                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {

                // The default returns false, so double taps are left for the view itself, such as
                // zooming.
                return super.onDoubleTap(e);
            }
        });
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_pager_view, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        // A null entry returns early, so the recycled holder keeps whatever the last bind showed.
        if(items.get(position) == null)
            return;

        // reload the message from the database when its content is missing
        if(items.get(position ).getThumbnail() == null) {
            Message msg = items.get(position);
            Message newMsg = ChatDatabase.getInstance(context ).getMessageByMid(database , msg.getId());
            // Writes the loaded message back into the caller's list, so later binds and clicks at
            // this position use it without another query.
            items.set(position, newMsg);
        }

        // The zoomable image only consumes what the detector handles, so its own pinch and pan
        // still work.
        holder.imageView.setOnTouchListener((v, event) -> {
            return gestureDetector.onTouchEvent(event);
        });

        // The page root always consumes touches so the detector sees the whole gesture sequence.
        holder.itemView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });

        // Types other than image and video match neither branch and keep the visibility from a
        // previous bind.
        if(items.get(position ).getType().equals("image")){
            holder.videoContainer.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
            Glide.with(context ).load(items.get(position).getThumbnail())
                    .into(holder.imageView);

        }else if(items.get(position ).getType().equals("video")){
            holder.videoContainer.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.GONE);

            // For videos the caption holds the thumbnail as Base64 text, decoded to bytes for
            // Glide.
            String base64 = items.get(position ).getCaption();
            Glide.with(context ).asBitmap().load(Base64.decode(base64 , Base64.DEFAULT))
                    .into(holder.videoThumb);

            holder.playButton.setOnClickListener(v -> {
                Intent intent = new Intent(context , VideoPlayerActivity.class);
                // Starting an activity from a non-Activity context requires a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Reads the list at click time, so a message reloaded above supplies the id.
                intent.putExtra("BUNDLE_MESSAGE_ID" , items.get(position ).getId());
                context .startActivity(intent);
            });
        }
    }

    public interface ToggleListener{
        void onToggle(boolean visible);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class MediaViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout videoContainer;
        ImageView videoThumb;
        ZoomageView imageView;
        ImageButton playButton;

        public MediaViewHolder(View itemView) {
            super(itemView);
            videoContainer = itemView.findViewById(R.id.videoView);
            videoThumb = itemView.findViewById(R.id.videoThumb);
            imageView = itemView.findViewById(R.id.imageView);
            playButton = itemView.findViewById(R.id.play_video_button);
        }


    }
}
