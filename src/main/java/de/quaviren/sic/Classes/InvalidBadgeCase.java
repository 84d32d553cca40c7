package de.quaviren.sic.Classes;

/**
 * Klasse InvalidBadgeCase
 * Standard Objekt für die Anzeige eines Vorfalls mit einem ungültigen Ausweis
 */

public class InvalidBadgeCase extends Person {
    /**
     * checkId
     * (string) Id des Checks bei denen der Ausweis des Besitzers gefallen ist
     */
    private String checkId;

    /**
     * timestamp
     * (string) Den Zeitpunkt an dem der Vorfall stattgefunden hat
     */
    private String timestamp;

    /**
     * badgeState
     * (int) Status des Ausweises
     */
    private int badgeState;

    /**
     * checkId comes first, before the Person fields. badgeState is expected to be one of the
     * BadgeState constants, and timestamp is stored as text without parsing.
     */
    public InvalidBadgeCase(String checkId, String personId, String firstName, String lastName, String company, String timestamp, int badgeState) {
        super(personId, firstName, lastName, company);
        this.checkId = checkId;
        this.timestamp = timestamp;
        this.badgeState = badgeState;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getBadgeState() {
        return badgeState;
    }

    public void setBadgeState(int badgeState) {
        this.badgeState = badgeState;
    }

    public String getCheckId() {
        return checkId;
    }

    public void setCheckId(String checkId) {
        this.checkId = checkId;
    }
}
