package de.quaviren.sic.Classes;

/**
 * Klasse PersonOverviewState
 * Standard Objekt für einen Eintrag in der Historie einer Person
 */

public class PersonOverviewState {
    /**
     * time
     * (string) Formatierter Zeitpunkt der Prüfung
     */
    private String time;

    /**
     * location
     * (string) Name des Orts der Prüfung
     */
    private String location;

    /**
     * badge
     * (string) Id des geprüften Ausweises
     */
    private String badge;

    /**
     * badgeState
     * (int) Status des Ausweises (siehe BadgeState)
     */
    private int badgeState;

    /**
     * Set once and only read afterwards. time is already display text and is not parsed again.
     */
    public PersonOverviewState(String time, String location, String badge, int badgeState) {
        this.time = time;
        this.location = location;
        this.badge = badge;
        this.badgeState = badgeState;
    }

    public String getTime() {
        return time;
    }

    public String getLocation() {
        return location;
    }

    public String getBadge() {
        return badge;
    }

    public int getBadgeState() {
        return badgeState;
    }
}
