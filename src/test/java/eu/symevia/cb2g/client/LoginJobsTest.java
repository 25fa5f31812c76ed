package eu.symevia.cb2g.client;

import static eu.symevia.cb2g.client.Host.click;
import static eu.symevia.cb2g.client.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.symevia.cb2g.client.login.LoginActivity;
import eu.symevia.cb2g.client.login.StartActivity;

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

    /** Logs in from the start screen; gives the folder list. */
    static DirectoryActivity logIn(Host host, String user, String password) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(start.findViewById(android.R.id.content), R.id.button_log_in);
        LoginActivity login = host.next(LoginActivity.class);
        View root = login.findViewById(android.R.id.content);
        type(root, R.id.view_user_name, user);
        type(root, R.id.view_password, password);
        click(root, R.id.button_log_in);
        return host.next(DirectoryActivity.class);
    }

    @Test
    public void logInShowsTheRooms() {
        DirectoryActivity directory = logIn(mHost, "alice@example.com", "Secret123");
        ListView list = (ListView) directory.findViewById(R.id.list);
        mHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
        assertNotNull(mHost.app.getAuthToken());
    }
}
