/*
 * Fetches the list of transport networks as JSON from a server, sorts it by city and shows it in a
 * vertical RecyclerView through NetworkAdapter. getNetworks runs an AsyncTask. onPreExecute shows
 * the spinner and empties the shared networks list, doInBackground reads the response off the main
 * thread, and onPostExecute parses it on the main thread. setLoading and error switch between the
 * spinner, the list and the error panel, and tapping the error panel runs getNetworks again.
 */
package fr.fenvara.tec.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import fr.fenvara.tec.R;
import fr.fenvara.tec.TransportsEnCommun;
import fr.fenvara.tec.adapters.NetworkAdapter;
import fr.fenvara.tec.objects.Network;
import fr.fenvara.tec.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment permettant la sélection du réseau
 */
public class Profile extends Fragment {
    private Context mContext;
    /**
     * Shared by the task's callbacks and the adapter; created once in onCreateView and emptied at
     * the start of each fetch.
     */
    private List<Network> networks;
    private RecyclerView selectNetwork;
    private ProgressBar loading;
    private TextView errorIcon;
    private TextView errorText;
    /**
     * Besides showing the message, its visibility is read in onPostExecute to tell whether a
     * failure was already reported.
     */
    private LinearLayout error;

    /**
     * @param sectionNumber Numéro du fragment
     * @return Instance du fragment
     */
    public static Profile newInstance(int sectionNumber) {
        Profile fragment = new Profile();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile, container, false);
        mContext = getActivity();

        selectNetwork = (RecyclerView) rootView.findViewById(R.id.select_network);
        loading = (ProgressBar) rootView.findViewById(R.id.loading_networks);

        error = (LinearLayout) rootView.findViewById(R.id.error_profile);
        errorIcon = (TextView) rootView.findViewById(R.id.error_icon_profile);
        errorText = (TextView) rootView.findViewById(R.id.error_text_profile);

        // Lets errorIcon render the icon string set in error as a glyph.
        errorIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Material-Design-Iconic-Font.ttf"));

        networks = new ArrayList<>();

        selectNetwork.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        selectNetwork.setLayoutManager(llm);
        
        // Tapping the error panel retries the whole fetch.
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNetworks();
            }
        });

        getNetworks();

        return rootView;
    }

    /**
     * Récupère la liste des réseaux
     */
    public void getNetworks() {
        if (!Utils.getDataType(mContext).equals("0")) {
            // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker
            // thread; the URL given to execute arrives as strings[0].
            new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Clearing here keeps a retry from appending a second copy of the networks to
                    // the list.
                    setLoading(true);
                    networks.clear();
                }

                @Override
                protected String doInBackground(String... strings) {
                    // Stays null for any status other than HTTP 200 or on IOException;
                    // onPostExecute turns null into the server error message.
                    String results = null;
                    try {
                        HttpURLConnection connection = Utils.getConnection(strings[0]);
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            results = Utils.readFromStream(connection);
                        }
                    } catch (IOException e) {
                        // L'erreur est affichée dans onPostExecute, sur le thread principal
                        results = null;
                    }
                    return results;
                }

                @Override
                protected void onPostExecute(String results) {
                    super.onPostExecute(results);
                    // Fragment quitté pendant le chargement : plus rien à afficher
                    if (!isAdded()) return;
                    if (results == null) {
                        error(getResources().getString(R.string.error_server));
                        return;
                    }
                    try {
                        // A body that is not a JSON array throws here and is reported through the
                        // catch below.
                        JSONArray citynetworks = new JSONArray(results);

                        // A placeholder entry whose name is the select-network prompt is added
                        // before the parsed networks and is sorted with them by its city field.
                        networks.add(new Network("-42", "000aaaa0A0A0A0A0a", getResources().getString(R.string.select_network), "", "", ""));

                        for (int i = 0; i < citynetworks.length(); i++) {
                            // Each element is turned back into a string and parsed again as an
                            // object. A missing key makes getString throw, which stops the loop at
                            // that element.
                            JSONObject citynetwork = new JSONObject(citynetworks.get(i).toString());
                            String id = citynetwork.getString("id");
                            String city = citynetwork.getString("ville");
                            String name = citynetwork.getString("network");
                            String map = citynetwork.getString("network_map");
                            String url = citynetwork.getString("base_url");
                            String code = citynetwork.getString("external_code");
                            Network network = new Network(id, city, name, map, url, code);

                            networks.add(network);
                        }
                    } catch (Exception e) {
                        // The exception's toString text, class name included, becomes the
                        // on-screen message.
                        error(e.toString());
                    } finally {
                        // The finally block also runs after a parse error, so entries read before
                        // the failure are still sorted and set on the adapter, which stays hidden
                        // behind the error. String.compareTo
                        // orders by UTF-16 code unit and is case-sensitive, e.g. "Zurich" sorts
                        // before "amiens".
                        Collections.sort(networks, new Comparator<Network>() {
                            @Override
                            public int compare(Network o1, Network o2) {
                                return o1.getCity().compareTo(o2.getCity());
                            }
                        });
                        // A new adapter is built on every fetch over the same list.
                        selectNetwork.setAdapter(new NetworkAdapter(networks, mContext));
                        // setLoading(false) would make the list visible again, so it is skipped
                        // once error has shown the panel. After a parse failure, for instance,
                        // error has already hidden the spinner and shown the panel.
                        if (error.getVisibility() != View.VISIBLE) setLoading(false);
                    }
                }
            }.execute("https://networks.example/applis/tec/citynetworks.php");
        } else {
            // Offline path: no task is started and the list and adapter stay as they were.
            error(getResources().getString(R.string.error_nointernet));
        }
    }

    /**
     * @param status Affiche le chargement si vrai, la liste des réseaux sinon
     */
    public void setLoading(boolean status) {
        // Showing the spinner also hides the error panel, but hiding the spinner leaves that panel
        // alone, and error relies on this.
        if (status) {
            error.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            selectNetwork.setVisibility(View.GONE);
        } else {
            loading.setVisibility(View.GONE);
            selectNetwork.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Quand le fragment est chargé, si une erreur intervient :
     * - Le "chargement" s'arrête
     * - la liste des réseaux n'est pas affichée
     * - l'erreur est affichée à l'écran
     *
     * @param message Message d'erreur
     */
    public void error(String message) {
        // setLoading(false) makes the list visible, so the list has to be hidden after this call,
        // not before.
        setLoading(false);
        error.setVisibility(View.VISIBLE);
        selectNetwork.setVisibility(View.GONE);

        // The same icon is used for every error, whatever the message.
        errorIcon.setText(getResources().getString(R.string.error_nointernet_icon));
        errorText.setText(message);
    }

    /* (non-Javadoc)
     * @see Fragment#onAttach(Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        // The host activity must be TransportsEnCommun or the cast throws ClassCastException; the
        // section number comes from newInstance.
        super.onAttach(activity);
        ((TransportsEnCommun) activity).onSectionAttached(getArguments().getInt("section_number"));
    }

    /* (non-Javadoc)
     * @see Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop; mContext is set in onCreateView, which runs before
        // onStart.
        EasyTracker.getInstance(mContext).activityStart(getActivity());
    }

    /* (non-Javadoc)
     * @see Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(mContext).activityStop(getActivity());
    }
}
