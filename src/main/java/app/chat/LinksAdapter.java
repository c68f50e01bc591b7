/*
 * Lists link messages grouped under date headers. The headers use the same rules as the file list,
 * against the current time and the previous row. Each row shows the message's getMimeType text.
 * Every URL in that text becomes a span tied to spanListener, and the "see message" area reports
 * the row position and message id to listener. Both listeners are set separately and are read at
 * different times. spanListener is read when a row is bound. listener is read when the area is
 * tapped.
 */
package app.chat;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinksAdapter extends RecyclerView.Adapter
{
  private String logTag = "LinksAdapterTAG";
  private String title = "";
  private Context context;
  private List<Message> links;
  /**
   * Copied into each LinkSpan at bind time, so it must be set before rows are bound to take effect
   * on them.
   */
  private LinkClickListener spanListener;
  /**
   * Read through getListener only when "see message" is tapped, so it must be set before the first
   * tap.
   */
  LinkClickListener listener;

  public LinksAdapter(Context context, List<Message> links)
  {
    this.context = context;
    this.links = links;
  }

  @Override
  public LinkViewHolder onCreateViewHolder(ViewGroup parent, int i)
  {
    return createLinkViewHolder(parent, i);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    LinkViewHolder viewHolder = (LinkViewHolder)holder;
    bindViewHolder(viewHolder, position);
  }

  @Override
  public int getItemCount() {
    return this.links.size();
  }

  public LinkViewHolder createLinkViewHolder(ViewGroup parent, int viewType)
  {
    LayoutInflater inflater = LayoutInflater.from(this.context);
    View layoutView = inflater.inflate(R.layout.row_link_fragment_item, parent, false);
    LinkViewHolder viewHolder = new LinkViewHolder(layoutView);
    return viewHolder;
  }

  public void setSpanListener(LinkClickListener spanListener) {
    this.spanListener = spanListener;
  }

  public void setListener(LinkClickListener listener)
  {
    this.listener = listener;
  }

  public LinkClickListener getListener() {
    return this.listener;
  }

  public void bindViewHolder(LinkViewHolder holder, int position) {
    Message message = (Message)this.links.get(position);
    Message prevItem = null;
    if (position != 0) {
      prevItem = (Message)this.links.get(position - 1);
    }

    setDateHeader(message, prevItem, holder);
    holder.seeMessage.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        // The position sent is the one from bind time, along with this row's message id.
        LinksAdapter.this.getListener().onLinkClick(position, message.getId());
      }
    });
    bindLinkRow(holder, message, this.spanListener);
  }

  public void bindLinkRow(LinkViewHolder holder, Message message, LinkClickListener spanListener) {
    // The cell is made visible on every bind, so a recycled row never stays hidden.
    holder.cell.setVisibility(0);
    // The plain text is set first, so a row whose text has no URL still shows it.
    holder.linkText.setText(message.getMimeType());
    linkify(holder.linkText, message.getMimeType(), spanListener);
    // Returning true consumes the long press, so the TextView does nothing else with it.
    holder.linkText.setOnLongClickListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v) {
        return true;
      }
    });
  }

  void linkify(TextView view, String linkText, LinkClickListener spanListener)
  {
    String[] regexList = { "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]" };

    SpannableString spannableString = new SpannableString(linkText);

    for (int k = 0; k < regexList.length; k++) {
      String regex = regexList[k];
      // Flag 32 is Pattern.DOTALL.
      Pattern pattern = Pattern.compile(regex, 32);
      Matcher matcher = pattern.matcher(linkText);

      while (matcher.find()) {
        int start = matcher.start();
        int end = matcher.end();
        LinkSpan span = new LinkSpan(spanListener);
        span.link = linkText.substring(start, end);
        // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE. The same SpannableString is set again after each
        // match, so the view ends up with all spans. With no match, the caller's plain text stays.
        spannableString.setSpan(span, start, end, 33);
        view.setText(spannableString);
      }
    }
    view.setLinkTextColor(this.context.getResources().getColor(R.color.textLink));
    view.setLinksClickable(true);
    // LinkMovementMethod is what routes touches on the text to its clickable spans.
    view.setMovementMethod(LinkMovementMethod.getInstance());
    // Non-focusable, so the link text does not take focus from the row.
    view.setFocusable(false);
  }

  // The section header is shown only when it differs from the previous item's header.
  private void setDateHeader(Message message, Message prevMessage, LinkViewHolder holder)
  {
    // Produces the same header strings as the file list's version, relative to the time the row is
    // bound.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(message.getTimestamp());
    Calendar prevCal = Calendar.getInstance();
    if (prevMessage != null) {
      prevCal.setTimeInMillis(prevMessage.getTimestamp());
    }
    Calendar now = Calendar.getInstance();

    String header = "BUGÜN";
    int year = now.get(1);
    if (year == cal.get(1)) {
      int month = now.get(2);
      if (month == cal.get(2)) {
        int week = now.get(3);
        if (week == cal.get(3)) {
          int day = now.get(6);
          if (day != cal.get(6))
            header = "BU HAFTA";
          else
            header = "BUGÜN";
        }
        else
        {
          header = "BU AY";
        }
      } else {
        header = new SimpleDateFormat("LLLL").format(cal.getTime());
      }
    } else {
      header = "" + cal.get(1);
    }

    String prevHeader = "";
    if (prevMessage != null) {
      int year2 = now.get(1);
      if (year2 == prevCal.get(1)) {
        int month2 = now.get(2);
        if (month2 == prevCal.get(2)) {
          int week2 = now.get(3);
          if (week2 == prevCal.get(3)) {
            int day2 = now.get(6);
            if (day2 != prevCal.get(6))
              prevHeader = "BU HAFTA";
            else
              prevHeader = "BUGÜN";
          }
          else
          {
            prevHeader = "BU AY";
          }
        } else {
          prevHeader = new SimpleDateFormat("LLLL").format(prevCal.getTime());
        }
      } else {
        prevHeader = "" + prevCal.get(1);
      }
    }

    if (prevMessage == null) {
      holder.dateHeader.setText(header);
      holder.dateHeader.setVisibility(0);
    } else if (header.equals(prevHeader)) {
      holder.dateHeader.setVisibility(8);
    } else {
      holder.dateHeader.setText(header);
      holder.dateHeader.setVisibility(0);
    }
  }

  public class LinkViewHolder extends RecyclerView.ViewHolder
  {
    LinearLayout seeMessage;
    TextView linkText;
    TextView dateHeader;
    ConstraintLayout cell;

    /**
     * Each id must exist in row_link_fragment_item with the matching view class.
     */
    public LinkViewHolder(View itemView)
    {
      super(itemView);
      this.seeMessage = ((LinearLayout)itemView.findViewById(R.id.row_link_see_message));
      this.linkText = ((TextView)itemView.findViewById(R.id.link_text));
      this.dateHeader = ((TextView)itemView.findViewById(R.id.date_textView));
      this.cell = ((ConstraintLayout)itemView.findViewById(R.id.cell_link));
    }
  }
}
