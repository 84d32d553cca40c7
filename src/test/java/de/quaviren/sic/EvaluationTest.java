/*
 * Opens the evaluation page from the control panel and checks the day list: its count, the second
 * day's date and the per-location figures shown in that day's table.
 */
package de.quaviren.sic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TableLayout;

import org.junit.Test;

import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Classes.SettingsHandler;

import static org.junit.Assert.assertEquals;

public class EvaluationTest extends SicTestBase {

    @Test
    public void showsEachDayWithItsLocationsTable() {
        MainActivity main = openPanel();
        openPage(main, SettingsHandler.PAGE_ID_EVALUATION);
        RecyclerView days = main.findViewById(R.id.evaluation_layout);
        // The two days are the days present in the evaluation data the server sends.
        assertEquals(2, days.getAdapter().getItemCount());

        View secondDay = row(days, 1);
        assertEquals("27.10.2017", text(secondDay, R.id.day));
        TableLayout table = secondDay.findViewById(R.id.information_layout);
        // Four table rows for the second day; child 1 is the row for the location named Trigon.
        assertEquals(4, table.getChildCount());
        View trigon = table.getChildAt(1);
        assertEquals("Trigon", text(trigon, R.id.location_name));
        assertEquals("2", text(trigon, R.id.number_all_incidents));
        assertEquals("123432", text(trigon, R.id.number_incidents_solved));
        assertEquals("12360", text(trigon, R.id.number_badges_deactivated));
        assertEquals("26234234", text(trigon, R.id.number_o_b));

        // a refreshed list binds its rows again: each day keeps one row per location
        days.getAdapter().notifyDataSetChanged();
        assertEquals(4, ((TableLayout) row(days, 1).findViewById(R.id.information_layout)).getChildCount());
    }
}
