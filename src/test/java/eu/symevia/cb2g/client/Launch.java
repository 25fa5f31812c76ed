/*
 * Starts whatever activity the manifest marks as the launcher, under Robolectric and against a
 * server already running elsewhere, then dumps that screen's visible texts and a PNG of it. With a
 * user given, it also drives the log-in through Host and dumps the folder list the same way.
 * launch drives the screens through Host, show renders one screen and calls print to walk its view
 * tree, and main runs the class through JUnit directly.
 */
package eu.symevia.cb2g.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import eu.symevia.cb2g.client.login.LoginActivity;

/**
 * Starts the app as Android does (the launcher activity of the manifest) against the server that
 * -Dserver names (default http://127.0.0.1:8080), prints the texts on screen and saves a
 * screenshot in target/screenshots. With -Duser and -Dpassword it also logs in and shows the
 * folder list. Not a test: run it with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        // Host(String) starts no in-process server, so something must already answer at this URL
        // before the screens are built.
        Host host = new Host(System.getProperty("server", "http://127.0.0.1:8080"));
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class comes from the launch intent's component, so the test follows the
        // manifest rather than naming an activity.
        Activity start = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        show(start, "launch");
        String user = System.getProperty("user");
        // The log-in part runs only when -Duser is set; a missing -Dpassword is sent as an empty
        // string.
        if (user != null) {
            Host.click(start.findViewById(android.R.id.content), R.id.button_log_in);
            LoginActivity login = host.next(LoginActivity.class);
            LoginJobsTest.submitLogIn(login, user, System.getProperty("password", ""));
            DirectoryActivity directory = host.next(DirectoryActivity.class);
            AbsListView list = (AbsListView) directory.findViewById(R.id.list);
            // Waiting for at least one row keeps the screenshot from catching the list before its
            // adapter is filled.
            host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            show(directory, "folders");
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root);
        // 720x1280 is the w360dp-h640dp screen at xhdpi's factor of 2 (360*2, 640*2). Laying the
        // decor view out to the same bounds makes the drawing fill the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.layout(0, 0, 720, 1280);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // This creates target/screenshots on first use; a later run with the same name overwrites
        // the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void print(View view) {
        // Returning before the recursion drops a hidden or gone view together with all of its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins over hint, so an empty TextView with no hint prints nothing. Other views
            // print only when they have a content description.
            if (text.length() > 0 || hint != null) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text : hint));
            }
        } else if (view.getContentDescription() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + " [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static void main(String[] args) {
        // Turning off preinstrumented jars makes Robolectric instrument the Android classes itself
        // when run from main. The exit code is 0 only if every test in Launch passed.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
    }
}
