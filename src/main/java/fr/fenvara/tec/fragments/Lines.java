/*
 * Loads the lines of one transport network from a web service, parses the XML reply into Line
 * objects and lists them in a RecyclerView through LineAdapter, or shows an error panel instead.
 * onCreateView binds the views and wires pull-to-refresh and taps on the error panel to getLines,
 * and onResume starts a load each time the fragment resumes. getLines downloads off the main
 * thread, then parses on the main thread into the shared linesDatas list. setLoading and error
 * switch between the spinner, the list and the error panel.
 */
package fr.fenvara.tec.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import fr.fenvara.tec.R;
import fr.fenvara.tec.TransportsEnCommun;
import fr.fenvara.tec.adapters.LineAdapter;
import fr.fenvara.tec.objects.Line;
import fr.fenvara.tec.objects.Network;
import fr.fenvara.tec.utils.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Lines extends Fragment {

    private SwipeRefreshLayout swipe;

    private LinearLayout error;
    private TextView errorIcon;
    private TextView errorText;

    private Network network;

    private Context mContext;

	/**
	 * Filled by the parse in onPostExecute and handed to each new LineAdapter; it is cleared when
	 * a load starts and again just before parsing, both on the main thread.
	 */
	private List<Line> linesDatas = new ArrayList<Line>();

	private RecyclerView selectLine;

	/**
	 * Stores the section number, read back in onAttach, and the network, read back in
	 * onCreateView, as fragment arguments so both survive the fragment being recreated.
	 */
	public static Lines newInstance(int sectionNumber, Network network) {
		Lines fragment = new Lines();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		args.putSerializable("city_network", network);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.lines, container, false);

		mContext = getActivity();
		network = (Network)getArguments().getSerializable("city_network");
		selectLine = (RecyclerView) rootView.findViewById(R.id.select_lines);
		swipe = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_lines);
		error = (LinearLayout) rootView.findViewById(R.id.error_lines);
		errorIcon = (TextView) rootView.findViewById(R.id.error_icon_lines);
		errorText = (TextView) rootView.findViewById(R.id.error_text_lines);
        selectLine.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        selectLine.setLayoutManager(llm);
        errorIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Material-Design-Iconic-Font.ttf"));
        swipe.setColorSchemeColors(getResources().getColor(R.color.primary), getResources().getColor(R.color.primary_dark));
        // A pull gesture and a tap on the error panel both restart the full download; the tap
        // posts to the swipe layout's queue so the load runs after the click handler returns.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getLines();
            }
        });
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipe.post(new Runnable() {
                    @Override
                    public void run() {
                        getLines();
                    }
                });
            }
        });

		return rootView;
	}

	public void getLines(){
		// A data type of "0" skips the download and shows the no-internet message instead.
		if(!Utils.getDataType(mContext).equals("0")){

			new AsyncTask<String, Void, String>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Spinner on, list and error panel hidden, and stale lines dropped before the
					// new request starts.
					setLoading(true);
					if(!linesDatas.isEmpty()){
						linesDatas.clear();
					}
				}

				@Override
				protected String doInBackground(String... urls) {
					// s stays null for any reply other than HTTP 200 as well as on IOException;
					// onPostExecute turns null into the server error message.
					String s = null;
					try {
						HttpURLConnection connection = Utils.getConnection(urls[0]);
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							s = Utils.readFromStream(connection);
						}
					} catch (IOException e) {
						// null : l'erreur est affichée dans onPostExecute, sur le thread principal
					}
					return s;
				}

				@Override
				protected void onPostExecute(String infos) {
					super.onPostExecute(infos);
					// Fragment quitté pendant le chargement : plus rien à afficher
					if (!isAdded()) return;
					if (infos == null) {
						error(getResources().getString(R.string.error_server));
						return;
					}
					// Un chargement lancé pendant un autre : seul le dernier arrivé remplit la liste
					linesDatas.clear();

					// The finally block always installs an adapter. When parsing throws, the catch
					// shows the exception text, and that error stays in place of the list.
					try{
						DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
						DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        InputSource is = new InputSource(new StringReader(infos));
						Document doc = dBuilder.parse(is);

						doc.getDocumentElement().normalize();

						// getElementsByTagName matches Line elements at any depth of the reply, in
						// document order, and that order becomes the list order.
						NodeList lineList = doc.getElementsByTagName("Line");

						for (int i = 0; i < lineList.getLength(); i++) {
							Node lines = lineList.item(i);
							if (lines.getNodeType() == Node.ELEMENT_NODE) {
								Element line = (Element) lines;

								// Entries with an empty or absent LineCode are skipped;
								// getAttribute returns an empty string for a missing attribute.
								if(!line.getAttribute("LineCode").isEmpty()){
									String lineCode = line.getAttribute("LineCode");
									String lineName = line.getAttribute("LineName");
									String lineIdx = line.getAttribute("LineIdx");
									String forward = ((Element) line.getElementsByTagName("Forward").item(0)).getAttribute("ForwardName");
									String backward = ((Element) line.getElementsByTagName("Backward").item(0)).getAttribute("BackwardName");

                                    Line lineDatas;

                                    // An empty BackwardName, whether absent or blank, selects the
                                    // four-argument constructor.
                                    if(backward.equals("")){
                                        lineDatas = new Line(lineCode, lineName, lineIdx, forward);
                                    } else {
                                        lineDatas = new Line(lineCode, lineName, lineIdx, forward, backward);
                                    }

									linesDatas.add(lineDatas);
                                }
							}
						}

					}catch(Exception e){
						error(e.toString());
					}finally{
						// After a parse error the adapter still receives whatever lines were added
						// before the failure.
						selectLine.setAdapter(new LineAdapter(linesDatas, network, mContext));
						// setLoading(false) would make the list visible again and undo error(),
						// which has already stopped the spinner and hidden the list.
						if (error.getVisibility() != View.VISIBLE) setLoading(false);
					}
				}

			}.execute(network.getUrl() + "cgi-bin/gwNavitia.dll/API?Action=LineList&NetworkExternalCode=" + network.getCode());

		} else {
			error(getResources().getString(R.string.error_nointernet));
		}
	}

	/**
	 * true shows the spinner and hides both the list and the error panel; false stops the spinner
	 * and shows the list but leaves the error panel as it is, which is why error() hides the list
	 * again afterwards.
	 */
	public void setLoading(boolean load){
		swipe.setRefreshing(load);
		if(load){
			error.setVisibility(View.GONE);
			selectLine.setVisibility(View.GONE);
		} else {
			selectLine.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Passes the section number stored by newInstance to the host's onSectionAttached; the host
	 * must be a TransportsEnCommun or the cast throws ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
		((TransportsEnCommun) activity).onSectionAttached(getArguments().getInt("section_number"));
	}

    /**
     * Reloads on every resume, posted to the swipe layout's queue so it runs after onResume
     * returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        swipe.post(new Runnable() {
            @Override
            public void run() {
                getLines();
            }
        });
    }

    /**
     * setLoading(false) runs first because it shows the list, which the next lines hide again. The
     * same icon is used for every message, whether no connection, server error or exception text.
     */
    public void error(String s){
        setLoading(false);
        error.setVisibility(View.VISIBLE);
        selectLine.setVisibility(View.GONE);
        errorIcon.setText(getResources().getString(R.string.error_nointernet_icon));
        errorText.setText(s);
    }

	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(mContext).activityStart(getActivity());
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(mContext).activityStop(getActivity());
	}
}
