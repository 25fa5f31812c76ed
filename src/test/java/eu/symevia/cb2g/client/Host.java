package eu.symevia.cb2g.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import eu.symevia.cb2g.client.media.PlayerService;
import eu.symevia.cb2g.client.service.UserAccountService;
import stubserver.StubServer;

/**
 * Plays Android's part for the app under Robolectric: runs the services the app starts or binds
 * (one instance per class), starts the activities it asks for, and lets the main looper and the
 * app's threads run; the stand-in server answers on this machine.
 */
public final class Host implements AutoCloseable {

    public final StubServer server;
    public final SdsApplication app;
    private final Map<Class<?>, Service> mServices = new HashMap<>();
    private int mStartId;

    /** With the stand-in server in-process, on a free port. */
    public Host() throws IOException {
        this(new StubServer(0));
    }

    /** With a server that runs elsewhere on this machine (serverUrl: http://127.0.0.1:PORT). */
    public Host(String serverUrl) {
        this(null, serverUrl);
    }

    private Host(StubServer server) {
        this(server, "http://127.0.0.1:" + server.getPort());
        server.start();
    }

    private Host(StubServer server, String serverUrl) {
        if (System.getProperty("log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        this.server = server;
        app = (SdsApplication) RuntimeEnvironment.getApplication();
        // Android grants the app its own signature permission at install.
        shadowOf(app).grantPermissions(SdsConstants.PERMISSION_EVENTS);
        app.getSettings().setServerName(serverUrl);
        bind(UserAccountService.class);
        bind(PlayerService.class);
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = mServices.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            mServices.put(cls, service);
        }
        return (T) service;
    }

    private void bind(Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service(cls).onBind(intent));
    }

    /** Puts the device on Wi-Fi and tells the app, as Android does on a connectivity change. */
    public void useWifi() {
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
                true, android.net.NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> app.getConnectionType() == android.net.ConnectivityManager.TYPE_WIFI);
        runFor(100);
    }

    /** Delivers the started services' intents, as Android does. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                // Robolectric records a bind as a start too; a bind starts nothing.
                if (intent.getAction() == null && (cls == UserAccountService.class || cls == PlayerService.class)) {
                    continue;
                }
                service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, ++mStartId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app until the condition holds (at most 20 s). */
    public void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app for a while, for things that must not happen. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Waits for the activity that the app starts next, and starts it. */
    public <T extends Activity> T next(Class<T> cls) {
        return Robolectric.buildActivity(cls, nextIntent(cls)).setup().get();
    }

    /** Waits for the app to ask for the activity, and gives the intent. */
    public Intent nextIntent(Class<? extends Activity> cls) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (!cls.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("Started " + started[0]);
        }
        return started[0];
    }

    /** Waits for a dialog with a positive button to show, and gives it. */
    public android.support.v7.app.AlertDialog dialog() {
        android.app.Dialog[] dialog = new android.app.Dialog[1];
        waitUntil(() -> (dialog[0] = org.robolectric.shadows.ShadowDialog.getLatestDialog()) != null
                && dialog[0].isShowing() && dialog[0] instanceof android.support.v7.app.AlertDialog);
        return (android.support.v7.app.AlertDialog) dialog[0];
    }

    /** Presses the positive button of the dialog that shows. */
    public void confirm() {
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(View root, int id, String text) {
        View view = root.findViewById(id);
        EditText editText = view instanceof EditText ? (EditText) view
                : ((android.support.design.widget.TextInputLayout) view).getEditText();
        editText.setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
