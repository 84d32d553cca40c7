package de.quaviren.sic.Classes;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.util.ArrayList;

/**
 * SettingsHandler
 * Steuerungsklasse für die Einstellungen, die vom Benutzer gesetzt werden
 */

public class SettingsHandler {
    //Instanzobjekt für dir Klasse
    private static SettingsHandler instance;
    //Vordefinierte URL
    public static final String DEFAULT_URL = "https://203.0.113.7/ems/event/";
    //Listenelement für die Eventorte
    private ArrayList<EventLocation> eventLocations;
    //Liste der verfügbaren Kommentare
    private ArrayList<IncidentChoice> incidentChoices;
    //SharedPreferences für Speichern der Daten auch nach Neustart des Handys
    private SharedPreferences prefs;
    //CookieManager für aktuelle Session
    private CookieManager cookieManager;
    //Aktuell ausgewählter Ort
    private int currentActiveLocation;

    //Referenzen für Pages (Innere Seiten des Kontrollpanels)
    public static final int PAGE_ID_LIST = 0;
    public static final int PAGE_ID_SCAN = 1;
    public static final int PAGE_ID_SEARCH = 2;
    public static final int PAGE_ID_INCIDENT = 3;
    public static final int PAGE_ID_OVERVIEW = 4;
    public static final int PAGE_ID_EVALUATION = 5;
    public static final int PAGE_ID_SETTINGS = 6;
    public static final int PAGE_ID_LOCATION = 7;

    //Referenzen für Scanmodus
    public static final int SCAN_MODE_RFID = 0;
    public static final int SCAN_MODE_BARCODE = 1;
    public static final int SCAN_MODE_QR_CODE = 2;

    //Referenz für nicht vorhandenen Ort des Besuchers
    public static final int NO_ACTIVE_LOCATION = -1;

    //Referenzen für Einstellungsspeicher
    public static final String SETTINGS_PREFERENCES = "SettingsPreferences";
    public static final String SETTINGS_START_PAGE = "StartPage";
    public static final String SETTINGS_SCAN_MODE = "ScanMode";
    public static final String SETTINGS_URL = "URL";
    public static final String SETTINGS_USER = "User";
    public static final String SETTINGS_PASSWORD = "Password";
    public static final String SETTINGS_PERSON_ID = "PersonId";
    public static final String SETTINGS_AUTO_REFRESH = "AutoRefresh";

    /**
     * Konstruktor, läd die Einstellungen des gespeicherten Profils
     * @param ctx Context des Aufrufers
     */
    public SettingsHandler(Context ctx) {
        // MODE_PRIVATE keeps the file to this app. Renaming SETTINGS_PREFERENCES or any SETTINGS_
        // key falls back to defaults, because values stored under the old name are no longer read.
        this.prefs = ctx.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
        this.cookieManager = new CookieManager();
        // Only prefs survive a restart. Cookies start empty, no location is active, and both lists
        // stay null until they are set; all of this is lost when the process ends.
        this.currentActiveLocation = NO_ACTIVE_LOCATION;
    }

    /**
     * Gibt das Objekt des SettingsHandlers zurück, erzeugt das Objekt wenn es noch nicht existiert
     * @param ctx Context des Aufrufers
     * @return Instanzobjekts des SettingsHandlers
     */
    public static SettingsHandler getInstance(Context ctx) {
        // The first caller's context creates the instance; contexts passed later are ignored.
        if(instance == null)
            instance = new SettingsHandler(ctx);
        return instance;
    }

    /**
     * Liest die Id der gewünschten Start Page aus,
     * Default = 0
     * @return Id der gespeicherten Start Page
     */
    public int getStartPageId() {
        // PAGE_ID_LIST applies until setStartPageId writes a value. A stored id is returned
        // unchecked, so it can lie outside 0 to 7.
        return prefs.getInt(SETTINGS_START_PAGE, PAGE_ID_LIST);
    }
    /**
     * Liest die Id des Scanmodus aus,
     * Default = 0
     * @return Id des gespeicherten Scanmodus
     */
    public int getScanModeId() {
        // The scan mode works the same way: the default is RFID, and a stored value is not
        // range-checked against 0 to 2.
        return prefs.getInt(SETTINGS_SCAN_MODE, SCAN_MODE_RFID);
    }

    /**
     * Liest die gespeicherte URL des Servers aus,
     * Default = (String) DEFAULT_URL
     * @return URL des Servers
     */
    public String getURL() {
        // DEFAULT_URL is used only while the key is missing. Storing an empty string replaces it,
        // because only a missing key falls back.
        return prefs.getString(SETTINGS_URL, DEFAULT_URL);
    }

    /**
     * Liest den gespeicherten User aus,
     * Default = (String) ""
     * @return User der gespeicherten Anmeldedaten
     */
    public String getUser() {
        // An empty string means no credentials have been stored yet.
        return prefs.getString(SETTINGS_USER, "");
    }

