/*
 * Draws a remote-control focus highlight on views in an activity or dialog window and takes it off
 * when focus moves on. install and watch hand the window to attach, which registers global
 * focus-change and touch-mode listeners only once per decor view. Those listeners call mark on the
 * newly focused view outside touch mode and unmark on the view that lost focus. mark saves the
 * view's foreground, scale, background tint and the dialog flag in a tag array, applies a ring
 * and/or tint, and zooms small views; unmark restores from that array. Non-editable
 * AutoCompleteTextViews also get a key listener so the D-pad moves focus and OK opens the list.
 */
package valdalor.rds;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ScrollView;

public final class TvFocus {
    private static final String TAG = "TVFOCUS";
    /**
     * Scale applied to small focused views, animated in over 120 ms by mark and reverted over 90
     * ms by unmark.
     */
    private static final float ZOOM = 1.06f;
    private static final int RING_COLOR = Color.parseColor("#FFB300");
    /**
     * Applied as a background tint in dialogs (together with the ring) and, below API 23, as the
     * only highlight.
     */
    private static final int TINT_COLOR = Color.parseColor("#73FFB300");
    private static final int RING_FILL = Color.TRANSPARENT;

    private TvFocus() {
    }

    private static void armDropdown(final AutoCompleteTextView view) {
        try {
            // Only dropdowns with input type TYPE_NULL (not editable) get the key listener. The installed
            // tag stops a second listener from being added on a later focus.
            if (view.getInputType() == InputType.TYPE_NULL && view.getTag(R.id.tv_focus_installed) == null) {
                view.setTag(R.id.tv_focus_installed, Boolean.TRUE);
                view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // While the popup is open, returning false leaves every key to the view's
                        // normal handling.
                        if (view.isPopupShowing()) {
                            return false;
                        }

                        int direction = focusDirection(keyCode);
                        if (direction != 0) {
                            // Both the down and the up event of a D-pad key are consumed, but
                            // focus moves only on ACTION_DOWN, so one press moves exactly one
                            // step.
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                return true;
                            }
                            View next = view.focusSearch(direction);
                            if (next != null) {
                                next.requestFocus(direction);
                            }
                            return true;
                        }

                        if (!isOkKey(keyCode)) {
                            return false;
                        }
                        // OK is consumed on down as well, but the click happens only on ACTION_UP.
                        // showDropDown is skipped when performClick has already opened the popup.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            try {
                                view.performClick();
                            } catch (Throwable ignored) {
                            }
                            if (!view.isPopupShowing()) {
                                try {
                                    view.showDropDown();
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                        return true;
                    }
                });
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "dropdown arm failed: " + t);
        }
    }

    /**
     * Tagging the decor view before adding listeners turns repeated install or watch calls on one
     * window into no-ops, so each listener is registered once. Both listeners capture the dialog
     * flag and pass it to every mark call.
     */
    private static void attach(Window window, final boolean dialog) {
        if (window == null) {
            return;
        }

        final View decorView = window.getDecorView();
        if (decorView == null || decorView.getTag(R.id.tv_focus_installed) != null) {
            return;
        }

        decorView.setTag(R.id.tv_focus_installed, Boolean.TRUE);
        ViewTreeObserver observer = decorView.getViewTreeObserver();
        observer.addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // The old view is restored before the new one is marked, so only one view carries
                // the highlight. unmark does nothing for views that mark skipped.
                if (oldFocus != null) {
                    unmark(oldFocus);
                }
                if (newFocus != null) {
                    // In touch mode the view gets no highlight and no caret move. Dropdown arming
                    // below is gated the same way.
                    if (!newFocus.isInTouchMode()) {
                        mark(newFocus, decorView, dialog);
                        cursorToEnd(newFocus);
                    }
                }

                if (newFocus instanceof AutoCompleteTextView
                        && !newFocus.isInTouchMode()) {
                    armDropdown((AutoCompleteTextView) newFocus);
                }
            }
        });
        // Entering touch mode removes the current highlight. Leaving it re-applies the highlight
        // to the focused view, because no focus-change callback fires in that case.
        observer.addOnTouchModeChangeListener(new ViewTreeObserver.OnTouchModeChangeListener() {
            @Override
            public void onTouchModeChanged(boolean touchMode) {
                View current = decorView.findFocus();
                if (current == null) {
                    return;
                }
                if (touchMode) {
                    unmark(current);
                } else {
                    mark(current, decorView, dialog);
                }
            }
        });
    }

    private static void cursorToEnd(View focus) {
        try {
            if (focus instanceof EditText) {
                EditText editText = (EditText) focus;
                CharSequence value = editText.getText();
                if (value != null) {
                    // Puts the caret after the last character (for example position 5 for
                    // "hello"), so a remote user can append without moving it first.
                    editText.setSelection(value.length());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only the four D-pad keys map to View focus directions. Every other key returns 0, which the
     * dropdown listener treats as "not a direction key".
     */
    public static int focusDirection(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return View.FOCUS_RIGHT;
            default:
                return 0;
        }
    }

    public static void install(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            attach(activity.getWindow(), false);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "install failed: " + t);
        }
    }

    /**
     * Lists, scroll views, web views and surface views are never ringed, tinted or zoomed.
     */
    public static boolean isMarkable(View view) {
        return !((view instanceof AbsListView)
                || (view instanceof ScrollView)
                || (view instanceof WebView)
                || (view instanceof SurfaceView));
    }

    public static boolean isNavigationKey(int keyCode) {
        return RemoteKeys.isNavigation(keyCode);
    }

    public static boolean isOkKey(int keyCode) {
        return RemoteKeys.isOk(keyCode);
    }

    /**
     * A view counts as small when both its sides are under 40% of the root's, tested in integer
     * math as v*10 < r*4. In a 1920x1080 root, a 300x100 view qualifies (3000 < 7680, 1000 <
     * 4320), but an 800-wide one does not (8000 >= 7680). Any zero or negative size, such as
     * before layout, gives false.
     */
    public static boolean isSmall(int viewWidth, int viewHeight, int rootWidth, int rootHeight) {
        return viewWidth > 0 && viewHeight > 0
                && rootWidth > 0 && rootHeight > 0
                && viewWidth * 10 < rootWidth * 4
                && viewHeight * 10 < rootHeight * 4;
    }

    private static void mark(View view, View decorView, boolean dialog) {
        try {
            // The saved tag doubles as an "already marked" flag. A second mark before unmark would
            // otherwise overwrite the originals with the highlighted state.
            if (!isMarkable(view) || view.getTag(R.id.tv_focus_saved) != null) {
                return;
            }

            // Foreground access is used only from API 23. Below that, slot 0 stays null and the
            // tint is the only highlight.
            boolean foreground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            // unmark reads this array back by index: 0 foreground, 1 scaleX, 2 scaleY (both boxed
            // Float), 3 background tint list, 4 dialog flag.
            Object[] saved = new Object[] {
                    foreground ? view.getForeground() : null,
                    view.getScaleX(),
                    view.getScaleY(),
                    view.getBackgroundTintList(),
                    Boolean.valueOf(dialog)
            };
            view.setTag(R.id.tv_focus_saved, saved);

            if (foreground) {
                view.setForeground(ringDrawable(view));
            }
            if (dialog || !foreground) {
                view.setBackgroundTintList(ColorStateList.valueOf(TINT_COLOR));
            }
            if (isSmall(view, decorView)) {
                view.animate().scaleX(ZOOM).scaleY(ZOOM).setDuration(120L).start();
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "mark failed: " + t);
        }
    }

    /**
     * Radius and stroke scale with display density. At density 2 the radius is 16 px and the
     * stroke 6 px; at 0.25 the stroke would round to 1, and the max keeps it at 2 px.
     */
    private static Drawable ringDrawable(View view) {
        float density = view.getResources().getDisplayMetrics().density;
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.RECTANGLE);
        ring.setCornerRadius(8f * density);
        ring.setColor(RING_FILL);
        ring.setStroke(Math.max(2, Math.round(3f * density)), RING_COLOR);
        return ring;
    }

    private static void unmark(View view) {
        try {
            Object saved = view.getTag(R.id.tv_focus_saved);
            if (!(saved instanceof Object[])) {
                return;
            }

            Object[] states = (Object[]) saved;
            // The tag is cleared before restoring, so the view can be marked again even if a later
            // restore step throws.
            view.setTag(R.id.tv_focus_saved, null);
            boolean foreground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            if (foreground) {
                view.setForeground((Drawable) states[0]);
            }
            // The tint is restored under the same condition mark used to apply it, using the
            // dialog flag stored at mark time.
            if (Boolean.TRUE.equals(states[4]) || !foreground) {
                view.setBackgroundTintList((ColorStateList) states[3]);
            }
            // Cancelling first stops a running zoom-in from competing with the restore animation.
            view.animate().cancel();
            view.animate()
                    .scaleX(((Float) states[1]).floatValue())
                    .scaleY(((Float) states[2]).floatValue())
                    .setDuration(90L)
                    .start();
        } catch (Throwable t) {
            android.util.Log.w(TAG, "unmark failed: " + t);
        }
    }

    /**
     * Works like install but for a dialog's window. Passing true makes mark also tint backgrounds,
     * and unmark restore them.
     */
    public static void watch(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            attach(dialog.getWindow(), true);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "watch failed: " + t);
        }
    }

    private static boolean isSmall(View view, View root) {
        return isSmall(view.getWidth(), view.getHeight(), root.getWidth(), root.getHeight());
    }
}
