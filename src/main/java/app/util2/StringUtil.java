/*
 * Static helpers that build strings with StringBuilder or the + operator, plus a few small tasks:
 * an offset-and-scale calculation, logging a fragment, saving a boolean preference, putting a
 * fresh list into a map and applying a function to one character. None of them keep state. Methods
 * that take a StringBuilder append to it in place, and most of them return the builder's full
 * text, not just the appended part.
 */
package app.util2;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiCrypto;

import com.beltevik.lansator.AppController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import org.xmlpull.v1.XmlPullParser;

public class StringUtil {

    /**
     * Subtracts old_l, multiplies by new_l and adds offset: value 5, old_l 2, new_l 3 and offset 1
     * give (5-2)*3+1 = 10.
     */
    public static float scaleOffset(float value, float old_l, float new_l, float offset) {
        return (value - old_l) * new_l + offset;
    }

    public static int scaleOffsetInt(int value, int old_l, int new_l, int offset) {
        return (value - old_l) * new_l / offset;
    }

    public static StringBuilder newBuilder(String part1) {
        return new StringBuilder().append(part1);
    }

    public static StringBuilder newBuilderWithInt(String part1, int value, String part2) {
        return new StringBuilder().append(part1).append(value).append(part2);
    }

    public static void logFragment(String s, Fragment fragment, String tag) {
        // Logs at verbose level; the fragment becomes text through string concatenation, so a null
        // fragment prints as null.
        Log.v(tag, s + fragment);
    }

    public static Object applyToChar(CharSequence seq, int code, Function1 cb) {
        // charAt throws IndexOutOfBoundsException when code is outside the sequence; the char
        // reaches the function boxed as a Character.
        return cb.invoke(seq.charAt(code));
    }

    public static void putBooleanPref(SharedPreferences defaultSharedPreferences, String key, boolean value) {
        // apply() writes the change to disk asynchronously and reports no failure.
        defaultSharedPreferences.edit().putBoolean(key, value).apply();
    }

    public static ArrayList putNewListInMap(Map map, Object key) {
        // Any list already stored under the key is replaced, not reused.
        ArrayList value = new ArrayList();
        map.put(key, value);
        return value;
    }

    public static ArrayList putNewListInLinkedMap(LinkedHashMap map, Object key) {
        ArrayList value = new ArrayList();
        map.put(key, value);
        return value;
    }

    public static String concatObject(String tag, Object msg) {
        return tag + msg;
    }

    public static String concatLong(String tag, long msg) {
        return tag + msg;
    }

    public static int lengthPlus(String str, int value) {
        // String.valueOf turns null into the text null, so a null str counts as length 4.
        return String.valueOf(str).length() + value;
    }

    public static String concatFragment(String tag, Fragment msg, String delegate) {
        return tag + msg + delegate;
    }

    public static StringBuilder newBuilderConcat3(String p1, String p2, String p3) {
        return new StringBuilder().append(p1).append(p2).append(p3);
    }

    public static StringBuilder newBuilderConcat2(String p1, String p2) {
        return new StringBuilder().append(p1).append(p2);
    }

    public static String appendWithAppPrefix(StringBuilder builder, String part1, String part2) {
        // Appends in this order: the value from AppController.getAccessToken, then part1, then the
        // result of ApiCrypto.buildSignedQuery on part2.
        builder.append(AppController.getAccessToken());
        builder.append(part1);
        builder.append(ApiCrypto.buildSignedQuery(part2));
        return builder.toString();
    }

    public static void appendWithChar(StringBuilder builder, String part1, char c, String part2) {
        // Returns nothing; the caller reads the result from its own builder.
        builder.append(part1);
        builder.append(c);
        builder.append(part2);
    }

    public static String appendIntAndString(StringBuilder builder, int value, String part) {
        builder.append(value);
        builder.append(part);
        return builder.toString();
    }

    public static String appendTwo(StringBuilder builder, String part1, String part2) {
        builder.append(part1);
        builder.append(part2);
        return builder.toString();
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String part) {
        builder.append(parser.getPositionDescription());
        builder.append(part);
        return builder.toString();
    }

    public static String appendSimpleNames(Class clazz, StringBuilder builder, String part1, String part2) {
        // The simple class name is written twice, once before part1 and once before part2.
        builder.append(clazz.getSimpleName());
        builder.append(part1);
        builder.append(clazz.getSimpleName());
        builder.append(part2);
        return builder.toString();
    }

    public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder builder) {
        // Starts with a space so it can follow existing text; each object is written through its
        // toString.
        builder.append(" ").append(recyclerView).append(", adapter:").append(recyclerView.getAdapter())
                .append(", layout:").append(recyclerView.getLayoutManager()).append(", context:").append(recyclerView.getContext());
        return builder.toString();
    }

    public static String concatWithCapacity(int capacity, String part1, String part2, String part3) {
        // The capacity only sizes the buffer at first; longer text still fits.
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(part1);
        builder.append(part2);
        builder.append(part3);
        return builder.toString();
    }

    public static String concatInt(String part, int value) {
        return part + value;
    }

    public static String concatIntAndString(String part1, int value, String part2) {
        return part1 + value + part2;
    }

    public static String concatThree(String part1, String part2, String part3) {
        return part1 + part2 + part3;
    }

    public static String concatMixed(String part1, int value1, String part2, int value2) {
        // Concatenation runs left to right on strings, so the ints are appended as decimal text
        // and never added together: "a", 1, "b", 2 gives a1b2.
        return part1 + value1 + part2 + value2;
    }

    public static String concatStrings(String part1, String part2) {
        return part1 + part2;
    }
}
