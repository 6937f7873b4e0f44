/*
 * Shows the user's saved favourite stops with their next departures. getFavoris reads the
 * favourites from CityNetworks with a per-profile flag taken from the prefProfileFav preference.
 * An AsyncTask then requests one departure board per favourite from that favourite's network base
 * URL. The XML answers are parsed on the main thread into one line of up to five upcoming times
 * per favourite. These lines are stored in schedulesTime at the same index as in favoriList, and
 * FavoriAdapter binds the two lists together. A load runs on resume, on a swipe, on a tap on the
 * error panel, and after a favourite is added or removed from the long-press dialog.
 */
package fr.fenvara.tec.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import fr.fenvara.tec.R;
import fr.fenvara.tec.TransportsEnCommun;
import fr.fenvara.tec.activities.AddFavori;
import fr.fenvara.tec.activities.Schedules;
import fr.fenvara.tec.objects.Favori;
import fr.fenvara.tec.objects.Line;
import fr.fenvara.tec.objects.Network;
import fr.fenvara.tec.objects.Stop;
import fr.fenvara.tec.utils.CityNetworks;
import fr.fenvara.tec.utils.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Favoris extends Fragment {
  /**
   * Argument key for the section number, which newInstance stores and onAttach passes to the host
   * activity.
   */
  private static final String ARG_SECTION_NUMBER = "section_number";

  private SwipeRefreshLayout swipe;
  private Context mContext;
  private RecyclerView selectFavoris;
  private Button addFavoris;
  private LinearLayout error;
  private TextView errorIcon;
  private TextView errorText;

  /**
   * Replaced on each getFavoris call. schedulesTime is rebuilt to match it index for index, and
   * the adapter reads both lists by the same position.
   */
  private List<Favori> favoriList = new ArrayList<>();
  private List<String> schedulesTime = new ArrayList<>();

  /**
   * The section number travels in the arguments, so onAttach can read it back after the fragment
   * is recreated.
   */
  public static Favoris newInstance(int sectionNumber) {
    Favoris fragment = new Favoris();
    Bundle args = new Bundle();
    args.putInt(ARG_SECTION_NUMBER, sectionNumber);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.favoris, container, false);

    // mContext is set here and is also used by onStart, which the fragment lifecycle always runs
    // after onCreateView.
    mContext = this.getActivity();

    addFavoris = (Button) rootView.findViewById(R.id.fab_favoris);
    selectFavoris = (RecyclerView) rootView.findViewById(R.id.select_favoris);
    swipe = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_favoris);
    error = (LinearLayout) rootView.findViewById(R.id.error_favoris);
    errorIcon = (TextView) rootView.findViewById(R.id.error_icon_favoris);
    errorText = (TextView) rootView.findViewById(R.id.error_text_favoris);

    selectFavoris.setHasFixedSize(true);
    LinearLayoutManager llm = new LinearLayoutManager(mContext);
    llm.setOrientation(LinearLayoutManager.VERTICAL);
 		selectFavoris.setLayoutManager(llm);

    errorIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Material-Design-Iconic-Font.ttf"));

    swipe.setColorSchemeColors(getResources().getColor(R.color.primary), getResources().getColor(R.color.primary_dark));

    swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
                getFavoris();
            }
        });

        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The load is posted to the swipe view's queue rather than called inside the click
                // handler, so it runs on the UI thread after the current event.
                swipe.post(new Runnable() {
                    @Override
                    public void run() {
                        getFavoris();
                    }
                });
            }
        });

        // No list update is made here. The new favourite shows up when this fragment resumes,
        // because onResume reloads.
        addFavoris.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddFavori.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    public void getFavoris(){
        // Préférence de l'utilisateur ici
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // When the preference has never been set, the per-profile mode (true) is used.
        final boolean perProfile = sharedPreferences.getBoolean("prefProfileFav", true);

        // The list is read synchronously before any check, so the field is replaced even when the
        // no-favourite or offline branch is taken.
        favoriList = CityNetworks.getFavoris(mContext, perProfile);

        // The no-favourite message takes priority over the connection check. The connection is
        // only checked when there is something to load.
        if(CityNetworks.hadFavoris(mContext, perProfile)){
            if(!Utils.getDataType(mContext).equals("0")){
                AsyncTask<List<Favori>, Void, List<String>> getFavoris = new AsyncTask<List<Favori>, Void, List<String>>() {
                @Override
                protected void onPreExecute() {
                super.onPreExecute();
                // Turns on the swipe indicator and hides the list, the add button and the error
                // panel until the result arrives.
                setLoading(true);
                }

                @Override
                protected List<String> doInBackground(List<Favori>... favoris) {
                List<String> returnValue = new ArrayList<>();
                try {
                for(int i = 0; i < favoris[0].size(); i++){
                    Favori favori = favoris[0].get(i);
                    Network network = favori.getNetwork();
                    Line line = favori.getLine();
                    Stop stop = favori.getStop();

                    // The path is appended straight to the network's base URL, so that URL must
                    // end with a slash. Both the date and today parameters receive today's date
                    // from Utils.getDate, and DateChangeTime is fixed.
                    String url = network.getUrl() + ("cgi-bin/gwnavitia.dll/API?Action=DepartureBoard&LineIdx=%LINEIDX&Sens=%SENS" +
                                 "&StopAreaIdx=%STOPAREAIDX&Date=%DATE&DateChangeTime=04|00&VPatternSetIdx=-1&today=%TODAY")
                              .replaceAll("%LINEIDX", line.getLineIdx())
                              .replaceAll("%SENS", line.getSensId() + "")
                              .replaceAll("%STOPAREAIDX", stop.getStopIdx())
                              .replaceAll("%DATE", Utils.getDate(System.currentTimeMillis()))
                              .replaceAll("%TODAY", Utils.getDate(System.currentTimeMillis()));

                    HttpURLConnection connection = Utils.getConnection(url);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        returnValue.add(Utils.readFromStream(connection));
                    } else {
                        // One non-200 answer discards the answers already received and stops the
                        // loop, so the whole load reports a server error instead of a partial
                        // list.
                        returnValue = null;
                        break;
                    }
                }
                            } catch (IOException e) {
                              // null : l'erreur est affichée dans onPostExecute, sur le thread principal
                              returnValue = null;
                            }
                            return returnValue;
                          }

                          @Override
                          protected void onPostExecute(List<String> xmlContent) {
                            super.onPostExecute(xmlContent);
                            // Fragment quitté pendant le chargement : plus rien à afficher
                            if (!isAdded()) return;
                            if (xmlContent == null) {
                              error(getResources().getString(R.string.error_nointernet_icon), getResources().getString(R.string.error_server));
                              return;
                            }
                            // Un chargement lancé pendant un autre : seul le dernier arrivé remplit la liste
                            schedulesTime.clear();
                            // Lecture des prochains passages de chaque favori
                            try {
                              for(int i = 0; i < xmlContent.size(); i++){
                                // A new parser is built for each answer, with entity reference
                                // expansion turned off before parsing.
                                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                factory.setExpandEntityReferences(false);
                                final DocumentBuilder builder = factory.newDocumentBuilder();
                                final InputSource is = new InputSource(new StringReader(xmlContent.get(i)));

                                Document doc = builder.parse(is);
                                doc.getDocumentElement().normalize();

                                // find all Stop elements under root
                                NodeList scheduleList = doc.getElementsByTagName("Stop");

                                String stopSchedule = "";
                                // p counts the departures kept for this answer.
                                int p = 0;

                                for (int j = 0; j < scheduleList.getLength(); j++) {
                                  Node schedules = scheduleList.item(j);
                                  if (schedules.getNodeType() == Node.ELEMENT_NODE) {
                                    Element schedule = (Element) schedules;
                                    // TotalSeconds is read as an offset from the start of today:
                                    // the Utils.getDate string is parsed with the yyyy|MM|dd
                                    // pattern to local midnight in milliseconds, then seconds ×
                                    // 1000 is added. For example, 30600 gives midnight +
                                    // 30,600,000 ms, which is 08:30.
                                    long elapsedTime = Long.parseLong(schedule.getElementsByTagName("TotalSeconds").item(0).getTextContent())*1000l + new SimpleDateFormat("yyyy|MM|dd").parse(Utils.getDate(System.currentTimeMillis())).getTime();
                                    // Keeps at most five departures and skips any that are more
                                    // than 180,000 ms (three minutes) in the past. At 08:32, a
                                    // departure at 08:30 is still listed, but one at 08:28 is not.
                                    if(p < 5 && elapsedTime >= (System.currentTimeMillis()-180000)){
                                      // Times are separated by two tabs, with a trailing pair
                                      // after the last one.
                                      stopSchedule += Utils.getTimeFav(elapsedTime) + "\t\t";
                                      p++;
                                    }
                                  }
                                }
                                // A stop with nothing left to show gets the error_noway text, so
                                // exactly one entry is added per answer and schedulesTime stays
                                // aligned with favoriList.
                                if(stopSchedule.equals("")){
                                  stopSchedule = getResources().getString(R.string.error_noway);
                                }
                                schedulesTime.add(stopSchedule);
                              }
                            } catch(Exception e){
                              // The exception text is shown, and because the error panel is now
                              // visible, the finally block below leaves the adapter unchanged.
                              error(getResources().getString(R.string.error_nointernet_icon), e.toString());
                            } finally {
                              // Après une erreur, son message reste affiché à la place de la liste
                              if (error.getVisibility() != View.VISIBLE) {
                                // The adapter gets the favoriList field as it stands when this
                                // result arrives, along with the perProfile value captured for
                                // this load.
                                selectFavoris.setAdapter(new FavoriAdapter(favoriList, mContext, perProfile));
                                setLoading(false);
                              }
                            }
                          }
                    }.execute(favoriList);
        } else {
            // Favourites exist but Utils.getDataType returned "0", so no request is made.
            error(getResources().getString(R.string.error_nointernet_icon), getResources().getString(R.string.error_nointernet));
        }
      } else {
          error(getResources().getString(R.string.no_fav_icon), getResources().getString(R.string.no_fav_text));
      }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  ((TransportsEnCommun) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
  }

  @Override
  public void onStart() {
    super.onStart();
    // mContext is already set because onCreateView runs before onStart.
    EasyTracker.getInstance(mContext).activityStart(getActivity());
  }

  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance(mContext).activityStop(getActivity());
  }

  public void setLoading(boolean value){
    // The swipe indicator follows the loading flag in both directions. False shows the list and
    // the add button but leaves the error panel as it is.
    swipe.setRefreshing(value);
    if(value){
        error.setVisibility(View.GONE);
        selectFavoris.setVisibility(View.GONE);
        addFavoris.setVisibility(View.GONE);
    } else {
        selectFavoris.setVisibility(View.VISIBLE);
        addFavoris.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onResume() {
      super.onResume();
      // Posting through the swipe view makes the load run on the UI thread after onResume returns,
      // rather than inside it.
      swipe.post(new Runnable() {
          @Override
          public void run() {
              getFavoris();
          }
      });
  }

  public void error(String icon, String text){
    // setLoading(false) runs first, and the list it has just shown is hidden again. The add button
    // stays visible, so a favourite can be added from the empty state.
    setLoading(false);
    error.setVisibility(View.VISIBLE);
    selectFavoris.setVisibility(View.GONE);
    errorIcon.setText(icon);
    errorText.setText(text);
  }

  /**
  * Adapteur pour la RecyclerView contenant les favoris
  */
  public class FavoriAdapter extends RecyclerView.Adapter<FavoriAdapter.FavoriViewHolder> {
    /**
     * getItemCount uses this list, while onBindViewHolder also reads the fragment's schedulesTime
     * at the same position, so that list must have at least as many entries.
     */
    private List<Favori> favoriList;
    private boolean perProfile;
    private Context mContext;

    public class FavoriViewHolder extends RecyclerView.ViewHolder {
      protected TextView stopNameFavoris;
      protected TextView stopDirectionFavoris;
      protected TextView stopSchedulesFavoris;

      public FavoriViewHolder(View v) {
        super(v);
        stopNameFavoris = (TextView) v.findViewById(R.id.stop_name_favoris);
        stopDirectionFavoris = (TextView) v.findViewById(R.id.stop_direction_favoris);
        stopSchedulesFavoris = (TextView) v.findViewById(R.id.stop_schedules_favoris);
      }
   }

    public FavoriAdapter(List<Favori> favoriList, Context mContext, boolean perProfile) {
      this.favoriList = favoriList;
      this.mContext = mContext;
      this.perProfile = perProfile;
    }


    @Override
    public int getItemCount() {
      return favoriList.size();
    }

    @Override
    public void onBindViewHolder(FavoriViewHolder favoriViewHolder, int i) {
      // The favourite's network, line and stop are captured as final locals so the click listeners
      // below can pass them on.
      final Favori favori = favoriList.get(i);
      final Network network = favori.getNetwork();
      final Line line = favori.getLine();
      final Stop stop = favori.getStop();

      String t;
      // In per-profile mode, the title is just line code and stop name. Otherwise it is prefixed
      // with city and network name, for example "City, Net - 12 : Stop".
      if(perProfile){
        t = line.getLineCode() + " : " + stop.getStopName();
      }else {
          t = network.getCity() + ", " + network.getName() + " - " + line.getLineCode() + " : " + stop.getStopName();
      }
      final String title = t;

      favoriViewHolder.stopNameFavoris.setText(title);
      favoriViewHolder.stopDirectionFavoris.setText(line.getSensName());
      // Relies on schedulesTime having been filled in favoriList order for the same load.
      favoriViewHolder.stopSchedulesFavoris.setText(schedulesTime.get(i));

      favoriViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Opens the timetable for this stop with the network, line and stop under the keys
          // city_network, Line and Stop.
          Intent intent = new Intent(mContext, Schedules.class);
          intent.putExtra("city_network", network);
          intent.putExtra("Line", line);
          intent.putExtra("Stop", stop);
          mContext.startActivity(intent);
        }
     });

      favoriViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener(){
        @Override
        public boolean onLongClick(View v) {
          AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
          String[] content;
          // The first dialog item's label depends on whether the favourite is currently
          // registered, and the same check is repeated when the item is chosen.
          if(CityNetworks.isFavoris(mContext, favori)){
              content = new String[]{mContext.getResources().getString(R.string.remove_favoris), mContext.getResources().getString(R.string.open_schedule)};
          } else {
              content = new String[]{mContext.getResources().getString(R.string.add_to_favoris), mContext.getResources().getString(R.string.open_schedule)};
          }

          builder.setTitle(title).setItems(content, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
              switch(index){
                case 0:
                  // Toggles the favourite's stored state. The reload below then rebuilds the list
                  // from CityNetworks.
                  if(CityNetworks.isFavoris(mContext, favori)){
                    CityNetworks.removeFavoris(mContext, favori);
                  } else {
                    CityNetworks.registFavoris(mContext, favori);
                  }
                    // The reload is posted to the swipe view so that it runs after the dialog's
                    // click handler returns.
                    swipe.post(new Runnable() {
                        @Override
                        public void run() {
                            getFavoris();
                        }
                    });
                  break;
                case 1:
                  // The same navigation as a plain tap on the row.
                  Intent intent = new Intent(mContext, Schedules.class);
                  intent.putExtra("city_network", network);
                  intent.putExtra("Line", line);
                  intent.putExtra("Stop", stop);
                  mContext.startActivity(intent);
                  break;
              }
            }
          }).show();
          return true;
        }
      });
    }

    @Override
    public FavoriViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      // Inflated with the parent for layout parameters but not attached, since the RecyclerView
      // attaches the view itself.
      View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.favori, viewGroup, false);

      return new FavoriViewHolder(itemView);
    }
  }
}
