/*
 * Lets the user choose between two map types with a pair of check boxes that behave like radio
 * buttons, then saves the choice to the app's map model. The mapType field holds the pending
 * choice: each box's click listener sets it, and showMapType makes the boxes match it. Tapping
 * either row does the same as tapping its box. The Save text in the title bar writes mapType to
 * the map model and closes the screen, so leaving any other way keeps the old setting.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class SetMapTypeActivity extends BaseActivity
{
    private CheckBox normalMapBox;
    private CheckBox satelliteMapBox;

    /**
     * Pending choice: 0 for the normal box and 1 for the satellite box. It is loaded from the map
     * model when the screen opens and written back only when Save is tapped.
     */
    private int mapType = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_set_type_activity);
        initView();
    }

    private void initView() {
        setTitleRes(R.string.map_set_type_title);
        normalMapBox = findViewById(R.id.normal_map_type);
        normalMapBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the box toggles it first. showMapType then forces it back to
                // checked, so tapping the selected box never unchecks it.
                mapType = 0;
                showMapType();
            }
        });
        satelliteMapBox = findViewById(R.id.st_map_type);
        satelliteMapBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapType = 1;
                showMapType();
            }
        });
        TextView settingsText = findViewById(R.id.title_right_text);
        settingsText.setText(R.string.map_set_save);
        settingsText.setVisibility(View.VISIBLE);
        settingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppManager.getInstance().getMapModel().setMapType(mapType);
                finish();
            }
        });
        ((RelativeLayout)findViewById(R.id.normal_map_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callOnClick runs the box's listener directly, so mapType and both boxes are set
                // the same way as a tap on the box itself.
                normalMapBox.callOnClick();
            }
        });

        ((RelativeLayout)findViewById(R.id.st_map_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                satelliteMapBox.callOnClick();
            }
        });
        // Read after the listeners are set so showMapType can show the stored type straight
        // away.
        mapType = AppManager.getInstance().getMapModel().getMapType();

        showMapType();
    }

    private void showMapType()
    {
        switch (mapType){
            // Any stored value other than 1 falls through to case 0 and shows the normal box as
            // checked. mapType keeps that value, though, and is saved unchanged unless the user
            // taps a box.
            default:
            case 0:
               normalMapBox.setChecked(true);
               satelliteMapBox.setChecked(false);
               break;
            case 1:
               normalMapBox.setChecked(false);
               satelliteMapBox.setChecked(true);
               break;
        }

    }
}
