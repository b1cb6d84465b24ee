/*
 * Follows the app's start chain: it builds the package's launch activity, and while each screen
 * finishes during setup it builds the screen that screen started, passing on that screen's intent.
 * It then prints the last screen's name and walks its view tree, printing each visible field's
 * hint and each visible non-empty text. Output goes to System.err, because ServerTestCase
 * redirects System.out to capture the server's output.
 */
package com.bririlin.bibicargo.bibi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does, against the backend stand-in, and prints the screen it reaches:
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * (not a test: the name keeps it out of the test run)
 */
public class AppStart extends ServerTestCase {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            System.err.println("Started " + type.getSimpleName());
            // A screen that stays open ends the chain, and one that finishes is taken to have
            // started the next.
            next = screen.isFinishing() ? shadowOf(screen).getNextStartedActivity() : null;
        }
        System.err.println("Screen reached: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.err.println("  field: " + ((EditText) view).getHint());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.err.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
