/*
 * Serializable user category whose fields Gson maps from single-letter JSON keys. Its toString
 * prints every field in declaration order.
 */
package app.model2;

import app.util2.StringUtil;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserCategory implements Serializable {

    @SerializedName("d")
    public long date;
    @SerializedName("f")
    public int count;
    @SerializedName("i")
    public String uid;
    @SerializedName("t")
    public String title;
    @SerializedName("c")
    public String descriptionText;

    @SerializedName("g")
    public String bgImgUrl;

    /**
     * Stored as an int rather than a boolean, and nothing here assigns meaning to its values.
     */
    @SerializedName("p")
    public int published;

    @Override
    public String toString() {
        // Each appendWithChar call receives a string field, its closing quote character and the
        // label of the next field, so the title label is passed together with uid rather than
        // appended separately.
        final StringBuilder sb = StringUtil.newBuilder("UserCategory{date=");
        sb.append(date);
        sb.append(", count=").append(count);
        sb.append(", uid='");
        StringUtil.appendWithChar(sb, uid, '\'', ", title='");
        StringUtil.appendWithChar(sb, title, '\'', ", descriptionText='");
        StringUtil.appendWithChar(sb, descriptionText, '\'', ", bgImgUrl='");
        StringUtil.appendWithChar(sb, bgImgUrl, '\'', ", published=");
        sb.append(published);
        sb.append('}');
        return sb.toString();
    }
}
