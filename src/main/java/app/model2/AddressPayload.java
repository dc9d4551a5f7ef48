package app.model2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable holder for an address string.
 */
public class AddressPayload implements Serializable {
    @SerializedName("a") public String address;
}
