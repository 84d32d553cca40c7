/*
 * Checks that the Scan page's instruction text follows the NFC state. It also checks that
 * MainActivity enables NFC dispatch while the page shows and disables it when the page is left.
 * Both tests save Scan as the start page before sign-in, so the panel opens directly on it.
 */
package de.quaviren.sic;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Classes.SettingsHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends SicTestBase {

    @Test
    public void instructionFollowsTheNfcStateAndDispatchIsHeldWhileShown() {
        // Without this feature flag Robolectric gives no NFC adapter, which is the case the second
        // test relies on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        SettingsHandler.getInstance(RuntimeEnvironment.getApplication()).setStartPageId(SettingsHandler.PAGE_ID_SCAN);
        MainActivity main = openPanel();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(main);
        // The adapter starts out switched off, so the page asks for NFC to be enabled.
        assertEquals(main.getString(R.string.nfc_disabled), instruction(main));
        // Dispatch is already enabled for the activity even while NFC is off.
        assertEquals(main, shadowOf(adapter).getEnabledActivity());

        shadowOf(adapter).setEnabled(true);
        // The page is reopened after NFC is switched on, and the check expects the new state to be
        // shown then.
        openPage(main, SettingsHandler.PAGE_ID_SCAN);
        assertEquals(main.getString(R.string.nfc_ready), instruction(main));
        openPage(main, SettingsHandler.PAGE_ID_LIST);
        // Leaving the page disables dispatch.
        assertEquals(main, shadowOf(adapter).getDisabledActivity());
    }

    @Test
    public void pageOpensAndClosesOnADeviceWithoutNfc() {
        SettingsHandler.getInstance(RuntimeEnvironment.getApplication()).setStartPageId(SettingsHandler.PAGE_ID_SCAN);
        MainActivity main = openPanel();
        assertNull(NfcAdapter.getDefaultAdapter(main));
        assertEquals(main.getString(R.string.nfc_not_available), instruction(main));
        // With no adapter at all, leaving the page must not throw; that is the whole check.
        openPage(main, SettingsHandler.PAGE_ID_LIST);
    }

    static String instruction(MainActivity main) {
        return ((TextView) main.findViewById(R.id.instruction)).getText().toString();
    }
}
