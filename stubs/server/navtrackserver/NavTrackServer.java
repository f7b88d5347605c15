/*
 * Stand-in for the app's backend server, which cannot be had here (and for the directions web
 * service that GoogleDirectionsAPIUtil asks). A small HTTP server on 127.0.0.1 that answers every
 * path ServerUtil posts to, in the shapes its callers parse, and the directions request. It keeps
 * its data in memory, starting from seed.json beside this file (times there are minutes from the
 * start; appointment days are [months from now, day of month or 0 for today]), and computes each
 * reply from that data and from what the app has sent.
 */
package navtrackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavTrackServer implements HttpHandler {

	private static final String EXCLUSION = "Exclusion Zone";
	private final HttpServer http;
	private JSONObject db;
	private long nextId;

	/** Starts the server alone: port from the first argument or navtrack.port (default 8080). */
	public static void main(String[] args) throws Exception {
		String port = args.length > 0 ? args[0] : System.getProperty("navtrack.port", "8080");
		System.out.println("NavTrack backend replacement at " + new NavTrackServer(Integer.parseInt(port)).url());
	}

	/** Loads the seed and listens on 127.0.0.1:port (0 picks a free port). */
	public NavTrackServer(int port) throws Exception {
		reset();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Drops everything the app has sent and loads the seed again. */
	public synchronized void reset() throws Exception {
		String file = System.getProperty("navtrack.seed", "stubs/server/navtrackserver/seed.json");
		db = new JSONObject(new String(read(new FileInputStream(file)), "UTF-8"));
		nextId = 10000;
		for (JSONObject d : all("devices")) {
			d.put("key", d.getString("imei")).put("joined", at(d.getInt("joined"))).put("connected", at(d.getInt("connected")))
					.put("points", track(d.optJSONArray("points"))).put("queue", new JSONArray());
		}
		for (JSONObject org : all("orgs")) {
			for (JSONObject r : objs(org.optJSONArray("reminders"))) r.put("created", at(r.getInt("created")));
		}
		for (JSONObject t : all("trips")) {
			for (String k : new String[] { "created", "start", "end" }) t.put(k, at(t.getInt(k)));
			t.put("points", track(t.optJSONArray("points")));
			for (JSONObject p : objs(t.getJSONArray("points"))) byId("devices", t.get("device")).getJSONArray("points").put(p);
		}
		for (JSONObject m : all("meetings")) {
			m.put("startTime", at(m.getInt("start"))).put("endTime", at(m.getInt("start") + m.getInt("minutes")));
			if (!m.has("participants")) m.put("participants", new JSONArray());
			for (JSONObject p : objs(m.getJSONArray("participants"))) {
				p.put("id", nextId++);
				if (p.has("accept")) p.put("acceptTime", at(p.getInt("accept")));
			}
		}
		for (JSONObject pro : all("professionals")) {
			for (JSONObject setup : objs(pro.getJSONArray("setups"))) {
				JSONArray sessions = new JSONArray();
				for (int i = 0; i < setup.getJSONArray("sessions").length(); i++) {
					JSONArray a = setup.getJSONArray("sessions").getJSONArray(i);
					Calendar c = midnight(now());
					c.add(Calendar.MONTH, a.getInt(1));
					if (a.getInt(2) > 0) c.set(Calendar.DAY_OF_MONTH, a.getInt(2));
					// a day of the month that is today moves to tomorrow: today holds only the sessions seeded for today
					if (a.getInt(2) > 0 && c.getTimeInMillis() == midnight(now()).getTimeInMillis()) c.add(Calendar.DAY_OF_MONTH, 1);
					sessions.put(o("id", a.getLong(0), "date", c.getTimeInMillis(), "from", minutes(a.getString(3)),
							"to", minutes(a.getString(4)), "cancelledIn", a.length() > 5 ? a.getLong(5) : null));
				}
				setup.put("sessions", sessions);
			}
		}
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		byte[] out = new byte[0];
		int status = 200;
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Object reply = path.endsWith(".png") ? null : answer(path, params(ex));
			// an organisation's banner picture is a file beside the seed
			File banner = new File(new File(System.getProperty("navtrack.seed", "stubs/server/navtrackserver/seed.json")).getParentFile(), path);
			if (path.endsWith(".png") && banner.isFile()) out = read(new FileInputStream(banner));
			else if (reply == null) status = 404;
			else out = reply.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** Form fields, query fields or a JSON body, as one object of the request's fields. */
	private static JSONObject params(HttpExchange ex) throws Exception {
		byte[] raw = read(ex.getRequestBody());
		String body = new String(raw, "ISO-8859-1");
		// a JSON body is UTF-8
		if (body.trim().startsWith("{")) return new JSONObject(new String(raw, "UTF-8"));
		JSONObject q = new JSONObject();
		String query = ex.getRequestURI().getRawQuery();
		for (String s : ((query == null ? "" : query) + "&" + body).split("&")) {
			int i = s.indexOf('=');
			if (!s.isEmpty()) q.put(URLDecoder.decode(i < 0 ? s : s.substring(0, i), "ISO-8859-1"),
					i < 0 ? "" : URLDecoder.decode(s.substring(i + 1), "ISO-8859-1"));
		}
		return q;
	}

	private Object answer(String path, JSONObject q) throws Exception {
		if (path.equals("directions")) return directions(q);
		if (path.contains("Appointment")) return appointments(path, q);
		if (path.equals("tePushCallback")) return o("success", confirmQueue(all("devices"), q.optLong("recordId")));
		if (path.equals("androidSendGCMTokenServlet")) {
			boolean found = false;
			for (JSONObject d : all("devices")) {
				if (d.getString("key").equals(key(q)) && !q.optString("token").isEmpty()) {
					d.put("token", q.getString("token"));
					found = true;
				}
			}
			return o("success", found);
		}
		if (path.equals("androidTripMessages")) return tripMessages(q);
		if (path.equals("androidReceiveMessages") || path.equals("androidReceiveNotes")) return received(path, q);
		if (path.equals("androidAddTripPoints")) return tripPoints(q);
		if (path.equals("androidAddPath")) return addPath(q);
		JSONObject org = find("orgs", "pin", q.optString("pin"));
		if (org == null) return path.equals("tripTracking") && q.optString("action").equals("startTrackingTrip") ? o("found", false) : fail();
		if (path.equals("androidConnectDevice")) return connect(org, q);
		JSONObject d = device(q, org);
		if (path.equals("androidLogin")) return login(org, d, q);
		if (path.startsWith("androidManager") || path.equals("androidDeviceInfo") || path.equals("androidDeviceLocation")) {
			return org.has("managerPassword") && org.getString("managerPassword").equals(q.optString("password")) ? manager(path, org, q) : fail();
		}
		if (path.equals("androidDeviceZones")) return o("zones", org.optJSONArray("zones") == null ? new JSONArray() : org.getJSONArray("zones"));
		if (path.equals("androidGetTrackingSchedule")) return org.optJSONObject("schedule") == null ? new JSONObject() : org.getJSONObject("schedule");
		if (path.equals("androidDeviceQueue")) return queue(org, d, q);
		if (path.equals("androidProjects")) return projects(org, d, q);
		if (path.equals("androidMeetings")) return meetings(org, d, q);
		if (path.equals("tripTracking")) return tripTracking(org, d, q);
		JSONObject t = byId("trips", q.optString("tripId"));
		if (t != null && !t.getString("org").equals(org.getString("pin"))) t = null;
		if (path.equals("androidViewSchedules")) return q.has("tripId") ? (t == null ? fail() : trip(t, org, true)) : schedules(org, q);
		if (path.equals("androidAddTripPoint") && q.optBoolean("live")) return livePoint(org, d, q);
		if (t == null) return fail();
		if (path.equals("androidGetTrip")) {
			if (q.optBoolean("complete")) t.put("completed", now());
			if (q.optBoolean("transfer")) t.remove("device");
			return o("success", true, "complete", t.has("completed"));
		}
		if (path.equals("androidGetPath")) {
			JSONObject r = o("tripId", t.getLong("id"), "coordinates", area(t), "zones", zones(t));
			if (q.optBoolean("manager")) return r.put("tripPoints", new JSONArray(sorted(t.getJSONArray("points"))));
			JSONArray line = new JSONArray();
			for (int i = 0; i < line(t).length(); i++) line.put(point(line(t).getJSONArray(i).getDouble(0), line(t).getJSONArray(i).getDouble(1)));
			return r.put("pathLineCoords", line).put("startLocation", loc(t.get("from"))).put("endLocation", loc(t.get("to")));
		}
		if (path.equals("androidAddTripPoint")) return tripPoint(t, d, q);
		return null;
	}

	// ---- organisation, device and logins

	private Object connect(JSONObject org, JSONObject q) throws Exception {
		if (!q.optBoolean("connect")) return o("success", true, "name", org.getString("name"), "orgBannerUrl", org.has("banner") ? url() + "/" + org.getString("banner") : null);
		device(q, org);
		JSONObject r = o("success", true, "businessType", org.getString("businessType"), "pin", org.getString("pin"), "name", org.getString("name"),
				"orgName", org.getString("name"), "mode", org.optString("mode", "classic"), "authStatus", org.getString("authStatus"), "orgBannerUrl", org.has("banner") ? url() + "/" + org.getString("banner") : null);
		for (String k : new String[] { "realTime", "trips", "tripMessages", "messages" }) r.put(k, org.optBoolean(k));
		return r;
	}

	/** The caller's device in this organisation, registered on first sight (with no tag yet) and invited to open invitations. */
	private JSONObject device(JSONObject q, JSONObject org) throws Exception {
		JSONObject d = null;
		for (JSONObject x : ofOrg("devices", org)) if (x.getString("key").equals(key(q))) d = x;
		if (d == null) {
			long id = nextId++;
			d = o("id", id, "org", org.getString("pin"), "key", key(q), "phone", q.optString("phoneNumber"),
					"osId", q.optString("osId"), "joined", now(), "points", new JSONArray(), "queue", new JSONArray());
			db.getJSONArray("devices").put(d);
			for (JSONObject m : ofOrg("meetings", org)) {
				if (m.optBoolean("inviteNew")) m.getJSONArray("participants").put(o("id", nextId++, "deviceId", d.get("id"), "invite", true));
			}
		}
		return d.put("connected", now());
	}

	private static String key(JSONObject q) {
		for (String k : new String[] { "imei", "osId", "mac" }) if (!q.optString(k).isEmpty()) return q.optString(k);
		return "";
	}

	private Object login(JSONObject org, JSONObject d, JSONObject q) throws Exception {
		String type = q.optString("loginType");
		if (type.equals("manager")) return o("success", org.has("managerPassword") && org.getString("managerPassword").equals(q.optString("password")));
		if (type.equals("driver")) return o("success", driver(org, "pin", q.optString("driverPin")) != null);
		if (type.equals("professional")) {
			for (JSONObject pro : ofOrg("professionals", org)) {
				if (pro.getString("email").equalsIgnoreCase(q.optString("email")) && pro.getString("password").equals(q.optString("password")))
					return o("success", true, "professionalId", pro.getLong("id"));
			}
			return fail();
		}
		for (JSONObject t : ofOrg("trips", org)) {
			if (matches(t, q) && !t.has("completed"))
				return o("userId", t.has("driver") ? t.getLong("driver") : d.getLong("id"), "userType", t.has("driver") ? "driver" : "device");
		}
		return fail();
	}

	private JSONObject driver(JSONObject org, String key, String value) throws Exception {
		for (JSONObject x : ofOrg("drivers", org)) if (!value.isEmpty() && x.getString(key).equals(value)) return x;
		return null;
	}

	// ---- trips

	private static boolean matches(JSONObject t, JSONObject q) throws Exception {
		return t.getString("number").equalsIgnoreCase(q.optString("tripNumber").trim())
				&& t.getString("trailer").equalsIgnoreCase(q.optString("trailerNumber").trim());
	}

	private Object schedules(JSONObject org, JSONObject q) throws Exception {
		JSONObject driver = driver(org, "pin", q.optString("driverPin"));
		if (!q.optString("driverPin").isEmpty() && driver == null) return fail();
		JSONArray r = new JSONArray();
		for (JSONObject t : ofOrg("trips", org)) {
			if (!t.has("completed") && (driver != null ? t.optLong("driver") == driver.getLong("id") : matches(t, q))) r.put(trip(t, org, false));
		}
		return r;
	}

	/** A trip for the schedules list, or in full (addresses as objects, distance left) for its info page. */
	private JSONObject trip(JSONObject t, JSONObject org, boolean full) throws Exception {
		JSONObject from = loc(t.get("from")), to = loc(t.get("to"));
		JSONObject r = o("tripId", t.getLong("id"), "pathName", path(t).getString("name"), "assignedBy", t.getString("assignedBy"),
				"tripNumber", t.getString("number"), "trailerNumber", t.getString("trailer"), "organizationName", org.getString("name"),
				"startTime", text(t.optLong("started", t.getLong("start"))), "endTime", text(t.optLong("completed", t.getLong("end"))));
		if (!full) return r.put("startLocation", from.getString("locationName") + ", " + from.getString("city"))
				.put("endLocation", to.getString("locationName") + ", " + to.getString("city"));
		JSONObject last = last(t.getJSONArray("points"));
		double[] g = progress(line(t), last != null ? last : point(line(t).getJSONArray(0).getDouble(0), line(t).getJSONArray(0).getDouble(1)));
		return r.put("startLocation", from).put("endLocation", to).put("destLatitude", to.getDouble("latitude")).put("destLongitude", to.getDouble("longitude"))
				.put("remainingDistance", String.format(Locale.US, "%.1f km", t.has("completed") ? 0 : g[2] - g[0]));
	}

	/** A trip point: arrival at the end completes the trip; else how far is left, where it is, and whether a message was reached. */
	private Object tripPoint(JSONObject t, JSONObject d, JSONObject q) throws Exception {
		if (t.has("completed")) return o("complete", true);
		JSONObject p = point(q.getDouble("latitude"), q.getDouble("longitude")).put("time", q.optLong("time", now()));
		int before = percent(t);
		add(t, d, p);
		if (km(p, loc(t.get("to"))) * 1000 <= path(t).getDouble("arrival")) {
			t.put("completed", p.getLong("time"));
			return o("complete", true);
		}
		boolean checkpoint = false;
		for (JSONObject m : objs(t.optJSONArray("messages"))) checkpoint |= m.optInt("atPercent") > before && m.optInt("atPercent") <= percent(t);
		String status = progress(line(t), p)[1] <= path(t).getDouble("widthKm") / 2 ? "path" : "undefined";
		for (JSONObject z : objs(zones(t))) if (z.getString("zoneType").equals(EXCLUSION) && inZone(z, p)) status = EXCLUSION;
		double[] g = progress(line(t), last(t.getJSONArray("points")));
		return o("confirmed", true, "remainingDistance", Math.round((g[2] - g[0]) * 10) / 10.0, "status", status, "checkpointMessage", checkpoint);
	}

	private Object tripPoints(JSONObject q) throws Exception {
		JSONObject t = byId("trips", q.optString("tripId"));
		if (t == null) return fail();
		JSONObject d = device(q, find("orgs", "pin", t.getString("org")));
		JSONArray points = q.getJSONArray("points");
		for (int i = 0; i < points.length(); i++) {
			JSONObject p = points.getJSONObject(i);
			add(t, d, point(p.getDouble("latitude"), p.getDouble("longitude")).put("time", p.getLong("date")));
		}
		return o("confirmed", true, "stored", points.length());
	}

	/** Stores a point on the trip (once per time) and as the device's location. */
	private static void add(JSONObject t, JSONObject d, JSONObject p) throws Exception {
		JSONArray points = t.getJSONArray("points");
		for (JSONObject x : objs(points)) if (x.getLong("time") == p.getLong("time")) return;
		points.put(p);
		d.getJSONArray("points").put(p);
		t.put("device", d.get("id"));
		if (!t.has("started")) t.put("started", p.getLong("time"));
	}

	/** Percentage of the path done at the trip's latest point. */
	private int percent(JSONObject t) throws Exception {
		JSONObject last = last(t.getJSONArray("points"));
		if (t.has("completed") || last == null) return t.has("completed") ? 100 : 0;
		double[] g = progress(line(t), last);
		return (int) Math.round(100 * g[0] / g[2]);
	}

	/** A trip's messages once its progress reaches them and until acknowledged; or acknowledges one. */
	private Object tripMessages(JSONObject q) throws Exception {
		if (q.has("messageId")) {
			for (JSONObject t : all("trips")) for (JSONObject m : objs(t.optJSONArray("messages"))) {
				if (m.getString("messageId").equals(q.getString("messageId"))) {
					m.put("acknowledged", true);
					return o("success", true);
				}
			}
			return fail();
		}
		JSONObject t = byId("trips", q.optString("tripId"));
		if (t == null) return fail();
		JSONArray r = new JSONArray();
		for (JSONObject m : objs(t.optJSONArray("messages"))) {
			if (!m.has("acknowledged") && m.optInt("atPercent") <= percent(t)) r.put(o("messageId", m.getLong("messageId"), "message", m.getString("message")));
		}
		return r;
	}

	/** Driver messages and picture notes: kept on their trip, each confirmed by its time. */
	private Object received(String path, JSONObject q) throws Exception {
		boolean notes = path.equals("androidReceiveNotes");
		JSONArray in = q.getJSONArray(notes ? "notes" : "messages"), r = new JSONArray();
		for (JSONObject m : objs(in)) {
			JSONObject t = byId("trips", m.optString("tripId", q.optString("tripId")));
			if (t == null) continue;
			if (!t.has(notes ? "notes" : "driverMessages")) t.put(notes ? "notes" : "driverMessages", new JSONArray());
			t.getJSONArray(notes ? "notes" : "driverMessages").put(m);
			r.put(notes ? o("date", m.getLong("date")) : o("sentTime", m.getString("sentTime")));
		}
		return r.length() == 0 && in.length() > 0 ? fail() : r;
	}

	private Object addPath(JSONObject q) throws Exception {
		JSONArray in = new JSONArray(q.optString("coordinates", "[]")), line = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			JSONObject p = in.optJSONObject(i);
			line.put(p != null ? new JSONArray().put(p.getDouble("latitude")).put(p.getDouble("longitude")) : in.getJSONArray(i));
		}
		if (q.optString("pathName").trim().isEmpty() || line.length() < 2) return fail();
		long id = nextId++;
		db.getJSONArray("paths").put(o("id", id, "name", q.getString("pathName"), "line", line, "widthKm", 0.5, "arrival", 300, "zones", new JSONArray()));
		return o("success", true, "pathId", id);
	}

	/** Fleet tracking: a driver connects, a trip is found by its number, points come in by trip number or for the driver. */
	private Object tripTracking(JSONObject org, JSONObject d, JSONObject q) throws Exception {
		String action = q.optString("action");
		if (action.equals("connectDriver")) {
			JSONObject driver = driver(org, "id", q.optString("driverId").trim());
			if (driver == null) return o("error", "No driver " + q.optString("driverId") + " in " + org.getString("name"));
			d.put("driver", driver.getLong("id"));
			return o("success", true);
		}
		JSONObject t = null;
		for (JSONObject x : ofOrg("trips", org)) if (x.getString("number").equalsIgnoreCase(q.optString(action.equals("saveTripPoints") ? "refTripId" : "tripNumber").trim()) && !x.has("completed")) t = x;
		if (action.equals("startTrackingTrip")) {
			if (t != null) t.put("device", d.get("id"));
			return o("found", t != null);
		}
		if (!action.equals("saveTripPoints")) return null;
		if (q.has("refTripId") ? t == null : !d.has("driver")) return fail();
		for (JSONObject p : objs(q.getJSONArray("points"))) {
			JSONObject point = point(p.getDouble("lat"), p.getDouble("lng")).put("time", p.getLong("date"));
			if (t != null) add(t, d, point);
			else d.getJSONArray("points").put(point);
		}
		return o("success", true);
	}

	// ---- live points, zones, queue

	/** A live point: the device's location, checked against the organisation's zones, with reminders not yet delivered. */
	private Object livePoint(JSONObject org, JSONObject d, JSONObject q) throws Exception {
		JSONObject p = point(q.getDouble("latitude"), q.getDouble("longitude")).put("time", q.optLong("time", now()));
		d.getJSONArray("points").put(p);
		boolean exclusion = false, inBoundary = false, hasBoundary = false;
		for (JSONObject z : objs(org.optJSONArray("zones"))) {
			if (z.getString("zoneType").equals(EXCLUSION)) exclusion |= inZone(z, p);
			else {
				hasBoundary = true;
				inBoundary |= inZone(z, p);
			}
		}
		JSONArray messages = new JSONArray();
		List<JSONObject> reminders = objs(org.optJSONArray("reminders"));
		int n = d.optInt("reminded");
		for (; n < reminders.size() && reminders.get(n).getLong("created") <= now(); n++) messages.put(reminders.get(n));
		d.put("reminded", n);
		return o("confirmed", true, "isOutOfBoundaryZone", hasBoundary && !inBoundary, "isInExclusionZone", exclusion, "messages", messages);
	}

	/** Queue items for the device: one per cancelled meeting it was invited to or joined, until confirmed. */
	private Object queue(JSONObject org, JSONObject d, JSONObject q) throws Exception {
		if (q.optString("action").equals("confirm")) return o("success", confirmQueue(Collections.singletonList(d), q.optLong("recordId")));
		for (JSONObject m : ofOrg("meetings", org)) {
			JSONObject p = participant(m, d);
			if (m.optBoolean("cancelled") && p != null && !p.has("queued")) {
				d.getJSONArray("queue").put(o("recordId", nextId, "queueType", "meeting-cancelled", "referenceId", m.getLong("meetingId")));
				p.put("queued", nextId++);
			}
		}
		return d.getJSONArray("queue");
	}

	private static boolean confirmQueue(List<JSONObject> devices, long recordId) throws Exception {
		for (JSONObject d : devices) {
			JSONArray queue = d.getJSONArray("queue");
			for (int i = 0; i < queue.length(); i++) {
				if (queue.getJSONObject(i).getLong("recordId") == recordId) {
					queue.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	// ---- manager

	private Object manager(String path, JSONObject org, JSONObject q) throws Exception {
		JSONArray r = new JSONArray();
		if (path.equals("androidManagerTrips")) {
			for (JSONObject t : ofOrg("trips", org)) r.put(o("created", text(t.getLong("created")), "complete", percent(t),
					"trip", t.getString("number"), "trailer", t.getString("trailer"), "tripId", t.getLong("id")));
			return r;
		}
		if (path.equals("androidManagerDevices")) {
			for (JSONObject d : ofOrg("devices", org)) r.put(o("connect", text(d.getLong("connected")), "phone", d.getString("phone"),
					"osId", d.getString("osId"), "tag", d.optString("tag"), "deviceId", d.getLong("id")));
			return r;
		}
		JSONObject d = byId("devices", q.optString("deviceId"));
		if (d != null && !d.getString("org").equals(org.getString("pin"))) d = null;
		if (path.equals("androidDeviceInfo")) return d == null ? fail() : o("tag", d.optString("tag"), "phone", d.getString("phone"),
				"osId", d.getString("osId"), "joined", text(d.getLong("joined")), "connected", text(d.getLong("connected")));
		if (q.has("deviceId")) return d == null ? fail() : new JSONArray(sorted(d.getJSONArray("points")));
		for (JSONObject x : ofOrg("devices", org)) if (last(x.getJSONArray("points")) != null) r.put(last(x.getJSONArray("points")));
		return r;
	}

	// ---- projects

	private Object projects(JSONObject org, JSONObject d, JSONObject q) throws Exception {
		String action = q.optString("action");
		long time = q.optLong("time", now());
		JSONObject current = null;
		for (JSONObject x : ofOrg("projects", org)) for (JSONObject rec : objs(x.optJSONArray("records"))) {
			if (same(rec.get("device"), d.get("id")) && !rec.has("end")) current = x.put("current", rec);
		}
		if (action.equals("getCurrentProjectId")) return o("success", true, "projectId", current == null ? null : current.get("projectId"));
		if (action.equals("getProjects")) {
			JSONArray r = new JSONArray();
			for (JSONObject x : ofOrg("projects", org)) r.put(new JSONObject(x, new String[] { "projectId", "projectName", "description" }));
			return o("projects", r);
		}
		JSONObject p = find("projects", "projectId", q.optString("projectId"));
		if (p == null || !p.getString("org").equals(org.getString("pin"))) return fail();
		if (!p.has("records")) p.put("records", new JSONArray());
		if (action.equals("startProject")) {
			if (current != null) return o("status", "another project is in progress");
			p.getJSONArray("records").put(o("id", nextId++, "device", d.get("id"), "start", time));
			return o("status", "success");
		}
		if (action.equals("stopProject")) {
			if (current != p) return o("status", "project not started");
			current.getJSONObject("current").put("end", time).put("work", q.optString("workDescription"));
			return o("status", "success");
		}
		long minutes = p.getLong("minutes");
		JSONObject mine = null;
		for (JSONObject rec : objs(p.getJSONArray("records"))) {
			if (rec.has("end")) minutes += (rec.getLong("end") - rec.getLong("start")) / 60000;
			if (same(rec.get("device"), d.get("id"))) mine = rec;
		}
		JSONObject r = new JSONObject(p, new String[] { "projectId", "projectName", "description", "assigner" })
				.put("deviceProjectRecordId", mine == null ? 0 : mine.getLong("id")).put("workDescription", mine == null ? "" : mine.optString("work"))
				.put("totalHoursLogged", minutes / 60).put("totalMinutesLogged", minutes % 60).put("isCurrentProject", current == p);
		return o("project", r);
	}

	// ---- meetings

	private Object meetings(JSONObject org, JSONObject d, JSONObject q) throws Exception {
		String action = q.optString("action");
		JSONArray r = new JSONArray();
		if (action.equals("getMeetings") || action.equals("getMeetingInvites")) {
			for (JSONObject m : ofOrg("meetings", org)) {
				JSONObject p = participant(m, d);
				if (action.equals("getMeetings")) r.put(meeting(m, d));
				else if (p != null && p.optBoolean("invite") && !p.has("received") && open(m))
					r.put(o("inviteId", p.get("id"), "meetingId", m.get("meetingId"), "subject", m.get("subject"), "startTime", m.get("startTime")));
			}
			return o(action.equals("getMeetings") ? "meetings" : "invites", r);
		}
		if (action.equals("confirmMeetingInvites")) {
			JSONArray invites = new JSONArray(q.optString("invites", "[]"));
			for (JSONObject m : ofOrg("meetings", org)) for (JSONObject invite : objs(invites)) {
				JSONObject p = participant(m, d);
				if (p != null && same(p.get("id"), invite.optString("inviteId"))) p.put("received", invite.optLong("receiveTime", now()));
			}
			return o("success", true);
		}
		JSONObject m = find("meetings", "meetingId", q.optString("meetingId"));
		if (m == null || !m.getString("org").equals(org.getString("pin"))) return fail();
		JSONObject p = participant(m, d);
		if (action.equals("joinMeeting") && p == null && open(m)) m.getJSONArray("participants").put(p = o("id", nextId++, "deviceId", d.get("id"), "invite", false));
		if (action.equals("joinMeeting") || action.equals("acceptMeetingInvite")) {
			if (p == null || !open(m)) return fail();
			p.put("acceptTime", q.optLong("time", now())).remove("declineTime");
			return o("success", true);
		}
		if (action.equals("declineMeetingInvite") || action.equals("leaveMeeting")) {
			if (p == null) return fail();
			p.put("declineTime", q.optLong("time", now())).remove("acceptTime");
			return o("success", true);
		}
		if (action.equals("getHostDeviceLocation")) return o("hostDeviceLocation", last(byId("devices", m.get("hostDeviceId")).getJSONArray("points")));
		for (JSONObject x : objs(m.getJSONArray("participants"))) {
			JSONObject dev = byId("devices", x.get("deviceId"));
			JSONObject last = last(dev.getJSONArray("points"));
			boolean accepted = x.has("acceptTime") && !x.has("declineTime");
			Long arrived = accepted ? arrived(dev, m) : null;
			if (action.equals("getMeetingChecklist")) r.put(o("checklistId", x.get("id"), "meetingId", m.get("meetingId"), "deviceId", dev.get("id"),
					"isPresent", arrived != null, "inviteId", x.optBoolean("invite") ? x.get("id") : null, "joinTime", arrived,
					"leaveTime", accepted && arrived == null ? left(dev, m) : null,
					"comment", x.opt("comment"), "deviceTag", dev.opt("tag")));
			else if (accepted && last != null) r.put(o("deviceId", dev.get("id"), "latitude", last.get("latitude"), "longitude", last.get("longitude"),
					"deviceTag", dev.opt("tag"), "time", last.get("time")));
		}
		if (action.equals("getMeetingChecklist")) return o("checklist", r);
		return action.equals("getLocationOfDevices") ? o("deviceLocations", r) : null;
	}

	private JSONObject meeting(JSONObject m, JSONObject d) throws Exception {
		JSONObject r = new JSONObject(m, new String[] { "meetingId", "subject", "startTime", "endTime", "locationId", "radius", "hostDeviceId",
				"shareLocationMinutesBeforeStart", "locationSharingMode", "reminderHalfHour", "reminderOneHour", "reminderTwoHours", "reminderPreviousDayAtHour" })
				.put("address", loc(m.get("locationId"))).put("status", status(m)).put("isHost", same(m.get("hostDeviceId"), d.get("id")));
		JSONObject p = participant(m, d);
		if (p != null && p.optBoolean("invite")) r.put("inviteId", p.get("id"));
		for (String k : new String[] { "acceptTime", "declineTime" }) if (p != null && p.has(k)) r.put(k, p.get(k));
		return r;
	}

	private static String status(JSONObject m) throws Exception {
		return m.optBoolean("cancelled") ? "cancelled" : now() < m.getLong("startTime") ? "scheduled" : now() < m.getLong("endTime") ? "in-progress" : "finished";
	}

	private static boolean open(JSONObject m) throws Exception {
		return status(m).equals("scheduled") || status(m).equals("in-progress");
	}

	private static JSONObject participant(JSONObject m, JSONObject d) throws Exception {
		for (JSONObject p : objs(m.getJSONArray("participants"))) if (same(p.get("deviceId"), d.get("id"))) return p;
		return null;
	}

	/** When the device arrived, if its latest locations are within the meeting's radius. */
	private Long arrived(JSONObject dev, JSONObject m) throws Exception {
		List<JSONObject> points = sorted(dev.getJSONArray("points"));
		Long since = null;
		for (int i = points.size() - 1; i >= 0 && km(points.get(i), loc(m.get("locationId"))) * 1000 <= m.getDouble("radius"); i--) since = points.get(i).getLong("time");
		return since;
	}

	/** When the device last went out of the meeting's radius, if it had been within it. */
	private Long left(JSONObject dev, JSONObject m) throws Exception {
		List<JSONObject> points = sorted(dev.getJSONArray("points"));
		for (int i = points.size() - 1; i > 0; i--) if (km(points.get(i - 1), loc(m.get("locationId"))) * 1000 <= m.getDouble("radius")) return points.get(i).getLong("time");
		return null;
	}

	// ---- appointments

	private Object appointments(String path, JSONObject q) throws Exception {
		List<JSONObject[]> sessions = new ArrayList<JSONObject[]>();
		for (JSONObject pro : all("professionals")) for (JSONObject setup : objs(pro.getJSONArray("setups"))) {
			for (JSONObject s : objs(setup.getJSONArray("sessions"))) sessions.add(new JSONObject[] { pro, setup, s });
		}
		Collections.sort(sessions, new Comparator<JSONObject[]>() {
			public int compare(JSONObject[] a, JSONObject[] b) {
				return Long.compare(a[2].optLong("date") * 2000 + a[2].optInt("from"), b[2].optLong("date") * 2000 + b[2].optInt("from"));
			}
		});
		JSONObject[] x = null;
		for (JSONObject[] s : sessions) if (same(s[2].get("id"), q.optString("appointmentSessionId"))) x = s;
		JSONArray r = new JSONArray();
		if (path.equals("androidGetAppointmentDates") || path.equals("androidGetAppointmentsToday") || path.equals("androidGetAppointment")) {
			if (!path.equals("androidGetAppointment") && find("professionals", "id", q.optString("professionalId")) == null) return fail();
			boolean dates = path.endsWith("Dates");
			String day = day(dates ? "yyyy-MM" : "yyyy-MM-dd", q.optLong("date"));
			TreeSet<String> days = new TreeSet<String>();
			JSONObject setup = null;
			for (JSONObject[] s : sessions) {
				if (s[2].has("cancelledIn")) continue;
				if (path.equals("androidGetAppointment") ? same(s[1].get("id"), q.optString("appointmentSetupId"))
						: same(s[0].get("id"), q.optString("professionalId")) && day(dates ? "yyyy-MM" : "yyyy-MM-dd", s[2].getLong("date")).equals(day)) {
					setup = s[1];
					days.add(day("yyyy-MM-dd", s[2].getLong("date")));
					r.put(appointment(s[1], s[2]));
				}
			}
			if (path.equals("androidGetAppointment")) return setup == null ? fail() : o("appointmentSetupId", setup.getLong("id"), "name", setup.getString("client"),
					"isRepeating", setup.optBoolean("repeating") ? "Y" : "N", "appointmentList", r);
			return dates ? o("dates", new JSONArray(days)) : o("appointmentList", r);
		}
		if (path.equals("androidGetCancelledAppointments")) {
			for (JSONObject[] s : sessions) if (s[2].optString("cancelledIn").equals(q.optString("appointmentSetupHistoryId")))
				r.put(o("date", s[2].getLong("date"), "timeFrom", hm(s[2].getInt("from")), "timeTo", hm(s[2].getInt("to"))));
			return r.length() == 0 ? fail() : o("appointments", r);
		}
		if (x == null || x[2].has("cancelledIn")) return fail();
		if (path.equals("androidGetAppointmentDetails")) return appointment(x[1], x[2]);
		if (path.equals("androidCancelAppointment")) {
			x[2].put("cancelledIn", nextId++).put("cancelReason", q.optString("cancelReason"));
			return o("success", true);
		}
		if (!path.equals("androidRescheduleAppointment")) return null;
		String[] slot = q.optString("timeslot").split("-");
		if (slot.length != 2 || minutes(slot[0]) >= minutes(slot[1])) return fail();
		int from = minutes(slot[0]), to = minutes(slot[1]);
		long date = midnight(q.getLong("date")).getTimeInMillis();
		boolean available = false;
		JSONArray windows = x[0].getJSONObject("availability").optJSONArray(String.valueOf(midnight(date).get(Calendar.DAY_OF_WEEK)));
		for (int i = 0; windows != null && i < windows.length(); i++) {
			available |= from >= windows.getJSONArray(i).getInt(0) * 60 && to <= windows.getJSONArray(i).getInt(1) * 60;
		}
		if (!available) return o("success", false, "dateUnavailable", true);
		for (JSONObject[] s : sessions) {
			if (s[0] == x[0] && s[2] != x[2] && !s[2].has("cancelledIn") && s[2].getLong("date") == date && from < s[2].getInt("to") && s[2].getInt("from") < to)
				return o("success", false, "conflict", true);
		}
		x[2].put("date", date).put("from", from).put("to", to).put("comment", q.optString("comment"));
		return o("success", true);
	}

	private static JSONObject appointment(JSONObject setup, JSONObject s) throws Exception {
		return o("appointmentSessionId", s.getLong("id"), "appointmentSetupId", setup.getLong("id"), "name", setup.getString("client"),
				"day", day("EEEE", s.getLong("date")), "date", day("yyyy-MM-dd", s.getLong("date")),
				"timeslot", hm(s.getInt("from")) + " - " + hm(s.getInt("to")), "location", setup.getString("location"),
				"isRepeating", setup.optBoolean("repeating") ? "Y" : "N", "address", setup.getJSONObject("address"));
	}

	// ---- directions

	/** A route straight from origin to destination, a third longer by road, at 40 km/h. */
	private static JSONObject directions(JSONObject q) throws Exception {
		// The real service also accepts place names and addresses and geocodes them; here origin
		// and destination must each be a "lat,lng" pair, and anything that does not split into
		// exactly two parts, such as a bare town name, gets INVALID_REQUEST. A two-part value that
		// is not numeric, such as "a,b", makes parseDouble throw, which handle turns into HTTP 500
		// with no body rather than a JSON status.
		String[] a = q.optString("origin").split(","), b = q.optString("destination").split(",");
		if (a.length != 2 || b.length != 2) return o("status", "INVALID_REQUEST", "routes", new JSONArray());
		// Unlike the real service, which measures along roads, the distance is the great-circle
		// distance times 1.3. For example, 30 km in a straight line gives 39.0 km and a value of
		// 39000 metres.
		double km = 1.3 * km(point(Double.parseDouble(a[0]), Double.parseDouble(a[1])), point(Double.parseDouble(b[0]), Double.parseDouble(b[1])));
		// The speed is fixed at 40 km/h rather than taken from roads or traffic. Tracing 39 km: 39
		// / 40 * 3600 = 3510 seconds, Math.round(58.5f) = 59 minutes, h = 0, so the text is "59
		// mins"; 90 km gives 8100 seconds, 135 minutes, h = 2 and "2 hours 15 mins".
		int seconds = (int) Math.round(km / 40 * 3600), min = Math.max(1, Math.round(seconds / 60f)), h = min / 60;
		String text = (h > 0 ? h + (h == 1 ? " hour" : " hours") : "") + (h > 0 && min % 60 == 0 ? "" : (h > 0 ? " " : "") + min % 60 + (min % 60 == 1 ? " min" : " mins"));
		JSONObject leg = o("distance", o("text", String.format(Locale.US, "%.1f km", km), "value", Math.round(km * 1000)),
				"duration", o("text", text, "value", seconds));
		// Status is OK for every pair of numeric coordinates, even points with no road between
		// them, where the real service answers ZERO_RESULTS. The single route holds one leg with
		// only distance and duration, without the steps, addresses, bounds or polyline the real
		// service also returns.
		return o("status", "OK", "routes", new JSONArray().put(o("legs", new JSONArray().put(leg))));
	}

	// ---- geometry

	private JSONObject path(JSONObject t) throws Exception {
		return find("paths", "id", t.getString("path"));
	}

	private JSONArray line(JSONObject t) throws Exception {
		return path(t).getJSONArray("line");
	}

	/** Distance along the line to the nearest spot, distance off it, and its length, in km. */
	private static double[] progress(JSONArray line, JSONObject p) throws Exception {
		double lat = p.getDouble("latitude"), lng = p.getDouble("longitude"), k = Math.cos(Math.toRadians(lat)) * 111.32;
		double along = 0, best = Double.MAX_VALUE, bestAlong = 0;
		for (int i = 0; i + 1 < line.length(); i++) {
			JSONArray a = line.getJSONArray(i), b = line.getJSONArray(i + 1);
			double ax = (a.getDouble(1) - lng) * k, ay = (a.getDouble(0) - lat) * 110.57;
			double dx = (b.getDouble(1) - lng) * k - ax, dy = (b.getDouble(0) - lat) * 110.57 - ay, len = Math.hypot(dx, dy);
			double f = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / (len * len)));
			if (Math.hypot(ax + f * dx, ay + f * dy) < best) {
				best = Math.hypot(ax + f * dx, ay + f * dy);
				bestAlong = along + f * len;
			}
			along += len;
		}
		return new double[] { bestAlong, best, along };
	}

	/** The path's area: its line widened to both sides, as one polygon. */
	private JSONArray area(JSONObject t) throws Exception {
		JSONArray line = line(t), r = new JSONArray();
		List<JSONObject> back = new ArrayList<JSONObject>();
		double w = path(t).getDouble("widthKm") / 2;
		for (int i = 0, n = line.length(); i < n; i++) {
			JSONArray a = line.getJSONArray(Math.max(0, i - 1)), b = line.getJSONArray(Math.min(n - 1, i + 1)), p = line.getJSONArray(i);
			double k = Math.cos(Math.toRadians(p.getDouble(0))) * 111.32;
			double dx = (b.getDouble(1) - a.getDouble(1)) * k, dy = (b.getDouble(0) - a.getDouble(0)) * 110.57, len = Math.hypot(dx, dy);
			double ox = -dy / len * w, oy = dx / len * w;
			r.put(point(p.getDouble(0) + oy / 110.57, p.getDouble(1) + ox / k));
			back.add(0, point(p.getDouble(0) - oy / 110.57, p.getDouble(1) - ox / k));
		}
		for (JSONObject p : back) r.put(p);
		return r;
	}

	/** The path's own zones and circles at the trip's start and end. */
	private JSONArray zones(JSONObject t) throws Exception {
		JSONArray r = new JSONArray();
		for (JSONObject z : objs(path(t).optJSONArray("zones"))) r.put(z);
		String[][] ends = { { "Start Point", "#6000AAFF", "from" }, { "End Point", "#60FF8800", "to" } };
		for (String[] e : ends) {
			JSONObject at = loc(t.get(e[2]));
			r.put(o("pathId", path(t).getLong("id"), "zoneType", e[0], "argbColor", e[1], "zoneShape", "circle",
					"zonePoints", new JSONArray().put(point(at.getDouble("latitude"), at.getDouble("longitude")).put("radius", path(t).getDouble("arrival")))));
		}
		return r;
	}

	private static boolean inZone(JSONObject z, JSONObject p) throws Exception {
		JSONArray ps = z.getJSONArray("zonePoints");
		double lat = p.getDouble("latitude"), lng = p.getDouble("longitude");
		if (z.getString("zoneShape").equals("circle")) return km(p, ps.getJSONObject(0)) * 1000 <= ps.getJSONObject(0).optDouble("radius", 1000);
		if (z.getString("zoneShape").equals("rectangle")) {
			JSONObject a = ps.getJSONObject(0), b = ps.getJSONObject(1);
			return (lat - a.getDouble("latitude")) * (lat - b.getDouble("latitude")) <= 0 && (lng - a.getDouble("longitude")) * (lng - b.getDouble("longitude")) <= 0;
		}
		boolean in = false;
		for (int i = 0, j = ps.length() - 1; i < ps.length(); j = i++) {
			double yi = ps.getJSONObject(i).getDouble("latitude"), xi = ps.getJSONObject(i).getDouble("longitude");
			double yj = ps.getJSONObject(j).getDouble("latitude"), xj = ps.getJSONObject(j).getDouble("longitude");
			if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
		}
		return in;
	}

	private static double km(JSONObject a, JSONObject b) throws Exception {
		double la1 = Math.toRadians(a.getDouble("latitude")), la2 = Math.toRadians(b.getDouble("latitude"));
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(b.getDouble("longitude") - a.getDouble("longitude")) / 2), 2);
		return 12742 * Math.asin(Math.sqrt(h));
	}

	private static JSONObject point(double lat, double lng) throws Exception {
		return o("latitude", lat, "longitude", lng);
	}

	/** Seed points [latitude, longitude, minutes from now] as points with times. */
	private static JSONArray track(JSONArray seed) throws Exception {
		JSONArray r = new JSONArray();
		for (int i = 0; seed != null && i < seed.length(); i++) {
			r.put(point(seed.getJSONArray(i).getDouble(0), seed.getJSONArray(i).getDouble(1)).put("time", at(seed.getJSONArray(i).getInt(2))));
		}
		return r;
	}

	private static List<JSONObject> sorted(JSONArray points) throws Exception {
		List<JSONObject> r = objs(points);
		Collections.sort(r, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(a.optLong("time"), b.optLong("time"));
			}
		});
		return r;
	}

	private static JSONObject last(JSONArray points) throws Exception {
		List<JSONObject> r = sorted(points);
		return r.isEmpty() ? null : r.get(r.size() - 1);
	}

	// ---- data and JSON helpers

	private List<JSONObject> all(String list) throws Exception {
		return objs(db.optJSONArray(list));
	}

	private List<JSONObject> ofOrg(String list, JSONObject org) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject x : all(list)) if (x.getString("org").equals(org.getString("pin"))) r.add(x);
		return r;
	}

	private JSONObject find(String list, String key, String value) throws Exception {
		for (JSONObject x : all(list)) if (x.optString(key).equals(value)) return x;
		return null;
	}

	private JSONObject byId(String list, Object id) throws Exception {
		return find(list, "id", String.valueOf(id));
	}

	private JSONObject loc(Object id) throws Exception {
		return find("locations", "locationId", String.valueOf(id));
	}

	private static List<JSONObject> objs(JSONArray a) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++) r.add(a.getJSONObject(i));
		return r;
	}

	/** An object of the given key/value pairs; null values are left out. */
	private static JSONObject o(Object... pairs) throws JSONException {
		JSONObject r = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) if (pairs[i + 1] != null) r.put((String) pairs[i], pairs[i + 1]);
		return r;
	}

	private static boolean same(Object a, Object b) {
		return String.valueOf(a).equals(String.valueOf(b));
	}

	private static JSONObject fail() throws JSONException {
		return o("success", false);
	}

	private static long now() {
		return new Date().getTime();
	}

	private static long at(int minutesFromNow) {
		return now() + minutesFromNow * 60000L;
	}

	private static Calendar midnight(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static String day(String format, long time) {
		return new SimpleDateFormat(format, Locale.US).format(new Date(time));
	}

	private static String text(long time) {
		return day("HH:mm dd/MM/yyyy", time);
	}

	private static int minutes(String hm) {
		String[] a = hm.trim().split(":");
		return Integer.parseInt(a[0]) * 60 + Integer.parseInt(a[1]);
	}

	private static String hm(int minutes) {
		return minutes / 60 + ":" + String.format(Locale.US, "%02d", minutes % 60);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
