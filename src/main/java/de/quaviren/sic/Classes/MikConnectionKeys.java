/*
 * Collects the string keys for the fields the web server reads and sends, grouped under general
 * fields, locations, events, event objects and history. All of them are public static final String
 * constants.
 */
package de.quaviren.sic.Classes;

/**
 * Klasse MikConnectionKeys
 * Diese Klasse beinhaltet die Keys der einzelnen Felder, die vom Webserver gelesen und gesendet werden
 */

public class MikConnectionKeys {
    //Sonstiges
    public static final String SUCCESS = "Erfolg";
    /**
     * SUCCESS and ERFOLG hold the same value, so code using either name reaches the same field.
     */
    public static final String ERFOLG = "Erfolg";
    public static final String ERLEDIGT = "Erledigt";
    public static final String KENNUNG = "Kennung";
    public static final String BERECHTIGUNGEN = "Berechtigungen";
    public static final String BERECHTIGT = "Berechtigt";
    public static final String TAGESBERECHTIGUNGEN = "Tagesberechtigungen";
    public static final String BESCHREIBUNG = "Beschreibung";
    public static final String STATUS = "Status";
    public static final String BEMERKUNG = "Bemerkung";
    public static final String FARBE = "Farbe";
    /**
     * Values keep their exact spelling and case; for example, HINTERGRUNDFARBE is
     * "HintergrundFarbe" with an inner capital. Changing a value means it no longer matches
     * anything that uses the old one.
     */
    public static final String HINTERGRUNDFARBE = "HintergrundFarbe";
    /**
     * This key is separate from SettingsHandler.SETTINGS_PASSWORD, which is "Password" and names
     * the locally stored preference, not a server field.
     */
    public static final String PASSWORT = "Passwort";

    //Orte
    public static final String ORTE = "Orte";
    public static final String ORT_ID = "OrtId";
    public static final String AUTOR_ID = "AutorId";
    public static final String ORT_NAME = "OrtName";

    //Ereignisse
    public static final String EREIGNISSE = "Ereignisse";
    public static final String CHECK_ID = "CheckId";
    public static final String ZEITPUNKT = "Zeitpunkt";
    public static final String KOMMENTAR = "Kommentar";

    //Ereignisobjekte
    public static final String PERSONEN = "Personen";
    /**
     * PERSON_ID has a different value from SettingsHandler.SETTINGS_PERSON_ID: "PersonId" here
     * versus the preference key "PersonId" there happen to read alike, but the two constants
     * belong to different stores and must not be swapped.
     */
    public static final String PERSON_ID = "PersonId";
    public static final String FIRMA = "Firma";
    public static final String NACHNAME = "Nachname";
    public static final String VORNAME = "Vorname";
    public static final String AKTION_ID = "AktionId";
    public static final String VORFALL_ID = "VorfallId";

    public static final String AKTIONEN = "Aktionen";
    public static final String AUSWEIS = "Ausweis";
    public static final String VORFALL = "Vorfall";
    public static final String PERSON = "Person";
    public static final String KONTAKTDATEN = "Kontaktdaten";
    public static final String AUSWEIS_ID = "AusweisId";
    public static final String EVENT_NAME = "EventName";

    //Historie
    public static final String HISTORIE = "Historie";
}
