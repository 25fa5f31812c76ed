package eu.symevia.cb2g.client.util;

import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

/**
 * Checks of user input: server and web URLs, node names.
 */
public class ValidationUtils {

    private static final Pattern RESERVED_NAMES = Pattern.compile(
            "(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?");
    private static final String FORBIDDEN_SYMBOLS = "\\<>:\"|?*/";

    /**
     * A server URL is an http or https URL with host and optional port, and no path: the API path
     * is added to it.
     */
    public static boolean checkIsValidServerUrl(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return false;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        return httpUrl != null && httpUrl.encodedPath().equals("/") && !url.endsWith("/");
    }

    public static boolean checkIsValidWebUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"))
                && Patterns.WEB_URL.matcher(url).matches();
    }

    public static boolean checkIsNameReserved(String name) {
        return RESERVED_NAMES.matcher(name.toUpperCase(Locale.ROOT)).matches();
    }

    public static boolean checkHasNameForbiddenSymbol(String name) {
        for (char c : name.toCharArray()) {
            if (FORBIDDEN_SYMBOLS.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }
}
