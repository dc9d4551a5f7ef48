/*
 * Clickable text span that parses a link string into a target plus one of three kinds (a '@' id
 * and argument pair, a '#' hashtag, or anything else as a URL). parseLink must run before a click,
 * or target stays null and no kind is set. On click the span routes the target through the
 * Navigator of a TabActivity, then posts an Alert with the target on the app event bus.
 * updateDrawState draws the span in textColor with no underline.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.ColorInt;

import app.di.Navigator;
import app.model.Alert;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.activities.TabActivity;

public class LinkSpan extends ClickableSpan {

  public int textColor;
  public Boolean isHashLink = false;
  public Boolean isDefaultLink = false;
  public Boolean isPairLink = false;
  public String target;
  public String linkArgument;

  /**
   * link must be non-empty. For '@' links longer than four characters that contain '~', two
   * characters are dropped from each end and the rest is split on '~'. For example, "@<7~ann>>"
   * gives target "7" and argument "ann", and "@<7~>>" an empty argument. Other '@' links set no flag.
   */
  public void parseLink(String link) {

    Character firstChar = link.charAt(0);

    // An '@' link that fails the pair test keeps the whole string as target and sets no flag, so a
    // click only posts the Alert.
    target = link;

    switch (firstChar) {
      case '@':
        if ((link.length() > 4) && link.contains("~")) {
          String usernameIdPair = link.substring(2, link.length() - 2);
          // The -1 limit keeps a trailing empty string, so "7~" still splits into two elements and
          // index 1 exists.
          String[] idUsernamePair = usernameIdPair.split("~", -1);
          setPairLink(idUsernamePair[0], idUsernamePair[1]);
        }
        break;

      case '#':
        target = link.substring(1);
        isHashLink = true;
        break;

      default:
        target = link;
        isDefaultLink = true;
        break;
    }
  }

  @Override
  public void onClick(View widget) {
    Activity activity = ViewUtils.getActivity(widget.getContext());
    if (activity instanceof TabActivity) {
      Navigator navigator = ((TabActivity) activity).navigator;
      // Flags are never reset, so if parseLink runs twice more than one can be true; the pair link
      // is checked first, then the hashtag, then the URL.
      if (isPairLink) {
        navigator.openUser(target,  linkArgument);
      } else if (isHashLink) {
        navigator.openHashtag(target);
      } else if (isDefaultLink) {
        navigator.openUrlString(target);
      }
    }
    // The Alert is posted for every click, even when the activity is not a TabActivity or no flag
    // is set.
    AppController.eventBus.post(new Alert(target));
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    ds.setUnderlineText(false);
    // 0xFFFFFF has a zero alpha byte, so the span background is fully transparent.
    ds.bgColor = 0xFFFFFF;
    ds.setColor(textColor);
  }

  public void setPairLink(String target, String linkArgument) {
    this.target = target;
    this.linkArgument = linkArgument;
    isPairLink = true;
  }

  /**
   * Takes the theme's primary text color from the given context.
   */
  public LinkSpan(Context context) {
    this.textColor = ViewUtils.resolveThemeColor(context, android.R.attr.textColorPrimary);
  }

  public LinkSpan(@ColorInt int textColor) {
    this.textColor = textColor;
  }
}
