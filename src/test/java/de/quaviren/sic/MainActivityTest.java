/*
 * Signs in against EmsStubServer through SicTestBase.openPanel, then drives the main panel under
 * Robolectric. It checks the drawer header and that each drawer entry opens its page. It checks
 * that a failed request sends the user back to LoginActivity. It also checks that the settings and
 * location pages keep their choices when reopened. Each test builds its own MainActivity, and
 * SicTestBase clears the SettingsHandler singleton before each test, so a saved start page or
 * location never carries over into the next test.
 */
package de.quaviren.sic;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.quaviren.sic.Activities.LoginActivity;
import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Classes.SettingsHandler;
import de.quaviren.sic.Fragments.Evaluation;
import de.quaviren.sic.Fragments.Incident;
import de.quaviren.sic.Fragments.List;
import de.quaviren.sic.Fragments.Location;
import de.quaviren.sic.Fragments.Overview;
import de.quaviren.sic.Fragments.Scan;
import de.quaviren.sic.Fragments.Search;
import de.quaviren.sic.Fragments.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends SicTestBase {

    @Test
    public void panelShowsPersonAndEventAndEveryDrawerItemOpensItsPage() {
        MainActivity main = openPanel();
        // Header view 0 of the drawer holds the person, company and event taken from the sign-in
        // reply for the staff account.
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Sabine Wächter", text(header, R.id.name));
        assertEquals("Quaviren Sicherheit", text(header, R.id.nav_company));
        assertEquals("Sommerfest Quaviren 2026", text(header, R.id.event_name));
        // No start page has been saved yet, so the panel opens on the List page.
        assertTrue(page(main) instanceof List);

        // The index into this array is both the page id and the drawer menu position, because
        // openPage clicks menu item pageId; for example, id 1 must open Scan. Reordering the menu
        // or this array breaks the check.
        Class<?>[] pages = {List.class, Scan.class, Search.class, Incident.class, Overview.class, Evaluation.class, Settings.class, Location.class};
        for (int pageId = 0; pageId < pages.length; pageId++) {
            assertEquals(pages[pageId], openPage(main, pageId).getClass());
            // The clicked drawer item must also stay checked; swapping the fragment is not enough.
            assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(pageId).isChecked());
        }
    }

    @Test
    public void serverErrorSendsTheUserBackToSignIn() throws Exception {
        MainActivity main = openPanel();
        // Lets the start page's first load finish, so its progress dialog is not mistaken for the
        // one under test.
        waitForReply();
        // With the server socket closed, the reload's request fails, and the panel must handle
        // that as an error.
        server.close();
        main.findViewById(R.id.list_reload_button).performClick();
        // The failing request finishes in the background and posts to the main looper, so this
        // polls instead of checking once.
        waitFor("sign-in", () -> shadowOf(main).peekNextStartedActivity() != null);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Both flags together start LoginActivity in a fresh task, so Back cannot return to the
        // panel.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertEquals(main.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsAreSavedAndShownAgain() {
        MainActivity main = openPanel();
        // The page id doubles as the drawer position that openPage clicks.
        openPage(main, SettingsHandler.PAGE_ID_SETTINGS);
        ((RadioButton) main.findViewById(R.id.barcode)).setChecked(true);
        ((RadioButton) main.findViewById(R.id.search)).setChecked(true);
        main.findViewById(R.id.save).performClick();
        // Runs the work posted by the save click, such as the page switch, before asserting.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Saving leaves Settings for the launch site just chosen, which here is Search.
        assertTrue(page(main) instanceof Search);
        openPage(main, SettingsHandler.PAGE_ID_SETTINGS);
        // Reopening builds a new Settings fragment, so the checked buttons can only come from the
        // stored values.
        assertEquals(R.id.barcode, ((RadioGroup) main.findViewById(R.id.scan_method)).getCheckedRadioButtonId());
        assertEquals(R.id.search, ((RadioGroup) main.findViewById(R.id.launch_site)).getCheckedRadioButtonId());
    }

    @Test
    public void savedLocationIsShownByThePanelAndOnReopen() {
        MainActivity main = openPanel();
        openPage(main, SettingsHandler.PAGE_ID_LOCATION);
        RadioGroup locations = main.findViewById(R.id.location);
        // The four choices come from the master data; the one wanted is the fourth, at index 3.
        assertEquals(4, locations.getChildCount());
        RadioButton backstage = (RadioButton) locations.getChildAt(3);
        assertEquals("Backstage", backstage.getText().toString());
        backstage.setChecked(true);
        ((Switch) main.findViewById(R.id.auto_refresh_switch)).setChecked(true);
        main.findViewById(R.id.save).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The saved location name becomes the action bar subtitle.
        assertEquals("Backstage", main.getSupportActionBar().getSubtitle());
        // After saving a location the panel goes back to the List page.
        assertTrue(page(main) instanceof List);
        openPage(main, SettingsHandler.PAGE_ID_LOCATION);
        assertEquals("Backstage", ((RadioButton) main.findViewById(((RadioGroup) main.findViewById(R.id.location)).getCheckedRadioButtonId())).getText().toString());
        assertTrue(((Switch) main.findViewById(R.id.auto_refresh_switch)).isChecked());
    }
}
