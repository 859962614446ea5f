/**
 * Stand-in for Google Maps' Marker (the Maps SDK needs Google Play services): a marker on a
 * GoogleMap, made by GoogleMap.addMarker. Keeps its position, icon, rotation and visibility, and leaves
 * its map on remove().
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final Runnable onRemove;
    private final BitmapDescriptor icon;
    private LatLng position;
    private float rotation;
    private boolean visible = true;

    /** Made by GoogleMap.addMarker; onRemove takes the marker off that map. */
    public Marker(MarkerOptions options, Runnable onRemove) {
        if (options.position == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        this.position = options.position;
        this.icon = options.icon;
        this.onRemove = onRemove;
    }

    /** The image the marker is drawn with (null: the default pin). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null");
        }
        this.position = position;
    }

    /** Degrees clockwise about the anchor. */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** This stand-in never opens an info window, so there is none to hide. */
    public void hideInfoWindow() {
    }

    public void remove() {
        onRemove.run();
    }
}
