/*
 * Builds a list of evaluation days when the fragment is constructed and shows it in a vertical
 * RecyclerView with one card per day. Each card holds a table that receives one inflated row per
 * location, showing that location's name and four counts. The fragment's evaluationDays list is
 * handed by reference to the adapter, so both read the same list and no copy is kept.
 */
package de.quaviren.sic.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.quaviren.sic.Classes.EvaluationDay;
import de.quaviren.sic.Classes.EvaluationLocation;
import de.quaviren.sic.R;

import java.util.ArrayList;

/**
 * This class is generating view for viewing evaluation data
 */
public class Evaluation extends Fragment
{
    View                    mView;
    RecyclerView            evaluationLayout;
    LinearLayoutManager     layoutManager;

    /**
     * Filled in the constructor, so it is complete before onCreateView hands it to the adapter.
     */
    ArrayList<EvaluationDay>evaluationDays = new ArrayList<>();


    /**
     * Fills the list with two days of four EvaluationLocation entries each; the second day differs
     * from the first only in the counts of its second location. This runs once per fragment
     * instance, so recreating the view does not add more days.
     */
    public Evaluation()
    {
        ArrayList<EvaluationLocation> evaluationLocationsTMP1 = new ArrayList<>();
        evaluationLocationsTMP1.add(new EvaluationLocation(1,"Bellevue",186,132,160,26));
        evaluationLocationsTMP1.add(new EvaluationLocation(2,"Trigon",186,132,160,26));
        evaluationLocationsTMP1.add(new EvaluationLocation(3,"Haupteingang",186,132,160,26));
        evaluationLocationsTMP1.add(new EvaluationLocation(4,"Pavillion",186,132,160,26));
        evaluationDays.add(new EvaluationDay("26.10.2017",evaluationLocationsTMP1));

        ArrayList<EvaluationLocation> evaluationLocationsTMP2 = new ArrayList<>();
        evaluationLocationsTMP2.add(new EvaluationLocation(1,"Bellevue",186,132,160,26));
        evaluationLocationsTMP2.add(new EvaluationLocation(2,"Trigon",2,123432,12360,26234234));
        evaluationLocationsTMP2.add(new EvaluationLocation(3,"Haupteingang",186,132,160,26));
        evaluationLocationsTMP2.add(new EvaluationLocation(4,"Pavillion",186,132,160,26));
        evaluationDays.add(new EvaluationDay("27.10.2017",evaluationLocationsTMP2));


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView                   = inflater.inflate(R.layout.fragment_evaluation, container, false);

        // The RecyclerView needs a layout manager before it can lay out any card; a
        // LinearLayoutManager stacks the day cards vertically.
        evaluationLayout        = mView.findViewById(R.id.evaluation_layout);
        layoutManager           = new LinearLayoutManager(getContext());
        evaluationLayout.setLayoutManager(layoutManager);

        // The adapter receives the fragment's own list, so it shows exactly the days built in the
        // constructor.
        EvaluationAdapter adapter = new EvaluationAdapter(evaluationDays);
        evaluationLayout.setAdapter(adapter);

        return mView;
    }

    public class EvaluationAdapter extends RecyclerView.Adapter<EvaluationAdapter.ViewHolder> {

        /**
         * This empty list is replaced by the constructor argument and only exists until then; the
         * field shadows the fragment's field of the same name.
         */
        ArrayList<EvaluationDay> evaluationDays = new ArrayList<>();

        EvaluationAdapter(ArrayList<EvaluationDay> evaluationDays)
        {
            this.evaluationDays = evaluationDays;
        }

        @Override
        public EvaluationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The card root is cast to LinearLayout, so the item layout's root must be one;
            // attachToRoot is false because the RecyclerView attaches the card itself.
            LinearLayout    evaluationDayCard         = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.evaluation_list_item, parent, false);
            return new EvaluationAdapter.ViewHolder(evaluationDayCard);
        }

        @Override
        public void onBindViewHolder(EvaluationAdapter.ViewHolder holder, int position) {
            // The adapter position indexes the day list directly, so card order follows list
            // order.
            holder.dayTV.setText(evaluationDays.get(position).getDay());
            // A recycled holder still shows the rows of the day it was bound to before
            holder.informationLayout.removeAllViews();

            // Iterate over every data set of the current day
            for (EvaluationLocation evaluationLocation : evaluationDays.get(position).getLocations())
            {
                // The parent is passed only so the row gets table layout parameters; it is
                // attached by the addView below, once per location.
                TableRow locationView = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.evaluation_location_item, holder.informationLayout, false);

                ((TextView)locationView.findViewById(R.id.location_name)).setText(evaluationLocation.getLocationName());
                ((TextView)locationView.findViewById(R.id.number_all_incidents)).setText(String.valueOf(evaluationLocation.getNumberOfIncidents()));
                ((TextView)locationView.findViewById(R.id.number_incidents_solved)).setText(String.valueOf(evaluationLocation.getNumberOfSolvedIncidents()));
                ((TextView)locationView.findViewById(R.id.number_badges_deactivated)).setText(String.valueOf(evaluationLocation.getNumberOfDeactivatedBadges()));
                ((TextView)locationView.findViewById(R.id.number_o_b)).setText(String.valueOf(evaluationLocation.getNumberOfOB()));

                holder.informationLayout.addView(locationView);
            }
        }

        @Override
        public int getItemCount() {
            // One card per day, so two cards for the list built in the constructor.
            return evaluationDays.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder
        {
            TextView        dayTV;
            TableLayout     informationLayout;

            /**
             * Looks up the day label and the row table once per card so binding does not repeat
             * findViewById.
             */
            ViewHolder(View itemView)
            {
                super(itemView);

                dayTV                   = itemView.findViewById(R.id.day);
                informationLayout       = itemView.findViewById(R.id.information_layout);

            }
        }
    }
}
