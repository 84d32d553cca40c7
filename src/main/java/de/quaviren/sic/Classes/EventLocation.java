package de.quaviren.sic.Classes;

/**
 * Klasse EventLocation
 * Standard Objekt für die Anzeige eines Ortes, der zu einem Event gehört
 */

public class EventLocation {
    /**
     * locationId
     * (int) Id des Orts
     */
    private int locationId;

    /**
     * locatonName
     * (string) Name des Orts
     */
    private String locatonName;

    /**
     * locatonName is spelled this way in both the field and its accessors; renaming it changes the
     * public getter and setter.
     */
    public EventLocation(int locationId, String locatonName) {
        this.locationId = locationId;
        this.locatonName = locatonName;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getLocatonName() {
        return locatonName;
    }

    public void setLocatonName(String locatonName) {
        this.locatonName = locatonName;
    }
}
