/*
 * Carries the continent and country codes that GeolocationApi's call returns; it has no setters.
 */
package com.privolor.keyboard.data;

public class GeoLocationResponse {
    private String continentCode;
    private String countryCode;

    public String getContinentCode() {
        return continentCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
