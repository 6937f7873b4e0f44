/*
 * Implements the navigation drawer: a RecyclerView built from two parallel string arrays, whose
 * taps are reported to the host activity through NavigationDrawerCallbacks. The selected position
 * lives in mCurrentSelectedPosition, is saved in onSaveInstanceState and restored in onCreate, and
 * selectItem updates it, closes the drawer and notifies the host. The host must call setUp once
 * the activity's views exist; setUp attaches the DrawerLayout, the action-bar toggle and a
 * menu-key listener. A shared preference records whether the user has ever opened the drawer, and
 * until then it opens itself on a fresh start.
 */
package fr.fenvara.tec.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fr.fenvara.tec.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Navigation extends Fragment {
	/**
	 * Preference key for whether the drawer has been opened at least once; read in onCreate,
	 * written on the first open.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * The host activity, set in onAttach and cleared in onDetach; selectItem skips the
	 * notification while it is null.
	 */
	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;

    private Context mContext;

	private DrawerLayout mDrawerLayout;
	private RecyclerView mDrawerRecyclerView;
	private View mFragmentContainerView;

	private int mCurrentSelectedPosition = 0;
	private boolean mFromSavedInstanceState;
	private boolean mUserLearnedDrawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
		// onAttach has already run, so mCallbacks is set and this tells the host the restored
		// position or the default 0; mDrawerLayout is still null, so nothing is closed.
		selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerRecyclerView = (RecyclerView)inflater.inflate(R.layout.navigation, container, false);
        mDrawerRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mDrawerRecyclerView.setLayoutManager(llm);
        ArrayList<HashMap<String,String>> titles = new ArrayList<>();
        HashMap<String,String> info;
        // The navigation and navigation_icon arrays are paired by index, so the icon array needs
        // at least as many entries as the text array; both are fetched again on each iteration.
        for(int i = 0; i < getResources().getStringArray(R.array.navigation).length; i++){
            info = new HashMap<>();
            info.put("navigation_icon", getResources().getStringArray(R.array.navigation_icon)[i]);
            info.put("navigation_text", getResources().getStringArray(R.array.navigation)[i]);
            titles.add(i, info);
        }
        mDrawerRecyclerView.setAdapter(new NavigationAdapter(titles, mContext));
        return mDrawerRecyclerView;
    }
	
	/**
	 * False until setUp has supplied the DrawerLayout.
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * fragmentId names the drawer's container view in the activity layout. The position argument
	 * replaces any position restored in onCreate, and selectItem notifies the host again.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, int position) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
        mCurrentSelectedPosition = position;
		selectItem(mCurrentSelectedPosition);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// The drawer callbacks can arrive after the fragment is detached, when getActivity()
		// returns null, hence the isAdded checks.
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, 
				R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!isAdded()) {
					return;
				}
				getActivity().supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				// First open: the flag is set in memory and persisted with apply, so the drawer no
				// longer opens by itself on later starts.
				if (!mUserLearnedDrawer) {
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}
                // Rows are recoloured on each open so the highlight follows
                // mCurrentSelectedPosition, which setUp or a restore may have changed without a
                // tap.
                changeColor(mCurrentSelectedPosition);
                getActivity().supportInvalidateOptionsMenu();
			}
		};

		// Auto-open only for a user who never opened the drawer, and only on a fresh start, not
		// after recreation.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		// Posted so the toggle icon is synced after this setup finishes and the drawer has its
		// state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Each menu-key event opens the drawer when closed and closes it otherwise, and is
        // consumed; other keys are left unhandled.
        mDrawerLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    if (!mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                        mDrawerLayout.openDrawer(mFragmentContainerView);
                    } else if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                        mDrawerLayout.closeDrawer(mFragmentContainerView);
                    }
                    handled = true;
                } 
                return handled;
            } 
        });
	}

	/**
	 * Records the position, closes the drawer once setUp has run and tells the host while
	 * attached; called from onCreate, setUp and row taps.
	 */
	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

    /**
     * Resets every visible row to normal style, then highlights the row at this position, when it
     * is laid out.
     */
    private void changeColor(int position){
        TextView ibefore;
        TextView before;
        for (int i = 0; i < mDrawerRecyclerView.getChildCount(); i++) {
            ibefore = (TextView) mDrawerRecyclerView.getChildAt(i).findViewById(R.id.navigation_icon);
            before = (TextView) mDrawerRecyclerView.getChildAt(i).findViewById(R.id.navigation_text);
            before.setTypeface(null, Typeface.NORMAL);
            ibefore.setTextColor(getResources().getColor(R.color.navigation_icon));
            before.setTextColor(getResources().getColor(R.color.navigation_text));
        }
        // A scrolled list's child index is not the position
        View row = mDrawerRecyclerView.getLayoutManager().findViewByPosition(position);
        if (row == null) return;
        TextView inow = (TextView) row.findViewById(R.id.navigation_icon);
        TextView now = (TextView) row.findViewById(R.id.navigation_text);
        inow.setTextColor(getResources().getColor(R.color.primary_dark));
        now.setTextColor(getResources().getColor(R.color.primary));
        now.setTypeface(null, Typeface.BOLD);
    }
	
	/**
	 * The host must implement NavigationDrawerCallbacks; otherwise attaching fails with this
	 * clearer message.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	/**
	 * Cleared so selectItem never calls a detached activity.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	/**
	 * Read back in onCreate when the fragment is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	/**
	 * Forwarded so the toggle can adjust to the new configuration; mDrawerToggle is created in
	 * setUp, so this relies on setUp having run.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mDrawerLayout != null && isDrawerOpen()) {
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The toggle consumes the action-bar home tap and opens or closes the drawer; other items go
	 * to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * The host must be an ActionBarActivity for the support action bar used in setUp.
	 */
	private ActionBar getActionBar() {
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Inner, not static, so row clicks can call the fragment's selectItem and changeColor.
	 */
	public class NavigationAdapter extends RecyclerView.Adapter<NavigationViewHolder> {

        private Context mContext;

        private ArrayList<HashMap<String,String>> navigation;

        public NavigationAdapter(ArrayList<HashMap<String,String>> navigation, Context mContext){
            this.navigation = navigation;
            this.mContext = mContext;
        }

        @Override
        public int getItemCount() {
            return navigation.size();
        }

        @Override
        public void onBindViewHolder(NavigationViewHolder navigationViewHolder, final int position) {
            final HashMap<String,String> info = navigation.get(position);
            // The icon font is loaded from assets on every bind.
            navigationViewHolder.icon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Material-Design-Iconic-Font.ttf"));
            navigationViewHolder.icon.setText(info.get("navigation_icon"));
            navigationViewHolder.text.setText(info.get("navigation_text"));
            // The separator shows on the row whose text equals the fifth entry of the navigation
            // array, index 4, so that array needs at least five entries; any row with the same
            // text would match too.
            if(info.get("navigation_text").equals(mContext.getResources().getStringArray(R.array.navigation)[4])){
                navigationViewHolder.separator.setVisibility(View.VISIBLE);
            } else {
                navigationViewHolder.separator.setVisibility(View.GONE);
            }
            // position is captured when the row is bound; a tap selects it, which notifies the
            // host and closes the drawer, then highlights the row.
            navigationViewHolder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(position);
                    changeColor(position);
                }
            });
        }

        @Override
        public NavigationViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.navigation_contents, viewGroup, false);
            
            return new NavigationViewHolder(itemView);
        }
    }

    /**
     * Looks up the row's views once so binding does not search the layout again.
     */
    public static class NavigationViewHolder extends RecyclerView.ViewHolder {
        protected TextView icon;
        protected TextView text;
        protected FrameLayout content;
        protected View separator;
        
        public NavigationViewHolder(View v) {
            super(v);
            icon = (TextView)  v.findViewById(R.id.navigation_icon);
            text = (TextView) v.findViewById(R.id.navigation_text);
            content = (FrameLayout) v.findViewById(R.id.navigation_content_frame);
            separator = v.findViewById(R.id.navigation_separator);
        }
    }

	/**
	 * Implemented by the host activity; position is the index into the navigation array of the
	 * tapped or restored item.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}
}
