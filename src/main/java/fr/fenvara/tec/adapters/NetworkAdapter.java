/*
 * Shows transit networks mixed with section title rows and, on a tap, makes the tapped network the
 * selected one. Title rows carry the id "-42" and show only the title view, with no click handler.
 * A tap compares the network's numeric id with the stored selection. If they match, only a toast
 * appears. Otherwise the id is stored, the profile is registered, and the hosting activity is
 * finished and replaced by TransportsEnCommun: section 4 when coming from TransportsEnCommun
 * itself, section 1 when coming from Didactitiel.
 */
package fr.fenvara.tec.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import fr.fenvara.tec.R;
import fr.fenvara.tec.TransportsEnCommun;
import fr.fenvara.tec.didactitiel.Didactitiel;
import fr.fenvara.tec.objects.Network;
import fr.fenvara.tec.utils.CityNetworks;
import fr.fenvara.tec.utils.Utils;

import java.util.List;

public class NetworkAdapter extends RecyclerView.Adapter<NetworkAdapter.NetworkViewHolder> {
    private List<Network> networkList;
    private Context mContext;

    public NetworkAdapter(List<Network> networkList, Context mContext) {
        this.networkList = networkList;
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return networkList.size();
    }

    @Override
    public void onBindViewHolder(NetworkViewHolder networkViewHolder, int i) {
        final Network networkList_position = networkList.get(i);
        // An id of "-42" marks a section title row rather than a selectable network
        if (networkList_position.getId().equals("-42")) {
            // Each branch sets the visibility of all three views and the listener, because one
            // holder is recycled between title and network rows. Leaving one out would show stale
            // text or keep a stale click.
            networkViewHolder.networkTitle.setText(networkList_position.getName());
            networkViewHolder.networkTitle.setVisibility(View.VISIBLE);
            networkViewHolder.networkCity.setVisibility(View.GONE);
            networkViewHolder.networkName.setVisibility(View.GONE);
            // Clearing the listener makes a recycled holder that last showed a network inert as a
            // title.
            networkViewHolder.itemView.setOnClickListener(null);
        } else {
            networkViewHolder.networkCity.setText(networkList_position.getCity());
            networkViewHolder.networkName.setText(networkList_position.getName());
            networkViewHolder.networkTitle.setVisibility(View.GONE);
            networkViewHolder.networkCity.setVisibility(View.VISIBLE);
            networkViewHolder.networkName.setVisibility(View.VISIBLE);
            // Copies the position into a final local so the anonymous listener can use it.
            final int pos = i;
            networkViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Network network = networkList.get(pos);
                    // Every non-title id must be a decimal integer string, or parseInt throws
                    // NumberFormatException when the row is tapped.
                    int id = Integer.parseInt(network.getId());
                    // Tapping the network that is already selected changes nothing and only shows
                    // a short message.
                    if (id == CityNetworks.getSelectedCityNetworkId(mContext))
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.profile_same), Toast.LENGTH_SHORT).show();
                    else {
                        // The new id and profile are stored before the restart, so they are in
                        // place when TransportsEnCommun starts.
                        CityNetworks.setSelectedCityNetworkId(mContext, id);
                        CityNetworks.registProfile(mContext, network);
                        // Any context that is not TransportsEnCommun is cast to Didactitiel. The
                        // adapter therefore needs one of these two activities as its context, or
                        // the cast throws ClassCastException.
                        if (mContext instanceof TransportsEnCommun) {
                            ((TransportsEnCommun) mContext).finish();
                            Intent mainIntent = new Intent(mContext, TransportsEnCommun.class);
                            // section_number chooses the section that opens: 4 on a switch from
                            // inside TransportsEnCommun.
                            mainIntent.putExtra("section_number", 4);
                            mContext.startActivity(mainIntent);
                        } else {
                            // The first-launch flag is cleared before Didactitiel is finished and
                            // TransportsEnCommun opens on section 1.
                            Utils.setFirstLaunch(mContext, false);
                            ((Didactitiel) mContext).finish();
                            Intent mainIntent = new Intent(mContext, TransportsEnCommun.class);
                            mainIntent.putExtra("section_number", 1);
                            mContext.startActivity(mainIntent);
                        }
                    }
                }
            });
        }
    }

    @Override
    public NetworkViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.network, viewGroup, false);
        return new NetworkViewHolder(itemView);
    }

    public static class NetworkViewHolder extends RecyclerView.ViewHolder {
        protected TextView networkTitle;
        protected TextView networkCity;
        protected TextView networkName;

        public NetworkViewHolder(View v) {
            super(v);
            // The views are found once per holder, so binding does not search the view tree again.
            networkTitle = (TextView) v.findViewById(R.id.tv_select_network);
            networkCity = (TextView) v.findViewById(R.id.network_city);
            networkName = (TextView) v.findViewById(R.id.network_name);
        }
    }
}
