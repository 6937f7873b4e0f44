/*
 * Feeds a RecyclerView with one row per EndOfCourse, showing its time and stop name, and turns a
 * tap on a row into a launch of EndOfCoursesLines. The constructor stores the list, network and
 * context. onCreateViewHolder inflates the end_of_course layout for each new holder.
 * onBindViewHolder refills a reused holder and replaces its click listener, so each tap carries
 * the item that was bound last.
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
import fr.fenvara.tec.activities.EndOfCoursesLines;
import fr.fenvara.tec.objects.EndOfCourse;
import fr.fenvara.tec.objects.Network;

import java.util.List;

public class EndOfCourseAdapter extends RecyclerView.Adapter<EndOfCourseAdapter.EndOfCourseViewHolder> {
    /**
     * Only the reference is stored, so later changes to this list reach the screen only after the
     * RecyclerView is notified.
     */
    private List<EndOfCourse> endOfCourseList;
    private Network network;
    /**
     * Serves both as the source of the intent and as the object that starts the next activity.
     */
    private Context mContext;

    public EndOfCourseAdapter(List<EndOfCourse> endOfCourseList, Network network, Context mContext) {
        this.endOfCourseList = endOfCourseList;
        this.network = network;
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return endOfCourseList.size();
    }

    @Override
    public void onBindViewHolder(EndOfCourseViewHolder endOfCourseViewHolder, int i) {
        // Kept final so the listener opens the item bound at this moment, not whatever the
        // position holds later.
        final EndOfCourse endOfCourse = endOfCourseList.get(i);
        endOfCourseViewHolder.endOfCourseTime.setText(endOfCourse.getStringTime());
        endOfCourseViewHolder.endOfCourseStopName.setText(endOfCourse.getStopName());
        endOfCourseViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent = new Intent(mContext, EndOfCoursesLines.class);
                // The extras travel under the string keys "city_network" and "end_of_course", and
                // the target activity has to use the same keys to read them.
                mainIntent.putExtra("city_network", network);
                mainIntent.putExtra("end_of_course", endOfCourse);
                mContext.startActivity(mainIntent);
            }
        });
    }

    @Override
    public EndOfCourseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.end_of_course, viewGroup, false);
        return new EndOfCourseViewHolder(itemView);
    }

    public static class EndOfCourseViewHolder extends RecyclerView.ViewHolder {
        protected TextView endOfCourseTime;
        protected TextView endOfCourseStopName;

        public EndOfCourseViewHolder(View v) {
            super(v);
            // The views are found once per holder, so binding does not search the view tree again.
            endOfCourseTime = (TextView) v.findViewById(R.id.end_of_course_time);
            endOfCourseStopName = (TextView) v.findViewById(R.id.end_of_course_stop_name);
        }
    }

}
