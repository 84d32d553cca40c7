/*
 * Fills in the incident page for someone who is not registered and checks what the server
 * receives, what the app shows, and which page follows. The first test covers a complete upload
 * with umlauts, contact data, the active location and one chosen action. The second test covers
 * refusal when no name is given. The third covers a server refusal after the session cookies are
 * removed. server.incidents counts the uploads that were accepted.
 */
package de.quaviren.sic;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Classes.SettingsHandler;
import de.quaviren.sic.Fragments.Incident;
import de.quaviren.sic.Fragments.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IncidentTest extends SicTestBase {

    @Test
    public void incidentWithoutPersonIsSentWithNamesContactCommentAndActions() throws Exception {
        MainActivity main = openPanel();
        // The active location is set before the page opens and is sent as OrtId 2.
        SettingsHandler.getInstance(main).setCurrentActiveLocation(2);
        openPage(main, SettingsHandler.PAGE_ID_INCIDENT);
        // The umlauts check that non-ASCII text survives the upload unchanged.
        type(main, R.id.first_name_input, "Jörg");
        type(main, R.id.last_name_input, "Weiß");
        type(main, R.id.company_input, "Gäste");
        type(main, R.id.contact_input, "0170 123456");
        type(main, R.id.multiline_comment, "Über den Zaun gestiegen");
        // Clicking row 2 toggles the third action, A-3, to done; the other two stay unchecked.
        row((RecyclerView) main.findViewById(R.id.choices_layout), 2).performClick();
        main.findViewById(R.id.save_button).performClick();
        waitForReply();

        assertEquals(main.getString(R.string.incident_created_successfully), ShadowToast.getTextOfLatestToast());
        // A successful save switches the panel back to the List page.
        assertTrue(page(main) instanceof List);
        assertEquals(1, server.incidents.size());
        JSONObject incident = server.incidents.get(0);
        assertEquals("Jörg Weiß Gäste 0170 123456 Über den Zaun gestiegen P-100 2", incident.getString("Vorname") + " " + incident.getString("Nachname") + " "
                + incident.getString("Firma") + " " + incident.getString("Kontaktdaten") + " " + incident.getString("Kommentar") + " "
                + incident.getString("AutorId") + " " + incident.getInt("OrtId"));
        assertEquals("[{\"AktionId\":\"A-1\",\"Erledigt\":false},{\"AktionId\":\"A-2\",\"Erledigt\":false},{\"AktionId\":\"A-3\",\"Erledigt\":true}]",
                incident.getJSONArray("Aktionen").toString());
    }

    @Test
    public void incidentWithoutFirstOrLastNameIsRefused() {
        MainActivity main = openPanel();
        openPage(main, SettingsHandler.PAGE_ID_INCIDENT);
        type(main, R.id.company_input, "Gäste");
        type(main, R.id.multiline_comment, "Kommentar");
        main.findViewById(R.id.save_button).performClick();

        // Company and comment alone are not enough; the refusal happens before any request is
        // made.
        assertEquals(main.getString(R.string.not_enough_data), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.incidents.size());
        // Adding only the last name is accepted, so a first name is not required.
        type(main, R.id.last_name_input, "Weiß");
        main.findViewById(R.id.save_button).performClick();
        waitForReply();
        assertEquals(1, server.incidents.size());
    }

    @Test
    public void incidentTheServerRefusesIsReportedAndKeptOnThePage() {
        MainActivity main = openPanel();
        openPage(main, SettingsHandler.PAGE_ID_INCIDENT);
        type(main, R.id.last_name_input, "Weiß");
        // the session has ended, so the server refuses the upload
        SettingsHandler.getInstance(main).getCookieManager().getCookieStore().removeAll();
        main.findViewById(R.id.save_button).performClick();
        waitForReply();

        assertEquals(main.getString(R.string.incident_not_saved), ShadowToast.getTextOfLatestToast());
        // On refusal the page stays open and keeps the typed input, so the user can save again.
        assertTrue(page(main) instanceof Incident);
        assertEquals("Weiß", text(main.findViewById(R.id.content_frame), R.id.last_name_input));
        assertEquals(0, server.incidents.size());
    }

    /**
     * Sets text directly on the view with the given id in the panel's current layout.
     */
    static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }
}
