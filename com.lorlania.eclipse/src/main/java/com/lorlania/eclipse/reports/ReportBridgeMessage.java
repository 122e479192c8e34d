/*
 * Pulls single fields out of JSON text by walking it character by character, without building a
 * tree. field steps through the top-level pairs, using readString to decode keys and string
 * values, skipValue to pass over anything else and skipSpace between tokens, and it stops at the
 * first key that matches. Unexpected shapes end the walk with an empty string rather than an
 * exception. quote works the other way, turning Java text into a JavaScript literal.
 */
package com.lorlania.eclipse.reports;

/**
 * Reads the JSON messages that a report page posts to the view, and quotes text for the scripts
 * the view runs in the page.
 */
public final class ReportBridgeMessage {
    private ReportBridgeMessage() {
    }

    /**
     * Gives the value of one top-level field: a string with its escapes undone, any other value as
     * its text. A missing field, or a message that is not an object, gives "".
     */
    public static String field(String message, String key) {
        if (message == null) {
            return "";
        }
        // Trace for {"type":"open","line":5} with key line: the pair type is read and passed over,
        // the comma moves on, line matches, and skipValue stops at the closing brace, giving "5".
        int index = skipSpace(message, 0);
        if (index >= message.length() || message.charAt(index) != '{') {
            return "";
        }
        index += 1;
        while (true) {
            index = skipSpace(message, index);
            // Keys must be quoted, so an empty object {} or a trailing comma ends the walk here
            // with an empty string.
            if (index >= message.length() || message.charAt(index) != '"') {
                return "";
            }
            StringBuilder name = new StringBuilder();
            index = readString(message, index, name);
            index = skipSpace(message, index);
            if (index >= message.length() || message.charAt(index) != ':') {
                return "";
            }
            index = skipSpace(message, index + 1);
            int start = index;
            boolean string = message.startsWith("\"", index);
            StringBuilder text = new StringBuilder();
            index = string ? readString(message, index, text) : skipValue(message, index);
            // The first pair with the key wins even when the key repeats. Nothing after it is
            // checked, so a message that is broken only after the wanted field still yields that
            // field.
            if (name.toString().equals(key)) {
                return string ? text.toString() : message.substring(start, index).trim();
            }
            index = skipSpace(message, index);
            if (index >= message.length() || message.charAt(index) != ',') {
                return "";
            }
            index += 1;
        }
    }

    /**
     * Gives a JavaScript string literal. Quotes, backslashes, line breaks and "<" are escaped, so
     * the literal cannot end the string or a surrounding script element.
     */
    public static String quote(String text) {
        StringBuilder result = new StringBuilder("\"");
        String value = text == null ? "" : text;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            switch (current) {
                case '\\' -> result.append("\\\\");
                case '"' -> result.append("\\\"");
                case '\'' -> result.append("\\'");
                case '\n' -> result.append("\\n");
                case '\r' -> result.append("\\r");
                case '\t' -> result.append("\\t");
                default -> {
                    if (current < 0x20 || current == '<' || current == '>' || current == '\u2028' || current == '\u2029') {
                        result.append(String.format("\\u%04x", (int) current));
                    } else {
                        result.append(current);
                    }
                }
            }
        }
        return result.append('"').toString();
    }

    /**
     * Reads the string that starts at the quote at index into target and gives the index after its
     * closing quote.
     */
    private static int readString(String json, int index, StringBuilder target) {
        // An unterminated string returns the text length, so field then sees the end and gives an
        // empty string. A backslash as the very last character is kept as a plain character.
        int position = index + 1;
        while (position < json.length()) {
            char current = json.charAt(position);
            if (current == '"') {
                return position + 1;
            }
            if (current == '\\' && position + 1 < json.length()) {
                char escaped = json.charAt(position + 1);
                position += 2;
                switch (escaped) {
                    case 'n' -> target.append('\n');
                    case 'r' -> target.append('\r');
                    case 't' -> target.append('\t');
                    case 'b' -> target.append('\b');
                    case 'f' -> target.append('\f');
                    case 'u' -> {
                        // With fewer than four characters left, the escape is dropped and those
                        // characters are read as ordinary text. Four non-hex characters make
                        // Integer.parseInt throw NumberFormatException.
                        if (position + 4 <= json.length()) {
                            target.append((char) Integer.parseInt(json.substring(position, position + 4), 16));
                            position += 4;
                        }
                    }
                    default -> target.append(escaped);
                }
                continue;
            }
            target.append(current);
            position += 1;
        }
        return position;
    }

    /**
     * Skips a number, literal, object or array and gives the index after it.
     */
    private static int skipValue(String json, int index) {
        // Brackets raise the depth and strings are passed over whole, so commas or braces inside
        // nested values never end the value. A comma or closing bracket at depth 0 belongs to the
        // enclosing object and is left for field.
        int depth = 0;
        int position = index;
        while (position < json.length()) {
            char current = json.charAt(position);
            if (current == '"') {
                position = readString(json, position, new StringBuilder());
                continue;
            }
            if (current == '{' || current == '[') {
                depth += 1;
            } else if (current == '}' || current == ']') {
                if (depth == 0) {
                    return position;
                }
                depth -= 1;
            } else if (current == ',' && depth == 0) {
                return position;
            }
            position += 1;
        }
        return position;
    }

    private static int skipSpace(String json, int index) {
        int position = index;
        while (position < json.length() && Character.isWhitespace(json.charAt(position))) {
            position += 1;
        }
        return position;
    }
}
