package app.feed.input;

import android.text.Spanned;
import android.text.method.NumberKeyListener;

import com.beltevik.lansator.activities.LoginActivity;

/**
 * Number key listener with a settable set of accepted characters
 * that reports filter results and text changes to optional listeners.
 */
public class NumericInputFilter extends NumberKeyListener {

    /**
     * getAcceptedChars returns this array as is, so the base filter accepts exactly these
     * characters.
     */
    public char[] mAccepted;

    @Override
    public int getInputType() {
        return 96;
    }

    @Override
    public char[] getAcceptedChars() {
        return mAccepted;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Per the InputFilter contract, null means the input is kept as typed. A non-null value
        // means the base filter changed it.
        CharSequence repl = super.filter(source, start, end, dest, dstart, dend);

        // Reports true when the input was altered. The cast throws unless the listener is a
        // LoginActivity.FilterResultHandler.
        if (filterResultListener != null){
            // the result listener is expected to be the login screen's handler
            ((LoginActivity.FilterResultHandler) filterResultListener).onFilterResult(repl != null);
        }

        if (textChangeListener != null){
            textChangeListener.onTextChanged(source, start, dend, dstart);
        }

        return repl;
    }

    public TextChangeListener textChangeListener;

    public interface TextChangeListener{
        void onTextChanged(CharSequence changed, int start, int lengthBefore, int lengthAfter);
    }

    public FilterResultListener filterResultListener;
    public interface FilterResultListener{
    }
}
