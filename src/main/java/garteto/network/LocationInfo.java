package garteto.network;

import com.google.gson.annotations.SerializedName;

/**
 * Where the location server places the device: its country and [latitude, longitude].
 */
public class LocationInfo {
    @SerializedName("country_code")
    private String countryCode;
    @SerializedName("coordinates")
    private Double[] coordinates;

    public String getCountryCode() {
        return countryCode;
    }

    public Double[] getCoordinates() {
        return coordinates;
    }
}
