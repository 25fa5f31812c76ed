/*
 * Keeps one shared instance with one SecureRandom and offers operations on user key pairs, on file
 * keys encrypted for users and on streamed file data. Unlocking a private key runs PBKDF2 on the
 * password and salt, then AES-GCM decryption; checking a key pair and decrypting a file key both
 * rely on that step. For file data, startEncryption or startDecryption creates a GCMBlockCipher.
 * The caller then feeds that cipher block by block through processEncryption or processDecryption
 * and marks the final call as the last block. Versions other than "A" are rejected when keys are
 * generated.
 */
package eu.symevia.cb2g.crypto;

import org.spongycastle.crypto.AsymmetricBlockCipher;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.encodings.OAEPEncoding;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.generators.RSAKeyPairGenerator;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.RSAKeyGenerationParameters;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.crypto.util.PrivateKeyInfoFactory;
import org.spongycastle.crypto.util.PublicKeyFactory;
import org.spongycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.spongycastle.util.Arrays;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import eu.symevia.cb2g.crypto.model.EncryptedDataContainer;
import eu.symevia.cb2g.crypto.model.EncryptedFileKey;
import eu.symevia.cb2g.crypto.model.PlainDataContainer;
import eu.symevia.cb2g.crypto.model.PlainFileKey;
import eu.symevia.cb2g.crypto.model.UserKeyPair;
import eu.symevia.cb2g.crypto.model.UserPrivateKey;
import eu.symevia.cb2g.crypto.model.UserPublicKey;

/**
 * The client-side encryption (version "A"):
 * - a user has an RSA key pair; the private key (PKCS#8) is encrypted with AES-GCM under a key
 *   derived from the user's encryption password (PBKDF2), stored as "salt:iv:data" in Base64;
 *   the public key is a Base64 SubjectPublicKeyInfo;
 * - a file is encrypted with AES-256-GCM under its own file key; the file key is encrypted for
 *   each user with RSA-OAEP.
 */
public class CryptoWrapper {

    /**
     * The only version checkVersion accepts, and so the version of every key this class generates.
     */
    private static final String VERSION = "A";
    /**
     * RSA modulus length in bits; with OAEP over SHA-256 it allows at most 256 - 2*32 - 2 = 190
     * bytes per encryption, enough for the 32-byte file key.
     */
    private static final int RSA_KEY_SIZE = 2048;
    /**
     * In bytes: 32 bytes gives AES-256, and deriveKey asks PBKDF2 for 32 * 8 = 256 bits.
     */
    private static final int AES_KEY_SIZE = 32;
    /**
     * 12 bytes is the IV length that GCM uses directly, without hashing it first.
     */
    private static final int GCM_IV_SIZE = 12;
    /**
     * In bytes; AEADParameters takes bits, hence GCM_TAG_SIZE * 8 = 128 wherever a cipher is
     * initialized.
     */
    private static final int GCM_TAG_SIZE = 16;
    private static final int SALT_SIZE = 16;
    /**
     * Existing private keys were derived with this count, so changing it stops them from
     * unlocking.
     */
    private static final int PBKDF2_ITERATIONS = 10000;

    private static CryptoWrapper sInstance;

