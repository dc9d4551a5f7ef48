/*
 * Turns plain or HTML-marked text into link spans for mentions, web addresses and hash tags, drawn
 * in linkColor, and sets such text on TextViews. linkify finds regex matches and copies the text
 * into a new builder, replacing each mention with "@" plus its parsed argument. It then moves the
 * spans Html.fromHtml found so they follow the shortened text. linkifyAsync runs this through
 * LinkifyTask and LinkifyApplyTask and tags the view with a timestamp so only the latest request
 * is applied.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.widget.TextView;

import app.feed2.AppLog;
import app.model2.FeedUserItem;
import app.util2.StringUtil;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextLinkifier {
    public static final Pattern[] linkPatterns;
    public static final Pattern[] mentionPatterns;
    public static final Pattern[] allPatterns;

    static {
        linkPatterns = new Pattern[]{
                Pattern.compile("([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])"),
                Pattern.compile("([Ww][Ww][Ww]\\.([a-zA-Z1-9-]+)\\.([a-zA-Z]+)[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])"),
                Pattern.compile("#[\\w]+"),
        };

        // Matches "@[", text, "~", text, then "]]", where neither text part holds '"', '>' or ']'.
        mentionPatterns = new Pattern[]{
                Pattern.compile("@\\[[^\">\\]]*\\~[^\">\\]]*\\]\\]"),
        };

        allPatterns = new Pattern[]{
                Pattern.compile("([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])"),
                Pattern.compile("([Ww][Ww][Ww]\\.([a-zA-Z1-9-]+)\\.([a-zA-Z]+)[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])"),
                Pattern.compile("#[\\w]+"),
                Pattern.compile("[#@]"),
                Pattern.compile("@\\[[^\">\\]]*\\~[^\">\\]]*\\]\\]")
        };

        // hash tag pattern, compiled but not kept
        Pattern.compile("(?:^|\\s|[\\p{Punct}&&[^/]])(#[\\p{L}0-9-_]+)");
    }

    /**
     * Zero means unresolved: linkify, linkifyAsync and applyLinkSpan replace it with the theme's
     * textColorPrimary on first use, and it stays fixed after that.
     */
    public int linkColor = 0;

    public TextLinkifier() {}

    public TextLinkifier(int linkColor) {
        this.linkColor = linkColor;
    }

    /**
     * Turns mentions, links and hash tags in the text into link spans.
     * A mention like "BlaBla @[[6@UserName~UserName]]" is shown as "@" followed by the parsed link argument.
     */
    public SpannableStringBuilder linkify(Context context, String text) {
        if (context == null || TextUtils.isEmpty(text))
            return new SpannableStringBuilder(text);

        if (linkColor == 0)
            linkColor = ViewUtils.resolveThemeColor(context, android.R.attr.textColorPrimary);

        // This test is looser than the patterns, so passing it does not guarantee that any match
        // is found.
        if (!text.contains("#") && !text.contains("]]") && !text.toLowerCase().contains("http") && !text.toLowerCase().contains("www."))
            return new SpannableStringBuilder(text);       //if it's not a link, mention or hash tag then do not process it

        Spanned spanned = Html.fromHtml(text);
        List<SpanRange> spanRanges = new LinkedList<SpanRange>();
        //noinspection unchecked
        for (Object span : spanned.getSpans(0, text.length(), Object.class)) { //HTML parsers spans
            // Records each span Html.fromHtml produced, with its start, end and flags, so it can
            // be set again on the rebuilt string.
            spanRanges.add(new SpanRange(spanned.getSpanStart(span), spanned.getSpanEnd(span), span, spanned.getSpanFlags(span)));
        }

        List<SpanRange> textSpanRanges = new LinkedList<SpanRange>();
        for (Pattern pattern : mentionPatterns) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                // Mention ranges keep kind 0. Links and hash tags get kind 1, which selects how
                // each one is appended.
                textSpanRanges.add(new SpanRange(start, end, text.substring(start, end)));
            }
        }

        for (Pattern pattern : linkPatterns) {
            Matcher matcher = pattern.matcher(text);

            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                textSpanRanges.add(new SpanRange(start, end, text.substring(start, end), 1));
            }
        }

        // Collections.sort is stable, so a mention and a link starting at the same index keep the
        // mention first.
        Collections.sort(textSpanRanges); // sort it by position in string
        Collections.sort(spanRanges); // sort it by position in string

        //copy string with spans
        SpannableStringBuilder newString = new SpannableStringBuilder();
        int prevEnd = 0;
        int removeOffset = 0;
        for (SpanRange range : textSpanRanges) {
            if (range.start < prevEnd)
                continue;

            // Plain text between matches is copied unchanged, and the HTML spans in that stretch
            // move left by the characters earlier mentions removed.
            if (prevEnd < range.start) {
                newString.append(text.substring(prevEnd, range.start));
                shiftSpans(spanRanges, prevEnd, range.start, removeOffset);
            }

            String str = text.substring(range.start, range.end);
            LinkSpan link = new LinkSpan(linkColor);
            StyleSpan style = new StyleSpan(Typeface.NORMAL);

            link.parseLink(str);

            if (range.kind == 0) {
                AppUtils.appendSpanned(newString, StringUtil.newBuilder("@")
                        .append(link.linkArgument).toString(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, link, style);
                // Spans inside this mention move only by the offset from earlier mentions; this
                // mention's own shortening is added afterwards.
                shiftSpans(spanRanges, range.start, range.end, removeOffset);
                // The offset is applied to spans after this mention. For example, a 24-character
                // match whose argument is 8 characters adds 24 - 8 - 1 = 15.
                removeOffset += str.length() - link.linkArgument.length() - 1;
            } else {
                AppUtils.appendSpanned(newString, str, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, link, style);
            }

            prevEnd = range.end;
        }

        if (prevEnd < text.length()) {
            newString.append(text.substring(prevEnd, text.length()));
        }
        shiftSpans(spanRanges, prevEnd, text.length(), removeOffset);

        //restore all previous spans (for example formatting e.g. bold/underline)
        for (SpanRange range : spanRanges) {
            try {
                // A range moved outside the new string makes setSpan throw; that span is logged
                // and dropped, and the others are still applied.
                newString.setSpan(range.span, range.start, range.end, range.spanFlags);
            } catch (Exception e) {
                AppLog.logError("TextLinkifier", e.toString());
            }
        }

        return newString;
    }

    /**
     * Starts inside [prevEnd, end) and ends inside [prevEnd, end] move left by shift. For
     * example, with shift 17, a span from 30 to 40 becomes 13 to 23.
     */
    public final void shiftSpans(List<SpanRange> spanRanges, int prevEnd, int end, int shift) {
        for (SpanRange range : spanRanges) {
            if (range.start >= prevEnd && range.start < end) {
                range.start = range.start - shift;
            }

            if (range.end >= prevEnd && range.end <= end) {
                range.end = range.end - shift;
            }
        }
    }

    public void linkifyAsync(TextView view) {
        if (view == null)
            return;

        if (linkColor == 0)
            linkColor = ViewUtils.resolveThemeColor(view.getContext(), android.R.attr.textColorPrimary);

        // The timestamp tags the view and travels with the task. A newer call overwrites the tag,
        // so LinkifyApplyTask discards the older result.
        long time = System.currentTimeMillis();
        view.setTag(R.id.hash_tag_item, time);

        AppController.instance.getWorkerHandler().post(new LinkifyTask(this, view, time));
    }

    /**
     * apply a link span for the item's user on the whole text
     */
    public void applyLinkSpan(TextView view, FeedUserItem item) {
        if (view == null) {
            return;
        }

        if (this.linkColor == 0) {
            this.linkColor = ViewUtils.resolveThemeColor(view.getContext(), android.R.attr.textColorPrimary);
        }

        SpannableString newString = new SpannableString(view.getText());

        LinkSpan pair = new LinkSpan(linkColor);
        StyleSpan bold = new StyleSpan(Typeface.NORMAL);
        pair.setPairLink(item.userName, item.displayName);
        // Both spans cover the whole text, so every character links to the item's user; item must
        // not be null.
        newString.setSpan(pair, 0, view.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        newString.setSpan(bold, 0, view.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        view.setText(newString);
        view.setLinksClickable(true);
        // setMovementMethod makes a TextView focusable, so setFocusable(false) has to come after
        // it.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setFocusable(false);
    }

    public void setLinkedText(TextView view, SpannableStringBuilder text) {
        if (view == null)
            return;

        view.setText(text);
        view.setLinksClickable(true);
        view.setFocusable(false);
        view.setLinkTextColor(linkColor);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Holds either an HTML span with its flags, or a regex match with kind 0 for mentions and 1
     * for links and hash tags. compareTo orders by start only and casts its argument, so it may
     * only be compared with other SpanRange objects.
     */
    public static class SpanRange implements Comparable {
        public int start;
        public int end;
        public int kind = 0;

        public Object span;
        public int spanFlags;

        public SpanRange(int start, int end, Object span, int spanFlags) {
            this.start = start;
            this.end = end;
            this.span = span;
            this.spanFlags = spanFlags;
        }

        public SpanRange(int start, int end, String str) {
            this.start = start;
            this.end = end;
        }

        public SpanRange(int start, int end, String str, int kind) {
            this.start = start;
            this.end = end;
            this.kind = kind;
        }

        @Override
        public int compareTo(Object o) {
            SpanRange spanRange = (SpanRange) o;
            return Integer.compare(this.start, spanRange.start);
        }
    }
}
