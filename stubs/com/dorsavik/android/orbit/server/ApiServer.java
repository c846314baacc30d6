/*
 * Stand-in for the vendor's API server (not to be had): a plain JDK HTTP server on 127.0.0.1 that
 * answers, under /api, the requests the app makes. Users, sessions, contacts, shares, Protect
 * alerts and Noonlight alarms live in memory; every reply is computed from the requests received.
 *
 * How the app reaches it (settings only; the host names in XUtil stay as written):
 *   - the app's own preference "httpflag" = true (file "szeureka_bleinstall"), so that
 *     XUtil.getOrbitHost gives http://api.tracker-service.example/api, and
 *   - the JVM's standard proxy properties http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
 *     xUtils opens its HttpURLConnection without a proxy of its own, so the JDK sends that host's
 *     requests here in absolute form; loopback addresses are never proxied (http.nonProxyHosts).
 *
 * Start: java ...ApiServer [port] (a free loopback port without one), or start() / stop().
 *
 * Parameters are read alike from the query string, a form body or a JSON body. The session is the
 * cookie "sessionId" that sign-up and log-in set; the app sends it back in its "cookie" header.
 * Failures answer 4xx with {"message": "..."}; the Noonlight calls answer as noted below.
 *
 * Requests for the account service (BleProfileService), named after its commands:
 *   POST /api/postEmailSignUp  email, password, firstName, lastName, newFeaturesFlag,
 *                              privacyPolicyFlag -> the user + Set-Cookie; 400 when the email
 *                              is taken ("This email already exists")
 *   POST /api/postEmailLogIn   email, password -> the user + Set-Cookie; 400 on a wrong pair
 *   POST /api/postFaceBookLogIn access_token -> the user of that token (made on first use) + Set-Cookie
 *   POST /api/forgotPassword   email -> result; 404 for an unknown e-mail
 *   POST /api/reSendVerifyLinks -> result; GET /api/verifyEmail?id=<user _id> (the link) verifies
 *   PUT  /api/upDatePrivacyFlag newFeaturesFlag, privacyPolicyFlag -> the user
 *   PUT  /api/upDateDoubleKeyPressFlag doublePressFlag -> the user
 *   POST /api/updateEmailPassword currentPassword, newPassword, verifyPassword -> result; 400 when
 *                              the current one is wrong or the two new ones differ
 *   POST /api/reportServiceKillCount, /api/reportType, /api/postPhoneInfo -> result; kept as reports
 *   GET  /api/zendeskUnReadTicket -> {"count": n}; POST /api/setReadZendeskTicket -> result, n = 0
 *   POST /api/logOut           -> result; the user's sessions end
 *   POST /api/deleteAccount    -> result; the user and its sessions are gone
 * isLocked stays false: no request here changes it.
 * Requests of the present code (all but the Noonlight callback need the session):
 *   GET  /api/users/me                  -> the user, with contacts
 *   PUT  /api/users                     firstName, lastName -> the user
 *   POST /api/e911/addContact           name, phoneNumber, messageType ("a;b") -> result, contact
 *   POST /api/e911/updateContactById    contactId + the same -> result, contact
 *   POST /api/e911/deleteContactById    contactId -> result
 *   POST /api/branch/createShare        contactId, action, shareId -> result
 *   POST /api/branch/confirmContact     shareId -> result, owner; the caller becomes the contact
 *   POST /api/e911/getProtectDevices    -> [{user, displayName, protectDeviceName,
 *                                          lastProtectAlert}] of the users who have the caller
 *                                          as a confirmed contact
 *   POST /api/e911/deleteContactByUser  email (of that user) -> result
 *   POST /api/twilio/sendTextMsg        JSON the service builds: messageType, message, latitude,
 *                                       longitude, address, protectDeviceName -> result; kept as
 *                                       the caller's last Protect alert
 *   POST /api/twilio/cancelSendTexgMsg  -> result; drops that alert
 *   POST /api/e911/setPlanForTest       -> {"result": true}; the test plan starts when Noonlight
 *                                       authorizes
 *   GET  /api/e911/noonlight/callback   state (user _id), code: Noonlight's redirect; marks the
 *                                       user authorized and the plan due one month later
 *   POST /api/e911/isAuthorized         -> {"result": boolean}
 *   POST /api/e911/getAlarmStatus       -> the last alarm ({id, status, ...}) or {}
 *   POST /api/e911/createAlarm          JSON services, "location.coordinates" {lat, lng, accuracy}
 *                                       -> {id, status: "ACTIVE", ...} or {"error": "..."}
 *   POST /api/e911/updateAlarm          JSON id, status, pin (4 digits) -> {"status": 200|400|404}
 *   POST /api/e911/updateAlarmLocation  JSON id, lat, lng, accuracy, deviceId -> {"status": 200|404}
 * Requests for the trackers (BleProfileService); a tracker belongs to the user who added it:
 *   GET  /api/devices          -> [device] of the user. A device reads {"_id", "user" {_id,
 *                              displayName}, "mac", "__v", lastLocation / lostLocation /
 *                              claimLocation {longitude, latitude, _id, address, positionDate,
 *                              lastUpdated} when known, "deviceImageURL", "status" (normal, lost,
 *                              found), "isConnected", "hardware", "uuid", "phoneName", "name",
 *                              "type", "lastUpdated", "created", "category"}, in that order: the
 *                              app's list splitter cuts each device at the first "}" after "created"
 *   POST /api/addDevice        mac, name, type, hardware, category, phoneName -> the device;
 *                              409 when another user has that mac ("This device is already bound")
 *   POST /api/updateDevice     mac and any of name, category, isConnected, status, latitude,
 *                              longitude, address -> the device; 404 for a mac the user lacks. A
 *                              place becomes lostLocation with status lost, claimLocation with
 *                              status normal, else lastLocation
 *   POST /api/deleteDevice     mac -> result; 404 for a mac the user lacks
 *   POST /api/upDateScanBle    status, productType -> result; kept as a report
 */
