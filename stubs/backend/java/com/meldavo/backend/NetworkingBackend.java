/*
 * Serves the attendee-networking JSON API for one network key from data held in memory. handle
 * runs route while holding a lock on the instance, so requests are handled one at a time, and it
 * turns any exception into a 500 reply with an empty JSON object. route strips CONTEXT and answers
 * 404 when the first path segment is not the network key. It then answers the login calls that
 * need no session, and maps every other call to an attendee through the X-Session-Token header,
 * answering 401 when the token is unknown. newSession creates a random token and calls
 * registerXmppAccount, which waits for prosodyctl to exit before the login reply is sent.
 * updateProfile raises each profile's version, and etag builds the ETag from it, so GET me can
 * answer 304; a meeting request takes the first free slot that firstFreeSlot finds, one not
 * blocked or booked for either attendee.
 */
package com.meldavo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the attendee-networking API server (the app's "attendee_management.api_host"):
 * BASE/v1/networks/{key}/... with BASE = http://localhost:18080/networking. It answers from the
 * attendees, tags, meetings and availability in stubs/backend/data/networking/*.json, which it
 * keeps and changes in memory, and from the session tokens it hands out.
 *
 * Chat goes through prosody: on every token it hands out, the backend sets the password of the
 * attendee's XMPP account (local part = attendee uuid) to that token with
 * "prosodyctl register <uuid> <domain> <token>", when prosodyctl is there (system properties
 * networking.prosodyctl, default /usr/bin/prosodyctl, and networking.xmpp.domain, default
 * localhost).
 */
public class NetworkingBackend implements HttpHandler {

	public static final String CONTEXT = "/networking/v1/networks/";

	private final String networkKey;
	private final List<JSONObject> attendees = new ArrayList<JSONObject>();
	private final List<String> sectionOrder = new ArrayList<String>();
	private final JSONObject tags;
	private final List<JSONObject> meetings = new ArrayList<JSONObject>();
	private final JSONObject availability;
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, JSONArray> blockedSpans = new HashMap<String, JSONArray>();

	public static void register(HttpServer server, File dataDir) {
		try {
			server.createContext(CONTEXT, new NetworkingBackend(new File(dataDir, "networking")));
		} catch (Exception e) {
			throw new RuntimeException("networking stand-in data could not be read", e);
		}
	}

	NetworkingBackend(File dir) throws IOException, JSONException {
		JSONObject network = new JSONObject(read(new File(dir, "network.json")));
		networkKey = network.getString("key");
		JSONArray sections = network.getJSONArray("sections");
		for (int i = 0; i < sections.length(); i++) {
			sectionOrder.add(sections.getString(i));
		}
		JSONArray list = new JSONArray(read(new File(dir, "attendees.json")));
		for (int i = 0; i < list.length(); i++) {
			JSONObject attendee = list.getJSONObject(i);
			attendee.put("version", 1);
			attendees.add(attendee);
			JSONArray blocked = attendee.optJSONArray("blocked_time_spans");
			blockedSpans.put(attendee.getString("uuid"), blocked != null ? blocked : new JSONArray());
		}
		tags = new JSONObject(read(new File(dir, "tags.json")));
		JSONArray meetingList = new JSONArray(read(new File(dir, "meetings.json")));
		for (int i = 0; i < meetingList.length(); i++) {
			meetings.add(meetingList.getJSONObject(i));
		}
		availability = new JSONObject(read(new File(dir, "availability.json")));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			synchronized (this) {
				route(exchange);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, new JSONObject().toString(), null);
		} finally {
			exchange.close();
		}
	}

	private void route(HttpExchange ex) throws Exception {
		String method = ex.getRequestMethod();
		String rest = ex.getRequestURI().getRawPath().substring(CONTEXT.length());
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		int slash = rest.indexOf('/');
		if (slash < 0 || !rest.substring(0, slash).equals(networkKey)) {
			send(ex, 404, "{}", null);
			return;
		}
		String path = rest.substring(slash + 1);
		JSONObject body = "GET".equals(method) ? new JSONObject() : body(ex);

		// calls without a session
		if (path.equals("auth/access_code_login") && method.equals("POST")) {
			JSONObject attendee = find("access_code", body.optString("access_code"));
			if (attendee == null) {
				send(ex, 401, "{}", null);
			} else if (attendee.optBoolean("signed_up")) {
				send(ex, 422, "{\"code\":\"access_code_already_activated\"}", null);
			} else {
				send(ex, 200, newSession(attendee).toString(), null);
			}
			return;
		}
		if ((path.equals("auth/access_code_resend") || path.equals("auth/password_reset")) && method.equals("PUT")) {
			send(ex, find("email", body.optString("email")) != null ? 200 : 404, "{}", null);
			return;
		}
		if (path.equals("auth/email_login") && method.equals("POST")) {
			JSONObject attendee = find("email", body.optString("email").trim());
			if (attendee != null && attendee.optBoolean("signed_up") && attendee.optString("password").equals(body.optString("password"))) {
				send(ex, 200, newSession(attendee).toString(), null);
			} else {
				send(ex, 401, "{}", null);
			}
			return;
		}
		if ((path.equals("auth/xing_login") || path.equals("auth/linkedin_v1_login")) && method.equals("POST")) {
			String key = path.startsWith("auth/xing") ? "xing_oauth_token" : "linkedin_oauth_token";
			JSONObject attendee = body.optString("oauth_token").length() > 0 ? find(key, body.optString("oauth_token")) : null;
			send(ex, attendee != null ? 200 : 401, attendee != null ? newSession(attendee).toString() : "{}", null);
			return;
		}

		// calls with a session
		JSONObject me = attendeeForToken(ex.getRequestHeaders().getFirst("X-Session-Token"));
		if (me == null) {
			send(ex, 401, "{}", null);
			return;
		}
		if (path.equals("auth/email_add") && method.equals("POST")) {
			String email = body.optString("email").trim();
			String password = body.optString("password");
			JSONObject owner = find("email", email);
			if (email.length() == 0 || password.length() == 0) {
				send(ex, 422, "{\"code\":\"missing_fields\"}", null);
			} else if (owner != null && owner != me) {
				send(ex, 422, "{\"code\":\"signup_failure_email_already_taken\"}", null);
			} else {
				me.put("email", email).put("password", password).put("signed_up", true);
				send(ex, 200, "{}", null);
			}
			return;
		}
		if ((path.equals("auth/xing_add") || path.equals("auth/linkedin_v1_add")) && method.equals("POST")) {
			me.put(path.startsWith("auth/xing") ? "xing_oauth_token" : "linkedin_oauth_token", body.optString("oauth_token"));
			me.put("signed_up", true);
			send(ex, 200, "{}", null);
			return;
		}
		if (path.equals("myplan") && method.equals("POST")) {
			me.put("myplan", body);
			send(ex, 200, "{}", null);
			return;
		}
		if (path.equals("register_device") && method.equals("POST")) {
			me.put("device_arn", body.optString("arn"));
			send(ex, 200, "{}", null);
			return;
		}
		if (path.equals("me")) {
			if (method.equals("PUT")) {
				updateProfile(me, body);
			}
			String etag = etag(me);
			if (method.equals("GET") && etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
				send(ex, 304, null, etag);
			} else {
				JSONObject profile = profile(me, true);
				profile.put("jabber_id", me.getString("uuid"));
				send(ex, 200, profile.toString(), etag);
			}
			return;
		}
		if (path.startsWith("tags/") && method.equals("GET")) {
			send(ex, 200, new JSONObject().put("tags", tags).toString(), null);
			return;
		}
		if (path.equals("attendees") && method.equals("GET")) {
			if ("1".equals(query.get("meta_data_only"))) {
				JSONArray sections = new JSONArray();
				for (String label : sectionOrder) {
					sections.put(new JSONObject().put("label", label).put("count", members(label).size())
							.put("url", "attendees?section=" + label));
				}
				send(ex, 200, sections.toString(), null);
			} else {
				String label = query.get("section");
				JSONArray items = new JSONArray();
				for (JSONObject attendee : members(label)) {
					items.put(profile(attendee, false));
				}
				send(ex, 200, new JSONObject().put("items", items).put("count", items.length())
						.put("URL", "attendees?section=" + label).toString(), Integer.toHexString(items.toString().hashCode()));
			}
			return;
		}
		if (path.startsWith("attendees/") && method.equals("GET")) {
			JSONObject attendee = find("uuid", path.substring("attendees/".length()));
			if (attendee == null) {
				send(ex, 404, "{}", null);
			} else {
				send(ex, 200, profile(attendee, true).toString(), etag(attendee));
			}
			return;
		}
		if (path.equals("availability")) {
			if (method.equals("PUT")) {
				JSONArray blocked = body.optJSONArray("blocked_time_spans");
				blockedSpans.put(me.getString("uuid"), blocked != null ? blocked : new JSONArray());
			}
			JSONObject result = new JSONObject(availability.toString());
			result.put("blocked_time_spans", blockedSpans.get(me.getString("uuid")));
			send(ex, 200, result.toString(), null);
			return;
		}
		if (path.equals("meetings")) {
			if (method.equals("GET")) {
				JSONArray list = new JSONArray();
				for (JSONObject meeting : meetings) {
					if (isParticipant(me, meeting)) {
						list.put(meetingJson(meeting));
					}
				}
				send(ex, 200, new JSONObject().put("meetings", list).toString(), null);
			} else if (method.equals("POST")) {
				JSONObject invitee = find("uuid", body.optString("invitee_uuid"));
				long[] slot = invitee != null && invitee != me ? firstFreeSlot(me, invitee) : null;
				if (slot == null) {
					send(ex, 422, "{\"code\":\"no_common_free_slot\"}", null);
					return;
				}
				JSONObject meeting = new JSONObject().put("uuid", UUID.randomUUID().toString())
						.put("initiator_uuid", me.getString("uuid")).put("invitee_uuid", invitee.getString("uuid"))
						.put("start_time", slot[0]).put("end_time", slot[1]).put("status", "requested")
						.put("location", availability.optString("meeting_location", ""));
				meetings.add(meeting);
				send(ex, 201, meetingJson(meeting).toString(), null);
			} else {
				send(ex, 405, "{}", null);
			}
			return;
		}
		if (path.startsWith("meetings/") && method.equals("PUT")) {
			JSONObject meeting = null;
			for (JSONObject m : meetings) {
				if (m.getString("uuid").equals(path.substring("meetings/".length()))) {
					meeting = m;
				}
			}
			if (meeting == null || !isParticipant(me, meeting)) {
				send(ex, 404, "{}", null);
				return;
			}
			String status = body.optString("status");
			boolean invitee = meeting.getString("invitee_uuid").equals(me.getString("uuid"));
			boolean allowed = status.equals("cancelled") || ((status.equals("accepted") || status.equals("declined"))
					&& invitee && meeting.getString("status").equals("requested"));
			if (!allowed) {
				send(ex, 422, "{\"code\":\"status_change_not_allowed\"}", null);
				return;
			}
			meeting.put("status", status);
			send(ex, 200, meetingJson(meeting).toString(), null);
			return;
		}
		send(ex, 404, "{}", null);
	}

	private JSONObject newSession(JSONObject attendee) throws JSONException {
		String token = UUID.randomUUID().toString();
		sessions.put(token, attendee.getString("uuid"));
		registerXmppAccount(attendee.getString("uuid"), token);
		return new JSONObject().put("session_token", token);
	}

	private JSONObject attendeeForToken(String token) {
		String uuid = token != null ? sessions.get(token) : null;
		return uuid != null ? find("uuid", uuid) : null;
	}

	private JSONObject find(String key, String value) {
		for (JSONObject attendee : attendees) {
			if (value != null && value.length() > 0 && value.equalsIgnoreCase(attendee.optString(key))) {
				return attendee;
			}
		}
		return null;
	}

	private List<JSONObject> members(String label) {
		List<JSONObject> members = new ArrayList<JSONObject>();
		for (JSONObject attendee : attendees) {
			if (attendee.optString("section").equals(label) && attendee.optBoolean("listed", true)) {
				members.add(attendee);
			}
		}
		return members;
	}

	private static final String[] LIST_KEYS = {"uuid", "title", "full_name", "first_name", "last_name", "company", "position", "tags",
			"url", "table_image_url"};
	private static final String[] DETAIL_KEYS = {"image_url", "detail_image_url", "about_me", "about_my_company", "phone", "email",
			"websites", "twitter", "xing", "linkedin"};
	private static final String[] EDITABLE_KEYS = {"title", "first_name", "last_name", "company", "position", "tags", "about_me",
			"about_my_company", "phone", "websites", "twitter", "xing", "linkedin"};

	private static JSONObject profile(JSONObject attendee, boolean full) throws JSONException {
		JSONObject profile = new JSONObject();
		for (String key : LIST_KEYS) {
			profile.putOpt(key, attendee.opt(key));
		}
		if (full) {
			for (String key : DETAIL_KEYS) {
				profile.putOpt(key, attendee.opt(key));
			}
		}
		return profile;
	}

	private static void updateProfile(JSONObject attendee, JSONObject changes) throws JSONException {
		for (String key : EDITABLE_KEYS) {
			if (changes.has(key)) {
				attendee.put(key, changes.get(key));
			}
		}
		String full = (attendee.optString("first_name") + " " + attendee.optString("last_name")).trim();
		if (full.length() > 0) {
			attendee.put("full_name", full);
		}
		attendee.put("version", attendee.optInt("version") + 1);
	}

	private static String etag(JSONObject attendee) {
		return "\"" + attendee.optString("uuid") + "-" + attendee.optInt("version") + "\"";
	}

	private static boolean isParticipant(JSONObject attendee, JSONObject meeting) {
		String uuid = attendee.optString("uuid");
		return uuid.equals(meeting.optString("initiator_uuid")) || uuid.equals(meeting.optString("invitee_uuid"));
	}

	private JSONObject meetingJson(JSONObject meeting) throws JSONException {
		JSONObject json = new JSONObject(meeting.toString());
		JSONObject initiator = find("uuid", meeting.optString("initiator_uuid"));
		JSONObject invitee = find("uuid", meeting.optString("invitee_uuid"));
		json.putOpt("initiator", initiator != null ? profile(initiator, false) : null);
		json.putOpt("invitee", invitee != null ? profile(invitee, false) : null);
		return json;
	}

	/** The first slot of the event spans that neither attendee has blocked or filled with a meeting. */
	private long[] firstFreeSlot(JSONObject a, JSONObject b) throws JSONException {
		long interval = availability.optLong("interval", 30) * 60;
		JSONArray spans = availability.getJSONArray("event_time_spans");
		for (int i = 0; i < spans.length(); i++) {
			JSONObject span = spans.getJSONObject(i);
			for (long start = span.getLong("start_time"); start + interval <= span.getLong("end_time"); start += interval) {
				if (isFree(a, start, start + interval) && isFree(b, start, start + interval)) {
					return new long[]{start, start + interval};
				}
			}
		}
		return null;
	}

	private boolean isFree(JSONObject attendee, long start, long end) throws JSONException {
		JSONArray blocked = blockedSpans.get(attendee.getString("uuid"));
		for (int i = 0; blocked != null && i < blocked.length(); i++) {
			JSONObject span = blocked.getJSONObject(i);
			if (span.getLong("start_time") < end && span.getLong("end_time") > start) {
				return false;
			}
		}
		for (JSONObject meeting : meetings) {
			String status = meeting.optString("status");
			if (isParticipant(attendee, meeting) && (status.equals("requested") || status.equals("accepted"))
					&& meeting.getLong("start_time") < end && meeting.getLong("end_time") > start) {
				return false;
			}
		}
		return true;
	}

	private static void registerXmppAccount(String localpart, String password) {
		File prosodyctl = new File(System.getProperty("networking.prosodyctl", "/usr/bin/prosodyctl"));
		if (!prosodyctl.canExecute()) {
			return;
		}
		try {
			Process process = new ProcessBuilder(prosodyctl.getPath(), "register", localpart,
					System.getProperty("networking.xmpp.domain", "localhost"), password).redirectErrorStream(true).start();
			drain(process.getInputStream());
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static JSONObject body(HttpExchange ex) throws IOException {
		String text = new String(drain(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
		try {
			return text.length() > 0 ? new JSONObject(text) : new JSONObject();
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static byte[] drain(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String body, String etag) throws IOException {
		if (etag != null) {
			ex.getResponseHeaders().set("ETag", etag);
		}
		if (body == null) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
