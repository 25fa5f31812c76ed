package eu.symevia.cb2g.client.util;

/**
 * Helpers to build SQL selections.
 */
public class DbUtils {

    /**
     * Escapes the LIKE wildcards and the escape character itself with '\', for use with
     * "ESCAPE '\'".
     */
    public static String escapeString(String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Gives "'a', 'b'" for use in "IN (...)".
     */
    public static String toSelectionString(String[] values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append('\'').append(value.replace("'", "''")).append('\'');
        }
        return builder.toString();
    }

    /**
     * Gives "1, 3" for use in "IN (...)".
     */
    public static String toSelectionString(int[] values) {
        StringBuilder builder = new StringBuilder();
        for (int value : values) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
