/*
 * Shows the stops of one transit line, passed in as Network and Line extras, as a list that can be
 * swapped for a map. The activity puts an inner Stops fragment in the container. On each resume or
 * pull-to-refresh, that fragment downloads the line's XML stop list from the network's server and
 * parses its StopArea elements into Stop objects, reversed for direction -1. It hands the same
 * list to a StopAdapter and to a new Map fragment. The switch button, back navigation and the
 * adapter's map action all swap fragments in one container, using the activity's shared
 * fragmentManager, stops, map and switchView fields.
 */
package fr.fenvara.tec.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import fr.fenvara.tec.R;
import fr.fenvara.tec.fragments.Map;
import fr.fenvara.tec.objects.Favori;
import fr.fenvara.tec.objects.Line;
import fr.fenvara.tec.objects.Network;
import fr.fenvara.tec.objects.Stop;
import fr.fenvara.tec.utils.CityNetworks;
import fr.fenvara.tec.utils.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Hosts either the stop list or the map in R.id.container_stop; the inner classes reach the fields
 * declared at the bottom of this class.
 */
public class StopsManager extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stops is an inner class, which the system can't re-create from a saved state; the
        // fragment is built below on every creation, so none is restored.
        super.onCreate(null);

        setContentView(R.layout.stops_manager);

        mContext = this;

        // Both extras are read without checks, so callers must supply them; they are copied into
        // the fragment's arguments under the same keys.
        network = (Network) getIntent().getExtras().get("city_network");
        line = (Line) getIntent().getExtras().get("Line");

        switchView = (Button)findViewById(R.id.stops_switch);
        // The icon font lets the button's text, set from the map and navigation icon strings, draw
        // as glyphs.
        switchView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Material-Design-Iconic-Font.ttf"));

        // The only Stops instance is created here, and back() and the switch listener show it
        // again later.
        stops = newStopInstance(network, line);
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container_stop, stops);
        transaction.commit();

        setAB();

        // Builds a title such as "City, Name - 12" from the network's city and name and the line
        // code.
        setTitle(network.getCity()+", "+network.getName()+" - "+line.getLineCode());

    }

    /**
     * With home-as-up enabled, the arrow arrives in onOptionsItemSelected as android.R.id.home and
     * goes through back().
     */
    public void setAB() {
        ActionBar ab=getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                back();
                break;

            default:
                r = super.onOptionsItemSelected(item);
                break;
        }
        return r;
    }

    /**
     * Stores the network and line under "city_network" and "Line", the keys Stops.onCreateView
     * reads back from its arguments.
     */
    public Stops newStopInstance(Network network, Line line) {
        Stops fragment = new Stops();

        Bundle args = new Bundle();
        args.putSerializable("city_network", network);
        args.putSerializable("Line", line);
        fragment.setArguments(args);

        return fragment;
    }

    private Network network;
    private Line line;

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Back first returns from the map to the list, swapping stops into the container and restoring
     * the map icon; only when no map is visible does it close the activity.
     */
    public void back() {
        if (map != null && map.isVisible()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            fragmentManager.popBackStack();
            transaction.replace(R.id.container_stop, stops);
            transaction.commit();
            switchView.setText(mContext.getResources().getString(R.string.map_icon));
       }
        else {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the activity's visible period to Google Analytics, paired with activityStop in
        // onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * A non-static inner fragment, so it reads and writes the activity's switchView, map,
     * fragmentManager and stops fields directly.
     */
    public class Stops extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.stops, container, false);

            // This field is the fragment's own mContext and hides the activity's field of the same
            // name inside this class.
            mContext = getActivity();

            selectStop = (RecyclerView) rootView.findViewById(R.id.select_stop);
            swipe = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_stop);
            error = (LinearLayout) rootView.findViewById(R.id.error_stop);
            errorIcon =  (TextView) rootView.findViewById(R.id.error_icon_stop);
            errorText =  (TextView) rootView.findViewById(R.id.error_text_stop);

            selectStop.setHasFixedSize(true);

            LinearLayoutManager llm = new LinearLayoutManager(mContext);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            selectStop.setLayoutManager(llm);

            errorIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Material-Design-Iconic-Font.ttf"));

            swipe.setColorSchemeColors(getResources().getColor(R.color.primary), getResources().getColor(R.color.primary_dark));

            // These fragment fields shadow the activity's network and line; both hold the values
            // the activity passed through newStopInstance.
            network = (Network) getArguments().getSerializable("city_network");
            line = (Line) getArguments().getSerializable("Line");

            swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getStop();
                }
            });

            // Tapping the error panel retries the load, posted to the swipe view like the load in
            // onResume.
            error.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    swipe.post(new Runnable() {
                        @Override
                        public void run() {
                            getStop();
                        }
                    });
                }
            });

            return rootView;
        }

        /**
         * Loads the stop list asynchronously. On success it fills stopsDatas, rebuilds the adapter
         * and map, and wires the switch button; on failure it shows the error panel.
         */
        public void getStop() {

            // A data type of "0" skips the request and shows the no-internet message instead.
            if (!Utils.getDataType(mContext).equals("0")) {
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        setLoading(true);
                        // stopsDatas is the same list the current adapter and map hold, so
                        // clearing it empties their data as well.
                        if (!stopsDatas.isEmpty()) {
                            stopsDatas.clear();
                        }
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        String response = null;
                        try {
                            HttpURLConnection conn = Utils.getConnection(params[0]);
                            // Any status other than 200, or an IOException, leaves the response
                            // null.
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                response = Utils.readFromStream(conn);
                            }
                        } catch (IOException e) {
                            // A null response is reported as a server error on the UI thread
                        }
                        return response;
                    }

                    @Override
                    protected void onPostExecute(String infos) {
                        super.onPostExecute(infos);
                        // The screen was left during the load: nothing to show any more
                        if (!isAdded()) return;
                        if (infos == null) {
                            error(getResources().getString(R.string.error_server));
                            return;
                        }
                        // A load started during another one: only the last to end fills the list
                        stopsDatas.clear();
                        try {
                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            DocumentBuilder builder = factory.newDocumentBuilder();
                            InputSource is = new InputSource(new StringReader(infos));
                            Document doc = builder.parse(is);

                            doc.getDocumentElement().normalize();
                            // Each StopArea element becomes one Stop. getAttribute returns an
                            // empty string for a missing attribute, so elements without a
                            // StopAreaName are skipped.
                            NodeList stopList = doc.getElementsByTagName("StopArea");

                            for (int i = 0; i < stopList.getLength(); i++) {
                                Node stops = stopList.item(i);

                                if (stops.getNodeType() == Node.ELEMENT_NODE) {
                                    Element stop = (Element) stops;

                                    if (!stop.getAttribute("StopAreaName").isEmpty()) {

                                        Stop stopDatas;
                                        String stopIdx = stop.getAttribute("StopAreaIdx");
                                        String stopName = stop.getAttribute("StopAreaName");

                                        // Stops without a CoordX child get the two-argument
                                        // constructor; otherwise the text of the first CoordX and
                                        // CoordY children is stored as coordinates.
                                        if (stop.getElementsByTagName("CoordX").getLength() == 0) {
                                            stopDatas = new Stop(stopIdx, stopName);

                                        } else {
                                            String coordX = stop.getElementsByTagName("CoordX").item(0).getTextContent();
                                            String coordY = stop.getElementsByTagName("CoordY").item(0).getTextContent();
                                            stopDatas = new Stop(stopIdx, stopName, coordX, coordY);
                                        }


                                        stopsDatas.add(stopDatas);
                                    }
                                }
                            }




                        } catch (Exception e) {
                            // A parse failure shows the exception text. The finally block still
                            // builds the adapter and map from whatever stops were added before the
                            // failure.
                            error(e.toString());
                        } finally {
                            // The opposite direction lists the stops in reverse order
                            if (Integer.parseInt(line.getSensId()) == -1) {
                                Collections.reverse(stopsDatas);
                            }
                            // A fresh Map is built on every load with the full list, replacing any
                            // single-stop map set from the long-press menu.
                            map = Map.newInstance(network, line, stopsDatas);
                            selectStop.setAdapter(new StopAdapter(stopsDatas, line, network, mContext));
                            // The listener is only attached once a response has arrived, so the
                            // switch stays inactive until the first load succeeds.
                            switchView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                                    Fragment fragment;
                                    String icon;

                                    // Here stops is the activity's fragment field, because the
                                    // loop's local Node variable is out of scope. A visible list
                                    // switches to the map with the second navigation icon;
                                    // otherwise it switches back to the list with the map icon.
                                    if (stops.isVisible()) {
                                        fragment = map;
                                        icon = mContext.getResources().getStringArray(R.array.navigation_icon)[1];
                                    } else {
                                        fragment = stops;
                                        icon = mContext.getResources().getString(R.string.map_icon);
                                    }

                                    // Any back-stack entry is popped before the replace, so the
                                    // container ends up holding only the chosen fragment.
                                    fragmentManager.popBackStack();
                                    transaction.replace(R.id.container_stop, fragment);
                                    transaction.commit();

                                    switchView.setText(icon);
                                }
                            });
                            // After an error, error() has stopped loading and its message stays
                            if (error.getVisibility() != View.VISIBLE) setLoading(false);
                        }
                    }
                }.execute(network.getUrl() + "cgi-bin/gwnavitia.dll/API?Action=LineStopAreaList&LineIdx=%LINEIDX".replaceAll("%LINEIDX", line.getLineIdx()));
            } else {
                error(getResources().getString(R.string.error_nointernet));
            }
        }

        private Context mContext;

        private RecyclerView selectStop;

        private SwipeRefreshLayout swipe;

        private LinearLayout error;
        private TextView errorIcon;
        private TextView errorText;
        /**
         * While loading, the list, error panel and switch button are hidden behind the refresh
         * spinner. Ending a load reveals the list and switch but leaves the error panel as it is.
         */
        public void setLoading(boolean load) {
            swipe.setRefreshing(load);
            if(load) {
                error.setVisibility(View.GONE);
                selectStop.setVisibility(View.GONE);
                switchView.setVisibility(View.GONE);
            } else {
                selectStop.setVisibility(View.VISIBLE);
                switchView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Every return to this screen reloads the list. The call is posted to the swipe view's
         * queue so it runs after the pending layout pass.
         */
        @Override
        public void onResume() {
            super.onResume();
            swipe.post(new Runnable() {
                @Override
                public void run() {
                    getStop();
                }
            });
        }



        private Network network;
        private Line line;

        /**
         * One list instance is kept for the fragment's lifetime and reused across loads. Adapters
         * and maps built from it share it by reference.
         */
        private List<Stop> stopsDatas = new ArrayList<>();

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        /**
         * setLoading(false) runs first because it makes the list and switch visible; the lines
         * after it hide them again so only the error panel shows.
         */
        public void error(String s) {
            setLoading(false);
            error.setVisibility(View.VISIBLE);
            selectStop.setVisibility(View.GONE);
            switchView.setVisibility(View.GONE);
            errorIcon.setText(getResources().getString(R.string.error_nointernet_icon));
            errorText.setText(s);
        }
    }

    /**
     * Binds each Stop to a row and opens Schedules or a long-press menu for it, using the network
     * and line given at construction.
     */
    public class StopAdapter extends RecyclerView.Adapter<StopAdapter.StopViewHolder> {

        private List<Stop> stopList;

        private Line line;
        private Network network;

        private Context mContext;

        public StopAdapter(List<Stop> stopList,  Line line, Network network, Context mContext) {

            this.stopList = stopList;

            this.line = line;
            this.network = network;

            this.mContext = mContext;

        }

        @Override
        public int getItemCount() {
            return stopList.size();
        }

        @Override
        public void onBindViewHolder(StopViewHolder stopViewHolder, int position) {

            // The stop is captured as final so the click and long-click listeners of this row act
            // on it.
            final Stop stop = stopList.get(position);

            stopViewHolder.stopName.setText(stop.getStopName());

            stopViewHolder.stopLineDirection.setText(line.getSensName());

            // The first row gets the start marker and the last row gets the end marker. In a
            // one-stop list, position 0 matches the first branch, so that row gets the start
            // marker.
            if(position == 0) {
                stopViewHolder.stopCircle.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.circle_stop_first));
            } else if(position == getItemCount() - 1) {
                stopViewHolder.stopCircle.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.circle_stop_last));
            } else {
                stopViewHolder.stopCircle.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.circle_stop));
            }

            // Tapping a row opens Schedules with the network, line and stop under the same keys
            // this activity receives.
            stopViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(mContext, Schedules.class);

                    intent.putExtra("city_network", network);
                    intent.putExtra("Line", line);
                    intent.putExtra("Stop", stop);

                    mContext.startActivity(intent);
                }
            });

            stopViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    String[] items;

                    // The menu's order matters, since the dialog's index picks the action: 0
                    // toggles the favourite, 1 opens schedules, and 2 shows the map only when the
                    // stop has coordinates.
                    if(stop.hasCoords()) {
                        Favori favori = new Favori(network, line, stop);

                        if(CityNetworks.isFavoris(mContext,favori)) {
                            items = new String[] {mContext.getResources().getString(R.string.remove_favoris), mContext.getResources().getString(R.string.open_schedule),  mContext.getResources().getString(R.string.display_on_map)};
                        } else {
                            items = new String[] {mContext.getResources().getString(R.string.add_to_favoris), mContext.getResources().getString(R.string.open_schedule),  mContext.getResources().getString(R.string.display_on_map)};
                        }
                    } else {

                        Favori favori = new Favori(network, line, stop);

                        if(CityNetworks.isFavoris(mContext,favori)) {
                            items = new String[] {mContext.getResources().getString(R.string.remove_favoris), mContext.getResources().getString(R.string.open_schedule)};
                        } else {
                            items = new String[] {mContext.getResources().getString(R.string.add_to_favoris), mContext.getResources().getString(R.string.open_schedule)};
                        }
                    }

                    // The dialog is titled with the stop name; setItems dismisses it and calls
                    // back with the tapped index.
                    builder.setTitle(stop.getStopName())
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:

                                    Favori favori = new Favori(network, line, stop);

                                    // Favourite state is checked again at tap time instead of
                                    // reusing the check made when the menu was built.
                                    if(CityNetworks.isFavoris(mContext,favori)) {
                                        CityNetworks.removeFavoris(mContext,favori);

                                        // The toast reads like "City, CODE - 12, Stop name"
                                        // followed by the removed or added message.
                                        Toast.makeText(mContext, network.getCity()+", "+network.getCode()+" - "+line.getLineCode()+", "+stop.getStopName()+" "+mContext.getResources().getString(R.string.removed_favoris),Toast.LENGTH_SHORT).show();
                                    } else {
                                        CityNetworks.registFavoris(mContext,favori);

                                        Toast.makeText(mContext, network.getCity()+", "+network.getCode()+" - "+line.getLineCode()+", "+stop.getStopName()+" "+mContext.getResources().getString(R.string.now_favoris),Toast.LENGTH_SHORT).show();
                                    }

                                    break;
                                case 1:

                                    Intent intent = new Intent(mContext, Schedules.class);

                                    intent.putExtra("city_network", network);
                                    intent.putExtra("Line", line);
                                    intent.putExtra("Stop", stop);

                                    mContext.startActivity(intent);

                                    break;
                                case 2:

                                    // The map is built from a list holding only this stop. It
                                    // replaces the activity's map field, so the switch button
                                    // shows this single-stop map until the next load.
                                    List<Stop> stopMap = new ArrayList<>();
                                    stopMap.add(stop);

                                    map = Map.newInstance(network, line, stopMap);

                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    fragmentManager.popBackStack();
                                    transaction.replace(R.id.container_stop, map);
                                    transaction.commit();
                                    // Sets the same icon the switch listener uses while the map is
                                    // showing, so the button then offers the way back to the list.
                                    switchView.setText(mContext.getResources().getStringArray(R.array.navigation_icon)[1]);

                                    break;
                                default:
                                    break;

                            }
                        }
                    }).show();
                    // Returning true consumes the long press, so the row's normal click does not
                    // also open Schedules.
                    return true;
                }
            });

        }

        @Override
        public StopViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

            // Each row is inflated from R.layout.stop against the parent without attaching it, as
            // RecyclerView requires.
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.stop, viewGroup, false);

            return new StopViewHolder(itemView);
        }

        /**
         * Caches a row's name, direction and marker views so binding does not look them up again.
         */
        public class StopViewHolder extends RecyclerView.ViewHolder {

            protected TextView stopName;

            protected TextView stopLineDirection;

            protected View stopCircle;

            public StopViewHolder(View v) {
                super(v);

                stopName =  (TextView) v.findViewById(R.id.stop_name);

                stopLineDirection =  (TextView) v.findViewById(R.id.stop_line_direction);

                stopCircle =  v.findViewById(R.id.stop_circle);
            }
        }
    }

    /**
     * stops is set once in onCreate, while map is replaced by each load and by the long-press map
     * action. All of these are shared with the inner classes.
     */
    private Stops stops;
    private Map map;
    private FragmentManager fragmentManager;

    private Button switchView;

    private Context mContext;
}
