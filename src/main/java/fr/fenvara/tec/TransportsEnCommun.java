package fr.fenvara.tec;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import fr.fenvara.tec.activities.Settings;
import fr.fenvara.tec.didactitiel.Didactitiel;
import fr.fenvara.tec.fragments.Favoris;
import fr.fenvara.tec.fragments.Itinerary;
import fr.fenvara.tec.fragments.Lines;
import fr.fenvara.tec.fragments.Navigation;
import fr.fenvara.tec.fragments.NetworkMap;
import fr.fenvara.tec.fragments.Profile;
import fr.fenvara.tec.utils.CityNetworks;
import fr.fenvara.tec.utils.Utils;

/**
 * Écran principal : le tiroir de navigation et la section choisie. Au premier lancement, le
 * didacticiel s'ouvre à sa place pour choisir un réseau.
 */
public class TransportsEnCommun extends ActionBarActivity implements Navigation.NavigationDrawerCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isFirstLaunch(this)) {
            startActivity(new Intent(this, Didactitiel.class));
            finish();
            return;
        }
        setContentView(R.layout.transports_en_commun);
        Navigation navigation = (Navigation) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // "section_number" compte à partir de 1, le tiroir à partir de 0
        navigation.setUp(R.id.navigation_drawer, drawer, getIntent().getIntExtra("section_number", 1) - 1);
        // Le tiroir prend le focus, pour que la touche menu atteigne l'écouteur que Navigation y pose
        drawer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        drawer.requestFocus();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Fragment fragment;
        switch (position + 1) {
            case 2:
                fragment = Lines.newInstance(2, CityNetworks.getProfile(this));
                break;
            case 3:
                fragment = NetworkMap.newInstance(3, CityNetworks.getProfile(this));
                break;
            case 4:
                fragment = Profile.newInstance(4);
                break;
            case 5:
                fragment = Itinerary.newInstance(5);
                break;
            default:
                fragment = Favoris.newInstance(1);
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, Settings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @param number Numéro de la section affichée, qui donne son nom au titre
     */
    public void onSectionAttached(int number) {
        setTitle(getResources().getStringArray(R.array.navigation)[number - 1]);
    }
}
