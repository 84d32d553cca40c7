/*
 * Drives the Search page against the test server. It covers the last-name and company fields, the
 * result rows and a row click that opens PersonOverviewActivity. It also covers keyboard input,
 * where one Enter starts exactly one search, and the input check isValidSearch. The search and
 * names helpers run a query and return the result names in display order.
 */
package de.quaviren.sic;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Activities.PersonOverviewActivity;
import de.quaviren.sic.Classes.SettingsHandler;
import de.quaviren.sic.Fragments.Search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends SicTestBase {

    @Test
    public void searchByPrefixListsTheMatchingPersonsAndOpensOne() {
        MainActivity main = openPanel();
        openPage(main, SettingsHandler.PAGE_ID_SEARCH);
        RecyclerView results = main.findViewById(R.id.search_result_container);

        // Matching ignores case, umlauts included, and an empty field restricts nothing.
        assertEquals("[Jürgen Müller]", search(main, "mü", ""));
        // The company alone, typed in upper case, still matches.
        assertEquals("[Jürgen Müller, Anna Schmidt]", search(main, "", "BÜHNENBAU"));
        // When both fields are filled, a person must match both.
        assertEquals("[Bärbel Schäfer]", search(main, "sch", "pr"));
        // other characters than letters and digits search everything
        assertEquals(6, search(main, "Mül ler", "").split(",").length);

        search(main, "Öz", "");
        // "Öz" has one match; clicking it passes that person's id.
        row(results, 0).performClick();
        Intent person = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonOverviewActivity.class.getName(), person.getComponent().getClassName());
        assertEquals("P-202", person.getStringExtra(PersonOverviewActivity.INTENT_KEY_PERSON_ID));
    }

    @Test
    public void typedKeysReachTheFieldsAndOneEnterSearchesOnce() {
        MainActivity main = openPanel();
        openPage(main, SettingsHandler.PAGE_ID_SEARCH);
        EditText lastName = main.findViewById(R.id.search_name);
        // Focus makes the field take the key events that follow.
        lastName.requestFocus();
        // A down and up pair, as a keyboard sends, types one "s".
        lastName.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
        lastName.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S));
        assertEquals("s", lastName.getText().toString());

        // Counts dialogs first, so exactly one new progress dialog proves that one Enter started
        // one search, not one per key action.
        int dialogs = ShadowDialog.getShownDialogs().size();
        lastName.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        lastName.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitForReply();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // Both results have last names that start with "s".
        assertEquals("[Anna Schmidt, Bärbel Schäfer]", names(main.findViewById(R.id.search_result_container)));
    }

    @Test
    public void validSearchAllowsLettersDigitsAndUmlautsOnly() {
        // A fragment that is never attached is enough, because isValidSearch needs no view.
        Search search = new Search();
        // Empty input counts as valid.
        assertTrue(search.isValidSearch(""));
        assertTrue(search.isValidSearch("Müller2ß"));
        // A space, "%" and an apostrophe are each rejected.
        assertFalse(search.isValidSearch("Mül ler"));
        assertFalse(search.isValidSearch("M%"));
        assertFalse(search.isValidSearch("O'Neil"));
    }

    /**
     * Fills both fields, clicks the button and waits until the latest progress dialog closes
     * before reading the results.
     */
    static String search(MainActivity main, String lastName, String company) {
        ((EditText) main.findViewById(R.id.search_name)).setText(lastName);
        ((EditText) main.findViewById(R.id.search_company)).setText(company);
        main.findViewById(R.id.search_button).performClick();
        waitForReply();
        return names(main.findViewById(R.id.search_result_container));
    }

    static String names(RecyclerView results) {
        java.util.List<String> names = new java.util.ArrayList<>();
        // row lays the list out at a fixed 20000-pixel height each time, so every position up to
        // that height gets a view holder.
        for (int i = 0; i < results.getAdapter().getItemCount(); i++)
            names.add(text(row(results, i), R.id.search_person_name));
        return names.toString();
    }
}