    /**
     * Shared by every random value: RSA key generation, salts, IVs and file keys.
     */
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * Created lazily on the first call; synchronized so that concurrent first calls still share
     * one instance.
     */
    public static synchronized CryptoWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new CryptoWrapper();
        }
        return sInstance;
    }

    // --- User key pairs ---

    public UserKeyPair generateUserKeyPair(String password, String version) throws CryptoException {
        // Checked first, so an unknown version fails before the costly RSA generation.
        checkVersion(version);
        if (password == null) {
            throw new CryptoException("No password given.");
        }
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // Public exponent 65537, a 2048-bit modulus and a certainty of 80 for the library's
        // primality tests.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), mRandom, RSA_KEY_SIZE, 80));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        try {
            byte[] privateKeyInfo = PrivateKeyInfoFactory.createPrivateKeyInfo(pair.getPrivate()).getEncoded();
            byte[] publicKeyInfo = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.getPublic()).getEncoded();

            // A fresh salt and IV for each key pair. runGcm's output is the encrypted key followed
            // by its 16-byte tag, so a wrong password is detected when unlocking.
            byte[] salt = randomBytes(SALT_SIZE);
            byte[] iv = randomBytes(GCM_IV_SIZE);
            byte[] data = runGcm(true, deriveKey(password, salt), iv, privateKeyInfo);

            UserPrivateKey userPrivateKey = new UserPrivateKey();
            userPrivateKey.setVersion(version);
            // Base64 never contains ':', so unlockPrivateKey can split this string back into
            // exactly three parts.
            userPrivateKey.setPrivateKey(CryptoUtils.byteArrayToString(salt) + ":"
                    + CryptoUtils.byteArrayToString(iv) + ":" + CryptoUtils.byteArrayToString(data));
            UserPublicKey userPublicKey = new UserPublicKey();
            userPublicKey.setVersion(version);
            userPublicKey.setPublicKey(CryptoUtils.byteArrayToString(publicKeyInfo));

            UserKeyPair userKeyPair = new UserKeyPair();
            userKeyPair.setUserPrivateKey(userPrivateKey);
            userKeyPair.setUserPublicKey(userPublicKey);
            return userKeyPair;
        } catch (IOException | InvalidCipherTextException e) {
            throw new CryptoException("Key pair could not be created.", e);
        }
    }

    /**
     * True if the password unlocks the private key and the private key belongs to the public key.
     */
    public boolean checkUserKeyPair(UserKeyPair userKeyPair, String password) {
        // Any failure yields false rather than an exception: a wrong password, malformed Base64 or
        // key data, a null part of the pair, or a key that isn't RSA.
        try {
            RSAKeyParameters privateKey = (RSAKeyParameters) unlockPrivateKey(
                    userKeyPair.getUserPrivateKey(), password);
            RSAKeyParameters publicKey = (RSAKeyParameters) PublicKeyFactory.createKey(
                    CryptoUtils.stringToByteArray(userKeyPair.getUserPublicKey().getPublicKey()));
            // Matching moduli show that both keys come from the same RSA pair; the public exponent
            // isn't compared.
            return privateKey.getModulus().equals(publicKey.getModulus());
        } catch (Exception e) {
            return false;
        }
    }

    // --- File keys ---

    public PlainFileKey generateFileKey(String version) throws CryptoException {
        checkVersion(version);
        PlainFileKey fileKey = new PlainFileKey();
        // The tag is left null; processEncryption delivers it in the last block's container.
        fileKey.setKey(CryptoUtils.byteArrayToString(randomBytes(AES_KEY_SIZE)));
        fileKey.setIv(CryptoUtils.byteArrayToString(randomBytes(GCM_IV_SIZE)));
        fileKey.setVersion(version);
        return fileKey;
    }

    public EncryptedFileKey encryptFileKey(PlainFileKey plainFileKey, UserPublicKey userPublicKey)
            throws CryptoException {
        try {
            // Any failure, including a null argument or Base64 that isn't a key, is wrapped in a
            // CryptoException.
            AsymmetricKeyParameter publicKey = PublicKeyFactory.createKey(
                    CryptoUtils.stringToByteArray(userPublicKey.getPublicKey()));
            AsymmetricBlockCipher rsa = createRsa(true, publicKey);
            byte[] key = CryptoUtils.stringToByteArray(plainFileKey.getKey());
            EncryptedFileKey encryptedFileKey = new EncryptedFileKey();
            // Only the raw AES key is RSA-encrypted: a 2048-bit key turns its 32 bytes into 256.
            // IV, tag and version are copied unchanged.
            encryptedFileKey.setKey(CryptoUtils.byteArrayToString(rsa.processBlock(key, 0, key.length)));
            encryptedFileKey.setIv(plainFileKey.getIv());
            encryptedFileKey.setTag(plainFileKey.getTag());
            encryptedFileKey.setVersion(plainFileKey.getVersion());
            return encryptedFileKey;
        } catch (Exception e) {
            throw new CryptoException("File key could not be encrypted.", e);
        }
    }

    public PlainFileKey decryptFileKey(EncryptedFileKey encryptedFileKey, UserPrivateKey userPrivateKey,
                                       String password) throws CryptoException {
        // Kept outside the try so that its own messages, such as a wrong password, reach the
        // caller directly instead of as the cause of a generic failure.
        AsymmetricKeyParameter privateKey = unlockPrivateKey(userPrivateKey, password);
        try {
            AsymmetricBlockCipher rsa = createRsa(false, privateKey);
            byte[] key = CryptoUtils.stringToByteArray(encryptedFileKey.getKey());
            PlainFileKey plainFileKey = new PlainFileKey();
            // OAEP decryption fails on data not encrypted for this key pair, and that failure
            // lands in the catch below.
            plainFileKey.setKey(CryptoUtils.byteArrayToString(rsa.processBlock(key, 0, key.length)));
            plainFileKey.setIv(encryptedFileKey.getIv());
            plainFileKey.setTag(encryptedFileKey.getTag());
            plainFileKey.setVersion(encryptedFileKey.getVersion());
            return plainFileKey;
        } catch (Exception e) {
            throw new CryptoException("File key could not be decrypted.", e);
        }
    }

    // --- File data (AES-GCM in blocks) ---

    public GCMBlockCipher startEncryption(PlainFileKey fileKey) throws CryptoException {
        // Each call gives a new cipher keyed with the file key and its IV. The same object must
        // then go to every processEncryption call of the stream, in order.
        return startCipher(true, fileKey);
    }

    public GCMBlockCipher startDecryption(PlainFileKey fileKey) throws CryptoException {
        return startCipher(false, fileKey);
    }

    /**
     * Encrypts the next block. The last block also finishes the stream: its container holds the
     * GCM tag of the whole stream.
     */
    public EncryptedDataContainer processEncryption(GCMBlockCipher cipher, PlainDataContainer plainData,
                                                   boolean isLastBlock) throws CryptoException {
        byte[] content = plainData.getContent();
        try {
            // Blocks before the last pass through process and carry no tag. The last one also
            // flushes the bytes GCM held back and appends the tag.
            if (!isLastBlock) {
                return new EncryptedDataContainer(process(cipher, content), null);
            }
            // getOutputSize counts bytes buffered from earlier blocks plus the 16-byte tag.
            // Example: a last block of 100 bytes after blocks that left 4 bytes buffered gives 120
            // bytes, split into 104 of content and 16 of tag.
            byte[] out = new byte[cipher.getOutputSize(content.length)];
            int length = cipher.processBytes(content, 0, content.length, out, 0);
            length += cipher.doFinal(out, length);
            return new EncryptedDataContainer(Arrays.copyOfRange(out, 0, length - GCM_TAG_SIZE),
                    Arrays.copyOfRange(out, length - GCM_TAG_SIZE, length));
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new CryptoException("Encryption failed.", e);
        }
    }

    /**
     * Decrypts the next block. The last block also checks the stream against the container's
     * tag; a wrong tag fails with an InvalidCipherTextException as the cause.
     */
    public PlainDataContainer processDecryption(GCMBlockCipher cipher, EncryptedDataContainer encryptedData,
                                               boolean isLastBlock) throws CryptoException {
        byte[] content = encryptedData.getContent();
        try {
            // When decrypting, GCM holds back the newest bytes as a possible tag, so blocks before
            // the last may come back shorter than they went in; the remainder comes out with the
            // last block.
            if (!isLastBlock) {
                return new PlainDataContainer(process(cipher, content));
            }
            // Thrown inside the try but not caught by it, so it reaches the caller as it is.
            if (encryptedData.getTag() == null) {
                throw new CryptoException("No GCM tag given.");
            }
            // The tag is appended so the cipher sees the ciphertext followed by the tag, as
            // encryption produced them; doFinal checks the tag and throws
            // InvalidCipherTextException on a mismatch.
            byte[] input = Arrays.concatenate(content, encryptedData.getTag());
            byte[] out = new byte[cipher.getOutputSize(input.length)];
            int length = cipher.processBytes(input, 0, input.length, out, 0);
            length += cipher.doFinal(out, length);
            return new PlainDataContainer(Arrays.copyOfRange(out, 0, length));
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new CryptoException("Decryption failed.", e);
        }
    }

    // --- Helpers ---

    private void checkVersion(String version) throws CryptoException {
        // A null version also fails, with 'null' in the message.
        if (!VERSION.equals(version)) {
            throw new CryptoException("Unknown version '" + version + "'.");
        }
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        mRandom.nextBytes(bytes);
        return bytes;
    }

    /**
     * PBKDF2 with HMAC-SHA256 over the UTF-8 password bytes. The same password and salt always
     * give the same 256-bit key, which is how unlocking reproduces the key used at generation.
     */
    private static byte[] deriveKey(String password, byte[] salt) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(password.getBytes(StandardCharsets.UTF_8), salt, PBKDF2_ITERATIONS);
        return ((KeyParameter) generator.generateDerivedParameters(AES_KEY_SIZE * 8)).getKey();
    }

    /**
     * One-shot GCM: encrypting returns the input plus 16 tag bytes, and decrypting checks and
     * strips the tag, returning 16 bytes fewer. The copy trims the buffer to the bytes actually
     * written.
     */
    private static byte[] runGcm(boolean encrypt, byte[] key, byte[] iv, byte[] input)
            throws InvalidCipherTextException {
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), GCM_TAG_SIZE * 8, iv));
        byte[] out = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, out, 0);
        length += cipher.doFinal(out, length);
        return Arrays.copyOfRange(out, 0, length);
    }

    private static AsymmetricKeyParameter unlockPrivateKey(UserPrivateKey userPrivateKey, String password)
            throws CryptoException {
        // A password, a key object and its text are all required before anything is parsed.
        if (password == null || userPrivateKey == null || userPrivateKey.getPrivateKey() == null) {
            throw new CryptoException("No private key or password given.");
        }
        // Expects salt, IV and encrypted key, in that order, as generateUserKeyPair writes them.
        String[] parts = userPrivateKey.getPrivateKey().split(":");
        if (parts.length != 3) {
            throw new CryptoException("Malformed private key.");
        }
        try {
            byte[] salt = CryptoUtils.stringToByteArray(parts[0]);
            byte[] keyInfo = runGcm(false, deriveKey(password, salt), CryptoUtils.stringToByteArray(parts[1]),
                    CryptoUtils.stringToByteArray(parts[2]));
            return PrivateKeyFactory.createKey(keyInfo);
        } catch (InvalidCipherTextException e) {
            throw new CryptoException("Wrong password.", e);
        } catch (IOException | RuntimeException e) {
            throw new CryptoException("Malformed private key.", e);
        }
    }

    private static AsymmetricBlockCipher createRsa(boolean encrypt, AsymmetricKeyParameter key) {
        // OAEP padding over SHA-256; encryptFileKey and decryptFileKey both build their ciphers
        // here, so they always use the same settings.
        AsymmetricBlockCipher rsa = new OAEPEncoding(new RSAEngine(), new SHA256Digest());
        rsa.init(encrypt, key);
        return rsa;
    }

    private static GCMBlockCipher startCipher(boolean encrypt, PlainFileKey fileKey) throws CryptoException {
        try {
            GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
            // A key length AES doesn't accept, or a null key or IV, fails here as a runtime
            // exception and becomes a CryptoException.
            cipher.init(encrypt, new AEADParameters(new KeyParameter(CryptoUtils.stringToByteArray(fileKey.getKey())),
                    GCM_TAG_SIZE * 8, CryptoUtils.stringToByteArray(fileKey.getIv())));
            return cipher;
        } catch (RuntimeException e) {
            throw new CryptoException("Cipher could not be started.", e);
        }
    }

    private static byte[] process(GCMBlockCipher cipher, byte[] content) {
        // getUpdateOutputSize gives the most bytes processBytes can emit now. Fewer may come out
        // because GCM keeps incomplete 16-byte blocks buffered; for example, encrypting 20 bytes
        // emits 16 and keeps 4 for the next call.
        byte[] out = new byte[cipher.getUpdateOutputSize(content.length)];
        int length = cipher.processBytes(content, 0, content.length, out, 0);
        return Arrays.copyOfRange(out, 0, length);
    }
}
