/*
 * Fills one row of a chat message list from a Message. The row shows the conversation name, the
 * date and one content cell (plain text, file, location, contact or link). Each cell begins with a
 * coloured sender prefix, and every literal, case-insensitive, accent-stripped occurrence of the
 * message's getText() value is highlighted in yellow and black in that cell's shown text. The bind
 * methods take a holder argument but read context, itemView and contactShow from the instance they
 * are called on. Tapping a row opens its conversation. Tapping a file cell may instead load the
 * file's bytes from the encrypted database into a cache file and pass it to an external viewer, or
 * to the in-app PDF screen.
 */
package app.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.AddContactActivity;
import com.melvarex.dev.ui.messages.activities.PdfDetailsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

public class MessageViewHolder2 extends RecyclerView.ViewHolder {

    /**
     * Taken from the item view at construction. It is used for colours, starting activities,
     * opening the database and finding the cache directory.
     */
    private Context context;
    private TextView conversationName;
    private TextView dateText;
    private TextView messageText;
    private ImageView fileIcon;
    private TextView fileName;
    private TextView fileInfo;
    private LinearLayout iconLayout;
    /**
     * The four cell layouts, together with messageText, are the alternative content areas.
     * hideContentViews hides all of them, and each bind method shows only its own.
     */
    private ConstraintLayout cellFile;

    private ImageView linkIcon;
    private TextView linkText;
    private ConstraintLayout cellLink;

    private ImageView locationIcon;
    private TextView locationInfo;
    private ConstraintLayout cellLocation;

    private TextView contactText;
    private TextView contactShow;
    private ConstraintLayout cellContact;

    /**
     * Looks up every child view once. Each id must exist in the inflated layout, or the field
     * stays null and the first setVisibility or setText on it throws NullPointerException.
     */
    public MessageViewHolder2(View view) {
        super(view);

        this.context = view.getContext();
        this.conversationName = view.findViewById(R.id.conversation_name);
        this.dateText = view.findViewById(R.id.message_date);
        this.messageText = view.findViewById(R.id.message_text);
        this.fileIcon = view.findViewById(R.id.file_icon);
        this.fileName = view.findViewById(R.id.file_name);
        this.fileInfo = view.findViewById(R.id.file_info);
        this.iconLayout = view.findViewById(R.id.icon_layout);
        this.cellFile = view.findViewById(R.id.cell_file);

        this.linkIcon = view.findViewById(R.id.link_icon);
        this.linkText = view.findViewById(R.id.link_text);
        this.cellLink = view.findViewById(R.id.cell_link);

        this.locationIcon = view.findViewById(R.id.location_icon);
        this.locationInfo = view.findViewById(R.id.location_info);
        this.cellLocation = view.findViewById(R.id.cell_location);

        this.contactText = view.findViewById(R.id.contact_text);
        this.contactShow = view.findViewById(R.id.contact_show);
        this.cellContact = view.findViewById(R.id.cell_contact);
    }

    /**
     * Hides messageText and all four cells. This resets a recycled row that may still show a
     * previous message's cell, so it must run before one of the bind methods; those only switch
     * views to visible.
     */
    public void hideContentViews(MessageViewHolder2 holder) {
        holder.messageText.setVisibility(View.GONE);
        holder.cellLink.setVisibility(View.GONE);
        holder.cellLocation.setVisibility(View.GONE);
        holder.cellFile.setVisibility(View.GONE);
        holder.cellContact.setVisibility(View.GONE);
    }

    /**
     * For a direct message the conversation id is the user lookup key. An unknown id gets a
     * UserAccount built from it, and the name is the contact name, or the email when that is
     * empty. For a group, the group is looked up by getLocation() and its getName() is shown.
     */
    public void bindName(MessageViewHolder2 holder, Message message) {
        String _name;
        if (message.isDirect()){
            User contact = ChatManager.getInstance().getMessageSender().findUser(message.getConversationId());
            if (contact == null) {
                contact = new UserAccount(message.getConversationId());
            }
            _name = StringUtils.isNotEmpty(contact.getContactName()) ? contact.getContactName() : contact.getEmail();
        }
        else {
            ChatGroup conv = ChatManager.getInstance().getMessageFactory().getGroup(message.getLocation());
            _name = conv.getName();
        }
        holder.conversationName.setText(_name);
    }

