package app.zipline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.action2.ApiResponse;
import app.action2.Data;

/**
 * ZipLine payment: how ZipLine answers become the app's success or error answers
 * (ZipLineDataHandler).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZipLineDataHandlerTest {

    /**
     * An Error with no numeric ID is still an error: code = the definition's prefix, its message
     * kept.
     */
    @Test
    public void errorWithoutNumericIdIsAnErrorWithThePrefixCode() {
        String out = new ZipLineDataHandler().resolveValue(new Data("{\"defaultErrorPrefix\":\"27\"}"),
                "{\"Error\":{\"ID\":\"\",\"Message\":\"Service unavailable\"},\"httpCode\":200}");

        ApiResponse answer = new ApiResponse(out);
        assertTrue(answer.isError());
        assertEquals("27", answer.getErrorCode());
        assertEquals("Service unavailable", answer.getValueAsString("errors[0].errorMessage"));
    }
}
