/*
 * Null-tolerant string equality: two nulls are equal, and null never equals a non-null string.
 */
package app.util;

public class StringUtils {
    public static boolean areEqual(String a, String b) {
        if (a != null) {
            return a.equals(b);
        }
        return b == null;
    }

}
