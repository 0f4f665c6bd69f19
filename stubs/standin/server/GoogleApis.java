/*
 * Stand-in replacement for the Google Places, Directions and Geocoding web services
 * (<google_api_path>maps/api/...), part of ReplacementServer; not the real services and no road data.
 * Only the fields that the app and the geocoderplus stand-in read are answered.
 * Places: nearbysearch and textsearch filter data/places.tsv by location and radius, types and the
 * words of name or query, and give the place_ids; details looks up placeid. Geocoding looks names up in
 * data/geocode.tsv (address=) or finds the entries whose viewport holds the point (latlng=).
 * Directions: a route through origin, waypoints (optimize:true| orders them, nearest next) and
 * destination, all given as lat,lng, each leg as two straight steps (east-west, then north-south);
 * INVALID_REQUEST for an unknown mode or a bare optimize:true parameter, NOT_FOUND for a point that is
 * not lat,lng. Keys are not checked. Statuses as the real API gives them.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.server.ReplacementServer.Json;
import static standin.server.ReplacementServer.d;
import static standin.server.ReplacementServer.json;
import static standin.server.ReplacementServer.metres;
import static standin.server.ReplacementServer.obj;
import static standin.server.ReplacementServer.one;
import static standin.server.ReplacementServer.text;

class GoogleApis {

    static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*,?\\s*");
    static final List<String> MODES = Arrays.asList("driving", "walking", "bicycling", "transit");
    static final List<Object> NONE = Collections.emptyList();

    final List<Map<String, String>> places, geocode;

    GoogleApis(List<Map<String, String>> places, List<Map<String, String>> geocode) {
        this.places = places;
        this.geocode = geocode;
    }

    ReplacementServer.Reply handle(String api, Map<String, List<String>> q) {
        switch (api) {
            case "place/nearbysearch/json":
                return json(search(q, false));
            case "place/textsearch/json":
                return json(search(q, true));
            case "place/details/json":
                return json(details(q));
            case "directions/json":
                return json(directions(q));
            case "geocode/json":
                return json(geocode(q));
        }
        return text(404, "Not found: " + api);
    }

    // ---- Places ----

    Json search(Map<String, List<String>> q, boolean textSearch) {
        String query = one(q, "query"), location = one(q, "location"), radius = one(q, "radius");
        double[] at = location == null ? null : latLng(location);
        if (textSearch ? query == null || query.trim().isEmpty() : at == null || radius == null)
            return obj("results", NONE, "status", "INVALID_REQUEST");
        double r = radius == null ? 50000 : d(radius);
        String typeList = one(q, "types");
        Set<String> types = new HashSet<>(typeList == null || typeList.isEmpty() ? NONE_S : Arrays.asList(typeList.split("\\|")));
        List<String> want = new ArrayList<>();
        for (String k : new String[]{"query", "name"})
            if (one(q, k) != null)
                want.addAll(words(one(q, k).replace('_', ' ')));
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> p : places) {
            List<String> pTypes = Arrays.asList(p.get("types").split("\\|"));
            if (at != null && metres(at[0], at[1], d(p.get("lat")), d(p.get("lng"))) > r)
                continue;
            if (!types.isEmpty() && Collections.disjoint(types, pTypes))
                continue;
            if (words(p.get("name") + " " + p.get("types").replace('|', ' ').replace('_', ' ') + " " + p.get("vicinity")).containsAll(want))
                found.add(p);
        }
        // Matches are ordered by rating, highest first, with an empty rating counted as 0, whereas
        // the real service ranks nearby results by prominence.
        Collections.sort(found, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                return Double.compare(rating(b), rating(a));
            }
        });
        List<Object> results = new ArrayList<>();
        // The real service also returns at most 20 results per page, but it adds a next_page_token
        // when more exist; here the rest are dropped and no token is ever given.
        for (Map<String, String> p : found.subList(0, Math.min(20, found.size())))
            results.add(obj("place_id", p.get("place_id")));
        return obj("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    static final List<String> NONE_S = Collections.emptyList();

    static double rating(Map<String, String> p) {
        return p.get("rating").isEmpty() ? 0 : d(p.get("rating"));
    }

    Json details(Map<String, List<String>> q) {
        String id = one(q, "placeid");
        if (id == null || id.isEmpty())
            return obj("status", "INVALID_REQUEST");
        for (Map<String, String> p : places)
            if (p.get("place_id").equals(id))
                return obj("status", "OK", "result", obj(
                        "address_components", Arrays.asList(
                                obj("long_name", p.get("locality"), "types", Arrays.asList("locality", "political")),
                                obj("long_name", p.get("country"), "types", Arrays.asList("country", "political"))),
                        "geometry", obj("location", ll(d(p.get("lat")), d(p.get("lng")))),
                        "name", p.get("name"),
                        "rating", p.get("rating").isEmpty() ? null : d(p.get("rating")),
                        "vicinity", p.get("vicinity"),
                        "website", p.get("website").isEmpty() ? null : p.get("website")));
        return obj("status", "NOT_FOUND");
    }

    // ---- Directions ----

    Json directions(Map<String, List<String>> q) {
        String mode = one(q, "mode") == null ? "driving" : one(q, "mode");
        String origin = one(q, "origin"), destination = one(q, "destination");
        if (!MODES.contains(mode) || q.containsKey("optimize:true") || origin == null || origin.trim().isEmpty()
                || destination == null || destination.trim().isEmpty())
            return route("INVALID_REQUEST", null);
        List<double[]> stops = new ArrayList<>();
        boolean optimize = false;
        if (one(q, "waypoints") != null)
            for (String w : one(q, "waypoints").split("\\|"))
                if (w.equals("optimize:true"))
                    optimize = stops.isEmpty();
                else if (!w.trim().isEmpty())
                    stops.add(latLng(w));
        double[] from = latLng(origin), to = latLng(destination);
        if (from == null || to == null || stops.contains(null))
            return route("NOT_FOUND", null);
        // optimize: nearest stop next
        List<double[]> points = new ArrayList<>(Collections.singletonList(from));
        // Stops are ordered greedily, each time taking the one nearest the last point, which can
        // differ from the shortest overall order the real service seeks. The real reply also
        // carries a waypoint_order, which is not given here.
        while (!stops.isEmpty()) {
            double[] last = points.get(points.size() - 1), next = stops.get(0);
            if (optimize)
                for (double[] p : stops)
                    if (metres(last[0], last[1], p[0], p[1]) < metres(last[0], last[1], next[0], next[1]))
                        next = p;
            stops.remove(next);
            points.add(next);
        }
        points.add(to);
        List<Object> legs = new ArrayList<>();
        for (int i = 0; i + 1 < points.size(); i++)
            legs.add(leg(points.get(i), points.get(i + 1)));
        return route("OK", obj("legs", legs));
    }

    static Json route(String status, Json route) {
        return obj("routes", route == null ? NONE : Collections.singletonList(route), "status", status);
    }

    static Json leg(double[] a, double[] b) {
        double[] corner = {a[0], b[1]};
        List<Object> steps = new ArrayList<>();
        for (double[][] seg : new double[][][]{{a, corner}, {corner, b}})
            if (Math.round(metres(seg[0][0], seg[0][1], seg[1][0], seg[1][1])) > 0)
                steps.add(obj("start_location", ll(seg[0][0], seg[0][1]), "end_location", ll(seg[1][0], seg[1][1])));
        return obj("steps", steps);
    }

    // ---- Geocoding ----

    Json geocode(Map<String, List<String>> q) {
        String address = one(q, "address"), latlng = one(q, "latlng");
        List<Map<String, String>> found;
        if (address != null && !address.trim().isEmpty())
            found = lookup(address);
        else if (latlng != null && latLng(latlng) != null)
            found = reverse(latLng(latlng)[0], latLng(latlng)[1]);
        else
            return obj("results", NONE, "status", "INVALID_REQUEST");
        List<Object> results = new ArrayList<>();
        for (Map<String, String> g : found) {
            List<Object> components = new ArrayList<>();
            for (String c : g.get("components").split(";")) {
                String[] f = c.split("\\|");
                components.add(obj("long_name", f[0], "types", Arrays.asList(f[1].split(","))));
            }
            results.add(obj("address_components", components, "formatted_address", g.get("formatted_address"),
                    "geometry", obj("location", ll(d(g.get("lat")), d(g.get("lng"))),
                            "viewport", obj("northeast", ll(d(g.get("ne_lat")), d(g.get("ne_lng"))), "southwest", ll(d(g.get("sw_lat")), d(g.get("sw_lng")))))));
        }
        return obj("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    /** Entries whose name and address hold every word asked; the entry named so first, then the shortest. */
    List<Map<String, String>> lookup(final String address) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> g : geocode)
            if (words(g.get("name") + " " + g.get("formatted_address")).containsAll(words(address)))
                found.add(g);
        Collections.sort(found, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                boolean ea = a.get("name").equalsIgnoreCase(address.trim()), eb = b.get("name").equalsIgnoreCase(address.trim());
                return ea != eb ? (ea ? -1 : 1) : words(a.get("formatted_address")).size() - words(b.get("formatted_address")).size();
            }
        });
        return found;
    }

    /** Entries whose viewport holds the point, the smallest first. */
    List<Map<String, String>> reverse(double lat, double lng) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> g : geocode)
            if (d(g.get("sw_lat")) <= lat && lat <= d(g.get("ne_lat")) && d(g.get("sw_lng")) <= lng && lng <= d(g.get("ne_lng")))
                found.add(g);
        Collections.sort(found, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                // Smallest viewport first, so the most specific entry leads, as real reverse
                // geocoding lists the most specific result first.
                return Double.compare(area(a), area(b));
            }
        });
        return found;
    }

    static double area(Map<String, String> g) {
        return (d(g.get("ne_lat")) - d(g.get("sw_lat"))) * (d(g.get("ne_lng")) - d(g.get("sw_lng")));
    }

    // ---- helpers ----

    static double[] latLng(String s) {
        Matcher m = LAT_LNG.matcher(s);
        return m.matches() ? new double[]{d(m.group(1)), d(m.group(2))} : null;
    }

    static Json ll(double lat, double lng) {
        return obj("lat", lat, "lng", lng);
    }

    static List<String> words(String s) {
        List<String> list = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (!w.isEmpty())
                list.add(w);
        return list;
    }
}
