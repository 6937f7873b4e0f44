package fr.fenvara.tec.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import fr.fenvara.tec.R;

/**
 * Paramètres de l'application : les favoris du réseau du profil seulement, ou ceux de tous
 */
public class Settings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
