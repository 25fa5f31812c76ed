/*
 * Under Robolectric, error bodies that cannot be read as a login error map to
 * SERVER_UNKNOWN_ERROR, and two response codes report their category.
 */
package eu.symevia.cb2g.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.symevia.cb2g.rest.parser.ErrorResponseParser;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ResponseCodesTest {

    @Test
    public void unreadableErrorBodiesGiveTheUnknownServerError() {
        // First case is JSON text with no media type; second declares JSON but carries HTML.
        assertEquals(SdsResponseCode.SERVER_UNKNOWN_ERROR, ErrorResponseParser.parseLoginError(
                Response.error(401, ResponseBody.create(null, "{\"code\":401}"))));
        assertEquals(SdsResponseCode.SERVER_UNKNOWN_ERROR, ErrorResponseParser.parseLoginError(
                Response.error(502, ResponseBody.create(MediaType.parse("application/json"), "<html>Bad gateway</html>"))));
    }

    @Test
    public void fileSystemAndPermissionCodesFallInTheirCategories() {
        assertTrue(SdsResponseCode.FS_FILE_NOT_FOUND.isFileSystemError());
        assertTrue(SdsResponseCode.PERMISSION_NO_WRITE_EXTERNAL.isPermissionError());
    }
}
