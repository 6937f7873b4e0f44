package fr.fenvara.tec.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import fr.fenvara.tec.R;
import fr.fenvara.tec.adapters.LineAdapter;
import fr.fenvara.tec.objects.EndOfCourse;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Lists the lines passing by the stop of an EndOfCourse. Requires the intent extras "city_network"
 * and "end_of_course"; both are dereferenced without checks.
 */
public class EndOfCoursesLines extends ActionBarActivity {
	//context of the activity and layouts
	private Context mContext;
	private RecyclerView selectLine;
	private SwipeRefreshLayout swipe;
	private LinearLayout error;
	private TextView errorIcon, errorText;

	//other variables used in the activity
	private List<Line> linesDatas = new ArrayList<Line>();
	private EndOfCourse endOfCourse;

	//datas of chosen network
	private Network network;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lines);
		
		mContext = this;

		/** Get all objects from last activity **/
		network = (Network) getIntent().getExtras().get("city_network");
		endOfCourse = (EndOfCourse) getIntent().getExtras().get("end_of_course");

		/** Initialize all those beautiful layouts **/
		selectLine = (RecyclerView) findViewById(R.id.select_lines);
		swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_lines);
		error = (LinearLayout) findViewById(R.id.error_lines);
		errorIcon = (TextView) findViewById(R.id.error_icon_lines);
		errorText = (TextView) findViewById(R.id.error_text_lines);

		setAB();

		getSupportActionBar().setTitle("Lignes passant par "+ endOfCourse.getStopName());
		
		selectLine.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(mContext);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		selectLine.setLayoutManager(llm);
		
		errorIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Material-Design-Iconic-Font.ttf"));

		swipe.setColorSchemeColors(getResources().getColor(R.color.primary), getResources().getColor(R.color.primary_dark));
		
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() { getLines(); }
		});

		error.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { swipe.post(new Runnable() {
				@Override public void run() { getLines(); } }); }
		});
	}
	
	/** Get the lines list passing by the selected stop **/
	public void getLines() {
		// A data type of "0" means no connection. Only %NETWORK is substituted, inside the query
		// literal; the stop index is appended after the replacement.
		if (!Utils.getDataType(mContext).equals("0")) {
			//wait!!! of course there's internet! let's go!
			new AsyncTask<String, Void, String>() {
				@Override protected void onPreExecute() {
					super.onPreExecute();
					//waiting for server response >> show a loading indicator
					setLoading(true);
					// Cleared on the UI thread before the fetch so a refresh replaces the previous
					// lines instead of appending to them.
					if (!linesDatas.isEmpty()) { linesDatas.clear(); }
				}
				@Override protected String doInBackground(String... urls) {
					String xml = null;
					try {
						//connection to server
						HttpURLConnection connection = Utils.getConnection(urls[0]);
						// Any other status leaves the result null and is reported as a server
						// error.
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							xml = Utils.readFromStream(connection);
						}
					} catch (IOException e) {
						//server not available >> xml stays null, the error is shown on the UI thread
					}
					return xml;
				}
				@Override protected void onPostExecute(String infos){
					super.onPostExecute(infos);
					if (infos == null) {
						//no answer from the server >> show an error message
						error(getResources().getString(R.string.error_server));
						return;
					}
					//a load started during another one: only the last to end fills the list
					linesDatas.clear();
					try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						//never resolve external entities
						db.setEntityResolver(new EntityResolver() {
							@Override public InputSource resolveEntity(String publicId, String systemId) {
								return new InputSource(new StringReader(""));
							}
						});
						InputSource is = new InputSource(new StringReader(infos));
						Document doc = db.parse(is);
						
						doc.getDocumentElement().normalize();
						// Matches Line elements at any depth, in document order.
						NodeList nodelst = doc.getElementsByTagName("Line");
						
						for (int s = 0; s < nodelst.getLength(); s++) {
							Node lines = nodelst.item(s);
							if (lines.getNodeType() == Node.ELEMENT_NODE) {
								Element line = (Element) lines;
								// Line elements with no LineCode are skipped; getAttribute returns
								// an empty string for a missing attribute.
								if (!line.getAttribute("LineCode").isEmpty()) {
									String lineCode = line.getAttribute("LineCode");
									String lineName = line.getAttribute("LineName");
									String lineIdx = line.getAttribute("LineIdx");
									// Each kept line needs Forward and Backward children. If one
									// is missing, item(0) is null, the dereference throws, and the
									// error is shown instead of the list.
									String forward = ((Element) line.getElementsByTagName("Forward").item(0)).getAttribute("ForwardName");
									String backward = ((Element) line.getElementsByTagName("Backward").item(0)).getAttribute("BackwardName");
									Line lineDatas;
									// An empty BackwardName means a one-direction line, built with
									// the four-argument constructor.
									if (backward.equals("")) {
										lineDatas = new Line(lineCode, lineName, lineIdx, forward);
									} else {
										lineDatas = new Line(lineCode, lineName, lineIdx, forward, backward);
									}
									//create a new line object for each line of the list
									linesDatas.add(lineDatas);
								}
							}
						}
					} catch (Exception e) {
						error(e.toString());
					} finally {
						//put the line list in the recyclerview; after an error, error() has stopped loading
						selectLine.setAdapter(new LineAdapter(linesDatas, network, mContext));
						if (error.getVisibility() != View.VISIBLE) setLoading(false);
					}
				}
			}.execute(network.getUrl()
					+"cgi-bin/gwNavitia.dll/API?Action=LineList&NetworkExternalCode=%NETWORK&StopAreaIdx="
					.replaceAll("%NETWORK", network.getCode()) + endOfCourse.getStopIdx());
		} else {
			error(getResources().getString(R.string.error_nointernet));
		}
	}
	
	/** Show (or not) a loading indicator **/
	public void setLoading(boolean load) {
		// Turning loading off only shows the list; showing or hiding the error panel is left to
		// the caller.
		swipe.setRefreshing(load);
		if (load) {
			error.setVisibility(View.GONE);
			selectLine.setVisibility(View.GONE);
		} else {
			selectLine.setVisibility(View.VISIBLE);
		}
	}
	
	/** When user resume the application **/
	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads, including the first start; onCreate does not fetch by itself.
		swipe.post(new Runnable() {
			@Override public void run() {
				getLines();
			}
		});
	}

	/**
	 * Used for connection, server and parse errors alike; unlike setLoading(false), it hides the
	 * list.
	 */
	public void error(String s) {
		setLoading(false);
		error.setVisibility(View.VISIBLE);
		selectLine.setVisibility(View.GONE);
		errorIcon.setText(getResources().getString(R.string.error_nointernet_icon));
		errorText.setText(s);
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // mContext is this activity, so this pairs with activityStop in onStop.
	  EasyTracker.getInstance(mContext).activityStart(this);
	}
	public void setAB() {
		ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayShowTitleEnabled(true);
	}
	/** Actionbar and user interactions **/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(mContext).activityStop(this);
	}
}
