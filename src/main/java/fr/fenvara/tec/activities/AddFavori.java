/*
 * Lets the user pick a network, a line, a direction and a stop, then saves that combination as a
 * favourite and closes. Each choice triggers the next download. getNetworks fetches a JSON list,
 * and a network selection runs getLines against that network's XML API. A direction selection runs
 * getStop, and a stop selection arms the add button. The three lists and the selected network,
 * line and stop are fields shared by the tasks and listeners, so each step reads what the previous
 * one stored. setLoading hides the form while a request runs and reveals spinners stage by stage;
 * error replaces the form with a message that restarts from the networks when tapped.
 */
package fr.fenvara.tec.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fr.fenvara.tec.R;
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
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AddFavori extends ActionBarActivity {

    /**
     * Always this activity; kept so the anonymous tasks and listeners can pass it as a Context
     * without qualifying this.
     */
    private Context mContext;

    /**
     * Backing lists for the network, line and stop spinners; each task clears its list in
     * onPreExecute and refills it before setting the adapter.
     */
    private List<Network> networks = new ArrayList<Network>();
    private List<Line> lines = new ArrayList<Line>();
    private List<Stop> stops = new ArrayList<Stop>();

    /**
     * Current selections, written by the spinner listeners and read when building the request URLs
     * and the Favori on add.
     */
    private Network network;
    private Line line;
    private Stop stop;

    //éléments de la vue
    private ScrollView content;
    private Spinner selectNetwork;
    private Spinner selectLine;
    private Spinner selectDirection;
    private Spinner selectStop;

    //erreur
    private LinearLayout error;
    private TextView errorIcon;
    private TextView errorText;

    private Button add;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.addfavori);

        //contexte
        mContext = this;

        //récupération éléments vue
        content = (ScrollView) findViewById(R.id.addfav_sv);
        // The four spinners sit inside content; setLoading only ever shows them, so once revealed
        // they stay visible across later loads while content as a whole is hidden.
        selectNetwork = (Spinner) findViewById(R.id.addfav_selectnetwork_spinner);
        selectLine = (Spinner) findViewById(R.id.addfav_selectline_spinner);
        selectDirection = (Spinner) findViewById(R.id.addfav_selectdirection_spinner);
        selectStop = (Spinner) findViewById(R.id.addfav_selectstop_spinner);
        add = (Button) findViewById(R.id.addfav_add);

        // error and content take turns: error hides content, and each task reveals content only
        // while the error panel is not visible.
        error = (LinearLayout) findViewById(R.id.error_addfav);
        errorIcon = (TextView) findViewById(R.id.error_icon_addfav);
        errorText = (TextView) findViewById(R.id.error_text_addfav);

        //font erreur
        errorIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Material-Design-Iconic-Font.ttf"));
        // Tapping the error panel retries from the first step, since every later step needs the
        // network list and a selected network.
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getNetworks();
            }
        });

        //action bar
        setAB();

        //récupération des items
        getNetworks();
    }

    /**
     * Fetches the network list, drops the user's own network from it, sorts the rest by city and
     * shows the user's network first in the network spinner. A data type of "0" skips the request
     * and shows the no-internet message instead.
     */
    public void getNetworks() {
        if (!Utils.getDataType(mContext).equals("0")) {
            new AsyncTask<String, Void, String>() {
                // The user's own network, held by the task so that finally can put it at the head
                // of the list even when parsing stopped early.
                private Network current;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The stage argument is not read while loading; this hides the error, the form
                    // and the add button.
                    setLoading(true, 0);

                    if (!networks.isEmpty()) networks.clear();
                }

                @Override
                protected String doInBackground(String... uri) {
                    String response = null;

                    try {
                        // Runs off the UI thread; error can be called here because it posts its
                        // work to the UI thread.
                        HttpURLConnection urlConnection = Utils.getConnection(uri[0]);
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            response = Utils.readFromStream(urlConnection);
                        } else {
                            error(getResources().getString(R.string.error_server));
                        }
                    } catch (IOException e) {
                        error(getResources().getString(R.string.error_server));
                    }
                    // null tells onPostExecute that error has already been shown; the body of a
                    // non-OK response is not read.
                    return response;
                }

                @Override
                protected void onPostExecute(final String infos) {
                    super.onPostExecute(infos);
                    // null : doInBackground a déjà affiché l'erreur
                    if (infos == null) return;

                    try {
                        // The user's network is read first, so that a failed parse leaves no null
                        // entry. Any failure while parsing lands in the catch, whose message then
                        // stays in place of the spinners.
                        current = CityNetworks.getProfile(mContext);
                        JSONArray citynetworks = new JSONArray(infos);

                        for (int i = 0; i < citynetworks.length(); i++) {
                            // Each array element is turned back into text and parsed again as an
                            // object; any missing key below throws a JSONException into the catch,
                            // keeping the networks read so far.
                            JSONObject citynetwork = new JSONObject(citynetworks.get(i).toString());

                            String id = citynetwork.getString("id");

                            // The user's network is skipped here because finally adds it at the
                            // top; without this it would appear twice.
                            if (!id.equals(current.getId())) {
                                String city = citynetwork.getString("ville");
                                String network = citynetwork.getString("network");
                                String map = citynetwork.getString("network_map");
                                String baseurl = citynetwork.getString("base_url");
                                String code = citynetwork.getString("external_code");

                                networks.add(new Network(id, city, network, map, baseurl, code));
                            }
                        }
                    } catch (Exception e) {
                        // Called on the UI thread, so runOnUiThread in error runs at once and the
                        // visibility check at the end of finally already sees the error panel.
                        error(e.toString());
                    } finally {
                        //on trie par ordre alphabétique
                        Collections.sort(networks, new Comparator<Network>() {
                            @Override
                            public int compare(Network lhs, Network rhs) {
                                return lhs.getCity().compareTo(rhs.getCity());
                            }
                        });

                        // Example: with the user's network in city M and others in Z and A, the
                        // spinner lists M, A, Z.
                        List<Network> currentnetworks = new ArrayList<Network>();

                        //on ajoute l'agglomération de l'utilisateur en haut
                        currentnetworks.add(current);
                        for (int i = 0; i < networks.size(); i++) {
                            currentnetworks.add(networks.get(i));
                        }

                        // The field is replaced, and the listener below reads the field at
                        // selection time, so position i indexes the same list the adapter shows.
                        networks =currentnetworks;

                        //remplissage
                        selectNetwork.setAdapter(new ArrayAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, networks));
                        selectNetwork.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                //on récupère la network sélectionnée
                                network = networks.get(i);
                                // Each network selection reloads the lines from that network's own
                                // server.
                                getLines();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                        // Stage 1 reveals the network spinner, unless an error is shown.
                        if (error.getVisibility() != View.VISIBLE) setLoading(false, 1);
                    }
                }
            }.execute(new String[]{"http://tec-networks.example/applis/tec/citynetworks.php"});
        } else {
            // Shown without any request; tapping it calls getNetworks, which checks the data type
            // again.
            error(getResources().getString(R.string.error_nointernet));
        }
    }

    /**
     * Downloads the XML line list of the selected network and fills the line spinner; choosing a
     * line fills the direction spinner, and choosing a direction stores it on the line and runs
     * getStop. Requires network to be set, as the URL is built from it.
     */
    public void getLines() {
        if (!Utils.getDataType(mContext).equals("0")) {
            new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Hides the whole form while the lines load, including the network spinner
                    // already revealed.
                    setLoading(true, 1);

                    if (!lines.isEmpty()) lines.clear();
                }

                @Override
                protected String doInBackground(String... uri) {
                    String response = null;

                    try {
                        HttpURLConnection urlConnection = Utils.getConnection(uri[0]);
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            response = Utils.readFromStream(urlConnection);
                        } else {
                            error(getResources().getString(R.string.error_server));
                        }
                    } catch (IOException e) {
                        error(getResources().getString(R.string.error_server));
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(final String infos) {
                    super.onPostExecute(infos);
                    // null : doInBackground a déjà affiché l'erreur
                    if (infos == null) return;

                    try {
                        //parser
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        // Entity references stay as reference nodes instead of being replaced by
                        // their text.
                        factory.setExpandEntityReferences(false);
                        DocumentBuilder builder = factory.newDocumentBuilder();

                        InputSource is = new InputSource(new StringReader(infos));
                        Document doc = builder.parse(is);

                        // Merges adjacent text nodes, so text content is read as single nodes.
                        doc.getDocumentElement().normalize();

                        // Matches Line elements at any depth, in document order.
                        NodeList node = doc.getElementsByTagName("Line");

                        //remplissage
                        for (int i = 0; i < node.getLength(); i++) {
                            Node n = node.item(i);

                            if (n.getNodeType() == Node.ELEMENT_NODE) {
                                Element line = (Element) n;

                                // Entries without a LineCode are skipped and never reach the
                                // spinner.
                                if (!line.getAttribute("LineCode").isEmpty()) {
                                    String linecode = line.getAttribute("LineCode");
                                    String linename = line.getAttribute("LineName");
                                    String lineidx = line.getAttribute("LineIdx");
                                    // Each Line is expected to have a Forward and a Backward
                                    // child. If one is absent, this throws and ends the loop, and
                                    // the error is shown instead of the spinners.
                                    String forward = ((Element) line.getElementsByTagName("Forward").item(0)).getAttribute("ForwardName");
                                    String backward = ((Element) line.getElementsByTagName("Backward").item(0)).getAttribute("BackwardName");

                                    Line lineDatas;

                                    // An empty BackwardName marks a one-way line, built with the
                                    // four-argument constructor; the direction spinner then offers
                                    // only the forward name.
                                    if (backward.equals("")) {
                                        lineDatas = new Line(linecode, linename, lineidx, forward);
                                    } else {
                                        lineDatas = new Line(linecode, linename, lineidx, forward, backward);
                                    }

                                    lines.add(lineDatas);
                                }
                            }
                        }
                    } catch (Exception e) {
                        error(e.toString());
                    } finally {
                        //remplissage
                        selectLine.setAdapter(new ArrayAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, lines));
                        selectLine.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                //on récupère la line sélectionnée
                                line = lines.get(i);

                                // Order matters: position 0 is always the forward name and
                                // position 1 the backward one, which the direction listener relies
                                // on.
                                ArrayList<String> sens = new ArrayList<String>();
                                sens.add(line.getForward());
                                if (!line.getBackward().equals("")) sens.add(line.getBackward());

                                selectDirection.setAdapter(new ArrayAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, sens));
                                selectDirection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        //on stocke le sens
                                        if (line.getBackward().equals("")) {
                                            line.setSensId("1");
                                            line.setSensName(line.getForward());
                                        } else {
                                            String sensId;
                                            String sensName;

                                            // Example: on a two-way line, picking position 1
                                            // stores "-1" and the backward name, which getStop
                                            // later uses to reverse the stops.
                                            if (i == 0) {
                                                sensId = "1";
                                                sensName = line.getForward();
                                            } else {
                                                sensId = "-1";
                                                sensName = line.getBackward();
                                            }

                                            line.setSensId(sensId);
                                            line.setSensName(sensName);
                                        }

                                        // Every direction choice reloads the stops, since their
                                        // order depends on the direction.
                                        getStop();
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                    }
                                });
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                        // Stage 2 reveals the line and direction spinners, unless an error is shown.
                        if (error.getVisibility() != View.VISIBLE) setLoading(false, 2);
                    }
                }
            }.execute(new String[]{network.getUrl() + "cgi-bin/gwNavitia.dll/API?Action=LineList&NetworkExternalCode=" + network.getCode()});
        } else {
            error(getResources().getString(R.string.error_nointernet));
        }
    }

    /**
     * Downloads the stop areas of the selected line and fills the stop spinner, reversed for
     * direction "-1"; choosing a stop arms the add button. Requires line with a direction set,
     * since both the URL and the ordering read it.
     */
    public void getStop() {
        if (!Utils.getDataType(mContext).equals("0")) {
            new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Hides the form and the add button while the new stop list loads.
                    setLoading(true, 2);

                    if (!stops.isEmpty()) stops.clear();
                }

                @Override
                protected String doInBackground(String... uri) {
                    String response = null;

                    try {
                        HttpURLConnection urlConnection = Utils.getConnection(uri[0]);
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            response = Utils.readFromStream(urlConnection);
                        } else {
                            error(getResources().getString(R.string.error_server));
                        }
                    } catch (IOException e) {
                        error(getResources().getString(R.string.error_server));
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(final String infos) {
                    super.onPostExecute(infos);
                    // null : doInBackground a déjà affiché l'erreur
                    if (infos == null) return;

                    try {
                        //parser
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        factory.setExpandEntityReferences(false);
                        DocumentBuilder builder = factory.newDocumentBuilder();

                        InputSource is = new InputSource(new StringReader(infos));
                        Document doc = builder.parse(is);

                        doc.getDocumentElement().normalize();

                        // Matches StopArea elements at any depth; their order in the response is
                        // treated as the forward order of the line.
                        NodeList node = doc.getElementsByTagName("StopArea");

                        //remplissage
                        for (int i = 0; i < node.getLength(); i++) {
                            Node n = node.item(i);

                            if (n.getNodeType() == Node.ELEMENT_NODE) {
                                Element stop = (Element) n;
                                // Stops without a name are skipped.
                                if (!stop.getAttribute("StopAreaName").isEmpty()) {
                                    String stopidx = stop.getAttribute("StopAreaIdx");
                                    String stopname = stop.getAttribute("StopAreaName");

                                    Stop stopDatas;

                                    // Coordinates are optional: without CoordX the two-argument
                                    // constructor is used; when CoordX exists, CoordY is read too,
                                    // and its absence throws into the catch.
                                    if (stop.getElementsByTagName("CoordX").getLength() == 0) {
                                        stopDatas = new Stop(stopidx, stopname);
                                    } else {
                                        String coordx = stop.getElementsByTagName("CoordX").item(0).getTextContent();
                                        String coordy = stop.getElementsByTagName("CoordY").item(0).getTextContent();

                                        stopDatas = new Stop(stopidx, stopname, coordx, coordy);
                                    }

                                    stops.add(stopDatas);
                                }
                            }
                        }
                    } catch (Exception e) {
                        error(e.toString());
                    } finally {
                        //si c'est retour, on inverse le sens
                        if (Integer.parseInt(line.getSensId()) == -1) Collections.reverse(stops);

                        //remplissage
                        selectStop.setAdapter(new ArrayAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, stops));
                        selectStop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                //on récupère l'arrêt
                                stop = stops.get(i);

                                // The listener is replaced on each stop choice; it reads the
                                // network, line and stop fields when clicked, not when created.
                                add.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Favori fav = new Favori(network, line, stop);

                                        // A duplicate is refused with a short toast naming city,
                                        // network code, line code and stop, and the screen stays
                                        // open.
                                        if (CityNetworks.isFavoris(mContext, fav)) {
                                            Toast.makeText(mContext, network.getCity() + ", " + network.getCode() + " - " + line.getLineCode() + ", " + stop.getStopName() + " " + mContext.getResources().getString(R.string.already_favoris), Toast.LENGTH_SHORT).show();
                                        } else {
                                            //on l'ajoute en favori et on sort de l'activity
                                            CityNetworks.registFavoris(mContext, fav);
                                            finish();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                        // Without a stop, the add button stays hidden: its listener holds an earlier stop.
                        if (error.getVisibility() != View.VISIBLE) setLoading(false, stops.isEmpty() ? 2 : 3);
                    }
                }
            }.execute(new String[]{network.getUrl() + "cgi-bin/gwnavitia.dll/API?Action=LineStopAreaList&LineIdx=%LINEIDX".replaceAll("%LINEIDX", line.getLineIdx())});
        } else {
            error(getResources().getString(R.string.error_nointernet));
        }
    }

    /**
     * Loading (b true) hides the error, the form and the add button without reading s. Otherwise
     * it shows the form and reveals parts up to stage s: 1 the network spinner, 2 also the line
     * and direction spinners, 3 also the stop spinner and add button. Example: setLoading(false,
     * 2) shows three spinners and leaves the stop spinner and button as they were.
     */
    public void setLoading(boolean b, int s) {
        if (b) {
            error.setVisibility(View.GONE);
            content.setVisibility(View.GONE);
            add.setVisibility(View.GONE);
        } else {
            content.setVisibility(View.VISIBLE);
            if (s > 0) selectNetwork.setVisibility(View.VISIBLE);
            if (s > 1) {
                selectLine.setVisibility(View.VISIBLE);
                selectDirection.setVisibility(View.VISIBLE);
            }
            if (s > 2) {
                selectStop.setVisibility(View.VISIBLE);
                add.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows message s in place of the form; the icon is always the no-internet glyph, whatever the
     * cause.
     */
    public void error(final String s) {
        //peut être appelé depuis un thread d'arrière-plan : on repasse sur le thread UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stage 0 only makes content visible, which the next lines hide again; the
                // spinners keep their current visibility.
                setLoading(false, 0);

                error.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);

                errorIcon.setText(getResources().getString(R.string.error_nointernet_icon));
                errorText.setText(s);
            }
        });
    }

    /**
     * Shows the up arrow and title; onOptionsItemSelected handles the arrow.
     */
    public void setAB() {
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionbar;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                actionbar = true;
                break;
            default:
                actionbar = super.onOptionsItemSelected(item);
        }
        return actionbar;
    }
}
