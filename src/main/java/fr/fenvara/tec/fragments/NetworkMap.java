/*
 * Shows the map of the network passed in the fragment arguments inside a WebView, or an error
 * panel when Utils.getDataType reports "0". onCreateView binds the views and calls getMap. Tapping
 * the error panel calls getMap again. The inner Callback shares the same view fields and swaps the
 * spinner and the WebView as the page starts and finishes loading.
 */
package fr.fenvara.tec.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import fr.fenvara.tec.R;
import fr.fenvara.tec.TransportsEnCommun;
import fr.fenvara.tec.objects.Network;
import fr.fenvara.tec.utils.Utils;

/**
 * Fragment affichant la carte du réseau
 */
public class NetworkMap extends Fragment {
    /**
     * Set in onCreateView and read by getMap and by the tracker calls in onStart and onStop, which
     * the fragment lifecycle runs after onCreateView.
     */
    private Context mContext;
    private ProgressBar loading;
    private WebView map;
    private LinearLayout error;
    private TextView errorIcon;
    private TextView errorText;

    /**
     * @param sectionNumber Numéro du fragment
     * @param network Réseau sélectionné
     * @return Instance du fragment
     */
    public static NetworkMap newInstance(int sectionNumber, Network network) {
        // Both keys are read back later: section_number in onAttach and city_network in getMap;
        // Network is Serializable, so it can go in the Bundle.
        NetworkMap fragment = new NetworkMap();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putSerializable("city_network", network);
        fragment.setArguments(args);
        return fragment;
    }

    /* (non-Javadoc)
     * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.network_map, container, false);
        mContext = getActivity();

        loading = (ProgressBar) rootView.findViewById(R.id.loading_map);
        map = (WebView) rootView.findViewById(R.id.network_wv);

        error = (LinearLayout) rootView.findViewById(R.id.error_map);
        errorIcon = (TextView) rootView.findViewById(R.id.error_icon_map);
        errorText = (TextView) rootView.findViewById(R.id.error_text_map);

        // The error icon text is drawn with this icon font, so the string set on it in getMap
        // shows as a glyph.
        errorIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Material-Design-Iconic-Font.ttf"));

        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMap();
            }
        });

        getMap();

        return rootView;
    }

    /**
     * Récupère et affiche la carte du réseau
     */
    public void getMap() {
        // Any value other than "0" starts a load; "0" goes straight to the no-internet panel
        // without touching the WebView.
        if (!Utils.getDataType(mContext).equals("0")) {

            map.getSettings().setJavaScriptEnabled(true);
            map.getSettings().setPluginState(WebSettings.PluginState.ON);

            // The client is set before loadUrl so that its onPageStarted and onPageFinished fire
            // for this load.
            map.setWebViewClient(new Callback());
            // The network's map address is passed as the url parameter of the embedded Google Docs
            // viewer, so the viewer page is what the WebView loads.
            map.loadUrl("https://docs.google.com/gview?embedded=true&url=" + ((Network) getArguments().getSerializable("city_network")).getMap());
        } else {
            // If a later retry goes through, onPageStarted hides this panel again.
            error.setVisibility(View.VISIBLE);
            map.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            errorIcon.setText(getResources().getString(R.string.error_nointernet_icon));
            errorText.setText(getResources().getString(R.string.error_nointernet));
        }
    }

    /* (non-Javadoc)
     * @see Fragment#onAttach(Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        // onAttach runs before onCreateView; the cast throws ClassCastException if the host
        // activity is not TransportsEnCommun.
        super.onAttach(activity);
        ((TransportsEnCommun) activity).onSectionAttached(getArguments().getInt("section_number"));
    }

    private class Callback extends WebViewClient {

        /* (non-Javadoc)
         * @see WebViewClient#shouldOverrideUrlLoading(WebView, String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load followed links itself instead of handing them
            // to another app.
            return (false);
        }

        /* (non-Javadoc)
         * @see WebViewClient#onPageStarted(WebView, String, Bitmap)
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // While a page loads, only the spinner is visible.
            error.setVisibility(View.GONE);
            map.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
        }

        /* (non-Javadoc)
         * @see WebViewClient#onPageFinished(WebView, String)
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // The error panel is left as it was, since onPageStarted has already hidden it.
            map.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
        }
    }

    /* (non-Javadoc)
     * @see Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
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
