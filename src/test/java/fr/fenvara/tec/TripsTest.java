/*
 * Follows a trip through the app. It goes from the line list to a direction, then to a line's
 * stops and their map, the departures at a stop on a chosen day, the rest of one trip, and the
 * lines serving one of its stops. Each step starts the next activity from the intent the previous
 * one recorded, using the static start helper that other classes also use. stopsOf wraps a Line
 * with ANGERS as the extras StopsManager and Schedules read. Error paths cover a server that is
 * down, a reply that cannot be parsed, a day without departures, and StopsManager being recreated
 * or left while it loads.
 */
package fr.fenvara.tec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CalendarView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.fenvara.tec.activities.EndOfCourses;
import fr.fenvara.tec.activities.EndOfCoursesLines;
import fr.fenvara.tec.activities.Schedules;
import fr.fenvara.tec.activities.StopsManager;
import fr.fenvara.tec.fragments.Map;
import fr.fenvara.tec.objects.Line;
import fr.fenvara.tec.objects.Stop;
import fr.fenvara.tec.utils.CityNetworks;
import fr.fenvara.tec.utils.ConvertCoords;
import fr.fenvara.tec.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 11: lines, stops, map, departures, rest of a trip, lines at a stop. */
public class TripsTest extends AppTest {
    /**
     * AVRILLE is the stop whose departure board several tests open.
     */
    static final Stop AVRILLE = new Stop("1101", "Avrillé - Ardenne", "379623.5", "2282480.6");
    /**
     * GARE's coordinate pair is what mapOfStops converts with Lamb_WGS84 to place the first
     * marker.
     */
    static final Stop GARE = new Stop("1105", "Gare Saint-Laud", "381919.9", "2277901.0");

    @Test
    public void linesOfTheNetwork() {
        chosen(NetworksTest.ANGERS);
        TransportsEnCommun main = start(TransportsEnCommun.class, new Intent().putExtra("section_number", 2));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.select_lines);
        // Each line contributes its short name, then its long name.
        assertEquals(Arrays.asList("A", "Tramway A", "N", "Navette Centre & Château"), texts(list));

        // The shuttle N has a single direction, so the tap starts the next activity at once, with
        // sens id 1.
        NetworksTest.row(list, "N").performClick();
        Line line = (Line) shadowOf(main).getNextStartedActivity().getSerializableExtra("Line");
        assertEquals(Arrays.asList("1", "Château d'Angers"), Arrays.asList(line.getSensId(), line.getSensName()));

