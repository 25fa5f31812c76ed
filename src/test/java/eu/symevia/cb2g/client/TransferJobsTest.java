/*
 * Covers uploads, downloads, the files provider, encryption set-up and thumbnails against the
 * server held by Host. setUp installs the fake media store before logging in, and uploads go
 * through the create sheet and a pick result handed back by hand. Encrypted tests first create a
 * key pair through the encryption set-up screen. The shared-key test also gives the second user a
 * key pair made with CryptoWrapper, then decrypts the stored file as that user with decryptAs to
 * show that the file key reached them.
 */
package eu.symevia.cb2g.client;

import static eu.symevia.cb2g.client.Host.click;
import static eu.symevia.cb2g.client.Host.type;
import static eu.symevia.cb2g.client.LoginJobsTest.logIn;
import static eu.symevia.cb2g.client.LoginJobsTest.root;
import static eu.symevia.cb2g.client.NodeJobsTest.names;
import static eu.symevia.cb2g.client.NodeJobsTest.list;
import static eu.symevia.cb2g.client.NodeJobsTest.open;
import static eu.symevia.cb2g.client.NodeJobsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import eu.symevia.cb2g.client.login.EncryptSetupActivity;
import eu.symevia.cb2g.client.service.CacheService;
import eu.symevia.cb2g.crypto.CryptoWrapper;
import eu.symevia.cb2g.crypto.model.UserKeyPair;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.model.UserKeyPairContainer;
import eu.symevia.cb2g.rest.model.UserPrivateKeyContainer;
import eu.symevia.cb2g.rest.model.UserPublicKeyContainer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {

    private Host mHost;
    private FakeMediaStore mMedia;
    private DirectoryActivity mDirectory;

    @Before
    public void setUp() throws Exception {
        mHost = new Host();
        mMedia = FakeMediaStore.install();
        mDirectory = logIn(mHost, "alice@example.com", "Secret123");
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    /** Picks a file for upload from the create dialog, as a person does. */
    static void upload(Host host, DirectoryActivity directory, Uri uri) {
        directory.findViewById(R.id.fab).performClick();
        // Lets the create sheet attach before it is looked up by tag.
        host.runFor(50);
        ((android.support.v4.app.DialogFragment) directory.getSupportFragmentManager().findFragmentByTag("create_fragment"))
                .getDialog().findViewById(R.id.view_upload_photo).performClick();
        Intent pick = shadowOf(host.app).getNextStartedActivity();
        // The upload option must start a pick intent, which is answered here with RESULT_OK and
        // the media URI.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(directory).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        host.waitUntil(() -> directory.getSupportFragmentManager().findFragmentByTag("upload_fragment") == null);
    }

    /** Creates the user's key pair through the folder list's encryption info bar. */
    static void setUpEncryption(Host host, DirectoryActivity directory, String password) {
        open(host, directory, "Vault");
        // Opening the Vault room shows an info bar whose action starts the set-up screen.
        host.waitUntil(() -> directory.findViewById(R.id.container_info).getVisibility() == android.view.View.VISIBLE);
        click(root(directory), R.id.button_info_action);
        EncryptSetupActivity setup = host.next(EncryptSetupActivity.class);
        type(root(setup), R.id.view_password_1, password);
        type(root(setup), R.id.view_password_2, password);
        // The button becomes enabled only once both password fields hold an acceptable, matching
        // value.
        host.waitUntil(() -> setup.findViewById(R.id.button).isEnabled());
        click(root(setup), R.id.button);
        // The screen finishes after the key pair is made.
        host.waitUntil(setup::isFinishing);
    }

    private byte[] openFile(String name) throws IOException {
        MimeTypeMap.getSingleton();
        // Registers txt as text/plain so that a type can be found for the file.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        // A made-up viewer activity, used so that the app's view intent can resolve.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        int position = waitFor(mHost, mDirectory, name);
        AbsListView list = list(mDirectory);
        Intent[] view = new Intent[1];
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        // While no activity has started, each poll registers the viewer for the exact view intent
        // the app will send (the row's Downloads URI with text/plain) and stops early if an error
        // dialog shows; once an activity starts, it is kept in view[0].
        mHost.waitUntil(() -> {
            Intent next = shadowOf(mHost.app).peekNextStartedActivity();
            if (next == null) {
                Intent probe = new Intent(Intent.ACTION_VIEW).setDataAndType(
                        eu.symevia.cb2g.client.data.FilesProviderContract.Downloads.buildUri(
                                list.getAdapter().getItemId(position)), "text/plain");
                shadowOf(mHost.app.getPackageManager()).addResolveInfoForIntent(probe, viewer);
                return mDirectory.getSupportFragmentManager().findFragmentByTag("error_fragment") != null;
            }
            return (view[0] = shadowOf(mHost.app).getNextStartedActivity()) != null;
        });
        // If the wait ended on an error dialog, view[0] is still null and this fails with the
        // message.
        assertNotNull("no file opened", view[0]);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        try (InputStream in = mHost.app.getContentResolver().openInputStream(view[0].getData())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads the opened file through the content resolver in 4096-byte chunks until read
            // returns -1, or 0.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void uploadTwoFilesAndACameraShotIntoARoom() throws Exception {
        open(mHost, mDirectory, "Projects");
        upload(mHost, mDirectory, mMedia.add("a.txt", "first".getBytes(), "text/plain", 0));
        // A provider may give no MIME type.
        upload(mHost, mDirectory, mMedia.add("b.txt", "second".getBytes(), null, 0));
        mHost.waitUntil(() -> names(list(mDirectory)).contains("a.txt") && names(list(mDirectory)).contains("b.txt"));
        // The server content must be the exact bytes that were picked.
        assertEquals("second", new String(mHost.server.findItem("b.txt").content, StandardCharsets.UTF_8));

        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registering jpg and a camera activity lets ACTION_IMAGE_CAPTURE resolve, so the app
        // starts the capture.
        shadowOf(mHost.app.getPackageManager()).addResolveInfoForIntent(capture, camera);
        mDirectory.onTakePhoto();
        Intent shot = shadowOf(mHost.app).getNextStartedActivity();
        // The app gives the camera an output URI, and the test writes three photo bytes there, as
        // a camera would.
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = mHost.app.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{9, 8, 7});
        }
        shadowOf(mDirectory).receiveResult(shot, Activity.RESULT_OK, null);
        // The uploaded file must be named after the last path segment of the output URI.
        String name = output.getLastPathSegment();
        mHost.waitUntil(() -> mHost.server.findItem(name) != null);
        assertArrayEquals(new byte[]{9, 8, 7}, mHost.server.findItem(name).content);
        // The local copy under uploads must be removed once the upload is done.
        mHost.waitUntil(() -> !new File(mHost.app.getFilesDir(), "uploads/" + name).exists());
    }

    @Test
    public void downloadAndOpenAFile() throws Exception {
        open(mHost, mDirectory, "Projects");
        open(mHost, mDirectory, "Docs");
        assertEquals("Read me first.", new String(openFile("readme.txt"), StandardCharsets.UTF_8));

        // The provider opens files of its own folder only.
        File outside = new File(mHost.app.getFilesDir().getParentFile(), "private.txt");
        java.nio.file.Files.write(outside.toPath(), "private".getBytes(StandardCharsets.UTF_8));
        Uri escaping = eu.symevia.cb2g.client.data.FilesProviderContract.Downloads.CONTENT_URI.buildUpon()
                .appendPath("../../private.txt").build();
        // A path that climbs out of the downloads folder must fail with FileNotFoundException;
        // reaching the throw means the file was opened.
        try (InputStream in = mHost.app.getContentResolver().openInputStream(escaping)) {
            throw new AssertionError("opened " + escaping);
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void uploadIntoAnEncryptedRoomThatIsNotCachedIsEncrypted() throws Exception {
        setUpEncryption(mHost, mDirectory, "Crypt0pass");
        StubServer.Item vault = mHost.server.findItem("Vault");
        // Removes the room's local row, so the upload runs with no cached entry for the room.
        mHost.app.getContentResolver().delete(eu.symevia.cb2g.client.data.SdsProviderContract.Nodes.buildUri(vault.id), null, null);
        // Starts the upload service directly with the room id, without going through the screen.
        mHost.app.startService(new Intent(mHost.app, eu.symevia.cb2g.client.service.UploadService.class)
                .setAction(eu.symevia.cb2g.client.service.UploadService.ACTION_UPLOAD)
                .setData(mMedia.add("c.txt", "plain text".getBytes(StandardCharsets.UTF_8), "text/plain", 0))
                .putExtra(eu.symevia.cb2g.client.service.UploadService.EXTRA_PARENT_NODE_ID, vault.id));
        mHost.waitUntil(() -> mHost.server.findItem("c.txt") != null);
        // The server copy must not equal the plain bytes.
        assertFalse(java.util.Arrays.equals("plain text".getBytes(StandardCharsets.UTF_8), mHost.server.findItem("c.txt").content));
    }

    @Test
    public void encryptionSetUpCreatesTheKeyPairAndChecksThePassword() {
        setUpEncryption(mHost, mDirectory, "Crypt0pass");
        assertNotNull(mHost.server.findUser("alice@example.com").keyPair);
        // The app keeps the password once set-up is done.
        assertEquals("Crypt0pass", mHost.app.getEncryptionPassword());

        mHost.app.removeEncryptionPassword();
        org.robolectric.android.controller.ActivityController<EncryptSetupActivity> screen =
                Robolectric.buildActivity(EncryptSetupActivity.class).setup();
        EncryptSetupActivity setup = screen.get();
        EditText password = (EditText) setup.findViewById(R.id.view_password);
        password.setText("wrong");
        click(root(setup), R.id.button);
        mHost.waitUntil(() -> password.getError() != null);
        // A wrong password shows the invalid-password text on the field itself.
        assertEquals(setup.getString(SdsResponseCode.CRYPTO_PASSWORD_INVALID.getTextResId()), password.getError().toString());
        assertNull(mHost.app.getEncryptionPassword());

        // Another error shows in a dialog that is still there after leaving the screen and coming back.
        StubServer.User alice = mHost.server.findUser("alice@example.com");
        UserKeyPairContainer keys = alice.keyPair;
        // Without a key pair on the server, the next attempt fails with a different error, which
        // shows in a dialog.
        alice.keyPair = null;
        click(root(setup), R.id.button);
        mHost.dialog();
        // The dialog must still be there after the pause, the short run and the resume; confirm
        // then closes it.
        screen.pause();
        mHost.runFor(50);
        screen.resume();
        mHost.confirm();
        // Restores the key pair for the final, correct attempt.
        alice.keyPair = keys;
        password.setText("Crypt0pass");
        click(root(setup), R.id.button);
        mHost.waitUntil(setup::isFinishing);
        assertEquals("Crypt0pass", mHost.app.getEncryptionPassword());
    }

    @Test
    public void encryptedUploadGivesTheOtherUserAFileKeyAndDownloadsDecrypted() throws Exception {
        // Both key halves are given version "A", matching the generator call.
        UserKeyPair bobKeys = CryptoWrapper.getInstance().generateUserKeyPair("BobCrypt1", "A");
        StubServer.User bob = mHost.server.findUser("bob@example.com");
        bob.keyPair = new UserKeyPairContainer();
        bob.keyPair.privateKeyContainer = new UserPrivateKeyContainer();
        bob.keyPair.privateKeyContainer.version = "A";
        bob.keyPair.privateKeyContainer.privateKey = bobKeys.getUserPrivateKey().getPrivateKey();
        bob.keyPair.publicKeyContainer = new UserPublicKeyContainer();
        bob.keyPair.publicKeyContainer.version = "A";
        bob.keyPair.publicKeyContainer.publicKey = bobKeys.getUserPublicKey().getPublicKey();

        setUpEncryption(mHost, mDirectory, "Crypt0pass");
        byte[] plain = new byte[5000];
        // A fixed seed gives the same 5000 bytes on every run.
        new java.util.Random(3).nextBytes(plain);
        upload(mHost, mDirectory, mMedia.add("secret.txt", plain, "text/plain", 0));
        StubServer.Item secret = mHost.server.findItem("secret.txt");
        assertEquals(plain.length, secret.content.length);
        // The stored file has the plain length but different bytes.
        assertFalse(java.util.Arrays.equals(plain, secret.content));
        // The second user's file key arrives after the upload, so the test waits for it.
        mHost.waitUntil(() -> secret.fileKeys.containsKey(bob.id));
        assertArrayEquals(plain, decryptAs(bobKeys, "BobCrypt1", secret.fileKeys.get(bob.id), secret.content));

        // Deleting the cache forces the next open to download again, and that download must
        // decrypt to the original bytes.
        mHost.app.startService(new Intent(mHost.app, CacheService.class).setAction(CacheService.ACTION_DELETE_CACHE));
        mHost.waitUntil(() -> !new File(mHost.app.getFilesDir(), "downloads/" + secret.id).exists());
        assertArrayEquals(plain, openFile("secret.txt"));

        byte[] tampered = secret.content.clone();
        // Flipping one bit of byte 10 must make decryption fail its authentication check and show
        // the bad-MAC text.
        tampered[10] ^= 1;
        mHost.server.setContent(secret, tampered);
        mHost.app.startService(new Intent(mHost.app, CacheService.class).setAction(CacheService.ACTION_DELETE_CACHE));
        mHost.waitUntil(() -> !new File(mHost.app.getFilesDir(), "downloads/" + secret.id).exists());
        int position = waitFor(mHost, mDirectory, "secret.txt");
        // Clicks using the server id as the row id.
        list(mDirectory).performItemClick(null, position, secret.id);
        android.support.v7.app.AlertDialog dialog = mHost.dialog();
        assertEquals(mDirectory.getString(SdsResponseCode.CRYPTO_BAD_MAC.getTextResId()),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** Decrypts the file as its user would, with that user's key pair. */
    private static byte[] decryptAs(UserKeyPair keys, String password, eu.symevia.cb2g.rest.model.FileKeyContainer key,
                                    byte[] content) throws Exception {
        // Copies the key, IV, tag and version from the server's container into the crypto model.
        eu.symevia.cb2g.crypto.model.EncryptedFileKey encrypted = new eu.symevia.cb2g.crypto.model.EncryptedFileKey();
        encrypted.setKey(key.key);
        encrypted.setIv(key.iv);
        encrypted.setTag(key.tag);
        encrypted.setVersion(key.version);
        CryptoWrapper crypto = CryptoWrapper.getInstance();
        // The file key is decrypted with the user's private key and password, and then decrypts
        // the content; the tag for the content comes from the file key, as bytes.
        eu.symevia.cb2g.crypto.model.PlainFileKey fileKey = crypto.decryptFileKey(encrypted, keys.getUserPrivateKey(), password);
        return crypto.processDecryption(crypto.startDecryption(fileKey), new eu.symevia.cb2g.crypto.model.EncryptedDataContainer(
                content, eu.symevia.cb2g.crypto.CryptoUtils.stringToByteArray(fileKey.getTag())), true).getContent();
    }

    @Test
    public void thumbnailsAreMadeForImagesAfterAFolderSync() {
        mHost.useWifi();
        open(mHost, mDirectory, "Projects");
        open(mHost, mDirectory, "Pictures");
        for (String name : new String[]{"blue.png", "green.png"}) {
            // Thumbnails are stored under files/thumbnails by server node id, and each image's
            // file is awaited.
            File thumbnail = new File(mHost.app.getFilesDir(), "thumbnails/" + mHost.server.findItem(name).id);
            mHost.waitUntil(thumbnail::exists);
        }
    }
}
