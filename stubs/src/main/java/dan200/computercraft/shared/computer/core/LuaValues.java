// Part of the CC: Tweaked stand-in: shows Java values as Lua prints them (tables with sorted keys).
package dan200.computercraft.shared.computer.core;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

public final class LuaValues {
    private LuaValues() {}

    public static String show(Object value) {
        if (value == null) return "nil";
        if (value instanceof String text) return '"' + text + '"';
        if (value instanceof Number number) {
            double d = number.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }
        if (value instanceof Map<?, ?> map) {
            StringJoiner out = new StringJoiner(", ", "{", "}");
            new TreeMap<String, Object>(stringKeys(map)).forEach((k, v) -> out.add(k + " = " + show(v)));
            return out.toString();
        }
        return String.valueOf(value);
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> result = new TreeMap<>();
        map.forEach((k, v) -> result.put(k instanceof String s ? s : "[" + show(k) + "]", v));
        return result;
    }
}
