/*
 * Holds the evaluation figures for one location: its id and name plus four counters for incidents,
 * solved incidents, deactivated badges and OB. The constructor sets all six values at once, and
 * each value can then be read or replaced on its own through its getter and setter.
 */
package de.quaviren.sic.Classes;

/**
 * Klasse EvaluationLocation
 * Standard Objekt, in dem die Auswertungen für einen bestimmten Ort zusammengefasst werden
 */

public class EvaluationLocation {
    /*
    Id des Ortes
     */
    private int locationId;

    /*
    Name des Ortes
     */
    private String locationName;

    /*
    Anzahl der Vorfälle an diesem Ort
     */
    private int numberOfIncidents;

    /*
    Anzahl der gelösten Vorfälle
     */
    private int numberOfSolvedIncidents;

    /*
    Anzahl der deaktivierten Badges an diesem Ort
     */
    private int numberOfDeactivatedBadges;

    /*
    Anzahl der OB
     */
    private int numberOfOB;

    /**
     * Arguments are stored in field order without checks, so counters may be negative, and solved
     * incidents are not tied to total incidents: 3 incidents with 5 solved are kept exactly as
     * given.
     */
    public EvaluationLocation(int locationId, String locationName, int numberOfIncidents, int numberOfSolvedIncidents, int numberOfDeactivatedBadges, int numberOfOB) {
        this.locationId = locationId;
        this.locationName = locationName;
        this.numberOfIncidents = numberOfIncidents;
        this.numberOfSolvedIncidents = numberOfSolvedIncidents;
        this.numberOfDeactivatedBadges = numberOfDeactivatedBadges;
        this.numberOfOB = numberOfOB;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public int getNumberOfIncidents() {
        return numberOfIncidents;
    }

    /**
     * Each counter setter changes only its own field. Any figure a reader derives from several
     * counters, such as solved out of total, must be worked out again after a change.
     */
    public void setNumberOfIncidents(int numberOfIncidents) {
        this.numberOfIncidents = numberOfIncidents;
    }

    public int getNumberOfSolvedIncidents() {
        return numberOfSolvedIncidents;
    }

    public void setNumberOfSolvedIncidents(int numberOfSolvedIncidents) {
        this.numberOfSolvedIncidents = numberOfSolvedIncidents;
    }

    public int getNumberOfDeactivatedBadges() {
        return numberOfDeactivatedBadges;
    }

    public void setNumberOfDeactivatedBadges(int numberOfDeactivatedBadges) {
        this.numberOfDeactivatedBadges = numberOfDeactivatedBadges;
    }

    public int getNumberOfOB() {
        return numberOfOB;
    }

    public void setNumberOfOB(int numberOfOB) {
        this.numberOfOB = numberOfOB;
    }
}