    public void bindDate(MessageViewHolder2 holder, Message message) {
        // The timestamp is a boxed Long, unboxed here before formatting with the view's context.
        String date = Clock.formatChatDate(itemView.getContext(), message.getTimestamp().longValue());
        holder.dateText.setText(date);
    }

    /**
     * The body is the sender prefix with getMimeType() appended. The highlight search runs over
     * that whole string, prefix included. For example, with prefix "Ann: " and text "an", both
     * "An" in the prefix (case-insensitive) and any "an" in the body are marked.
     */
    public void bindText(MessageViewHolder2 holder, Message message) {

        holder.messageText.setVisibility(View.VISIBLE);
        SpannableStringBuilder senderName = buildSenderPrefix(message);

        senderName.append(message.getMimeType());
        // Pattern.quote makes the text literal, so a query like "a.b" matches only "a.b" and not
        // "axb". Offsets found in the accent-stripped copy are applied to the unstripped builder,
        // so stripping must keep the string length. An empty query matches with zero length at
        // every position and adds only empty spans.
        Matcher matcher = Pattern.compile(Pattern.quote(StringUtils.stripAccents(message.getText()))
                , Pattern.CASE_INSENSITIVE)
                .matcher(StringUtils.stripAccents(senderName.toString()));
        // Each match gets two spans, a yellow background and a black foreground. The black
        // foreground sits over the accent colour of the prefix span.
        while (matcher.find()) {
            senderName.setSpan(new BackgroundColorSpan(Color.YELLOW),
                    matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            senderName.setSpan(new ForegroundColorSpan(Color.BLACK),
                    matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        holder.messageText.setText(senderName);

        // Replaces any click listener left from an earlier binding; a row tap opens the
        // conversation at this message.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openConversation(message);
            }
        });
    }

    /**
     * Chooses the file icon by type, shows the highlighted getUrl() as the file name, labels
     * messageText with a document icon and fixed text, and fills the page and size line. A type
     * outside the switch leaves the icon the view already had.
     */
    public void bindFile(MessageViewHolder2 holder, Message message) {

        holder.cellFile.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.VISIBLE);

        String type = message.getType();
        switch (type) {
            case "doc":
            case "docx":
                holder.fileIcon.setImageResource(R.drawable.ic_doc_icon);
                break;
            case "xls":
            case "xla":
            case "xlt":
            case "xlsx":
                holder.fileIcon.setImageResource(R.drawable.ic_xls_icon);
                break;
            case "ppt":
            case "pptx":
                holder.fileIcon.setImageResource(R.drawable.ic_ppt_icon);
                break;
            case "pdf":
                holder.fileIcon.setImageResource(R.drawable.ic_pdf_icon);
                break;
            case "txt":
            case "rtf":
                holder.fileIcon.setImageResource(R.drawable.ic_txt_icon);
                break;
        }

        // The name shown is the message URL string, with the same literal, accent-insensitive
        // highlighting as the text cell.
        SpannableStringBuilder _url = new SpannableStringBuilder(message.getUrl());
        Matcher matcher2 = Pattern.compile(Pattern.quote(StringUtils.stripAccents(message.getText()))
                , Pattern.CASE_INSENSITIVE)
                .matcher(StringUtils.stripAccents(_url.toString()));
        while (matcher2.find()) {
            _url.setSpan(new BackgroundColorSpan(Color.YELLOW),
                    matcher2.start(), matcher2.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            _url.setSpan(new ForegroundColorSpan(Color.BLACK),
                    matcher2.start(), matcher2.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        holder.fileName.setText(_url);

        SpannableStringBuilder senderName = buildSenderPrefix(message);

        // The appended space is a placeholder character. The ImageSpan on the range length-1 to
        // length replaces exactly that one space with the drawable, and the label text follows it.
        senderName.append(" ");
        senderName.setSpan(new ImageSpan(itemView.getContext(), R.drawable.ic_label_document), senderName.length() - 1, senderName.length(), 0);
        senderName.append("Belge");
        holder.messageText.setText(senderName);

        // Builds "N sayfa • size". For example, pageCount 3 and a formatted size "1.2 MB" give "3
        // sayfa • 1.2 MB". A pageCount of 0 gives only the size, and pages with an empty size
        // leave the text ending in the separator.
        StringBuilder attributes = new StringBuilder();
        int pageCount = message.getPageCount();
        if (pageCount > 0) {
            attributes.append(pageCount).append(" sayfa").
                    append(" \u2022 ");
        }
        // formatFileSize is given getDuration() as the byte count.
        String size = StringUtils.formatFileSize(message.getDuration().longValue());
        if (!size.isEmpty()) {
            attributes.append(size);
        }
        holder.fileInfo.setText(attributes.toString());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openConversation(message);
            }
        });

