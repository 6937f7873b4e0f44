/*
 * Drives the main screen, the add-favourite screen and the settings screen against the transit
 * server that AppTest starts, with Angers chosen before each test. Favourites are registered
 * either straight through CityNetworks or through the add screen, then checked both in storage and
 * in the rows the screens show. The default time zone is shifted so that local time falls when
 * departures exist, letting each row show five upcoming times. The last two tests take the server
 * away or make it answer non-JSON text, to reach the error views.
 */
package fr.fenvara.tec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import fr.fenvara.tec.activities.AddFavori;
import fr.fenvara.tec.activities.Schedules;
import fr.fenvara.tec.activities.Settings;
import fr.fenvara.tec.objects.Favori;
import fr.fenvara.tec.objects.Line;
import fr.fenvara.tec.objects.Network;
import fr.fenvara.tec.objects.Stop;
import fr.fenvara.tec.utils.CityNetworks;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4 and 5: favourites with their next departures, of this network or all, and adding one. */
public class FavoritesTest extends AppTest {
    /**
     * A second network, used only to store a favourite outside the profile's network.
     */
    static final Network NANTES = new Network("7", "Nantes", "Tan",
            "http://nantes.example/plans/plan-tram.pdf", "http://nantes.example/", "TAN");
    /**
     * Both favourites are on line A but differ in direction id (-1 and 1) and stop, so
     * CityNetworks' equality tells them apart.
     */
    static final Favori GARE = new Favori(NetworksTest.ANGERS, TripsTest.lineA("-1", "Avrillé - Ardenne"), TripsTest.GARE);
    static final Favori AVRILLE = new Favori(NetworksTest.ANGERS, TripsTest.lineA("1", "Roseraie"), TripsTest.AVRILLE);
    /**
     * Five times in the form of Utils.getTimeFav, each followed by two tabs, e.g. "10h42\t\t" five
     * times over.
     */
    static final String FIVE_TIMES = "(\\d\\dh\\d\\d\t\t){5}";

    private TimeZone zone;

