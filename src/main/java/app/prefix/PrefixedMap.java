/*
 * Holds string pairs in a package-visible map. withPrefix builds a fresh map with every key
 * prepended, so prefix "a." turns key "b" into "a.b", and a null prefix becomes "null". toString
 * delegates to MapStrings.
 */
package app.prefix;

import java.util.HashMap;
import java.util.Map;

import format.MapStrings;

public class PrefixedMap {

    Map<String, String> entries = new HashMap<>();

    final public Map<String, String> withPrefix(String prefix) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            result.put(String.valueOf(prefix) + entry.getKey(), entry.getValue());
        }
        return result;
    }

    @Override
    public String toString() {
        return MapStrings.mapToString(entries);
    }
}
