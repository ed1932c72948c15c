/*
 * Settings screen built from the pref_about XML. It shows a fixed version summary, opens a mail
 * app from the support entry and shows the privacy policy in a dialog. It goes back to the
 * previous screen when the toolbar home button is pressed.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.jb.widget.music.R;

public class AboutPreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, @Nullable String rootKey) {
        addPreferencesFromResource(R.xml.pref_about);
        // Without this the fragment receives no menu callbacks, so onOptionsItemSelected below
        // would never see the home item.
        setHasOptionsMenu(true);

        // findPreference results are used directly. pref_about must define the keys version,
        // support and privacy_policy, or these lines throw a NullPointerException.
        findPreference("version").setSummary("1.6-Beta2");

        findPreference("support").setOnPreferenceClickListener(preference -> {
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:support@mail.example"));
            try {
                // If no app can handle the mailto intent, startActivity throws; the exception is
                // ignored and the click is still reported as handled.
                startActivity(i);
            } catch (Exception e) {
            }
            return true;
        });

        findPreference("privacy_policy").setOnPreferenceClickListener(preference -> {
            showPrivacyPolicy();
            return true;
        });
    }

    /**
     * Shows the privacy policy in a dialog.
     */
    private void showPrivacyPolicy() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.dialog_privacy_policy_title);
        dialogBuilder.setMessage(R.string.dialog_privacy_policy_message);
        dialogBuilder.setPositiveButton(R.string.dialog_privacy_policy_btn_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar up arrow; every other item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
