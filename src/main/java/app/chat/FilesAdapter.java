/*
 * Shows a list of file messages and opens the selected one. Each bind fills a row from the Message
 * at that position. It also compares that message's timestamp-based section header with the
 * previous row's header to decide whether the header is shown. Tapping the open area dispatches on
 * the message's type string. A pdf goes to an in-app activity by message id. The doc, spreadsheet,
 * presentation and text types read the file bytes from the encrypted chat database with the
 * logged-in user's password, write them to a randomly named cache file, and hand that file to an
 * external viewer through an ACTION_VIEW intent.
 */
package app.chat;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.PdfDetailsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

public class FilesAdapter extends RecyclerView.Adapter
{
  /**
   * Used for inflating rows, reading resources, opening the database, building FileProvider URIs
   * and starting every viewer activity.
   */
  private Context context;
  private String logTag = "FilesAdapterTAG";

  /**
   * Held by reference and read on every bind and count. Row order is list order, and the element
   * at position - 1 decides whether a row's date header is hidden.
   */
  private List<Message> files;

  public FilesAdapter(Context context, List<Message> files)
  {
    this.context = context;
    this.files = files;
  }

  @Override
  public FilesAdapter.FileViewHolder onCreateViewHolder(ViewGroup parent, int i) {
    return createFileViewHolder(parent, i);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // This cast holds because onCreateViewHolder only ever returns a FileViewHolder.
    FilesAdapter.FileViewHolder viewHolder = (FilesAdapter.FileViewHolder)holder;
    bindViewHolder(viewHolder, position);
  }

  @Override
  public int getItemCount() {
    // An empty list shows no rows.
    return this.files.size();
  }

  public FileViewHolder createFileViewHolder(ViewGroup parent, int viewType)
  {
    LayoutInflater inflater = LayoutInflater.from(this.context);
    // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
    // lets the layout's own params be used.
    View layoutView = inflater.inflate(R.layout.row_file_fragment_item, parent, false);
    FileViewHolder viewHolder = new FileViewHolder(layoutView);
    return viewHolder;
  }

