package de.quaviren.sic.Classes;

/**
 * Klasse IncidentChoice
 * Standard Objekt für eine Aktion, die bei einem Vorfall ausgewählt werden kann
 */

public class IncidentChoice {
    /**
     * checked
     * (bool) Ob die Aktion ausgewählt (erledigt) ist
     */
    private boolean checked;

    /**
     * choiceId
     * (string) Id der Aktion
     */
    private String choiceId;

    /**
     * description
     * (string) Beschreibung der Aktion
     */
    private String description;

    /**
     * color
     * (string) Farbe des Symbols und der Schrift, z.B. "#FFFFFF"
     */
    private String color;

    /**
     * backgroundColor
     * (string) Hintergrundfarbe der Aktion, z.B. "#C62828"
     */
    private String backgroundColor;

    /**
     * Colour and background colour stay null until set. The master data load always sets them,
     * using an empty string when the server sends none.
     */
    public IncidentChoice(boolean checked, String choiceId, String description) {
        this.checked = checked;
        this.choiceId = choiceId;
        this.description = description;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The only flag that changes after loading. Picking the action toggles it, and it is sent as
     * the action's done flag.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getChoiceId() {
        return choiceId;
    }

    public String getDescription() {
        return description;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
