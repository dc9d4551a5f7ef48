/*
 * Keeps the suggestion dropdown open as much as it can and leaves the typed text untouched when a
 * suggestion is chosen. Filtering is allowed at any text length, including empty, and runs again
 * whenever the view gains focus. After each completed filter and each window focus change, a
 * hidden dropdown is reopened if the view is on screen.
 */
package com.beltevik.lansator.messaging;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;

/**
 * Subclass of the AutocompleteTextview so that its functionality in messaging is enhanced
 * 
 */
public class NewMessageAutoCompleteTextView extends AutoCompleteTextView {

  public NewMessageAutoCompleteTextView(Context context) {
    super(context);
  }

  public NewMessageAutoCompleteTextView(Context context, AttributeSet attr) {
    super(context, attr);
  }

  public NewMessageAutoCompleteTextView(Context context, AttributeSet attr, int defStyleAttr) {
    super(context, attr, defStyleAttr);
  }

  @Override
  public boolean enoughToFilter() {
    // Returning true lets even an empty field filter, so suggestions can appear before any typing.
    return true;
  }

  public boolean isPopupShowingPublic() {
    return this.isPopupShowing();
  }


  /**
   * Shows the dropdown once filtering completes; a BadTokenException while showing it is ignored.
   */
  @Override
  public void onFilterComplete(int count) {
    super.onFilterComplete(count);
    // showDropDown can throw BadTokenException when the window token is no longer valid, so it is
    // caught and ignored.
    if (!this.isPopupShowing() && this.isShown() && this.getContext() != null) {
      try {
        this.showDropDown();
      } catch (WindowManager.BadTokenException b) {
      }
    }
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    if (focused) {
      // Filter on the current text as soon as focus arrives; keycode 0 means no key press started
      // it.
      performFiltering(getText(), 0);
    }
  }

  // Shows the dropdown again when the window focus changes.
  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (!this.isPopupShowing() && this.isShown() && this.getContext() != null) {
      try {
        this.showDropDown();
      } catch (WindowManager.BadTokenException b) {
      }
    }
  }
  
  /**
   * Empty on purpose, so choosing a suggestion never writes its text into the field.
   */
  @Override
  protected void replaceText(CharSequence text) {

  }

}
