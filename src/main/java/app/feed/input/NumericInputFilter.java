package app.feed.input;

import android.text.Spanned;
import android.text.method.NumberKeyListener;

/**
 * Number key listener with a settable set of accepted characters
 * that reports filter results and text changes to optional listeners.
 */
public class NumericInputFilter extends NumberKeyListener {

    /**
     * getAcceptedChars returns this array as is, so the base filter accepts exactly these
     * characters.
     */
    public char[] allowedChars;

    @Override
    public int getInputType() {
        return 96;
    }

    @Override
    public char[] getAcceptedChars() {
        return allowedChars;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Per the InputFilter contract, null means the input is kept as typed. A non-null value
        // means the base filter changed it.
        CharSequence repl = super.filter(source, start, end, dest, dstart, dend);

        // Reports true when the input was altered.
        if (filterListener != null){
            filterListener.onFilterResult(repl != null);
        }

        if (lengthListener != null){
            lengthListener.onTextChanged(source, start, dend, dstart);
        }

        return repl;
    }

    public TextChangeListener lengthListener;

    public interface TextChangeListener{
        void onTextChanged(CharSequence changed, int start, int lengthBefore, int lengthAfter);
    }

    public FilterResultListener filterListener;
    public interface FilterResultListener{
        void onFilterResult(boolean filtered);
    }
}
