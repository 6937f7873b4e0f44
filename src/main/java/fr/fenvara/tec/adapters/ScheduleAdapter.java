/*
 * Lists the times for one line at one stop, mixed with info rows, and opens EndOfCourses for a
 * tapped time. An info row shows only its text and has no click. A time row's info string holds an
 * integer: a value of 0 or more adds a marker built by Utils.toChar after the time, and a negative
 * value hides it. The network, line and stop are fixed for the adapter and are sent with the
 * tapped schedule in the intent.
 */
package fr.fenvara.tec.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.fenvara.tec.R;
import fr.fenvara.tec.activities.EndOfCourses;
import fr.fenvara.tec.objects.Line;
import fr.fenvara.tec.objects.Network;
import fr.fenvara.tec.objects.Schedule;
import fr.fenvara.tec.objects.Stop;
import fr.fenvara.tec.utils.Utils;

import java.util.List;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {
    private List<Schedule> scheduleList;
    private Network network;
    private Line line;
    private Stop stop;
    private Context mContext;

    public ScheduleAdapter(List<Schedule> scheduleList, Network network, Line line, Stop stop, Context mContext) {
        this.scheduleList = scheduleList;
        this.network = network;
        this.line = line;
        this.stop = stop;
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return scheduleList.size();
    }

    @Override
    public void onBindViewHolder(ScheduleViewHolder scheduleViewHolder, final int i) {
        final Schedule scheduleList_position = scheduleList.get(i);
        // Both branches set the visibility of all three views and the listener, because a recycled
        // holder may last have shown the other kind of row.
        if (scheduleList_position.isInfo()){
            scheduleViewHolder.scheduleTime.setVisibility(View.GONE);
            scheduleViewHolder.scheduleInfo.setVisibility(View.GONE);
            scheduleViewHolder.scheduleInfos.setVisibility(View.VISIBLE);
            scheduleViewHolder.scheduleInfos.setText(scheduleList_position.getInfo());
            scheduleViewHolder.itemView.setOnClickListener(null);
        }
        else {
            scheduleViewHolder.scheduleInfos.setVisibility(View.GONE);
            scheduleViewHolder.scheduleTime.setVisibility(View.VISIBLE);
            // For time rows, getInfo must be an integer string; anything else throws
            // NumberFormatException during binding.
            int info = Integer.parseInt(scheduleList_position.getInfo());
            scheduleViewHolder.scheduleTime.setText(scheduleList_position.getStringTime());
            // Example: info "2" shows a tab, '(', Utils.toChar(2) and ')' after the time, while
            // "-1" hides the marker view.
            if (info > -1) {
                scheduleViewHolder.scheduleInfo.setVisibility(View.VISIBLE);
                scheduleViewHolder.scheduleInfo.setText("\t(" + Utils.toChar(info) + ")");
            } else
                scheduleViewHolder.scheduleInfo.setVisibility(View.GONE);
            // Replaces the listener left on a recycled holder. It sends the schedule captured for
            // this row.
            scheduleViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent mainIntent = new Intent(mContext, EndOfCourses.class);
                    mainIntent.putExtra("city_network", network);
                    mainIntent.putExtra("Line", line);
                    mainIntent.putExtra("Stop", stop);
                    // The schedule goes out with the network, line and stop fixed at construction,
                    // under the keys "city_network", "Line", "Stop" and "schedule".
                    mainIntent.putExtra("schedule", scheduleList_position);
                    mContext.startActivity(mainIntent);
                }
            });
        }
    }

    @Override
    public ScheduleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.schedule, viewGroup, false);
        return new ScheduleViewHolder(itemView);
    }

    public static class ScheduleViewHolder extends RecyclerView.ViewHolder {
        protected TextView scheduleTime;
        protected TextView scheduleInfo;
        protected TextView scheduleInfos;

        public ScheduleViewHolder(View v) {
            super(v);
            // The views are found once per holder, so binding does not search the view tree again.
            scheduleTime = (TextView) v.findViewById(R.id.schedule_time);
            scheduleInfo = (TextView) v.findViewById(R.id.schedule_info);
            scheduleInfos = (TextView) v.findViewById(R.id.schedule_infos);
        }
    }

}
