package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoStartUpFetchCallbackTest {

    @Test
    public void onlyAnAcceptedReplyMarksTheLinesUploaded() {
        AppLogger.init(RuntimeEnvironment.getApplication());
        AppLogger.clear();
        AppLogger.i("T", "line to upload");
        AutoStartUpFetchCallback.handleResponse(null, "{\"error\":1}");
        AutoStartUpFetchCallback.handleResponse(null, "not json");
        AutoStartUpFetchCallback.handleError(null, new com.android.volley.VolleyError("down"));
        assertTrue(AppLogger.getPendingUpload().contains("line to upload"));
        AutoStartUpFetchCallback.handleResponse(null, "{\"error\":0}");
        assertEquals("", AppLogger.getPendingUpload());
    }
}
