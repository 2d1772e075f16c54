// Stand-in for Google Play services' Marker (maps run inside the Google Play services app, which
// this host lacks): a position and title copied from the options when added; remove() takes it
// off its map, and info windows are not drawn.
package com.google.android.gms.maps.model;

public class Marker {

    private final LatLng position;
    private final String title;
    private final Runnable onRemove;
    private boolean removed;

    /** Made by GoogleMap.addMarker; onRemove lets the map drop the marker and redescribe itself. */
    public Marker(MarkerOptions options, Runnable onRemove) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.onRemove = onRemove;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemove.run();
        }
    }

    public void showInfoWindow() {
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRemoved() {
        return removed;
    }
}
