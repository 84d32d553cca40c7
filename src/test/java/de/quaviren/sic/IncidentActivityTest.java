/*
 * Exercises IncidentActivity through a real flow and through a direct launch. The first test
 * reports an incident from a failed check and checks what reaches the server and where the app
 * returns. The second test saves an empty form and checks that it is refused.
 */
package de.quaviren.sic;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import de.quaviren.sic.Activities.IncidentActivity;
import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Activities.PersonOverviewActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class IncidentActivityTest extends SicTestBase {

    @Test
    public void actionsAndCommentAreSentWithPersonAndCheckThenThePanelReturns() throws Exception {
        MainActivity main = openPanel();
        waitForReply();
        // Row 2 of the list belongs to person P-203 and check C-1005, as the sent incident below
        // confirms.
        row((RecyclerView) main.findViewById(R.id.badge_case_list), 2).performClick();
        PersonOverviewActivity person = reportIncident(shadowOf(main).getNextStartedActivity(), "Ausweis abgenommen");

        assertEquals(person.getString(R.string.incident_created_successfully), ShadowToast.getTextOfLatestToast());
        Intent panel = shadowOf(person).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), panel.getComponent().getClassName());
        // The flags must be exactly CLEAR_TOP, so the existing panel is brought back instead of a
        // second one being stacked on top.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, panel.getFlags());
        JSONObject incident = server.incidents.get(0);
        // P-100 is the signed-in staff member's person id, sent as the author.
        assertEquals("P-203 C-1005 P-100 Ausweis abgenommen", incident.getString("PersonId") + " " + incident.getString("CheckId") + " "
                + incident.getString("AutorId") + " " + incident.getString("Kommentar"));
        // All three loaded actions are sent in their loaded order, each with its done state; only
        // A-1 is done.
        assertEquals("[{\"AktionId\":\"A-1\",\"Erledigt\":true},{\"AktionId\":\"A-2\",\"Erledigt\":false},{\"AktionId\":\"A-3\",\"Erledigt\":false}]",
                incident.getJSONArray("Aktionen").toString());
    }

    @Test
    public void emptyIncidentIsRefused() {
        openPanel();
        // Launched with a person id but no check id, and nothing is chosen or typed before saving.
        Intent intent = new Intent().putExtra(PersonOverviewActivity.INTENT_KEY_PERSON_ID, "P-201");
        IncidentActivity incident = Robolectric.buildActivity(IncidentActivity.class, intent).setup().get();
        incident.findViewById(R.id.save_button).performClick();

        assertEquals(incident.getString(R.string.no_valid_incident), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.incidents.size());
    }
}
