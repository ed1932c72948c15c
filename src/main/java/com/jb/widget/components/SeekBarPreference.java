/*
 * Integer preference edited in a dialog, backed by a SeekBar built at construction from the
 * preference's own attribute set. setValue clamps input to 0..bar max, persists it when the
 * preference should persist, and notifies listeners. The initial value comes from the persisted
 * int or from the XML default read by onGetDefaultValue. When the preference is not persistent,
 * the value survives configuration changes inside a SavedState parcel. showSeekBarDialog is the
 * static hook a PreferenceFragmentCompat calls to open SeekBarPreferenceDialog, and getSummary
 * formats the summary text with the current value and the max.
 */
package com.jb.widget.components;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.jb.widget.music.R;

import app.preference.dialog.SeekBarPreferenceDialog;

public class SeekBarPreference extends DialogPreference {
    /**
     * Current value, held within 0..seekBar max by setValue; starts at 0.
     */
    private int value;
    /**
     * Created once per preference; its max bounds the value and is passed to the summary format.
     */
    private SeekBar seekBar;

    public SeekBarPreference(Context context) {
        super(context);
        init(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        //noinspection ConstantConditions
        if (this.getDialogLayoutResource() == 0) {
            // A dialog layout given in XML is kept; the bundled seek bar layout is used only when
            // none was set (resource id 0).
            this.setDialogLayoutResource(R.layout.sbp_preference_dialog_seekbar);
        }

        // The bar is built from the preference's own attribute set, so seek bar attributes
        // declared on the preference, such as its max, configure this bar.
        this.seekBar = new AppCompatSeekBar(context, attrs);
        this.seekBar.setId(R.id.sbp_seekbar);
        this.seekBar.setEnabled(true);
    }

    public int getValue() {
        return this.value;
    }

    public SeekBar getSeekBar() {
        return this.seekBar;
    }

    /**
     * A value the seek bar can hold: 0 to its max.
     */
    public boolean isValidValue(int value) {
        return value >= 0 && value <= this.seekBar.getMax();
    }

    public void setValue(int value) {
        // Out-of-range input is clamped, not rejected: with max 100, setValue(150) stores 100 and
        // setValue(-5) stores 0.
        if (value > this.seekBar.getMax()) {
            value = this.seekBar.getMax();
        } else if (value < 0) {
            value = 0;
        }
        // An unchanged value skips both persisting and the change notification. Because the field
        // starts at 0, an initial value of 0 is not written to storage here.
        if (value != this.value) {
            this.value = value;

            if (this.shouldPersist()) {
                this.persistInt(value);
            }

            this.notifyChanged();
        }

    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, 0 when absent; onSetInitialValue casts it back to
        // Integer.
        return a.getInt(index, 0);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a state of exactly this SavedState class is unwrapped; anything else, including
        // null, goes straight to the superclass.
        if (state != null && state.getClass().equals(SeekBarPreference.SavedState.class)) {
            SeekBarPreference.SavedState savedState = (SeekBarPreference.SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            // Restored through setValue, so the value is clamped again against the bar's current
            // max.
            this.setValue(savedState.value);
        } else {
            super.onRestoreInstanceState(state);
        }

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // A persistent preference recovers its value from storage, so only the non-persistent case
        // packs the value into the saved state.
        if (this.isPersistent()) {
            return superState;
        } else {
            SeekBarPreference.SavedState savedState = new SavedState(superState);
            savedState.value = this.value;
            return savedState;
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue the stored int is read, falling back to the current field value;
        // otherwise the XML default from onGetDefaultValue is used.
        this.setValue(restoreValue ? this.getPersistedInt(this.value) : (Integer)defaultValue);
    }

    /**
     * Returns true for every SeekBarPreference, whether or not a new dialog was shown, so the
     * caller treats the click as handled; false means this method did not handle the preference.
     */
    public static boolean showSeekBarDialog(PreferenceFragmentCompat fragment, Preference preference) {

        if (preference instanceof SeekBarPreference) {
            final FragmentManager fragmentManager = fragment.getParentFragmentManager();

            // The tag lookup keeps a second dialog from being stacked while one with this tag is
            // already attached, for example after a double tap.
            if (fragmentManager.findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") == null) {

                final SeekBarPreferenceDialog dialogFragment = SeekBarPreferenceDialog.newInstance(preference.getKey());
                // The target fragment links the dialog back to the fragment that opened it.
                dialogFragment.setTargetFragment(fragment, 0);
                dialogFragment.show(fragmentManager, "android.support.v7.preference.PreferenceFragment.DIALOG");
            }

            return true;
        }

        return false;
    }

    @Override
    public CharSequence getSummary() {

        // The summary text is used as a format string with the value as argument 1 and the bar max
        // as argument 2: a summary of "%1$d / %2$d" with value 30 and max 100 gives "30 / 100". A
        // null summary stays null.
        final CharSequence summary = super.getSummary();
        if (summary == null) {
            return null;
        }

        return String.format(summary.toString(), getValue(), seekBar.getMax());
    }

    /**
     * Parcel form of the value for non-persistent preferences; the int is written after the
     * superclass state and read back in the same order.
     */
    private static class SavedState extends BaseSavedState {
        int value;

        public SavedState(Parcel source) {
            super(source);
            this.value = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.value);
        }

        /**
         * Creator required by Parcelable so the framework can rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SeekBarPreference.SavedState createFromParcel(Parcel source) {
                return new SeekBarPreference.SavedState(source);
            }

            @Override
            public SeekBarPreference.SavedState[] newArray(int size) {
                return new SeekBarPreference.SavedState[size];
            }
        };
    }
}
