// Stand-in for Google Play services' UiSettings: takes the flags set on it and ignores them; the
// stand-in map shows no zoom controls or toolbar either way.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
