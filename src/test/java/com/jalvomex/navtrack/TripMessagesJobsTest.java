/*
 * Tests the trip messages screen and the MessagesProcess service against the local server, with
 * trip 101 in progress for every test. Received messages come from the server through the service,
 * which notifies, lists them and acknowledges them from a row's button. Status messages and
 * pictures are chosen from a popup menu and stored as pending in MessageDAO and NoteDAO until the
 * service uploads them. Rows are read by asking a list's adapter for their views, and the server's
 * data is read by reflection.
 */
package com.jalvomex.navtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jalvomex.navtrack.controller.MessagesActivity;
import com.jalvomex.navtrack.service.MessagesProcess;
import com.jalvomex.navtrack.sqlite.MessageDAO;
import com.jalvomex.navtrack.sqlite.NoteDAO;

import navtrackserver.NavTrackServer;

/** Trip messages: received ones listed and acknowledged, status messages and pictures sent by MessagesProcess. */
public class TripMessagesJobsTest extends AppTestBase {

	@Before
	public void onTrip() {
		// Reuses the trip tests' setup: subscription joined, GPS fix given, trip 101 stored and in
		// the session.
		TripJobsTest.join(context);
		TripJobsTest.onTrip(context);
	}

	/**
	 * Returns the list with the given id once its adapter has been set.
	 */
	private ListView list(Activity messages, int id) throws Exception {
		ListView list = (ListView) messages.findViewById(id);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/**
	 * Builds the row's view from the adapter with no view to reuse.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the popup from the anchor view and calls its listener directly with the chosen item.
	 */
	private void choose(Activity messages, int item) {
		messages.findViewById(R.id.anchor).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
	}

	private void runMessagesProcess() {
		// Creates the service and delivers one start command with start id 1.
		Robolectric.buildService(MessagesProcess.class, new Intent(context, MessagesProcess.class)).create().startCommand(0, 1);
	}

	/** The device's media provider, which hands the camera a content URI for the photo's file. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		/**
		 * The other provider operations are stubs that store and return nothing.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void receivedMessagesAreNotifiedListedAndAcknowledged() throws Exception {
		runMessagesProcess();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for notification id 101, posted when the service finds new messages.
		waitFor(() -> shadowOf(notifications).getNotification(101) != null);

		Activity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		ListView received = list(messages, R.id.listView1);
		// Row 0 of the received list holds the message the server sent for the trip.
		assertEquals("Use gate 4 at the warehouse", text(row(received, 0), R.id.message_message));

		// The earlier network is kept, so it can be restored for the second press.
		NetworkInfo online = TripJobsTest.offline(context);
		View button = row(received, 0).findViewById(R.id.message_button);
		button.performClick();
		// Offline, the acknowledge button stays and a dialog shows, while the server still holds
		// its one message.
		assertEquals(View.VISIBLE, button.getVisibility());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(1, new org.json.JSONArray(ServerUtil.checkMessages("101")).length());

		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
		// Online, the press acknowledges it, and the server's list for trip 101 becomes empty.
		row(received, 0).findViewById(R.id.message_button).performClick();
		waitFor(() -> "[]".equals(ServerUtil.checkMessages("101")));
	}

	@Test
	public void statusMessageTakesTheNetworkFixWhenOnlyTheNetworkIsOn() throws Exception {
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off and the network provider on, only the network fix can be read.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location network = TripJobsTest.at(43.70, -79.40);
		network.setProvider(LocationManager.NETWORK_PROVIDER);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		choose(Robolectric.buildActivity(MessagesActivity.class).setup().get(), R.id.action_gas);
		// The pending gas message carries the network fix's latitude, stored as text.
		assertEquals(43.70, Double.parseDouble(new MessageDAO().getInstance(context).getPendingMessages().get(0).getLatitude()), 1e-9);
	}

	@Test
	public void statusMessageAndPictureAreUploadedAndThenShowAsSent() throws Exception {
		Activity status = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		choose(status, R.id.action_delay);
		// Choosing a status message stores it and closes the screen.
		assertTrue(status.isFinishing());

		PackageManager pm = context.getPackageManager();
		// Registers a camera activity for the capture action, so the app finds one to start.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
		IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capturing.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addActivityIfNotPresent(camera);
		shadowOf(pm).addIntentFilterForActivity(camera, capturing);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		// Serves the media authority with the stub above, so the photo's URI can be obtained.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ActivityController<MessagesActivity> taking = Robolectric.buildActivity(MessagesActivity.class).setup();
		choose(taking.get(), R.id.action_send_picture);
		Intent capture = shadowOf(taking.get()).getNextStartedActivityForResult().intent;
		// the screen is recreated while the camera is in front
		Activity picture = taking.recreate().get();
		shadowOf(picture).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(picture.isFinishing());
		// The pending note keeps the photo as a .jpg file.
		assertTrue(new NoteDAO().getInstance(context).getPendingNotes().get(0).getImage().endsWith(".jpg"));

		Activity pending = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		ListView sent = list(pending, R.id.listView2);
		assertEquals("Delayed", text(row(sent, 0), R.id.message_message));
		// Both the delay message and the picture note show as Pending until uploaded.
		assertEquals("Pending", text(row(sent, 0), R.id.message_date));
		assertEquals("Pending", text(row(sent, 1), R.id.message_date));

		runMessagesProcess();
		// Both queues empty once the service has uploaded the message and the note.
		waitFor(() -> new MessageDAO().getInstance(context).getPendingMessages().isEmpty()
				&& new NoteDAO().getInstance(context).getPendingNotes().isEmpty());
		ListAdapter shown = list(Robolectric.buildActivity(MessagesActivity.class).setup().get(), R.id.listView2).getAdapter();
		assertEquals(2, shown.getCount());
		assertEquals("Sent", text(shown.getView(0, null, null), R.id.message_date));
		// The same two rows now show as Sent.
		assertEquals("Sent", text(shown.getView(1, null, null), R.id.message_date));
	}

	@Test
	public void aMessageReachesTheServerAsWritten() throws Exception {
		// Holds the running server so its data can be read after the upload.
		NavTrackServer server = TestServer.start();
		// The text includes a non-ASCII dash, which must reach the server unchanged.
		new MessageDAO().getInstance(context).saveMessage(101L, "Delayed — 20 min", TripJobsTest.at(43.7, -79.4));
		runMessagesProcess();
		waitFor(() -> new MessageDAO().getInstance(context).getPendingMessages().isEmpty());
		Field db = NavTrackServer.class.getDeclaredField("db");
		db.setAccessible(true);
		// Reads the server's private data while holding its monitor.
		synchronized (server) {
			JSONObject trip = ((JSONObject) db.get(server)).getJSONArray("trips").getJSONObject(0);
			assertEquals("101", trip.getString("id"));
			assertEquals("Delayed — 20 min", trip.getJSONArray("driverMessages").getJSONObject(0).getString("message"));
		}
	}
}
