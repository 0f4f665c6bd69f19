// Stand-in for Google Play services' Places: only the API constant that GoogleApiClient takes.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
    public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");
}
