package com.torvenex.driver.utils;

import android.location.Address;

/**
 * One Geocoder match offered by the address autocomplete. Written in Java so that Kotlin callers
 * can use both getAddress() and .address.
 */
public class GeoSearchResult {

    private final Address address;

    public GeoSearchResult(Address address) {
        this.address = address;
    }

    /**
     * The address lines, from index 0 to getMaxAddressLineIndex(), joined by ", "; "" when the
     * address has no lines.
     */
    public String getAddress() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line == null || line.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(line);
        }
        return sb.toString();
    }

    public double getLat() {
        return address.getLatitude();
    }

    public double getLongi() {
        return address.getLongitude();
    }

    /**
     * The autocomplete field shows this text when a suggestion is picked.
     */
    @Override
    public String toString() {
        return getAddress();
    }
}
