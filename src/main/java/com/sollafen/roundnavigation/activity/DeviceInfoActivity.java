/*
 * Shows the device brand, model and Android release in three text fields, and closes when the
 * action bar's up button is tapped.
 */
package com.sollafen.roundnavigation.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.sollafen.roundnavigation.R;

public class DeviceInfoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info_screen);

        EditText device = (EditText) findViewById(R.id.device_brand);
        device.setText(Build.BRAND);
        device = (EditText) findViewById(R.id.device_model);
        device.setText(Build.MODEL);
        device = (EditText) findViewById(R.id.android_version);
        device.setText(Build.VERSION.RELEASE);
        // The mask limits the change to the home-as-up flag, leaving other display options as they
        // were.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up only finishes, returning to whichever activity opened this one.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
