/*
 * Checks the Overview page against the server's incident overview. The page shows failed checks
 * and person-less incidents, marks rows that have an incident and opens the person of a check. It
 * must also cope with a failed refresh and with a reply that arrives after the user has left the
 * page. The first test creates two incidents beforehand: one for a check through the person screen
 * and one without a person through the Incident page.
 */
package de.quaviren.sic;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Activities.PersonOverviewActivity;
import de.quaviren.sic.Classes.SettingsHandler;
import de.quaviren.sic.Fragments.Overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class OverviewTest extends SicTestBase {

    @Test
    public void listsAllCasesMarksHandledOnesAndOpensThePerson() {
        MainActivity main = openPanel();
        waitForReply();
        // Row 1 of the red-light list on the start page; reportIncident opens that person, checks
        // the first action and saves with the comment.
        row((RecyclerView) main.findViewById(R.id.badge_case_list), 1).performClick();
        reportIncident(shadowOf(main).getNextStartedActivity(), "Begleitet");
        // The Incident page records an incident with no person; only a last name and a comment are
        // filled in.
        openPage(main, SettingsHandler.PAGE_ID_INCIDENT);
        IncidentTest.type(main, R.id.last_name_input, "Weiß");
        IncidentTest.type(main, R.id.multiline_comment, "Ohne Ausweis");
        main.findViewById(R.id.save_button).performClick();
        waitForReply();

        openPage(main, SettingsHandler.PAGE_ID_OVERVIEW);
        waitForReply();
        RecyclerView overview = main.findViewById(R.id.overview_layout);
        // Five rows are expected: the failed checks from the data plus the one incident without a
        // check.
        assertEquals(5, overview.getAdapter().getItemCount());
        // VISIBLE marks the rows that carry an incident: the check reported above at index 1 and
        // the person-less incident at index 4.
        String[] handled = {"INVISIBLE", "VISIBLE", "INVISIBLE", "INVISIBLE", "VISIBLE"};
        for (int i = 0; i < handled.length; i++)
            assertEquals(handled[i], row(overview, i).findViewById(R.id.icon_check).getVisibility() == View.VISIBLE ? "VISIBLE" : "INVISIBLE");

        View deactivated = row(overview, 1);
        assertEquals("Jürgen Müller", text(deactivated, R.id.name));
        assertEquals("Backstage", text(deactivated, R.id.location));
        // The server timestamp is shown as day.month.year hours:minutes, without seconds.
        assertEquals("12.06.2026 18:10", text(deactivated, R.id.timestamp));
        assertEquals(main.getString(R.string.badge_deactivated), text(deactivated, R.id.badge_state));
        deactivated.performClick();
        Intent person = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonOverviewActivity.class.getName(), person.getComponent().getClassName());
        // A row click passes the check id, not the person id.
        assertEquals("C-1003", person.getStringExtra(PersonOverviewActivity.INTENT_KEY_CHECK_ID));

        View withoutPerson = row(overview, 4);
        // The empty first name and the last name are joined with a space, which leaves the leading
        // blank.
        assertEquals(" Weiß", text(withoutPerson, R.id.name));
        // A row without a person gets no click listener, so it opens nothing.
        assertFalse(withoutPerson.hasOnClickListeners());
    }

    @Test
    public void aFailedRefreshEmptiesTheListAndALeftPageTakesItsReplyQuietly() throws Exception {
        MainActivity main = openPanel();
        waitForReply();
        // leave the page before its reply is in
        main.selectFragment(SettingsHandler.PAGE_ID_OVERVIEW);
        main.getSupportFragmentManager().executePendingTransactions();
        // Keeps the overview's own progress dialog, since getLatestDialog would return a newer one
        // later.
        Dialog leftPage = ShadowDialog.getLatestDialog();
        main.selectFragment(SettingsHandler.PAGE_ID_LIST);
        main.getSupportFragmentManager().executePendingTransactions();
        waitForReply();
        // The detached page must still close its dialog when its late reply arrives, without
        // failing.
        waitFor("left page's reply", () -> !leftPage.isShowing());

        Overview overview = openPage(main, SettingsHandler.PAGE_ID_OVERVIEW);
        waitForReply();
        RecyclerView list = main.findViewById(R.id.overview_layout);
        // Lays the list out so that position 0 has a view holder before the refresh fails.
        row(list, 0);
        server.close();
        // The server is closed, so this direct refresh fails.
        overview.fetchOverviewData();
        waitForReply();
        assertEquals(0, list.getAdapter().getItemCount());
        // the list is told, so the rows shown before are dropped
        assertNull(list.findViewHolderForAdapterPosition(0));
    }
}
