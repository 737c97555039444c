/*
 * Stand-in for the health-service HTTP server (shared/server-protocol.md). It listens on
 * 127.0.0.1 at a free port and answers from the state it keeps: users by account and by phone,
 * the codes it sent to phones, the orders booked, and the record uploads received. pointApp()
 * writes its address into the app's server_config preferences, as a user would in PortSettings.
 * The codes it "sends" by SMS are logged and read with codeFor(phone). For payment it is a billing
 * stand-in: every known order answers unpaid unless a test's own call to markPaid sets it.
 */
package com.CysaRen.cysaren.stubs;

import android.content.Context;
import android.content.SharedPreferences;

import com.CysaRen.cysaren.PortSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HealthServer {
    /** Response keys of services 1 to 9 and the unit price the stand-in charges for each. */
    static final String[] SERVICES = {"bloodpressure", "oxygen", "bloodsugar", "temperature",
            "electrocardio", "weight", "stepcounting", "bloodfat", "callcenter"};
    static final int[] PRICES = {20, 15, 25, 10, 40, 10, 5, 30, 50};

    /** One account as the server stores it (the 12 fields of regedit, and its id). */
    public static class User {
        public String userID, account, password, realname, mobile, province, city, birthday,
                sex, height, weight, history;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> codes = new LinkedHashMap<>();
    public final Map<String, Boolean> paid = new LinkedHashMap<>();
    public final Map<String, String> orders = new LinkedHashMap<>();
    /** The data part (after the third comma) of each record upload received, in order. */
    public final List<String> uploads = new ArrayList<>();
    private final Random random = new Random();
    private final HttpServer http;
    private int nextId = 1000;

    public HealthServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(PortSettings.DEFAULT_SERVER_USERPATH, this::account);
        http.createContext(PortSettings.DEFAULT_SERVER_DATAPATH, this::record);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Points the app at this server through PortSettings' server_config preferences. */
    public HealthServer pointApp(Context context) {
        SharedPreferences.Editor e = context.getSharedPreferences(PortSettings.SERVER_CONFIG_NAME,
                Context.MODE_PRIVATE).edit();
        e.putString(PortSettings.SERVER_ADDRESS, "http://127.0.0.1");
        e.putInt(PortSettings.SERVER_PORT, port());
        e.putString(PortSettings.SERVER_USERPATH, PortSettings.DEFAULT_SERVER_USERPATH);
        e.putString(PortSettings.SERVER_DATAPATH, PortSettings.DEFAULT_SERVER_DATAPATH);
        e.commit();
        return this;
    }

    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    /** A test's own call: the order has been paid. */
    public synchronized void markPaid(String orderNum) {
        paid.put(orderNum, true);
    }

    /** Adds an account as if it had registered earlier. */
    public synchronized User addUser(String account, String password, String mobile) {
        User u = new User();
        u.userID = "" + nextId++;
        u.account = account;
        u.password = password;
        u.realname = account;
        u.mobile = mobile;
        u.province = "";
        u.city = "City";
        u.birthday = "1980-01-01";
        u.sex = "0";
        u.height = "170";
        u.weight = "65";
        u.history = "";
        users.put(account, u);
        return u;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private void account(HttpExchange ex) throws IOException {
        String req = body(ex);
        String reply;
        try {
            if (!req.startsWith("[") || !req.endsWith("]") || req.indexOf(',') < 0) {
                reply(ex, 400, "formaterror");
                return;
            }
            String command = req.substring(1, req.indexOf(','));
            String[] f = req.substring(req.indexOf(',') + 1, req.length() - 1).split("@", -1);
            synchronized (this) {
                reply = answer(command, f).toString();
            }
        } catch (JSONException | RuntimeException e) {
            reply(ex, 400, "formaterror");
            return;
        }
        reply(ex, 200, reply);
    }

    private JSONObject answer(String command, String[] f) throws JSONException {
        JSONObject r = new JSONObject().put("command", command);
        switch (command) {
        case "getrand": {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(f[0], code);
            System.out.println("HealthServer: code " + code + " sent to " + f[0]);
            return r.put("success", "ok");
        }
        case "regedit": {
            if (!f[5].equals(codes.get(f[3]))) {
                return r.put("error", "randcodeerror");
            }
            for (User u : users.values()) {
                if (u.account.equals(f[0]) || u.mobile.equals(f[3])) {
                    return r.put("error", "exists");
                }
            }
            User u = new User();
            u.userID = "" + nextId++;
            u.account = f[0];
            u.password = f[1];
            u.realname = f[2];
            u.mobile = f[3];
            u.province = f[6];
            u.city = f[7];
            u.birthday = f[8];
            u.sex = f[9];
            u.height = f[10];
            u.weight = f[11];
            u.history = f[12];
            users.put(u.account, u);
            return put(r, u);
        }
        case "getuser": {
            if (!f[1].equals(codes.get(f[0]))) {
                return r.put("error", "randcodeerror");
            }
            JSONArray list = new JSONArray();
            for (User u : users.values()) {
                if (u.mobile.equals(f[0])) {
                    list.put(put(new JSONObject(), u));
                }
            }
            return list.length() == 0 ? r.put("error", "nouser") : r.put("user", list);
        }
        case "getedit": {
            User u = users.get(f[0]);
            if (u == null) {
                return r.put("error", "nouser");
            }
            u.password = f[1];
            u.realname = f[2];
            u.mobile = f[3];
            u.province = f[5];
            u.city = f[6];
            u.birthday = f[7];
            u.sex = f[8];
            u.height = f[9];
            u.weight = f[10];
            u.history = f[11];
            return r.put("success", "ok");
        }
        case "getorder": {
            User u = users.get(f[1]);
            if (u == null || !u.userID.equals(f[0])) {
                return r.put("error", "nouser");
            }
            String num = String.format("%08d", random.nextInt(100000000));
            int total = 0;
            for (int i = 2; i < f.length; i++) {
                String[] sn = f[i].split("\u3001");
                int service = Integer.parseInt(sn[0]) - 1;
                int count = Integer.parseInt(sn[1]);
                if (count > 0) {
                    r.put(SERVICES[service] + "_t", count);
                    r.put(SERVICES[service] + "_m", count * PRICES[service]);
                    total += count * PRICES[service];
                }
            }
            orders.put(num, f[1]);
            paid.put(num, false);
            return r.put("ordernum", num).put("totalmoney", total);
        }
        case "payment":
            if (!paid.containsKey(f[0])) {
                return r.put("error", "ordernum");
            }
            return r.put("success", paid.get(f[0]) ? "ok" : "unpaid");
        default:
            return r.put("error", "formaterror");
        }
    }

    /** A user's 12 reply keys; height and weight go out as ints (getedit may bring "65.00"). */
    private static JSONObject put(JSONObject o, User u) throws JSONException {
        return o.put("userID", u.userID).put("username", u.account).put("password", u.password)
                .put("realname", u.realname).put("mobile", u.mobile).put("provice", u.province)
                .put("city", u.city).put("birthday", u.birthday).put("sex", Integer.parseInt(u.sex))
                .put("height", (int) Double.parseDouble(u.height))
                .put("weight", (int) Double.parseDouble(u.weight))
                .put("medicalhistory", u.history);
    }

    /** A record upload: [<time><serial>,<kind>,<N>,<data>] where N is data's byte length. */
    private void record(HttpExchange ex) throws IOException {
        String req = body(ex);
        String[] parts = req.length() > 2 ? req.substring(1, req.length() - 1).split(",", 4) : new String[0];
        if (!req.startsWith("[") || !req.endsWith("]") || parts.length != 4
                || !parts[0].matches("\\d{18}")
                || !(parts[1].equals("BPETOxGl_info") || parts[1].equals("ECG_info"))
                || !parts[2].equals("" + parts[3].getBytes(StandardCharsets.UTF_8).length)) {
            reply(ex, 400, "formaterror");
            return;
        }
        synchronized (this) {
            uploads.add(parts[3]);
        }
        reply(ex, 200, "ok");
    }
}