package com.dorsavik.android.orbit.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ApiServer {

    private static HttpServer server;
    // by _id
    private static final Map<String, User> users = new LinkedHashMap<>();
    // session token -> user _id
    private static final Map<String, String> sessions = new HashMap<>();
    // shareId -> {owner _id, contactId}
    private static final Map<String, String[]> shares = new HashMap<>();
    // by mac
    private static final Map<String, Tracker> trackers = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private static class User {
        String id, email, password, firstName, lastName, created, updated;
        boolean newFeaturesFlag, privacyPolicyFlag, noonlightAuthorized, verified, doublePressFlag;
        int passwordRetryCount, unreadTickets;
        List<String> reports = new ArrayList<>();
        String emergencyPlan, emergencyPlanDueDate, protectDeviceName = "";
        List<Map<String, Object>> contacts = new ArrayList<>();
        Map<String, Object> lastProtectAlert;
        List<Map<String, Object>> alarms = new ArrayList<>();
    }

    private static class Tracker {
        String id, owner, mac, name, type, hardware, category, phoneName, created, updated, status = "normal";
        boolean connected;
        Map<String, Object> lastLocation, lostLocation, claimLocation;
    }

    private static class Reply {
        int code;
        Object body;
        String cookie;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("ApiServer on http://127.0.0.1:" + port + "/api");
    }

    /** Starts on a free loopback port with empty state and returns the port. */
    public static int start() throws IOException {
        stop();
        return start(0);
    }

    private static synchronized int start(int port) throws IOException {
        stop();
        users.clear();
        sessions.clear();
        shares.clear();
        trackers.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api", ApiServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    // The lock is let go before stopping: HttpServer.stop waits for a request in flight, whose
    // handler takes the same lock.
    public static void stop() {
        HttpServer running;
        synchronized (ApiServer.class) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply r;
        byte[] out;
        try {
            Map<String, Object> p = new HashMap<>();
            readForm(ex.getRequestURI().getRawQuery(), p);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                p.putAll((Map<String, Object>) parse(body, new int[]{0}));
            } else {
                readForm(body, p);
            }
            // A proxied request carries the absolute URI; its path is the same.
            String path = ex.getRequestURI().getPath().substring("/api".length());
            synchronized (ApiServer.class) {
                r = route(ex.getRequestMethod() + " " + path, p, sessionUser(ex));
                out = json(r.body).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            r = error(400, "Bad request: " + e);
            out = json(r.body).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (r.cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", r.cookie);
        }
        ex.sendResponseHeaders(r.code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Reply route(String request, Map<String, Object> p, User u) {
        switch (request) {
            case "POST /postEmailSignUp":
                return signUp(p);
            case "POST /postEmailLogIn":
                return logIn(p);
            case "GET /e911/noonlight/callback":
                return noonlightCallback(p);
            case "POST /postFaceBookLogIn":
                return faceBookLogIn(text(p, "access_token"));
            case "POST /forgotPassword":
                return findByEmail(text(p, "email")) == null ? error(404, "No account with that email") : ok();
            case "GET /verifyEmail": {
                User v = users.get(text(p, "id"));
                if (v == null) return error(404, "User not found");
                v.verified = true;
                return ok();
            }
        }
        if (u == null) {
            return error(401, "User is not logged in");
        }
        switch (request) {
            case "GET /users/me":
                return new Reply(200, userJson(u));
            case "POST /reSendVerifyLinks":
                return ok();
            case "PUT /upDatePrivacyFlag":
                u.newFeaturesFlag = Boolean.parseBoolean(text(p, "newFeaturesFlag"));
                u.privacyPolicyFlag = Boolean.parseBoolean(text(p, "privacyPolicyFlag"));
                return new Reply(200, userJson(u));
            case "PUT /upDateDoubleKeyPressFlag":
                u.doublePressFlag = Boolean.parseBoolean(text(p, "doublePressFlag"));
                return new Reply(200, userJson(u));
            case "POST /updateEmailPassword":
                if (!u.password.equals(text(p, "currentPassword"))) return error(400, "Current password is incorrect");
                if (!text(p, "newPassword").equals(text(p, "verifyPassword"))) return error(400, "Passwords do not match");
                u.password = text(p, "newPassword");
                return ok();
            case "POST /reportServiceKillCount":
            case "POST /reportType":
            case "POST /postPhoneInfo":
            case "POST /upDateScanBle":
                u.reports.add(request.substring(6) + " " + p);
                return ok();
            case "GET /zendeskUnReadTicket":
                return new Reply(200, Collections.singletonMap("count", u.unreadTickets));
            case "POST /setReadZendeskTicket":
                u.unreadTickets = 0;
                return ok();
            case "POST /logOut":
                return logOut(u, false);
            case "POST /deleteAccount":
                return logOut(u, true);
            case "PUT /users":
                if (p.containsKey("firstName")) u.firstName = text(p, "firstName");
                if (p.containsKey("lastName")) u.lastName = text(p, "lastName");
                u.updated = utcNow();
                return new Reply(200, userJson(u));
            case "POST /e911/addContact":
                return saveContact(u, p, null);
            case "POST /e911/updateContactById": {
                Map<String, Object> c = contact(u, text(p, "contactId"));
                return c == null ? error(404, "Contact not found") : saveContact(u, p, c);
            }
            case "POST /e911/deleteContactById": {
                Map<String, Object> c = contact(u, text(p, "contactId"));
                if (c == null) return error(404, "Contact not found");
                u.contacts.remove(c);
                shares.values().removeIf(s -> s[1].equals(c.get("contactId")));
                return ok();
            }
            case "POST /branch/createShare": {
                if (contact(u, text(p, "contactId")) == null) return error(404, "Contact not found");
                if (text(p, "shareId").isEmpty()) return error(400, "shareId is required");
                shares.put(text(p, "shareId"), new String[]{u.id, text(p, "contactId")});
                return ok();
            }
            case "POST /branch/confirmContact":
                return confirmContact(u, text(p, "shareId"));
            case "POST /e911/getProtectDevices":
                return new Reply(200, protectDevices(u));
            case "POST /e911/deleteContactByUser": {
                User owner = findByEmail(text(p, "email"));
                if (owner == null) return error(404, "User not found");
                owner.contacts.removeIf(c -> u.email.equalsIgnoreCase((String) c.get("email")));
                return ok();
            }
            case "POST /twilio/sendTextMsg": {
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("messageType", text(p, "messageType"));
                a.put("message", text(p, "message"));
                a.put("latitude", p.get("latitude"));
                a.put("longitude", p.get("longitude"));
                a.put("date", utcNow());
                a.put("address", text(p, "address"));
                u.lastProtectAlert = a;
                if (p.containsKey("protectDeviceName")) u.protectDeviceName = text(p, "protectDeviceName");
                return ok();
            }
            case "POST /twilio/cancelSendTexgMsg":
                u.lastProtectAlert = null;
                return ok();
            case "POST /e911/setPlanForTest":
                u.emergencyPlan = "test";
                return result(true);
            case "POST /e911/isAuthorized":
                return result(u.noonlightAuthorized);
            case "POST /e911/getAlarmStatus":
                return new Reply(200, u.alarms.isEmpty() ? new LinkedHashMap<>() : u.alarms.get(u.alarms.size() - 1));
            case "POST /e911/createAlarm":
                return createAlarm(u, p);
            case "POST /e911/updateAlarm": {
                Map<String, Object> a = alarm(u, text(p, "id"));
                if (a == null) return status(404);
                if (!text(p, "pin").matches("\\d{4}")) return status(400);
                a.put("status", text(p, "status"));
                return status(200);
            }
            case "POST /e911/updateAlarmLocation": {
                Map<String, Object> a = alarm(u, text(p, "id"));
                if (a == null) return status(404);
                for (String key : new String[]{"lat", "lng", "accuracy", "deviceId"}) {
                    a.put(key, p.get(key));
                }
                return status(200);
            }
            case "GET /devices": {
                List<Object> list = new ArrayList<>();
                for (Tracker t : trackers.values()) {
                    if (t.owner.equals(u.id)) list.add(trackerJson(t));
                }
                return new Reply(200, list);
            }
            case "POST /addDevice":
                return addDevice(u, p);
            case "POST /updateDevice": {
                Tracker t = tracker(u, text(p, "mac"));
                if (t == null) return error(404, "Device not found");
                updateDevice(t, p);
                return new Reply(200, trackerJson(t));
            }
            case "POST /deleteDevice": {
                Tracker t = tracker(u, text(p, "mac"));
                if (t == null) return error(404, "Device not found");
                trackers.remove(t.mac);
                return ok();
            }
        }
        return error(404, "Not found: " + request);
    }

    private static Reply addDevice(User u, Map<String, Object> p) {
        String mac = text(p, "mac").toUpperCase();
        if (mac.isEmpty()) return error(400, "mac is required");
        Tracker t = trackers.get(mac);
        if (t != null && !t.owner.equals(u.id)) return error(409, "This device is already bound");
        if (t == null) {
            t = new Tracker();
            t.id = newId();
            t.owner = u.id;
            t.mac = mac;
            t.created = utcNow();
            trackers.put(mac, t);
        }
        t.name = text(p, "name");
        t.type = text(p, "type");
        t.hardware = text(p, "hardware");
        t.category = text(p, "category");
        t.phoneName = text(p, "phoneName");
        t.status = "normal";
        t.connected = true;
        t.updated = utcNow();
        return new Reply(200, trackerJson(t));
    }

    private static void updateDevice(Tracker t, Map<String, Object> p) {
        if (p.containsKey("name")) t.name = text(p, "name");
        if (p.containsKey("category")) t.category = text(p, "category");
        if (p.containsKey("isConnected")) t.connected = Boolean.parseBoolean(text(p, "isConnected"));
        Map<String, Object> place = null;
        if (p.containsKey("latitude") && p.containsKey("longitude")) {
            place = new LinkedHashMap<>();
            place.put("longitude", Double.valueOf(text(p, "longitude")));
            place.put("latitude", Double.valueOf(text(p, "latitude")));
            place.put("_id", newId());
            place.put("address", text(p, "address"));
            place.put("positionDate", utcNow());
            place.put("lastUpdated", utcNow());
        }
        if (p.containsKey("status")) {
            t.status = text(p, "status");
            if ("lost".equals(t.status) && place != null) t.lostLocation = place;
            if ("normal".equals(t.status) && place != null) t.claimLocation = place;
        } else if (place != null) {
            t.lastLocation = place;
        }
        t.updated = utcNow();
    }

    private static Tracker tracker(User u, String mac) {
        Tracker t = trackers.get(mac.toUpperCase());
        return t != null && t.owner.equals(u.id) ? t : null;
    }

    // Nested objects first and "created" last but one: see the header.
    private static Map<String, Object> trackerJson(Tracker t) {
        Map<String, Object> m = new LinkedHashMap<>();
        Map<String, Object> owner = new LinkedHashMap<>();
        owner.put("_id", t.owner);
        owner.put("displayName", users.containsKey(t.owner) ? displayName(users.get(t.owner)) : "");
        m.put("_id", t.id);
        m.put("user", owner);
        m.put("mac", t.mac);
        m.put("__v", 0);
        if (t.lastLocation != null) m.put("lastLocation", t.lastLocation);
        if (t.lostLocation != null) m.put("lostLocation", t.lostLocation);
        if (t.claimLocation != null) m.put("claimLocation", t.claimLocation);
        m.put("deviceImageURL", "");
        m.put("status", t.status);
        m.put("isConnected", t.connected);
        m.put("hardware", t.hardware);
        m.put("uuid", "");
        m.put("phoneName", t.phoneName);
        m.put("name", t.name);
        m.put("type", t.type);
        m.put("lastUpdated", t.updated);
        m.put("created", t.created);
        m.put("category", t.category);
        return m;
    }

    private static Reply signUp(Map<String, Object> p) {
        String email = text(p, "email");
        if (email.isEmpty() || text(p, "password").isEmpty()) {
            return error(400, "Email and password are required");
        }
        if (findByEmail(email) != null) {
            return error(400, "This email already exists");
        }
        User u = new User();
        u.id = newId();
        u.email = email;
        u.password = text(p, "password");
        u.firstName = text(p, "firstName");
        u.lastName = text(p, "lastName");
        u.newFeaturesFlag = Boolean.parseBoolean(text(p, "newFeaturesFlag"));
        u.privacyPolicyFlag = Boolean.parseBoolean(text(p, "privacyPolicyFlag"));
        u.created = u.updated = utcNow();
        users.put(u.id, u);
        return session(u);
    }

    private static Reply logIn(Map<String, Object> p) {
        User u = findByEmail(text(p, "email"));
        if (u == null || !u.password.equals(text(p, "password"))) {
            if (u != null) u.passwordRetryCount++;
            return error(400, "Unknown user or invalid password");
        }
        u.passwordRetryCount = 0;
        return session(u);
    }

    // Facebook can't be asked who the token belongs to: each token stands for one user of its own.
    private static Reply faceBookLogIn(String token) {
        if (token.isEmpty()) return error(400, "access_token is required");
        String email = "fb-" + Integer.toHexString(token.hashCode()) + "@facebook.example";
        User u = findByEmail(email);
        if (u == null) {
            u = new User();
            u.id = newId();
            u.email = email;
            u.password = "";
            u.firstName = "Facebook";
            u.lastName = "User";
            u.verified = true;
            u.created = u.updated = utcNow();
            users.put(u.id, u);
        }
        return session(u);
    }

    private static Reply logOut(User u, boolean delete) {
        sessions.values().removeIf(id -> id.equals(u.id));
        if (delete) {
            users.remove(u.id);
            trackers.values().removeIf(t -> t.owner.equals(u.id));
        }
        return ok();
    }

    private static Reply session(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = hex(b);
        sessions.put(token, u.id);
        Reply r = new Reply(200, userJson(u));
        r.cookie = "sessionId=" + token + "; Path=/; HttpOnly";
        return r;
    }

    private static User sessionUser(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String c : header.split(";")) {
                c = c.trim();
                if (c.startsWith("sessionId=") && sessions.containsKey(c.substring(10))) {
                    return users.get(sessions.get(c.substring(10)));
                }
            }
        }
        return null;
    }

    private static Reply saveContact(User u, Map<String, Object> p, Map<String, Object> c) {
        if (c == null) {
            c = new LinkedHashMap<>();
            c.put("contactId", newId());
            c.put("name", "");
            c.put("phoneNumber", "");
            c.put("email", "");
            c.put("creatTime", System.currentTimeMillis());
            c.put("updateTime", 0L);
            c.put("messageType", Collections.emptyList());
            c.put("confirmedFlag", 0);
            u.contacts.add(c);
        }
        c.put("name", text(p, "name"));
        c.put("phoneNumber", text(p, "phoneNumber"));
        String types = text(p, "messageType");
        c.put("messageType", types.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(types.split(";"))));
        c.put("updateTime", System.currentTimeMillis());
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", "ok");
        reply.put("contact", c);
        return new Reply(200, reply);
    }

    private static Reply confirmContact(User u, String shareId) {
        String[] share = shares.get(shareId);
        User owner = share == null ? null : users.get(share[0]);
        Map<String, Object> c = owner == null ? null : contact(owner, share[1]);
        if (c == null) {
            return error(404, "Invitation not found");
        }
        c.put("email", u.email);
        c.put("confirmedFlag", 1);
        c.put("updateTime", System.currentTimeMillis());
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("displayName", displayName(owner));
        o.put("email", owner.email);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", "ok");
        reply.put("owner", o);
        return new Reply(200, reply);
    }

    private static List<Object> protectDevices(User u) {
        List<Object> list = new ArrayList<>();
        for (User owner : users.values()) {
            for (Map<String, Object> c : owner.contacts) {
                if (Integer.valueOf(1).equals(c.get("confirmedFlag")) && u.email.equalsIgnoreCase((String) c.get("email"))) {
                    Map<String, Object> d = new LinkedHashMap<>();
                    d.put("user", owner.email);
                    d.put("displayName", displayName(owner));
                    d.put("protectDeviceName", owner.protectDeviceName);
                    // The contact sees only the alert types it was added for.
                    if (owner.lastProtectAlert != null
                            && ((List<?>) c.get("messageType")).contains(owner.lastProtectAlert.get("messageType"))) {
                        d.put("lastProtectAlert", owner.lastProtectAlert);
                    }
                    list.add(d);
                    break;
                }
            }
        }
        return list;
    }

    private static Reply noonlightCallback(Map<String, Object> p) {
        User u = users.get(text(p, "state"));
        if (u == null || text(p, "code").isEmpty()) {
            return error(400, "Authorization failed");
        }
        u.noonlightAuthorized = true;
        if (u.emergencyPlan != null) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.add(Calendar.MONTH, 1);
            u.emergencyPlanDueDate = utc(c.getTime());
        }
        return ok();
    }

    private static Reply createAlarm(User u, Map<String, Object> p) {
        Map<String, Object> reply = new LinkedHashMap<>();
        Object coordinates = p.get("location.coordinates");
        if (!u.noonlightAuthorized) {
            reply.put("error", "Noonlight is not authorized");
        } else if (!(coordinates instanceof Map)) {
            reply.put("error", "location.coordinates is required");
        } else {
            reply.put("id", newId());
            reply.put("status", "ACTIVE");
            reply.put("services", p.get("services"));
            reply.putAll((Map<String, Object>) coordinates);
            reply.put("created", utcNow());
            u.alarms.add(reply);
        }
        return new Reply(200, reply);
    }

    private static Map<String, Object> userJson(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", u.id);
        m.put("displayName", displayName(u));
        m.put("provider", "local");
        m.put("email", u.email);
        m.put("__v", 0);
        m.put("passwordRetryCount", u.passwordRetryCount);
        m.put("isLocked", false);
        m.put("isVerified", u.verified);
        m.put("newFeaturesFlag", u.newFeaturesFlag);
        m.put("privacyPolicyFlag", u.privacyPolicyFlag);
        m.put("doublePressFlag", u.doublePressFlag);
        m.put("created", u.created);
        m.put("roles", Collections.singletonList("user"));
        m.put("profileImageURL", "");
        m.put("lastName", u.lastName);
        m.put("firstName", u.firstName);
        if (u.emergencyPlanDueDate != null) m.put("emergencyPlanDueDate", u.emergencyPlanDueDate);
        if (u.emergencyPlan != null) m.put("emergencyPlan", u.emergencyPlan);
        m.put("contacts", u.contacts);
        m.put("updated", u.updated);
        return m;
    }

    private static String displayName(User u) {
        return (u.firstName.trim() + " " + u.lastName.trim()).trim();
    }

    private static User findByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private static Map<String, Object> contact(User u, String contactId) {
        for (Map<String, Object> c : u.contacts) {
            if (c.get("contactId").equals(contactId)) return c;
        }
        return null;
    }

    private static Map<String, Object> alarm(User u, String id) {
        for (Map<String, Object> a : u.alarms) {
            if (a.get("id").equals(id)) return a;
        }
        return null;
    }

    private static Reply ok() {
        return new Reply(200, Collections.singletonMap("result", "ok"));
    }

    private static Reply result(boolean value) {
        return new Reply(200, Collections.singletonMap("result", value));
    }

    private static Reply status(int status) {
        return new Reply(200, Collections.singletonMap("status", status));
    }

    private static Reply error(int code, String message) {
        return new Reply(code, Collections.singletonMap("message", message));
    }

    private static String text(Map<String, Object> p, String key) {
        Object v = p.get(key);
        return v == null ? "" : v.toString();
    }

    private static String newId() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String utcNow() {
        return utc(new Date());
    }

    // The app reads dates as yyyy-MM-dd'T'HH:mm:ss.SSS'Z' (DateUtil.UTCFormate).
    private static String utc(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static void readForm(String s, Map<String, Object> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    // Compact JSON, so that a record reads {"_id":... as the app's list splitter expects.
    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                write(b, e.getKey().toString());
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                b.append(sep);
                write(b, o);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    static Object parse(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            char end = c == '{' ? '}' : ']';
            at[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
                if (s.charAt(at[0]) == end) {
                    at[0]++;
                    return c == '{' ? map : list;
                }
                if (s.charAt(at[0]) == ',') {
                    at[0]++;
                    continue;
                }
                if (c == '{') {
                    String key = (String) parse(s, at);
                    while (s.charAt(at[0]) != ':') at[0]++;
                    at[0]++;
                    map.put(key, parse(s, at));
                } else {
                    list.add(parse(s, at));
                }
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                char x = s.charAt(at[0]);
                if (x == '\\') {
                    x = s.charAt(++at[0]);
                    if (x == 'u') {
                        x = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
                        at[0] += 4;
                    } else if (x == 'n') x = '\n';
                    else if (x == 't') x = '\t';
                    else if (x == 'r') x = '\r';
                    else if (x == 'b') x = '\b';
                    else if (x == 'f') x = '\f';
                }
                b.append(x);
            }
            at[0]++;
            return b.toString();
        }
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = at[0];
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
        if (start == at[0]) throw new IllegalArgumentException("JSON at " + start);
        return Double.valueOf(s.substring(start, at[0]));
    }
}
