/*
 * Turns a config tree into indented JSON text, with sections as nested objects and leaves as
 * literals or quoted strings, in the tree's entry order. toJson drives a recursive writeSection
 * that emits each key through writeString and each leaf through writeValue, all into one
 * StringWriter.
 */
package dev.valvovik.engine.config;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

/**
 * Compact, dependency-free JSON serializer for {@link ConfigTree}: nested objects with string keys
 * and scalar leaves, with JSON string escaping.
 */
public final class ConfigJson {

    private ConfigJson() {
    }

    /** Serializes {@code tree} as pretty-printed JSON. */
    public static String toJson(ConfigTree tree) {
        StringWriter out = new StringWriter();
        try {
            writeSection(tree, out, 0);
        } catch (IOException e) {
            // StringWriter cannot fail.
            throw new IllegalStateException("StringWriter cannot fail", e);
        }
        return out.toString();
    }

    /**
     * Writes one object, where indent is the depth of its opening brace; members go one level
     * deeper, each on its own line, and a comma goes before every member except the first.
     */
    private static void writeSection(ConfigTree tree, StringWriter out, int indent) throws IOException {
        out.write('{');
        boolean first = true;
        for (Map.Entry<String, ConfigTree.Entry> e : tree.entries().entrySet()) {
            if (!first) {
                out.write(',');
            }
            first = false;
            out.write('\n');
            indent(out, indent + 1);
            writeString(e.getKey(), out);
            out.write(": ");
            ConfigTree.Entry entry = e.getValue();
            if (entry.isSection()) {
                writeSection(entry.asSection(), out, indent + 1);
            } else {
                writeValue(entry.value(), out);
            }
        }
        // An empty section prints as {} with no newline; otherwise the closing brace gets its own
        // line at the object's depth.
        if (!first) {
            out.write('\n');
            indent(out, indent);
        }
        out.write('}');
    }

    private static void writeValue(Object value, StringWriter out) throws IOException {
        if (value == null) {
            out.write("null");
        } else if (value instanceof Boolean || value instanceof Number) {
            out.write(value.toString());
        } else {
            writeString(value.toString(), out);
        }
    }

    private static void writeString(String s, StringWriter out) throws IOException {
        out.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.write("\\\"");
                case '\\' -> out.write("\\\\");
                case '\n' -> out.write("\\n");
                case '\r' -> out.write("\\r");
                case '\t' -> out.write("\\t");
                default -> {
                    if (c < 0x20) {
                        out.write(String.format("\\u%04x", (int) c));
                    } else {
                        out.write(c);
                    }
                }
            }
        }
        out.write('"');
    }

    private static void indent(StringWriter out, int depth) throws IOException {
        // Two spaces per level, so depth 2 gives four spaces.
        out.write("  ".repeat(depth));
    }
}
