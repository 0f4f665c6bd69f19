/*
 * An integer-keyed HashMap of IDObject values; it adds no behaviour of its own.
 */
package dranofen.infodesk.map;

import java.util.HashMap;

@SuppressWarnings("serial")
public class IDUsedObjectsMap extends HashMap<Integer, IDObject>{
    public IDUsedObjectsMap() {
        super();
    }

}
