/*
 * Checks the gallery, audio playback with its mini player, and video playback of plain and
 * encrypted files. setUp logs alice in and opens Projects, so every test starts inside that
 * folder. The tests find items through NodeJobsTest.open and TransferJobsTest's helpers.
 * Host.service returns the same PlayerService instance the app is bound to, so the tests can read
 * its state. field reads private members by reflection wherever the player keeps state with no
 * accessor.
 */
package eu.symevia.cb2g.client;

import static eu.symevia.cb2g.client.LoginJobsTest.logIn;
import static eu.symevia.cb2g.client.NodeJobsTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import eu.symevia.cb2g.client.media.AudioPlayerActivity;
import eu.symevia.cb2g.client.media.ImageViewerActivity;
import eu.symevia.cb2g.client.media.PlayerService;
import eu.symevia.cb2g.client.media.VideoPlayerActivity;
import eu.symevia.cb2g.rest.SdsResponseCode;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    private Host mHost;
    private DirectoryActivity mDirectory;

    @Before
    public void setUp() throws Exception {
        mHost = new Host();
        mDirectory = logIn(mHost, "alice@example.com", "Secret123");
        open(mHost, mDirectory, "Projects");
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    /**
     * The result is null while the image holds no drawable, or one that is not a BitmapDrawable.
     */
    private static Bitmap bitmap(View page) {
        ImageView image = (ImageView) page.findViewById(R.id.view_image);
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    @Test
    public void galleryShowsTheImagesOfTheFolder() {
        open(mHost, mDirectory, "Pictures");
        open(mHost, mDirectory, "blue.png");
        ImageViewerActivity viewer = mHost.next(ImageViewerActivity.class);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_gallery_pager);
        mHost.waitUntil(() -> pager.getAdapter().getCount() == 2);
        // Both pages must hold decoded bitmaps before their sizes can be compared.
        mHost.waitUntil(() -> pager.getChildCount() == 2 && bitmap(pager.getChildAt(0)) != null && bitmap(pager.getChildAt(1)) != null);
        pager.setCurrentItem(1);
        // The short run lets the page change settle before the current item is read.
        mHost.runFor(50);
        assertEquals(1, pager.getCurrentItem());
        int[] sizes = {bitmap(pager.getChildAt(0)).getWidth(), bitmap(pager.getChildAt(1)).getWidth()};
        // Children of a ViewPager are not ordered by page index, so the widths are sorted before
        // being compared with 30 and 40.
        java.util.Arrays.sort(sizes);
        assertArrayEquals(new int[]{30, 40}, sizes);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and, 10 ms later, an up at (1,1) in the view's own coordinates make a tap inside
        // its top-left corner.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void audioPlaysTheFolderWithTheMiniPlayer() throws Exception {
        open(mHost, mDirectory, "Music");
        open(mHost, mDirectory, "first.mp3");
        AudioPlayerActivity player = mHost.next(AudioPlayerActivity.class);
        PlayerService service = mHost.service(PlayerService.class);
        StubServer.Item first = mHost.server.findItem("first.mp3");
        StubServer.Item second = mHost.server.findItem("second.mp3");
        mHost.waitUntil(() -> service.getCurrentNodeId() == second.id
                && "second".equals(((TextView) player.findViewById(R.id.view_name)).getText().toString()));
        // The first track's bytes must be cached under downloads/ with its id as the file name.
        File cached = new File(mHost.app.getFilesDir(), "downloads/" + first.id);
        mHost.waitUntil(cached::exists);
        assertArrayEquals(first.content, Files.readAllBytes(cached.toPath()));

        TextView mini = (TextView) mDirectory.findViewById(R.id.view_player_text);
        // The mini player in the folder list must show the current track and be visible while it
        // plays.
        mHost.waitUntil(() -> "second".equals(mini.getText().toString()) && service.isPlaying());
        assertEquals(View.VISIBLE, mDirectory.findViewById(R.id.container_audio_overlay).getVisibility());
        tap(mDirectory.findViewById(R.id.image_player_play));
        mHost.waitUntil(() -> !service.isPlaying());
        // Opening the paused track again resumes it.
        Object paused = field(service, "mPlayer");
        open(mHost, mDirectory, "second.mp3");
        mHost.next(AudioPlayerActivity.class);
        mHost.waitUntil(service::isPlaying);
        assertSame(paused, field(service, "mPlayer"));
        // Past the last track the playlist starts over, once.
        mHost.waitUntil(() -> service.getCurrentNodeId() == first.id && service.isPlaying());
        // Stop must hide the mini player overlay in the folder list.
        player.findViewById(R.id.button_stop).performClick();
        mHost.waitUntil(() -> mDirectory.findViewById(R.id.container_audio_overlay).getVisibility() == View.GONE);
        // A sticky restart without an intent is taken quietly.
        service.onStartCommand(null, android.app.Service.START_FLAG_RETRY, 99);
    }

    /**
     * This reads a declared field of the owner's exact class, so it fails with an AssertionError
     * for a field that only a superclass declares.
     */
    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void encryptedVideoPlaysDecryptedOrAsksForThePassword() throws Exception {
        // Going back leaves the Projects folder opened in setUp before encryption is set up and
        // the file is uploaded.
        mDirectory.onBackPressed();
        TransferJobsTest.setUpEncryption(mHost, mDirectory, "Crypt0pass");
        byte[] plain = "The secret video's bytes.".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        TransferJobsTest.upload(mHost, mDirectory, FakeMediaStore.install().add("secret.mp4", plain, "video/mp4",
                android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        open(mHost, mDirectory, "secret.mp4");
        VideoPlayerActivity video = mHost.next(VideoPlayerActivity.class);
        mHost.waitUntil(() -> field(video, "mPlayer") != null);
        // The path runs through mPlayer, then mRendererBuilder, then uri; the file it names must
        // hold the plain bytes, so playback gets the decrypted data.
        android.net.Uri played = (android.net.Uri) field(field(field(video, "mPlayer"), "mRendererBuilder"), "uri");
        assertArrayEquals(plain, Files.readAllBytes(new File(played.getPath()).toPath()));

        // Without the stored password, opening the same file must show the CRYPTO_PASSWORD_NOT_SET
        // text instead of playing.
        mHost.app.removeEncryptionPassword();
        open(mHost, mDirectory, "secret.mp4");
        TextView error = (TextView) mHost.next(VideoPlayerActivity.class).findViewById(R.id.view_error_message);
        mHost.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(video.getString(SdsResponseCode.CRYPTO_PASSWORD_NOT_SET.getTextResId()), error.getText().toString());
    }

    @Test
    public void videoPlaysTheStreamOrShowsTheError() {
        open(mHost, mDirectory, "Videos");
        StubServer.Item clip = mHost.server.findItem("clip.mp4");
        open(mHost, mDirectory, "clip.mp4");
        VideoPlayerActivity video = mHost.next(VideoPlayerActivity.class);
        // A download count of 1 shows the stream was requested; the following 200 ms check that no
        // error appears meanwhile.
        mHost.waitUntil(() -> clip.downloads == 1);
        mHost.runFor(200);
        assertEquals(View.GONE, video.findViewById(R.id.view_error_message).getVisibility());

        // After the server deletes the clip, opening it must show some non-empty error.
        mHost.server.delete(clip);
        open(mHost, mDirectory, "clip.mp4");
        VideoPlayerActivity missing = mHost.next(VideoPlayerActivity.class);
        TextView error = (TextView) missing.findViewById(R.id.view_error_message);
        mHost.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().length() > 0);
    }
}