    /** Runs in a time zone where it is now between 10h and 11h, when every line runs. */
    @Before
    public void daytime() {
        // The default zone is global to the JVM, so it is saved here and put back after each test.
        zone = TimeZone.getDefault();
        // Hour offset that makes local time 10h. Minutes are untouched, so the clock lands between
        // 10h and 11h.
        int hours = 10 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Brings the offset into GMT's -12..+14 range. Example: at 23h UTC, 10 - 23 = -13 becomes
        // 11, giving "GMT+11:00", and 23h + 11h is 10h the next day. At 0h UTC the zone is
        // "GMT+10:00".
        hours = hours > 14 ? hours - 24 : hours < -12 ? hours + 24 : hours;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", hours)));
        // Marks the first launch as done, so the main screen opens instead of the tutorial.
        chosen(NetworksTest.ANGERS);
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void addAFavourite() {
        TransportsEnCommun main = TripsTest.start(TransportsEnCommun.class, new Intent());
        assertEquals(context().getString(R.string.no_fav_text), text(main, R.id.error_text_favoris));
        main.findViewById(R.id.fab_favoris).performClick();
        AddFavori add = TripsTest.start(AddFavori.class, shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList("Angers - Irigo", "Besançon - Ginko", "Nantes - Tan"), items(add, R.id.addfav_selectnetwork_spinner));
        assertEquals(Arrays.asList("A - Tramway A", "N - Navette Centre & Château"), items(add, R.id.addfav_selectline_spinner));
        assertEquals(Arrays.asList("Roseraie", "Avrillé - Ardenne"), items(add, R.id.addfav_selectdirection_spinner));
        // Picks "Avrillé - Ardenne", GARE's direction.
        select(add, R.id.addfav_selectdirection_spinner, 1);
        assertEquals("Roseraie", items(add, R.id.addfav_selectstop_spinner).get(0));
        // Stop 1 must be GARE's stop, since the saved favourite is then checked as equal to GARE.
        select(add, R.id.addfav_selectstop_spinner, 1);
        add.findViewById(R.id.addfav_add).performClick();
        assertTrue(add.isFinishing());
        assertTrue(CityNetworks.isFavoris(context(), GARE));

        // A second add screen, opened directly, starts on the same network and line, so the same
        // choice meets the duplicate check: a toast, the screen stays open, and one favourite is
        // still stored.
        add = TripsTest.start(AddFavori.class, new Intent());
        select(add, R.id.addfav_selectdirection_spinner, 1);
        select(add, R.id.addfav_selectstop_spinner, 1);
        add.findViewById(R.id.addfav_add).performClick();
        assertEquals("Angers, IRIGO - A, Gare Saint-Laud " + context().getString(R.string.already_favoris),
                ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(1, CityNetworks.getFavoris(context(), true).size());

        // Besançon's only line has no stop yet: the stop picked before can't be added to it.
        select(add, R.id.addfav_selectnetwork_spinner, 1);
        assertEquals(0, items(add, R.id.addfav_selectstop_spinner).size());
        assertEquals(View.GONE, add.findViewById(R.id.addfav_add).getVisibility());
    }

    @Test
    public void favouritesWithTheirNextDepartures() {
        CityNetworks.registFavoris(context(), GARE);
        TransportsEnCommun main = TripsTest.start(TransportsEnCommun.class, new Intent());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.select_favoris);
        List<String> row = texts(list.getChildAt(0));
        assertEquals(Arrays.asList("A : Gare Saint-Laud", "Avrillé - Ardenne"), row.subList(0, 2));
        assertTrue(row.get(2), row.get(2).matches(FIVE_TIMES));

        // A click opens the schedules. A long click opens a dialog whose first item removes the
        // favourite.
        list.getChildAt(0).performClick();
        assertEquals(Schedules.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Waits for the reload that follows the removal before the empty text is read.
        settle();
        assertFalse(CityNetworks.isFavoris(context(), GARE));
        assertEquals(context().getString(R.string.no_fav_text), text(main, R.id.error_text_favoris));
    }

    @Test
    public void favouritesOfAllNetworksWithThePreferenceOff() {
        Line tram = new Line("1", "Tramway 1", "21", "Haluchère - Batignolles", "François Mitterrand");
        tram.setSensId("1");
        tram.setSensName("Haluchère - Batignolles");
        CityNetworks.registFavoris(context(), new Favori(NANTES, tram, new Stop("2103", "Commerce", "304972.9", "2253231.5")));
        CityNetworks.registFavoris(context(), GARE);
        TransportsEnCommun main = TripsTest.start(TransportsEnCommun.class, new Intent());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.select_favoris);
        // With the default setting only the profile's network is listed, and its title has no
        // network prefix.
        assertEquals(1, list.getChildCount());
        assertEquals("A : Gare Saint-Laud", texts(list.getChildAt(0)).get(0));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        PreferenceActivity settings = TripsTest.start(Settings.class, shadowOf(main).getNextStartedActivity());
        // Clicking the first preference switches to the favourites of every network.
        shadowOf(settings.getListView()).performItemClick(0);

        main = TripsTest.start(TransportsEnCommun.class, new Intent());
        list = (RecyclerView) main.findViewById(R.id.select_favoris);
        // Rows follow stored order, Nantes first, and each title now names its network.
        assertEquals("Nantes, Tan - 1 : Commerce", texts(list.getChildAt(0)).get(0));
        assertEquals("Angers, Irigo - A : Gare Saint-Laud", texts(list.getChildAt(1)).get(0));
    }

    @Test
    public void eachRowKeepsItsOwnTimesAfterARemoval() {
        CityNetworks.registFavoris(context(), AVRILLE);
        CityNetworks.registFavoris(context(), GARE);
        TransportsEnCommun main = TripsTest.start(TransportsEnCommun.class, new Intent());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.select_favoris);
        // Times of the second row, read before the first row is removed.
        String gareTimes = texts(list.getChildAt(1)).get(2);
        list.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        // The former second row is now first and must show its own times, not those of the removed
        // row.
        assertEquals(Arrays.asList("A : Gare Saint-Laud", "Avrillé - Ardenne", gareTimes), texts(list.getChildAt(0)));
    }

    @Test
    public void serverDownShowsTheServerError() {
        CityNetworks.registFavoris(context(), GARE);
        withoutServer(() -> {
            TransportsEnCommun main = TripsTest.start(TransportsEnCommun.class, new Intent());
            assertEquals(context().getString(R.string.error_server), text(main, R.id.error_text_favoris));
            AddFavori add = TripsTest.start(AddFavori.class, new Intent());
            assertEquals(context().getString(R.string.error_server), text(add, R.id.error_text_addfav));
        });
    }

    @Test
    public void answersThatFailToParseShowTheirError() {
        CityNetworks.registFavoris(context(), GARE);
        // A 200 answer that is not JSON makes parsing fail. The main screen shows its error view
        // instead of the list, and the add screen shows the exception text and hides its form.
        answering("Service indisponible", () -> {
            TransportsEnCommun main = TripsTest.start(TransportsEnCommun.class, new Intent());
            assertEquals(View.VISIBLE, main.findViewById(R.id.error_favoris).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.select_favoris).getVisibility());
            AddFavori add = TripsTest.start(AddFavori.class, new Intent());
            assertTrue(text(add, R.id.error_text_addfav).startsWith("org.json.JSONException"));
            assertEquals(View.GONE, add.findViewById(R.id.addfav_sv).getVisibility());
        });
    }

    /**
     * Texts of a spinner's items, taken from each item's toString, in adapter order.
     */
    static List<String> items(AddFavori add, int spinner) {
        Spinner s = (Spinner) add.findViewById(spinner);
        String[] items = new String[s.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = s.getItemAtPosition(i).toString();
        }
        return Arrays.asList(items);
    }

    static void select(AddFavori add, int spinner, int position) {
        ((Spinner) add.findViewById(spinner)).setSelection(position, false);
        settle();
    }
}
