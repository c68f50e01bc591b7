/*
 * Shows image and video message thumbnails. A thumbnail's bytes come either from the base64
 * caption, when retryCount is 0, or from getEncryptionKey otherwise. Images fill the image view.
 * Videos fill the preview inside a separate video layout, and the two layouts are switched by
 * visibility. Tapping any cell opens ImageDetailsActivity with the tapped id, the recipient id and
 * every message id in list order.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.ImageDetailsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MediaAdapter2 extends RecyclerView.Adapter
{
  private Context context;
  private List<Message> files;
  private String logTag = "MediaAdapterTAG";
  /**
   * Not used for binding. It is passed unchanged to the details screen.
   */
  private String recipientId;

  public MediaAdapter2(Context activityContext, List<Message> files, String recipientId)
  {
    this.context = activityContext;
    this.files = files;
    this.recipientId = recipientId;
  }

  @Override
  public MediaViewHolder onCreateViewHolder(ViewGroup parent, int i) {
    return createMediaViewHolder(parent, i);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    MediaViewHolder viewHolder = (MediaViewHolder)holder;
    bindViewHolder(viewHolder, position);
  }

  @Override
  public int getItemCount() {
    return this.files.size();
  }

  public MediaViewHolder createMediaViewHolder(ViewGroup parent, int viewType) {
    // Inflates with the parent's context rather than the stored one.
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View itemView = inflater.inflate(R.layout.row_media_fragment_item, parent, false);
    return new MediaViewHolder(itemView);
  }

  public void bindViewHolder(MediaViewHolder holder, int position) {
    Message message = (Message)this.files.get(position);

    // fullImage is re-enabled on every bind, so a recycled cell is always tappable.
    holder.fullImage.setEnabled(true);
    if (message.getType().equals("image")) {
      holder.videoLayout.setVisibility(8);
      holder.imageView.setVisibility(0);
      byte[] mediaBytes = null;
      // Base64 flag 0 is DEFAULT. decode throws IllegalArgumentException if the caption is not
      // valid base64.
      if (message.getRetryCount() == 0)
        mediaBytes = Base64.decode(message.getCaption(), 0);
      else {
        mediaBytes = message.getEncryptionKey();
      }
      if (mediaBytes != null) {
        // decodeByteArray returns null for bytes that are not an image, which leaves the view with
        // no bitmap.
        Bitmap bitImage = BitmapFactory.decodeByteArray(mediaBytes, 0, mediaBytes.length);
        holder.imageView.setImageBitmap(bitImage);
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
    }
    else if (message.getType().equals("video"))
    {
      holder.videoLayout.setVisibility(0);
      holder.imageView.setVisibility(8);
      byte[] mediaBytes = null;
      // Same source rule as for images: the caption when retryCount is 0, and the stored bytes
      // otherwise.
      if (message.getRetryCount() == 0)
        mediaBytes = Base64.decode(message.getCaption(), 0);
      else {
        mediaBytes = message.getEncryptionKey();
      }
      if (mediaBytes != null) {
        Bitmap bitImage = BitmapFactory.decodeByteArray(mediaBytes, 0, mediaBytes.length);
        holder.videoPreview.setImageBitmap(bitImage);
        holder.videoPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }

    }

    holder.fullImage.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        MediaAdapter2.this.openImageDetails(message);
      }
    });
  }

  private void openImageDetails(Message message) {
    Calendar.getInstance().getTimeInMillis();
    ArrayList<String> messageIds = new ArrayList<>();
    // Every id is sent in list order, which lets the details screen move between items starting at
    // the tapped one.
    for (Message messageElem : this.files) {
      messageIds.add(messageElem.getId());
    }
    Intent imageIntent = new Intent(this.context, ImageDetailsActivity.class);
    // FLAG_ACTIVITY_NEW_TASK, so the stored context need not be an Activity.
    imageIntent.setFlags(268435456);
    imageIntent.putExtra("BUNDLE_MESSAGE_ID", message.getId());
    imageIntent.putExtra("BUNDLE_RECIPIENT_ID", this.recipientId);
    imageIntent.putStringArrayListExtra("messageIds", messageIds);
    this.context.startActivity(imageIntent);
  }

  public class MediaViewHolder extends RecyclerView.ViewHolder
  {
    ImageView imageView;
    ConstraintLayout fullImage;
    ConstraintLayout videoLayout;
    ImageView videoPreview;

    /**
     * Each id must exist in row_media_fragment_item with the view class it is cast to.
     */
    public MediaViewHolder(View itemView)
    {
      super(itemView);
      this.videoLayout = ((ConstraintLayout)itemView.findViewById(R.id.row_video_layout));
      this.imageView = ((ImageView)itemView.findViewById(R.id.row_media_image));
      this.fullImage = ((ConstraintLayout)itemView.findViewById(R.id.full_page_image));
      this.videoPreview = ((ImageView)itemView.findViewById(R.id.row_video_preview));
    }
  }
}
