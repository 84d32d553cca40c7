package de.quaviren.sic;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import de.quaviren.sic.Activities.MainActivity;

/**
 * Starts the app (run with "mvn -B test -Dtest=AppStart"): Robolectric is Android's stand-in host and
 * the stand-in EMS server answers. Signs in at LoginActivity with the stand-in's URL and staff
 * account, opens the control panel from the intent that LoginActivity starts, and prints what it shows.
 */
public class AppStart extends SicTestBase {

    @Test
    public void start() {
        // Prints the server address and account, so the output shows what the panel signed in
        // with.
        System.out.println("EMS stand-in: " + server.url() + " (user " + USER + ", password " + PASSWORD + ")");
        MainActivity main = openPanel();
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        System.out.println("Title:  " + main.getSupportActionBar().getTitle());
        System.out.println("Drawer: " + text(header, R.id.name) + " / " + text(header, R.id.nav_company) + " / " + text(header, R.id.event_name));
        System.out.println("Page:   " + page(main).getClass().getSimpleName());
        RecyclerView list = main.findViewById(R.id.badge_case_list);
        // The list fills from a background request, so the test waits for rows instead of reading
        // them at once.
        waitFor("red-light rows", () -> list.getAdapter().getItemCount() > 0);
        // Rows are held oldest first, so counting down prints the newest check first.
        for (int i = list.getAdapter().getItemCount() - 1; i >= 0; i--) {
            View row = row(list, i);
            System.out.println("  " + text(row, R.id.timestamp) + "  " + text(row, R.id.name) + " (" + text(row, R.id.nav_company) + ")  " + text(row, R.id.badge_state));
        }
    }
}
