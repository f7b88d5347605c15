/*
 * Checks that SessionManager copies the active subscription stored by SubscriptionDAO into the
 * "MyPrefs" preferences, and that the DAO rejects a second save of the same pin while a different
 * pin then becomes the active one.
 */
package com.jalvomex.navtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;

import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackSubscription;

public class SessionManagerTest extends AppTestBase {

	@Test
	public void sessionTakesTheStoredActiveSubscription() {
		// The stored subscription has real time and trips on, and messages and trip messages off;
		// each flag is checked after the session is set up.
		new SubscriptionDAO().getInstance(context).saveSubscriptionInfo(subscription("12345", "Acme"));

		SessionManager.instantiateSession(context);

		SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		assertEquals("12345", prefs.getString(SessionManager.SESSION_ORGANIZATION, null));
		assertTrue(prefs.getBoolean(SessionManager.SESSION_REAL_TIME, false));
		assertTrue(prefs.getBoolean(SessionManager.SESSION_TRIPS, false));
		// A default of true shows that false was actually stored, not just missing.
		assertFalse(prefs.getBoolean(SessionManager.SESSION_TRIP_MESSAGES, true));
		assertFalse(prefs.getBoolean(SessionManager.SESSION_MESSAGES, true));
		assertEquals("authorized", prefs.getString(SessionManager.SESSION_DEVICE_AUTHORIZATION, null));
	}

	@Test
	public void aSecondSaveOfOnePinFailsAndTheNextOrganisationIsStoredByItsPin() {
		SubscriptionDAO dao = new SubscriptionDAO().getInstance(context);
		dao.saveSubscriptionInfo(subscription("12345", "Acme"));
		try {
			dao.saveSubscriptionInfo(subscription("12345", "Acme"));
			fail();
		} catch (SQLiteConstraintException expected) {
		}
		dao.saveSubscriptionInfo(subscription("45678", "Lakeside"));
		assertEquals("45678", dao.getActivePin());

		// The organisation is read again from the DAO, so the session pin follows the most
		// recently saved subscription.
		SessionManager.updateOrganization(context);
		assertEquals("45678", SessionManager.getOrganizationPin(context));
	}

	/**
	 * Builds an active subscription with fixed flags, leaving only the pin and name to vary.
	 */
	private static NavTrackSubscription subscription(String pin, String name) {
		NavTrackSubscription sub = new NavTrackSubscription();
		sub.setPin(pin);
		sub.setName(name);
		sub.setActive(true);
		sub.setRealTime(true);
		sub.setMessages(false);
		sub.setTrips(true);
		sub.setTripMessages(false);
		sub.setAuthorizationStatus("authorized");
		sub.setBusinessType("classic");
		return sub;
	}
}
