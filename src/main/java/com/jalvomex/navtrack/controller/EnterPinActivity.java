/*
 * Registers a device by PIN with a server, using a PIN typed one character per field across five
 * fields. The continue button joins the fields into a PIN and checks it against locally stored
 * subscriptions. If no stored subscription has that PIN, HttpCheckPinTask asks the server about
 * it, and on success shows the organisation name, an optional banner and confirm/decline buttons.
 * Confirm sends the device details plus the PIN through HttpConnectDeviceTask, which stores a
 * subscription or a fleet session and opens the next screen. The click handlers and task callbacks
 * share the static pin field and switch the same views between visible and gone to move through
 * the entry, waiting and confirm states.
 */
package com.jalvomex.navtrack.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.controller.fleet.EnterDriverIdActivity;
import com.jalvomex.navtrack.controller.fleet.StartTrackingTripActivity;
import com.jalvomex.navtrack.service.TrackingScheduleProcess;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackSubscription;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppression covers clearListener, which is set as the touch listener of each PIN field
 * without any performClick call.
 */
@SuppressLint("ClickableViewAccessibility")
public class EnterPinActivity extends Activity{
	private ProgressBar progressBar;
	private EditText pin1;
	private EditText pin2;
	private EditText pin3;
	private EditText pin4;
	private EditText pin5;	
	/**
	 * Static, so it is shared by every instance of this activity; both click handlers overwrite it
	 * with the joined field text before each use.
	 */
	private static String pin = null;
	private Button continueButton;
	private Button confirmButton;
	private TextView confirmText;
	private TextView confirmOrg;
	private ImageView confirmOrgBannerImg;
	private Button declineButton;
	/**
	 * Holds the five PIN fields; it is hidden while a server check runs and shown again after a
	 * failure, a decline or the end of the connect task.
	 */
	private RelativeLayout pinEntryBox;
	private Typeface regularTF;
	private Typeface boldTF;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_pin);
			
		// Both typefaces must be loaded before initializePinFields runs, because that method
		// applies regularTF to every field.
		regularTF = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
		boldTF = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
		
		// With an active name such as "Depot" the title becomes the app name followed by "
		// (Depot)"; a null or empty name leaves the bare app name.
		String activeName = new SubscriptionDAO().getInstance(this).getActiveName();
		if (activeName != null && !activeName.isEmpty()) {
			String title = getString(R.string.app_name) + " (" + new SubscriptionDAO().getInstance(this).getActiveName()
					+ ")";
			setTitle(MenuFontCreator.createText(this, title));
		} else {
			String title = getString(R.string.app_name);
			setTitle(MenuFontCreator.createText(this, title));
		}
		
		progressBar = (ProgressBar) findViewById(R.id.pinCheckProgress);

		// The pin5 watcher reads continueButton only when text changes, so assigning the button
		// after this call is fine.
		initializePinFields();
		pinEntryBox = (RelativeLayout)findViewById(R.id.pin_numbers);
		continueButton = (Button) findViewById(R.id.continue_but);
		
		continueButton.setTypeface(regularTF);
		
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// make sure there is a connection
				if (ServerUtil.isConnected(EnterPinActivity.this)) {
					progressBar.setVisibility(View.VISIBLE);
					pinEntryBox.setVisibility(View.GONE);
					// generate pin from edit text values
					pin = pin1.getText().toString() + pin2.getText().toString() + pin3.getText().toString()
							+ pin4.getText().toString() + pin5.getText().toString();
					// check to make sure that the pin isnt already entered in
					// by the user
					List<NavTrackSubscription> pins = new SubscriptionDAO().getInstance(EnterPinActivity.this)
							.getSubscriptions();
					Boolean existing = false;
					for (NavTrackSubscription subscription : pins) {
						if (subscription.getPin().equals(pin)) {
							existing = true;
						}
					}
					
					if (!existing) {
						if (ServerUtil.isConnected(EnterPinActivity.this)) {
							// The PIN is passed as the only varargs element, read back as
							// pinArray[0] in doInBackground.
							new HttpCheckPinTask().execute(pin);
						} else {
							AlertHelper.notConnectedAlert(EnterPinActivity.this).show();
						}
					} else {
						// The duplicate branch returns to the entry state with cleared fields and
						// focus on the first one.
						CharSequence existingPin = getText(R.string.existing_pin);
						Toast.makeText(EnterPinActivity.this, existingPin, Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.GONE);
						pinEntryBox.setVisibility(View.VISIBLE);
						pin1.setText("");
						pin2.setText("");
						pin3.setText("");
						pin4.setText("");
						pin5.setText("");
						pin1.requestFocus();
					}
					// Runs on both branches, so the soft keyboard closes whether or not a request
					// was sent.
					hideKeyboard();
				}
			}
		});
		
		confirmButton = (Button) findViewById(R.id.login_button);
		confirmButton.setTypeface(regularTF);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// make sure there is a connection
				if (ServerUtil.isConnected(EnterPinActivity.this)) {
					// The entry box is already hidden from the continue step, and the fields still
					// hold their text, so rebuilding the PIN here yields the checked value unless
					// the fields were changed.
					progressBar.setVisibility(View.VISIBLE);
					// generate pin from edit text values
					pin = pin1.getText().toString() + pin2.getText().toString() + pin3.getText().toString()
							+ pin4.getText().toString() + pin5.getText().toString();

					// send the pin and the device info to the server to
					// connect the device
					NavTrackDevice device = DeviceUtil.getDeviceInfo(EnterPinActivity.this);

					if (ServerUtil.isConnected(EnterPinActivity.this)) {
						// The argument order (version, OS id, phone, MAC, IMEI, pin) must match
						// the paramArray indexes 0 to 5 read in
						// HttpConnectDeviceTask.doInBackground.
						new HttpConnectDeviceTask().execute(device.getVersion(), device.getOsId(), device.getPhone(),
								device.getMac(), device.getImei(), pin);
					} else {
						AlertHelper.notConnectedAlert(EnterPinActivity.this).show();
					}

				}
			}
		});
		confirmText = (TextView) findViewById(R.id.confirm_text);
		confirmText.setTypeface(regularTF);
		confirmOrg = (TextView) findViewById(R.id.confirm_org);
		confirmOrg.setTypeface(boldTF);
		confirmOrgBannerImg = (ImageView) findViewById(R.id.org_banner_img);
		
		declineButton = (Button) findViewById(R.id.cancel_button);
		declineButton.setTypeface(regularTF);
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Decline hides every confirmation widget and returns to an empty entry box
				// without contacting the server.
				progressBar.setVisibility(View.GONE);				
				confirmButton.setVisibility(View.GONE);
				declineButton.setVisibility(View.GONE);
				pinEntryBox.setVisibility(View.VISIBLE);
				confirmText.setVisibility(View.GONE);
				confirmOrg.setVisibility(View.GONE);
				confirmOrgBannerImg.setVisibility(View.GONE);
				pin1.setText("");
				pin2.setText("");
				pin3.setText("");
				pin4.setText("");
				pin5.setText("");
				pin1.requestFocus();
			}
		});
		
		// Offline at creation, the entry box is replaced by error views and a retry button.
		if(!ServerUtil.isConnected(EnterPinActivity.this)) {
			ImageView image = (ImageView) findViewById(R.id.network_error_pic);
			image.setVisibility(View.VISIBLE);
			TextView noNetwork = (TextView) findViewById(R.id.network);
			noNetwork.setVisibility(View.VISIBLE);
			TextView checkNetwork = (TextView) findViewById(R.id.check_connection);
			checkNetwork.setVisibility(View.VISIBLE);
			pinEntryBox.setVisibility(View.GONE);
			Button retry = (Button) findViewById(R.id.try_again);
			retry.setVisibility(View.VISIBLE);
			
			retry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Retry restores the entry box only once a connection exists; otherwise the
					// error views stay as they are.
					if(ServerUtil.isConnected(EnterPinActivity.this)) {
						ImageView image = (ImageView) findViewById(R.id.network_error_pic);
						image.setVisibility(View.GONE);
						TextView noNetwork = (TextView) findViewById(R.id.network);
						noNetwork.setVisibility(View.GONE);
						TextView checkNetwork = (TextView) findViewById(R.id.check_connection);
						checkNetwork.setVisibility(View.GONE);
						Button retry = (Button) findViewById(R.id.try_again);
						retry.setVisibility(View.GONE);
						pinEntryBox.setVisibility(View.VISIBLE);
					}
				}
				
			});
			
		}

	}
	
	private void initializePinFields() {
		pin1 = (EditText) findViewById(R.id.pin_1);
		pin2 = (EditText) findViewById(R.id.pin_2);
		pin3 = (EditText) findViewById(R.id.pin_3);
		pin4 = (EditText) findViewById(R.id.pin_4);
		pin5 = (EditText) findViewById(R.id.pin_5);
		pin1.setTypeface(regularTF);
		pin2.setTypeface(regularTF);
		pin3.setTypeface(regularTF);
		pin4.setTypeface(regularTF);
		pin5.setTypeface(regularTF);
		// Each touch on a field empties it, so tapping a filled field lets the user retype that
		// character.
		pin1.setOnTouchListener(clearListener);
		pin2.setOnTouchListener(clearListener);
		pin3.setOnTouchListener(clearListener);
		pin4.setOnTouchListener(clearListener);
		pin5.setOnTouchListener(clearListener);
		pin1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// When typing "7" into an empty field, s.length() is 1 and count is 1, so the next
				// field is cleared and focused; deletions (count 0) and multi-character pastes do
				// not move focus.
				if (s.length() == 1 && count == 1) {
					pin2.setText("");
					pin2.requestFocus();
				}				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}			
		});
		pin2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 1 && count == 1) {
					pin3.setText("");
					pin3.requestFocus();
				}	
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}			
		});
		pin3.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 1 && count == 1) {
					pin4.setText("");
					pin4.requestFocus();
				}	
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}			
		});
		pin4.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 1 && count == 1) {
					pin5.setText("");
					pin5.requestFocus();
				}	
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}			
		});
		pin5.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 1 && count == 1) {
					// The last field hands focus to the continue button instead of another field.
					continueButton.requestFocus();
				}	
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}			
		});
	}

	/**
	 * It fires for every touch event of a gesture (down, move, up), and each one clears the field;
	 * returning false lets the EditText still handle the touch for focus and cursor placement.
	 */
	View.OnTouchListener clearListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			EditText field = (EditText) v;
			field.setText("");
			return false;
		}		
	};
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the decor view's window token, so the keyboard closes whichever field has focus.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	
	/**
	 * doInBackground runs the server request off the UI thread; onPostExecute runs on the UI
	 * thread, so it can change views directly.
	 */
	private class HttpCheckPinTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... pinArray) {
			return ServerUtil.checkPin(pinArray[0]);
		}

		@Override
		protected void onPostExecute(String responseString) {

			// parse the json
			try {
				// A response that does not parse as a JSON object raises an exception handled by
				// the catch block below.
				JSONObject serverResponse = new JSONObject(responseString);
				boolean pinSuccess = false;
				// A response without a "success" key counts as a failed check.
				if (serverResponse.has("success")) {
					pinSuccess = serverResponse.getBoolean("success");
				}
				if (pinSuccess) {
					confirmButton.setVisibility(View.VISIBLE);
					declineButton.setVisibility(View.VISIBLE);
					confirmText.setText(R.string.confirm_tracking);
					confirmText.setVisibility(View.VISIBLE);
					// "name" is required; if it is absent getString throws and the catch block
					// shows the error toast.
					confirmOrg.setText(serverResponse.getString("name"));
					confirmOrg.setVisibility(View.VISIBLE);
					// The banner view is shown only from the load's onSuccess callback;
					// EmptyCallback ignores errors, so a failed load leaves it hidden.
					String orgBannerUrl = serverResponse.optString("orgBannerUrl", null);
					if (orgBannerUrl != null) {
						Picasso.with(EnterPinActivity.this).load(orgBannerUrl).into(confirmOrgBannerImg, new Callback.EmptyCallback() {
							@Override
							public void onSuccess() {
								confirmOrgBannerImg.setVisibility(View.VISIBLE);
							}
						});					
					}
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.GONE);
					// Each failed check relabels the continue button as a retry and brings the
					// entry box back.
					continueButton.setText(R.string.try_again);
					pinEntryBox.setVisibility(View.VISIBLE);
					Toast.makeText(EnterPinActivity.this, R.string.invalid_pin_try_again, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex) {
				progressBar.setVisibility(View.GONE);
				continueButton.setText(R.string.try_again);
				pinEntryBox.setVisibility(View.VISIBLE);
				CharSequence text = getText(R.string.error);
				Toast.makeText(EnterPinActivity.this, text, Toast.LENGTH_SHORT).show();
				ex.printStackTrace();
			}

		}

	}

	private class HttpConnectDeviceTask extends AsyncTask<String, Void, String> {
		/**
		 * Tag for the debug and error log lines written by this task.
		 */
		private final String TAG = HttpConnectDeviceTask.class.getSimpleName();

		@Override
		protected String doInBackground(String... paramArray) {
			return ServerUtil.connectDevice(paramArray[0], paramArray[1],paramArray[2], paramArray[3], paramArray[4], paramArray[5]);
		}

		@Override
		protected void onPostExecute(String responseString) {
			try {
				// parse the response from the server
				JSONObject json = new JSONObject(responseString);
				boolean success = false;

				if (json.has("success")) {
					success = json.getBoolean("success");
				}
				// "businessType" is required on success; "fleet-management" goes to the fleet
				// handler and every other value to the general handler.
				if (success) {
					String businessType = json.getString("businessType");
					Log.d(TAG, "onPostExecute: businessType=" + businessType);
					if ("fleet-management".equals(businessType)) {
						handleFleetManagementBusinessType(json, businessType);
					} else {
						handleAllOtherBusinessTypes(json, businessType);						
					}
				} else {
					progressBar.setVisibility(View.GONE);
					continueButton.setText(R.string.try_again);
					pinEntryBox.setVisibility(View.VISIBLE);
					CharSequence text = getText(R.string.error);
					Toast.makeText(EnterPinActivity.this, text, Toast.LENGTH_SHORT).show();
				}

			} catch (Exception ex) {
				progressBar.setVisibility(View.GONE);
				continueButton.setText(R.string.try_again);
				pinEntryBox.setVisibility(View.VISIBLE);
				CharSequence text = getText(R.string.error);
				Toast.makeText(EnterPinActivity.this, text, Toast.LENGTH_SHORT).show();
				Log.e(TAG, "Exception in HttpConnectDeviceTask.onPostExecute: " + ex.toString(), ex);
			} finally {
				confirmButton.setVisibility(View.GONE);
				declineButton.setVisibility(View.GONE);
				pinEntryBox.setVisibility(View.VISIBLE);
				confirmText.setVisibility(View.GONE);
				confirmOrg.setVisibility(View.GONE);
				confirmOrgBannerImg.setVisibility(View.GONE);
			}

		}

		/**
		 * Every key read here (realTime, trips, tripMessages, messages, pin, name, authStatus,
		 * businessType) is required; a missing one throws JSONException and ends in the caller's
		 * catch block before anything is saved. The subscription is saved before the session is
		 * instantiated, and the next screen starts only after both.
		 */
		private void handleAllOtherBusinessTypes(JSONObject json, String businessType) throws JSONException {
			NavTrackSubscription subscription = new NavTrackSubscription();
			subscription.setActive(true);
			subscription.setRealTime(json.getBoolean("realTime"));
			subscription.setTrips(json.getBoolean("trips"));
			subscription.setTripMessages(json.getBoolean("tripMessages"));
			subscription.setMessages(json.getBoolean("messages"));
			subscription.setPin(json.getString("pin"));
			subscription.setName(json.getString("name"));
			subscription.setAuthorizationStatus(json.getString("authStatus"));
			subscription.setBusinessType(json.getString("businessType"));

			new SubscriptionDAO().getInstance(EnterPinActivity.this).saveSubscriptionInfo(subscription);
			SessionManager.instantiateSession(EnterPinActivity.this);

			Intent i = null;
			// "appointment-management" opens the appointment menu without starting the tracking
			// service; every other type starts TrackingScheduleProcess with both schedule flags
			// set, then opens the main menu.
			if ("appointment-management".equals(businessType)) {
				i = new Intent(EnterPinActivity.this, AppointmentMainMenuActivity.class);
			} else {
				// start the tracking schedule service
				Intent scheduleIntent = new Intent(EnterPinActivity.this, TrackingScheduleProcess.class);
				scheduleIntent.putExtra("com.titantech.navtrack.updateTrackingSchedule", true);
				scheduleIntent.putExtra("com.titantech.navtrack.scheduleNextTrackingSlot", true);
				startService(scheduleIntent);
				i = new Intent(EnterPinActivity.this, MainMenuActivity.class);
			}			
			startActivity(i);
			finish();
		}

		private void handleFleetManagementBusinessType(JSONObject json, String businessType) throws JSONException {
			String pin = json.getString("pin");
			// orgName falls back to an empty string, mode to "classic" and orgBannerUrl to null
			// when the server omits them.
			String orgName = json.optString("orgName");
			String mode = json.optString("mode", "classic");
			String orgBannerUrl = json.optString("orgBannerUrl", null);
			// The "trip" and "driver" modes only set up a fleet session and store no subscription;
			// a mode value other than the three listed starts no screen and leaves this activity
			// open.
			if ("trip".equals(mode)) {
				SessionManager.initFleetBusinessTypeSession(EnterPinActivity.this, businessType, pin, orgName, orgBannerUrl, mode);
				Intent intent = new Intent(EnterPinActivity.this, StartTrackingTripActivity.class);
				startActivity(intent);
				finish();
			} else if ("driver".equals(mode)) {
				SessionManager.initFleetBusinessTypeSession(EnterPinActivity.this, businessType, pin, orgName, orgBannerUrl, mode);
				Intent intent = new Intent(EnterPinActivity.this, EnterDriverIdActivity.class);
				startActivity(intent);
				finish();
			} else if ("classic".equals(mode)) {
				// The classic mode repeats the general path: it saves a subscription from the same
				// required keys, instantiates the session, starts the tracking schedule service
				// and opens the main menu.
				NavTrackSubscription subscription = new NavTrackSubscription();
				subscription.setActive(true);
				subscription.setRealTime(json.getBoolean("realTime"));
				subscription.setTrips(json.getBoolean("trips"));
				subscription.setTripMessages(json.getBoolean("tripMessages"));
				subscription.setMessages(json.getBoolean("messages"));
				subscription.setPin(json.getString("pin"));
				subscription.setName(json.getString("name"));
				subscription.setAuthorizationStatus(json.getString("authStatus"));
				subscription.setBusinessType(json.getString("businessType"));
				new SubscriptionDAO().getInstance(EnterPinActivity.this).saveSubscriptionInfo(subscription);
				SessionManager.instantiateSession(EnterPinActivity.this);
				// start the tracking schedule service
				Intent scheduleIntent = new Intent(EnterPinActivity.this, TrackingScheduleProcess.class);
				scheduleIntent.putExtra("com.titantech.navtrack.updateTrackingSchedule", true);
				scheduleIntent.putExtra("com.titantech.navtrack.scheduleNextTrackingSlot", true);
				startService(scheduleIntent);
				Intent intent = new Intent(EnterPinActivity.this, MainMenuActivity.class);
				startActivity(intent);
				finish();
			}
			
		}
	}

	@Override
	public void onBackPressed() {
		// Class.toString gives "class " followed by the full class name, so the extra must hold
		// exactly that form of ManagePinsActivity to take the finish branch.
		String backLocation = getIntent().getStringExtra("com.titantech.navtrack.back");
		if (backLocation != null && backLocation.equals(ManagePinsActivity.class.toString())) {
			finish();
		} else {
			// Without that extra, back sends the whole task to the background instead of closing
			// this screen.
			moveTaskToBack(false);
		}
	}
}
