/*
 * Static helpers for Android UI plumbing. They push settings fragments onto the
 * R.id.root_content_fragment container and its back stack, show toasts, and show or hide the soft
 * keyboard. They also turn pattern matches in an EditText into clickable link spans. The segue
 * methods build a fragment, optionally attach arguments, and hand it to a transactionToFragment
 * overload. No state is kept between calls.
 */
package com.beltevik.lansator.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.beltevik.lansator.R;
import com.beltevik.lansator.helpers.HashTags;
import com.beltevik.lansator.helpers.MyClickableSpan;
import com.beltevik.lansator.settings.AdvancedSettingsFragment;
import com.beltevik.lansator.settings.ProfileSettingsFragment;
import com.beltevik.lansator.settings.SettingsFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for components of lansator.
 */
public class ComponentUtils {

    /**
     * The argument is a platform Activity, so only the android.app overload of
     * transactionToFragment can apply; this screen gets the slide animations and the tag
     * "advancedsettings".
     */
    public static void segueToAdvencedSettings(final Activity activity) {
        final AdvancedSettingsFragment advancedFrag = new AdvancedSettingsFragment();
        transactionToFragment(advancedFrag, activity, "advancedsettings");
    }

    public static void segueToProfileSettings(final Activity activity, boolean openDescription) {
        final ProfileSettingsFragment editProfile = new ProfileSettingsFragment();
        Bundle bundle = new Bundle();
        // The flag travels as a fragment argument under the key "openDescription" and is attached
        // before the fragment is handed to the transaction.
        bundle.putBoolean("openDescription", openDescription);
        editProfile.setArguments(bundle);
        transactionToFragment(editProfile, activity, "profilesettings");
    }

    /**
     * Wraps each match of every HashTags.writelinkPatterns pattern in a MyClickableSpan and writes
     * the spanned text back into the field. The first match whose span reports isUser is rewritten
     * in place to "@" plus its display text, and the method then calls itself so the new text is
     * matched again. It returns whether anything matched, and the field is only replaced when
     * something did.
     */
    public static boolean setTextColors(final Activity activity, final EditText et, Boolean add) {
        SpannableString originalSpan = new SpannableString(et.getText());
        // Set the pattern
        boolean matchfound = false;
        Boolean boolbreak = false;
        String[] patterns = HashTags.writelinkPatterns;

        for (String pattern : patterns) {
            Matcher match = Pattern.compile(pattern).matcher(et.getText());

            while (match.find()) {
                int spanLevelStart = match.start();
                int spanLevelEnd = match.end();

                MyClickableSpan myClickableSpan = new MyClickableSpan(et.getContext());

                // After a username rewrite, later matches in this pass are only counted and get no
                // span; the recursive call at the end spans them against the rewritten text.
                if (!boolbreak) {
                    myClickableSpan.setType(originalSpan.toString()
                            .substring(spanLevelStart, spanLevelEnd));

                    if (myClickableSpan.isUser()) {// adds an @ sign to every username
                        String temp = et.getText().toString();
                        et.setText(temp.substring(0, spanLevelStart) + "@" + myClickableSpan.getDisplay() +
                                temp.substring(spanLevelEnd));
                        originalSpan = new SpannableString(et.getText());
                        // The span end moves to cover the inserted text: a match starting at 5
                        // with display "bob" now ends at 5 + 3 + 1 = 9, covering "@bob".
                        spanLevelEnd = (spanLevelStart + myClickableSpan.getDisplay().length()) + 1;
                        boolbreak = true;
                    }

                    originalSpan.setSpan(myClickableSpan, spanLevelStart, spanLevelEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                matchfound = true;
            }
        }

        if (matchfound) {
            et.setText(originalSpan);
            et.setLinkTextColor(ContextCompat.getColor(et.getContext(), R.color.text_link_color));
            if (boolbreak) {
                // Recursion continues for as long as a pass rewrites a username.
                setTextColors(activity, et, true);
            }
        }
        return matchfound;
    }

    /**
     * Walks the view tree depth-first and makes every view except an EditText hide the keyboard
     * when touched. setOnTouchListener replaces any touch listener those views already had.
     */
    public static void setupUI(final Activity activity, View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    hideSoftKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so normal click and scroll
                    // handling still runs.
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(activity, innerView);
            }
        }
    }

    public static void hideSoftKeyboard(@NonNull final Activity activity) {
        hideSoftKeyboard(activity, 0);
    }

    public static void showSoftKeyboard(@NonNull final Activity activity) {
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing happens without a focused view, because the keyboard is requested for that view.
        if (null != inputManager && null != activity.getCurrentFocus())
            inputManager.showSoftInput(activity.getCurrentFocus(),
                    InputMethodManager.SHOW_IMPLICIT);
    }

    public static void forceShowSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Unlike showSoftKeyboard, this needs no focused view and toggles with SHOW_FORCED, so
        // calling it while the keyboard is visible hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideSoftKeyboard(@NonNull final Activity activity, int flags) {
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the focused view, so with no focus this is a no-op.
        if (null != inputManager && null != activity.getCurrentFocus())
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), flags);
    }

    /**
     * For callers that hold a window token but have no focused Activity view.
     */
    public static void hideSoftKeyboard(@NonNull Context context, IBinder windowToken, int flags) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, flags);
    }

    /**
     * Adds the fragment on top of the container's current content instead of replacing it, and
     * records the transaction on the back stack under the tag, so Back removes it. This overload
     * sets no animations.
     */
    public static void transactionToFragment(androidx.fragment.app.Fragment frag, FragmentActivity activity, String tag) {
        androidx.fragment.app.FragmentTransaction transaction = activity
                .getSupportFragmentManager().beginTransaction();
        transaction
                .add(R.id.root_content_fragment, frag, tag);
        transaction.show(frag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    public static void transactionToFragment(Fragment frag, Activity activity, String tag) {
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        // Enter and pop-enter both slide in from the right, while exit and pop-exit both slide out
        // to the left.
        transaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_right,
                R.anim.slide_out_left);
        transaction.add(R.id.root_content_fragment, frag, tag);
        transaction.show(frag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    public static void transactionToSettingsFragment(Activity activity) {
        if (activity != null)
            transactionToFragment(new SettingsFragment(), activity, "settings");
    }

    public static void showToast(Activity activity, String toast) {
        // With a null activity or message, no toast is shown.
        if (activity != null && toast != null)
            Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
    }

    public static void showToastCentered(Context context, String toast) {
        if (context != null && toast != null) {
            Toast toastObj = Toast.makeText(context, toast, Toast.LENGTH_SHORT);
            // The two centre gravity flags with zero offsets put the toast in the middle of the
            // screen.
            toastObj.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toastObj.show();
        }
    }

}
