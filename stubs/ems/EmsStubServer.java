/*
 * Stand-in for the event's EMS web server, which can't be had here (see README). It serves the
 * wss_*.asp calls the app makes over HTTPS on 127.0.0.1, computed from the data in ems-data.json
 * beside it: sign-in with a session cookie, master data, red-light list, person search, person
 * details, incident overview and recording incidents. It runs in the test JVM; its key pair is made
 * by the build (scripts/prepare-android.sh) and named by the system properties ems.keystore and
 * ems.keystore.password.
 *
 * A plain SSLServerSocket is used because the app reads the "Set-Cookie" header with exactly that
 * spelling, which com.sun.net.httpserver would rewrite.
 */
package ems;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class EmsStubServer implements Closeable {
    static final String BASE = "/ems/event/";
    static final String SESSION_COOKIE = "EMSSESSION";
    static final Charset WINDOWS_1252 = Charset.forName("windows-1252");
    /** BadgeState values of a failed check: unknown, no authorization, deactivated */
    static final Set<Integer> FAILED = Set.of(0, 2, 3);

    final JSONObject data;
    final SSLServerSocket serverSocket;
    final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Incidents recorded so far, in the order they came in. */
    public final List<JSONObject> incidents = new ArrayList<>();
    final SecureRandom random = new SecureRandom();

    public EmsStubServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/ems/ems-data.json")), StandardCharsets.UTF_8));
        char[] password = System.getProperty("ems.keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("ems.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "ems-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The base URL to type at sign-in. */
    public String url() {
        return "https://127.0.0.1:" + serverSocket.getLocalPort() + BASE;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread handler = new Thread(() -> handle(client), "ems-stub-request");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    void handle(Socket client) {
        try (Socket socket = client) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String target = requestLine[1];
            int question = target.indexOf('?');
            String path = question < 0 ? target : target.substring(0, question);
            Map<String, String> query = decode(question < 0 ? "" : target.substring(question + 1), StandardCharsets.ISO_8859_1);
            Reply reply = dispatch(requestLine[0], path, query, headers.get("cookie"), new String(body, WINDOWS_1252));
            write(socket.getOutputStream(), reply);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Reply dispatch(String method, String path, Map<String, String> query, String cookie, String body) throws JSONException {
        if (!path.startsWith(BASE))
            return new Reply(404, null, "");
        String call = method + " " + path.substring(BASE.length());
        if (call.equals("POST wss_anmeldung.asp"))
            return login(decode(body, WINDOWS_1252));
        if (!hasSession(cookie) && isKnownCall(call))
            return new Reply(403, null, error("Nicht angemeldet"));
        switch (call) {
            case "GET wss_stammdaten.asp":
                return ok(new JSONObject().put("Orte", data.getJSONArray("Orte")).put("Aktionen", data.getJSONArray("Aktionen")));
            case "GET wss_rotlicht.asp":
                return ok(new JSONObject().put("Ereignisse", redLight(Integer.parseInt(query.getOrDefault("OrtId", "-1")))));
            case "GET wss_perssuche.asp":
                return ok(new JSONObject().put("Personen", search(query.getOrDefault("Nachname", ""), query.getOrDefault("Firma", ""))));
            case "GET wss_person.asp":
                return personDetails(query.getOrDefault("PersonId", ""));
            case "GET wss_vorfaelle.asp":
                return ok(new JSONObject().put("Ereignisse", overview()));
            case "POST wss_vorfall.asp":
                return record(new JSONObject(body).getJSONObject("Vorfall"), true);
            case "POST wss_vorfallohne.asp":
                return record(new JSONObject(body).getJSONObject("Vorfall"), false);
            default:
                return new Reply(404, null, "");
        }
    }

    static boolean isKnownCall(String call) {
        return call.matches("GET wss_(stammdaten|rotlicht|perssuche|person|vorfaelle)\\.asp|POST wss_vorfall(ohne)?\\.asp");
    }

    Reply login(Map<String, String> form) throws JSONException {
        JSONArray accounts = data.getJSONArray("Konten");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("Kennung").equals(form.get("Kennung")) && account.getString("Passwort").equals(form.get("Passwort"))) {
                byte[] token = new byte[16];
                random.nextBytes(token);
                String session = new java.math.BigInteger(1, token).toString(16);
                sessions.add(session);
                JSONObject person = person(account.getString("PersonId"));
                JSONObject success = new JSONObject()
                        .put("PersonId", account.getString("PersonId"))
                        .put("EventName", data.getString("EventName"))
                        .put("Vorname", person.getString("Vorname"))
                        .put("Nachname", person.getString("Nachname"))
                        .put("Firma", person.getString("Firma"));
                return new Reply(200, SESSION_COOKIE + "=" + session + "; path=/", new JSONObject().put("Erfolg", success).toString());
            }
        }
        return new Reply(403, null, error("Kennung oder Passwort falsch"));
    }

    boolean hasSession(String cookieHeader) {
        if (cookieHeader == null)
            return false;
        for (String cookie : cookieHeader.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.contains(pair[1].replace("\"", "")))
                return true;
        }
        return false;
    }

    /** Failed checks of the location (all for -1) that no incident handles yet, oldest first. */
    JSONArray redLight(int locationId) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject check : checksOldestFirst()) {
            if (FAILED.contains(check.getInt("Status")) && (locationId == -1 || check.getInt("OrtId") == locationId)
                    && handlingIncident(check.getString("CheckId")).isEmpty()) {
                JSONObject person = person(check.getString("PersonId"));
                result.put(names(new JSONObject(), person)
                        .put("CheckId", check.getString("CheckId"))
                        .put("PersonId", check.getString("PersonId"))
                        .put("Zeitpunkt", check.getString("Zeitpunkt"))
                        .put("Status", check.getInt("Status")));
            }
        }
        return result;
    }

    /** Persons whose last name and company start with the given patterns ("%" any text, case ignored). */
    JSONArray search(String lastName, String company) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray persons = data.getJSONArray("Personen");
        for (int i = 0; i < persons.length(); i++) {
            JSONObject person = persons.getJSONObject(i);
            if (startsWith(person.getString("Nachname"), lastName) && startsWith(person.getString("Firma"), company))
                result.put(names(new JSONObject().put("PersonId", person.getString("PersonId")), person));
        }
        return result;
    }

    static boolean startsWith(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("%", -1)) {
            if (regex.length() > 0)
                regex.append(".*");
            regex.append(Pattern.quote(part));
        }
        return Pattern.compile(regex + ".*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL).matcher(value).matches();
    }

    Reply personDetails(String personId) throws JSONException {
        JSONObject person = person(personId);
        if (person == null)
            return new Reply(400, null, error("Person unbekannt"));
        JSONArray history = new JSONArray();
        for (JSONObject check : checksOldestFirst()) {
            if (check.getString("PersonId").equals(personId))
                history.put(new JSONObject()
                        .put("Zeitpunkt", check.getString("Zeitpunkt"))
                        .put("OrtName", locationName(check.getInt("OrtId")))
                        .put("AusweisId", check.getString("AusweisId"))
                        .put("Status", check.getInt("Status")));
        }
        JSONObject details = names(new JSONObject(), person)
                .put("Bemerkung", person.getString("Bemerkung"))
                .put("Tagesberechtigungen", person.getJSONArray("Tagesberechtigungen"))
                .put("Berechtigungen", person.getJSONArray("Berechtigungen"))
                .put("Historie", history);
        return ok(new JSONObject().put("Person", details));
    }

    /** Every failed check with the incident that handles it (or ""), and every incident without a check, oldest first. */
    JSONArray overview() throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject check : checksOldestFirst()) {
            if (FAILED.contains(check.getInt("Status")))
                rows.add(names(new JSONObject(), person(check.getString("PersonId")))
                        .put("PersonId", check.getString("PersonId"))
                        .put("OrtName", locationName(check.getInt("OrtId")))
                        .put("VorfallId", handlingIncident(check.getString("CheckId")))
                        .put("CheckId", check.getString("CheckId"))
                        .put("Zeitpunkt", check.getString("Zeitpunkt"))
                        .put("Status", check.getInt("Status")));
        }
        synchronized (incidents) {
            for (JSONObject incident : incidents) {
                if (incident.getString("CheckId").isEmpty())
                    rows.add(names(new JSONObject(), incident)
                            .put("PersonId", incident.getString("PersonId"))
                            .put("OrtName", locationName(incident.getInt("OrtId")))
                            .put("VorfallId", incident.getString("VorfallId"))
                            .put("CheckId", "")
                            .put("Zeitpunkt", incident.getString("Zeitpunkt"))
                            .put("Status", 0));
            }
        }
        rows.sort((a, b) -> a.optString("Zeitpunkt").compareTo(b.optString("Zeitpunkt")));
        return new JSONArray(rows);
    }

    /** Stores a posted incident under the next number; withPerson: wss_vorfall.asp, else wss_vorfallohne.asp. */
    Reply record(JSONObject posted, boolean withPerson) throws JSONException {
        JSONObject incident = new JSONObject()
                .put("AutorId", posted.getString("AutorId"))
                .put("Kommentar", posted.getString("Kommentar"))
                .put("Aktionen", posted.getJSONArray("Aktionen"))
                .put("Zeitpunkt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(new Date()));
        if (withPerson) {
            JSONObject person = person(posted.getString("PersonId"));
            if (person == null)
                return new Reply(400, null, error("Person unbekannt"));
            JSONObject check = check(posted.getString("CheckId"));
            names(incident, person).put("PersonId", posted.getString("PersonId"))
                    .put("CheckId", posted.getString("CheckId"))
                    .put("OrtId", check == null ? -1 : check.getInt("OrtId"));
        } else {
            incident.put("PersonId", "").put("CheckId", "").put("OrtId", posted.getInt("OrtId"))
                    .put("Vorname", posted.getString("Vorname"))
                    .put("Nachname", posted.getString("Nachname"))
                    .put("Firma", posted.getString("Firma"))
                    .put("Kontaktdaten", posted.getString("Kontaktdaten"));
        }
        synchronized (incidents) {
            incident.put("VorfallId", "V-" + (incidents.size() + 1));
            incidents.add(incident);
        }
        return ok(new JSONObject().put("Erfolg", new JSONObject().put("VorfallId", incident.getString("VorfallId"))));
    }

    String handlingIncident(String checkId) throws JSONException {
        synchronized (incidents) {
            for (JSONObject incident : incidents) {
                if (!checkId.isEmpty() && incident.getString("CheckId").equals(checkId))
                    return incident.getString("VorfallId");
            }
        }
        return "";
    }

    List<JSONObject> checksOldestFirst() throws JSONException {
        JSONArray checks = data.getJSONArray("Checks");
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < checks.length(); i++)
            result.add(checks.getJSONObject(i));
        result.sort((a, b) -> a.optString("Zeitpunkt").compareTo(b.optString("Zeitpunkt")));
        return result;
    }

    JSONObject check(String checkId) throws JSONException {
        for (JSONObject check : checksOldestFirst()) {
            if (check.getString("CheckId").equals(checkId))
                return check;
        }
        return null;
    }

    JSONObject person(String personId) throws JSONException {
        JSONArray persons = data.getJSONArray("Personen");
        for (int i = 0; i < persons.length(); i++) {
            if (persons.getJSONObject(i).getString("PersonId").equals(personId))
                return persons.getJSONObject(i);
        }
        return null;
    }

    String locationName(int locationId) throws JSONException {
        JSONArray locations = data.getJSONArray("Orte");
        for (int i = 0; i < locations.length(); i++) {
            if (locations.getJSONObject(i).getInt("OrtId") == locationId)
                return locations.getJSONObject(i).getString("OrtName");
        }
        return "";
    }

    static JSONObject names(JSONObject target, JSONObject person) throws JSONException {
        return target.put("Vorname", person.getString("Vorname")).put("Nachname", person.getString("Nachname")).put("Firma", person.getString("Firma"));
    }

    static Reply ok(JSONObject body) {
        return new Reply(200, null, body.toString());
    }

    static String error(String message) throws JSONException {
        return new JSONObject().put("Fehler", message).toString();
    }

    static Map<String, String> decode(String parameters, Charset charset) {
        Map<String, String> result = new HashMap<>();
        for (String pair : parameters.split("&")) {
            if (pair.isEmpty())
                continue;
            String[] keyValue = pair.split("=", 2);
            result.put(URLDecoder.decode(keyValue[0], charset), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], charset) : "");
        }
        return result;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r')
                line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    static void write(OutputStream out, Reply reply) throws IOException {
        byte[] body = reply.body.getBytes(StandardCharsets.ISO_8859_1);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " " + (reply.status == 200 ? "OK" : "Error") + "\r\n")
                .append("Content-Type: application/json; charset=ISO-8859-1\r\n")
                .append("Content-Length: ").append(body.length).append("\r\n")
                .append("Connection: close\r\n");
        if (reply.cookie != null)
            head.append("Set-Cookie: ").append(reply.cookie).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static class Reply {
        final int status;
        final String cookie;
        final String body;

        Reply(int status, String cookie, String body) {
            this.status = status;
            this.cookie = cookie;
            this.body = body;
        }
    }
}
