package dev.valvovik.engine.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The nested group/value tree of the configuration system: an insertion-ordered map of named
 * {@link Entry} leaves and nested {@link ConfigTree} groups.
 *
 * <p>A tree can be {@linkplain #seal() sealed} once populated; writes then throw.
 */
public final class ConfigTree {

    /** A named config entry: either a leaf value (boolean, number or string) or a nested section. */
    public static final class Entry {
        private final String name;
        /**
         * Exactly one of value and section is in use; isSection decides which one.
         */
        private Object value;
        private ConfigTree section;

        Entry(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        Entry(String name, ConfigTree section) {
            this.name = name;
            this.section = section;
        }

        public String name() {
            return name;
        }

        public boolean isSection() {
            return section != null;
        }

        /** The nested group for a section entry. */
        public ConfigTree asSection() {
            if (section == null) {
                throw new IllegalStateException("Entry '" + name + "' is not a section");
            }
            return section;
        }

        /** The leaf value for a non-section entry. */
        public Object value() {
            if (section != null) {
                throw new IllegalStateException("Entry '" + name + "' is a section, not a value");
            }
            return value;
        }

        public int asInt() {
            // A non-numeric leaf fails with ClassCastException and a null leaf with
            // NullPointerException; a section throws IllegalStateException.
            return ((Number) value()).intValue();
        }

        public long asLong() {
            return ((Number) value()).longValue();
        }

        public float asFloat() {
            return ((Number) value()).floatValue();
        }

        public double asDouble() {
            return ((Number) value()).doubleValue();
        }

        public boolean asBoolean() {
            return (Boolean) value();
        }

        public String asString() {
            return (String) value();
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private boolean sealed;

    /** Insertion-ordered entries (leaves and nested sections). */
    public Map<String, Entry> entries() {
        // Returns a snapshot copy, so iterating while the tree is being written cannot fail.
        return Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    /**
     * Sets a leaf value.
     *
     * @throws IllegalArgumentException if {@code value} is not a boolean, number or string
     */
    public void set(String name, Object value) {
        checkWritable();
        Objects.requireNonNull(name, "name");
        // A null value is allowed and stored as a leaf.
        if (value != null && !(value instanceof Boolean) && !(value instanceof Number) && !(value instanceof String)) {
            throw new IllegalArgumentException("Unsupported config value type: " + value.getClass());
        }
        entries.put(name, new Entry(name, value));
    }

    /** Returns the nested group {@code name}, creating it if absent (existing sections are reused). */
    public ConfigTree section(String name) {
        checkWritable();
        Objects.requireNonNull(name, "name");
        Entry existing = entries.get(name);
        // A leaf with the same name is replaced by a new empty section.
        if (existing != null && existing.isSection()) {
            return existing.asSection();
        }
        ConfigTree child = new ConfigTree();
        entries.put(name, new Entry(name, child));
        return child;
    }

    /** The entry named {@code name}, or empty if absent. */
    public Optional<Entry> find(String name) {
        return Optional.ofNullable(entries.get(name));
    }

    /** Leaf value of {@code name}, or {@code defaultValue} if absent or a section. */
    public Object getOrDefault(String name, Object defaultValue) {
        Entry entry = entries.get(name);
        return entry == null || entry.isSection() ? defaultValue : entry.value();
    }

    /** Seals this tree and every nested section; further writes throw. */
    public void seal() {
        sealed = true;
        // Any section still shared with another tree through copyFrom is sealed for that tree too.
        entries.values().stream()
                .filter(Entry::isSection)
                .forEach(e -> e.asSection().seal());
    }

    /** Copies all entries of {@code other} into this tree (used when parsing nested JSON). */
    public ConfigTree copyFrom(ConfigTree other) {
        checkWritable();
        for (Map.Entry<String, Entry> e : other.entries().entrySet()) {
            Entry src = e.getValue();
            if (src.isSection()) {
                // Nested sections are shared rather than copied, so later writes to the source
                // section show in both trees.
                entries.put(e.getKey(), new Entry(e.getKey(), src.asSection()));
            } else {
                entries.put(e.getKey(), new Entry(e.getKey(), src.value()));
            }
        }
        return this;
    }

    public boolean isSealed() {
        return sealed;
    }

    private void checkWritable() {
        if (sealed) {
            throw new IllegalStateException("Config tree is sealed");
        }
    }
}
