/*
 * Checks how NetKind.read turns the active network's transport and a GSM signal value into a kind
 * label and a cobertura percentage. withTransport replaces the capabilities of the shared
 * application's active network, so each read sees only the transport set most recently.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetKindTest {

    private static Context withTransport(int transport) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // A negative transport adds none, leaving capabilities with no transport at all for the
        // "unknown" case.
        if (transport >= 0) shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return app;
    }

    @Test
    public void mobileCoberturaIsTheGsmSignalAsPercent() {
        Context app = withTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals("mobile", NetKind.read(app, 31).kind);
        assertEquals(100, NetKind.read(app, 31).cobertura);
        // 15 of the 31 maximum is 48.4 percent, read as 48.
        assertEquals(48, NetKind.read(app, 15).cobertura);
        // 99 is the modem's "not known".
        assertEquals(0, NetKind.read(app, 99).cobertura);
    }

    @Test
    public void wiredAndUnknownNetworksMeasureNoSignal() {
        // Ethernet and no-transport readings report 0 even when given the full GSM value of 31.
        NetKind.Reading eth = NetKind.read(withTransport(NetworkCapabilities.TRANSPORT_ETHERNET), 31);
        assertEquals("ethernet", eth.kind);
        assertEquals(0, eth.cobertura);
        NetKind.Reading none = NetKind.read(withTransport(-1), 31);
        assertEquals("unknown", none.kind);
        assertEquals(0, none.cobertura);
    }
}
