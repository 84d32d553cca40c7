/*
 * Feeds a RecyclerView with selectable incident comments. Each row shows a description, a checked
 * or unchecked indicator image, and optional text and background colours. onBindViewHolder copies
 * one IncidentChoice's state into a reused ViewHolder and installs a click listener that flips
 * both the choice's checked flag and the row's image. The selection therefore lives in the list
 * objects themselves and can be read back through getIncidentChoices.
 */
package de.quaviren.sic.Classes;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quaviren.sic.R;

import java.util.ArrayList;

/**
 * Adapter für die Anzeige der Kommentare, die bei Vorfällen ausgewählt werden können
 */

public class IncidentChoiceAdapter extends RecyclerView.Adapter<IncidentChoiceAdapter.ViewHolder> {
    //Metainformationen
    public static int INCIDENT_CHECKED = R.drawable.ic_checked_100;
    public static int INCIDENT_UNCHECKED = R.drawable.ic_unchecked_100;
    public static int INCIDENT_COLUMNS = 4;

    //Liste der Kommentare
    ArrayList<IncidentChoice> incidentChoices = new ArrayList<>();

    /**
     * Keeps a reference to the caller's list rather than a copy, so toggles made by clicks are
     * visible in that same list.
     */
    public IncidentChoiceAdapter(ArrayList<IncidentChoice> incidentChoices) {
        this.incidentChoices = incidentChoices;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Aufbau des View Holders
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.incident_item, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //Hole aktuellen Kommentar
        final IncidentChoice currentChoice = incidentChoices.get(position);
        //Setze Text
        holder.checkName.setText(currentChoice.getDescription());
        //Setze Checked
        holder.setChecked(currentChoice.isChecked());
        //Setze Farbe
        if (currentChoice.getColor() != null && !currentChoice.getColor().equals("")) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // only null and empty strings are filtered out before this call.
            holder.checkIndicator.setColorFilter(Color.parseColor(currentChoice.getColor()));
            holder.checkName.setTextColor(Color.parseColor(currentChoice.getColor()));
        } else {
            //Wiederverwendete Views zeigen sonst die Farben der vorigen Aktion
            holder.checkIndicator.setColorFilter(Color.WHITE);
            holder.checkName.setTextColor(Color.WHITE);
        }
        if (currentChoice.getBackgroundColor() != null && !currentChoice.getBackgroundColor().equals("")) {
            holder.checkBackground.setBackgroundColor(Color.parseColor(currentChoice.getBackgroundColor()));
        } else {
            // A null or empty background falls back to the colorChoice resource. This also
            // replaces a background colour left behind by a recycled row.
            holder.checkBackground.setBackgroundResource(R.color.colorChoice);
        }
        if (currentChoice.isChecked()) {
            // Logs a warning on every bind of a checked row, including rebinds caused by
            // scrolling.
            Log.w("IncidentChoices", "IncidentChoice at Position " + position + " is checked");
        }
        //Implementiere OnClickListener
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Kehre Wahl um
                boolean isChecked = currentChoice.isChecked();
                // setOnClickListener replaces the listener on each bind, so a recycled row toggles
                // only the choice it was last bound to. The model is flipped before the view so a
                // later rebind shows the same state. For example, a checked choice becomes
                // unchecked and its row shows INCIDENT_UNCHECKED.
                currentChoice.setChecked(!isChecked);
                holder.setChecked(!isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows whichever list is currently held, including one set through
        // setIncidentChoices.
        return incidentChoices.size();
    }

    public ArrayList<IncidentChoice> getIncidentChoices() {
        return incidentChoices;
    }

    /**
     * Only swaps the reference. getItemCount and onBindViewHolder use the new list from their next
     * call onward.
     */
    public void setIncidentChoices(ArrayList<IncidentChoice> incidentChoices) {
        this.incidentChoices = incidentChoices;
    }

    /**
     * Holder für einzelne Kommentare Objekte
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        //Aktuelles View
        View itemView;
        //Checkbox
        boolean isChecked;
        //Bild Indikator, ob die Checkbox gecheckt ist
        ImageView checkIndicator;
        //Name/Text
        TextView checkName;
        //Layout im Hintergrund
        LinearLayout checkBackground;

        /**
         * Looks up the three child views once per holder. The indicator is tinted white until
         * onBindViewHolder applies the choice's colour.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            isChecked = false;
            this.itemView = itemView;
            checkIndicator = (ImageView) itemView.findViewById(R.id.check_indicator);
            checkIndicator.setColorFilter(Color.WHITE);
            checkName = (TextView) itemView.findViewById(R.id.check_name);
            checkBackground = (LinearLayout) itemView.findViewById(R.id.check_background);
        }

        /**
         * Funktion um das aktuelle Element im View auf checked zu setzen
         *
         * @param checked boolean ob der aktuelle View gecheckt wird
         */
        public void setChecked(boolean checked) {
            // Only the indicator image changes here. The tint and text colour set during binding
            // stay as they were.
            isChecked = checked;
            if (checked) {
                checkIndicator.setImageResource(INCIDENT_CHECKED);
            } else {
                checkIndicator.setImageResource(INCIDENT_UNCHECKED);
            }
        }
    }
}
