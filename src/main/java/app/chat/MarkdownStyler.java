/*
 * Turns *bold*, _italic_ and ~strike~ markers into text spans. findMatches returns the whole-match
 * ranges for a regex. applyMarkdown styles the inner text and then deletes the markers.
 * applyMarkdownWithMarkers keeps the markers, tints them gray, and first strips old color and
 * style spans so that re-running it does not stack spans.
 */
package app.chat;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarkdownStyler {
    /**
     * It returns non-overlapping [start, end) ranges of whole matches in text order, or an empty
     * list when nothing matches. The pattern is compiled on every call.
     */
    public static List<SpanRange> findMatches(String pattern, CharSequence source) {
        List<SpanRange> matches = new ArrayList<>();
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(source);
        while (m.find())
            matches.add(new SpanRange(m.start(0), m.end(0)));
        return matches;
    }

    public static CharSequence applyMarkdown(CharSequence source) {
        // Each pattern needs a marker, at least one non-marker character, and a marker, so an
        // empty pair such as ** is left unstyled.
        String bold = "\\*([^\\*]+)\\*";
        String italic = "\\_([^\\_]+)\\_";
        String strike = "\\~([^\\~]+)\\~";
        // This one combined scan finds every marker pair in text order without overlaps, which the
        // shifting deletion loop relies on. Markers nested inside another pair are not matched by
        // it, because the scan resumes after the outer match.
        String group = "(\\*([^\\*]+)\\*|\\~([^\\~]+)\\~|\\_([^\\_]+)\\_)";
        List<SpanRange> boldSpans = findMatches(bold, source);
        List<SpanRange> italicSpans = findMatches(italic, source);
        List<SpanRange> strikeSpans = findMatches(strike, source);
        List<SpanRange> mustRemove = findMatches(group, source);
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        for (SpanRange range : boldSpans)
            builder.setSpan(new StyleSpan(Typeface.BOLD), range.getStart() + 1, range.getEnd() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        for (SpanRange range : italicSpans)
            builder.setSpan(new StyleSpan(Typeface.ITALIC), range.getStart() + 1, range.getEnd() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        for (SpanRange range : strikeSpans)
            builder.setSpan(new StrikethroughSpan(), range.getStart() + 1, range.getEnd() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Each removed marker shifts the following text one position to the left.
        int count = 0;
        // Example: "a *b* _c_" matches [2,5) and [6,9). The deletes run at offsets 2, 3, 4 and 5
        // in turn and leave "a b c".
        for (SpanRange range : mustRemove) {
            builder.delete(range.getStart() - count, range.getStart() - count + 1);
            count++;
            builder.delete(range.getEnd() - count - 1, range.getEnd() - count);
            count++;
        }
        return builder;
    }

    public static CharSequence applyMarkdownWithMarkers(CharSequence source) {
        String bold = "\\*([^\\*]+)\\*";
        String italic = "\\_([^\\_]+)\\_";
        String strike = "\\~([^\\~]+)\\~";
        List<SpanRange> boldRanges = findMatches(bold, source);
        List<SpanRange> italRanges = findMatches(italic, source);
        List<SpanRange> strikeRanges = findMatches(strike, source);

        // Ranges are found on the source before stripping. Stripping removes spans only, so the
        // offsets still line up.
        SpannableStringBuilder builder = stripStyles(source);
        for (SpanRange range : boldRanges) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), range.getStart() + 1, range.getEnd() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // The opening and closing marker characters, one each, are tinted gray, while the
            // styling covers only the text between them.
            builder.setSpan(new ForegroundColorSpan(Color.GRAY), range.getStart(), range.getStart() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.GRAY), range.getEnd() - 1, range.getEnd(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        for (SpanRange range : italRanges) {
            builder.setSpan(new StyleSpan(Typeface.ITALIC), range.getStart() + 1, range.getEnd() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.GRAY), range.getStart(), range.getStart() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.GRAY), range.getEnd() - 1, range.getEnd(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        for (SpanRange range : strikeRanges) {
            builder.setSpan(new StrikethroughSpan(), range.getStart() + 1, range.getEnd() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.GRAY), range.getStart(), range.getStart() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.GRAY), range.getEnd() - 1, range.getEnd(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Only ForegroundColorSpan and StyleSpan are removed, so any StrikethroughSpan already in the
     * source stays.
     */
    private static SpannableStringBuilder stripStyles(CharSequence source) {
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        ForegroundColorSpan[] forecolorSpans = builder.getSpans(0, builder.length(), ForegroundColorSpan.class);
        StyleSpan[] styleSpans = builder.getSpans(0, builder.length(), StyleSpan.class);
        for (ForegroundColorSpan span : forecolorSpans)
            builder.removeSpan(span);
        for (StyleSpan span : styleSpans)
            builder.removeSpan(span);
        return builder;
    }

}
