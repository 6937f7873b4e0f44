/*
 * Shows the stops of one line on a MapView: a marker for each stop that has coordinates, a
 * polyline joining them in list order, and the camera centred on the last of them. newInstance
 * packs the network, line and stop list into arguments, onCreateView reads them and draws
 * everything once, and the lifecycle overrides forward events to the MapView.
 */
package fr.fenvara.tec.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.fenvara.tec.R;
import fr.fenvara.tec.objects.Line;
import fr.fenvara.tec.objects.Network;
import fr.fenvara.tec.objects.Stop;
import fr.fenvara.tec.utils.ConvertCoords;

import java.util.ArrayList;
import java.util.List;

public class Map extends Fragment {

    private MapView mapView;

    private Network network;

    private Line line;

    private Context mContext;

    private List<Stop> stopsDatas = new ArrayList<Stop>();

    /**
     * stops must be an ArrayList, since the cast here throws ClassCastException otherwise.
     */
    public static Map newInstance(Network network, Line line, List<Stop> stops) {
        Map fragment = new Map();
        Bundle args = new Bundle();
        args.putSerializable("city_network", network);
        args.putSerializable("Line", line);
        args.putSerializable("Stop", (ArrayList<Stop>) stops);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.map, container, false);

        mContext = getActivity();

        // Initialises the Maps library so BitmapDescriptorFactory and CameraUpdateFactory can be
        // used below.
        MapsInitializer.initialize(mContext);

        network = (Network)getArguments().getSerializable("city_network");
        line = (Line)getArguments().getSerializable("Line");
        stopsDatas = (ArrayList<Stop>)getArguments().getSerializable("Stop");

        mapView = (MapView) rootView.findViewById(R.id.map);
        // MapView needs onCreate with this bundle before getMap, and the later lifecycle calls
        // forwarded below.
        mapView.onCreate(savedInstanceState);

        GoogleMap map = mapView.getMap();
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setMyLocationEnabled(true);

        // 0,0 marks that no stop has been placed yet; each converted stop overwrites it, so it
        // ends as the last stop with coordinates.
        double[] latlongCam = new double[2];
        latlongCam[0] = 0.0;
        latlongCam[1] = 0.0;

        PolylineOptions po = new PolylineOptions().color(mContext.getResources().getColor(R.color.accent));

        for (int i = 0; i < stopsDatas.size(); i++) {

            Stop stop = stopsDatas.get(i);
            
            // Stops without coordinates get no marker and no polyline vertex, so the line runs
            // straight between their neighbours.
            if(stop.hasCoords()){

                // parseDouble throws NumberFormatException on a coordinate that is not a number.
                double x = Double.parseDouble(stop.getxCoord());
                double y = Double.parseDouble(stop.getyCoord());

                double[] latlong = ConvertCoords.Lamb_WGS84(x, y);

                latlongCam = latlong;

                // Index 1 of the converted pair is used as latitude and index 0 as longitude;
                // defaultMarker takes a hue from 0 to 360, here 120.
                map.addMarker(new MarkerOptions()
                .position(new LatLng(latlong[1], latlong[0]))
                .title(stop.getStopName())
                .snippet(line.getSensName())
                .icon(BitmapDescriptorFactory.defaultMarker(120)));

                po.add(new LatLng(latlong[1], latlong[0]));
            }
        }

        map.addPolyline(po);
        
        // With no stop converted, the camera stays wherever the map places it by default.
        if(latlongCam[0] != 0.0 || latlongCam[1] != 0.0){
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latlongCam[1], latlongCam[0]), 12));
        }

        return rootView;
    }

    /**
     * MapView requires its host to forward these lifecycle events.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
