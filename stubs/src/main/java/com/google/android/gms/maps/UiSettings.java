// Stand-in for Google Maps' UiSettings: the three switches the app sets.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean myLocationButton = true;
    private boolean zoomControls = true;
    private boolean zoomGestures = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}
