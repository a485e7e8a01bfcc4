// Stand-in for the Maps SDK (play-services-maps), written for this project: the members the app
// calls.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a map; removing it takes it off the map that holds it. */
public final class Marker {
    private final List<Marker> owner;
    private final MarkerOptions options;
    private Object tag;

    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        owner.remove(this);
    }
}
