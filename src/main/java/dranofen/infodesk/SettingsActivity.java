package dranofen.infodesk;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import net.travelnotes.dranofen.R;

/**
 * The settings screen (MainActivity.onSettings, request 7). It edits the default shared
 * preferences that Settings.LoadPreferences reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.preferences);
    }
}
