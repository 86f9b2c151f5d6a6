package valdalor.rds;

/**
 * Runnable forwarding to a static no-argument method; {@code mode} selects
 * the method.
 */
public final class StartupTaskRunner implements Runnable {

    public final int mode;

    public StartupTaskRunner(int mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        // Modes 0 and 3 call methods named doNothing and act as no-op tasks. Any value outside
        // 0–12, negatives included, reaches StopActivity.killProcess, so an unknown mode is
        // never inert.
        switch (mode) {
            case 0: MediaAccessPrompt.doNothing(); break;
            case 1: PanelSettings.reapplyOrientation(); break;
            case 2: PanelSettings.recreatePlayer(); break;
            case 3: RebootLog.doNothing(); break;
            case 4: ScreenSchedule.recheckWhenIdle(); break;
            case 5: MainActivity.forceKillProcess(); break;
            case 6: OnboardingPrompts.continueAfterPrompt(); break;
            case 7: OnboardingPrompts.resumeAfterPrompt(); break;
            case 8: OnboardingPrompts.finishPromptFlow(); break;
            case 9: ScheduledOffActivity.finishCurrent(); break;
            case 10: RestartScheduler.onHandoverReady(); break;
            case 11: SettingsActivity.killOwnProcess(); break;
            case 12: SettingsActivity.rebootDevice(); break;
            default: StopActivity.killProcess(); break;
        }
    }
}
