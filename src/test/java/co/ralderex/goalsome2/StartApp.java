/*
 * Launches MainActivity under Robolectric against the local server set up by AppTest, and records
 * the screen it ends on. If MainActivity starts another activity during setup, that one is built
 * from the same intent and shown instead. The printed lines are its visible non-empty TextViews,
 * and the PNG is drawn from its decor view.
 */
package co.ralderex.goalsome2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import co.ralderex.goalsome2.View.Main.MainActivity;

/**
 * The app's start (README), not a test: launches MainActivity against the server stand-in, follows the
 * screen it opens, prints the texts shown and saves a screenshot to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        System.out.println("[start] server stand-in at " + System.getProperty("goalsome.baseUrl"));
        Activity shown = launch(MainActivity.class);
        // Only the first activity started is followed; anything that activity opens in turn is
        // not.
        Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            // The received intent is passed on so its extras reach the new screen. Settling lets
            // network answers land before the texts are read.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle();
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("[start] screen: " + shown.getClass().getSimpleName());
        for (String t : texts(root)) System.out.println("[start]   " + t);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream creates no folders, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot: target/start.png");
    }
}
