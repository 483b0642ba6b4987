package cl.gotcha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void launcherWalksTheTutorialOneStepATapThenOpensSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent gives the activity a home-screen launch.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(TutorialActivity.class, launch).setup().get();
        View tutorial = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        int[] steps = {R.string.tutorial_take_picture, R.string.tutorial_start_record,
                R.string.tutorial_stop_record, R.string.tutorial_settings};
        for (int step : steps) {
            assertEquals(activity.getString(step), drawnText(tutorial));
            // Settings must not open before the last step's tap.
            assertNull(shadowOf(activity).getNextStartedActivity());
            tutorial.performClick();
        }
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String drawnText(View view) {
        Canvas canvas = new Canvas(
                Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        // The last text drawn on this fresh canvas is taken as what the step shows; a draw with no
        // text makes the index -1 and fails.
        return shadow.getDrawnTextEvent(shadow.getTextHistoryCount() - 1).text;
    }
}
