/*
 * Stand-in for the Zennevio app's server, written from the app's own calls (shared/API.md and the
 * screens that send them), for tests and local runs. It is not the real server.
 *
 * Every call is POST /api/<NAME> with one JSON object; every answer is one JSON object with an int
 * "code" (200 = done) and a "message", always under an HTTP 200 status line. The state lives in
 * memory, loaded from the seed file (system property "standin.seed", default
 * stubs/standin/seed.json) at start and on reset().
 *
 * Run: javac -cp <android-all jar> -d /tmp/standin-classes stubs/standin/StandInServer.java
 *      java -cp /tmp/standin-classes:<android-all jar> standin.StandInServer [port]   (default 8089)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;

public final class StandInServer {
    static final String ADMIN = "1", LIBRARY = "2", USER = "3";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("ddMMMyyyy", Locale.ENGLISH);

    /** A refusal: the JSON code and the message the app shows. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Object lock = new Object();
    private final Map<String, Function<JSONObject, JSONObject>> calls = new HashMap<>();
    private final ExecutorService pool;
    private final HttpServer http;
    private JSONObject store; // {accounts, slots, bookings, reviews, images}: arrays of records

    private StandInServer(int port) throws IOException {
        reset();
        calls.put("LOGIN", this::login);
        calls.put("SOCIALLOGIN", this::socialLogin);
        calls.put("REGISTER", in -> register(in, USER));
        calls.put("REGISTERVENDOR", in -> register(in, LIBRARY));
        calls.put("FORGOTPASSWORD", this::forgotPassword);
        calls.put("HOME", this::home);
        calls.put("STARLIBRARY", in -> adminSetsLibrary(in, "isstar", "isstar"));
        calls.put("LIBSTATUS", in -> adminSetsLibrary(in, "status", "isActive"));
        calls.put("LIBDETAILS", this::libDetails);
        calls.put("GETUSERREVIEW", this::libraryReviews);
        calls.put("updatevendoraddress", this::updateVendorAddress);
        calls.put("UPDATELibrary", this::updateLibrary);
        calls.put("AVAILSLOTS", this::availSlots);
        calls.put("AddBooking", this::addBooking);
        calls.put("MyBooking", this::myBookings);
        calls.put("UPDATEBooking", this::updateBooking);
        calls.put("UPDATEPayment", this::updatePayment);
        calls.put("ADDREVIEW", this::addReview);
        calls.put("FEEDBACKS", this::feedbacks);
        calls.put("SLOTS", this::librarySlots);
        calls.put("ADDSLOT", this::addSlot);
        calls.put("REMOVESLOT", this::removeSlot);
        calls.put("LIBIMAGES", this::libImages);
        calls.put("DELETEIMAGE", this::deleteImage);
        calls.put("USERS", this::users);
        calls.put("USERSTATUS", this::userStatus);
        calls.put("GETUSERSINFO", this::userInfo);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::serve);
        http.createContext("/uploads/", this::upload);
        http.setExecutor(pool);
    }

    /** Loads the seed, binds 127.0.0.1:port and starts serving. */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/api/");
    }

    /** Reloads the whole state from the seed file. */
    public void reset() {
        Path seed = Path.of(System.getProperty("standin.seed", "stubs/standin/seed.json"));
        try {
            JSONObject fresh = new JSONObject(Files.readString(seed, StandardCharsets.UTF_8));
            for (String kind : List.of("accounts", "slots", "bookings", "reviews", "images"))
                if (fresh.optJSONArray(kind) == null) fresh.put(kind, new JSONArray());
            synchronized (lock) {
                store = fresh;
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the seed " + seed.toAbsolutePath(), e);
        } catch (JSONException e) {
            throw new IllegalStateException("The seed " + seed + " is not valid JSON: " + e.getMessage(), e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    // Accessors for tests: the live records of the store.

    public JSONObject account(String id) { synchronized (lock) { return find("accounts", id); } }

    public JSONObject booking(String id) { synchronized (lock) { return find("bookings", id); } }

    public JSONArray bookings() { synchronized (lock) { return store.optJSONArray("bookings"); } }

    public JSONArray reviews() { synchronized (lock) { return store.optJSONArray("reviews"); } }

    public JSONArray slots(String libraryId) { synchronized (lock) { return ofLibrary("slots", libraryId); } }

    public JSONArray images(String libraryId) { synchronized (lock) { return ofLibrary("images", libraryId); } }

    // HTTP

    private void serve(HttpExchange ex) throws IOException {
        JSONObject out;
        try {
            String name = ex.getRequestURI().getPath().substring("/api/".length());
            Function<JSONObject, JSONObject> call = calls.get(name);
            if (call == null) throw new Fail(404, "Unknown call: " + name);
            if (!"POST".equals(ex.getRequestMethod())) throw new Fail(405, name + " takes a POST");
            JSONObject in;
            try {
                in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Fail(400, "The request body is not a JSON object");
            }
            synchronized (lock) {
                out = call.apply(in);
            }
        } catch (Fail f) {
            out = obj("code", f.code, "message", f.getMessage());
        } catch (RuntimeException e) {
            out = obj("code", 500, "message", "Server error: " + e);
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // Accounts

    private JSONObject login(JSONObject in) {
        String mobile = req(in, "username"), password = req(in, "password");
        JSONObject a = first("accounts", x -> mobile.equals(x.optString("mobile")));
        if (a == null || !password.equals(a.optString("password")))
            throw new Fail(401, "Wrong mobile number or password");
        return signIn(a, in.optString("token"));
    }

    private JSONObject socialLogin(JSONObject in) {
        String gId = in.optString("gId").trim(), email = in.optString("email").trim();
        if (gId.isEmpty() && email.isEmpty()) throw new Fail(400, "Missing field: gId");
        JSONObject a = gId.isEmpty() ? null : first("accounts", x -> gId.equals(x.optString("gId")));
        if (a == null && !email.isEmpty()) {
            a = first("accounts", x -> email.equalsIgnoreCase(x.optString("email")));
            if (a != null && !gId.isEmpty()) set(a, "gId", gId);
        }
        if (a == null) throw new Fail(404, "No account for this Google sign-in yet; please register");
        return signIn(a, in.optString("token"));
    }

    private JSONObject signIn(JSONObject a, String token) {
        if (!active(a)) throw new Fail(403, "This account has been disabled. Please contact the admin.");
        if (!token.isEmpty()) set(a, "token", token);
        return ok("Welcome, " + a.optString("name"),
                "model", pick(a, "id", "mobile", "email", "name", "city", "userrole", "address", "photo"));
    }

    private JSONObject register(JSONObject in, String role) {
        String name = req(in, "name"), mobile = req(in, "mobile"), password = req(in, "password");
        if (!mobile.matches("\\d{10}")) throw new Fail(400, "The mobile number must have 10 digits");
        if (byMobile(mobile) != null) throw new Fail(409, "This mobile number is already registered");
        JSONObject a = obj("id", nextId("accounts"), "name", name, "mobile", mobile,
                "email", in.optString("email").trim(), "password", password, "city", in.optString("city").trim(),
                "address", in.optString("address").trim(), "photo", "", "userrole", role, "isActive", "1",
                "gId", in.optString("gId").trim(), "token", in.optString("token"), "CrDate", today(),
                "latitude", "0.0", "longitude", "0.0");
        if (LIBRARY.equals(role))
            for (String k : List.of("Description", "Facilities", "BookingPrice", "Seats", "OpenTime", "CloseTime", "isstar"))
                set(a, k, k.equals("isstar") ? "0" : "");
        all("accounts").put(a);
        return ok(LIBRARY.equals(role) ? "Library registered. Please log in." : "Registered. Please log in.");
    }

    private JSONObject forgotPassword(JSONObject in) {
        JSONObject a = byMobile(req(in, "mobile"));
        if (a == null) throw new Fail(404, "No account with this mobile number");
        String email = a.optString("email");
        return ok(email.isEmpty() ? "A password reset code has been sent by SMS to " + a.optString("mobile")
                : "A password reset link has been sent to " + email);
    }

    private JSONObject users(JSONObject in) {
        admin(in);
        JSONArray data = new JSONArray();
        for (JSONObject a : items("accounts"))
            if (USER.equals(a.optString("userrole")))
                data.put(pick(a, "id", "name", "address", "mobile", "email", "isActive"));
        return ok("Users", "data", data);
    }

    private JSONObject userStatus(JSONObject in) {
        admin(in);
        JSONObject a = acct(req(in, "id"));
        if (ADMIN.equals(a.optString("userrole"))) throw new Fail(403, "The admin account cannot be switched off");
        set(a, "isActive", flag(in, "status", "0", "1"));
        return ok(a.optString("name") + (active(a) ? " is enabled" : " is disabled"));
    }

    private JSONObject userInfo(JSONObject in) {
        JSONObject a = acct(req(in, "userid"));
        return ok("User", "data", pick(a, "id", "name", "address", "mobile", "email", "photo", "CrDate"));
    }

    // Libraries

    private JSONObject home(JSONObject in) {
        JSONObject me = viewer(in);
        boolean admin = me != null && ADMIN.equals(me.optString("userrole"));
        JSONArray data = new JSONArray();
        for (JSONObject l : items("accounts"))
            if (LIBRARY.equals(l.optString("userrole")) && (admin || active(l)))
                data.put(obj("id", l.optString("id"), "UserName", l.optString("name"),
                        "address", l.optString("address"), "distance", distance(me, l), "photo", cover(l),
                        "isActive", l.optString("isActive"), "isstar", l.optString("isstar", "0")));
        return ok("Libraries", "data", data);
    }

    private JSONObject adminSetsLibrary(JSONObject in, String field, String key) {
        admin(in);
        JSONObject l = library(req(in, "libid"));
        set(l, key, flag(in, field, "0", "1"));
        String what = key.equals("isstar") ? (l.optString(key).equals("1") ? "starred" : "unstarred")
                : (active(l) ? "enabled" : "disabled");
        return ok(l.optString("name") + " is " + what);
    }

    private JSONObject libDetails(JSONObject in) {
        JSONObject me = viewer(in), l = library(req(in, "libid"));
        JSONObject d = pick(l, "id", "address", "latitude", "longitude", "city", "email", "mobile", "Description",
                "Facilities", "BookingPrice", "OpenTime", "CloseTime", "Seats");
        JSONArray urls = new JSONArray();
        for (JSONObject img : items("images"))
            if (l.optString("id").equals(img.optString("libraryId"))) urls.put(url(img.optString("ImagePath")));
        set(d, "UserName", l.optString("name"));
        set(d, "photo", cover(l));
        set(d, "distance", distance(me, l));
        set(d, "imageurl", urls);
        set(d, "slots", slotRows(l, StandInServer::active));
        return ok("Library", "data", d);
    }

    private JSONObject libraryReviews(JSONObject in) {
        viewer(in);
        JSONObject l = library(req(in, "vendorid"));
        JSONArray rows = new JSONArray();
        for (JSONObject r : newestFirst("reviews"))
            if (l.optString("id").equals(r.optString("libraryId"))) {
                JSONObject by = reviewer(r);
                rows.put(obj("id", r.optString("id"), "UserName", by.optString("name"),
                        "feedback", r.optString("feedback"), "photo", by.optString("photo"),
                        "CrDate", r.optString("CrDate"), "ratings", r.optString("ratings")));
            }
        return ok("Reviews", "reviews", rows);
    }

    private JSONObject updateVendorAddress(JSONObject in) {
        JSONObject l = library(req(in, "Id"));
        String address = req(in, "address"), lat = coord(in, "lat"), lng = coord(in, "lng");
        set(l, "address", address);
        if (!in.optString("city").trim().isEmpty()) set(l, "city", in.optString("city").trim());
        set(l, "latitude", lat);
        set(l, "longitude", lng);
        return ok("Location saved");
    }

    private JSONObject updateLibrary(JSONObject in) {
        JSONObject l = library(req(in, "id"));
        req(in, "name");
        JSONObject other = byMobile(req(in, "mobile"));
        if (other != null && other != l) throw new Fail(409, "This mobile number belongs to another account");
        String[][] fields = {{"name", "name"}, {"mobile", "mobile"}, {"email", "email"}, {"address", "address"},
                {"city", "city"}, {"description", "Description"}, {"seats", "Seats"}, {"opentime", "OpenTime"},
                {"closetime", "CloseTime"}, {"facilities", "Facilities"}, {"bookingprice", "BookingPrice"}};
        for (String[] f : fields)
            if (in.has(f[0])) set(l, f[1], in.optString(f[0]).trim());
        if (in.has("latitude")) set(l, "latitude", coord(in, "latitude"));
        if (in.has("longitude")) set(l, "longitude", coord(in, "longitude"));
        return ok("Profile updated");
    }

    // Slots and images

    private JSONObject availSlots(JSONObject in) {
        viewer(in);
        JSONObject l = library(req(in, "libid"));
        String type = flag(in, "type", "1", "2");
        return ok("Slots", "slots", slotRows(l, s -> active(s) && type.equals(s.optString("BookType"))));
    }

    private JSONObject librarySlots(JSONObject in) {
        return ok("Slots", "slots", slotRows(library(req(in, "userid")), s -> true));
    }

    private JSONObject addSlot(JSONObject in) {
        JSONObject l = library(req(in, "userid"));
        JSONObject s = obj("id", nextId("slots"), "libraryId", l.optString("id"), "StartTime", req(in, "StartTime"),
                "EndTime", req(in, "EndTime"), "BookType", flag(in, "BookType", "1", "2"),
                "Price", req(in, "Price"), "isActive", "1");
        all("slots").put(s);
        return ok("Slot added");
    }

    private JSONObject removeSlot(JSONObject in) {
        JSONObject l = library(req(in, "userid"));
        JSONObject s = own("slots", l, req(in, "id"), "slot");
        String flag = flag(in, "flag", "-1", "0", "1");
        if (flag.equals("-1")) {
            remove("slots", s);
            return ok("Slot deleted");
        }
        set(s, "isActive", flag);
        return ok(flag.equals("1") ? "Slot switched on" : "Slot switched off");
    }

    private JSONObject libImages(JSONObject in) {
        JSONObject l = library(req(in, "userid"));
        JSONArray data = new JSONArray();
        for (JSONObject img : items("images"))
            if (l.optString("id").equals(img.optString("libraryId")))
                data.put(obj("id", img.optString("id"), "ImagePath", url(img.optString("ImagePath"))));
        return ok("Images", "data", data);
    }

    private JSONObject deleteImage(JSONObject in) {
        JSONObject l = library(req(in, "userid"));
        remove("images", own("images", l, req(in, "id"), "image"));
        return ok("Image deleted");
    }

    // Bookings and reviews

    private JSONObject addBooking(JSONObject in) {
        JSONObject user = acct(req(in, "UserID")), l = library(req(in, "LibraryID"));
        JSONObject s = own("slots", l, req(in, "SlotId"), "slot");
        String start = date(in, "startdate"), end = in.optString("enddate").trim().isEmpty() ? start : date(in, "enddate");
        if (!active(user)) throw new Fail(403, "This account has been disabled");
        if (!active(l)) throw new Fail(409, l.optString("name") + " is not taking bookings now");
        if (!active(s)) throw new Fail(409, "This slot is not available");
        if (LocalDate.parse(end, DAY).isBefore(LocalDate.parse(start, DAY)))
            throw new Fail(400, "The end date is before the start date");
        String slot = in.optString("Slot").trim();
        JSONObject b = obj("id", nextId("bookings"), "UserID", user.optString("id"), "LibraryID", l.optString("id"),
                "SlotId", s.optString("id"), "BookType", or(in, "BookType", s.optString("BookType")),
                "Slot", slot.isEmpty() ? s.optString("StartTime") + " - " + s.optString("EndTime") : slot,
                "Slotstart", or(in, "Slotstart", s.optString("StartTime")),
                "Slotend", or(in, "Slotend", s.optString("EndTime")), "Price", or(in, "Price", s.optString("Price")),
                "Transid", in.optString("Transid"), "startdate", start, "enddate", end, "Status", "Pending",
                "isActive", "1", "paidamount", "", "CrDate", today());
        all("bookings").put(b);
        return ok("Booking requested at " + l.optString("name") + "; waiting for the library to accept it");
    }

    private JSONObject myBookings(JSONObject in) {
        JSONObject me = acct(req(in, "userid"));
        String id = me.optString("id"), role = me.optString("userrole");
        boolean pendingOnly = "1".equals(in.optString("type"));
        JSONArray data = new JSONArray();
        for (JSONObject b : newestFirst("bookings")) {
            boolean mine = ADMIN.equals(role) || id.equals(b.optString(LIBRARY.equals(role) ? "LibraryID" : "UserID"));
            if (!mine || pendingOnly && !"Pending".equals(b.optString("Status"))) continue;
            JSONObject other = find("accounts", b.optString(LIBRARY.equals(role) ? "UserID" : "LibraryID"));
            if (other == null) other = new JSONObject();
            data.put(obj("id", b.optString("id"), "UserName", other.optString("name"), "Slot", b.optString("Slot"),
                    "BookType", "2".equals(b.optString("BookType")) ? "Monthly" : "Daily",
                    "address", other.optString("address"), "latitude", other.optString("latitude", "0.0"),
                    "longitude", other.optString("longitude", "0.0"), "Price", b.optString("Price"),
                    "Status", b.optString("Status"), "Mobile", other.optString("mobile"), "CrDate", b.optString("CrDate"),
                    "startdate", b.optString("startdate"), "enddate", b.optString("enddate"),
                    "isActive", b.optString("isActive"), "paidamount", b.optString("paidamount"),
                    "userid", b.optString("UserID")));
        }
        return ok("Bookings", "data", data);
    }

    private JSONObject updateBooking(JSONObject in) {
        JSONObject me = acct(req(in, "userid")), b = ownBooking(me, req(in, "bookingid"));
        switch (flag(in, "status", "2", "3", "5")) {
            case "2":
                if (!active(b)) throw new Fail(409, "This booking is already " + b.optString("Status"));
                set(b, "Status", "Cancelled");
                set(b, "isActive", "0");
                return ok("Booking cancelled");
            case "3":
                move(me, b, "Pending", "Payment Pending", "accepted");
                return ok("Booking accepted; waiting for the payment");
            default:
                move(me, b, "Reserved", "Completed", "completed");
                set(b, "isActive", "0");
                return ok("Booking completed");
        }
    }

    private JSONObject updatePayment(JSONObject in) {
        JSONObject me = acct(req(in, "userid")), b = ownBooking(me, req(in, "bookingid"));
        flag(in, "status", "4");
        String payment = req(in, "payment");
        move(me, b, "Payment Pending", "Reserved", "paid");
        set(b, "paidamount", payment);
        return ok("Payment of Rs." + payment + " recorded; the seat is reserved");
    }

    /** Accept, pay and complete are the library's moves, each from one status only. */
    private void move(JSONObject me, JSONObject b, String from, String to, String verb) {
        if (!me.optString("id").equals(b.optString("LibraryID")))
            throw new Fail(403, "Only the library can mark a booking " + verb);
        if (!from.equals(b.optString("Status")))
            throw new Fail(409, "Only a " + from + " booking can be " + verb + "; this one is " + b.optString("Status"));
        set(b, "Status", to);
    }

    private JSONObject ownBooking(JSONObject me, String id) {
        JSONObject b = find("bookings", id);
        if (b == null) throw new Fail(404, "No booking with id " + id);
        String mine = me.optString("id");
        if (!mine.equals(b.optString("UserID")) && !mine.equals(b.optString("LibraryID")))
            throw new Fail(403, "This booking is not yours");
        return b;
    }

    private JSONObject addReview(JSONObject in) {
        JSONObject me = acct(req(in, "userid"));
        String bookingId = req(in, "vendorid"), ratings = req(in, "ratings"), feedback = req(in, "feedback");
        JSONObject b = find("bookings", bookingId);
        if (b == null) throw new Fail(404, "No booking with id " + bookingId);
        if (!me.optString("id").equals(b.optString("UserID"))) throw new Fail(403, "You can review only your own bookings");
        try {
            double r = Double.parseDouble(ratings);
            if (r <= 0 || r > 5) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            throw new Fail(400, "ratings must be a number from 1 to 5");
        }
        all("reviews").put(obj("id", nextId("reviews"), "libraryId", b.optString("LibraryID"), "userId", me.optString("id"),
                "bookingId", bookingId, "ratings", ratings, "feedback", feedback, "CrDate", today()));
        return ok("Thank you for your review");
    }

    private JSONObject feedbacks(JSONObject in) {
        JSONObject me = acct(req(in, "userid"));
        String role = me.optString("userrole");
        if (!ADMIN.equals(role) && !LIBRARY.equals(role)) throw new Fail(403, "Only a library or the admin sees feedbacks");
        JSONArray data = new JSONArray();
        for (JSONObject r : newestFirst("reviews"))
            if (ADMIN.equals(role) || me.optString("id").equals(r.optString("libraryId"))) {
                JSONObject by = reviewer(r);
                data.put(obj("id", r.optString("id"), "UserName", by.optString("name"), "email", by.optString("email"),
                        "Mobile", by.optString("mobile"), "feedback", r.optString("feedback"),
                        "CrDate", r.optString("CrDate"), "photo", by.optString("photo")));
            }
        return ok("Feedbacks", "data", data);
    }

    // Store helpers (called with the lock held)

    private JSONArray all(String kind) {
        return store.optJSONArray(kind);
    }

    private List<JSONObject> items(String kind) {
        JSONArray a = all(kind);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.optJSONObject(i));
        return list;
    }

    private List<JSONObject> newestFirst(String kind) {
        List<JSONObject> list = items(kind);
        list.sort((x, y) -> Integer.compare(num(y.optString("id")), num(x.optString("id"))));
        return list;
    }

    private JSONObject first(String kind, Predicate<JSONObject> p) {
        return items(kind).stream().filter(p).findFirst().orElse(null);
    }

    private JSONObject find(String kind, String id) {
        return first(kind, x -> x.optString("id").equals(id));
    }

    private JSONArray ofLibrary(String kind, String libraryId) {
        JSONArray out = new JSONArray();
        items(kind).stream().filter(x -> x.optString("libraryId").equals(libraryId)).forEach(out::put);
        return out;
    }

    private void remove(String kind, JSONObject record) {
        JSONArray a = all(kind);
        for (int i = 0; i < a.length(); i++)
            if (a.optJSONObject(i) == record) {
                a.remove(i);
                return;
            }
    }

    private String nextId(String kind) {
        return String.valueOf(items(kind).stream().mapToInt(x -> num(x.optString("id"))).max().orElse(0) + 1);
    }

    private JSONObject byMobile(String mobile) {
        return first("accounts", x -> mobile.equals(x.optString("mobile")));
    }

    private JSONObject acct(String id) {
        JSONObject a = find("accounts", id);
        if (a == null) throw new Fail(404, "No account with id " + id);
        return a;
    }

    private JSONObject library(String id) {
        JSONObject a = find("accounts", id);
        if (a == null || !LIBRARY.equals(a.optString("userrole"))) throw new Fail(404, "No library with id " + id);
        return a;
    }

    /** The asking account, or null for a guest ("-1"). */
    private JSONObject viewer(JSONObject in) {
        String id = req(in, "userid");
        return "-1".equals(id) ? null : acct(id);
    }

    private void admin(JSONObject in) {
        if (!ADMIN.equals(acct(req(in, "userid")).optString("userrole")))
            throw new Fail(403, "Only the admin can do this");
    }

    /** A slot or image of the given library. */
    private JSONObject own(String kind, JSONObject library, String id, String what) {
        JSONObject x = find(kind, id);
        if (x == null || !library.optString("id").equals(x.optString("libraryId")))
            throw new Fail(404, "No " + what + " with id " + id + " at " + library.optString("name"));
        return x;
    }

    private JSONObject reviewer(JSONObject review) {
        JSONObject by = find("accounts", review.optString("userId"));
        return by == null ? new JSONObject() : by;
    }

    private JSONArray slotRows(JSONObject library, Predicate<JSONObject> p) {
        JSONArray rows = new JSONArray();
        for (JSONObject s : items("slots"))
            if (library.optString("id").equals(s.optString("libraryId")) && p.test(s))
                rows.put(obj("Id", s.optString("id"), "StartTime", s.optString("StartTime"), "EndTime", s.optString("EndTime"),
                        "BookType", s.optString("BookType"), "Price", s.optString("Price"), "isActive", s.optString("isActive")));
        return rows;
    }

    private String cover(JSONObject library) {
        JSONObject img = first("images", x -> library.optString("id").equals(x.optString("libraryId")));
        return img != null ? url(img.optString("ImagePath")) : library.optString("photo");
    }

    /** Stored image paths are relative to this server ("uploads/x.png"); answers give full URLs. */
    private String url(String path) {
        return path.isEmpty() || path.contains("://") ? path : "http://127.0.0.1:" + port() + "/" + path;
    }

    /** Serves the image files under stubs/standin/uploads/ that the seed's paths name. */
    private void upload(HttpExchange ex) throws IOException {
        Path file = Path.of("stubs/standin", ex.getRequestURI().getPath()).normalize();
        byte[] body = file.startsWith("stubs/standin/uploads") && Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // Field and value helpers

    /** A required, non-empty field (numbers come back as their text). */
    static String req(JSONObject in, String key) {
        String v = in.optString(key).trim();
        if (v.isEmpty() || !in.has(key) || in.isNull(key)) throw new Fail(400, "Missing field: " + key);
        return v;
    }

    static String flag(JSONObject in, String key, String... allowed) {
        String v = req(in, key);
        if (!Arrays.asList(allowed).contains(v))
            throw new Fail(400, key + " must be one of " + String.join(", ", allowed) + ", not " + v);
        return v;
    }

    static String or(JSONObject in, String key, String fallback) {
        String v = in.optString(key).trim();
        return v.isEmpty() ? fallback : v;
    }

    static String date(JSONObject in, String key) {
        String v = req(in, key);
        try {
            LocalDate.parse(v, DAY);
            return v;
        } catch (DateTimeParseException e) {
            throw new Fail(400, key + " must be a date like 20Dec2026, not " + v);
        }
    }

    /** A coordinate as text; whole numbers keep a ".0" ("0" or 0.0 on the wire becomes "0.0"). */
    static String coord(JSONObject in, String key) {
        String v = req(in, key);
        try {
            double d = Double.parseDouble(v);
            return d == Math.rint(d) ? String.valueOf(d) : v;
        } catch (NumberFormatException e) {
            throw new Fail(400, key + " must be a number, not " + v);
        }
    }

    static boolean active(JSONObject x) { return "1".equals(x.optString("isActive")); }

    static int num(String id) {
        return id.matches("\\d{1,9}") ? Integer.parseInt(id) : 0;
    }

    static String today() { return LocalDate.now().format(DAY); }

    /** Haversine distance in km with one decimal, or "" when either side has no location. */
    static String distance(JSONObject from, JSONObject to) {
        double[] a = from == null ? null : place(from), b = place(to);
        if (a == null || b == null) return "";
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return String.format(Locale.US, "%.1f", 2 * 6371.0 * Math.asin(Math.sqrt(h)));
    }

    static double[] place(JSONObject x) {
        try {
            double lat = Double.parseDouble(x.optString("latitude")), lng = Double.parseDouble(x.optString("longitude"));
            return lat == 0 && lng == 0 ? null : new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static JSONObject pick(JSONObject src, String... keys) {
        JSONObject out = new JSONObject();
        for (String k : keys) set(out, k, src.optString(k));
        return out;
    }

    static JSONObject ok(String message, Object... more) {
        JSONObject out = obj("code", 200, "message", message);
        for (int i = 0; i < more.length; i += 2) set(out, (String) more[i], more[i + 1]);
        return out;
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) set(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void set(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
