package com.garteren.webcomponent.common;

import java.util.ArrayList;

/**
 * A set of utility methods for working with strings.
 *
 */
public class StringUtils
{

    private static final int STATE_DEFAULT = 1;
    private static final int STATE_BACKSLASH = 2;

    /**
     * Escapes a certain character in a string. The character itself and the
     * backslash will be escaped with a backslash.
     *
     * @param source The string if which occurences of the specified character should be escaped.
     * @param toEscape The character which should be escaped
     * @return The source as a string which has all occurences of the specified
     * character and all backslashes escaped. null is returned if null
     * was provided as the source.
     */
    public static String escapeChar(String source, char toEscape) {
        if (source == null) {
            return null;
        }
        int length = source.length();
        // Ten extra characters are reserved for escapes; more are handled by the buffer growing.
        StringBuffer result = new StringBuffer(length + 10);
        for (int i = 0; i < length; i++) {
            char c = source.charAt(i);
            if (c == toEscape || c == '\\') {
                result.append('\\');
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Tokenizes a string at the specified separator character. All occurences of the separator
     * in tokens are escaped be a backslash:
     * <br/>
     * Example:
     * <br/>
     * tokenize( "hello,there\, wonderful world!,,this is the third token", ',' ) returns
     * an array of 4 strings.
     *
     * @param source The string to tokenize.
     * @param separator The separator string.
     *
     * @return An array with the tokens. The resulting Strings are not trimmed. null is returned
     * if null was provided as the source.
     * @throws IllegalArgumentException If a single backslash
     * is at the end of the string to be tokenized.
     */
    public static String[] tokenize(String source, char separator) {
        if (source == null) {
            return null;
        }

        int length = source.length();
        ArrayList result = new ArrayList();
        // Working buffer
        StringBuffer currentString = new StringBuffer();
        // State
        int state = STATE_DEFAULT;
        for (int i = 0; i < length; i++) {
            char c = source.charAt(i);
            switch (state) {
                case STATE_DEFAULT:
                    // State transition?
                    if (c == '\\') {
                        // The backslash is dropped and only the following character is kept, so
                        // "\\," gives a literal comma.
                        state = STATE_BACKSLASH;
                    } else if (c == separator) {
                        // Adjacent separators yield an empty token; "a,,b" gives "a", "", "b".
                        result.add(currentString.toString());
                        currentString = new StringBuffer();
                    } else {
                        currentString.append(c);
                    }
                    break;
                case STATE_BACKSLASH:
                    // Any escaped character is taken literally, including a backslash, so "\\\\"
                    // gives one backslash.
                    currentString.append(c);
                    state = STATE_DEFAULT;
                    break;
            }
        }
        if (state == STATE_BACKSLASH) {
            throw new IllegalArgumentException("The string to tokenize ends with a single backslash");
        }
        // Append last string if it si not empty, e.g., do not append if the last char is a separator
        if (currentString.length() > 0) {
            result.add(currentString.toString());
        }
        return (String []) result.toArray(new String[result.size()]);
    }
}
