/*
 * Stand-in for the app's backend (the dispatch API with its OAuth pages, and the own /api/v1 backend) and for
 * the Google Places autocomplete/details and Distance Matrix services, none of which can be had here.
 * It runs on the JDK's own HTTP server, keeps everything in memory, is seeded from one small data file
 * (stubs/standin/seed.json), and answers the paths fixed in the wire contract. Replies are computed from the
 * request and the store. OTPs and temporary passwords are printed on stdout, as an SMS or a mail would carry
 * them; /standin/... requests play the rider's app (accept, on board, complete, cancel, miss).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    static final ZoneId INDIA = ZoneId.of("Asia/Kolkata");
    static final DateTimeFormatter PICKUP_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    static final double NEARBY_METRES = 5000;
    static final double METRES_PER_MINUTE = 500;

    // ---- the store -------------------------------------------------------------------------------------

    static final class Account {
        String firstName, lastName, email, password, phone, tempPassword, deviceId;
    }

    static final class Rider {
        String id, name, phone, bikeName, plate, color;
        double lat, lng;
    }

    static final class Place {
        String ref, name, address;
        double lat, lng;
    }

    static final class Voucher {
        String code;
        int discount;
        LocalDate expires;
    }

    static final class Pricing {
        final double base, perKm, perMin;
        Pricing(JSONObject o) throws JSONException {
            base = o.getDouble("base_fare");
            perKm = o.getDouble("per_km");
            perMin = o.getDouble("per_min");
        }
    }

    static final class Area {
        String name;
        double lat, lng, radius;
        Pricing pricing; // null: the city's prices apply
    }

    static final class Booking {
        String pk, key, email, status, address, riderId;
        double lat, lng;
        ZonedDateTime pickupTime;
        int voucherDiscount; // percent, 0 when no voucher was applied
        Double km, total;
        Integer minutes, rating;
    }

    static final class Store {
        JSONObject city;
        Pricing cityPricing;
        final List<Area> areas = new ArrayList<>();
        JSONArray vehicleTypes;
        final Map<String, Rider> riders = new LinkedHashMap<>();
        final Map<String, Place> places = new LinkedHashMap<>();
        final Map<String, Voucher> vouchers = new LinkedHashMap<>(); // by upper-case code
        final Map<String, Account> accounts = new LinkedHashMap<>(); // by lower-case e-mail
        final Map<String, Booking> bookings = new LinkedHashMap<>(); // in creation order
        final Map<String, String> otps = new HashMap<>();            // mobile -> latest OTP
        final Map<String, String> codes = new HashMap<>();           // OAuth code -> e-mail
        final Map<String, String> tokens = new HashMap<>();          // access token -> e-mail
        int nextBooking = 1;
    }

    /** A failure reply: {"status_code":http,"status":status,"message":{"text":text[,"code":code]}}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int http;
        final String status;
        final Integer code;
        ApiError(int http, String status, String text, Integer code) {
            super(text);
            this.http = http;
            this.status = status;
            this.code = code;
        }
    }

    static ApiError failed(String text) { return new ApiError(409, "Failed", text, null); }
    static ApiError failed(String text, int code) { return new ApiError(409, "Failed", text, code); }
    static ApiError notFound(String text) { return new ApiError(404, "Not Found", text, null); }
    static ApiError unauthorized(String text) { return new ApiError(401, "Unauthorized", text, null); }

    private final Store store = new Store();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);

    public StandInServer(int port, Path seedFile) throws IOException, JSONException {
        load(new JSONObject(Files.readString(seedFile, StandardCharsets.UTF_8)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() { server.start(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() { return server.getAddress().getPort(); }

    public static void main(String[] args) throws IOException, JSONException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/standin/seed.json");
        StandInServer s = new StandInServer(port, seed);
        s.start();
        System.out.println("Stand-in server listening on http://127.0.0.1:" + s.port());
    }

    private void load(JSONObject seed) throws JSONException {
        store.city = seed.getJSONObject("city");
        store.cityPricing = new Pricing(store.city);
        store.vehicleTypes = seed.getJSONArray("vehicle_types");
        JSONArray locs = store.city.getJSONArray("service_locations");
        for (int i = 0; i < locs.length(); i++) {
            JSONObject o = locs.getJSONObject(i);
            Area a = new Area();
            a.name = o.getString("name");
            a.lat = o.getDouble("latitude"); a.lng = o.getDouble("longitude"); a.radius = o.getDouble("radius");
            a.pricing = o.has("pricing") ? new Pricing(o.getJSONObject("pricing")) : null;
            store.areas.add(a);
        }
        JSONArray riders = seed.getJSONArray("riders");
        for (int i = 0; i < riders.length(); i++) {
            JSONObject o = riders.getJSONObject(i), v = o.getJSONObject("vehicle");
            Rider r = new Rider();
            r.id = o.getString("id"); r.name = o.getString("name"); r.phone = o.getString("phone");
            r.lat = o.getDouble("lat"); r.lng = o.getDouble("lng");
            r.bikeName = v.getString("name"); r.plate = v.getString("plate"); r.color = v.getString("color");
            store.riders.put(r.id, r);
        }
        JSONArray places = seed.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject o = places.getJSONObject(i);
            Place p = new Place();
            p.ref = o.getString("ref"); p.name = o.getString("name"); p.address = o.getString("address");
            p.lat = o.getDouble("lat"); p.lng = o.getDouble("lng");
            store.places.put(p.ref, p);
        }
        JSONArray vouchers = seed.getJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            JSONObject o = vouchers.getJSONObject(i);
            Voucher v = new Voucher();
            v.code = o.getString("code").toUpperCase(Locale.ROOT);
            v.discount = o.getInt("discount");
            v.expires = LocalDate.parse(o.getString("expires"));
            store.vouchers.put(v.code, v);
        }
        JSONArray accounts = seed.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject o = accounts.getJSONObject(i);
            Account a = new Account();
            a.firstName = o.getString("first_name"); a.lastName = o.getString("last_name");
            a.email = o.getString("email"); a.password = o.getString("password"); a.phone = o.getString("phone");
            store.accounts.put(a.email.toLowerCase(Locale.ROOT), a);
            JSONArray past = o.optJSONArray("bookings");
            for (int j = 0; past != null && j < past.length(); j++) {
                JSONObject pb = past.getJSONObject(j), loc = pb.getJSONObject("pickup_location");
                Booking b = new Booking();
                b.pk = pb.getString("pk");
                String digits = b.pk.replaceAll("\\D", "");
                if (!digits.isEmpty()) store.nextBooking = Math.max(store.nextBooking, Integer.parseInt(digits) + 1);
                b.key = "K" + digits;
                b.email = a.email;
                b.status = pb.getString("status");
                b.pickupTime = ZonedDateTime.parse(pb.getString("pickup_time"), PICKUP_TIME);
                b.lat = loc.getDouble("lat"); b.lng = loc.getDouble("lng"); b.address = loc.getString("address");
                b.riderId = pb.isNull("rider") ? null : pb.getString("rider");
                if (b.status.equals("completed")) { // the fare is computed from the ride's km and minutes
                    b.km = pb.getDouble("km");
                    b.minutes = pb.getInt("minutes");
                    b.total = fare(b);
                }
                store.bookings.put(b.pk, b);
            }
        }
    }

    // ---- HTTP plumbing ---------------------------------------------------------------------------------

    /** One request as the routes see it. A route hands back a JSON object (HTTP status = its status_code,
     *  else 200) or an HTML page (200), or throws an ApiError. */
    record Request(String method, String path, Map<String, String> query, String body, String bearer, String origin) {
        JSONObject json() throws JSONException {
            return body.isBlank() ? new JSONObject() : new JSONObject(body);
        }
        String q(String name) { return query.get(name); }
    }

    private void handle(HttpExchange ex) throws IOException {
        int http;
        String type = "application/json; charset=utf-8";
        String out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
            String host = ex.getRequestHeaders().getFirst("Host");
            String origin = "http://" + (host != null ? host : "127.0.0.1:" + port());
            Request req = new Request(ex.getRequestMethod().toUpperCase(Locale.ROOT), ex.getRequestURI().getPath(),
                    parseForm(ex.getRequestURI().getRawQuery()), body, bearer, origin);
            Object reply;
            synchronized (store) {
                reply = route(req);
            }
            if (reply instanceof String html) {
                http = 200;
                type = "text/html; charset=utf-8";
                out = html;
            } else {
                JSONObject j = (JSONObject) reply;
                http = j.optInt("status_code", 200);
                out = j.toString();
            }
        } catch (ApiError e) {
            http = e.http;
            out = failure(e.http, e.status, e.getMessage(), e.code);
        } catch (JSONException | IllegalArgumentException e) {
            http = 409;
            out = failure(409, "Failed", "Malformed request: " + e.getMessage(), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            http = 500;
            out = failure(500, "Failed", "Internal error: " + e, null);
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(http, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static String failure(int http, String status, String text, Integer code) {
        try {
            JSONObject msg = new JSONObject().put("text", text);
            if (code != null) msg.put("code", code.intValue());
            return new JSONObject().put("status_code", http).put("status", status).put("message", msg).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static JSONObject ok() throws JSONException { return new JSONObject().put("status_code", 200).put("status", "OK"); }

    static JSONObject ok(String text) throws JSONException { return ok().put("message", new JSONObject().put("text", text)); }

    private Object route(Request r) throws JSONException {
        String m = r.method(), p = r.path();
        String[] s = p.replaceAll("/+$", "").split("/"); // "", first, second, ...
        // dispatch API and its OAuth pages
        if (p.equals("/passenger/oauth2/auth")) return m.equals("POST") ? oauthPost(r) : oauthForm("");
        if (m.equals("POST") && p.equals("/passenger/oauth2/token")) return token(r);
        if (m.equals("GET") && p.equals("/passenger/v1/accounts/preferences")) return preferences(r);
        if (m.equals("GET") && p.equals("/passenger/v1/vehicletypes")) { user(r); return ok().put("vehicle_types", store.vehicleTypes); }
        if (m.equals("GET") && p.equals("/passenger/v1/drivers/nearby")) return nearby(r);
        if (m.equals("POST") && p.equals("/passenger/v1/bookings")) return createBooking(r);
        if (m.equals("GET") && p.equals("/passenger/v1/bookings")) return history(r);
        if (s.length == 5 && p.startsWith("/passenger/v1/bookings/") && m.equals("GET"))
            return ok().put("booking", view(own(r, s[4])));
        if (s.length == 6 && p.startsWith("/passenger/v1/bookings/")) {
            if (m.equals("POST") && s[5].equals("cancel")) return cancel(r, s[4]);
            if (m.equals("GET") && s[5].equals("fare")) return fare(r, s[4]);
        }
        // own backend
        if (m.equals("POST") && p.equals("/api/v1/otp")) return otp(r);
        if (m.equals("POST") && p.equals("/api/v1/register")) return register(r);
        if (m.equals("POST") && p.equals("/api/v1/password/reset")) return resetPassword(r);
        if (m.equals("POST") && p.equals("/api/v1/password/change")) return changePassword(r);
        if (m.equals("POST") && p.equals("/api/v1/devices")) return device(r);
        if (m.equals("GET") && p.equals("/api/v1/cities")) { user(r); return ok().put("city", store.city); }
        if (m.equals("POST") && p.equals("/api/v1/ratings")) return rating(r);
        if (m.equals("GET") && p.equals("/api/v1/vouchers/verify")) return verifyVoucher(r);
        // Google
        if (m.equals("GET") && p.equals("/maps/api/distancematrix/json")) return distanceMatrix(r);
        if (m.equals("GET") && p.equals("/maps/api/place/autocomplete/json")) return autocomplete(r);
        if (m.equals("GET") && p.equals("/maps/api/place/details/json")) return placeDetails(r);
        // the rider's side
        if (m.equals("POST") && s.length == 5 && p.startsWith("/standin/bookings/")) return riderAction(r, s[3], s[4]);
        if (m.equals("POST") && s.length == 5 && p.startsWith("/standin/vouchers/") && s[4].equals("expire"))
            return expireVoucher(s[3]);
        throw notFound("No such endpoint: " + m + " " + p);
    }

    // ---- accounts ----------------------------------------------------------------------------------------

    private Account user(Request r) {
        String email = r.bearer() == null ? null : store.tokens.get(r.bearer());
        if (email == null) throw unauthorized("Unauthorized");
        return store.accounts.get(email);
    }

    private Account byEmail(String email) {
        return email == null ? null : store.accounts.get(email.trim().toLowerCase(Locale.ROOT));
    }

    private String randomDigits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    private String randomText(int n) {
        String chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    private Object otp(Request r) throws JSONException {
        String mobile = r.json().optString("mobile", "").trim();
        if (!mobile.matches("\\d{10}")) throw failed("Invalid mobile number");
        for (Account a : store.accounts.values())
            if (a.phone.equals(mobile)) throw failed("This mobile number is already registered");
        String otp = randomDigits(6);
        store.otps.put(mobile, otp);
        System.out.println("SMS to " + mobile + ": your RenroVo OTP is " + otp);
        return ok("OTP sent to " + mobile);
    }

    private Object register(Request r) throws JSONException {
        JSONObject b = r.json();
        String mobile = b.optString("mobile", "").trim();
        String otp = b.optString("otp", "").trim();
        if (otp.isEmpty() || !otp.equals(store.otps.get(mobile))) throw failed("Invalid OTP");
        for (Account a : store.accounts.values())
            if (a.phone.equals(mobile)) throw failed("This mobile number is already registered");
        String email = b.optString("email", "").trim();
        if (byEmail(email) != null) throw failed("This e-mail is already registered");
        String name = b.optString("name", "").trim();
        if (email.isEmpty() || name.isEmpty() || b.optString("password", "").isEmpty())
            throw failed("Name, e-mail and password are required");
        Account a = new Account();
        int space = name.indexOf(' ');
        a.firstName = space < 0 ? name : name.substring(0, space);
        a.lastName = space < 0 ? "" : name.substring(space + 1).trim();
        a.email = email;
        a.password = b.getString("password");
        a.phone = mobile;
        store.accounts.put(email.toLowerCase(Locale.ROOT), a);
        store.otps.remove(mobile);
        System.out.println("Account created for " + name + " <" + email + ">, mobile " + mobile);
        return ok("Account created");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String oauthForm(String error) {
        return "<!DOCTYPE html><html><head><title>Sign in</title></head><body>" + error
                + "<form id=\"auth_form\" method=\"post\" action=\"/passenger/oauth2/auth\">"
                + "<input type=\"text\" name=\"username\"><input type=\"password\" name=\"password\">"
                + "<input type=\"submit\" value=\"Sign in\"></form></body></html>";
    }

    private Object oauthPost(Request r) throws JSONException {
        Map<String, String> form = parseForm(r.body());
        Account a = byEmail(form.get("username"));
        if (a == null || !a.password.equals(form.get("password")))
            return oauthForm("<div id=\"error\">Invalid e-mail or password</div>");
        String code = randomText(24);
        store.codes.put(code, a.email.toLowerCase(Locale.ROOT));
        return "<!DOCTYPE html><html><head><title>Authorized</title></head><body>"
                + "<p>Signed in as " + esc(a.email) + "</p>"
                + "<input type=\"hidden\" name=\"code\" value=\"" + code + "\"></body></html>";
    }

    private Object token(Request r) throws JSONException {
        String email = store.codes.remove(r.json().optString("code", ""));
        if (email == null) throw unauthorized("Invalid authorization code");
        String access = randomText(32);
        store.tokens.put(access, email);
        return ok().put("access_token", access).put("refresh_token", randomText(32))
                .put("expires_in", 3600).put("token_type", "Bearer");
    }

    private Object preferences(Request r) throws JSONException {
        Account a = user(r);
        return ok().put("preferences", new JSONObject().put("first_name", a.firstName).put("last_name", a.lastName)
                .put("email", a.email).put("phone", a.phone));
    }

    private Object resetPassword(Request r) throws JSONException {
        Account a = byEmail(r.json().optString("email", null));
        if (a == null) throw notFound("No account with this e-mail");
        a.tempPassword = randomText(8);
        System.out.println("Mail to " + a.email + ": your temporary RenroVo password is " + a.tempPassword);
        return ok("A temporary password was sent to " + a.email);
    }

    private Object changePassword(Request r) throws JSONException {
        JSONObject b = r.json();
        Account a = byEmail(b.optString("email", null));
        if (a == null) throw notFound("No account with this e-mail");
        if (a.tempPassword == null || !a.tempPassword.equals(b.optString("temp_password", "")))
            throw unauthorized("Invalid temporary password");
        String pw = b.optString("new_password", "");
        if (pw.isEmpty()) throw failed("A new password is required");
        a.password = pw;
        a.tempPassword = null;
        return ok("Password changed");
    }

    private Object device(Request r) throws JSONException {
        JSONObject b = r.json();
        Account a = byEmail(b.optString("email", null));
        if (a == null) throw notFound("No account with this e-mail");
        a.deviceId = b.optString("device_id", null);
        System.out.println("Device " + a.deviceId + " registered for " + a.email);
        return ok("Device registered");
    }

    // ---- geography -----------------------------------------------------------------------------------------

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static int etaMinutes(double metres) {
        return Math.max(1, (int) Math.ceil(metres / METRES_PER_MINUTE));
    }

    static double round2(double d) { return Math.round(d * 100) / 100.0; }

    static double coordinate(String s, String name) {
        if (s == null || s.isBlank()) throw failed(name + " is required");
        return Double.parseDouble(s.trim());
    }

    /** A rider is busy while a booking holds him (confirmed or with the passenger on board). */
    private Booking activeBooking(Rider rider) {
        for (Booking b : store.bookings.values())
            if (rider.id.equals(b.riderId) && (b.status.equals("confirmed") || b.status.equals("passenger_on_board")))
                return b;
        return null;
    }

    private Object nearby(Request r) throws JSONException {
        user(r);
        double lat = coordinate(r.q("lat"), "lat"), lng = coordinate(r.q("lng"), "lng");
        List<Rider> near = new ArrayList<>();
        for (Rider rider : store.riders.values())
            if (metres(lat, lng, rider.lat, rider.lng) <= NEARBY_METRES) near.add(rider);
        near.sort(Comparator.comparingDouble(rider -> metres(lat, lng, rider.lat, rider.lng)));
        JSONArray drivers = new JSONArray();
        for (Rider rider : near) {
            int eta = etaMinutes(metres(lat, lng, rider.lat, rider.lng));
            drivers.put(new JSONObject().put("pk", rider.id).put("lat", rider.lat).put("lng", rider.lng)
                    .put("name", rider.name).put("shortname", rider.name.split(" ")[0])
                    .put("status", activeBooking(rider) == null ? "available" : "busy")
                    .put("time_to_arrive", eta + (eta == 1 ? " min" : " mins"))
                    .put("time_to_arrive_in_minutes", String.valueOf(eta))
                    .put("vehicle_type", new JSONObject().put("id", "bike").put("name", "Bike")));
        }
        return ok().put("drivers", drivers);
    }

    private Object distanceMatrix(Request r) throws JSONException {
        // No API key is asked for or checked here, unlike the Distance Matrix service, which
        // refuses a request without a valid key.
        String o = r.q("origins"), d = r.q("destinations");
        if (o == null || d == null) return new JSONObject().put("status", "INVALID_REQUEST").put("rows", new JSONArray());
        JSONArray rows = new JSONArray();
        for (String origin : o.split("\\|")) {
            JSONArray elements = new JSONArray();
            for (String dest : d.split("\\|")) {
                String[] a = origin.split(","), b = dest.split(",");
                // Only "lat,lng" pairs are understood; any other origin or destination gives
                // NOT_FOUND, whereas the real service also geocodes address text.
                if (a.length != 2 || b.length != 2) {
                    elements.put(new JSONObject().put("status", "NOT_FOUND"));
                    continue;
                }
                // The distance is the straight-line great-circle distance on a sphere of radius
                // 6371 km, unlike the Distance Matrix service, which measures the route along
                // roads. The duration likewise comes from a fixed 500 metres a minute rather than
                // from road speeds. For example, 2300 m gives the text "2.3 km", and 2300 / 500 =
                // 4.6 rounds up to "5 mins", which is 300 seconds.
                double m = metres(Double.parseDouble(a[0].trim()), Double.parseDouble(a[1].trim()),
                        Double.parseDouble(b[0].trim()), Double.parseDouble(b[1].trim()));
                int metres = (int) Math.round(m), minutes = etaMinutes(m);
                String dText = metres >= 1000 ? String.format(Locale.US, "%.1f km", metres / 1000.0) : metres + " m";
                elements.put(new JSONObject().put("status", "OK")
                        .put("distance", new JSONObject().put("text", dText).put("value", metres))
                        .put("duration", new JSONObject().put("text", minutes + (minutes == 1 ? " min" : " mins"))
                                .put("value", minutes * 60)));
            }
            rows.put(new JSONObject().put("elements", elements));
        }
        // The reply holds only status and rows, without the origin_addresses and
        // destination_addresses arrays that the real service also returns.
        return new JSONObject().put("status", "OK").put("rows", rows);
    }

    private Object autocomplete(Request r) throws JSONException {
        String input = r.q("input") == null ? "" : r.q("input").trim().toLowerCase(Locale.ROOT);
        JSONArray predictions = new JSONArray();
        for (Place p : store.places.values()) {
            String description = p.name + ", " + p.address;
            // Predictions are only the seeded places whose "name, address" text contains the
            // input, ignoring case, and each carries just description, reference and place_id.
            // Places autocomplete instead draws predictions from its own data and adds fields such
            // as terms and matched_substrings. Here an empty input matches nothing and so gives
            // ZERO_RESULTS.
            if (!input.isEmpty() && description.toLowerCase(Locale.ROOT).contains(input))
                predictions.put(new JSONObject().put("description", description).put("reference", p.ref).put("place_id", p.ref));
        }
        return new JSONObject().put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS").put("predictions", predictions);
    }

    private Object placeDetails(Request r) throws JSONException {
        String ref = r.q("reference") != null ? r.q("reference") : r.q("placeid") != null ? r.q("placeid") : r.q("place_id");
        Place p = ref == null ? null : store.places.get(ref);
        if (p == null) return new JSONObject().put("status", "NOT_FOUND");
        // Only name, formatted_address and geometry.location are returned, whereas the real
        // details result carries many more fields unless a field list narrows it.
        return new JSONObject().put("status", "OK").put("result", new JSONObject().put("name", p.name)
                .put("formatted_address", p.address)
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.lat).put("lng", p.lng))));
    }

    // ---- vouchers ------------------------------------------------------------------------------------------

    private Voucher voucher(String code) {
        return code == null ? null : store.vouchers.get(code.trim().toUpperCase(Locale.ROOT));
    }

    static boolean expired(Voucher v) { return v.expires.isBefore(LocalDate.now(INDIA)); }

    private Object verifyVoucher(Request r) throws JSONException {
        Voucher v = voucher(r.q("code"));
        if (v == null) throw notFound("Invalid coupon code");
        if (expired(v)) throw failed("This coupon has expired");
        return ok().put("voucher", new JSONObject().put("code", v.code).put("discount", v.discount));
    }

    private Object expireVoucher(String code) throws JSONException {
        Voucher v = voucher(code);
        if (v == null) throw notFound("Invalid coupon code");
        v.expires = LocalDate.now(INDIA).minusDays(1);
        System.out.println("Voucher " + v.code + " now expired on " + v.expires);
        return ok().put("voucher", new JSONObject().put("code", v.code).put("discount", v.discount)
                .put("expires", v.expires.toString()));
    }

    // ---- bookings ------------------------------------------------------------------------------------------

    /** The pickup's service-location pricing if it lies in one that has pricing, else the city's. */
    private Pricing pricingAt(double lat, double lng) {
        for (Area a : store.areas)
            if (a.pricing != null && metres(lat, lng, a.lat, a.lng) <= a.radius) return a.pricing;
        return store.cityPricing;
    }

    private double fare(Booking b) {
        Pricing p = pricingAt(b.lat, b.lng);
        double total = p.base + p.perKm * b.km + p.perMin * b.minutes;
        return round2(total * (100 - b.voucherDiscount) / 100.0);
    }

    private Booking find(String pk) {
        Booking b = null;
        if ("latest".equals(pk)) {
            for (Booking x : store.bookings.values()) b = x;
        } else {
            b = store.bookings.get(pk);
        }
        if (b == null) throw notFound("No such booking: " + pk);
        return b;
    }

    private Booking own(Request r, String pk) {
        Account a = user(r);
        Booking b = find(pk);
        if (!b.email.equalsIgnoreCase(a.email)) throw notFound("No such booking: " + pk);
        return b;
    }

    private Object createBooking(Request r) throws JSONException {
        Account a = user(r);
        JSONObject body = r.json();
        JSONObject loc = body.getJSONObject("pickup_location");
        double lat = loc.getDouble("lat"), lng = loc.getDouble("lng");
        JSONObject city = store.city;
        if (metres(lat, lng, city.getDouble("latitude"), city.getDouble("longitude")) > city.getDouble("radius"))
            throw failed("We don't serve this area yet", 4002);
        String code = body.isNull("voucher") ? "" : body.optString("voucher", "").trim();
        Voucher v = null;
        if (!code.isEmpty()) {
            v = voucher(code);
            if (v == null) throw failed("Invalid coupon code", 4000);
            if (expired(v)) throw failed("The coupon you applied has expired.", 4001);
        }
        Booking b = new Booking();
        int n = store.nextBooking++;
        b.pk = "b" + n;
        b.key = "K" + n;
        b.email = a.email;
        b.status = "incoming";
        b.lat = lat;
        b.lng = lng;
        b.address = loc.optString("address", "");
        b.pickupTime = ZonedDateTime.now(INDIA).truncatedTo(ChronoUnit.SECONDS);
        b.voucherDiscount = v == null ? 0 : v.discount;
        store.bookings.put(b.pk, b);
        System.out.println("Booking " + b.pk + " requested by " + a.email + " at " + b.address
                + (v == null ? "" : " with voucher " + v.code));
        return ok().put("booking", new JSONObject().put("pk", b.pk).put("booking_key", b.key)
                .put("current_status", b.status).put("status", b.status)
                .put("passenger_email", a.email).put("passenger_phone", a.phone)
                .put("passenger_name", (a.firstName + " " + a.lastName).trim()).put("payment_method", "cash")
                .put("pickup_time", PICKUP_TIME.format(b.pickupTime))
                .put("receipt_url", r.origin() + "/passenger/v1/bookings/" + b.pk + "/receipt"));
    }

    private JSONObject fareJson(Booking b) throws JSONException {
        return new JSONObject().put("total", b.total).put("distance", b.km).put("duration", b.minutes);
    }

    private JSONObject view(Booking b) throws JSONException {
        Rider rider = b.riderId == null ? null : store.riders.get(b.riderId);
        Object driver = rider == null ? JSONObject.NULL : new JSONObject().put("name", rider.name).put("phone", rider.phone)
                .put("location", new JSONObject().put("lat", rider.lat).put("lng", rider.lng))
                .put("vehicle", new JSONObject().put("name", rider.bikeName).put("plate", rider.plate).put("color", rider.color));
        return new JSONObject().put("pk", b.pk).put("status", b.status)
                .put("pickup_location", new JSONObject().put("lat", b.lat).put("lng", b.lng).put("address", b.address))
                .put("driver", driver)
                .put("fare", b.total == null ? JSONObject.NULL : fareJson(b));
    }

    private Object history(Request r) throws JSONException {
        Account a = user(r);
        List<Booking> mine = new ArrayList<>();
        for (Booking b : store.bookings.values()) if (b.email.equalsIgnoreCase(a.email)) mine.add(0, b); // newest first,
        mine.sort(Comparator.comparing((Booking b) -> b.pickupTime.toInstant()).reversed()); // stable on ties
        JSONArray rows = new JSONArray();
        for (Booking b : mine) {
            Rider rider = b.riderId == null ? null : store.riders.get(b.riderId);
            rows.put(new JSONObject().put("pk", b.pk).put("status", b.status)
                    .put("pickup_time", PICKUP_TIME.format(b.pickupTime))
                    .put("pickup_location", new JSONObject().put("address", b.address))
                    .put("driver", rider == null ? JSONObject.NULL : new JSONObject().put("name", rider.name))
                    .put("fare", b.total == null ? JSONObject.NULL : fareJson(b)));
        }
        return ok().put("bookings", rows);
    }

    private Object cancel(Request r, String pk) throws JSONException {
        Booking b = own(r, pk);
        if (b.status.equals("completed")) throw failed("Booking already completed");
        String why = r.json().optString("description", "");
        if (!b.status.equals("cancelled")) {
            b.status = "cancelled";
            System.out.println("Booking " + b.pk + " cancelled by the passenger" + (why.isEmpty() ? "" : " (" + why + ")"));
        }
        return ok("Booking cancelled");
    }

    private Object fare(Request r, String pk) throws JSONException {
        Booking b = own(r, pk);
        if (!b.status.equals("completed")) throw failed("The ride is not completed yet");
        return ok().put("fare", fareJson(b).put("currency", "INR"));
    }

    private Object rating(Request r) throws JSONException {
        JSONObject body = r.json();
        Account a = byEmail(body.optString("email", null));
        if (a == null) throw notFound("No account with this e-mail");
        int rating = body.getInt("rating");
        if (rating < 1 || rating > 5) throw failed("The rating must be between 1 and 5");
        Booking b = find(body.getString("booking_id"));
        if (!b.email.equalsIgnoreCase(a.email)) throw notFound("No such booking: " + b.pk);
        b.rating = rating;
        System.out.println("Booking " + b.pk + " rated " + rating + " by " + a.email);
        return ok("Thanks for rating");
    }

    // ---- the rider's side ---------------------------------------------------------------------------------

    private Object riderAction(Request r, String pk, String action) throws JSONException {
        Booking b = find(pk);
        Rider rider = b.riderId == null ? null : store.riders.get(b.riderId);
        switch (action) {
            case "accept" -> {
                if (!b.status.equals("incoming")) throw failed("Booking " + b.pk + " is " + b.status);
                Rider best = null;
                for (Rider x : store.riders.values())
                    if (activeBooking(x) == null && (best == null
                            || metres(b.lat, b.lng, x.lat, x.lng) < metres(b.lat, b.lng, best.lat, best.lng))) best = x;
                if (best == null) throw failed("No rider is available");
                b.riderId = best.id;
                b.status = "confirmed";
                System.out.println("Rider " + best.name + " (" + best.plate + ") accepted booking " + b.pk + ", "
                        + etaMinutes(metres(b.lat, b.lng, best.lat, best.lng)) + " min away");
            }
            case "onboard" -> {
                if (!b.status.equals("confirmed")) throw failed("Booking " + b.pk + " is " + b.status);
                rider.lat = b.lat;
                rider.lng = b.lng;
                b.status = "passenger_on_board";
                System.out.println("Rider " + rider.name + " picked up the passenger of booking " + b.pk);
            }
            case "complete" -> {
                if (!b.status.equals("confirmed") && !b.status.equals("passenger_on_board"))
                    throw failed("Booking " + b.pk + " is " + b.status);
                b.km = r.q("km") == null ? 0.0 : Double.parseDouble(r.q("km"));
                b.minutes = r.q("minutes") == null ? 0 : (int) Math.round(Double.parseDouble(r.q("minutes")));
                b.status = "completed";
                b.total = fare(b);
                System.out.println("Rider " + rider.name + " completed booking " + b.pk + ": " + b.km + " km, "
                        + b.minutes + " min, fare INR " + b.total);
            }
            case "cancel" -> {
                if (b.status.equals("completed") || b.status.equals("cancelled") || b.status.equals("missed"))
                    throw failed("Booking " + b.pk + " is " + b.status);
                b.status = "cancelled";
                System.out.println("Rider " + (rider == null ? "(none)" : rider.name) + " cancelled booking " + b.pk);
            }
            case "miss" -> {
                if (!b.status.equals("incoming")) throw failed("Booking " + b.pk + " is " + b.status);
                b.status = "missed";
                System.out.println("No rider took booking " + b.pk + ": missed");
            }
            default -> throw notFound("No such rider action: " + action);
        }
        return ok().put("booking", view(b));
    }
}
