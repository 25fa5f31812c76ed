package eu.symevia.cb2g.crypto;

import org.spongycastle.util.encoders.Base64;

/**
 * Converts binary crypto values to and from their text form (Base64), as the server stores them.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    public static String byteArrayToString(byte[] bytes) {
        return bytes != null ? Base64.toBase64String(bytes) : null;
    }

    public static byte[] stringToByteArray(String string) {
        return string != null ? Base64.decode(string) : null;
    }
}
