package valdalor.rds;

import com.android.volley.Response;

import java.io.File;

/**
 * Listener de Volley que reenvía la respuesta junto con un fichero a
 * {@link AutoStartUp} según {@code kind}.
 */
public final class FileResponseListener implements Response.Listener {

    public final int kind;
    public final File file;

    public FileResponseListener(File file, int kind) {
        this.kind = kind;
        this.file = file;
    }

    @Override
    public final void onResponse(Object response) {
        // Kind 0 goes to crashReportUploaded and any other value to playEventsUploaded; both
        // expect a String body.
        switch (kind) {
            case 0:
                AutoStartUp.crashReportUploaded(file, (String) response);
                return;
            default:
                AutoStartUp.playEventsUploaded(file, (String) response);
        }
    }
}
