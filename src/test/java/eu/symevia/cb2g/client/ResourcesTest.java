/*
 * Checks that the text resource ids carried by three SdsResponseCode values resolve to the
 * expected English strings in the app's resources.
 */
package eu.symevia.cb2g.client;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.symevia.cb2g.rest.SdsResponseCode;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void responseCodeTextsResolveUnderTheirFixedIds() {
        Application app = RuntimeEnvironment.getApplication();
        // A shifted id would load a different text, and a missing one would make getString throw,
        // so the full string is compared.
        assertEquals("Server user can not change password.",
                app.getString(SdsResponseCode.SERVER_USER_CAN_NOT_CHANGE_PASSWORD.getTextResId()));
        assertEquals("Server updated.", app.getString(SdsResponseCode.SERVER_UPDATED.getTextResId()));
        assertEquals("Unknown.", app.getString(SdsResponseCode.UNKNOWN.getTextResId()));
    }
}
