// The stand-in host's computer terminal: runs one Lua call typed at the console, such as
// chunkless.saveStation("north", "hub") or east.transmit(5, 6, {text="hi"}), on a computer's API
// global or on the peripheral attached on a side, by calling its @LuaFunction method.
package standin;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.shared.computer.core.LuaValues;
import dan200.computercraft.shared.computer.core.ServerComputer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Direction;

/**
 * Runs one global.function(args) call whose arguments are only literals and tables, where a real
 * Lua chunk may hold any statements and expressions.
 */
final class Lua {
    private final String text;
    private int at;

    private Lua(String text) { this.text = text; }

    /** Runs the call and answers what Lua would print: the results, or the error. */
    static String call(ServerComputer computer, String line) {
        try {
            Lua parser = new Lua(line.trim());
            String name = parser.name();
            parser.expect('.');
            String function = parser.name();
            parser.expect('(');
            List<Object> arguments = new ArrayList<>();
            while (parser.peek() != ')') {
                arguments.add(parser.value());
                if (parser.peek() == ',') parser.at++;
            }
            Object target = computer.getAPIs().get(name);
            if (target == null) target = Arrays.stream(Direction.values()).filter(d -> d.getName().equals(name))
                    .map(computer::getPeripheral).filter(p -> p != null).findFirst().orElse(null);
            if (target == null) return "ERROR: attempt to index global '" + name + "' (a nil value)";
            for (Method method : target.getClass().getMethods()) {
                LuaFunction lua = method.getAnnotation(LuaFunction.class);
                if (lua == null || !(lua.value().length == 0 ? method.getName().equals(function) : Arrays.asList(lua.value()).contains(function))) continue;
                Object[] values = new Object[method.getParameterCount()];
                for (int i = 0; i < values.length; i++) values[i] = convert(method.getParameterTypes()[i], i < arguments.size() ? arguments.get(i) : null, i + 1);
                Object result = method.invoke(target, values);
                return method.getReturnType() == void.class ? "" : LuaValues.show(result);
            }
            return "ERROR: attempt to call field '" + function + "' (a nil value)";
        } catch (LuaException | IllegalArgumentException error) {
            return "ERROR: " + error.getMessage();
        } catch (InvocationTargetException error) {
            return "ERROR: " + error.getCause().getMessage();
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    private static Object convert(Class<?> type, Object value, int index) throws LuaException {
        if (type == Object.class || type == Map.class && value instanceof Map) return value;
        if ((type == double.class || type == int.class) && value instanceof Double number) return type == int.class ? (Object) number.intValue() : number;
        if (type == boolean.class && value instanceof Boolean) return value;
        if (type == String.class && value instanceof String) return value;
        // The type after 'got' is the Java class name in lower case, such as double or hashmap,
        // where CC: Tweaked reports Lua's number or table; a String parameter likewise gives
        // 'String expected', where CC: Tweaked says string.
        throw new LuaException("bad argument #" + index + " (" + type.getSimpleName().replace("double", "number").replace("int", "number") + " expected, got " + (value == null ? "nil" : value.getClass().getSimpleName().toLowerCase()) + ")");
    }

    private char peek() {
        while (at < text.length() && text.charAt(at) == ' ') at++;
        if (at >= text.length()) throw new IllegalArgumentException("unexpected end of input");
        return text.charAt(at);
    }

    private void expect(char c) {
        if (peek() != c) throw new IllegalArgumentException("'" + c + "' expected near '" + text.substring(at) + "'");
        at++;
    }

    private String name() {
        peek();
        int start = at;
        while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '_')) at++;
        if (start == at) throw new IllegalArgumentException("name expected near '" + text.substring(at) + "'");
        return text.substring(start, at);
    }

    /** A number, a quoted string, true/false/nil or a table {k = v, v, ...} (a Map, with 1-based number keys for the list part). */
    private Object value() {
        char c = peek();
        if (c == '"' || c == '\'') {
            // A string ends at the next matching quote and its text is kept as typed, so a
            // backslash escape is not read the way Lua reads it.
            int end = text.indexOf(c, at + 1);
            if (end < 0) throw new IllegalArgumentException("unfinished string");
            String s = text.substring(at + 1, end);
            at = end + 1;
            return s;
        }
        if (c == '{') {
            at++;
            Map<Object, Object> table = new HashMap<>();
            double index = 1;
            while (peek() != '}') {
                int mark = at;
                Object key = null;
                if (Character.isLetter(peek())) {
                    String word = name();
                    if (peek() == '=') { at++; key = word; } else at = mark;
                }
                Object value = value();
                table.put(key == null ? (Object) index++ : key, value);
                if (peek() == ',') at++;
            }
            at++;
            return table;
        }
        if (Character.isLetter(c)) {
            String word = name();
            return switch (word) {
                case "true" -> true;
                case "false" -> false;
                case "nil" -> null;
                default -> throw new IllegalArgumentException("unexpected symbol near '" + word + "'");
            };
        }
        int start = at;
        while (at < text.length() && "+-.0123456789eE".indexOf(text.charAt(at)) >= 0) at++;
        try {
            return Double.parseDouble(text.substring(start, at));
        } catch (NumberFormatException bad) {
            throw new IllegalArgumentException("unexpected symbol near '" + text.substring(start) + "'");
        }
    }
}
