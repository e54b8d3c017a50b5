/*
 * Small string helpers that each build their result by plain concatenation or a new StringBuilder.
 */
package app.support.text.util;

public class StringUtils {

    /**
     * Puts pad in front of value: leftPad("0", "abc") gives "0abc".
     */
    public static String leftPad(String pad, String value) {
        return pad + value;
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder builderOf(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    /**
     * The int is appended in decimal: concat("id", 42) gives "id42".
     */
    public static String concat(String text, int value) {
        return text + value;
    }
}
