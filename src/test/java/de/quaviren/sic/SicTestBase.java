package de.quaviren.sic;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import de.quaviren.sic.Activities.IncidentActivity;
import de.quaviren.sic.Activities.LoginActivity;
import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Activities.PersonOverviewActivity;
import de.quaviren.sic.Classes.SettingsHandler;
import ems.EmsStubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in EMS server, joined as the app joins itself:
 * sign-in typed into LoginActivity, MainActivity built from the intent that LoginActivity starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SicTestBase {
    protected static final String USER = "wache1";
    protected static final String PASSWORD = "Sicher2026";

    protected EmsStubServer server;

    @Before
    public void startServer() throws Exception {
        // the app keeps its settings and session in a static singleton
        Field instance = SettingsHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton makes each test build fresh settings and session. Otherwise a
        // start page or location saved by an earlier test would carry over.
        instance.set(null, null);
        // A new server per test starts with no sessions and no recorded incidents.
        server = new EmsStubServer();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Runs the main looper until the condition holds; background tasks post their results there. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // Runs what background tasks have posted so far. The sleep gives the server threads
            // time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Runs anything posted together with the result that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected LoginActivity typeLogin(String url, String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.url)).setText(url);
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    /** Presses the sign-in button and returns the intent that LoginActivity then starts. */
    protected Intent signIn(LoginActivity login) {
        clickText(login, login.getString(R.string.login));
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one must be
        // kept from the same call.
        waitFor("sign-in", () -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Signs in with the staff account and opens the control panel on its start page. */
    protected MainActivity openPanel() {
        Intent intent = signIn(typeLogin(server.url(), USER, PASSWORD));
        // MainActivity is built from the intent that sign-in started, as the system would build
        // it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The start page is added through the looper, so it may not be present right after setup.
        waitFor("start page", () -> page(main) != null);
        return main;
    }

    /** Clicks the view that shows the given text. */
    protected static void clickText(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match. It fails with an index error if no view shows the text.
        views.get(0).performClick();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits until the request whose progress dialog was shown last has its reply shown. */
    public static void waitForReply() {
        // Call this only after a request has shown a progress dialog. An older dialog that is
        // already closed would end the wait at once.
        waitFor("reply", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Lays the list out as a screen would and returns the row at the adapter position. */
    protected static View row(RecyclerView list, int position) {
        // The list is made tall enough for every row to be bound. A position that is not laid out
        // has no view holder and fails here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the person of the intent and reports an incident with the first action checked, from its menu. */
    protected PersonOverviewActivity reportIncident(Intent personIntent, String comment) {
        PersonOverviewActivity person = Robolectric.buildActivity(PersonOverviewActivity.class, personIntent).setup().get();
        waitForReply();
        shadowOf(person).clickMenuItem(R.id.action_incident);
        IncidentActivity incident = Robolectric.buildActivity(IncidentActivity.class, shadowOf(person).getNextStartedActivity()).setup().get();
        // Chooses the first action in the list.
        row((RecyclerView) incident.findViewById(R.id.choices_layout), 0).performClick();
        ((EditText) incident.findViewById(R.id.multiline_comment)).setText(comment);
        incident.findViewById(R.id.save_button).performClick();
        waitForReply();
        return person;
    }

    protected static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens a page through its drawer item, as the user does. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T openPage(MainActivity main, int pageId) {
        android.support.design.widget.NavigationView nav = main.findViewById(R.id.nav_view);
        ((android.support.v7.view.menu.MenuBuilder) nav.getMenu()).performItemAction(nav.getMenu().getItem(pageId), 0);
        // Runs the fragment transaction that the item started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(page(main));
        return (T) page(main);
    }
}
