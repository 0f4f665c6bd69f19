// Stand-in for Google Play services' fused-location LocationListener (an interface only; the code
// implements it but never registers it).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
