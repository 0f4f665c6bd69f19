/*
 * Stand-in for geocoderplus's Area (the library is not served): a viewport, with only the getters
 * GeocoderHelper calls.
 */
package com.bricolsoftconsulting.geocoderplus;

public class Area {
    private final Position northEast, southWest;

    Area(Position northEast, Position southWest) {
        this.northEast = northEast;
        this.southWest = southWest;
    }

    public Position getNorthEast() {
        return northEast;
    }

    public Position getSouthWest() {
        return southWest;
    }
}
