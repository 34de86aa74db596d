/*
 * Keeps string pairs in a package-visible HashMap. withPrefix returns a new map whose keys carry
 * the prefix, e.g. "x_" plus "id" gives "x_id", leaving entries untouched. toString formats the
 * map through MapStrings.
 */
package app.prefix;

import java.util.HashMap;
import java.util.Map;

import format.MapStrings;

public class PrefixedStringMap {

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
