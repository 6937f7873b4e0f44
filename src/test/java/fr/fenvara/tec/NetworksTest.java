/*
 * Picks a network from the tutorial's list on a first launch and from the profile section later.
 * Each pick is checked through the id and profile stored by CityNetworks, the first-launch flag,
 * the finishing of the current activity and the intent it starts next. That intent is then built
 * as a new TransportsEnCommun to see which section opens. ANGERS, section and row are shared with
 * the other test classes.
 */
package fr.fenvara.tec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import fr.fenvara.tec.didactitiel.Didactitiel;
import fr.fenvara.tec.fragments.Favoris;
import fr.fenvara.tec.fragments.Profile;
import fr.fenvara.tec.objects.Network;
import fr.fenvara.tec.utils.CityNetworks;
import fr.fenvara.tec.utils.Utils;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 13: the choice of a network, at the first launch and in the profile. */
public class NetworksTest extends AppTest {
    /**
     * The other test classes store this network with chosen(). OtherSectionsTest expects its plan
     * URL inside the map's viewer address, so changing the URL changes that test.
     */
    static final Network ANGERS = new Network("12", "Angers", "Irigo",
            "http://angers.example/plans/plan-reseau.pdf", "http://angers.example/", "IRIGO");

    @Test
    public void firstLaunchChoosesTheNetwork() {
        Didactitiel tutorial = Robolectric.buildActivity(Didactitiel.class).setup().get();
        settle();
        RecyclerView list = (RecyclerView) tutorial.findViewById(R.id.select_networks_didac);
        // The first text is the list's prompt. Each network then adds two texts, its city followed
        // by its operator.
        assertEquals(Arrays.asList("Sélectionnez votre réseau", "Angers", "Irigo", "Besançon", "Ginko", "Nantes", "Tan"),
                texts(list));
        row(list, "Nantes").performClick();
        // Picking Nantes stores network id 7 and its profile and clears the first-launch flag.
        assertEquals(7, CityNetworks.getSelectedCityNetworkId(context()));
        assertEquals("Tan", CityNetworks.getProfile(context()).getName());
        assertFalse(Utils.isFirstLaunch(context()));
        assertTrue(tutorial.isFinishing());
        Intent main = shadowOf(tutorial).getNextStartedActivity();
        // The tutorial hands over to the main screen with section 1, which shows Favoris.
        assertEquals(1, main.getIntExtra("section_number", 0));
        TransportsEnCommun screen = Robolectric.buildActivity(TransportsEnCommun.class, main).setup().get();
        assertTrue(section(screen) instanceof Favoris);
    }

    @Test
    public void profileChangesTheNetwork() {
        chosen(ANGERS);
        // Section 4 opens Profile directly, without going through the drawer.
        Intent intent = new Intent(context(), TransportsEnCommun.class).putExtra("section_number", 4);
        TransportsEnCommun screen = Robolectric.buildActivity(TransportsEnCommun.class, intent).setup().get();
        settle();
        assertTrue(section(screen) instanceof Profile);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.select_network);
        // Picking the network already stored only shows the same-network toast and leaves the
        // screen open.
        row(list, "Angers").performClick();
        assertEquals(context().getString(R.string.profile_same), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // A different network makes the screen finish and start itself again on section 4, with
        // the new profile stored.
        row(list, "Nantes").performClick();
        assertTrue(screen.isFinishing());
        Intent reopened = shadowOf(screen).getNextStartedActivity();
        assertEquals(4, reopened.getIntExtra("section_number", 0));
        assertEquals("7", CityNetworks.getProfile(context()).getId());
        screen = Robolectric.buildActivity(TransportsEnCommun.class, reopened).setup().get();
        assertTrue(section(screen) instanceof Profile);
        // The reopened screen keeps the profile section and that section's title.
        assertEquals("Réseau", screen.getTitle().toString());
    }

    @Test
    public void serverDownShowsTheServerError() {
        // The tutorial and the profile both list networks. Each must show the server error while
        // the server is unreachable.
        withoutServer(() -> {
            Didactitiel tutorial = Robolectric.buildActivity(Didactitiel.class).setup().get();
            settle();
            assertEquals(context().getString(R.string.error_server),
                    text(tutorial, R.id.error_text_didac));

            // chosen() runs inside the block so that the main screen starts past the tutorial
            // while the server is still down.
            chosen(ANGERS);
            Intent intent = new Intent(context(), TransportsEnCommun.class).putExtra("section_number", 4);
            TransportsEnCommun screen = Robolectric.buildActivity(TransportsEnCommun.class, intent).setup().get();
            settle();
            assertEquals(context().getString(R.string.error_server),
                    text(screen, R.id.error_text_profile));
        });
    }

    @Test
    public void leavingTheProfileWhileItLoads() {
        chosen(ANGERS);
        // The latch from holdLoads is counted down in finally, so held loads are released even
        // when a wait or an assertion fails.
        CountDownLatch gate = holdLoads();
        TransportsEnCommun screen;
        try {
            Intent intent = new Intent(context(), TransportsEnCommun.class).putExtra("section_number", 4);
            screen = Robolectric.buildActivity(TransportsEnCommun.class, intent).setup().get();
            RecyclerView drawer = (RecyclerView) screen.findViewById(R.id.navigation_drawer);
            waitFor(() -> drawer.getChildCount() == 5);
            // Row 0 switches to Favoris while the profile's load is still held.
            drawer.getChildAt(0).findViewById(R.id.navigation_content_frame).performClick();
            waitFor(() -> section(screen) instanceof Favoris);
        } finally {
            gate.countDown();
        }
        // Once the gate opens, the profile's load ends while Favoris is shown. The section must
        // stay Favoris.
        settle();
        assertTrue(section(screen) instanceof Favoris);
    }

    /**
     * The fragment currently in the main container, or null if none is attached.
     */
    static Fragment section(TransportsEnCommun screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The row of the list that shows this text. */
    static View row(RecyclerView list, String text) {
        // Only laid-out children are searched, and the first match wins. List.contains compares
        // whole strings, so "A" does not match a row showing only "Tramway A".
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists every text the list held.
        throw new AssertionError(text + " not in " + texts(list));
    }
}
