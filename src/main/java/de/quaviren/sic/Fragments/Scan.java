/*
 * Shows a text describing the device's NFC state. While resumed, it routes discovered tags to the
 * hosting activity through foreground dispatch. onResume enables the dispatch and onPause disables
 * it, so the two calls stay paired. Both are skipped when the device has no NFC adapter.
 */
package de.quaviren.sic.Fragments;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.quaviren.sic.Classes.NFCHelper;
import de.quaviren.sic.R;

public class Scan extends Fragment{
    View mView;
    TextView instructionTV;
    NfcAdapter nfcAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_scan, container, false);
        instructionTV = (TextView) mView.findViewById(R.id.instruction);
        nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());


        // NFCHelper turns the adapter, which may be null, into a string resource describing its
        // state.
        instructionTV.setText(getString(NFCHelper.getDescriptionForAdapterState(nfcAdapter)));

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Targeting the host activity's own class with SINGLE_TOP delivers a discovered tag to the
        // running instance instead of starting a new one.
        Intent intent = new Intent(getContext(), getActivity().getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 and no flags.
        PendingIntent pIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
        // Prepare intent which is triggered if a
        // tag is discovered; no filters let every tag through.
        IntentFilter[] filters = null;

        // Inspects the intent the activity currently holds, not a newly delivered one.
        handleIntent(getActivity().getIntent());
        // nfcAdapter is null on devices without NFC; the page then only shows its text.
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(getActivity(), pIntent, filters, null);
    }

    private void handleIntent(Intent intent) {
        // addFlags changes the activity's own intent object, not a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            String type = intent.getType();
            // Only NDEF messages with MIME type text/plain go on to read the tag.
            if ("text/plain".equals(type)) {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            // Tech-discovered tags are not handled
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(getActivity());
    }
}
