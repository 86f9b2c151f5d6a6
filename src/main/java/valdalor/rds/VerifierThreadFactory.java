package valdalor.rds;

import java.util.concurrent.ThreadFactory;

/**
 * {@link ThreadFactory} que delega la creación del hilo en
 * {@link UsbFileVerifier}.
 */
public final class VerifierThreadFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable worker) {
        // Every thread this factory creates comes from newVerifyThread.
        return UsbFileVerifier.newVerifyThread(worker);
    }
}
