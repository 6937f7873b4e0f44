package fr.fenvara.tec.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import fr.fenvara.tec.R;
import fr.fenvara.tec.adapters.ScheduleAdapter;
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
import org.xml.sax.InputSource;

public class Schedules extends ActionBarActivity {
	
    private Context mContext;
	
	private RecyclerView selectSchedules;
	private List<Schedule> schedulesDatas = new ArrayList<>();
	private SwipeRefreshLayout swipe;
	private LinearLayout error;
	private TextView errorIcon;
	private TextView errorText;
	private Button calendar;
	
	private Network network;
	private Line line;
	private Stop stop;
	
	private String date;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Création de l'activité
        setContentView(R.layout.schedules);
        // Contexte de l'activité
        mContext = this;
        // Création des vues
        selectSchedules = (RecyclerView) findViewById(R.id.select_schedules);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_schedules);
        error = (LinearLayout) findViewById(R.id.error_schedules);
        errorIcon = (TextView) findViewById(R.id.error_icon_schedules);
        errorText = (TextView) findViewById(R.id.error_text_schedules);
        calendar = (Button) findViewById(R.id.schedules_calendar);
        // Utilisation d'un RecyclerView of fixed size
        selectSchedules.setHasFixedSize(true);
        // Liste verticale
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        selectSchedules.setLayoutManager(llm);
        // Gestion des polices et des couleurs
        errorIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Material-Design-Iconic-Font.ttf"));
        calendar.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Material-Design-Iconic-Font.ttf"));
        swipe.setColorSchemeColors(getResources().getColor(R.color.primary), getResources().getColor(R.color.primary_dark));
        // Récupération des informations venant de l'intent
        network = (Network) getIntent().getExtras().get("city_network");
        line = (Line) getIntent().getExtras().get("Line");
        stop = (Stop) getIntent().getExtras().get("Stop");
        // Application de l'ActionBar
        setAB();
        // On détermine la date du jour
        date = Utils.getDate(System.currentTimeMillis());
        
        // On actualise au click ET lors du lancement de l'activité
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// On recharge les horaires
		        getSchedules();
			}
		});
        error.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posted onto swipe for the same reason as in onResume.
				swipe.post(new Runnable() {
	                @Override
	                public void run() {
	                	getSchedules();
	                }
	            });
			}
		});
        calendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCalendar();
			}
		});
    }
	
	public void getSchedules() {

		setTitle(stop.getStopName() + " le " + Utils.getDateTitle(date));
		// On vérifie s'il y a une connexion Internet active
		if(!Utils.getDataType(mContext).equals("0")) {
			
			// AsyncTask créé après la vérification
			AsyncTask<String, Void, String> getSchedules = new AsyncTask<String, Void, String>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// On commence le chargement
					setLoading(true);
					// On vide la liste précédente
					if(!schedulesDatas.isEmpty()) {
						schedulesDatas.clear();
					}
				}
				@Override
				protected String doInBackground(String... urls) {
					// On créé une String result qui est null
					String result = null;
					try {
						// On instancie notre connection sur le tableau des départs de l'API
						HttpURLConnection connection = Utils.getConnection(urls[0]);
						// Réponse du serveur sous la forme d'un code
						int response = connection.getResponseCode();
						// On vérifie si le code de connection est OK
						// Si la connection au serveur est réussie
						if (response == HttpURLConnection.HTTP_OK) {
							result = Utils.readFromStream(connection);
						}
					}
					// Si le serveur ne répond pas, result reste null : l'erreur est affichée dans
					// onPostExecute, sur le thread principal
					catch (IOException e) {
					}
					return result;
				}
				
				@Override
				protected void onPostExecute(String xml) {
					super.onPostExecute(xml);
					if (xml == null) {
						error(getResources().getString(R.string.error_server));
						return;
					}
					// Un chargement lancé pendant un autre : seul le dernier arrivé remplit la liste
					schedulesDatas.clear();
					 try {
						 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						 factory.setExpandEntityReferences(false);
						 DocumentBuilder builder = factory.newDocumentBuilder();

						 InputSource is = new InputSource(new StringReader(xml));
						 Document doc = builder.parse(is);
						 doc.getDocumentElement().normalize();
						 
						 // 1) On récupère l'ensemble des destinations
						 Element listElement =(Element) doc.getElementsByTagName("DestinationList").item(0);
						 NodeList destinationList = listElement.getElementsByTagName("StopArea");
						 Node destinations;
						 String dest = "", returnLine;
						 // Faites une boucle sur chaque destination
						 for (int i = 0; i < destinationList.getLength(); i++) {
							 // Chaque balise "StopArea" de la liste décrit un terminus
							 destinations = destinationList.item(i);
							 if (destinations.getNodeType() == Node.ELEMENT_NODE) {
								 Element destination = (Element) destinations;
								 returnLine = "";
								 // Destinations are separated by "\r\n" with none after the last
								 // one. For two terminus the header holds exactly two lines.
								 if(i != destinationList.getLength()-1) {
									 returnLine = "\r\n";
								 }
								 String termName = destination.getAttribute("StopAreaName");
								 dest += "(" + Utils.toChar(i) + ") Terminus : " + termName + returnLine;
								 }
							 }
						 if(!dest.equals("")) {
							 // On ajoute l'élément à la liste
							 schedulesDatas.add(
									 new Schedule(
											 0,
											 dest,
											 "",
											 true
										 )
									 );
						 }
						 // 2) On récupère les prochains passages venant de chaque STOP
						 NodeList scheduleList = doc.getElementsByTagName("Stop");
						 Node schedules;
						 // Faites une boucle sur chaque passage
						 boolean noway = true;
						 for (int i = 0; i < scheduleList.getLength(); i++) {
							 // Chaque balise "Stop" décrit un passage
							 schedules = scheduleList.item(i);
							 if (schedules.getNodeType() == Node.ELEMENT_NODE) {
								 Element schedule = (Element) schedules;

								 // 2.1) On détermine l'heure du passage
								 Element summaryElement = (Element) schedule.getElementsByTagName("TotalSeconds").item(0);
								 // TotalSeconds counts seconds from the chosen date's timestamp.
								 // For example, 30600 becomes 30 600 000 ms, which is 8 h 30 after
								 // that timestamp.
								 long time = Long.parseLong(summaryElement.getTextContent()) * 1000;
								 time += Utils.getDateTimeStamp(date);
								 // On garde les passages des 10 dernières minutes et les suivants
								 if (time >= System.currentTimeMillis() - 600000){
									 String info = schedule.getAttribute("DestinationPos");
									 String stopIdx = schedule.getAttribute("StopIdx");
									 // 2.2) On ajoute l'élément à la liste
									 schedulesDatas.add(
											 new Schedule(
													 time,
													 info,
													 stopIdx,
													 false
												 )
											 );
									 noway = false;
								 }
						
							 }
						 }
					     // The destination header is added a second time after the departures, so
					     // a list with passages starts and ends with the same terminus block. The
					     // removal below relies on both copies sitting at index 0 and 1 when no
					     // departure was kept.
					     if(!dest.equals("")) {
							 // On ajoute l'élément à la liste
							 schedulesDatas.add(
									 new Schedule(
											 0,
											 dest,
											 "",
											 true
										 )
									 );
						 }
					     // Aucun passage : on retire les deux en-têtes de destinations
					     if(noway  && !dest.equals("")) {
					    	schedulesDatas.remove(0);
		                    schedulesDatas.remove(0);
					     }
					 } catch (Exception e) {
						 error(e.toString());
					 } finally {
						 // On applique les données aux vues, sauf après une erreur : error() a déjà
						 // arrêté le chargement et son message reste affiché
						if (error.getVisibility() != View.VISIBLE) {
							if(schedulesDatas.isEmpty()) {
								error.setVisibility(View.VISIBLE);
								selectSchedules.setVisibility(View.GONE);
								errorIcon.setText(getResources().getString(R.string.error_noway_icon));
								errorText.setText(getResources().getString(R.string.error_noway));
								calendar.setVisibility(View.VISIBLE);
							} else {
								RecyclerView.Adapter mAdapter = new ScheduleAdapter(schedulesDatas, network, line, stop, mContext);
								selectSchedules.setAdapter(mAdapter);
							}
							// On stoppe le chargement
							setLoading(false);
						}
					}
				}
			};

			// Values are inserted with replaceAll, so each one is read as a regex replacement
			// string, where "$" and "\" are special.
			getSchedules.execute(
				network.getUrl() +
				("cgi-bin/gwnavitia.dll/API?Action=DepartureBoard&" +
				"LineIdx=%LINEIDX&Sens=%SENS&StopAreaIdx=%STOPAREAIDX&" +
				"Date=%DATE&DateChangeTime=04|00&VPatternSetIdx=-1&" +
				"today=%TODAY")
				.replaceAll("%LINEIDX", line.getLineIdx())
				.replaceAll("%SENS", line.getSensId() + "")
				.replaceAll("%STOPAREAIDX", stop.getStopIdx())
				.replaceAll("%DATE", date)
				.replaceAll("%TODAY", Utils.getDate(System.currentTimeMillis()))
			);
		} else {
			// On affiche le message d'absence de données si pas de donnée
			error(getResources().getString(R.string.error_nointernet));
		}
	}
	
	public void setAB() {
		// Définition de la toolbar
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayShowTitleEnabled(true);
	}
	
	public void setLoading(boolean load) {
		swipe.setRefreshing(load);
		if(load == true) {
			error.setVisibility(View.GONE);
			selectSchedules.setVisibility(View.GONE);
		} else {
			selectSchedules.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Posting onto swipe defers the load until the layout is attached, so the refresh
		// indicator set in setLoading is shown. Every return to this screen, including the first,
		// reloads the departures.
		swipe.post(new Runnable() {
            @Override
            public void run() {
            	getSchedules();
            }
        });
	}
	
	public void openCalendar() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.schedules_calendar, null);
		final CalendarView calendar = (CalendarView) v.findViewById(R.id.calendar);
		// Dates possibles : d'aujourd'hui à 31 jours
		calendar.setMinDate(System.currentTimeMillis()-1000);
		// 2678400000 ms is 31 × 86 400 000, the same upper bound the date listener checks.
		calendar.setMaxDate(System.currentTimeMillis()+2678400000l);
		AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
		adb.setView(v);
		adb.setTitle("Quand ?");
		adb.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen date replaces the current one, so later refreshes keep using it until
				// another day is picked.
				date = Utils.getDate(calendar.getDate());
				getSchedules();
			}
			
		});
		final AlertDialog ad = adb.create();
		
		calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
				// The lower bound is one day (86 400 000 ms) before now, so any time on today's
				// date is accepted.
				if(calendar.getDate() < (System.currentTimeMillis()-86400000)  ) {
		    		Toast.makeText(mContext, "La date ne peut pas être dans le passé.", Toast.LENGTH_SHORT).show();
		    	}
		    	else if (calendar.getDate() > (System.currentTimeMillis()+2678400000l) ) {
		    		Toast.makeText(mContext, "La date ne peut pas excéder 1 mois.", Toast.LENGTH_SHORT).show();
		    	} else {
		    		// Picking an accepted day closes the dialog and reloads at once, without
		    		// waiting for Ok.
		    		ad.cancel();
		    		date = Utils.getDate(calendar.getDate());
		    		getSchedules();
		    	}
			}
		});
		
		ad.show();
	}
	/**
	 * Stops the refresh indicator and hides the list and the calendar button before showing s.
	 */
	public void error(String s) {
		setLoading(false);
		error.setVisibility(View.VISIBLE);
		selectSchedules.setVisibility(View.GONE);
		calendar.setVisibility(View.GONE);
		errorIcon.setText(getResources().getString(R.string.error_nointernet_icon));
		errorText.setText(s);
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  EasyTracker.getInstance(this).activityStart(this);  // Début du suivi de l'activité par EasyTracker
	}
	 @Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);  // Fin du suivi de l'activité par EasyTracker
	}
}
