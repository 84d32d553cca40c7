/*
 * Shows a settings screen with radio groups for the scan method and the start page, and saves the
 * choices when the save button is tapped. onCreateView reads the stored ids from the shared
 * SettingsHandler instance and checks the matching radio buttons. onClick turns the checked
 * buttons back into setting ids, writes them, shows a toast and has the host activity open the
 * saved start page. Four switch helpers convert between setting ids and radio button ids, and each
 * falls back to the first option for an unknown value.
 */
package de.quaviren.sic.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Classes.SettingsHandler;
import de.quaviren.sic.R;

public class Settings extends Fragment implements View.OnClickListener {
    View mView;
    RadioGroup scanMethodRG;
    RadioGroup startPageRG;

    SettingsHandler settings;

    public Settings() {
        //Required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_settings, container, false);

        scanMethodRG = (RadioGroup) mView.findViewById(R.id.scan_method);
        startPageRG = (RadioGroup) mView.findViewById(R.id.launch_site);

        mView.findViewById(R.id.save).setOnClickListener(this);

        // The handler must be fetched before the two check calls below, which read the stored ids
        // from it.
        settings = SettingsHandler.getInstance(getContext());

        scanMethodRG.check(getRadioButtonIdForScanMode(settings.getScanModeId()));
        startPageRG.check(getRadioButtonIdForStartPage(settings.getStartPageId()));

        return mView;
    }

    @Override
    public void onClick(View v) {
        // If a group has no checked button, getCheckedRadioButtonId returns -1, so the default
        // branches store RFID scanning and the list page.
        settings.setScanModeId(getScanModeForRadioButtonId(scanMethodRG.getCheckedRadioButtonId()));
        settings.setStartPageId(getStartPageIdForRadioButton(startPageRG.getCheckedRadioButtonId()));

        // The navigation after the toast casts getActivity() to MainActivity, so this fragment
        // must be hosted by that activity.
        Toast.makeText(getContext(), R.string.settings_saved, Toast.LENGTH_SHORT).show();

        ((MainActivity) getActivity()).selectFragment(settings.getStartPageId());
    }

    /**
     * A stored id outside the three known modes, such as 99, still checks the rfid button.
     */
    private int getRadioButtonIdForScanMode(int scanModeId) {
        switch (scanModeId) {
            case SettingsHandler.SCAN_MODE_RFID: return R.id.rfid;
            case SettingsHandler.SCAN_MODE_BARCODE: return R.id.barcode;
            case SettingsHandler.SCAN_MODE_QR_CODE: return R.id.qrcode;
            default: return R.id.rfid;
        }
    }

    /**
     * This is the inverse of getRadioButtonIdForScanMode, so a saved mode shows the same button
     * when the screen is opened again.
     */
    private int getScanModeForRadioButtonId(int RadioButtonId) {
        switch (RadioButtonId) {
            case R.id.rfid: return SettingsHandler.SCAN_MODE_RFID;
            case R.id.barcode: return SettingsHandler.SCAN_MODE_BARCODE;
            case R.id.qrcode: return SettingsHandler.SCAN_MODE_QR_CODE;
            default: return SettingsHandler.SCAN_MODE_RFID;
        }
    }

    /**
     * An unknown page id checks the list button, matching the list default used when saving.
     */
    private int getRadioButtonIdForStartPage(int startPageId) {
        switch (startPageId) {
            case SettingsHandler.PAGE_ID_LIST: return R.id.list;
            case SettingsHandler.PAGE_ID_SCAN: return R.id.scan;
            case SettingsHandler.PAGE_ID_SEARCH: return R.id.search;
            default: return R.id.list;
        }
    }

    private int getStartPageIdForRadioButton(int RadioButtonId) {
        switch (RadioButtonId) {
            case R.id.list: return SettingsHandler.PAGE_ID_LIST;
            case R.id.scan: return SettingsHandler.PAGE_ID_SCAN;
            case R.id.search: return SettingsHandler.PAGE_ID_SEARCH;
            default: return SettingsHandler.PAGE_ID_LIST;
        }
    }
}