    /**
     * Liest das gespeicherte Passwort aus,
     * Default = (String) ""
     * @return Passwort der gespeicherten Anmeldedaten
     */
    public String getPassword() {
        return prefs.getString(SETTINGS_PASSWORD, "");
    }

    /**
     * Liest die gespeicherte Person Id aus,
     * Default = (String) ""
     * @return Person Id der gespeicherten Anmeldedaten
     */
    public String getPersonId() {
        return prefs.getString(SETTINGS_PERSON_ID, "");
    }

    /**
     * Liest die stattfindende Auto Refresh Einstellungen ein,
     * Default = false
     * @return Einstellungen für Auto Refresh
     */
    public boolean getAutoRefresh() {
        return prefs.getBoolean(SETTINGS_AUTO_REFRESH, false);
    }

    /**
     * Liest den aktuell ausgewählten Ort eines Mitarbeiters ein,
     * Default = NO_ACTIVE_LOCATION (-1)
     * @return momentan ausgewählter Ort eines Mitarbeiters
     */
    public int getCurrentActiveLocation() {
        return currentActiveLocation;
    }

    /**
     * Ließt den Namen des gerade aktuell ausgewählten Ortes aus
     * @return Name des Orts oder leerer String
     */
    public String getCurrentActiveLocationName() {
        // eventLocations must be set once a location is active, because the loop reads the list
        // directly.
        if (currentActiveLocation != NO_ACTIVE_LOCATION) {
            for (EventLocation location : eventLocations) {
                // On duplicate ids the first match wins.
                if (location.getLocationId() == currentActiveLocation) {
                    return location.getLocatonName();
                }
            }
            // This is also empty when the active id is not in the list, so callers cannot tell
            // this case from no active location.
            return "";
        } else {
            return "";
        }
    }

    /**
     * Gibt den CookieManager der aktuellen Session (mit den vom Server gesendeten Cookies) zurück
     * @return CookieManager der aktuellen Session
     */
    public CookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * Ließt die ArrayList mit den Eventorten aus
     * @return ArrayList der Eventorte
     */
    public ArrayList<EventLocation> getEventLocations() {
        // Returns null until setEventLocations has been called.
        return eventLocations;
    }

    /**
     * Ließt die ArrayList der Comments für Incidents aus
     * @return ArrayList der möglichen Kommentare für Vorfälle
     */
    public ArrayList<IncidentChoice> getIncidentChoices() { return incidentChoices; }

    /**
     * Speichert die Page Id der Start Page ab
     * @param startPageId zu speichernde Page Id
     */
    public void setStartPageId(int startPageId) {
        // apply writes to disk in the background, but the getters return the new value right away.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SETTINGS_START_PAGE, startPageId);
        editor.apply();
    }

    /**
     * Speichert die Id des Scanmodus ab
     * @param scanModeId zu speichernde Id des Scanmodus
     */
    public void setScanModeId(int scanModeId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SETTINGS_SCAN_MODE, scanModeId);
        editor.apply();
    }

    /**
     * Setzt die URL des Servers
     * @param url zu speichernde URL
     */
    public void setUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SETTINGS_URL, url);
        editor.apply();
    }

    /**
     * Setzt den gespeicherten User
     * @param user zu speichernder User
     */
    public void setUser(String user) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SETTINGS_USER, user);
        editor.apply();
    }

    /**
     * Setzt das Passwort
     * @param password zu speicherndes Passwort
     */
    public void setPassword(String password) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SETTINGS_PASSWORD, password);
        editor.apply();
    }

    /**
     * Setzte die Person Id
     * @param personId zu speichernde Person Id
     */
    public void setPersonId(String personId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SETTINGS_PERSON_ID, personId);
        editor.apply();
    }

    /**
     * Setzte den aktuell angemeldeten Ort des Besuchers
     * @param currentActiveLocation neu anzumledender momentaner Ort des Besuchers
     */
    public void setCurrentActiveLocation(int currentActiveLocation) {
        // This is not persisted; after a restart the location is NO_ACTIVE_LOCATION again.
        this.currentActiveLocation = currentActiveLocation;
    }

    /**
     * Stezt die Auto Refresh Einstellungen
     * @param autoRefresh Einstellungen für Auto Refresh
     */
    public void setSettingsAutoRefresh(boolean autoRefresh) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SETTINGS_AUTO_REFRESH, autoRefresh);
        editor.apply();
    }

    /**
     * Setzte neue Liste der Eventorte
     * @param eventLocations neue ArrayList der Eventorte
     */
    public void setEventLocations(ArrayList<EventLocation> eventLocations) {
        // The list is stored by reference, so later changes to it are seen by
        // getCurrentActiveLocationName.
        this.eventLocations = eventLocations;
    }

    /**
     * Setzte neue Liste der möglichen Kommentare für Vorfälle
     * @param incidentChoices neue Liste der möglichen Kommentare
     */
    public void setIncidentChoices (ArrayList<IncidentChoice> incidentChoices) {
        this.incidentChoices = incidentChoices;
    }
}
