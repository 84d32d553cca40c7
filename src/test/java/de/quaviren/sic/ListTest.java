/*
 * Checks the start list of failed badge checks. The first test filters the list by the active
 * location, shows rows oldest first, opens the person screen from a row, and drops the row once
 * its incident is reported. The second test turns on automatic refresh and checks that the list
 * shrinks without pressing reload.
 */
package de.quaviren.sic;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;


import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Activities.PersonOverviewActivity;
import de.quaviren.sic.Classes.SettingsHandler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ListTest extends SicTestBase {

    @Test
    public void showsFailedChecksOfTheActiveLocationAndDropsAHandledOneOnRefresh() {
        // The location is set before the panel opens, so the first load already shows only
        // location 3's two failed checks.
        SettingsHandler.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setCurrentActiveLocation(3);
        MainActivity main = openPanel();
        RecyclerView list = main.findViewById(R.id.badge_case_list);
        waitForReply();
        assertEquals(2, list.getAdapter().getItemCount());
        // Index 0 is the oldest check; rows run from earliest to latest time.
        View oldest = row(list, 0);
        assertEquals("Jürgen Müller", text(oldest, R.id.name));
        assertEquals("Bühnenbau Süd GmbH", text(oldest, R.id.nav_company));
        assertEquals("18:02", text(oldest, R.id.timestamp));
        assertEquals(main.getString(R.string.badge_invalid), text(oldest, R.id.badge_state));
        assertEquals("18:10", text(row(list, 1), R.id.timestamp));

        oldest.performClick();
        Intent person = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonOverviewActivity.class.getName(), person.getComponent().getClassName());
        assertEquals("P-201", person.getStringExtra(PersonOverviewActivity.INTENT_KEY_PERSON_ID));
        // A row click passes both the person id and the check id to the person screen.
        assertEquals("C-1002", person.getStringExtra(PersonOverviewActivity.INTENT_KEY_CHECK_ID));

        // Reporting an incident, even with an empty comment, marks check C-1002 as handled, so the
        // next reload leaves only the 18:10 row.
        reportIncident(person, "");
        main.findViewById(R.id.list_reload_button).performClick();
        waitForReply();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("18:10", text(row(list, 0), R.id.timestamp));
    }

    @Test
    public void autoRefreshReloadsWithoutThePress() {
        SettingsHandler.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setSettingsAutoRefresh(true);
        MainActivity main = openPanel();
        RecyclerView list = main.findViewById(R.id.badge_case_list);
        // With no active location set, the list holds four rows.
        waitFor("rows", () -> list.getAdapter().getItemCount() == 4);
        row(list, 0).performClick();

        reportIncident(shadowOf(main).getNextStartedActivity(), "");
        // Advancing the main looper by one second lets the scheduled refresh run, so the list
        // drops to three rows without the reload button.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        waitFor("refresh", () -> list.getAdapter().getItemCount() == 3);
    }
}
