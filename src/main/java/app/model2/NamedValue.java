/*
 * Holds one string that Gson reads from and writes to the key a.
 */
package app.model2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NamedValue implements Serializable {

    @SerializedName("a")
    public String value;
}
