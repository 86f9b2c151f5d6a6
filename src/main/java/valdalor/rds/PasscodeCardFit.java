package valdalor.rds;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Fits the passcode card into a small screen: a narrower card, a packed card
 * with smaller keys, or the keypad beside the field on a wide, short screen.
 */
final class PasscodeCardFit {

    static final int CARD_W_DP = 360;
    static final int CARD_H_DP = 400;

    /** Plan modes: keypad beside the field, or a smaller card. */
    static final int SIDE = 1, SHRINK = 2;

    /** Plan mode: the card is left as laid out. */
    static final int NORMAL = 0;

    private PasscodeCardFit() {}

    /** What {@link #plan} decided. */
    public static final class Plan {
        int mode = NORMAL;
        int cardWidthDp = CARD_W_DP;
        int keyHeightDp = KEY_DP;
        int paddingDp = 20;
        boolean compactField;
    }

    /**
     * Decides the fit from the screen size in dp alone, without touching views.
     *
     * <ol>
     *   <li>The card keeps its layout while the screen is at least {@value #CARD_H_DP} dp
     *       tall (plus the volume row) and {@value #CARD_W_DP} dp plus margins wide.
     *   <li>A narrow screen that is tall enough gets a narrower card.
     *   <li>A short screen gets a packed card with smaller keys, with the keypad beside
     *       the field when the screen is at least 560 dp wide.
     * </ol>
     */
    public static Plan plan(int screenWidthDp, int screenHeightDp, boolean hasVolume) {
        Plan p = new Plan();
        // Unknown or zero screen sizes leave the card as laid out.
        if (screenWidthDp <= 0 || screenHeightDp <= 0) {
            return p;
        }

        // For example, 400 dp, or 444 dp when the volume row is shown.
        int chrome = CARD_H_DP + (hasVolume ? VOLUME_ROW_DP : 0);
        int marginDp = 16;
        // For example, a 320 dp wide screen gives a 304 dp card. The card is never narrower than
        // 160 dp.
        if (CARD_W_DP + marginDp > screenWidthDp) {
            p.cardWidthDp = Math.max(160, screenWidthDp - marginDp);
        }

        // Tall enough: the plan stays NORMAL, or becomes SHRINK when only the width was reduced.
        // Padding and keys keep their natural sizes.
        if (screenHeightDp >= chrome) {
            if (p.cardWidthDp != CARD_W_DP) {
                // Narrower than the card but tall enough: a narrower card, same layout.
                p.mode = SHRINK;
            }
            return p;
        }

        // Too short for the card. Pack it.
        p.paddingDp = 10;
        p.compactField = true;
        // What the keys may use once margin and padding are taken off. For example, a 300 dp tall
        // screen gives 300 - 16 - 20 = 264.
        int keyBudget = screenHeightDp - marginDp - p.paddingDp * 2;

        boolean wideEnough = screenWidthDp >= 560;
        if (wideEnough) {
            p.mode = SIDE;
            p.cardWidthDp = Math.min(screenWidthDp - marginDp, 640);
            // The budget is split in four with nothing else taken off. For example, 264 / 4 = 66
            // is capped at 50.
            p.keyHeightDp = clampKey(keyBudget / 4);
        } else {
            p.mode = SHRINK;
            // The keys share what is left once the rest of the card is packed.
            p.keyHeightDp = clampKey((keyBudget - 112 - (hasVolume ? VOLUME_ROW_DP : 0)) / 4);
        }
        return p;
    }

    private static int clampKey(int dp) {
        // Keys always stay between 24 and 50 dp.
        return Math.max(24, Math.min(KEY_DP, dp));
    }

    public static void apply(LinearLayout container, int screenWidthDp, int screenHeightDp, float density) {
        try {
            if (container == null || !(container.getParent() instanceof LinearLayout)) {
                return;
            }
            LinearLayout card = (LinearLayout) container.getParent();

            View volumeRow = card.findViewById(R.id.passcodeVolumeRow);
            // A hidden volume row takes no height, so it does not count toward the fit.
            boolean hasVolume = volumeRow != null && volumeRow.getVisibility() == View.VISIBLE;
            Plan plan = plan(screenWidthDp, screenHeightDp, hasVolume);
            if (plan.mode == NORMAL) {
                return;
            }

            ViewGroup.LayoutParams cardLp = card.getLayoutParams();
            if (cardLp != null) {
                cardLp.width = px(plan.cardWidthDp, density);
                card.setLayoutParams(cardLp);
            }

            int padding = px(plan.paddingDp, density);
            card.setPadding(padding, padding, padding, padding);

            if (plan.compactField) {
                for (int i = 0; i < card.getChildCount(); i++) {
                    View c = card.getChildAt(i);
                    if (c instanceof EditText) {
                        ViewGroup.LayoutParams lp = c.getLayoutParams();
                        lp.height = px(40, density);
                        if (lp instanceof ViewGroup.MarginLayoutParams) {
                            ((ViewGroup.MarginLayoutParams) lp).bottomMargin = px(6, density);
                        }
                        c.setLayoutParams(lp);
                    }
                }
            }

            sizeKeys(container, px(plan.keyHeightDp, density));

            if (plan.mode == SIDE) {
                // Two columns: everything but the keypad on the left, the keypad beside it.
                LinearLayout column = new LinearLayout(card.getContext());
                column.setOrientation(LinearLayout.VERTICAL);
                column.setGravity(Gravity.CENTER_VERTICAL);
                // Children are collected first and moved afterwards. Removing them while walking
                // the card by index would skip every other one.
                ArrayList<View> others = new ArrayList<View>();
                for (int i = 0; i < card.getChildCount(); i++) {
                    View c = card.getChildAt(i);
                    if (c != container) {
                        others.add(c);
                    }
                }
                for (View v : others) {
                    card.removeView(v);
                    column.addView(v);
                }
                card.setOrientation(LinearLayout.HORIZONTAL);
                card.setGravity(Gravity.CENTER_VERTICAL);
                // Index 0 puts the column left of the keypad. Zero width with weight 1 on both
                // halves splits the card's width equally.
                card.addView(column, 0, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

                LinearLayout.LayoutParams keypadLp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                keypadLp.leftMargin = px(12, density);
                container.setLayoutParams(keypadLp);
            }

            AppLogger.i("PLAYER", "passcode card fitted to " + screenWidthDp + "x" + screenHeightDp
                    + " dp: " + (plan.mode == SIDE
                    ? "keypad beside the field" : "smaller") + ", keys " + plan.keyHeightDp + " dp");
        } catch (Throwable t) {
            AppLogger.e("PLAYER", "passcode card not fitted: ", t);
        }
    }

    /** Natural key height. */
    static final int KEY_DP = 50;

    /** Sets the height of every key in the keypad's rows. */
    private static void sizeKeys(ViewGroup root, int heightPx) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) child;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View key = row.getChildAt(j);
                    ViewGroup.LayoutParams lp = key.getLayoutParams();
                    lp.height = heightPx;
                    key.setLayoutParams(lp);
                    // Zeroing the minimums and padding lets heightPx win even when it is below the
                    // keys' natural size.
                    key.setMinimumHeight(0);
                    if (key instanceof TextView) {
                        ((TextView) key).setMinHeight(0);
                        ((TextView) key).setPadding(0, 0, 0, 0);
                    }
                }
            }
        }
    }

    static final int VOLUME_ROW_DP = 44;
    static final int MARGIN_DP = 8;

    private static int px(int dp, float density) {
        // For example, 50 dp at density 2.0 gives 100 px, and 40 dp at 1.5 gives 60 px.
        return Math.round(dp * density);
    }
}
