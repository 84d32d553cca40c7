package de.quaviren.sic.Classes;

import android.nfc.NfcAdapter;

import de.quaviren.sic.R;

/**
 * Klasse NFCHelper
 * Hilfsmethoden für den NFC Adapter des Geräts
 */

public class NFCHelper {
    /**
     * getDescriptionForAdapterState
     * Methode um die Anweisung für den aktuellen Zustand des NFC Adapters zu bekommen.
     *
     * @param adapter NFC Adapter des Geräts, null wenn das Gerät kein NFC hat
     * @return Ressourcen ID der zugehörigen Anweisung
     */
    public static int getDescriptionForAdapterState(NfcAdapter adapter) {
        // A device without NFC has no adapter, so null must be checked before isEnabled is called.
        if (adapter == null)
            return R.string.nfc_not_available;
        if (!adapter.isEnabled())
            return R.string.nfc_disabled;
        return R.string.nfc_ready;
    }
}
