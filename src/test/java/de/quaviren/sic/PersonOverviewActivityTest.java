/*
 * Opens the person screen from the first red-light row and checks what it shows. That includes the
 * details, the daily and location authorizations as check boxes, the check history newest first,
 * the badge count, the badge state and the menu action that starts IncidentActivity with the
 * person's ids. The authorizations helper flattens a layout of check boxes into one line so that a
 * single assertion can compare it.
 */
package de.quaviren.sic;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;

import de.quaviren.sic.Activities.IncidentActivity;
import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Activities.PersonOverviewActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PersonOverviewActivityTest extends SicTestBase {

    @Test
    public void showsDetailsAuthorizationsNewestHistoryFirstAndBadgeCount() {
        MainActivity main = openPanel();
        waitForReply();
        // The click only records the intent, so the activity is built from that intent by hand on
        // the next line.
        row((RecyclerView) main.findViewById(R.id.badge_case_list), 0).performClick();
        // setup runs create, start and resume; the details request shows a progress dialog, which
        // waitForReply waits on.
        PersonOverviewActivity person = org.robolectric.Robolectric.buildActivity(PersonOverviewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitForReply();

        TextView header = person.findViewById(R.id.name);
        assertEquals("Jürgen Müller", header.getText().toString());
        assertEquals("Bühnenbau Süd GmbH", text(person.getWindow().getDecorView(), R.id.nav_company));
        // A multi-line comment keeps its line break.
        assertEquals("Nur mit Begleitung\nSchlüssel für Lager B", text(person.getWindow().getDecorView(), R.id.person_comment));
        // Each entry reads as "label checked", and entries are joined by ", ".
        assertEquals("Freitag true, Samstag false", authorizations(person.findViewById(R.id.day_authorization_layout)));
        assertEquals("Backstage false, Bühne Nord true", authorizations(person.findViewById(R.id.authorization_layout)));
        // The label and the count are joined with one space.
        assertEquals(person.getString(R.string.badge_count) + " 2", text(person.getWindow().getDecorView(), R.id.badge_count));
        assertEquals("Backstage", text(person.getWindow().getDecorView(), R.id.location));
        assertEquals(person.getString(R.string.badge_deactivated), text(person.getWindow().getDecorView(), R.id.badge_state));

        TableLayout history = person.findViewById(R.id.state_layout);
        assertEquals(3, history.getChildCount());
        // EmsStubServer sends the history oldest first, so the page must reverse it to list the
        // newest entry first.
        String[] expected = {"12.06.2026 18:10 Backstage B-5002", "12.06.2026 18:02 Backstage B-5001", "12.06.2026 17:55 Haupteingang B-5001"};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], text(history.getChildAt(i), R.id.time) + " " + text(history.getChildAt(i), R.id.location) + " " + text(history.getChildAt(i), R.id.badge));
        // The newest entry, whose badge is deactivated, is drawn in colorInvalid.
        assertEquals(person.getResources().getColor(R.color.colorInvalid), ((TextView) history.getChildAt(0).findViewById(R.id.state)).getCurrentTextColor());

        shadowOf(person).clickMenuItem(R.id.action_incident);
        Intent incident = shadowOf(person).getNextStartedActivity();
        assertEquals(IncidentActivity.class.getName(), incident.getComponent().getClassName());
        assertEquals("P-201", incident.getStringExtra(PersonOverviewActivity.INTENT_KEY_PERSON_ID));
        // The intent carries the check id of the red-light row as well as the person id.
        assertEquals("C-1002", incident.getStringExtra(PersonOverviewActivity.INTENT_KEY_CHECK_ID));
        assertEquals("Jürgen Müller", incident.getStringExtra(IncidentActivity.INTENT_KEY_NAME));
    }

    /**
     * Casts every child to CheckBox, so the layout must contain only check boxes; an empty layout
     * gives "".
     */
    static String authorizations(LinearLayout layout) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            CheckBox authorization = (CheckBox) layout.getChildAt(i);
            result.append(i > 0 ? ", " : "").append(authorization.getText()).append(' ').append(authorization.isChecked());
        }
        return result.toString();
    }
}
