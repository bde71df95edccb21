/*
 * Drives the app's start-up path under Robolectric in a fixed order. It resolves the launch
 * intent, builds the splash, advances the main looper, reads the intent the splash started and
 * builds that screen. Each assertion fails the test with its message if its step yields nothing.
 */
package ru.brivoRio;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the manifest's launcher activity under Robolectric, the host here, until its splash has opened
 * the main screen, then opens that screen and prints its name and title.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.brivoRio");
        assertNotNull("no launcher activity in the manifest", launch);
        System.out.println("Started " + launch.getComponent().getClassName());
        // setup runs create, start, resume and visible, so the splash's own start-up code has run
        // before the looper is advanced.
        Activity splash = Robolectric.buildActivity(loadClass(launch), launch).setup().get();
        // The paused main looper runs posted work only when it is advanced. These two calls move
        // its clock forward 4.5 seconds in total, so any splash post delayed by up to that much
        // runs.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // Returns the intent that the splash passed to startActivity. It is read only after
        // idling, because a delayed start has not happened before then.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash opened no screen", next);
        Activity main = Robolectric.buildActivity(loadClass(next), next).setup().get();
        System.out.println("Main screen reached: " + main.getClass().getName() + " \"" + main.getTitle() + "\"");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadClass(Intent intent) {
        try {
            // Turns the started component's class name into the class Robolectric needs. A missing
            // class becomes an AssertionError, so the test fails without declaring a checked
            // exception.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
