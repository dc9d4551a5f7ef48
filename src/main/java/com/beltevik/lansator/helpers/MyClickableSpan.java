/*
 * A text span that, when tapped, posts an EventHashTagClicked carrying its url on the app event
 * bus and then opens the target through the hosting activity. setType picks the kind from the
 * token's first character: '#' gives a hashtag, '@' a user parsed from a '~'-separated token, and
 * anything else a link. Each kind writes its type and value into the args bundle that onClick
 * forwards. updateDrawState draws the span bold in the highlight color, with no underline.
 */
package com.beltevik.lansator.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.FontCache;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.events.EventHashTagClicked;
import com.beltevik.lansator.feed.FeedFullScreenActivity;

public class MyClickableSpan extends ClickableSpan {

    private String display;
    private String url;
    private Boolean hash = false;
    private Boolean link = false;
    private Boolean user = false;
    private final Typeface typeface;
    private Bundle args = new Bundle();
    private int highlightColor;


    /**
     * The highlight defaults to the fy_greenish color, while the second constructor takes a color
     * int directly. Both load Lato Bold through FontCache.
     */
    public MyClickableSpan(Context c) {
        highlightColor = ContextCompat.getColor(c, R.color.fy_greenish);
        typeface = FontCache.get("fonts/Lato-Bold.ttf", c);
    }

    public MyClickableSpan(Context c, int hc) {
        highlightColor = hc;
        typeface = FontCache.get("fonts/Lato-Bold.ttf", c);
    }

    private void setHash(String s) {
        // Drops the leading '#', so "#sun" stores "sun" as both the url and the hashtag arg.
        this.setUrl(s.substring(1));
        args.putString("type", "hashtag");
        args.putString("hashtag", this.getUrl());
        hash = true;
    }

    private void setLink(String s) {
        this.setUrl(s);
        args.putString("type", "link");
        args.putString("link", this.getUrl());
        link = true;
    }

    public String getDisplay() {
        return display;
    }

    public String getUrl() {
        return url;
    }

    public Boolean isHash() {
        return hash;
    }

    public Boolean isLink() {
        return link;
    }

    public Boolean isUser() {
        return user;
    }

    @Override
    public void onClick(View widget) {
        // url is copied into args at click time, so it reflects the last setType, setUser or
        // setUrl. Hosts other than FeedFullScreenActivity and TabActivity get only the event bus
        // post.
        args.putString("url", url);

        EventHashTagClicked hashTagClickedEvent = new EventHashTagClicked(url);
        AppController.eventBus.post(hashTagClickedEvent);

        if (widget.getContext() instanceof FeedFullScreenActivity) {
            Intent intent = new Intent(widget.getContext(), TabActivity.class);
            intent.putExtra("SEGUE_TO_HASH_TAGS", args);

            ((FeedFullScreenActivity) widget.getContext()).doHashTap(intent);

        } else if (widget.getContext() instanceof TabActivity) {
            ((TabActivity) widget.getContext()).segueWithArgs(args, url);
        }
    }

    public void setType(String s) {
        // An empty string throws here, because charAt(0) needs a character. The url starts as the
        // whole token, and for '@' it stays that way with no flag set unless a user is parsed.
        char c = s.charAt(0);
        this.setUrl(s);
        switch (c) {
            case '#':
                setHash(s);
                break;
            case '@':
                // Strips two characters from each end and splits on '~'. The first piece is the
                // username and the second is the display text, empty when nothing follows the
                // '~'. The user is set only when a '~' remains after the strip.
                if (s.length() > 4 && s.contains("~")) {
                    s = s.substring(2, s.length() - 2);

                    String[] a = s.split("~", -1);
                    if (a.length > 1) {
                        setUser(a[0], a[1]);
                    }
                }
                break;
            default:
                setLink(s);
                break;

        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Replaces the url with the username, so onClick posts the username in its event.
     */
    public void setUser(String username, String display) {
        this.setUrl(username);
        this.display = display;
        args.putString("type", "username");
        args.putString("username", this.getUrl());
        args.putString("display", display);
        user = true;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false); // set to false to remove underline
        // 0xFFFFFF has a zero alpha byte, so no background is drawn behind the span.
        ds.bgColor = 0xFFFFFF;
        ds.setTypeface(typeface);
        ds.setColor(highlightColor);
    }


}