        // With a retry count of 0 the tap only opens the conversation. Otherwise the file type
        // picks a viewer: doc and docx go to openDoc, the four spreadsheet types to openXls, ppt
        // and pptx to openPpt, pdf to openPdf, and rtf and txt to openTxt. Any other type does
        // nothing.
        holder.cellFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message.getRetryCount() == 0) {
                    openConversation(message);
                }
                else {
                    switch (message.getType()) {
                        case "doc":
                        case "docx":
                            openDoc(message);
                            break;
                        case "xls":
                        case "xla":
                        case "xlt":
                        case "xlsx":
                            openXls(message);
                            break;
                        case "ppt":
                        case "pptx":
                            openPpt(message);
                            break;
                        case "pdf":
                            openPdf(message);
                            break;
                        case "rtf":
                        case "txt":
                            openTxt(message);
                            break;
                    }
                }
            }
        });

    }

    /**
     * getMimeType() holds a JSON object here, which Gson parses into a map. A null map or an empty
     * "info" value shows nothing: the cell and messageText stay as hideContentViews left them, and
     * no listeners are set. Gson turns JSON numbers into Double, so "info", "latitude" and
     * "longitude" must be JSON strings for the String casts to succeed.
     */
    public void bindLocation(MessageViewHolder2 holder, Message message) {
        Gson jsonConverter = new Gson();
        // The TypeToken tells Gson to build a HashMap. Gson returns null for null or empty input,
        // which the next check handles.
        Map<String, Object> map = (Map<String, Object>) jsonConverter.fromJson(message.getMimeType(),
                new TypeToken<HashMap<String, Object>>(){}.getType());
        if(map != null) {
            String info;
            if (map.containsKey("info")) {
                info = (String) map.get("info");
            }
            else {
                info = "";
            }
            if (StringUtils.isNotEmpty(info)) {

                holder.cellLocation.setVisibility(View.VISIBLE);
                holder.messageText.setVisibility(View.VISIBLE);

                // Same prefix, placeholder space and ImageSpan pattern as the file cell, here with
                // the location icon and label.
                SpannableStringBuilder senderName = buildSenderPrefix(message);

                senderName.append(" ");
                senderName.setSpan(new ImageSpan(itemView.getContext(), R.drawable.ic_label_location), senderName.length() - 1, senderName.length(), 0);
                senderName.append("Konum");
                holder.messageText.setText(senderName);

                // Only the info text is highlighted and shown in the cell; the coordinates are not
                // displayed.
                SpannableStringBuilder builder = new SpannableStringBuilder(info);
                Matcher matcher = Pattern.compile(Pattern.quote(StringUtils.stripAccents(message.getText()))
                        , Pattern.CASE_INSENSITIVE)
                        .matcher(StringUtils.stripAccents(builder.toString()));
                while (matcher.find()) {
                    builder.setSpan(new BackgroundColorSpan(Color.YELLOW),
                            matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(Color.BLACK),
                            matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }

                holder.locationInfo.setText(builder);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openConversation(message);
                    }
                });

                // The cell gets a map action only when both coordinates are present and non-empty.
                // Otherwise tapping the cell adds no action of its own.
                if (map.containsKey("latitude") && map.containsKey("longitude")) {
                    String latitude = (String) map.get("latitude");
                    String longitude = (String) map.get("longitude");
                    if (StringUtils.isNotEmpty(latitude) && StringUtils.isNotEmpty(longitude)) {
                        // info is assigned in two branches, so it is not effectively final. The
                        // lambda needs this final copy to capture it.
                        String finalInfo = info;
                        holder.cellLocation.setOnClickListener(v ->
                                ChatActions.getInstance().showLocation(latitude, longitude, finalInfo));
                    }
                }
            }
        }
    }

    /**
     * getMimeType() holds contact JSON. It is parsed into contact items, summarized into one
     * highlighted string for contactText, and passed unchanged as the "json" extra when
     * contactShow is tapped.
     */
    public void bindContact(MessageViewHolder2 holder, Message message) {

        holder.cellContact.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.VISIBLE);

        SpannableStringBuilder senderName = buildSenderPrefix(message);

        senderName.append(" ");
        senderName.setSpan(new ImageSpan(itemView.getContext(), R.drawable.ic_label_contact), senderName.length() - 1, senderName.length(), 0);
        senderName.append("Kişi");

        holder.messageText.setText(senderName);

        List<ContactItem> contacts = ContactParser.contactsFromJson(message.getMimeType());
        SpannableStringBuilder builder = new SpannableStringBuilder(ContactTextFormatter.summarize(contacts));

        Matcher matcher = Pattern.compile(Pattern.quote(StringUtils.stripAccents(message.getText()))
                , Pattern.CASE_INSENSITIVE)
                .matcher(StringUtils.stripAccents(builder.toString()));
        while (matcher.find()) {
            builder.setSpan(new BackgroundColorSpan(Color.YELLOW),
                    matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.BLACK),
                    matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        holder.contactText.setText(builder);

        contactShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts AddContactActivity from the item view's context, which carries the raw
                // JSON rather than the parsed list.
                Intent i = new Intent(itemView.getContext(), AddContactActivity.class);
                i.putExtra("json", message.getMimeType());
                itemView.getContext().startActivity(i);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openConversation(message);
            }
        });
    }

    /**
     * The link cell shows getMimeType() as text. It is highlighted first, then linkify adds
     * tappable spans over each URL and sets the result on linkText.
     */
    public void bindLink(MessageViewHolder2 holder, Message message, LinkClickListener linkListener) {
        holder.cellLink.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.VISIBLE);

        SpannableStringBuilder senderName = buildSenderPrefix(message);

        senderName.append(" ");
        senderName.setSpan(new ImageSpan(itemView.getContext(), R.drawable.ic_label_link), senderName.length() - 1, senderName.length(), 0);
        senderName.append("Bağlantı");

        holder.messageText.setText(senderName);

        SpannableStringBuilder builder = new SpannableStringBuilder(message.getMimeType());
        Matcher matcher = Pattern.compile(Pattern.quote(StringUtils.stripAccents(message.getText()))
                , Pattern.CASE_INSENSITIVE)
                .matcher(StringUtils.stripAccents(builder.toString()));
        while (matcher.find()) {
            builder.setSpan(new BackgroundColorSpan(Color.YELLOW),
                    matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.BLACK),
                    matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // linkify calls setText itself, so the highlight and link spans end up on linkText
        // together.
        linkify(holder.linkText, builder, linkListener);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openConversation(message);
            }
        });

        // Returning true consumes the long press on linkText, so it goes no further as a long
        // click.
        holder.linkText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }

    /**
     * Marks each URL in input with a LinkSpan that carries the matched text, then makes the view
     * route touches to those spans. The pattern needs an http, https, ftp or file scheme. Its last
     * character cannot be ".", ",", ";", ":", "!" or "?", so a comma or full stop ending a
     * sentence stays outside the link.
     */
    void linkify(TextView view, SpannableStringBuilder input, LinkClickListener listener) {
        String[] regex = {
                "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"
        };

        // The bound 1 equals the number of patterns in regex; adding a pattern means raising it.
        for (int i = 0; i < 1; i++) {
            @SuppressWarnings("RegExpSimplifiable")
            Pattern pattern = Pattern.compile(regex[i], Pattern.DOTALL);
            Matcher matcher = pattern.matcher(input.toString());

            // Matching runs on a String copy taken before any span is added. Adding spans does not
            // change the characters, so the offsets stay valid for input.
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                LinkSpan clickable = new LinkSpan(listener);
                // The span's link field holds exactly the matched URL text, from start up to end.
                clickable.link = input.toString().substring(start, end);
                // Exclusive bounds keep the span from growing over text inserted right next to it.
                input.setSpan(clickable, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        view.setText(input);
        view.setLinkTextColor(itemView.getContext().getResources().getColor(R.color.textLink));
        view.setLinksClickable(true);
        // LinkMovementMethod sends taps on the text to the clickable spans inside it.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // setMovementMethod makes the TextView focusable, so this call must come after it to leave
        // the view unfocusable.
        view.setFocusable(false);
    }

    /**
     * Returns a new builder holding "Siz: " when the sender equals the logged-in user's email
     * address. Otherwise it holds the sender's display name, or email when that is empty, followed
     * by ": ". The whole prefix is coloured with the accent colour.
     */
    private SpannableStringBuilder buildSenderPrefix(Message message) {
        String senderNameString = message.getSender();

        String sender;
        // equals is called on the logged-in address, so a null sender takes the else branch.
        if (ChatManager.getInstance().getLoggedUser().getEmailAddress().equals(senderNameString)){
            sender = "Siz: ";
        }
        else {
            User contact = ChatManager.getInstance().getMessageSender().findUser(senderNameString);
            if (contact == null) {
                contact = new UserAccount(senderNameString);
            }
            sender = StringUtils.isNotEmpty(contact.getDisplayName()) ? contact.getDisplayName() : contact.getEmail();
            sender += ": ";
        }

        SpannableStringBuilder senderName = new SpannableStringBuilder(sender);
        // With an exclusive end, text appended after the prefix does not take the accent colour.
        // For example, "Ann: " covers 0 to 5, and "hi" appended at 5 stays uncoloured.
        senderName.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorAccent)), 0, sender.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return senderName;
    }

    /**
     * Direct messages target getConversationId() and group messages getLocation(). The route is
     * then chosen by whether the target contains '@', not by isDirect(). The message id goes along
     * as a string so the chat can open at that message.
     */
    private void openConversation(Message message) {

        String to;

        if (message.isDirect()) {
            to = message.getConversationId();
        }
        else {
            to = message.getLocation();
        }

        String messageId = String.valueOf(message.getId());
        // A target containing '@' is treated as a user; any other target is looked up as a group
        // id.
        if (to.contains("@")) {
            // Direct conversation: fall back to a bare account when the contact is unknown
            User account = ChatManager.getInstance().getMessageSender().findUser(to);
            if (account == null) {
                // An unknown direct contact still opens a chat: the target goes into both id and
                // address.
                account = new UserAccount();
                account.setEmail(to);
                account.setEmailAddress(to);
            }
            ChatActions.getInstance().openDirectChat(account, messageId);
        }
        else {
            // Group conversation
            ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(to);
            User account = new UserAccount();
            // The group id fills email and display name, the topic goes into contact name, and
            // the group's display name goes into occupation.
            account.setEmail(group.getGroupId());
            account.setDisplayName(group.getGroupId());
            account.setContactName(group.getTopic());
            account.setOccupation(group.getDisplayName());
            ChatActions.getInstance().openGroupChat(account, messageId);
        }
    }

    /**
     * Opens the in-app PDF screen with the message id and getUrl() as "fileName", rather than
     * writing a cache file. FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not
     * an Activity.
     */
    private void openPdf(Message message) {
        Intent pdfIntent = new Intent(context, PdfDetailsActivity.class);
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pdfIntent.putExtra("BUNDLE_MESSAGE_ID", message.getId());
        pdfIntent.putExtra("fileName", message.getUrl());
        context.startActivity(pdfIntent);
    }

    /**
     * Opens the encrypted database with the logged-in user's password and reads the file bytes
     * stored for this message id. It writes them to a cache file named with a random UUID and a
     * .doc or .docx extension, then starts an ACTION_VIEW intent for it.
     */
    private void openDoc(Message message) {
        User userProfile = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(userProfile.getPassword());
        byte[] data = ChatDatabase.getInstance(context).getFileBytesByMid(db, message.getId());

        File temp = null;

        try {
            // A fresh UUID name means repeated opens of the same message write separate files.
            String randomName = UUID.randomUUID().toString();
            String filePath = context.getCacheDir().getAbsolutePath();
            if (message.getType().equals("doc")) {
                filePath += "/" + randomName + ".doc";
            }
            else if (message.getType().equals("docx")) {
                filePath += "/" + randomName + ".docx";
            }
            temp = new File(filePath);
            // The file is registered for deletion when the VM exits normally.
            temp.deleteOnExit();
            // The whole byte array is written at once. An IOException is only logged, and the
            // method carries on to build the intent.
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            Log.d("!!!", "doc create temp file error: " + e.getMessage());
        }

        Uri target = Uri.fromFile(temp);

        // The extension is the text after the last dot in the name. For example, "<uuid>.docx"
        // gives "docx". MimeTypeMap returns null for an extension it does not know.
        String extension = temp.getName().substring(temp.getName().lastIndexOf(".") + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority must equal the one the app's FileProvider declares, and that
                // provider's paths must cover the app's cache directory, or getUriForFile
                // throws IllegalArgumentException.
                Uri ex = FileProvider.getUriForFile(context, "com.melvarex.dev.provider",
                            temp);
                intent.setDataAndType(ex, type);
            }
            else {
                // Before Android N, the plain file URI is sent with a fixed Word MIME type, not
                // the one looked up from the extension.
                intent.setDataAndType(target, "application/msword");

            }

            context.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            Toast.makeText(context, "DOC/DOCX açabilecek bir uygulama bulunamadı", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as openDoc for spreadsheets. Only the types xls and xlsx add a file name with that
     * extension.
     */
    private void openXls(Message message) {
        User userProfile = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(userProfile.getPassword());
        byte[] data = ChatDatabase.getInstance(context).getFileBytesByMid(db, message.getId());

        File temp = null;

        try {
            String randomName = UUID.randomUUID().toString();
            String filePath = context.getCacheDir().getAbsolutePath();
            if (message.getType().equals("xls")) {
                filePath += "/" + randomName + ".xls";
            }
            else if (message.getType().equals("xlsx")) {
                filePath += "/" + randomName + ".xlsx";
            }
            temp = new File(filePath);
            temp.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            Log.d("!!!", "audio create temp file error: " + e.getMessage());
        }

        Uri target = Uri.fromFile(temp);

        String extension = temp.getName().substring(temp.getName().lastIndexOf(".") + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri ex = FileProvider.getUriForFile(context, "com.melvarex.dev.provider",
                        temp);
                intent.setDataAndType(ex, type);
            }
            else {
                // Before Android N, a fixed Excel MIME type is used.
                intent.setDataAndType(target, "application/vnd.ms-excel");
            }
            context.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            Toast.makeText(context, "XLS/XLSX vs. açabilecek bir uygulama bulunamadı", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as openDoc for presentations. Unlike the other openers it is public, and before
     * Android N its MIME type comes from a string resource.
     */
    public void openPpt(Message message) {
        User userProfile = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(userProfile.getPassword());
        byte[] data = ChatDatabase.getInstance(context).getFileBytesByMid(db, message.getId());

        File temp = null;

        try {
            String randomName = UUID.randomUUID().toString();
            String filePath = context.getCacheDir().getAbsolutePath();
            if (message.getType().equals("ppt")) {
                filePath += "/" + randomName + ".ppt";
            }
            else if (message.getType().equals("pptx")) {
                filePath += "/" + randomName + ".pptx";
            }
            temp = new File(filePath);
            temp.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            Log.d("!!!", "doc create temp file error: " + e.getMessage());
        }

        Uri target = Uri.fromFile(temp);

        String ext = temp.getName().substring(temp.getName().lastIndexOf(".") + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri  exportUri   = FileProvider.getUriForFile(context, "com.melvarex.dev.provider",
                        temp);
                intent.setDataAndType(exportUri, type);
            }
            else {
                intent.setDataAndType(target, context.getResources().getString(R.string.mime_ppt));
            }
            context.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            Toast.makeText(context, "PPT/PPTX açabilecek bir uygulama bulunamadı", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as openDoc, except the name always ends in .txt. A message of type rtf is written
     * and typed as plain text too.
     */
    private void openTxt(Message message) {
        User userProfile = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(userProfile.getPassword());
        byte[] data = ChatDatabase.getInstance(context).getFileBytesByMid(db, message.getId());

        File temp = null;

        try {
            String randomName = UUID.randomUUID().toString();
            // The extension is fixed here, so no branch on the message type is needed.
            String filePath = context.getCacheDir().getAbsolutePath() + "/" + randomName + ".txt";
            temp = new File(filePath);
            temp.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            Log.d("!!!", "audio create temp file error: " + e.getMessage());
        }

        Uri target = Uri.fromFile(temp);

        String extension = temp.getName().substring(temp.getName().lastIndexOf(".") + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri ex = FileProvider.getUriForFile(context, "com.melvarex.dev.provider",
                        temp);
                intent.setDataAndType(ex, type);
            }
            else {
                // Before Android N, the type is fixed as text/plain, matching the .txt name.
                intent.setDataAndType(target, "text/plain");
            }
            context.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            Toast.makeText(context, "TXT açabilecek bir uygulama bulunamadı", Toast.LENGTH_LONG).show();
        }
    }
}