        NetworksTest.row(list, "A").performClick();
        // Line A has two directions, so a dialog asks which one. Item 1 picks sens id -1, towards
        // Avrillé - Ardenne.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent stops = shadowOf(main).getNextStartedActivity();
        assertEquals(StopsManager.class.getName(), stops.getComponent().getClassName());
        line = (Line) stops.getSerializableExtra("Line");
        assertEquals(Arrays.asList("-1", "Avrillé - Ardenne"), Arrays.asList(line.getSensId(), line.getSensName()));
    }

    @Test
    public void stopsOfALine() {
        // Sens -1 is the direction towards Avrillé - Ardenne, the one chosen at the end of
        // linesOfTheNetwork.
        StopsManager stops = start(StopsManager.class, stopsOf(lineA("-1", "Avrillé - Ardenne")));
        // The title joins the city, the operator and the line's short name.
        assertEquals("Angers, Irigo - A", stops.getTitle().toString());
        RecyclerView list = (RecyclerView) stops.findViewById(R.id.select_stop);
        // Avrillé - Ardenne appears twice in these texts, so the stops below are picked by
        // position rather than by name.
        assertEquals(Arrays.asList("Roseraie", "Avrillé - Ardenne", "Gare Saint-Laud", "Avrillé - Ardenne"),
                texts(list).subList(0, 4));
        list.getChildAt(1).performClick();
        Intent departures = shadowOf(stops).getNextStartedActivity();
        // Child 1 is Gare Saint-Laud, stop 1105, as both the started intent and the favourite
        // toast show.
        assertEquals("1105", ((Stop) departures.getSerializableExtra("Stop")).getStopIdx());

        list.getChildAt(1).performLongClick();
        // Item 0 of the long-press menu adds the stop to favourites. The toast uses the network's
        // last field, IRIGO, not the operator name Irigo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Angers, IRIGO - A, Gare Saint-Laud " + context().getString(R.string.now_favoris),
                ShadowToast.getTextOfLatestToast());

        // The first, a middle and the last row each get their own circle drawable. Position 5 must
        // be the list's last row.
        assertEquals(Arrays.asList(R.drawable.circle_stop_first, R.drawable.circle_stop, R.drawable.circle_stop_last),
                Arrays.asList(circle(list, 0), circle(list, 1), circle(list, 5)));

        // The switch puts the Map fragment in the stops container. The first back press returns to
        // the list, and the second finishes the activity.
        stops.findViewById(R.id.stops_switch).performClick();
        settle();
        assertTrue(shown(stops) instanceof Map);
        stops.onBackPressed();
        settle();
        assertTrue(shown(stops) instanceof StopsManager.Stops);
        stops.onBackPressed();
        assertTrue(stops.isFinishing());
    }

    @Test
    public void mapOfStops() {
        Line navette = new Line("N", "Navette Centre & Château", "12", "Château d'Angers");
        navette.setSensId("1");
        navette.setSensName("Château d'Angers");
        StopsManager stops = start(StopsManager.class, stopsOf(navette));
        stops.findViewById(R.id.stops_switch).performClick();
        settle();
        // Every marker's title is a stop name and its snippet is the direction name, in list
        // order.
        List<MarkerOptions> markers = ((MapView) stops.findViewById(R.id.map)).getMap().getMarkers();
        List<String> titles = new ArrayList<>();
        for (MarkerOptions marker : markers) {
            titles.add(marker.getTitle());
            assertEquals("Château d'Angers", marker.getSnippet());
        }
        // Place du Lycée has no coordinates.
        assertEquals(Arrays.asList("Gare Saint-Laud", "Foch - Haras", "Ralliement", "Château d'Angers"), titles);
        double[] gare = ConvertCoords.Lamb_WGS84(381919.9, 2277901.0);
        // LatLng takes latitude first, while index 0 of the Lamb_WGS84 result is the longitude,
        // hence the swapped indexes.
        assertEquals(new LatLng(gare[1], gare[0]), markers.get(0).getPosition());
        // The camera ends on the last marker, the direction's terminus.
        assertEquals(markers.get(3).getPosition(), ((MapView) stops.findViewById(R.id.map)).getMap().getCameraTarget());

        stops.onBackPressed();
        settle();
        RecyclerView list = (RecyclerView) stops.findViewById(R.id.select_stop);
        // A stop without coordinates offers two menu items. Foch - Haras has a third, item 2,
        // which leaves only that stop on the map.
        NetworksTest.row(list, "Place du Lycée").performLongClick();
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        NetworksTest.row(list, "Foch - Haras").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle();
        markers = ((MapView) stops.findViewById(R.id.map)).getMap().getMarkers();
        assertEquals("Foch - Haras", markers.get(0).getTitle());
        assertEquals(1, markers.size());
    }

    @Test
    public void departuresAtAStop() {
        // Departures towards Roseraie at Avrillé - Ardenne for tomorrow, picked through the
        // calendar dialog.
        Schedules board = board(lineA("1", "Roseraie"), AVRILLE, 1);
        // The title is the stop name followed by the formatted date of the picked day.
        assertEquals("Avrillé - Ardenne le " + Utils.getDateTitle(Utils.getDate(day(1))), board.getTitle().toString());
        RecyclerView list = (RecyclerView) board.findViewById(R.id.select_schedules);
        List<String> rows = texts(list);
        // The legend row maps each letter to a terminus, with its lines joined by CRLF. It is both
        // the first and the last row.
        String termini = "(A) Terminus : Roseraie\r\n(B) Terminus : Gare Saint-Laud";
        // After the legend, each departure gives its time, then its terminus letter indented by a
        // tab.
        assertEquals(Arrays.asList(termini, "05h30", "\t(A)", "05h45", "\t(A)"), rows.subList(0, 5));
        // The short-turn trips end at Gare Saint-Laud.
        assertEquals(Arrays.asList("07h10", "\t(B)"), texts(at(list, 8)));
        // at() scrolls first, so the last row can be read however long the board is.
        assertEquals(Arrays.asList(termini), texts(at(list, list.getAdapter().getItemCount() - 1)));
    }

    @Test
    public void dayWithNoDeparture() {
        Calendar sunday = Calendar.getInstance();
        // Counts the days to the next Sunday (0 if today is one) and adds 7, so the day is always
        // a Sunday ahead. On a Wednesday, DAY_OF_WEEK 4, this gives (1 - 4 + 7) % 7 + 7 = 11.
        int days = (Calendar.SUNDAY - sunday.get(Calendar.DAY_OF_WEEK) + 7) % 7 + 7;
        Line navette = new Line("N", "Navette Centre & Château", "12", "Château d'Angers");
        navette.setSensId("1");
        navette.setSensName("Château d'Angers");
        // The shuttle has no departure on that Sunday. The board must show the no-way error and
        // keep the calendar button visible.
        Schedules board = board(navette, GARE, days);
        assertEquals(context().getString(R.string.error_noway),
                text(board, R.id.error_text_schedules));
        assertEquals(View.VISIBLE, board.findViewById(R.id.schedules_calendar).getVisibility());
    }

    @Test
    public void restOfATripAndLinesAtAStop() {
        Schedules board = board(lineA("1", "Roseraie"), AVRILLE, 1);
        RecyclerView list = (RecyclerView) board.findViewById(R.id.select_schedules);
        // Child 1 is the first departure row, just after the legend.
        list.getChildAt(1).performClick();
        EndOfCourses trip = start(EndOfCourses.class, shadowOf(board).getNextStartedActivity());
        // The trip screen's action-bar title names the line by its short name.
        assertEquals("Prévisions ligne A", trip.getSupportActionBar().getTitle().toString());
        RecyclerView stops = (RecyclerView) trip.findViewById(R.id.select_eoc);
        // The stops after the boarding stop, each preceded by its expected time.
        assertEquals(Arrays.asList("05h36", "Saint-Serge Université", "05h40", "Ralliement", "05h42", "Foch - Haras",
                "05h45", "Gare Saint-Laud", "05h52", "Roseraie"), texts(stops));

        NetworksTest.row(stops, "Foch - Haras").performClick();
        // Tapping a stop of the trip lists the lines serving it, here both A and N.
        EndOfCoursesLines lines = start(EndOfCoursesLines.class, shadowOf(trip).getNextStartedActivity());
        RecyclerView served = (RecyclerView) lines.findViewById(R.id.select_lines);
        assertEquals(Arrays.asList("A", "Tramway A", "N", "Navette Centre & Château"), texts(served));
        NetworksTest.row(served, "N").performClick();
        assertEquals("Navette Centre & Château",
                ((Line) shadowOf(lines).getNextStartedActivity().getSerializableExtra("Line")).getLineName());
    }

    @Test
    public void serverDownOnLinesAndDepartures() {
        chosen(NetworksTest.ANGERS);
        // Section 2 is the line list. Both it and a departure board opened directly must show the
        // server error.
        withoutServer(() -> {
            TransportsEnCommun main = start(TransportsEnCommun.class, new Intent().putExtra("section_number", 2));
            assertEquals(context().getString(R.string.error_server),
                    text(main, R.id.error_text_lines));
            Schedules board = start(Schedules.class, stopsOf(lineA("1", "Roseraie")).putExtra("Stop", AVRILLE));
            assertEquals(context().getString(R.string.error_server),
                    text(board, R.id.error_text_schedules));
        });
    }

    @Test
    public void stopsSurviveRecreationAndLeavingDuringALoad() {
        // setup() runs the activity up to resumed, so recreate() below tears down and rebuilds a
        // fully started activity.
        ActivityController<StopsManager> stops = Robolectric.buildActivity(StopsManager.class, stopsOf(lineA("1", "Roseraie"))).setup();
        settle();
        stops.recreate();
        settle();
        // All six stops of the Roseraie direction must be back after recreation.
        assertEquals(6, ((RecyclerView) stops.get().findViewById(R.id.select_stop)).getAdapter().getItemCount());

        // The user leaves while the stops load, and the load then fails.
        withoutServer(() -> {
            // The load is held while the activity is destroyed, then released so that it fails
            // after the activity is gone. The test only requires that nothing throws.
            CountDownLatch gate = holdLoads();
            try {
                Robolectric.buildActivity(StopsManager.class, stopsOf(lineA("1", "Roseraie"))).setup().pause().stop().destroy();
                gate.countDown();
                settle();
            } finally {
                // A second countDown is harmless, because a latch at zero stays at zero.
                gate.countDown();
            }
        });
    }

    @Test
    public void boardThatFailsToParseShowsItsError() {
        // The board gets a reply it cannot parse. The error shown must differ from the no-way
        // message, and the calendar must be hidden.
        answering("Service indisponible", () -> {
            Schedules board = start(Schedules.class, stopsOf(lineA("1", "Roseraie")).putExtra("Stop", AVRILLE));
            assertNotEquals(context().getString(R.string.error_noway), text(board, R.id.error_text_schedules));
            assertEquals(View.GONE, board.findViewById(R.id.schedules_calendar).getVisibility());
        });
    }

    /**
     * Builds the activity up to resumed, then settles so that work queued at creation runs before
     * the caller asserts.
     */
    static <T extends Activity> T start(Class<T> activity, Intent intent) {
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        settle();
        return started;
    }

    /**
     * Sens id 1 heads to Roseraie and -1 to Avrillé - Ardenne in these tests.
     */
    static Line lineA(String sensId, String sensName) {
        Line line = new Line("A", "Tramway A", "11", "Roseraie", "Avrillé - Ardenne");
        line.setSensId(sensId);
        line.setSensName(sensName);
        return line;
    }

    static Intent stopsOf(Line line) {
        // StopsManager and Schedules read the network under city_network and the line under Line.
        // Schedules also needs a Stop extra.
        return new Intent().putExtra("city_network", NetworksTest.ANGERS).putExtra("Line", line);
    }

    /** The departures at a stop, on the day in that many days, picked with the calendar. */
    static Schedules board(Line line, Stop stop, int days) {
        Schedules board = start(Schedules.class, stopsOf(line).putExtra("Stop", stop));
        // Tapping the calendar opens a dialog. Setting its date and pressing the positive button
        // reloads the board for that day.
        board.findViewById(R.id.schedules_calendar).performClick();
        AlertDialog calendar = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CalendarView) calendar.findViewById(R.id.calendar)).setDate(day(days));
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return board;
    }

    static long day(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Noon keeps the timestamp far from midnight, so a shift of a few hours in a later
        // conversion does not change the day.
        day.set(Calendar.HOUR_OF_DAY, 12);
        return day.getTimeInMillis();
    }

    static int circle(RecyclerView list, int position) {
        // The drawable resource id that the stop circle's background was created from, read
        // through its shadow.
        return shadowOf(at(list, position).findViewById(R.id.stop_circle).getBackground()).getCreatedFromResId();
    }

    /** The row at that position of the list, scrolled into view. */
    static View at(RecyclerView list, int position) {
        // Scrolling first makes findViewByPosition return a view for rows beyond the screen.
        // settle lets the layout pass run.
        list.scrollToPosition(position);
        settle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    static Object shown(StopsManager stops) {
        // StopsManager holds its list or map fragment in its own container, not the main screen's.
        return stops.getSupportFragmentManager().findFragmentById(R.id.container_stop);
    }
}
