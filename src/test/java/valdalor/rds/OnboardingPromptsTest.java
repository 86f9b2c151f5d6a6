/*
 * Checks that the pairing screen opens WelcomeActivity at most once. A repeat request made before
 * the card records itself as shown still yields a single start, and a stored PREF_WELCOME_SHOWN
 * flag stops the card entirely. Each test calls markPersonPresent before asking.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingPromptsTest {

    @Test
    public void welcomeCardOpensOnce() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OnboardingPrompts.markPersonPresent();
        OnboardingPrompts.runOnPairingScreen(host);
        // Asked again before the card has marked itself shown: still one card.
        OnboardingPrompts.runOnPairingScreen(host);
        Intent first = shadowOf(host).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), first.getComponent().getClassName());
        // After the first start the queue is empty, so the second request started nothing.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void noCardOnceShown() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(host).edit()
                .putBoolean(WelcomeActivity.PREF_WELCOME_SHOWN, true).apply();
        OnboardingPrompts.markPersonPresent();
        OnboardingPrompts.runOnPairingScreen(host);
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
