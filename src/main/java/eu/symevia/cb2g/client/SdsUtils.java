/*
 * Static helpers for formatting byte sizes as text and progress values, converting between string
 * arrays and comma-joined strings, null-tolerant equality checks, and email and password checks.
 * The size helpers pick an exponent from a logarithm, using powers of 1024 for text labels and
 * powers of 1000 for progress integers. The interval and progress helpers take that logarithm of
 * one fifth of the size.
 */
package eu.symevia.cb2g.client;

import android.util.Patterns;

public class SdsUtils {

    /**
     * Index exp - 1 picks the prefix: exp 1 gives K, exp 6 gives E.
     */
    private static final String UNIT_PREFIXES = "KMGTPE";
    private static final String SPECIAL_CHARACTERS = "`~!@#$%^&*()-_=+[{]}\\|;:'\"<,>./?";

    private static final int KIB = 1024;
    private static final int KB = 1000;

    public static String createReadableByteCountString(long size) {
        if (size < KIB) {
            return size + " B";
        }

        // Example: 1536 gives log ratio ≈1.06, so exp is 1, and the result is "1.5 KB", with the
        // decimal separator taken from the default locale.
        int exp = (int) (Math.log(size) / Math.log(KIB));
        char unit = UNIT_PREFIXES.charAt(exp - 1);
        return String.format("%.1f %sB", size / Math.pow(KIB, exp), unit);
    }

    public static String createReadableByteIntervalFormat(long size) {
        // The result is a format string with placeholders for current and total; for example, size
        // 10240 gives 10240/5 = 2048 ≥ 1024, so exp is 1 and the result is "%1d/%2d KB".
        if ((size / 5) < KIB) {
            return "%1d/%2d B";
        }

        int exp = (int) (Math.log(size / 5) / Math.log(KIB));
        char unit = UNIT_PREFIXES.charAt(exp - 1);
        return "%1d/%2d " + unit + "B";
    }

    public static int calculateTotalBytesProgress(long size) {
        // Basing the exponent on size/5 keeps the scaled total at 5 or more. For example,
        // 5,000,000 gives 1,000,000, so exp is 2 and the result is 5; totals under 5000 are
        // returned unscaled.
        if ((size / 5) < KB) {
            return (int) size;
        }

        int exp = (int) (Math.log(size / 5) / Math.log(KB));
        return (int) (size / Math.pow(KB, exp));
    }

    public static int calculateCurrentBytesProgress(long currentSize, long totalSize) {
        if ((totalSize / 5) < KB) {
            return (int) currentSize;
        }

        // The exponent comes from the total, so current and total share one unit; for example,
        // total 5,000,000 and current 2,500,000 give 2.
        int exp = (int) (Math.log(totalSize / 5) / Math.log(KB));
        return (int) (currentSize / Math.pow(KB, exp));
    }

    public static Long[] toLongArray(long[] primitives) {
        if (primitives == null) {
            return null;
        }

        Long[] objects = new Long[primitives.length];

        for (int i = 0; i < primitives.length; i++) {
            objects[i] = primitives[i];
        }

        return objects;
    }

    public static String toString(String[] strings) {
        StringBuilder builder = new StringBuilder();

        // Elements are joined with bare commas and no escaping, so an element containing a comma
        // does not survive a round trip through toStringArray; an empty array gives "".
        for (int i = 0; i < strings.length; i++) {
            builder.append(strings[i]);
            if (i < (strings.length - 1)) {
                builder.append(",");
            }
        }

        return builder.toString();
    }

    public static String[] toStringArray(String string) {
        if (string != null) {
            // split drops trailing empty strings: "a,," gives ["a"], while "" gives a one-element
            // array holding "".
            return string.split(",");
        } else {
            return new String[0];
        }
    }

    public static String[] concat(String[] a, String[] b) {
        String[] c = new String[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    public static boolean equals(Object a, Object b) {
        // A null a always gives false, even when b is also null.
        return a != null && a.equals(b);
    }

    public static boolean equalsAny(Object a, Object... b) {
        if (a != null) {
            // check if in b are objects that equals a
            for (Object obj : b) {
                if (a.equals(obj)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isTrue(String string) {
        // Only exactly "true" or "1" counts; "TRUE" or "yes" gives false.
        return string != null && !string.isEmpty()
                && (string.equals("true") || string.equals("1"));
    }

    public static boolean contains(String[] a, String b) {
        // check if in a are objects that equals b
        if (a != null && b != null) {
            for (String obj : a) {
                if (equals(obj, b)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isEmail(String eMail) {
        return Patterns.EMAIL_ADDRESS.matcher(eMail).matches();
    }

    public static boolean isPasswordSecure(String pw, boolean strong) {
        if (pw == null || pw.length() < 8) {
            return false;
        }

        boolean minimumCriteria = pw.length() >= 8;

        if (strong) {
            boolean lowCharacter = false;
            boolean upperCharacter = false;
            boolean specialCharacter = false;

            // Strong mode needs a lowercase letter, an uppercase letter and one character from
            // SPECIAL_CHARACTERS, while digits count for nothing: "Abcdefg!" passes and "Abcdefg1"
            // fails. Spaces and symbols outside that list are not special.
            for (Character c : pw.toCharArray()) {
                if (Character.isLowerCase(c)) {
                    lowCharacter = true;
                } else if (Character.isUpperCase(c)) {
                    upperCharacter = true;
                } else if (SPECIAL_CHARACTERS.contains(c.toString())) {
                    specialCharacter = true;
                }
            }

            return minimumCriteria && lowCharacter && upperCharacter && specialCharacter;
        } else {
            boolean character = false;
            boolean digit = false;

            // Weak mode needs one letter and one digit: "abcdefg1" passes and "abcdefgh" fails.
            for (Character c : pw.toCharArray()) {
                if (Character.isLetter(c)) {
                    character = true;
                } else if (Character.isDigit(c)) {
                    digit = true;
                }
            }

            return minimumCriteria && character && digit;
        }
    }
}
