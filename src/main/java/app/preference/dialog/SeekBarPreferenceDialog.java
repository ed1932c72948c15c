/*
 * Shows a SeekBarPreference's own SeekBar inside a preference dialog. newInstance stores the
 * preference key in the arguments, and onBindDialogView moves the preference's SeekBar into this
 * dialog's container and sets it to the stored value. A key listener steps it by one, and
 * onDialogClosed writes the progress back. The seekBar field is set in onBindDialogView and read
 * by the key listener and onDialogClosed, so binding must come first.
 */
package app.preference.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.jb.widget.components.SeekBarPreference;
import com.jb.widget.music.R;

/**
 * Provides a dialog showing the {@link SeekBar} of a {@link SeekBarPreference}.
 */
public class SeekBarPreferenceDialog extends PreferenceDialogFragmentCompat {
	private SeekBar seekBar;

	private SeekBarPreference getSeekBarPreference() {
		return (SeekBarPreference) getPreference();
	}

	public SeekBarPreferenceDialog() {
	}

	public static SeekBarPreferenceDialog newInstance(String key) {
		SeekBarPreferenceDialog fragment = new SeekBarPreferenceDialog();
		Bundle b = new Bundle();
		// PreferenceDialogFragmentCompat finds its preference through the "key" argument, so
		// getPreference depends on this entry.
		b.putString("key", key);
		fragment.setArguments(b);

		return fragment;
	}

	private void addSeekBarToView(View root, SeekBar sb) {
		ViewGroup vg = root.findViewById(R.id.sbp_seekbar_container);
		// If the layout has no such container, the SeekBar has already been detached from its old
		// parent and is simply not shown.
		if (vg != null) {
			vg.addView(sb, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	protected void onBindDialogView(View rootView) {
		super.onBindDialogView(rootView);
		seekBar = getSeekBarPreference().getSeekBar();
		seekBar.setProgress(getSeekBarPreference().getValue());

		// Move the preference's SeekBar into this dialog's view
		ViewParent sbParent = seekBar.getParent();
		// A View can have only one parent, and addView throws if it still has one, so it is
		// removed first; when it already sits directly in rootView nothing moves.
		if (sbParent != rootView) {
			if (sbParent != null) {
				((ViewGroup) sbParent).removeView(seekBar);
			}

			addSeekBarToView(rootView, seekBar);
		}
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int value = seekBar.getProgress();

			SeekBarPreference preference = getSeekBarPreference();
			// The progress is saved only on a positive close and only if the preference accepts
			// it; otherwise the stored value stays unchanged.
			if (preference.isValidValue(value)) {
				preference.setValue(value);
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent ev) {
				// Acting on non-UP events lets a held key repeat, for example progress 5 becomes
				// 6, 7 and so on while plus is held; returning true consumes the key.
				if (ev.getAction() != KeyEvent.ACTION_UP) {
					if ((keyCode == KeyEvent.KEYCODE_PLUS) || (keyCode == KeyEvent.KEYCODE_EQUALS)) {
						seekBar.setProgress(seekBar.getProgress() + 1);
					} else if (keyCode == KeyEvent.KEYCODE_MINUS) {
						seekBar.setProgress(seekBar.getProgress() - 1);
					} else {
						return false;
					}

					return true;
				}

				return false;
			}
		});
	}
}
