/*
 * Lets the user pick a transit network before anything else. onCreate sets up the list, the error
 * panel and the title, then getNetworks fetches a JSON array from the server on a background
 * thread. onPostExecute turns each array entry into a Network and adds a placeholder entry
 * labelled with the select_network string. It sorts all the entries by city and hands them to a
 * NetworkAdapter. setLoading and error switch the screen between the progress bar, the list and
 * the error panel. A tap on the error panel restarts the whole fetch, and analytics tracking
 * follows the activity's start and stop.
 */
package fr.fenvara.tec.didactitiel;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import fr.fenvara.tec.R;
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

public class Didactitiel extends ActionBarActivity {

  private RecyclerView selectNetwork;
  private ProgressBar loading;
  private LinearLayout error;
  private TextView errorIcon;
  private TextView errorText;

  private List<Network> networks;

  private Context mContext;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.didactitiel);

    mContext = this;

    selectNetwork = (RecyclerView) findViewById(R.id.select_networks_didac);
    loading = (ProgressBar) findViewById(R.id.loading_networks_didac);
    error = (LinearLayout) findViewById(R.id.error_didac);
    errorIcon = (TextView) findViewById(R.id.error_icon_didac);
    errorText = (TextView) findViewById(R.id.error_text_didac);

    networks = new ArrayList<>();

    selectNetwork.setHasFixedSize(true);
    LinearLayoutManager llm = new LinearLayoutManager(mContext);
    llm.setOrientation(LinearLayoutManager.VERTICAL);
    selectNetwork.setLayoutManager(llm);

    // The icon font is set here, before the first getNetworks call, so the glyph string that
    // error() writes into this view is drawn with it.
    errorIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Material-Design-Iconic-Font.ttf"));

    setTitle(getResources().getString(R.string.before_all));

    // A tap on the error panel runs the whole fetch again, and onPreExecute hides the panel as
    // soon as it starts.
    error.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getNetworks();
      }
    });

    getNetworks();
  }

  /**
   * Obtention des réseaux de transports sur le serveur
   */
  public void getNetworks(){
    // If Utils.getDataType returns "0", no task is started and only the no-internet message is
    // shown. Any other value lets the request go ahead.
    if(!Utils.getDataType(mContext).equals("0")){
      AsyncTask<String, Void, String> getNetworks = new AsyncTask<String, Void, String>() {
        @Override
        protected void onPreExecute() {
          super.onPreExecute();
          setLoading(true);
          // The list is cleared on the main thread before each request, so a retry replaces the
          // previous entries instead of adding a second copy.
          networks.clear();
        }

        @Override
        protected String doInBackground(String... urls) {
          String returnValue = null;
          try {
            HttpURLConnection connection = Utils.getConnection(urls[0]);
            // Any status other than 200 leaves returnValue null, which onPostExecute reports the
            // same way as a connection failure.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
              returnValue = Utils.readFromStream(connection);
            }
          } catch (IOException e) {
            // null : l'erreur est affichée dans onPostExecute, sur le thread principal
          }
          return returnValue;
        }

        @Override
        protected void onPostExecute(String infos) {
          super.onPostExecute(infos);
          // This return comes before the try block, so the finally block does not run: no sort and
          // no adapter for a failed request.
          if (infos == null) {
            error(getResources().getString(R.string.error_server));
            return;
          }
          try {
            JSONArray citynetworks = new JSONArray(infos);

            // The placeholder is added once per successful response, ahead of the server entries,
            // and is then sorted along with them by its city string.
            networks.add(new Network("-42", "000aaaa0A0A0A0A0a", getResources().getString(R.string.select_network), "", "", ""));
            // Récupération de toutes les infos réseaux
            for (int i = 0; i < citynetworks.length(); i++){
              // Each entry must carry all six keys. getString throws on a missing one, and the
              // catch below then shows the exception text, while the finally block still sorts and
              // sets on the adapter the networks already added.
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
            error(e.toString());
          } finally {
            // Tri de la liste des réseaux par ordre alphabétique
            Collections.sort(networks, new Comparator<Network>() {
              @Override
              public int compare(Network o1, Network o2) {
                // String.compareTo compares UTF-16 code units, so the order is case-sensitive:
                // every uppercase letter sorts before every lowercase one.
                return o1.getCity().compareTo(o2.getCity());
              }
            });
            selectNetwork.setAdapter(new NetworkAdapter(networks, mContext));
            // Après une erreur, son message reste affiché à la place de la liste
            if (error.getVisibility() != View.VISIBLE) setLoading(false);
          }
        }
      }.execute("http://transit.example/applis/tec/citynetworks.php");
    } else {
      error(getResources().getString(R.string.error_nointernet));
    }
  }

  /**
   * True hides the error panel and the list behind the progress bar. False shows the list but
   * leaves the error panel as it is, which is why error() hides the list again afterwards.
   */
  public void setLoading(boolean value){
    if(value){
      error.setVisibility(View.GONE);
      loading.setVisibility(View.VISIBLE);
      selectNetwork.setVisibility(View.GONE);
    } else {
      loading.setVisibility(View.GONE);
      selectNetwork.setVisibility(View.VISIBLE);
    }
  }

  public void error(String text){
    // setLoading(false) runs first to drop the progress bar, and the list it has just shown is
    // hidden again below. The icon is always the no-internet glyph, whatever the text.
    setLoading(false);
    error.setVisibility(View.VISIBLE);
    selectNetwork.setVisibility(View.GONE);
    errorIcon.setText(getResources().getString(R.string.error_nointernet_icon));
    errorText.setText(text);
  }

  @Override
  public void onStart() {
    super.onStart();
    // activityStart here and activityStop in onStop are paired so that tracking covers only the
    // time the activity is visible.
    EasyTracker.getInstance(this).activityStart(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance(this).activityStop(this);
  }
}
