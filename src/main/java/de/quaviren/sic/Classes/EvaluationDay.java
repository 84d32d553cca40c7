package de.quaviren.sic.Classes;

import java.util.ArrayList;

/**
 * Klasse EvaluationDay
 * Standard Objekt, in dem die Auswertungen für einen bestimmten Tag zusammengefasst werden
 */

public class EvaluationDay {
    /*
    day
    Datum
     */
    private String day;

    /*
    Liste der Auswertung für jeden Ort
     */
    private ArrayList<EvaluationLocation> locations;


    /**
     * day is kept as text and never parsed. The list is stored by reference, so later changes made
     * by the caller show up here.
     */
    public EvaluationDay(String day, ArrayList<EvaluationLocation> locations) {
        this.day = day;
        this.locations = locations;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public ArrayList<EvaluationLocation> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<EvaluationLocation> locations) {
        this.locations = locations;
    }
}
