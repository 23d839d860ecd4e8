/*
 * Starts the Startup activity from the package's launch intent and checks its splash touch
 * targets, its help dialog and its quit confirmation. touch() builds a MotionEvent and hands it
 * straight to the activity as its OnTouchListener. Hit points are therefore computed from
 * UiScale's centre and pixel conversion rather than from laid-out views.
 */
package com.pelnetec.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * The listener gets a null view, so only the event's action and coordinates reach it. The
     * event is recycled after use.
     */
    static void touch(android.view.View.OnTouchListener target, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.onTouch(null, event);
        event.recycle();
    }

    @Test
    public void launcherShowsSplashWhoseHelpAndStartButtonsWork() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher entry must be Startup.
        assertEquals(Startup.class.getName(), launch.getComponent().getClassName());

        ActivityController<Startup> controller = Robolectric.buildActivity(Startup.class, launch).setup();
        Startup startup = controller.get();
        int cx = UiScale.getInstance().getCenterX();
        // The touch row sits 10 scaled units below the screen centre, converted to pixels through
        // UiScale.
        int cy = UiScale.getInstance().getCenterY() + UiScale.getInstance().toPixels(10);

        // Help sits left of the centre line.
        touch(startup, MotionEvent.ACTION_DOWN, cx - 5, cy);
        ShadowLooper.idleMainLooper();
        Dialog help = ShadowDialog.getLatestDialog();
        TextView text = help.findViewById(R.id.instructions);
        assertTrue(text.getText().toString().contains("Rules of the Game"));
        // The instructions text carries seven ImageSpans.
        assertEquals(7, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);
        help.dismiss();

        // Start sits right of it.
        touch(startup, MotionEvent.ACTION_DOWN, cx + 5, cy);
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(Setting.class.getName(), next.getComponent().getClassName());
        // The start target launches Setting and finishes Startup.
        assertTrue(startup.isFinishing());
    }

    @Test
    public void backAsksBeforeQuitting() {
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        // Back shows an AlertDialog, and only its positive button finishes the activity.
        startup.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(startup.isFinishing());
    }
}
