/*
 * Drives the main activity under Robolectric from the launcher intent. With no network chosen, the
 * launch must hand over to the tutorial and finish. Once chosen() has stored one, the five drawer
 * rows must match the navigation string array in order, and each tap must swap the container
 * fragment, the title and the row highlight. The drawer opens by itself on the first build in a
 * test and stays closed on the next one. menuKey advances the main looper and draws frames so the
 * drawer has finished moving before isDrawerOpen is read.
 */
package fr.fenvara.tec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import fr.fenvara.tec.didactitiel.Didactitiel;
import fr.fenvara.tec.fragments.Favoris;
import fr.fenvara.tec.fragments.Itinerary;
import fr.fenvara.tec.fragments.Lines;
import fr.fenvara.tec.fragments.Navigation;
import fr.fenvara.tec.fragments.NetworkMap;
import fr.fenvara.tec.fragments.Profile;
import fr.fenvara.tec.objects.Network;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class MainScreenTest extends AppTest {
    /**
     * The intent a home-screen launch sends. It is static and shared by the tests, so changing it
     * would affect every test that uses it.
     */
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void firstLaunchOpensTheTutorial() {
        // No chosen() call here, so no network is stored. The activity must start the tutorial as
        // its next activity and finish itself.
        TransportsEnCommun main = Robolectric.buildActivity(TransportsEnCommun.class, LAUNCHER).setup().get();
        assertEquals(Didactitiel.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachDrawerEntryShowsItsSectionAndTitle() {
        chosen(new Network("1", "Angers", "Irigo", "http://angers.example/plan.pdf", "http://angers.example/", "ANG"));
        TransportsEnCommun main = Robolectric.buildActivity(TransportsEnCommun.class, LAUNCHER).setup().get();
        String[] names = main.getResources().getStringArray(R.array.navigation);
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.navigation_drawer);
        // Drawer rows are laid out after setup, so the test waits for all five. Before that,
        // getChildAt returns null for the missing indexes.
        waitFor(() -> drawer.getChildCount() == 5);
        assertEquals(Arrays.asList(names), Arrays.asList(
                text(drawer, 0), text(drawer, 1), text(drawer, 2), text(drawer, 3), text(drawer, 4)));
        // Entry i is the fragment class expected for drawer row i, paired with names[i].
        Class<?>[] sections = {Favoris.class, Lines.class, NetworkMap.class, Profile.class, Itinerary.class};
        // Rows are tapped from 4 down to 0. Each pass checks the container fragment, the activity
        // title and that row's text colour.
        for (int i = 4; i >= 0; i--) {
            drawer.getChildAt(i).findViewById(R.id.navigation_content_frame).performClick();
            // Fragment transactions commit asynchronously, so the container is read only after
            // settling.
            settle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(sections[i], shown.getClass());
            assertEquals(names[i], main.getTitle().toString());
            // The tapped row's label must take the primary colour. getColor(int) is the older
            // Resources call that takes no theme.
            assertEquals(main.getResources().getColor(R.color.primary),
                    ((TextView) drawer.getChildAt(i).findViewById(R.id.navigation_text)).getCurrentTextColor());
        }
    }

    @Test
    public void drawerOpensByItselfUntilOpenedOnceAndTheMenuKeyTogglesIt() {
        chosen(NetworksTest.ANGERS);
        TransportsEnCommun main = Robolectric.buildActivity(TransportsEnCommun.class, LAUNCHER).setup().get();
        // The Navigation fragment is found under the drawer's id, the same id the RecyclerView is
        // looked up by in the other tests.
        Navigation drawer = (Navigation) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // First build in this test: the drawer starts open.
        assertTrue(drawer.isDrawerOpen());
        // Each menu key press flips the drawer. menuKey also runs the move to its end, so the
        // state read next is final.
        menuKey(main);
        assertFalse(drawer.isDrawerOpen());
        menuKey(main);
        assertTrue(drawer.isDrawerOpen());

        // A new activity in the same test. The drawer has now been opened once, so it must start
        // closed.
        main = Robolectric.buildActivity(TransportsEnCommun.class, LAUNCHER).setup().get();
        drawer = (Navigation) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        assertFalse(drawer.isDrawerOpen());
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void aScrolledDrawerHighlightsTheTappedEntry() {
        chosen(NetworksTest.ANGERS);
        TransportsEnCommun main = Robolectric.buildActivity(TransportsEnCommun.class, LAUNCHER).setup().get();
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.navigation_drawer);
        // @Config limits the screen to 240dp in height, so row 4 has to be scrolled into view.
        // findViewByPosition only returns rows that are laid out.
        drawer.scrollToPosition(4);
        settle();
        // After scrolling, position 4 need not be child 4, so the row is fetched by adapter
        // position.
        TextView last = (TextView) drawer.getLayoutManager().findViewByPosition(4).findViewById(R.id.navigation_text);
        ((View) last.getParent()).performClick();
        settle();
        assertEquals(main.getResources().getColor(R.color.primary), last.getCurrentTextColor());
    }

    /** Presses the menu key, then draws frames until the drawer has moved. */
    private static void menuKey(TransportsEnCommun main) {
        // A full key press, down then up, goes through the activity's own key dispatch.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The off-screen 320x480 canvas gives the decor view somewhere to draw. Drawing each frame
        // is what steps the drawer's settling motion.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // 50 frames of 20 ms give the drawer one simulated second to move.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void tutorialWithoutConnectionSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, anything that asks the ConnectivityManager sees the device as
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The tutorial is built directly, without the launcher, and must show the no-internet
        // message.
        Didactitiel tutorial = Robolectric.buildActivity(Didactitiel.class).setup().get();
        assertEquals(context().getString(R.string.error_nointernet),
                text(tutorial, R.id.error_text_didac));
    }

    /**
     * i is a child index among the laid-out rows, not an adapter position, so this only matches
     * the adapter while every row fits on screen.
     */
    private static String text(RecyclerView drawer, int i) {
        return ((TextView) drawer.getChildAt(i).findViewById(R.id.navigation_text)).getText().toString();
    }
}
