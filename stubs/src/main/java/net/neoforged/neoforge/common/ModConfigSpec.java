// Stand-in for NeoForge's ModConfigSpec: flat specs of boolean, ranged int and ranged double values.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** The spec's values, in definition order. */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /**
     * Takes every value from a loaded config (null: none loaded). A value that is missing or of the
     * wrong type reads as its default, a number out of range as its nearest bound. Answers whether
     * every value was acceptable as it stood.
     */
    public boolean acceptConfig(UnmodifiableConfig config) {
        boolean correct = true;
        for (ConfigValue<?> value : values) {
            correct &= value.accept(config == null ? null : config.get(value.getPath()));
        }
        return correct;
    }

    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> comment = List.of();

        /** Comment lines for the next defined value. */
        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(split(path), defaultValue, takeComment(null)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(split(path), defaultValue, takeComment(min + " ~ " + max), min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(split(path), defaultValue, takeComment(min + " ~ " + max), min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private String takeComment(String range) {
            List<String> lines = new ArrayList<>(comment);
            if (range != null) lines.add("Range: " + range);
            comment = List.of();
            return String.join("\n", lines);
        }

        private static List<String> split(String path) {
            return List.of(path.split("\\."));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Function<Object, T> reader;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, String comment, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.reader = reader;
        }

        /** The loaded value; the default before any load or when the loaded one was unusable. */
        @Override
        public T get() {
            T loaded = value;
            return loaded == null ? defaultValue : loaded;
        }

        public List<String> getPath() {
            return path;
        }

        /** Comment lines joined by '\n', ending with "Range: a ~ b" for ranged values; "" if none. */
        public String getComment() {
            return comment;
        }

        private boolean accept(Object raw) {
            T read = raw == null ? null : reader.apply(raw);
            value = read;
            // A number moved into its range was not acceptable as it stood (2 and 2.0 are the same).
            return read != null && (read.equals(raw) || read instanceof Number n && n.doubleValue() == ((Number) raw).doubleValue());
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment, raw ->
                    raw instanceof Integer || raw instanceof Long ? Math.clamp(((Number) raw).longValue(), min, max) : null);
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        /** Whole numbers in the file are accepted and widened (TOML reads "3" as an integer). */
        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment, raw -> raw instanceof Number n ? Math.clamp(n.doubleValue(), min, max) : null);
        }
    }
}
