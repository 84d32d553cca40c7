package de.quaviren.sic.Classes;

/**
 * Klasse Authorization
 * Standard Objekt für eine Authorisierung, die einem User zur Verfügung stehen kann
 */

public class Authorization {
    /**
     * authId
     * (string) Id der Berechtigung
     */
    private String authId;

    /**
     * checked
     * (bool) Checkbox zur optischen Anzeige
     */
    private boolean checked;

    /**
     * authDescription
     * (string) Beschreibung der Berechtigung
     */
    private String authDescription;


    /**
     * All three values are stored as given. checked only drives the checkbox shown to the user and
     * says nothing about whether the id is actually granted.
     */
    public Authorization(String authId, boolean checked, String authDescription) {
        this.authId = authId;
        this.checked = checked;
        this.authDescription = authDescription;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Changing this alters only the display state of the checkbox.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getAuthDescription() {
        return authDescription;
    }

    public void setAuthDescription(String authDescription) {
        this.authDescription = authDescription;
    }
}
