/*
 * Collects a device name, an email and one of three roles, and sends them as a license request
 * through LicenseRequestTask. Every text change, radio change and menu preparation reruns
 * updateSendButton, which enables the send action only when all inputs pass its checks. On an HTTP
 * 200 result the requested role is stored as the habilitation; any other result shows the HTTP
 * error, and in both cases the screen closes. Pausing the screen cancels a request in progress.
 */
package com.sollafen.roundnavigation.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import app.core.HabilitationPrefs;

import com.sollafen.roundnavigation.R;

import app.util.DialogHelper;
import app.util.NetworkUtils;
import app.util.PathUtil;

import app.sync.LicenseRequestTask;

import java.net.HttpURLConnection;

public class RequestLicenseActivity extends Activity implements LicenseRequestTask.LicenseRequestListener, TextWatcher,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Set in onCreateOptionsMenu; listeners can call updateSendButton before the menu exists, so
	 * uses check it for null.
	 */
	private MenuItem sendMenuItem;

	private EditText deviceNameInput, emailInput;
	private RadioButton depositaireButton, porteurButton, porteurPlusButton;
	/**
	 * Role name sent with the request and stored on success; readSelectedRole sets it just before
	 * sending.
	 */
	private String requestedRole;

	private LicenseRequestTask licenseTask;

	private void updateSendButton() {
		// Send button is enabled if device name and email have been entered, and
		// requested role selected
		boolean requestValid = deviceNameInput.getText().toString().length() > 1;

		// The device name needs at least two characters. An email that contains a space or fails
		// PathUtil.isValid shows the error hint on the field; a valid email also needs at least
		// two characters and an @.
		String email = emailInput.getText().toString();
		boolean emailInvalid = email.contains(" ") || !PathUtil.isValid(email);

		boolean emailValid = email.length() > 1 && email.indexOf("@") != -1 && !emailInvalid;
		if (emailInvalid) {
			emailInput.setError(getString(R.string.text_error_hint));
		} else {
			emailInput.setError(null);
		}

		// Any one of the three radio buttons counts as a role choice.
		boolean roleSelected = depositaireButton.isChecked() || porteurButton.isChecked()
				|| porteurPlusButton.isChecked();

		if (sendMenuItem != null) {
			sendMenuItem.setEnabled(requestValid && emailValid && roleSelected);
		}
	}

	private void submitRequest() {
		// Determine requested role
		readSelectedRole();

		licenseTask = new LicenseRequestTask(this, deviceNameInput.getText().toString(),
				emailInput.getText().toString(), requestedRole, this);
		licenseTask.execute();
	}

	private void readSelectedRole() {
		// DEPOSITAIRE is the fallback when neither porteur button is checked.
		requestedRole = "DEPOSITAIRE";
		if (porteurButton.isChecked()) {
			requestedRole = "PORTEUR";
		} else if (porteurPlusButton.isChecked()) {
			requestedRole = "PORTEUR_PLUS";
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		updateSendButton();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Do nothing
	}

	@Override
	public void onLicenseRequestCancelled() {
		// A cancelled request also closes the screen.
		licenseTask = null;
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		updateSendButton();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_license_screen);

		depositaireButton = (RadioButton) findViewById(R.id.habilitation_depositaire);
		porteurButton = (RadioButton) findViewById(R.id.habilitation_porteur);
		porteurPlusButton = (RadioButton) findViewById(R.id.habilitation_porteur_plus);

		deviceNameInput = (EditText) findViewById(R.id.deviceName);
		emailInput = (EditText) findViewById(R.id.user_email);
		// Both fields and all three radio buttons report to this activity, so any change rechecks
		// the send action.
		deviceNameInput.addTextChangedListener(this);
		emailInput.addTextChangedListener(this);

		depositaireButton.setOnCheckedChangeListener(this);
		porteurButton.setOnCheckedChangeListener(this);
		porteurPlusButton.setOnCheckedChangeListener(this);

		// Customize action bar
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.request_license_menu, menu);
		sendMenuItem = menu.findItem(R.id.send_menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.send_menu:
				if (NetworkUtils.isNetworkAvailable(this, false)) {
					// Attempt to request new license
					submitRequest();
				} else {
					// Attempt to access network failed, show failure message
					DialogHelper.showMessage(this, R.string.no_network_title, R.string.no_network_msg);
				}
				return true;

			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (licenseTask != null) {
			// Cancelling with true may interrupt the running request; the field is cleared so no
			// reference to the task remains.
			licenseTask.cancel(true);
			licenseTask = null;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs whenever the menu is prepared, so the send action's state matches the inputs when
		// it first appears.
		updateSendButton();
		return true;
	}

	@Override
	public void onResult(boolean networkSuccess, int responseCode) {
		// Only a network success with status 200 counts as a sent request.
		if (networkSuccess && responseCode == HttpURLConnection.HTTP_OK) {
			// Notify success of request
			Toast.makeText(this, R.string.request_license_sent, Toast.LENGTH_LONG).show();

			// Falls back to DEPOSITAIRE if no role was read.
			HabilitationPrefs.setHabilitation(this, requestedRole != null ? requestedRole : "DEPOSITAIRE");
		} else {
			DialogHelper.showHttpError(this, responseCode, null);
		}

		licenseTask = null;
		// The screen closes after both success and failure.
		finish();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Do nothing
	}
}
