/*
 * Displays text with a fixed font and markdown styling, cutting anything longer than maxLength and
 * appending a clickable "devamını oku" link. Every setText passes through the override, which
 * truncates first and then styles. Clicking the link raises maxLength to the full length and calls
 * setText again with the saved buffer type, so the same path now shows everything.
 */
package com.melvarex.dev.ui.customviews.formatted;

import androidx.core.content.res.ResourcesCompat;
import app.chat.MarkdownStyler;

import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.View;

import com.vanniktech.emoji.EmojiTextView;
import com.melvarex.dev.R;

public class FormattedTextView extends EmojiTextView {

    /**
     * Kept for the theme used when colouring the link on API 23 and above.
     */
    private Context context;
    /**
     * Type from the last setText, reused when the link re-sets the full text.
     */
    private BufferType bufferType;

    /**
     * Character cap before truncation. truncateText cuts at or before it, and the click handler
     * raises it to the full length.
     */
    private int maxLength = 550;

    public FormattedTextView(Context context) {
        super(context);
        this.context = context;
    }

    public FormattedTextView(Context context, AttributeSet set) {
        super(context, set);
        this.context = context;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        this.bufferType = type;
        setTypeface(ResourcesCompat.getFont(getContext(), R.font.helvetica_roman_linotype));
        // Truncation happens only when strictly longer than the cap: 551 characters are cut, 550
        // are not.
        super.setText(MarkdownStyler.applyMarkdown(text.toString().length() > maxLength ? truncateText(text) : text), type);
    }

    private CharSequence truncateText(CharSequence text) {
        CharSequence preText = text.subSequence(0, maxLength);
        String lastWord = preText.toString();
        // Takes the text after the last space; with no space, lastIndexOf gives -1 and the whole
        // prefix counts as the last word.
        lastWord = lastWord.substring(lastWord.lastIndexOf(" ") + 1);
        boolean isWebUrl = Patterns.WEB_URL.matcher(lastWord).matches();
        int cut = maxLength;

        // Avoid cutting a link in half
        if (isWebUrl) {
            Log.e("FormattedTextView", "LAST WORD IS LINK: " + lastWord);
            // Drops the partial link entirely, e.g. a 20-character URL fragment moves the cut from
            // 550 to 530.
            cut -= lastWord.length();
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(text.subSequence(0, cut));
        builder.append("... devamını oku");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.e("FormattedTextView", "devamını oku");
                // With the cap equal to the length, the override no longer truncates.
                maxLength = text.toString().length();
                setText(text, bufferType);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ds.setColor(getResources().getColor(R.color.light_blue_300, context.getTheme()));
                } else {
                    ds.setColor(getResources().getColor(R.color.light_blue_300));
                }
            }
        };
        // The last 12 characters are exactly "devamını oku", so the "... " before it is not
        // clickable.
        builder.setSpan(clickableSpan, builder.length() - 12, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the ClickableSpan receives no clicks.
        setMovementMethod(LinkMovementMethod.getInstance());

        return builder;
    }
}
