/*
 * Lists the three ad consent states, each tied by Gson annotations to a lowercase serialized
 * string.
 */
package xyz.evnera.wastedtime.ads_related;

import com.google.gson.annotations.SerializedName;

public enum ConsentStatus {
    @SerializedName("unknown") UNKNOWN,
    @SerializedName("non_personalized") NON_PERSONALIZED,
    @SerializedName("personalized") PERSONALIZED
}
