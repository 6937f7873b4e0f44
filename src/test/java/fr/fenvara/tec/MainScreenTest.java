package fr.fenvara.tec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import fr.fenvara.tec.didactitiel.Didactitiel;
import fr.fenvara.tec.fragments.Favoris;
import fr.fenvara.tec.fragments.Itinerary;
import fr.fenvara.tec.fragments.Lines;
import fr.fenvara.tec.fragments.NetworkMap;
import fr.fenvara.tec.fragments.Profile;
import fr.fenvara.tec.objects.Network;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTest {
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void firstLaunchOpensTheTutorial() {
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
        waitFor(() -> drawer.getChildCount() == 5);
        assertEquals(Arrays.asList(names), Arrays.asList(
                text(drawer, 0), text(drawer, 1), text(drawer, 2), text(drawer, 3), text(drawer, 4)));
        Class<?>[] sections = {Favoris.class, Lines.class, NetworkMap.class, Profile.class, Itinerary.class};
        for (int i = 4; i >= 0; i--) {
            drawer.getChildAt(i).findViewById(R.id.navigation_content_frame).performClick();
            settle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(sections[i], shown.getClass());
            assertEquals(names[i], main.getTitle().toString());
        }
    }

    @Test
    public void tutorialWithoutConnectionSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Didactitiel tutorial = Robolectric.buildActivity(Didactitiel.class).setup().get();
        assertEquals(context().getString(R.string.error_nointernet),
                ((TextView) tutorial.findViewById(R.id.error_text_didac)).getText().toString());
    }

    private static String text(RecyclerView drawer, int i) {
        return ((TextView) drawer.getChildAt(i).findViewById(R.id.navigation_text)).getText().toString();
    }
}
