package cl.gotcha;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher screen: the animated tutorial, one step a tap, then the settings.
 */
public class TutorialActivity extends Activity implements View.OnClickListener {

    private TutorialView tutorial;
    private int step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tutorial = new TutorialView(this);
        tutorial.setOnClickListener(this);
        setContentView(tutorial);
    }

    @Override
    public void onClick(View view) {
        // From the settings step on, each tap opens the settings again. The step no longer moves,
        // so coming back and tapping reopens them.
        if (step == TutorialView.SETTINGS_TUTORIAL) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // Steps start at 0 and advance by one per tap.
            step++;
            tutorial.setTutorial(step);
        }
    }
}
