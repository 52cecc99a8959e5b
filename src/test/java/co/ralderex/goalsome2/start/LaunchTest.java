/*
 * Launching MainActivity with nobody signed in must route to WelcomeActivity. The next started
 * activity is read without any wait, so the redirect has to happen during launch.
 */
package co.ralderex.goalsome2.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.View.Main.MainActivity;
import co.ralderex.goalsome2.View.Start.WelcomeActivity;

/** A1: launch and route. */
public class LaunchTest extends AppTest {
    @Test
    public void nobodyLoggedInOpensWelcome() {
        MainActivity main = launch(MainActivity.class);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
