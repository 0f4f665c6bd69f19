/*
 * Stand-in replacement for the Overpass API (api/interpreter?data=<QL>), part of ReplacementServer;
 * not the real service. It evaluates the QL that the app sends against the elements of data/osm.tsv:
 * settings ([out:json][timeout:25]), unions ( ... ), node/way queries with unquoted [key] and
 * [key=value] filters and a (south,west,north,east) box, ">" (the nodes of the ways) and
 * "out body|skel" (skel leaves the tags out), answering Overpass JSON. Other QL is a 400 error.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.server.ReplacementServer.d;
import static standin.server.ReplacementServer.json;
import static standin.server.ReplacementServer.obj;
import static standin.server.ReplacementServer.text;

class Overpass {

    static final Pattern QUERY = Pattern.compile("(node|way)((?:\\[[^\\]=!\"]+(?:=[^\\]\"]*)?\\])+)\\(([^)]*)\\)");
    static final Pattern FILTER = Pattern.compile("\\[([^\\]=]+)(?:=([^\\]]*))?\\]");

    static final class Element {
        String type;
        long id;
        double lat, lon;
        List<Long> nodes = new ArrayList<>();
        Map<String, String> tags = new LinkedHashMap<>();
    }

    final Map<String, Element> elements = new LinkedHashMap<>();   // "node/1001" -> element

    Overpass(List<Map<String, String>> rows) {
        for (Map<String, String> r : rows) {
            Element e = new Element();
            e.type = r.get("type");
            e.id = Long.parseLong(r.get("id"));
            if (e.type.equals("node")) {
                e.lat = d(r.get("lat"));
                e.lon = d(r.get("lon"));
            } else
                for (String n : r.get("nodes").split(","))
                    e.nodes.add(Long.parseLong(n.trim()));
            for (String kv : r.get("tags").split("\\|"))
                if (kv.contains("="))
                    e.tags.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            elements.put(e.type + "/" + e.id, e);
        }
    }

    ReplacementServer.Reply interpret(String ql) {
        if (ql == null || ql.trim().isEmpty())
            return text(400, "Error: no data given");
        Collection<Element> set = new ArrayList<>();
        List<Object> out = new ArrayList<>();
        for (String st : statements(ql)) {
            if (st.startsWith("["))
                continue;   // settings
            if (st.startsWith("(") && st.endsWith(")"))
                set = union(statements(st.substring(1, st.length() - 1)));
            else if (st.equals(">"))
                set = down(set);
            else if (st.equals("out") || st.startsWith("out "))
                for (Element e : set)
                    out.add(element(e, !st.contains("skel")));
            else
                set = union(java.util.Collections.singletonList(st));
        }
        return json(obj("version", 0.6, "generator", "Overpass API stand-in", "elements", out));
    }

    /** Splits on the semicolons outside brackets. */
    static List<String> statements(String s) {
        List<String> list = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ';';
            if (c == '(' || c == '[')
                depth++;
            else if (c == ')' || c == ']')
                depth--;
            else if (c == ';' && depth == 0) {
                if (!s.substring(from, i).trim().isEmpty())
                    list.add(s.substring(from, i).trim());
                from = i + 1;
            }
        }
        return list;
    }

    Set<Element> union(List<String> queries) {
        Set<Element> set = new LinkedHashSet<>();
        for (String q : queries) {
            Matcher m = QUERY.matcher(q);
            if (!m.matches())
                throw new IllegalArgumentException("parse error: unknown statement " + q);
            String[] box = m.group(3).split(",");
            if (box.length != 4)
                throw new IllegalArgumentException("parse error: a bounding box needs 4 numbers: " + q);
            for (Element e : elements.values())
                if (e.type.equals(m.group(1)) && filtersMatch(m.group(2), e.tags)
                        && inBox(e, d(box[0]), d(box[1]), d(box[2]), d(box[3])))
                    set.add(e);
        }
        return set;
    }

    static boolean filtersMatch(String filters, Map<String, String> tags) {
        Matcher f = FILTER.matcher(filters);
        while (f.find()) {
            String v = tags.get(f.group(1));
            if (f.group(2) == null ? v == null : !f.group(2).equals(v))
                return false;
        }
        return true;
    }

    /**
     * A way passes only if one of its nodes lies in the box, so a way that crosses the box with no
     * node inside is left out; Overpass instead tests the way's segments against the box.
     */
    boolean inBox(Element e, double s, double w, double n, double east) {
        if (e.type.equals("node"))
            return s <= e.lat && e.lat <= n && w <= e.lon && e.lon <= east;
        for (Long id : e.nodes)
            if (inBox(elements.get("node/" + id), s, w, n, east))
                return true;
        return false;
    }

    /** ">": the nodes of the ways in the set. */
    Set<Element> down(Collection<Element> set) {
        Set<Element> nodes = new LinkedHashSet<>();
        for (Element e : set)
            for (Long id : e.nodes)
                nodes.add(elements.get("node/" + id));
        return nodes;
    }

    static Object element(Element e, boolean body) {
        Map<String, String> tags = body && !e.tags.isEmpty() ? e.tags : null;
        if (e.type.equals("node"))
            return obj("type", "node", "id", e.id, "lat", e.lat, "lon", e.lon, "tags", tags);
        return obj("type", "way", "id", e.id, "nodes", e.nodes, "tags", tags);
    }
}
