// Stand-in for the app's HTTP API (AppConfig.apiBaseUrl), written for this project from the app's
// callers: it keeps users, tokens, PINs, names, images, files, contacts and numbers and answers each
// endpoint the app calls from what it holds. A PIN SMS is "sent" by writing it into an outbox folder.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiServer {

    /** Version of the country table the app carries (CountryDialingData "version"). */
    private static final String COUNTRY_DATA_VERSION = "21";
    private static final long MONTH = 30L * 86400;
    /** Numbers on offer: plans (sub_data) and countries with their cities; CC gives the dialing codes. */
    private static final String CATALOG = """
            {"sub_data": {
              "com.quatelin.sub10": {"data": {"name": "Basic", "price": "4.99", "active": true, "max_numbers": 1}, "countries": ["US", "GB", "DE"]},
              "com.quatelin.sub20": {"data": {"name": "Plus", "price": "9.99", "active": true, "max_numbers": 3}, "countries": ["US", "GB", "DE"]}},
             "countries": [
              {"iso": "US", "name": "United States", "cities": [
                {"id": "1", "price": "4.99", "prefix": "212", "name": "New York", "free_try": true, "free_days": 7},
                {"id": "2", "price": "4.99", "prefix": "213", "name": "Los Angeles", "free_try": false, "free_days": 0}]},
              {"iso": "GB", "name": "United Kingdom", "cities": [
                {"id": "3", "price": "5.99", "prefix": "20", "name": "London", "free_try": true, "free_days": 7}]},
              {"iso": "DE", "name": "Germany", "cities": [
                {"id": "4", "price": "5.99", "prefix": "30", "name": "Berlin", "free_try": false, "free_days": 0}]}]}
            """;
    private static final Map<String, String> CC = Map.of("US", "1", "GB", "44", "DE", "49");

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, byte[]> blobs = new HashMap<>();
    private static HttpServer http;
    /** Folder of the PIN SMS files (sms.outbox): one "<time>-<n>.sms" per SMS, first line the number, then the text. */
    private static File outbox;
    private static JSONObject state, catalog;
    private static int smsCount;

    /** Starts on the loopback address with nothing held; port 0 picks a free port. */
    public static synchronized int start(int port) throws Exception {
        stop();
        blobs.clear();
        state = new JSONObject();
        catalog = new JSONObject(CATALOG);
        outbox = new File(System.getProperty("sms.outbox"));
        outbox.mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ApiServer::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return port();
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    public static int port() {
        return http.getAddress().getPort();
    }

    /** Call state for CallStatus, set by whatever runs the calls. */
    public static synchronized void callStatus(String callId, boolean active) throws Exception {
        obj(state, "calls").put(callId, active);
    }

    /** A copy of what the server holds for the user with this number (pushToken, name ...), or null. */
    public static synchronized JSONObject user(String number) throws Exception {
        JSONObject u = obj(state, "users").optJSONObject(digits(number));
        return u == null ? null : new JSONObject(u.toString());
    }

    /** Moves the end of the number's time (milliseconds), as the days of a trial passing would. */
    public static synchronized void end(String number, long millis) throws Exception {
        obj(state, "numbers").getJSONObject(number).put("end", String.valueOf(millis));
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, Object> p = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), p);
        } else if (body.length > 0) {
            form(new String(body, UTF_8), p);
        }
        StringBuilder line = new StringBuilder(ex.getRequestMethod() + " " + name);
        for (Map.Entry<String, Object> e : p.entrySet()) {
            Object v = e.getValue();
            String s = v instanceof byte[] ? "<" + ((byte[]) v).length + " bytes>"
                    : e.getKey().matches("token|pin|purchaseToken") ? "***" : (String) v;
            line.append(' ').append(e.getKey()).append('=').append(s.length() > 120 ? s.substring(0, 120) + "..." : s);
        }
        Object reply;
        synchronized (ApiServer.class) {
            try {
                endTrials();
                reply = call(name, p);
            } catch (Exception e) {
                reply = error(1001, String.valueOf(e));
            }
        }
        byte[] out;
        String contentType = "application/json; charset=utf-8";
        int status = 200;
        if (reply instanceof byte[]) {
            out = (byte[]) reply;
            contentType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(out));
            if (contentType == null) contentType = "application/octet-stream";
            line.append(" -> ").append(out.length).append(" bytes");
        } else {
            if (reply == null) {
                status = 404;
                reply = error(1001, "Not found");
            }
            JSONObject r = (JSONObject) reply;
            line.append(" -> ").append(r.optString("result")).append(r.has("code") ? " " + r.opt("code") : "");
            out = r.toString().getBytes(UTF_8);
        }
        System.out.println(line);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Object call(String name, Map<String, Object> p) throws Exception {
        if (name.equals("Register")) return register(p);
        String me = digits(s(p, "user"));
        JSONObject u = obj(state, "users").optJSONObject(me);
        if (name.equals("Activate")) return activate(u, p);
        if (u == null || !u.has("token") || !u.getString("token").equals(s(p, "token"))) {
            return error(1015, "Not registered, please register again");
        }
        switch (name) {
            case "ClientStart": {
                JSONObject r = ok().put("settings_version", Integer.toHexString(settings().hashCode()))
                        .put("countryData_version", COUNTRY_DATA_VERSION)
                        .put("app_min_version", "1.5.0").put("app_recommended_version", "1.5.0")
                        .put("reloadContactsInd", u.optString("reload"));
                String push = u.optString("pushToken");
                if (push.isEmpty() || push.equals("null")) r.put("missing", "pushToken");
                return r;
            }
            case "Settings":
                return ok().put("settings_parameters", settings());
            case "ClientUpdate": {
                for (String k : new String[] {"pushToken", "version", "name", "store"}) {
                    if (p.containsKey(k)) u.put(k, s(p, k));
                }
                if (p.containsKey("active")) u.put("active", Boolean.parseBoolean(s(p, "active")));
                if (p.containsKey("identity")) {
                    JSONObject n = owned(me, s(p, "identity"));
                    if (n == null) return error(1001, "Unknown identity");
                    n.put("name", s(p, "identity_name")).put("profile", s(p, "identity_profile"));
                }
                return ok();
            }
            case "ClientAction":
                // 2001 sends the user on to get a number, while he has none
                return ok().put("action", mine(me, false).isEmpty() ? 2001 : 0);
            case "ContactDetails": {
                JSONObject contacts = new JSONObject();
                for (String id : s(p, "contacts").split(",")) {
                    String n = digits(id);
                    JSONObject a = obj(state, "users").optJSONObject(n);
                    JSONObject number = obj(state, "numbers").optJSONObject(n);
                    if (a != null && a.has("token")) {
                        contacts.put(id.trim(), details(a.optString("name"), n, a.optBoolean("active")));
                    } else if (number != null) {
                        contacts.put(id.trim(), details(number.optString("name"), n, !number.optString("status").equals("50")));
                    } else {
                        // a number nobody holds comes back as itself, as the app takes an entry for each number asked
                        contacts.put(id.trim(), details(n, n, false));
                    }
                }
                return ok().put("contacts", contacts);
            }
            case "Contacts": {
                JSONObject list = new JSONObject(s(p, "contacts"));
                for (Iterator<String> i = list.keys(); i.hasNext(); ) {
                    String k = i.next();
                    obj(u, "contacts").put(k, list.get(k));
                }
                return ok();
            }
            case "CheckNumber":
                return ok();
            case "CallStatus":
                return ok().put("active", obj(state, "calls").optBoolean(s(p, "callId")));
            case "ChangeNumber": {
                String number = digits(s(p, "newNumber"));
                if (!number.matches("\\d{8,15}")) return error(1016, "Invalid number");
                u.put("newNumber", number).put("newPin", pin());
                sms(number, u.getString("newPin"));
                return ok();
            }
            case "ChangeNumberActivate":
                if (!u.has("newPin") || !digits(s(p, "newNumber")).equals(u.getString("newNumber")) || !s(p, "pin").equals(u.getString("newPin"))) {
                    return error(1017, "Wrong PIN");
                }
                u.put("mobile", u.remove("newNumber")).remove("newPin");
                return ok();
            case "FileUpload":
                return upload(me, p);
            case "FileDownload": {
                String id = s(p, "fileId");
                if (s(p, "action").equals("userImage")) return blob("user_" + digits(id));
                if (s(p, "action").equals("groupImage")) return blob("group_" + id);
                JSONObject f = obj(state, "files").optJSONObject(id);
                if (f == null) return null;
                boolean preview = s(p, "preview").equals("true");
                if (preview && blob("thumb_" + id) != null) return blob("thumb_" + id);
                if (!preview && !f.getString("owner").equals(me)) f.put("total", f.getInt("total") + 1);
                return blob("share_" + id);
            }
            case "FileForward": {
                JSONObject f = obj(state, "files").optJSONObject(s(p, "fileId"));
                if (f == null) return error(1001, "Unknown file");
                f.put("recipients", f.getString("recipients") + "," + s(p, "recipients"));
                return ok();
            }
            case "FileCounters": {
                JSONObject r = ok();
                for (String id : s(p, "files").split(",")) {
                    JSONObject f = obj(state, "files").optJSONObject(id);
                    if (f != null) r.put(id, new JSONObject().put("total", f.getInt("total")));
                }
                return r;
            }
            case "InboundData":
                return ok().put("sub_data", catalog.get("sub_data")).put("countries", catalog.get("countries"));
            case "InboundPurchase":
                return purchase(me, u, p);
            case "InboundGet":
                return inboundGet(me, u, p);
            case "Payment": {
                String sku = s(p, "productId");
                if (!catalog.getJSONObject("sub_data").has(sku)) return error(1001, "Unknown product");
                u.put("subscription", sku);
                obj(u, "payments").put(s(p, "transactionId"), new JSONObject().put("amount", s(p, "amount"))
                        .put("currency", s(p, "currency")).put("time", s(p, "purchaseTime")).put("cycle", s(p, "cycle")));
                // a payment for a number the user holds keeps it within the subscription
                JSONObject n = owned(me, obj(u, "purchases").optString(s(p, "cycle")));
                if (n != null) n.put("free", "false").put("status", "1").put("end", String.valueOf((now() + MONTH) * 1000));
                return ok().put("paymentToken", paymentToken(u));
            }
            default:
                return null;
        }
    }

    private static JSONObject register(Map<String, Object> p) throws Exception {
        String number = digits(s(p, "number"));
        if (!number.matches("\\d{8,15}")) return error(1016, "Invalid number");
        JSONObject u = obj(state, "users").optJSONObject(number);
        if (u == null) {
            u = new JSONObject().put("name", "").put("active", false);
            obj(state, "users").put(number, u);
        }
        // the token in use stays valid until the new one is activated
        u.put("pending", hex(16)).put("pin", pin()).put("countryCode", s(p, "countryCode"));
        try {
            sms(number, u.getString("pin"));
        } catch (IOException e) {
            return error(1001, "The activation SMS could not be sent");
        }
        return ok().put("password", u.getString("pending"));
    }

    private static JSONObject activate(JSONObject u, Map<String, Object> p) throws Exception {
        if (u == null || !u.has("pending") || !u.getString("pending").equals(s(p, "token"))) {
            return error(1015, "Not registered, please register again");
        }
        if (!s(p, "pin").equals(u.getString("pin"))) return error(1017, "Wrong PIN");
        String token = (String) u.remove("pending");
        u.remove("pin");
        u.put("token", token).put("reload", String.valueOf(now()));
        String me = digits(s(p, "user"));
        xmpp("xmpp.register.cmd", me, token);
        for (String n : mine(me, false)) xmpp("xmpp.register.cmd", n, token);
        return ok();
    }

    private static JSONObject upload(String me, Map<String, Object> p) throws Exception {
        byte[] data = (byte[]) p.get("file");
        if (data == null) return error(1001, "No file");
        String filename = s(p, "filename");
        String base = filename.replaceFirst("\\.[^.]*$", "");
        switch (s(p, "action")) {
            case "share": {
                String id = hex(12);
                obj(state, "files").put(id, new JSONObject().put("owner", me).put("name", filename)
                        .put("recipients", s(p, "recipients")).put("total", 0));
                blob("share_" + id, data);
                return ok().put("fileId", id);
            }
            case "thumbnail": {
                String id = obj(state, "files").has(filename) ? filename : base;
                if (!obj(state, "files").has(id)) return error(1001, "Unknown file");
                blob("thumb_" + id, data);
                return ok().put("fileId", id);
            }
            case "userImage": {
                String who = p.containsKey("identity") ? digits(s(p, "identity")) : me;
                if (!who.equals(me) && owned(me, who) == null) return error(1001, "Unknown identity");
                blob("user_" + who, data);
                return ok().put("fileId", who);
            }
            case "groupImage":
                blob("group_" + base, data);
                return ok().put("fileId", base);
            default:
                return error(1001, "Unknown action");
        }
    }

    private static JSONObject purchase(String me, JSONObject u, Map<String, Object> p) throws Exception {
        String old = u.optString("subscription");
        String number = s(p, "number");
        JSONObject n = owned(me, number);
        int paid = mine(me, true).size();
        String next;
        if (s(p, "cancel").equals("true")) {
            if (n == null) return error(1001, "Unknown number");
            if (n.getString("free").equals("false")) paid--;
            next = paid > 0 ? old : "";
            if (s(p, "cancelNow").equals("true")) {
                obj(state, "numbers").remove(number);
            } else {
                n.put("status", "50").put("free", "true");
            }
            if (next.isEmpty()) u.put("subscription", "");
        } else {
            if (n == null || n.getString("free").equals("true")) paid++;
            next = plan(paid, n != null ? n.getString("countryCode") : s(p, "countryCode"), old);
            if (next == null) return error(1025, "No plan holds that many numbers");
            if (n != null && next.equals(old)) n.put("free", "false").put("status", "1").put("end", String.valueOf((now() + MONTH) * 1000));
            if (n != null) obj(u, "purchases").put(s(p, "cycle"), number);
        }
        JSONObject r = ok().put("new_subscription", next).put("old_subscription", old);
        if (n == null && next.equals(old)) r.put("paymentToken", paymentToken(u));
        return r;
    }

    private static JSONObject inboundGet(String me, JSONObject u, Map<String, Object> p) throws Exception {
        String iso = s(p, "countryCode");
        JSONObject city = null;
        JSONArray countries = catalog.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            JSONArray cities = countries.getJSONObject(i).getJSONArray("cities");
            for (int j = 0; j < cities.length(); j++) {
                if (countries.getJSONObject(i).getString("iso").equals(iso) && cities.getJSONObject(j).getString("id").equals(s(p, "cityId"))) {
                    city = cities.getJSONObject(j);
                }
            }
        }
        if (city == null) return error(1001, "Unknown city");
        boolean paid;
        String token = s(p, "paymentToken");
        if (!token.isEmpty()) {
            if (obj(u, "tokens").remove(token) == null) return error(1001, "Unknown payment");
            paid = true;
        } else {
            JSONObject plan = catalog.getJSONObject("sub_data").optJSONObject(u.optString("subscription"));
            int max = plan == null ? 1 : plan.getJSONObject("data").getInt("max_numbers");
            if (mine(me, false).size() >= max) return error(1025, "Maximum numbers reached");
            paid = plan != null && mine(me, true).size() < max && plan.getJSONArray("countries").toString().contains("\"" + iso + "\"");
            if (!paid && !city.getBoolean("free_try")) return error(1001, "Payment required");
        }
        String number;
        do {
            number = CC.get(iso) + city.getString("prefix") + String.format("%07d", RANDOM.nextInt(10000000));
        } while (obj(state, "numbers").has(number) || obj(state, "users").has(number));
        // The end of a number's time in milliseconds, as the app reads it.
        String end = String.valueOf((now() + (paid ? MONTH : city.getInt("free_days") * 86400L)) * 1000);
        JSONObject n = new JSONObject().put("owner", me).put("name", s(p, "shownName")).put("profile", s(p, "profileName"))
                .put("countryCode", iso).put("cityId", s(p, "cityId")).put("end", end).put("price", city.getString("price"))
                .put("free", String.valueOf(!paid)).put("status", "1").put("cycle", s(p, "cycle"));
        obj(state, "numbers").put(number, n);
        xmpp("xmpp.register.cmd", number, u.getString("token"));
        return ok().put("number", number).put("end", end).put("price", n.getString("price"))
                .put("free", n.getString("free")).put("status", "1");
    }

    /** Ends the numbers held without payment (trials, cancelled numbers) whose end has passed: gone with their chat account. */
    private static void endTrials() throws Exception {
        JSONObject numbers = obj(state, "numbers");
        for (Iterator<String> i = numbers.keys(); i.hasNext(); ) {
            String n = i.next();
            JSONObject o = numbers.getJSONObject(n);
            if (o.getString("free").equals("true") && Long.parseLong(o.getString("end")) < System.currentTimeMillis()) {
                i.remove();
                xmpp("xmpp.delete.cmd", n, "");
            }
        }
    }

    /** The user's current plan when it holds count numbers in country iso, else the smallest plan that does. */
    private static String plan(int count, String iso, String current) throws Exception {
        JSONObject plans = catalog.getJSONObject("sub_data");
        String best = null;
        for (Iterator<String> i = plans.keys(); i.hasNext(); ) {
            String sku = i.next();
            JSONObject data = plans.getJSONObject(sku).getJSONObject("data");
            if (data.getBoolean("active") && data.getInt("max_numbers") >= count
                    && plans.getJSONObject(sku).getJSONArray("countries").toString().contains("\"" + iso + "\"")) {
                if (sku.equals(current)) return sku;
                if (best == null || data.getInt("max_numbers") < plans.getJSONObject(best).getJSONObject("data").getInt("max_numbers")) best = sku;
            }
        }
        return count == 0 ? "" : best;
    }

    /** Numbers the user holds and has not cancelled; onlyPaid leaves out free trials. */
    private static List<String> mine(String me, boolean onlyPaid) throws Exception {
        List<String> list = new ArrayList<>();
        JSONObject numbers = obj(state, "numbers");
        for (Iterator<String> i = numbers.keys(); i.hasNext(); ) {
            String n = i.next();
            JSONObject o = numbers.getJSONObject(n);
            if (o.getString("owner").equals(me) && !o.getString("status").equals("50") && (!onlyPaid || o.getString("free").equals("false"))) {
                list.add(n);
            }
        }
        return list;
    }

    private static JSONObject owned(String me, String number) throws Exception {
        JSONObject n = obj(state, "numbers").optJSONObject(number);
        return n != null && n.getString("owner").equals(me) ? n : null;
    }

    private static JSONObject details(String name, String number, boolean active) throws Exception {
        return new JSONObject().put("name", URLEncoder.encode(name, UTF_8))
                .put("isImage", blob("user_" + number) != null).put("active", active);
    }

    private static String settings() throws Exception {
        return new JSONObject().put("file_upload_max_size_bytes", String.valueOf(16L << 20)).toString();
    }

    private static String paymentToken(JSONObject u) throws Exception {
        String token = hex(16);
        obj(u, "tokens").put(token, now());
        return token;
    }

    /** Writes the PIN SMS for number into the outbox; SmsListener takes the first four digits after "Voxly". */
    private static void sms(String number, String pin) throws IOException {
        String name = System.currentTimeMillis() + "-" + (++smsCount);
        File tmp = new File(outbox, name + ".tmp");
        Files.writeString(tmp.toPath(), number + "\nYour Voxly activation code: " + pin + "\n");
        Files.move(tmp.toPath(), new File(outbox, name + ".sms").toPath(), StandardCopyOption.ATOMIC_MOVE);
        System.out.println("SMS to " + number + " in " + name + ".sms");
    }

    /** Creates (xmpp.register.cmd) or deletes (xmpp.delete.cmd) the XMPP account with the command the property holds ({user}, {password}). */
    private static void xmpp(String property, String user, String password) {
        String cmd = System.getProperty(property, "").trim();
        if (cmd.isEmpty()) return;
        List<String> args = new ArrayList<>();
        for (String a : cmd.split("\\s+")) args.add(a.replace("{user}", user).replace("{password}", password));
        try {
            Process process = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            boolean done = process.waitFor(60, TimeUnit.SECONDS);
            System.out.println("XMPP account " + user + ": " + (done ? "exit " + process.exitValue() : "timed out"));
        } catch (Exception e) {
            System.out.println("XMPP account " + user + " failed: " + e);
        }
    }

    private static byte[] blob(String key) {
        return blobs.get(key.replaceAll("[^\\w.-]", "_"));
    }

    private static void blob(String key, byte[] data) {
        blobs.put(key.replaceAll("[^\\w.-]", "_"), data);
    }

    private static void form(String raw, Map<String, Object> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Text parts become strings, parts with a filename stay bytes. */
    private static void multipart(byte[] body, String boundary, Map<String, Object> p) {
        byte[] delimiter = ("--" + boundary).getBytes(ISO_8859_1);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int head = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
            int next = head < 0 ? -1 : indexOf(body, delimiter, head);
            if (next < 0) break;
            String headers = new String(body, start, head - start, UTF_8);
            byte[] value = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            Matcher m = name.matcher(headers);
            if (m.find()) p.put(m.group(1), headers.contains("filename=") ? value : new String(value, UTF_8));
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static JSONObject obj(JSONObject parent, String key) throws Exception {
        if (!parent.has(key)) parent.put(key, new JSONObject());
        return parent.getJSONObject(key);
    }

    private static String s(Map<String, Object> p, String key) {
        Object v = p.get(key);
        return v instanceof String ? (String) v : "";
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    private static String pin() {
        return String.format("%04d", RANDOM.nextInt(10000));
    }

    private static String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", RANDOM.nextInt(256)));
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result", "OK");
    }

    private static JSONObject error(int code, String description) {
        try {
            return new JSONObject().put("result", "Error").put("code", code).put("description", description);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