  /**
   * Fills every view of a recycled row and replaces its click listener. Each field that gets a
   * value must be set on every bind, or a reused row keeps text from its last message.
   */
  public void bindViewHolder(FileViewHolder holder, int position) {
    Message message = (Message)this.files.get(position);
    Message prevMessage = null;
    // Position 0 has no predecessor, so prevMessage stays null and the first row always shows its
    // header.
    if (position != 0) {
      prevMessage = (Message)this.files.get(position - 1);
    }

    setFileIcon(holder.icon, message.getType());
    message.getType().equals("pdf");

    setDateHeader(message, prevMessage, holder);

    // The title shows the message's getUrl value as the file name.
    holder.title.setText(message.getUrl());
    // The page count is written with the literal " sayfa • " suffix as a separator before the
    // size.
    holder.pageCount.setText(message.getPageCount() + " sayfa • ");
    // The long value of getDuration is formatted as the file size. getDuration must not return
    // null here, because unboxing it would throw.
    String temp = StringUtils.formatFileSize(message.getDuration().longValue());
    // If the formatted size is null or empty, the size view is not touched in this bind.
    if ((temp != null) && (!temp.isEmpty())) {
      String fileSize = StringUtils.formatFileSize(message.getDuration().longValue()) + " • ";
      holder.size.setText(fileSize);
    }
    holder.type.setText(message.getType());

    // Calendar uses the device's default time zone and locale. So the shown day, such as
    // "05.03.2024"-style dd.MM.yyyy, follows the phone's settings.
    Calendar dateC = Calendar.getInstance();
    dateC.setTimeInMillis(message.getTimestamp());
    CharSequence day = android.text.format.DateFormat.format("dd.MM.yyyy", dateC);
    String dateStr = day.toString();
    holder.date.setText(dateStr);

    // The listener captures this row's message, so each rebind installs a new one for the new
    // message.
    holder.openButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        // A switch on a String throws a NullPointerException if getType is null. Types not listed
        // here do nothing when tapped.
        switch (message.getType())
        {
        case "doc":
          FilesAdapter.this.openDoc(message);
          break;
        case "docx":
          FilesAdapter.this.openDoc(message);
          break;
        case "xls":
          FilesAdapter.this.openXls(message);
          break;
        case "xlsx":
          FilesAdapter.this.openXls(message);
          break;
        case "ppt":
          FilesAdapter.this.openPpt(message);
          break;
        case "txt":
          FilesAdapter.this.openTxt(message);
          break;
        case "pdf":
          FilesAdapter.this.openPdf(message);
          break;
        case "xla":
          FilesAdapter.this.openXls(message);
          break;
        case "xlt":
          FilesAdapter.this.openXls(message);
          break;
        case "pptx":
          FilesAdapter.this.openPpt(message);
        }
      }
    });
  }

  /**
   * Handles doc and docx: it loads the bytes, writes a temp file with the matching extension, and
   * asks another app to view it.
   */
  private void openDoc(Message message)
  {
    // The logged-in user must be set, because the user's password is the key used to open the
    // encrypted database.
    ChatManager chatManager = ChatManager.getInstance();
    User activeUser = chatManager.getLoggedUser();
    SQLiteDatabase database_ = ChatDatabase.getInstance(this.context).getWritableDatabase(activeUser.getPassword());

    // The file content is stored in the database and looked up by message id, not read from the
    // message object.
    byte[] msg = ChatDatabase.getInstance(this.context).getFileBytesByMid(database_, message.getId());
    File tempFile = null;
    try
    {
      // A random UUID name keeps repeated opens of the same file from overwriting a copy another
      // app may still be reading.
      String UUID_string = UUID.randomUUID().toString();
      // FileProvider.getUriForFile requires this cache directory to be one of the provider's
      // configured paths. Otherwise it throws IllegalArgumentException.
      String tempFileName = this.context.getCacheDir().getAbsolutePath();

      if (message.getType().equals("doc")) {
        tempFileName = tempFileName + "/" + UUID_string + ".doc";
      } else if (message.getType().equals("docx")) {
        tempFileName = tempFileName + "/" + UUID_string + ".docx";
      }
      tempFile = new File(tempFileName);
      // deleteOnExit only acts if the VM shuts down normally, so the cache directory may still
      // hold these copies later.
      tempFile.deleteOnExit();

      FileOutputStream fileOuputStream = new FileOutputStream(tempFile);
      fileOuputStream.write(msg);
      fileOuputStream.close();
    }
    catch (IOException ex) {
      // The failure is only logged. Execution continues to build the URI from tempFile.
      Log.d("!!!", "doc create temp file error: " + ex.getMessage());
    }

    Uri fileURI = Uri.fromFile(tempFile);

    // The extension is taken after the last dot, for example "1f…e2.docx" gives "docx".
    // MimeTypeMap then maps it to a MIME type, or to null if the extension is unknown.
    String fileExtension = tempFile.getName().substring(tempFile.getName().lastIndexOf(".") + 1);
    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
    String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
    try
    {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      if (Build.VERSION.SDK_INT >= 24) {
        intent.setFlags(1);
        Uri contentUri = FileProvider.getUriForFile(this.context, "com.melvarex.dev.provider", tempFile);
        intent.setDataAndType(contentUri, mimeType);
      } else {
        // Before API 24 the plain file URI works. It is sent with a fixed Word MIME type for both
        // doc and docx.
        intent.setDataAndType(fileURI, "application/msword");
      }
      this.context.startActivity(intent);
    }
    catch (ActivityNotFoundException nfe) {
      // Toast length 1 is LENGTH_LONG. The message is shown when no installed app accepts the VIEW
      // intent.
      Toast.makeText(this.context, "DOC/DOCX açabilecek bir uygulama bulunamadı", 1).show();
    }
  }

  /**
   * Same flow as openDoc, for the four spreadsheet types the bind switch routes here.
   */
  private void openXls(Message message)
  {
    ChatManager chatManager = ChatManager.getInstance();
    User activeUser = chatManager.getLoggedUser();
    SQLiteDatabase database_ = ChatDatabase.getInstance(this.context).getWritableDatabase(activeUser.getPassword());

    byte[] msg = ChatDatabase.getInstance(this.context).getFileBytesByMid(database_, message.getId());
    File tempFile = null;
    try
    {
      String UUID_string = UUID.randomUUID().toString();
      String tempFileName = this.context.getCacheDir().getAbsolutePath();

      // Each of xls, xlsx, xla and xlt keeps its own extension, so the MIME type looked up below
      // matches the real format.
      if (message.getType().equals("xls")) {
        tempFileName = tempFileName + "/" + UUID_string + ".xls";
      } else if (message.getType().equals("xlsx")) {
        tempFileName = tempFileName + "/" + UUID_string + ".xlsx";
      } else if (message.getType().equals("xla")) {
        tempFileName = tempFileName + "/" + UUID_string + ".xla";
      } else if (message.getType().equals("xlt")) {
        tempFileName = tempFileName + "/" + UUID_string + ".xlt";
      }
      tempFile = new File(tempFileName);
      tempFile.deleteOnExit();

      FileOutputStream fileOuputStream = new FileOutputStream(tempFile);
      fileOuputStream.write(msg);
      fileOuputStream.close();
    }
    catch (IOException ex) {
      Log.d("!!!", "audio create temp file error: " + ex.getMessage());
    }

    Uri fileURI = Uri.fromFile(tempFile);

    String fileExtension = tempFile.getName().substring(tempFile.getName().lastIndexOf(".") + 1);
    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
    String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
    try
    {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      if (Build.VERSION.SDK_INT >= 24) {
        intent.setFlags(1);
        Uri contentUri = FileProvider.getUriForFile(this.context, "com.melvarex.dev.provider", tempFile);
        intent.setDataAndType(contentUri, mimeType);
      } else {
        // Before API 24 every spreadsheet variant is sent as application/vnd.ms-excel.
        intent.setDataAndType(fileURI, "application/vnd.ms-excel");
      }
      this.context.startActivity(intent);
    }
    catch (ActivityNotFoundException nfe)
    {
      Toast.makeText(this.context, "XLS/XLSX vs. açabilecek bir uygulama bulunamadı", 1).show();
    }
  }

  /**
   * Same flow as openDoc for ppt and pptx. Unlike the other openers it is public.
   */
  public void openPpt(Message message)
  {
    ChatManager chatManager = ChatManager.getInstance();
    User activeUser = chatManager.getLoggedUser();
    SQLiteDatabase database_ = ChatDatabase.getInstance(this.context).getWritableDatabase(activeUser.getPassword());

    byte[] msg = ChatDatabase.getInstance(this.context).getFileBytesByMid(database_, message.getId());
    File tempFile = null;
    try
    {
      String UUID_string = UUID.randomUUID().toString();
      String tempFileName = this.context.getCacheDir().getAbsolutePath();

      if (message.getType().equals("ppt")) {
        tempFileName = tempFileName + "/" + UUID_string + ".ppt";
      } else if (message.getType().equals("pptx")) {
        tempFileName = tempFileName + "/" + UUID_string + ".pptx";
      }
      tempFile = new File(tempFileName);
      tempFile.deleteOnExit();

      FileOutputStream fileOuputStream = new FileOutputStream(tempFile);
      fileOuputStream.write(msg);
      fileOuputStream.close();
    }
    catch (IOException ex) {
      Log.d("!!!", "doc create temp file error: " + ex.getMessage());
    }

    Uri fileURI = Uri.fromFile(tempFile);

    String fileExtension = tempFile.getName().substring(tempFile.getName().lastIndexOf(".") + 1);
    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
    String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
    try
    {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      if (Build.VERSION.SDK_INT >= 24) {
        intent.setFlags(1);
        Uri contentUri = FileProvider.getUriForFile(this.context, "com.melvarex.dev.provider", tempFile);
        intent.setDataAndType(contentUri, mimeType);
      } else {
        // For older devices the MIME type comes from the mime_ppt string resource, not a literal.
        intent.setDataAndType(fileURI, this.context.getResources().getString(R.string.mime_ppt));
      }
      this.context.startActivity(intent);
    }
    catch (ActivityNotFoundException nfe)
    {
      Toast.makeText(this.context, "PPT/PPTX açabilecek bir uygulama bulunamadı", 1).show();
    }
  }

  /**
   * Same flow as openDoc for text files.
   */
  private void openTxt(Message message)
  {
    ChatManager chatManager = ChatManager.getInstance();
    User activeUser = chatManager.getLoggedUser();
    SQLiteDatabase database_ = ChatDatabase.getInstance(this.context).getWritableDatabase(activeUser.getPassword());

    byte[] msg = ChatDatabase.getInstance(this.context).getFileBytesByMid(database_, message.getId());
    File tempFile = null;
    try
    {
      String UUID_string = UUID.randomUUID().toString();
      String tempFileName = this.context.getCacheDir().getAbsolutePath();

      // The name always ends in .txt, because only the "txt" type is routed here.
      tempFileName = tempFileName + "/" + UUID_string + ".txt";
      tempFile = new File(tempFileName);
      tempFile.deleteOnExit();

      FileOutputStream fileOuputStream = new FileOutputStream(tempFile);
      fileOuputStream.write(msg);
      fileOuputStream.close();
    }
    catch (IOException ex) {
      Log.d("!!!", "audio create temp file error: " + ex.getMessage());
    }

    Uri fileURI = Uri.fromFile(tempFile);

    String fileExtension = tempFile.getName().substring(tempFile.getName().lastIndexOf(".") + 1);
    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
    String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
    try
    {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      if (Build.VERSION.SDK_INT >= 24) {
        intent.setFlags(1);
        Uri contentUri = FileProvider.getUriForFile(this.context, "com.melvarex.dev.provider", tempFile);
        intent.setDataAndType(contentUri, mimeType);
      } else {
        intent.setDataAndType(fileURI, "text/plain");
      }
      this.context.startActivity(intent);
    }
    catch (ActivityNotFoundException nfe)
    {
      Toast.makeText(this.context, "TXT açabilecek bir uygulama bulunamadı", 1).show();
    }
  }

  /**
   * Picks the icon by type in the same groups the bind switch uses. Adding a new type means
   * updating this method, that switch, and an open method together.
   */
  private void setFileIcon(ImageView imageView, String type)
  {
    if ((type.equals("doc")) || (type.equals("docx"))) {
      imageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_doc_icon));
    } else if ((type.equals("xls")) || (type.equals("xlsx")) || (type.equals("xla")) || (type.equals("xlt")))
    {
      imageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_xls_icon));
    } else if (type.equals("txt")) {
      imageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_txt_icon));
    } else if (type.equals("pdf")) {
      imageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_pdf_icon));
    } else if ((type.equals("ppt")) || (type.equals("pptx")))
      imageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_ppt_icon));
  }

  // The section header is shown only when it differs from the previous item's header.
  private void setDateHeader(Message message, Message prevMessage, FileViewHolder holder)
  {
    // The header is computed against the current time at bind time. For example, if today is
    // day-of-year 130 and the message is from day 128 of the same month and week, the result is
    // "BU HAFTA". If it is from an earlier week of this month, the result is "BU AY". If it is
    // from an earlier month of this year, the result is that month's name. If it is from an
    // earlier year, the result is the bare year number.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(message.getTimestamp());
    Calendar prevCal = Calendar.getInstance();
    if (prevMessage != null) {
      prevCal.setTimeInMillis(prevMessage.getTimestamp());
    }
    Calendar now = Calendar.getInstance();

    String header = "BUGÜN";
    // Calendar fields 1, 2, 3 and 6 are YEAR, MONTH, WEEK_OF_YEAR and DAY_OF_YEAR. Because month
    // is checked before week, a message from last month's final days that share this week still
    // gets a month name.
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
        // "LLLL" is the full stand-alone month name in the default locale.
        header = new SimpleDateFormat("LLLL").format(cal.getTime());
      }
    } else {
      header = "" + cal.get(1);
    }

    // prevHeader must be derived by exactly the same rules as header. Otherwise equal groups would
    // compare unequal and headers would repeat.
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

    // Visibility 0 is VISIBLE and 8 is GONE. Both branches set visibility explicitly, because a
    // recycled row may arrive with either state.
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

  /**
   * flag 268435456 is FLAG_ACTIVITY_NEW_TASK, which lets this start from a context that is not an
   * Activity. The viewer receives the message id and the getUrl value as the file name.
   */
  private void openPdf(Message message)
  {
    Intent taintedIntent = new Intent(this.context, PdfDetailsActivity.class);
    taintedIntent.setFlags(268435456);
    taintedIntent.putExtra("BUNDLE_MESSAGE_ID", message.getId());
    taintedIntent.putExtra("fileName", message.getUrl());
    this.context.startActivity(taintedIntent);
  }

  /**
   * Looks up each child view once per inflated row, so binds can reuse the references.
   */
  public class FileViewHolder extends RecyclerView.ViewHolder
  {
    ImageView icon;
    TextView title;
    TextView pageCount;
    TextView size;
    TextView type;
    TextView date;
    RelativeLayout openButton;
    TextView dateHeader;

    public FileViewHolder(View itemView)
    {
      super(itemView);
      // Each id must exist in row_file_fragment_item with the view class it is cast to. Otherwise
      // binding fails with a null or a ClassCastException.
      this.icon = ((ImageView)itemView.findViewById(R.id.file_fragment_file_image));
      this.title = ((TextView)itemView.findViewById(R.id.file_fragment_file_title));
      this.pageCount = ((TextView)itemView.findViewById(R.id.files_fragment_page_count));
      this.size = ((TextView)itemView.findViewById(R.id.files_fragment_file_size));
      this.type = ((TextView)itemView.findViewById(R.id.files_fragment_file_type_text));
      this.date = ((TextView)itemView.findViewById(R.id.files_fragment_file_date));
      this.openButton = ((RelativeLayout)itemView.findViewById(R.id.files_fragment_open_file));
      this.dateHeader = ((TextView)itemView.findViewById(R.id.date_textView));
    }
  }
}
