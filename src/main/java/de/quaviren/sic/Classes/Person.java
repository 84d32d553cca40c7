package de.quaviren.sic.Classes;

/**
 * Klasse Person
 * Standard Objekt für eine Person, die beim Event registriert ist
 */

public class Person {
    /**
     * personId
     * (string) Id der Person
     */
    private String personId;

    /**
     * firstName
     * (string) Vorname der Person
     */
    private String firstName;

    /**
     * lastName
     * (string) Nachname der Person
     */
    private String lastName;

    /**
     * company
     * (string) Firma der Person
     */
    private String company;

    /**
     * All four values are fixed here. There are no setters, so a changed person needs a new
     * object.
     */
    public Person(String personId, String firstName, String lastName, String company) {
        this.personId = personId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.company = company;
    }

    public String getPersonId() {
        return personId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }
}
