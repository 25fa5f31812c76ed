/*
 * Tests CryptoWrapper with one user key pair made once for the whole class. A key pair must open
 * only with its password. A file key encrypted to the public key must come back, via the private
 * key and password, with the same key, IV and tag. Data encrypted in 2048-byte GCM chunks must
 * decrypt to the same bytes, and must fail once a single bit is flipped.
 */
package eu.symevia.cb2g.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.modes.GCMBlockCipher;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import eu.symevia.cb2g.crypto.model.EncryptedDataContainer;
import eu.symevia.cb2g.crypto.model.EncryptedFileKey;
import eu.symevia.cb2g.crypto.model.PlainDataContainer;
import eu.symevia.cb2g.crypto.model.PlainFileKey;
import eu.symevia.cb2g.crypto.model.UserKeyPair;

public class CryptoWrapperTest {

    private static final CryptoWrapper CRYPTO = CryptoWrapper.getInstance();
    /**
     * Shared by every test and protected by "Secret123", which the tests pass back to open the
     * private key.
     */
    private static UserKeyPair sKeyPair;

    @BeforeClass
    public static void createKeyPair() throws Exception {
        sKeyPair = CRYPTO.generateUserKeyPair("Secret123", "A");
    }

    @Test
    public void keyPairOpensOnlyWithItsPassword() {
        assertTrue(CRYPTO.checkUserKeyPair(sKeyPair, "Secret123"));
        assertFalse(CRYPTO.checkUserKeyPair(sKeyPair, "Secret124"));
        // A null password has to give false rather than throw, or this test fails.
        assertFalse(CRYPTO.checkUserKeyPair(sKeyPair, null));
    }

    @Test
    public void fileKeyRoundTripKeepsIvAndTag() throws Exception {
        PlainFileKey fileKey = CRYPTO.generateFileKey("A");
        // Gives the key a 16-byte tag so the round trip checks that the tag is carried through,
        // not only key and IV.
        fileKey.setTag(CryptoUtils.byteArrayToString(new byte[16]));
        EncryptedFileKey encrypted = CRYPTO.encryptFileKey(fileKey, sKeyPair.getUserPublicKey());
        PlainFileKey decrypted = CRYPTO.decryptFileKey(encrypted, sKeyPair.getUserPrivateKey(), "Secret123");
        assertEquals(fileKey.getKey(), decrypted.getKey());
        assertEquals(fileKey.getIv(), decrypted.getIv());
        assertEquals(fileKey.getTag(), decrypted.getTag());
        try {
            // A wrong password must raise CryptoException; fail() is reached only if decryption
            // wrongly succeeds.
            CRYPTO.decryptFileKey(encrypted, sKeyPair.getUserPrivateKey(), "wrong");
            fail();
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void chunkedGcmRoundTripAndTamperDetection() throws Exception {
        byte[] plain = new byte[5000];
        new Random(1).nextBytes(plain);
        PlainFileKey fileKey = CRYPTO.generateFileKey("A");

        GCMBlockCipher encrypter = CRYPTO.startEncryption(fileKey);
        ByteArrayOutputStream cipherText = new ByteArrayOutputStream();
        byte[] tag = null;
        // The 5000 bytes go in as 2048, 2048 and 904; last is true only at pos 4096, since 4096 +
        // 2048 >= 5000.
        for (int pos = 0; pos < plain.length; pos += 2048) {
            boolean last = pos + 2048 >= plain.length;
            EncryptedDataContainer block = CRYPTO.processEncryption(encrypter,
                    new PlainDataContainer(Arrays.copyOfRange(plain, pos, Math.min(pos + 2048, plain.length))), last);
            cipherText.write(block.getContent());
            // Overwritten each pass, so the tag kept is the one from the last=true call that
            // finishes the GCM stream.
            tag = block.getTag();
        }
        // Ciphertext length equals plaintext length because the tag comes back separately in the
        // container rather than appended to the content.
        assertEquals(plain.length, cipherText.size());
        fileKey.setTag(CryptoUtils.byteArrayToString(tag));

        assertArrayEquals(plain, decrypt(fileKey, cipherText.toByteArray()));
        byte[] tampered = cipherText.toByteArray();
        // Flips one bit in the first chunk; the GCM tag check must then fail, surfacing as a
        // CryptoException whose cause is spongycastle's InvalidCipherTextException.
        tampered[100] ^= 1;
        try {
            decrypt(fileKey, tampered);
            fail();
        } catch (CryptoException e) {
            assertTrue(e.getCause() instanceof InvalidCipherTextException);
        }
    }

    /**
     * Mirrors the encryption chunking: every container carries the same tag from the file key, and
     * last is set only on the final chunk.
     */
    private static byte[] decrypt(PlainFileKey fileKey, byte[] data) throws Exception {
        byte[] tag = CryptoUtils.stringToByteArray(fileKey.getTag());
        GCMBlockCipher decrypter = CRYPTO.startDecryption(fileKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = 0; pos < data.length; pos += 2048) {
            boolean last = pos + 2048 >= data.length;
            out.write(CRYPTO.processDecryption(decrypter, new EncryptedDataContainer(
                    Arrays.copyOfRange(data, pos, Math.min(pos + 2048, data.length)), tag), last).getContent());
        }
        return out.toByteArray();
    }
}
