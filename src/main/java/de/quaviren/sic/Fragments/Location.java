/*
 * Shows the stored event locations as radio buttons next to an auto-refresh switch, both backed by
 * the SettingsHandler singleton. The switch writes each change straight back to the settings. The
 * chosen location is written only when the save button is pressed, which then sends MainActivity
 * to the start page and has it show the active location. Each radio button carries its location id
 * as its tag, and that tag links a button to the stored value in both directions.
 */
package de.quaviren.sic.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.Toast;

import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Classes.EventLocation;
import de.quaviren.sic.Classes.SettingsHandler;
import de.quaviren.sic.R;

public class Location extends Fragment implements View.OnClickListener{

    View mView;
    RadioGroup locationRG;
    Switch autoRefreshSW;
    SettingsHandler settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_location, container, false);
        locationRG = (RadioGroup) mView.findViewById(R.id.location);
        autoRefreshSW = (Switch) mView.findViewById(R.id.auto_refresh_switch);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not write the value back.
        autoRefreshSW.setChecked(SettingsHandler.getInstance(mView.getContext()).getAutoRefresh());
        autoRefreshSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsHandler.getInstance(mView.getContext()).setSettingsAutoRefresh(isChecked);
            }
        });

        // The fixed "no location" button gets the sentinel id as its tag, so it is found and saved
        // by tag like the generated buttons.
        locationRG.findViewById(R.id.no_location).setTag(SettingsHandler.NO_ACTIVE_LOCATION);
        mView.findViewById(R.id.save).setOnClickListener(this);
        // settings must be assigned before initLocationRG, which reads it.
        settings = SettingsHandler.getInstance(getContext());
        initLocationRG();
        return mView;
    }

    public void initLocationRG(){
        for(EventLocation location : settings.getEventLocations()){
            RadioButton locationRB =new RadioButton(mView.getContext());
            locationRB.setText(location.getLocatonName());
            locationRB.setTag(location.getLocationId());
           locationRG.addView(locationRB);
        }
        Log.w("Settings","Aktiver Ort = " + settings.getCurrentActiveLocation());
        // findViewWithTag compares tags with equals. For example, a stored active location of 3
        // checks the button whose tag is 3.
        locationRG.check(locationRG.findViewWithTag(settings.getCurrentActiveLocation()).getId());
    }

    @Override
    public void onClick(View v) {
        // The checked button's tag is cast to Integer, so the checked button must carry an Integer
        // tag.
        settings.setCurrentActiveLocation((Integer) mView.findViewById(locationRG.getCheckedRadioButtonId()).getTag());
        Toast.makeText(getContext(), R.string.settings_saved, Toast.LENGTH_SHORT).show();

        ((MainActivity) getActivity()).selectFragment(settings.getStartPageId());
        ((MainActivity) getActivity()).showActiveLocation();
    }
}
