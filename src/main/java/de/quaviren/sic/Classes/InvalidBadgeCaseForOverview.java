package de.quaviren.sic.Classes;

/**
 * Klasse InvalidBadgeCaseForOverview
 * Standard Objekt für die Anzeige eines Vorfalls in der Vorfallübersicht
 */

public class InvalidBadgeCaseForOverview extends InvalidBadgeCase {
    /**
     * location
     * (string) Name des Orts, an dem der Vorfall stattgefunden hat
     */
    private String location;

    /**
     * incidentId
     * (string) Id des erfassten Vorfalls, leer wenn der Fall noch nicht bearbeitet wurde
     */
    private String incidentId;

    /**
     * The first seven arguments go unchanged to InvalidBadgeCase. Here location holds a name, not
     * a location id.
     */
    public InvalidBadgeCaseForOverview(String checkId, String personId, String firstName, String lastName, String company, String timestamp, int badgeState, String location, String incidentId) {
        super(checkId, personId, firstName, lastName, company, timestamp, badgeState);
        this.location = location;
        this.incidentId = incidentId;
    }

    public String getLocation() {
        return location;
    }

    public String getIncidentId() {
        return incidentId;
    }
}
