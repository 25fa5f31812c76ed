/*
 * Drives log-in, sign-up and account steps through the app's real activities against Host's
 * in-process stub server, checking both the screens and the server's user records. Each test
 * builds a new Host, so server state and service bindings start fresh, and closes it afterwards.
 * Tests fill fields and press buttons with Host.type and Host.click, then wait on Host.next,
 * waitUntil, dialog or confirm while the app's background work runs. The static helpers openLogIn,
 * submitLogIn and logIn are shared with other test classes so they can reach the folder list the
 * same way.
 */
package eu.symevia.cb2g.client;

import static eu.symevia.cb2g.client.Host.click;
import static eu.symevia.cb2g.client.Host.text;
import static eu.symevia.cb2g.client.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eu.symevia.cb2g.client.login.AddCardActivity;
import eu.symevia.cb2g.client.login.LoginActivity;
import eu.symevia.cb2g.client.login.SignUpActivity;
import eu.symevia.cb2g.client.login.StartActivity;
import eu.symevia.cb2g.rest.SdsResponseCode;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private Host mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new Host();
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    /**
     * Views are looked up under the content frame, which holds the layout the activity set.
     */
    static View root(android.app.Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * This uses a fresh StartActivity, so each call queues a new LoginActivity start for host.next
     * to take.
     */
    static LoginActivity openLogIn(Host host) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(root(start), R.id.button_log_in);
        return host.next(LoginActivity.class);
    }

    /**
     * Nothing is awaited here; callers wait for the next activity, a field error or a dialog,
     * depending on the case.
     */
    static void submitLogIn(LoginActivity login, String user, String password) {
        type(root(login), R.id.view_user_name, user);
        type(root(login), R.id.view_password, password);
        click(root(login), R.id.button_log_in);
    }

    /** Logs in from the start screen; gives the folder list. */
    static DirectoryActivity logIn(Host host, String user, String password) {
        // host.next consumes the DirectoryActivity start, so a later next call waits for a new
        // start.
        submitLogIn(openLogIn(host), user, password);
        return host.next(DirectoryActivity.class);
    }

    @Test
    public void serverCheckGoesOnWhenTheStartScreenIsRecreated() {
        // The controller is kept so the same activity can be recreated after the button is
        // pressed.
        org.robolectric.android.controller.ActivityController<StartActivity> start =
                Robolectric.buildActivity(StartActivity.class).setup();
        click(root(start.get()), R.id.button_log_in);
        // Recreating right after the press tests that the server check begun by the first instance
        // still leads to LoginActivity.
        start.recreate();
        mHost.next(LoginActivity.class);
    }

    @Test
    public void logInShowsTheRooms() {
        DirectoryActivity directory = logIn(mHost, "alice@example.com", "Secret123");
        ListView list = (ListView) directory.findViewById(R.id.list);
        // The stub server gives alice exactly three entries in the folder list.
        mHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("alice@example.com", mHost.app.getAuthData().getUserName());
    }

    @Test
    public void wrongPasswordIsShownAtThePasswordField() {
        LoginActivity login = openLogIn(mHost);
        submitLogIn(login, "alice@example.com", "wrong");
        EditText password = (EditText) login.findViewById(R.id.view_password);
        mHost.waitUntil(() -> password.getError() != null);
        // The error shown on the password field must be the text for AUTH_UNAUTHORIZED, and no
        // auth token may be stored.
        assertEquals(login.getString(SdsResponseCode.AUTH_UNAUTHORIZED.getTextResId()), password.getError().toString());
        assertNull(mHost.app.getAuthToken());
    }

    @Test
    public void startGoesStraightToTheFolderListWhenLoggedIn() {
        // logIn has already consumed its DirectoryActivity start, so the next call below can only
        // pass if the new StartActivity starts another one.
        logIn(mHost, "alice@example.com", "Secret123");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Being logged in makes StartActivity finish during setup and forward to the folder list.
        assertTrue(start.isFinishing());
        assertNotNull(mHost.next(DirectoryActivity.class));
    }

    @Test
    public void changeServerWritesTheServerSetting() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(start).clickMenuItem(R.id.action_server);
        android.support.v7.app.AlertDialog dialog = mHost.dialog();
        EditText server = (EditText) dialog.findViewById(R.id.view_server);
        server.setText("http://127.0.0.1:1/path");
        assertFalse(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).isEnabled());
        server.setText("http://127.0.0.1:" + (mHost.server.getPort() + 1));
        mHost.confirm();
        // Only the stored setting is checked; nothing answers at port + 1.
        assertEquals("http://127.0.0.1:" + (mHost.server.getPort() + 1), mHost.app.getSettings().getServerName());
    }

    @Test
    public void unreachableServerShowsAnErrorInsteadOfTheLogIn() {
        // With the stub server stopped, the check started by log in fails, so the screen must show
        // error_fragment and queue no activity.
        mHost.server.stop();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(root(start), R.id.button_log_in);
        mHost.waitUntil(() -> start.getSupportFragmentManager().findFragmentByTag("error_fragment") != null);
        assertNull(shadowOf(mHost.app).getNextStartedActivity());
    }

    @Test
    public void retiredServerShowsAnUpdateDialogThatBackDoesNotClose() throws Exception {
        // Port 0 picks a free loopback port. This second server answers every path with status 410
        // and a JSON body.
        com.sun.net.httpserver.HttpServer gone = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        gone.createContext("/", exchange -> {
            byte[] body = "{\"code\":410,\"message\":\"Gone\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(410, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gone.start();
        try {
            // Overwriting the server setting sends the app to this server instead of Host's stub.
            mHost.app.getSettings().setServerName("http://127.0.0.1:" + gone.getAddress().getPort());
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            click(root(start), R.id.button_log_in);
            mHost.waitUntil(() -> start.getSupportFragmentManager().findFragmentByTag("update_fragment") != null);
            android.app.Dialog dialog = ((DialogFragment) start.getSupportFragmentManager()
                    .findFragmentByTag("update_fragment")).getDialog();
            // Back must leave the update dialog showing.
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
        } finally {
            // Stopping with no delay in finally frees the port even if an assertion fails.
            gone.stop(0);
        }
    }

    private SignUpActivity openSignUp() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(root(start), R.id.button_sign_up);
        return mHost.next(SignUpActivity.class);
    }

    /**
     * Both email fields get the same address, so only the activation code varies between tests. An
     * empty code is passed through unchanged.
     */
    private static void fillSignUp(SignUpActivity signUp, String email, String code) {
        type(root(signUp), R.id.view_first_name, "Carol");
        type(root(signUp), R.id.view_last_name, "Jones");
        type(root(signUp), R.id.view_email_1, email);
        type(root(signUp), R.id.view_email_2, email);
        type(root(signUp), R.id.view_activation_code, code);
        click(root(signUp), R.id.button_sign_up);
    }

    @Test
    public void signUpWithACodeLeadsToTheLogInWithTheNewName() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(root(start), R.id.button_sign_up);
        // The controller is kept so the activity can be paused and resumed while its dialog is up.
        org.robolectric.android.controller.ActivityController<SignUpActivity> signUp =
                Robolectric.buildActivity(SignUpActivity.class, mHost.nextIntent(SignUpActivity.class)).setup();
        fillSignUp(signUp.get(), "carol@example.com", "CB2G-0001");
        // This waits for the sign-up result dialog before the activity leaves the screen.
        mHost.dialog();
        // Leaving the screen before OK brings the message back on return.
        signUp.pause().resume();
        mHost.confirm();
        LoginActivity login = mHost.next(LoginActivity.class);
        assertEquals("carol@example.com", text(root(login), R.id.view_user_name));
        // The new user must now exist in the stub server, and its address must fill the user name
        // field of the log-in screen.
        assertNotNull(mHost.server.findUser("carol@example.com"));
    }

    @Test
    public void signUpTakesTheCodeFromTheScanner() throws Exception {
        SignUpActivity signUp = openSignUp();
        EditText code = ((TextInputLayout) signUp.findViewById(R.id.view_activation_code)).getEditText();
        // The field gets a 300x50 layout so the touch below lands on its right edge, at x 299.
        code.layout(0, 0, 300, 50);
        long now = android.os.SystemClock.uptimeMillis();
        code.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 299, 10, 0));
        // The touch must make the app ask for BarcodeScannerActivity. The camera permission and
        // camera 0 are set up before the scanner is built.
        android.content.Intent scan = mHost.nextIntent(eu.symevia.cb2g.client.barcode.BarcodeScannerActivity.class);
        shadowOf(mHost.app).grantPermissions(android.Manifest.permission.CAMERA);
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        eu.symevia.cb2g.client.barcode.BarcodeScannerActivity scanner =
                Robolectric.buildActivity(eu.symevia.cb2g.client.barcode.BarcodeScannerActivity.class, scan).setup().get();

        android.hardware.Camera camera = android.hardware.Camera.open();
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR matrix is square with the preview's height as its side, so y stays in range for
        // every row.
        com.google.zxing.common.BitMatrix qr = new com.google.zxing.qrcode.QRCodeWriter()
                .encode("CB2G-0003", com.google.zxing.BarcodeFormat.QR_CODE, size.height, size.height);
        // The buffer is width*height bytes of luma followed by width*height/2 bytes of chroma.
        // Only the luma part is filled: dark modules are 0, everything else is 255, and the chroma
        // stays 0.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The x < qr.getWidth() check leaves any column to the right of the square white.
                frame[y * size.width + x] = (byte) (x < qr.getWidth() && qr.get(x, y) ? 0 : 255);
            }
        }
        scanner.onPreviewFrame(frame, camera);
        assertTrue(scanner.isFinishing());
        // The scanner's result code and intent go back to the sign-up activity, paired with the
        // scan intent, as the answer to its request.
        shadowOf(signUp).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("CB2G-0003", code.getText().toString());
    }

    @Test
    public void signUpRefusesAUsedCodeAndAnEmptyField() {
        SignUpActivity signUp = openSignUp();
        fillSignUp(signUp, "carol@example.com", "");
        TextInputLayout code = (TextInputLayout) signUp.findViewById(R.id.view_activation_code);
        // An empty code only sets the field error, so no dialog needs confirming before the second
        // try.
        assertEquals(signUp.getString(R.string.login_error_empty_activation_code), code.getError().toString());

        // The first use of this code succeeds. The same code sent again below for dave must get
        // the already-used message, and no user may be created.
        fillSignUp(signUp, "carol@example.com", "CB2G-0002");
        mHost.confirm();
        mHost.next(LoginActivity.class);
        fillSignUp(openSignUp(), "dave@example.com", "CB2G-0002");
        android.support.v7.app.AlertDialog dialog = mHost.dialog();
        assertEquals(signUp.getString(SdsResponseCode.SERVER_ACTIVATION_CODE_ALREADY_USED.getTextResId()),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(mHost.server.findUser("dave@example.com"));
    }

    @Test
    public void stepsAfterLogInAcceptTheEulaAndChangeThePassword() {
        fillSignUp(openSignUp(), "carol@example.com", "CB2G-0003");
        mHost.confirm();
        LoginActivity login = mHost.next(LoginActivity.class);
        StubServer.User carol = mHost.server.findUser("carol@example.com");
        // The password the stub server gave carol at sign-up logs her in.
        submitLogIn(login, "carol@example.com", carol.password);
        // This confirmation accepts the EULA; the wait below checks the server flag and the
        // password form now on the same LoginActivity.
        mHost.confirm();
        mHost.waitUntil(() -> !carol.needsToAcceptEula && login.findViewById(R.id.view_password_1) != null);
        type(root(login), R.id.view_password_1, "NewSecret1");
        type(root(login), R.id.view_password_2, "NewSecret1");
        click(root(login), R.id.button_change_password);
        mHost.confirm();
        assertNotNull(mHost.next(DirectoryActivity.class));
        // The new password must reach the server record, and the app must no longer ask for a
        // password change.
        assertEquals("NewSecret1", carol.password);
        assertFalse(mHost.app.getUserData().needsToChangePassword());
    }

    @Test
    public void stepsAfterLogInChangeTheUserName() {
        StubServer.User bob = mHost.server.findUser("bob@example.com");
        // Setting the flag on the server record before logging in forces the user name step, whose
        // skip button stays disabled.
        bob.needsToChangeUserName = true;
        LoginActivity login = openLogIn(mHost);
        submitLogIn(login, "bob@example.com", "Secret456");
        mHost.waitUntil(() -> login.findViewById(R.id.view_user_name_1) != null);
        assertFalse(login.findViewById(R.id.button_skip).isEnabled());
        type(root(login), R.id.view_user_name_1, "robert@example.com");
        type(root(login), R.id.view_user_name_2, "robert@example.com");
        click(root(login), R.id.button_change_user_name);
        mHost.confirm();
        assertNotNull(mHost.next(DirectoryActivity.class));
        // The new name must reach both the server's login and the app's stored user name.
        assertEquals("robert@example.com", bob.login);
        assertEquals("robert@example.com", mHost.app.getAuthData().getUserName());
    }

    @Test
    public void resetPasswordSendsTheMailAndReturnsToTheLogIn() {
        LoginActivity login = openLogIn(mHost);
        type(root(login), R.id.view_user_name, "bob@example.com");
        // The first press switches to a form where this id is an android.widget.Button; the second
        // press sends the reset request.
        click(root(login), R.id.button_reset_password);
        mHost.waitUntil(() -> login.findViewById(R.id.button_reset_password) instanceof android.widget.Button);
        click(root(login), R.id.button_reset_password);
        mHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.pw_reset_message), ShadowToast.getTextOfLatestToast());
        // The stub server marks bob as needing a new password, and the screen goes back to log-in
        // with his name kept.
        assertTrue(mHost.server.findUser("bob@example.com").needsToChangePassword);
        mHost.waitUntil(() -> login.findViewById(R.id.button_log_in) != null);
        assertEquals("bob@example.com", text(root(login), R.id.view_user_name));
    }

    @Test
    public void addCardFromTheDrawerGivesItsRoom() {
        DirectoryActivity directory = logIn(mHost, "bob@example.com", "Secret456");
        // The navigation handler is called with a fake menu item instead of opening the drawer.
        directory.onNavigationItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_add_card));
        AddCardActivity addCard = mHost.next(AddCardActivity.class);
        type(root(addCard), R.id.view_activation_code, "CB2G-0001");
        click(root(addCard), R.id.button);
        mHost.confirm();
        assertTrue(addCard.isFinishing());
        // The code CB2G-0001 must add the room of the Welcome item to bob's rooms on the server.
        assertTrue(mHost.server.findUser("bob@example.com").roomIds.contains(mHost.server.findItem("Welcome").id));
    }
}
