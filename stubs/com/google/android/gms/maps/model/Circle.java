// Stand-in for Google Play services' Circle: a type only (the code keeps a field of it and never draws one).
package com.google.android.gms.maps.model;

public final class Circle {
}
