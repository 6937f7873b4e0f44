/*
 * Lists transit lines by code and name and, on a tap, writes a direction into the line before
 * opening StopsManager with the network and the line. A line whose backward name is empty goes
 * straight through with sens id "1". Any other line first shows a dialog with its forward and
 * backward names, and the chosen index picks "1" or "-1". The direction is set on the Line object
 * taken from lineList, so the list entry keeps it.
 */
package fr.fenvara.tec.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.fenvara.tec.R;
import fr.fenvara.tec.activities.StopsManager;
import fr.fenvara.tec.objects.Line;
import fr.fenvara.tec.objects.Network;

import java.util.List;

public class LineAdapter extends RecyclerView.Adapter<LineAdapter.LineViewHolder> {
    private List<Line> lineList;
    private Network network;
    private Context mContext;

    public LineAdapter(List<Line> lineList, Network network, Context mContext) {
        this.lineList = lineList;
        this.network = network;
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return lineList.size();
    }

    @Override
    public void onBindViewHolder(LineViewHolder lineViewHolder, final int position) {
        Line lineList_position = lineList.get(position);
        lineViewHolder.lineCode.setText(lineList_position.getLineCode());
        lineViewHolder.lineName.setText(lineList_position.getLineName());
        lineViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The line is looked up again at tap time from the list, at the position that was
                // bound.
                final Line line = lineList.get(position);
                // An empty backward name marks a single-direction line. getBackward must not
                // return null, or equals throws here.
                if (line.getBackward().equals("")) {
                    // Forward is always id "1", the same value the dialog assigns to its first
                    // entry.
                    line.setSensId("1");
                    line.setSensName(line.getForward());
                    Intent mainIntent = new Intent(mContext, StopsManager.class);
                    mainIntent.putExtra("city_network", network);
                    mainIntent.putExtra("Line", line);
                    mContext.startActivity(mainIntent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    // The order of this array fixes the dialog indices: 0 is forward and 1 is
                    // backward, which the handler below maps to ids.
                    final String[] items = {line.getForward(), line.getBackward()};
                    builder.setTitle(mContext.getResources().getString(R.string.direction))
                            .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String sens_id;
                                    String sens_name;
                                    // Example: picking the second entry gives which == 1, so the
                                    // line gets sens id "-1" and its backward name.
                                    if (which == 0) {
                                        sens_id = "1";
                                        sens_name = line.getForward();
                                    } else {
                                        sens_id = "-1";
                                        sens_name = line.getBackward();
                                    }
                                    // These setters change the shared Line in lineList, so a later
                                    // tap starts from the last direction chosen.
                                    line.setSensId(sens_id);
                                    line.setSensName(sens_name);
                                    Intent mainIntent = new Intent(mContext, StopsManager.class);
                                    mainIntent.putExtra("city_network", network);
                                    mainIntent.putExtra("Line", line);
                                    mContext.startActivity(mainIntent);
                                }
                            });
                    // Nothing starts until an entry is picked; closing the dialog without a choice
                    // leaves the line and the screen unchanged.
                    builder.show();
                }
            }
        });
    }

    @Override
    public LineViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.line, viewGroup, false);
        return new LineViewHolder(itemView);
    }

    public static class LineViewHolder extends RecyclerView.ViewHolder {
        protected TextView lineCode;
        protected TextView lineName;

        public LineViewHolder(View v) {
            super(v);
            // The views are found once per holder, so binding does not search the view tree again.
            lineCode = (TextView) v.findViewById(R.id.line_code);
            lineName = (TextView) v.findViewById(R.id.line_name);
        }
    }

}
