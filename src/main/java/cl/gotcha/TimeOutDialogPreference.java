/*
 * Edits the "timeout" int in the shared preferences through a dialog with a seek bar, where each
 * step is worth 10, so progress 0 to 12 gives 0 to 120. While the bar moves, the label shows the
 * matching summary text. The value is written only when the dialog closes with a positive result,
 * which also updates the summary.
 */
package cl.gotcha;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class TimeOutDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	
	private SeekBar seekBar;
	private TextView textView;

	public TimeOutDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(false);
		setDialogLayoutResource(R.layout.timeout);
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		seekBar = view.findViewById(R.id.timeout);
		textView = view.findViewById(R.id.textview);
		
		// Progress is the stored value divided by 10, so 70 gives 7, and 75 is cut down to 7.
		int value = getSharedPreferences().getInt("timeout", 0);
		
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setMax(12);
		seekBar.setProgress(value/10);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Cancelling leaves the stored value and the summary as they were.
		if (!positiveResult)
			return;

		int value = seekBar.getProgress()*10;
		SharedPreferences.Editor editor = getEditor();
		editor.putInt("timeout", value);
		editor.commit();
		if (value == 0)
			setSummary(R.string.timeout_summary_0);
		else
			setSummary(getContext().getString(R.string.timeout_summary, value));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int value = progress*10;
		if (value == 0)
			textView.setText(R.string.timeout_summary_0);
		else
			textView.setText(getContext().getString(R.string.timeout_summary, value));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
}
