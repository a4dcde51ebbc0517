package dev.valvovik.engine.shader;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Expands {@code #include} directives in GLSL source, producing one flat source
 * string for a shader entry point. Includes handle both double quotes and angle
 * brackets; paths are resolved by the configured {@link ShaderSourceLoader}.
 *
 * <p>Include guards are built in: every include is expanded at most once per
 * resolution, so diamond dependencies do not duplicate code.
 */
public final class ShaderIncludeResolver {

    private final ShaderSourceLoader loader;

    public ShaderIncludeResolver(ShaderSourceLoader loader) {
        this.loader = Objects.requireNonNull(loader, "loader");
    }

    /**
     * Resolves the shader entry with the given name into a flat source string.
     *
     * @throws ShaderResolutionException if a source is missing, an include is
     *         malformed, or the include graph contains a cycle
     */
    public ResolvedShaderSource resolve(String name) {
        Deque<String> stack = new ArrayDeque<>();
        Set<String> dependencies = new LinkedHashSet<>();
        StringBuilder out = new StringBuilder(8192);
        expand(name, stack, dependencies, out);
        return new ResolvedShaderSource(name, out.toString(), List.copyOf(dependencies));
    }

    private void expand(String name, Deque<String> stack, Set<String> dependencies, StringBuilder out) {
        // The source is loaded before the guard check, so a repeated include still calls the
        // loader each time.
        String source = loader.load(name).orElseThrow(() ->
                new ShaderResolutionException("Shader source not found: " + name));

        // A name is added here before its body is expanded. A second visit is therefore either a
        // finished include, which is skipped as a guard, or a name still on the stack, which is a
        // cycle.
        if (!dependencies.add(name)) {
            // Already expanded once: include guard, or a genuine cycle.
            if (stack.contains(name)) {
                throw new ShaderResolutionException("Include cycle detected: " + cycleText(stack, name));
            }
            return;
        }
        stack.push(name);

        int line = 0;
        // The -1 limit keeps trailing empty strings, so the line count stays exact. A source
        // ending in a newline gains one extra blank line in the output.
        for (String raw : source.split("\n", -1)) {
            line++;
            String trimmed = raw.strip();
            // Only lines whose first non-blank text is #include are directives. Text after the
            // closing quote or bracket is dropped, and the directive line itself is never copied
            // to the output.
            if (trimmed.startsWith("#include")) {
                String includeName = parseInclude(trimmed, name, line);
                expand(includeName, stack, dependencies, out);
            } else {
                out.append(raw).append('\n');
            }
        }
        stack.pop();
    }

    private static String parseInclude(String line, String currentName, int lineNumber) {
        String body = line.substring("#include".length()).strip();
        // The body needs at least an opening and a closing delimiter. For example, "" gives an
        // empty include name, which is then passed to the loader.
        if (body.length() >= 2 && (body.charAt(0) == '"' || body.charAt(0) == '<')) {
            char terminator = body.charAt(0) == '"' ? '"' : '>';
            int end = body.indexOf(terminator, 1);
            if (end < 0) {
                throw new ShaderResolutionException("Unterminated #include in " + currentName + " line " + lineNumber
                        + ": " + line);
            }
            return body.substring(1, end);
        }
        throw new ShaderResolutionException("Malformed #include in " + currentName + " line " + lineNumber
                + ": " + line);
    }

    /**
     * Builds a path like "a -> b -> c -> a", starting at the first stack entry that equals the
     * repeated name.
     */
    private static String cycleText(Deque<String> stack, String name) {
        StringBuilder sb = new StringBuilder();
        // Walk from the outermost include inwards, starting where the cycle begins.
        boolean inCycle = false;
        for (Iterator<String> it = stack.descendingIterator(); it.hasNext(); ) {
            String s = it.next();
            if (s.equals(name)) {
                inCycle = true;
            }
            if (inCycle) {
                sb.append(s).append(" -> ");
            }
        }
        return sb.append(name).toString();
    }
}
