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
import fr.fenvara.tec.adapters.EndOfCourseAdapter;
import fr.fenvara.tec.objects.EndOfCourse;
import fr.fenvara.tec.objects.Line;
import fr.fenvara.tec.objects.Network;
import fr.fenvara.tec.objects.Schedule;
import fr.fenvara.tec.objects.Stop;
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
 * Lists the remaining stops of a line from the selected stop, each with a computed passing time.
 * The intent extras "city_network", "Line", "Stop" and "schedule" are read in onCreate, and line
 * and schedule are dereferenced at once, so they must be present.
 */
public class EndOfCourses extends ActionBarActivity {

	//context of the activity and layouts
	private Context mContext;
	private RecyclerView selectSchedules;
	private SwipeRefreshLayout swipe;
	private LinearLayout error;
	private TextView errorIcon, errorText;

	//other variables used in the activity
	private List<EndOfCourse> endOfCoursesDatas = new ArrayList<EndOfCourse>();
	private String date;

	//datas of chosen network, line and stop
	private Network network;
	private Line line;
	private Stop stop;
	private Schedule schedule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.end_of_courses);

		mContext = this;

		selectSchedules = (RecyclerView) findViewById(R.id.select_eoc);
		swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_eoc);
		error = (LinearLayout) findViewById(R.id.error_eoc);
		errorIcon = (TextView) findViewById(R.id.error_icon_eoc);
		errorText = (TextView) findViewById(R.id.error_text_eoc);

		selectSchedules.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(mContext);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		selectSchedules.setLayoutManager(llm);

		errorIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Material-Design-Iconic-Font.ttf"));

		swipe.setColorSchemeColors(getResources().getColor(R.color.primary), getResources().getColor(R.color.primary_dark));

		network = (Network) getIntent().getExtras().get("city_network");
		line = (Line) getIntent().getExtras().get("Line");
		stop = (Stop) getIntent().getExtras().get("Stop");
		schedule = (Schedule) getIntent().getExtras().get("schedule");
		// This date string is used twice: as the Date parameter of the request and as the base to
		// which each stop's TotalSeconds are added.
		date = Utils.getDate(schedule.getTime());

		setAB();

		getSupportActionBar().setTitle("Prévisions ligne "+line.getLineCode());

		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override public void onRefresh() { getSchedules(); }
		});
		error.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { swipe.post(new Runnable() {
				@Override public void run() { getSchedules(); } }); }
		});
	}

	/** Get the end of course of the line from the selected stop **/
	public void getSchedules() {
		// A data type of "0" means no connection. The placeholder substitutions below apply only
		// to the query literal, because the method calls bind before the + with network.getUrl().
		if (!Utils.getDataType(mContext).equals("0")) {
			//wait!!! of course there's internet! let's go!
			new AsyncTask<String, Void, String>() {
				@Override protected void onPreExecute() {
					super.onPreExecute();
					//waiting for server response >> show a loading indicator
					setLoading(true);
					// Cleared on the UI thread before the fetch so a refresh replaces the previous
					// results instead of appending to them; the background step never touches the
					// list.
					if (!endOfCoursesDatas.isEmpty()) { endOfCoursesDatas.clear(); }
				}
				@Override protected String doInBackground(String... urls) {
					String xml = null;
					try {
						//connection to server
						HttpURLConnection connection = Utils.getConnection(urls[0]);
						// Any status other than 200 leaves xml null and is reported as a server
						// error, the same as an IOException.
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							xml = Utils.readFromStream(connection);
						}
					} catch (IOException e) {
						//server not available >> xml stays null, the error is shown on the UI thread
					}
					return xml;
				}
				@Override protected void onPostExecute(String xml){
					super.onPostExecute(xml);
					if (xml == null) {
						//no answer from the server >> show an error message
						error(getResources().getString(R.string.error_server));
						return;
					}
					//a load started during another one: only the last to end fills the list
					endOfCoursesDatas.clear();
					try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						//never resolve external entities
						db.setEntityResolver(new EntityResolver() {
							@Override public InputSource resolveEntity(String publicId, String systemId) {
								return new InputSource(new StringReader(""));
							}
						});
						InputSource is = new InputSource(new StringReader(xml));
						Document doc = db.parse(is);

						// Merges adjacent text nodes before the tree is read.
						doc.getDocumentElement().normalize();
						NodeList nodelst = doc.getElementsByTagName("Stop");

						for (int s = 0; s < nodelst.getLength(); s++) {
							Node schedules = nodelst.item(s);
							if (schedules.getNodeType() == Node.ELEMENT_NODE) {
								// This local shadows the schedule field; inside the loop, schedule
								// is the XML element.
								Element schedule = (Element) schedules;
								// TotalSeconds is in seconds and the timestamps are in
								// milliseconds, e.g. 5400 adds 5,400,000 ms (1 h 30) to the date's
								// timestamp. A missing TotalSeconds or StopArea throws and ends
								// the loop.
								long time = Long.parseLong(schedule.getElementsByTagName("TotalSeconds").item(0).getTextContent()) * 1000
                                        + Utils.getDateTimeStamp(date);
								String stopName = ((Element) schedule.getElementsByTagName("StopArea").item(0)).getAttribute("StopAreaName");
								String stopIdx = ((Element) schedule.getElementsByTagName("StopArea").item(0)).getAttribute("StopAreaIdx");
								//create a new end of course object for each stop of the list
								endOfCoursesDatas.add(new EndOfCourse(time, stopName, stopIdx));
							}
						}
					} catch (Exception e) {
						error(e.toString());
					} finally {
						//put the end of course list in the recyclerview, unless error() already shows its
						//message and has stopped loading
						if (error.getVisibility() != View.VISIBLE) {
							if (endOfCoursesDatas.isEmpty()) {
								error.setVisibility(View.VISIBLE);
								selectSchedules.setVisibility(View.GONE);
								errorIcon.setText(getResources().getString(R.string.error_noway_icon));
								errorText.setText(getResources().getString(R.string.error_noway));
							} else {
								selectSchedules.setAdapter(new EndOfCourseAdapter(endOfCoursesDatas, network, mContext));
							}
							setLoading(false);
						}
					}
				}
			}.execute(network.getUrl()
					+"cgi-bin/gwnavitia.dll/API?Action=EndOfCourse&Sens=%SENS&StopIdx=%STOPAREAIDX&Date=%DATE&DateChangeTime=04|00&VPatternSetIdx=-1&today=%TODAY"
					.replaceAll("%SENS", ""+line.getSensId())
					.replaceAll("%STOPAREAIDX", schedule.getStopIdx())
					.replaceAll("%DATE", date)
                    .replaceAll("%TODAY", Utils.getDate(System.currentTimeMillis())));
		} else {
			error(getResources().getString(R.string.error_nointernet));
		}
	}


	/** Set the activity action bar **/
	public void setAB() {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayShowTitleEnabled(true);
	}
	
	/** Show (or not) a loading indicator **/
	public void setLoading(boolean load) {
		swipe.setRefreshing(load);
		// Turning loading off only shows the list; the error panel's visibility is left to the
		// caller.
		if (load) {
			error.setVisibility(View.GONE);
			selectSchedules.setVisibility(View.GONE);
		} else {
			selectSchedules.setVisibility(View.VISIBLE);
		}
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
	
	/** When user resume the application **/
	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads, including the first start, which is why onCreate does not fetch.
		swipe.post(new Runnable() {
			@Override public void run() {
				getSchedules();
			}
		});
	}

	/**
	 * Used for connection, server and parse errors alike; the icon is always the no-internet one,
	 * whatever the message. Unlike setLoading(false), it hides the list.
	 */
	public void error(String s) {
		setLoading(false);
		error.setVisibility(View.VISIBLE);
		selectSchedules.setVisibility(View.GONE);
		errorIcon.setText(getResources().getString(R.string.error_nointernet_icon));
		errorText.setText(s);
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Paired with activityStop in onStop.
	  EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}
}
