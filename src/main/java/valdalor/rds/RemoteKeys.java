package valdalor.rds;

import android.view.KeyEvent;

/**
 * The pure key-classification rules of the remote control.
 */
final class RemoteKeys {

    private RemoteKeys() {}

    /**
     * The confirm keys: D-pad centre, Enter, numpad Enter and gamepad A.
     */
    public static boolean isOk(int keyCode) {
        // Enter and numpad Enter are separate key codes, so both are listed.
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /** Digit 0-9 for a top-row or numpad digit key, else -1. */
    public static int digit(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // The digit key codes are contiguous, so the offset is the digit. For example,
            // KEYCODE_7 minus KEYCODE_0 is 7.
            return keyCode - KeyEvent.KEYCODE_0;
        }
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            // The numpad block is contiguous too, and separate from the top row.
            return keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        }
        return -1;
    }

    /** The D-pad arrows and Tab. */
    public static boolean isNavigation(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            // Tab counts as navigation. Confirm keys are not included here.
            case KeyEvent.KEYCODE_TAB:
                return true;
            default:
                return false;
        }
    }

}
