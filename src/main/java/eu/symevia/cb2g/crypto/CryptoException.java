/*
 * Checked exception the crypto code throws with a message, a cause or both, so callers must handle
 * each failure.
 */
package eu.symevia.cb2g.crypto;

/**
 * Thrown when a cryptographic operation fails.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
