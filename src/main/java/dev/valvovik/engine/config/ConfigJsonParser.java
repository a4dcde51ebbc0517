/*
 * Reads JSON text into a config tree by recursive descent over one string, using a single moving
 * offset. parse reads a root object and then allows only whitespace to follow; nested objects
 * become sections, and scalars become leaves through the tree's set. Syntax errors are raised as
 * IllegalArgumentException with the offset where they were found. Strings, true, false, null and
 * numbers are accepted as values; an array or other unexpected character falls through to the
 * number reader and fails there with "Expected a value".
 */
package dev.valvovik.engine.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Minimal, dependency-free JSON parser supporting objects, strings, numbers, booleans and null.
 * Arrays are not supported and are rejected.
 */
public final class ConfigJsonParser {

    private final String input;
    /**
     * Index of the next unread character; every helper advances it past what it consumes.
     */
    private int pos;

    private ConfigJsonParser(String input) {
        this.input = input;
    }

    /** Parses a JSON document whose root must be an object. */
    public static ConfigTree parse(String json) {
        ConfigJsonParser parser = new ConfigJsonParser(json);
        ConfigTree tree = parser.parseObject();
        parser.skipWhitespace();
        // After trailing whitespace is skipped, any remaining text, such as a second object, is
        // rejected.
        if (parser.pos != parser.input.length()) {
            throw new IllegalArgumentException("Trailing content after JSON object at offset " + parser.pos);
        }
        return tree;
    }

    /** Parses a JSON config file; a missing file yields an empty tree. */
    public static ConfigTree parseFile(Path file) {
        // Only a missing file gives an empty tree; a read failure becomes an
        // IllegalArgumentException with the IOException as its cause.
        if (!Files.exists(file)) {
            return new ConfigTree();
        }
        try {
            return parse(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to read config file " + file, e);
        }
    }

    private ConfigTree parseObject() {
        skipWhitespace();
        expect('{');
        ConfigTree tree = new ConfigTree();
        skipWhitespace();
        // An empty object returns right away; without this check the loop would demand a quoted
        // key and fail on the brace.
        if (peek() == '}') {
            pos++;
            return tree;
        }
        while (true) {
            skipWhitespace();
            String name = parseString();
            skipWhitespace();
            expect(':');
            skipWhitespace();
            if (peek() == '{') {
                // The nested object is parsed into its own tree and its entries are copied into
                // section(name), so a repeated key that already names a section merges into it,
                // while a repeated leaf key is simply overwritten.
                tree.section(name).copyFrom(parseObject());
            } else {
                tree.set(name, parseValue());
            }
            skipWhitespace();
            char c = peek();
            // A comma loops back for another key, so a trailing comma before '}' fails when
            // parseString expects a quote.
            if (c == ',') {
                pos++;
                continue;
            }
            if (c == '}') {
                pos++;
                return tree;
            }
            throw new IllegalArgumentException("Expected ',' or '}' at offset " + pos);
        }
    }

    private Object parseValue() {
        // The first character picks the value kind; the keyword branches then check the whole word
        // with consume.
        char c = peek();
        return switch (c) {
            case '"' -> parseString();
            case 't' -> {
                consume("true");
                yield Boolean.TRUE;
            }
            case 'f' -> {
                consume("false");
                yield Boolean.FALSE;
            }
            case 'n' -> {
                consume("null");
                yield null;
            }
            default -> parseNumber();
        };
    }

    private Number parseNumber() {
        int start = pos;
        // Greedily takes characters that may appear in a number without checking their order; the
        // parse below rejects bad sequences such as 1-2.
        while (pos < input.length() && "0123456789+-.eE".indexOf(input.charAt(pos)) >= 0) {
            pos++;
        }
        String text = input.substring(start, pos);
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Expected a value at offset " + pos);
        }
        try {
            // A dot or exponent gives a Double, otherwise a Long: 42 gives Long 42, while 4.2 and
            // 1e3 give Doubles; integers outside the long range fail as invalid.
            if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
                return Double.parseDouble(text);
            }
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid number '" + text + "' at offset " + start, e);
        }
    }

    private String parseString() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= input.length()) {
                throw new IllegalArgumentException("Unterminated string");
            }
            // pos moves past c before c is examined, so offsets in the escape errors point just
            // past the character that caused them.
            char c = input.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\') {
                if (pos >= input.length()) {
                    throw new IllegalArgumentException("Dangling escape at offset " + pos);
                }
                char esc = input.charAt(pos++);
                switch (esc) {
                    case '"' -> sb.append('"');
                    case '\\' -> sb.append('\\');
                    case '/' -> sb.append('/');
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'u' -> {
                        if (pos + 4 > input.length()) {
                            throw new IllegalArgumentException("Truncated \\u escape at offset " + pos);
                        }
                        sb.append((char) Integer.parseInt(input.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    default -> throw new IllegalArgumentException("Unknown escape \\" + esc + " at offset " + pos);
                }
            } else {
                sb.append(c);
            }
        }
    }

    private void consume(String token) {
        // The whole keyword must match at pos, so tru or nul fail here with the offset where the
        // keyword began.
        if (!input.startsWith(token, pos)) {
            throw new IllegalArgumentException("Expected '" + token + "' at offset " + pos);
        }
        pos += token.length();
    }

    private void expect(char c) {
        if (pos >= input.length() || input.charAt(pos) != c) {
            throw new IllegalArgumentException("Expected '" + c + "' at offset " + pos);
        }
        pos++;
    }

    /**
     * Unlike skipWhitespace, this throws at end of input, so any caller needing a next character
     * gets an offset-bearing error instead of an index exception.
     */
    private char peek() {
        if (pos >= input.length()) {
            throw new IllegalArgumentException("Unexpected end of input at offset " + pos);
        }
        return input.charAt(pos);
    }

    private void skipWhitespace() {
        // Character.isWhitespace accepts more characters than JSON's four whitespace characters,
        // such as form feed and Unicode space separators.
        while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) {
            pos++;
        }
    }
}
