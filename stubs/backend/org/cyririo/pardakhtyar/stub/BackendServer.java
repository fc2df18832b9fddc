/*
 * Stand-in for PardakhtYar's REST backend, which cannot be had here: a small HTTP server on
 * loopback that keeps collectors, payers and bills in memory, seeded from stubs/backend/seed.json,
 * and answers every endpoint the app calls with the fields its code sends and reads. Replies are
 * wrapped in {IsSuccess, Data} as OkHttpNetwork expects. Start it with
 * mvn -B -q test-compile exec:java [-Dexec.args=PORT] and store its URL as the "api" preference.
 */
package org.cyririo.pardakhtyar.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.cyririo.pardakhtyar.Util.ShamsiDateUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BackendServer {
    private static final int PAGE_SIZE = 30;
    private static final String[] PERSON_TEXT = {"Name", "Family", "NationalCode", "FatherName", "Job", "Tell", "Mobile",
            "Mobile2", "HomeTell", "OfficeTell", "Fax", "Address", "HomeAddr", "OfficeAddr", "IdCertNo", "BirthDate"};

    /** A reply sent as it is, outside the {IsSuccess, Data} wrapper. */
    private static final class Raw {
        final String text;

        Raw(String text) {
            this.text = text;
        }
    }

    private final JSONObject seed;
    private final HttpServer server;
    /** The SMS code last made for each mobile; the server also prints it, as no SMS is sent. */
    public final Map<String, String> codes = new HashMap<>();
    private final Map<String, JSONObject> accessTokens = new HashMap<>();
    private final Map<String, JSONObject> refreshTokens = new HashMap<>();
    public final List<JSONObject> persons = new ArrayList<>();
    public final List<JSONObject> cashes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public BackendServer(int port) throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Backend stand-in listening at " + backend.url() + " (the \"api\" preference)");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            Object reply;
            if (path.startsWith("/api/loginapi/")) {
                reply = login(path, query, body);
            } else if (path.equals("/api/tokenapi/accesstoken")) {
                JSONObject mamor = refreshTokens.get(token);
                if (mamor == null) {
                    send(exchange, 401, "");
                    return;
                }
                reply = new JSONObject().put("AccessToken", newToken(accessTokens, mamor));
            } else {
                JSONObject mamor = accessTokens.get(token);
                if (mamor == null) {
                    send(exchange, 401, "");
                    return;
                }
                reply = api(path, query, body, mamor);
            }
            if (reply == null) send(exchange, 404, "");
            else if (reply instanceof Raw) send(exchange, 200, ((Raw) reply).text);
            else send(exchange, 200, new JSONObject().put("IsSuccess", true).put("Data", reply).toString());
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "{\"IsSuccess\":false}");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "");
        }
    }

    private Object login(String path, Map<String, String> query, JSONObject body) throws JSONException {
        if (path.endsWith("/sendotp2")) {
            JSONObject mamor = mamorByMobile(query.get("mobile"));
            if (mamor == null) return new Raw("\"0\"");
            String code = String.format(Locale.ROOT, "%05d", random.nextInt(100000));
            codes.put(mamor.getString("Mobile"), code);
            System.out.println("SMS code for " + mamor.getString("Mobile") + ": " + code);
            // LoginActivity looks for the words and the resend reads the first four fields
            return mamorFields(mamor) + ",Active Code is Send";
        }
        if (path.endsWith("/checkotp")) {
            JSONObject mamor = mamorByMobile(body.optString("Mobile"));
            if (mamor == null) return "MAMOR_NOT_FOUND";
            if (!body.optString("RandomCode").equals(codes.get(mamor.getString("Mobile")))) return new Raw("");
            codes.remove(mamor.getString("Mobile"));
            return mamorFields(mamor) + "," + newToken(accessTokens, mamor) + "," + newToken(refreshTokens, mamor);
        }
        return null;
    }

    private Object api(String path, Map<String, String> query, JSONObject body, JSONObject mamor) throws JSONException {
        switch (path) {
            case "/api/prenameapi/getall":
                return seed.getJSONArray("PreNames");
            case "/api/postnameapi/getall":
                return seed.getJSONArray("PostNames");
            case "/api/pardakhttypeapi/getall":
                return seed.getJSONArray("PardakhtTypes");
            case "/api/kalaapi/getallgroups":
                return seed.getJSONArray("KalaGroups");
            case "/api/mamorapi/getmamorsecurityactions":
                return mamor.getJSONArray("SecurityActions");
            case "/api/hesabapi/getall": {
                JSONArray hesabs = new JSONArray();
                for (int i = 0; i < seed.getJSONArray("Hesabs").length(); i++) {
                    JSONObject h = seed.getJSONArray("Hesabs").getJSONObject(i);
                    hesabs.put(new JSONObject().put("HesabId", h.getInt("HesabId")).put("HesabName", h.getString("HesabName")));
                }
                return hesabs;
            }
            case "/api/hesabapi/gethesabdetails": {
                JSONObject hesab = hesab(number(query.get("hesabId")));
                return hesab == null ? new JSONArray() : hesab.getJSONArray("Details");
            }
            case "/api/personapi/create":
                return createPerson(body);
            case "/api/personapi/get": {
                JSONObject person = person(number(query.get("id")));
                return person == null ? new JSONObject() : person;
            }
            case "/api/personapi/getpersonid": {
                for (JSONObject p : persons)
                    if (!p.getString("Mobile").isEmpty() && p.getString("Mobile").equals(query.get("mobile")))
                        return p.getLong("PersonId");
                return -1;
            }
            case "/api/personapi/searcheshterakperson":
                return searchPersons(query.getOrDefault("searchQuery", ""), (int) Math.max(1, number(query.get("currentPage"))));
            case "/api/cashapi/createnewcash":
                return createCash(body, mamor);
            case "/api/cashapi/getallfilteredcash":
                return filteredCash(query, mamor);
            case "/api/cashapi/setghabzcmnt": {
                JSONObject cash = cash(number(query.get("filterCashId")));
                if (cash == null) return false;
                cash.put("Cmnt", query.getOrDefault("Cmnt", ""));
                return true;
            }
            case "/api/cashapi/getcashreport":
                return cashReport(query);
            case "/api/cashapi/confirmcashpay":
                return confirmCashPay(body);
            default:
                if (path.startsWith("/api/cashapi/get/")) {
                    JSONObject cash = cash(number(path.substring("/api/cashapi/get/".length())));
                    return cash == null ? new JSONObject() : cash;
                }
                return null;
        }
    }

    /** The new person's id, or -2 when the mobile is already registered. */
    private Object createPerson(JSONObject body) throws JSONException {
        JSONObject person = new JSONObject(body.toString());
        for (String key : PERSON_TEXT) person.put(key, text(body, key));
        if (!person.getString("Mobile").isEmpty())
            for (JSONObject p : persons)
                if (p.getString("Mobile").equals(person.getString("Mobile"))) return -2;
        person.put("PersonId", persons.size() + 1);
        persons.add(person);
        return person.getLong("PersonId");
    }

    private JSONArray searchPersons(String searchQuery, int page) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : persons) {
            String all = p.getString("Name") + " " + p.getString("Family") + " " + p.getString("NationalCode") + " " + p.getString("Mobile");
            if (all.contains(searchQuery.trim())) found.add(p);
        }
        return page(found, page);
    }

    /**
     * A cash bill is paid on the terminal before it is saved, so it is stored as collected and
     * answered with its id alone; a bill sent with a CashStateId (the non-cash form) keeps that
     * state and is answered with {CashId, CashNo}, as that caller reads them.
     */
    private Object createCash(JSONObject body, JSONObject mamor) throws JSONException {
        JSONObject hesab = hesab(body.optLong("HesabId"));
        long amount = body.optLong("Amount");
        boolean withState = body.has("CashStateId");
        if (hesab == null || amount <= 0) {
            if (withState) throw new IllegalArgumentException();
            return -1;
        }
        JSONObject person = person(body.optLong("PersonId"));
        int year = ShamsiDateUtil.GetCurrentShamsiYear();
        int cashNo = 1;
        for (JSONObject c : cashes) if (c.getInt("Year") == year) cashNo++;
        int state = withState ? body.getInt("CashStateId") : 2;
        String ehdakonandeh = text(body, "Ehdakonandeh");
        JSONObject cash = new JSONObject()
                .put("CashId", cashes.size() + 1)
                .put("CashNo", cashNo)
                .put("PersonId", person == null ? 0 : person.getLong("PersonId"))
                .put("PersonFullName", person == null ? ehdakonandeh : person.getString("Name") + " " + person.getString("Family"))
                .put("Ehdakonandeh", ehdakonandeh)
                .put("HesabId", hesab.getInt("HesabId"))
                .put("HesabName", hesab.getString("HesabName"))
                .put("HesabDetailId", body.optLong("HesabDetailId"))
                .put("KalaId", body.optLong("KalaId"))
                .put("Number", body.optLong("Number"))
                .put("Amount", amount)
                .put("Babat", text(body, "Babat"))
                .put("Cmnt", text(body, "Cmnt"))
                .put("PardakhtCmnt", text(body, "PardakhtCmnt"))
                .put("Tell", person == null ? "" : person.getString("Tell"))
                .put("Mobile", text(body, "PersonMobile"))
                .put("Address", person == null ? "" : person.getString("Address"))
                .put("Rrn", "")
                .put("Date", ShamsiDateUtil.getCurrentShamsiDate())
                .put("Year", year)
                .put("MamorId", mamor.getLong("MamorId"))
                .put("MamorName", mamor.getString("Name"));
        setState(cash, state, state == 2 ? ShamsiDateUtil.getCurrentShamsiDate() : "");
        setPardakhtType(cash, body.optInt("PardakhtTypeId"));
        cashes.add(cash);
        return withState ? new JSONObject().put("CashId", cash.getLong("CashId")).put("CashNo", cashNo) : cash.getLong("CashId");
    }

    private JSONObject confirmCashPay(JSONObject body) throws JSONException {
        JSONObject cash = cash(body.optLong("CashId"));
        if (cash == null || cash.getInt("CashStateId") != 1) throw new IllegalArgumentException();
        setState(cash, 2, text(body, "VosoolDate"));
        setPardakhtType(cash, body.optInt("PardakhtTypeId"));
        cash.put("Rrn", text(body, "Rrn"));
        if (cash.getString("PardakhtCmnt").isEmpty()) cash.put("PardakhtCmnt", text(body, "Cmnt"));
        return new JSONObject().put("CashId", cash.getLong("CashId")).put("CashNo", cash.getLong("CashNo"));
    }

    private JSONObject filteredCash(Map<String, String> query, JSONObject mamor) throws JSONException {
        long mamorId = query.getOrDefault("filterMamorId", "").isEmpty() ? mamor.getLong("MamorId") : number(query.get("filterMamorId"));
        int year = ShamsiDateUtil.GetCurrentShamsiYear() - ("true".equals(query.get("LastYear")) ? 1 : 0);
        String personId = query.getOrDefault("filterPersonId", "");
        String ehdakonandeh = query.getOrDefault("filterEhdakonandeh", "").trim();
        List<JSONObject> found = new ArrayList<>();
        for (int i = cashes.size() - 1; i >= 0; i--) {
            JSONObject c = cashes.get(i);
            if (c.getLong("MamorId") != mamorId || c.getInt("Year") != year) continue;
            if (!personId.isEmpty() && c.getLong("PersonId") != number(personId)) continue;
            if (!ehdakonandeh.isEmpty() && !(c.getString("Ehdakonandeh") + " " + c.getString("PersonFullName")).contains(ehdakonandeh)) continue;
            if (!inRange(c.getLong("Amount"), query.get("filterAmountFrom"), query.get("filterAmountTo"))) continue;
            if (!inRange(c.getString("Date"), query.get("filterInsertDateFrom"), query.get("filterInsertDateTo"))) continue;
            found.add(c);
        }
        return new JSONObject().put("TotalRecord", found.size()).put("Data", page(found, (int) Math.max(1, number(query.get("currentPage")))));
    }

    private JSONObject cashReport(Map<String, String> query) throws JSONException {
        long mamorId = number(query.get("mamorId"));
        int year = ShamsiDateUtil.GetCurrentShamsiYear() - ("true".equals(query.get("filterLastYear")) ? 1 : 0);
        long hesabId = number(query.get("filterHesabId"));
        String from = query.getOrDefault("filterVosoolDateFrom", ""), to = query.getOrDefault("filterVosoolDateTo", "");
        int[] count = new int[4];
        long[] sum = new long[4];
        for (JSONObject c : cashes) {
            if (c.getLong("MamorId") != mamorId || c.getInt("Year") != year) continue;
            if (hesabId > 0 && c.getInt("HesabId") != hesabId) continue;
            if ((!from.isEmpty() || !to.isEmpty()) && (c.getString("VosoolDate").isEmpty() || !inRange(c.getString("VosoolDate"), from, to))) continue;
            int state = c.getInt("CashStateId");
            count[0]++;
            sum[0] += c.getLong("Amount");
            count[state]++;
            sum[state] += c.getLong("Amount");
        }
        return new JSONObject()
                .put("CountCash", count[0]).put("SumAmountCash", sum[0])
                .put("CountCashDarhaleVosool", count[1]).put("SumAmountCashDarhaleVosool", sum[1])
                .put("CountCashVosoolShodeh", count[2]).put("SumAmountCashVosoolShodeh", sum[2])
                .put("CountCashEbtalshodeh", count[3]).put("SumAmountCashEbtalshodeh", sum[3]);
    }

    private void setState(JSONObject cash, int state, String vosoolDate) throws JSONException {
        cash.put("CashStateId", state).put("CashStateName", seed.getJSONObject("CashStates").getString(String.valueOf(state)))
                .put("VosoolDate", vosoolDate);
    }

    private void setPardakhtType(JSONObject cash, int pardakhtTypeId) throws JSONException {
        String name = "";
        JSONArray types = seed.getJSONArray("PardakhtTypes");
        for (int i = 0; i < types.length(); i++)
            if (types.getJSONObject(i).getInt("PardakhtTypeId") == pardakhtTypeId) name = types.getJSONObject(i).getString("PardakhtTypeName");
        cash.put("PardakhtTypeId", pardakhtTypeId).put("PardakhtTypeName", name);
    }

    private String mamorFields(JSONObject mamor) throws JSONException {
        return mamor.getLong("MamorId") + "," + mamor.getString("Name") + "," + mamor.getString("Mobile") + "," + mamor.getLong("UserId");
    }

    private JSONObject mamorByMobile(String mobile) throws JSONException {
        return find(seed.getJSONArray("Mamors"), "Mobile", mobile);
    }

    private JSONObject hesab(long hesabId) throws JSONException {
        return find(seed.getJSONArray("Hesabs"), "HesabId", String.valueOf(hesabId));
    }

    private JSONObject person(long personId) {
        return personId > 0 && personId <= persons.size() ? persons.get((int) personId - 1) : null;
    }

    private JSONObject cash(long cashId) {
        return cashId > 0 && cashId <= cashes.size() ? cashes.get((int) cashId - 1) : null;
    }

    private String newToken(Map<String, JSONObject> tokens, JSONObject mamor) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, mamor);
        return token;
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).get(key).toString().equals(value)) return array.getJSONObject(i);
        return null;
    }

    private static JSONArray page(List<JSONObject> rows, int page) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) result.put(rows.get(i));
        return result;
    }

    private static boolean inRange(long value, String from, String to) {
        return (from == null || from.isEmpty() || value >= number(from)) && (to == null || to.isEmpty() || value <= number(to));
    }

    private static boolean inRange(String date, String from, String to) {
        return (from == null || from.isEmpty() || date.compareTo(from) >= 0) && (to == null || to.isEmpty() || date.compareTo(to) <= 0);
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value.replace(",", "").trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String text(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
