/*
 * Wraps the location server's answer, whose location object Gson reads into LocationInfo.
 */
package garteto.network;

import com.google.gson.annotations.SerializedName;

public class LocationResponse {
    @SerializedName("location")
    private LocationInfo location;

    public LocationInfo getLocation() {
        return location;
    }
}
