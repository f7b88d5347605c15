/*
 * Shows the messages for the trip stored in the session. Messages fetched from the server fill one
 * list, and each row has a button that acknowledges that message. The messages and picture notes
 * saved locally for the trip fill another list, each marked sent or pending. onCreate goes to the
 * main menu when no trip is stored; otherwise it takes tripId from the trip array's first element.
 * onCreate and onResume both rebuild the sent list and start a background fetch of received
 * messages. The popup menu either saves a fixed status message with the last known location and
 * closes the screen, or starts the camera; the photo path is kept in currentPhotoPath and saved as
 * a note for the trip when the camera returns OK.
 */
package com.jalvomex.navtrack.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.NotificationHelper;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.sqlite.MessageDAO;
import com.jalvomex.navtrack.sqlite.NoteDAO;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackMessage;
import com.jalvomex.navtrack.valueobject.NavTrackNote;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesActivity extends Activity {

	/**
	 * List filled from the server fetch; its adapter is set only when the fetch returns at least
	 * one message.
	 */
	private ListView recieved;
	/**
	 * List of the trip's locally saved messages; onResume also adds one row for each picture note.
	 */
	private ListView sent;
	/**
	 * Parsed from the first element of the session's trip array; every DAO read and write on this
	 * screen is keyed by it.
	 */
	private Long tripId;

	private Button menuAnchor;

	/**
	 * Loaded in onCreate and read by both adapters and by the fetch task, so they must be set
	 * before any list is filled.
	 */
	private Typeface regularTF;
	private Typeface boldTF;

	private NotificationManager notificationManager;

	/**
	 * Absolute path of the last image file created for the camera. It is read back in
	 * onActivityResult, so it must be set before the capture intent starts, and it is kept in the
	 * saved state for a screen recreated while the camera is in front.
	 */
	private String currentPhotoPath;
	/**
	 * Matched in onActivityResult to tell the camera's result apart from any other result.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 100;

	private static final String LOGTAG = "MessagesActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the photo path, so a camera result that arrives after the screen is recreated
		// still finds its file.
		if (savedInstanceState != null)
			currentPhotoPath = savedInstanceState.getString("currentPhotoPath");

		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening this screen clears the received-messages notification.
		notificationManager
				.cancel(NotificationHelper.MESSAGES_RECEIVED_NOTIFICATION_ID);

		ImageView logo = (ImageView) this
				.findViewById(android.R.id.home);
		logo.setImageDrawable(ContextCompat.getDrawable(MessagesActivity.this,
				R.drawable.messages));

		// The stored trip is a string array. The array is passed as the fetch task's varargs, and
		// the task sends only element 0, the same element that tripId is parsed from.
		String[] tripTrailer = SessionManager.getTrip(this);

		// Without a stored trip the screen hands over to the main menu and returns before any
		// layout or field is set up.
		if (tripTrailer == null) {
			Intent i = new Intent(this, MainMenuActivity.class);
			this.startActivity(i);
			this.finish();
			return;
		}

		setContentView(R.layout.activity_messages);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		String title = getText(R.string.track_ensure) + " ("
				+ new SubscriptionDAO().getInstance(this).getActiveName() + ")";
		setTitle(MenuFontCreator.createText(this, title));

		regularTF = Typeface.createFromAsset(getAssets(),
				"fonts/Raleway-Regular.ttf");
		boldTF = Typeface.createFromAsset(getAssets(),
				"fonts/Raleway-Bold.ttf");

		recieved = (ListView) findViewById(R.id.listView1);
		sent = (ListView) findViewById(R.id.listView2);

		TextView receivedTitle = (TextView) findViewById(R.id.received);
		receivedTitle.setTypeface(boldTF);
		TextView sentTitle = (TextView) findViewById(R.id.sent);
		sentTitle.setTypeface(boldTF);

		// The fetch runs in the background and its onPostExecute fills the received list later, so
		// the rest of onCreate does not wait for it.
		if (ServerUtil.isConnected(this)) {
			if (tripTrailer != null)
				new HttpGetMessagesTask().execute(tripTrailer);
			else
				new HttpGetMessagesTask().execute("0");
		} else {
			AlertHelper.notConnectedAlert(this).show();
		}

		// tripId must be set before the menu listener and the sent list below use it; a
		// non-numeric first element throws NumberFormatException here.
		tripId = Long.valueOf(tripTrailer[0]);

		menuAnchor = (Button) this.findViewById(R.id.anchor);
		menuAnchor.setTypeface(regularTF);
		menuAnchor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				PopupMenu popupMenu = new PopupMenu(MessagesActivity.this, v);
				popupMenu.getMenuInflater().inflate(R.menu.messages_menu,
						popupMenu.getMenu());

				// Devices without FEATURE_CAMERA get the picture item disabled, so it cannot be
				// clicked there.
				if (!getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA)) {
					popupMenu.getMenu().findItem(R.id.action_send_picture)
							.setEnabled(false);
				}

				popupMenu.show();

				// The titles are restyled after show(): each item's title is replaced by the text
				// MenuFontCreator builds from its plain string.
				for (int i = 0; i < popupMenu.getMenu().size(); i++) {
					MenuItem menuItem = popupMenu.getMenu().getItem(i);
					menuItem.setTitle(MenuFontCreator.createText(
							MessagesActivity.this, menuItem.getTitle().toString()));
				}

				popupMenu
						.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {

								PendingIntent contentIntent = PendingIntent
										.getActivity(
												MessagesActivity.this,
												0,
												new Intent(
														MessagesActivity.this,
														MainMenuActivity.class),
												0);

								// Reads the last known fix of the enabled provider right away. The
								// single update it requests does not arrive before saveMessage
								// runs, so a stale or null location may be stored.
								CurrentLocation currLoc = new CurrentLocation(
										contentIntent);

								// Each status item saves a fixed English text under tripId with
								// the location read above, then closes the screen. The picture
								// item starts the camera and leaves the screen open until the
								// result comes back.
								switch (item.getItemId()) {
								case R.id.action_gas:
									new MessageDAO()
											.getInstance(MessagesActivity.this)
											.saveMessage(
													tripId,
													"Filling Up",
													currLoc.getLocation());
									MessagesActivity.this.finish();
									break;
								case R.id.action_crash:
									new MessageDAO()
											.getInstance(MessagesActivity.this)
											.saveMessage(
													tripId,
													"Crashed",
													currLoc.getLocation());
									MessagesActivity.this.finish();
									break;
								case R.id.action_detour:
									new MessageDAO()
											.getInstance(MessagesActivity.this)
											.saveMessage(
													tripId,
													"Forced To Detour",
													currLoc.getLocation());
									MessagesActivity.this.finish();
									break;
								case R.id.action_delay:
									new MessageDAO()
											.getInstance(MessagesActivity.this)
											.saveMessage(
													tripId,
													"Delayed",
													currLoc.getLocation());
									MessagesActivity.this.finish();
									break;
								case R.id.action_send_picture:
									dispatchTakePictureIntent();
									break;
								default:
									break;
								}

								// Returns true for every click, including unknown ids, which marks
								// the click as handled.
								return true;
							}
						});
			}
		});

		// Sent Messages
		List<NavTrackMessage> messages = new MessageDAO()
				.getInstance(this).getTripMessages(tripId);

		TextView noSentMessages = (TextView) this
				.findViewById(R.id.no_messages_sent);
		noSentMessages.setTypeface(regularTF);

		// The DAO's null means there are no messages. A non-null list, even an empty one, hides
		// the placeholder and gets an adapter.
		if (messages != null) {
			noSentMessages.setVisibility(View.GONE);
			ViewSentMessagesAdapter sentAdapter = new ViewSentMessagesAdapter(
					this, messages);
			sent.setAdapter(sentAdapter);
		} else {
			noSentMessages.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs after onCreate and on every return to the screen. Each time it builds the sent list
	 * from scratch and fetches the received messages again.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Sent Messages
		List<NavTrackMessage> messages = new MessageDAO()
				.getInstance(this).getTripMessages(tripId);

		// Get the notes
		List<NavTrackNote> notes = new NoteDAO().getInstance(this).getNotes(
				tripId);

		// Each note becomes a message row with the localized picture label and the note's
		// confirmed flag. The list is created only if the DAO returned null, so with no messages
		// and two notes the adapter gets two picture rows.
		for (NavTrackNote n : notes) {
			NavTrackMessage message = new NavTrackMessage();
			message.setMessage(getText(R.string.picture).toString());
			message.setConfirmed(n.isConfirmed());
			if (messages == null)
				messages = new ArrayList<NavTrackMessage>();
			messages.add(message);
		}

		TextView noSentMessages = (TextView) this
				.findViewById(R.id.no_messages_sent);
		noSentMessages.setTypeface(regularTF);

		if (messages != null) {
			ViewSentMessagesAdapter sentAdapter = new ViewSentMessagesAdapter(
					MessagesActivity.this, messages);
			sent.setAdapter(sentAdapter);
			noSentMessages.setVisibility(View.GONE);
		} else
			noSentMessages.setVisibility(View.VISIBLE);
		// The fetch takes the raw first element of the stored array, so the array is read again
		// here.
		String[] tripTrailer = SessionManager.getTrip(this);

		if (ServerUtil.isConnected(this)) {
			if (tripTrailer != null)
				new HttpGetMessagesTask().execute(tripTrailer);
			else
				new HttpGetMessagesTask().execute("0");
		} else {
			AlertHelper.notConnectedAlert(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removes the shared action bar menu's items that do not apply to this screen; removeItem
		// does nothing for an id that is not in the menu.
		menu.removeItem(R.id.action_messages);
		menu.removeItem(R.id.action_settings);
		menu.removeItem(R.id.add_organization);
		menu.removeItem(R.id.change_pin);
		menu.removeItem(R.id.view_zones);
		menu.removeItem(R.id.action_end_trip);
		menu.removeItem(R.id.view_tracking_schedule);
		menu.removeItem(R.id.view_projects);
		menu.removeItem(R.id.view_current_project);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {

		case android.R.id.home:

			// Up opens LiveTripActivity and finishes this screen, instead of following the back
			// stack.
			Intent i = new Intent(this, LiveTripActivity.class);
			this.startActivity(i);
			this.finish();

			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * Builds each received-message row with an acknowledge button; every row is inflated fresh and
	 * convertView is not reused.
	 */
	public class ViewReceievedMessagesAdapter extends
			ArrayAdapter<NavTrackMessage> {
		private final Context context;
		private final List<NavTrackMessage> messages;

		public ViewReceievedMessagesAdapter(Context context,
				List<NavTrackMessage> clients) {
			super(context, R.layout.list_item_message, clients);
			this.context = context;
			this.messages = clients;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final NavTrackMessage message = messages.get(position);

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.list_item_message, parent,
					false);

			TextView textView = (TextView) rowView
					.findViewById(R.id.message_message);
			textView.setText(message.getMessage());
			textView.setTypeface(regularTF);

			Button button = (Button) rowView.findViewById(R.id.message_button);
			button.setTypeface(boldTF);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Takes the child at index 2 of the clicked button's parent row, which the
					// layout must provide as a Button, and hides it before the request is sent. It
					// is shown again only when the device is offline.
					RelativeLayout buttonsRow = (RelativeLayout) v.getParent();
					int buttonPosition = 2;
					Button btn = (Button) buttonsRow.getChildAt(buttonPosition);
					btn.setVisibility(View.GONE);

					buttonsRow.refreshDrawableState();

					if (ServerUtil.isConnected(MessagesActivity.this)) {

						// The acknowledgement runs in the background and its onPostExecute does
						// nothing, so the hidden button stays hidden whatever the server answers.
						new HttpAcknowledgeMessage()
								.execute(message.getMessageId().toString());

					} else {
						btn.setVisibility(View.VISIBLE);
						AlertHelper.notConnectedAlert(MessagesActivity.this).show();
					}
				}
			});

			return rowView;
		}

	}

	/**
	 * Reuses the message row layout with the action button hidden and the date view showing sent
	 * or pending, depending on the confirmed flag.
	 */
	public class ViewSentMessagesAdapter extends
			ArrayAdapter<NavTrackMessage> {
		private final Context context;
		private final List<NavTrackMessage> messages;

		public ViewSentMessagesAdapter(Context context,
				List<NavTrackMessage> clients) {
			super(context, R.layout.list_item_message, clients);
			this.context = context;
			this.messages = clients;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final NavTrackMessage message = messages.get(position);

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.list_item_message, parent,
					false);

			TextView textView = (TextView) rowView
					.findViewById(R.id.message_message);
			textView.setText(message.getMessage());
			textView.setTypeface(regularTF);

			TextView received = (TextView) rowView
					.findViewById(R.id.message_date);
			if (message.getConfirmed())
				received.setText(R.string.sent);
			else
				received.setText(R.string.pending);

			received.setTypeface(regularTF);

			received.setVisibility(View.VISIBLE);

			Button button = (Button) rowView.findViewById(R.id.message_button);
			button.setVisibility(View.GONE);

			return rowView;
		}

	}

	/**
	 * In this class it is only constructed directly as a plain object. It acts as the
	 * LocationListener for at most one single update and exposes the fix cached at construction.
	 */
	private class CurrentLocation extends Service implements LocationListener {

		private boolean isGPSEnabled = false;

		private boolean isNetworkEnabled = false;

		protected LocationManager locationManager;

		protected Location location; // location

		@SuppressWarnings("deprecation")
		public CurrentLocation(PendingIntent pendingIntent) {
			try {
				locationManager = (LocationManager) MessagesActivity.this
						.getSystemService(LOCATION_SERVICE);

				// Get GPS Status
				isGPSEnabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);

				// Get Network Status
				isNetworkEnabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				if (!isGPSEnabled && !isNetworkEnabled) {

					Log.d(LOGTAG, "CurrentLocation: No Network");

				} else {

					// GPS is preferred. The network provider is asked only when GPS is off, so at
					// most one single update is requested.
					if (isGPSEnabled) {

						locationManager.requestSingleUpdate(
								LocationManager.GPS_PROVIDER, this, null);

						Log.d(LOGTAG, "CurrentLocation: GPS Enabled");
					}

					if (isNetworkEnabled && !isGPSEnabled) {

						locationManager.requestSingleUpdate(
								LocationManager.NETWORK_PROVIDER, this, null);

						Log.d(LOGTAG, "CurrentLocation: Network");
					}
				}

				// Reads the network provider's cached fix when only that provider is enabled, else
				// the GPS provider's. This can be null.
				location = locationManager
						.getLastKnownLocation(isNetworkEnabled && !isGPSEnabled ? LocationManager.NETWORK_PROVIDER
								: LocationManager.GPS_PROVIDER);

			} catch (Exception e) {
				// Any failure, such as a missing location permission, leaves location null.
				e.printStackTrace();
			}
		}

		public Location getLocation() {
			return location;
		}

		/**
		 * The update delivered here is discarded, so getLocation only returns the fix read in the
		 * constructor.
		 */
		@Override
		public void onLocationChanged(Location location) {

		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	/**
	 * A utility class to get viewable messages.
	 */
	private class HttpGetMessagesTask extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Sends only the first argument; the response string is parsed in onPostExecute on the
			// main thread.
			return ServerUtil.checkMessages(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Expects a JSON array of objects, each with a message and a messageId. Any parse
				// or lookup error is caught below and leaves the received list and its placeholder
				// as they were.
				JSONArray array = new JSONArray(result);
				List<NavTrackMessage> messages = new ArrayList<NavTrackMessage>();

				for (int i = 0; i < array.length(); i++) {
					JSONObject messageJson = array.getJSONObject(i);
					NavTrackMessage message = new NavTrackMessage();
					message.setMessage(messageJson.getString("message"));
					message.setMessageId(messageJson.getLong("messageId"));

					messages.add(message);
				}

				TextView noRecMessages = (TextView) MessagesActivity.this
						.findViewById(R.id.no_messages_receieved);
				noRecMessages.setTypeface(regularTF);

				// An empty array shows the placeholder and leaves any adapter set by an earlier
				// fetch in place.
				if (messages.size() <= 0)
					noRecMessages.setVisibility(View.VISIBLE);
				else {
					noRecMessages.setVisibility(View.GONE);

					ViewReceievedMessagesAdapter receievedAdapter = new ViewReceievedMessagesAdapter(
							MessagesActivity.this, messages);

					recieved.setAdapter(receievedAdapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A utility class to acknowledge a received message.
	 */
	private class HttpAcknowledgeMessage extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Sends the message id as a string; the response is returned but not inspected.
			return ServerUtil.acknowledgeMessage(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	// ////////
	// Photograph
	// ////////
	private void dispatchTakePictureIntent() {
		// The camera starts only when some app handles the capture intent and the target file was
		// created; otherwise nothing happens and no error is shown.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// EXTRA_OUTPUT asks the camera app to write the full image to this file, so
				// onActivityResult takes the path from currentPhotoPath, not from the returned
				// intent.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				startActivityForResult(takePictureIntent,
						REQUEST_IMAGE_CAPTURE);
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JALVOMEX_" + timeStamp + "_";
		File storageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
		);

		// Remember the path so the note can be saved once the photo is taken
		currentPhotoPath = image.getAbsolutePath();

		return image;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated screen can still match the camera result to its file; it is null
		// when no photo file was created.
		outState.putString("currentPhotoPath", currentPhotoPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture or any other request code saves nothing and keeps the screen open.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {

			// On success the note is saved under tripId and the screen closes; a failure is only
			// printed and leaves the screen open.
			try {
				// Save the note
				new NoteDAO().getInstance(this).saveNote(currentPhotoPath,
						tripId);
				Log.d(LOGTAG, "onActivityResult: image note saved to db");
				finish();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
