/*
 * Shows the itinerary section as a single message panel. onCreateView makes the error panel
 * visible with the error_wip icon and text drawn in the icon font, onAttach reports the section
 * number to the host activity, and start and stop are reported to the analytics tracker.
 */
package fr.fenvara.tec.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import fr.fenvara.tec.R;
import fr.fenvara.tec.TransportsEnCommun;

public class Itinerary extends Fragment {
	private static final String ARG_SECTION_NUMBER = "section_number";

  private Context mContext;

  private LinearLayout error;
  private TextView errorIcon;
  private TextView errorText;

  private Button addFavoris;

  /**
   * Stores the section number in the arguments, which onAttach reads back, so instances must come
   * from here rather than from the bare constructor.
   */
  public static Itinerary newInstance(int sectionNumber) {
    Itinerary fragment = new Itinerary();
    Bundle args = new Bundle();
    args.putInt(ARG_SECTION_NUMBER, sectionNumber);
    fragment.setArguments(args);
    return fragment;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.itinerary, container, false);

    mContext = this.getActivity();

    error = (LinearLayout) rootView.findViewById(R.id.error_itinerary);
    errorIcon = (TextView) rootView.findViewById(R.id.error_icon_itinerary);
    errorText = (TextView) rootView.findViewById(R.id.error_text_itinerary);

    // The font must be set before the glyph string is written, so that it is drawn as an icon.
    errorIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Material-Design-Iconic-Font.ttf"));

    // The panel is shown as soon as the view is created, and nothing in this fragment hides it.
    error.setVisibility(View.VISIBLE);
    errorIcon.setText(getResources().getString(R.string.error_wip_icon));
    errorText.setText(getResources().getString(R.string.error_wip));

    return rootView;
  }

  @Override
  public void onAttach(Activity activity) {
    // The host activity must be a TransportsEnCommun, or the cast throws ClassCastException.
    super.onAttach(activity);
		((TransportsEnCommun) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
	}

  @Override
  public void onStart() {
    super.onStart();
    // mContext was set in onCreateView, which runs before onStart, so the tracker gets a non-null
    // context.
    EasyTracker.getInstance(mContext).activityStart(getActivity());
  }

  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance(mContext).activityStop(getActivity());
  }
}
