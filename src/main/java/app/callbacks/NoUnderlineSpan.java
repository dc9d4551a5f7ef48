/*
 * Acts as an underline span but draws the text without an underline, leaving other paint settings
 * as they are; the activity argument is unused.
 */
package app.callbacks;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

import com.beltevik.lansator.activities.LoginActivity;

public class NoUnderlineSpan extends UnderlineSpan {
	public NoUnderlineSpan(LoginActivity loginActivity) {
		super();
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}
}
