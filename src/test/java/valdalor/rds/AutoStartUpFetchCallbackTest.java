package valdalor.rds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoStartUpFetchCallbackTest {

    @Test
    public void onlyAnAcceptedReplyMarksTheLinesUploaded() throws InterruptedException {
        AppLogger.init(RuntimeEnvironment.getApplication());
        AppLogger.clear();
        AppLogger.i("T", "line to upload");
        AutoStartUpFetchCallback.handleResponse(null, "{\"error\":1}");
        AutoStartUpFetchCallback.handleResponse(null, "not json");
        AutoStartUpFetchCallback.handleError(null, new com.android.volley.VolleyError("down"));
        assertTrue(AppLogger.getPendingUpload().contains("line to upload"));
        // A line logged while the upload is on its way is not in it, and stays pending. Lines carry
        // the wall-clock millisecond, which the shadow clock does not move: wait for the next one.
        Thread.sleep(2);
        AppLogger.i("T", "line logged during the upload");
        AutoStartUpFetchCallback.handleResponse(null, "{\"error\":0}");
        assertFalse(AppLogger.getPendingUpload().contains("line to upload"));
        assertTrue(AppLogger.getPendingUpload().contains("line logged during the upload"));
    }
}
