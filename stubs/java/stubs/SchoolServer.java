/*
 * Answers the app's HTTP calls from school.json, routing by path suffix; https is served only
 * under /files/. Login issues a random key per teacher, held in memory, and every other
 * web-service page needs that key and the teacher's id. Those pages then give time values, rows
 * newer than the posted ID, or recorded uploads. Rows are filtered to the teacher's branches, and
 * file links are rewritten to the https address.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the school's servers, on 127.0.0.1: the web service (webservice.asp?page=NAME),
 * the tag-names service (tagnames.asp), the SMS gateway (vmsalert.asp), the portal login page
 * (login.asp) and, over https as the app fetches them, the files that the data rows name
 * (files/NAME; see {@link StubCertificate}). It answers from the school's
 * data in stubs/data/school.json and keeps what the app sends: logins, SMS, uploads and logs. The
 * file server that SendImage talks to is {@link FileServer}, started beside it.
 */
public class SchoolServer {
    public final FileServer fileServer;
    public final Map<String, List<String>> smsByNumber = new ConcurrentHashMap<>();
    public final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<>());
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> authKeys = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final HttpsServer https;
    private final JSONObject data;
    private final File filesDir;
    private final SecureRandom random = new SecureRandom();
    private static final String[] TAG_COLUMNS = {"TAGNAME", "TAGTYPE", "TAGVALUE", "TAGTEMPLATE", "NOTFOUNDMESSAGE", "TAGDESCRIPTION",
            "LASTMODIFIED", "USERRIGHTS", "ADDTABLE", "NOOFROWS", "NOOFCOLS", "TDCOLOR2", "TDCOLOR1", "DYQUERY", "METATAGS", "PAGETITLE", "CATEGORIES"};

    public SchoolServer(File dataDir) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "school.json").toPath()), StandardCharsets.UTF_8));
        filesDir = new File(dataDir, "files");
        fileServer = new FileServer(Files.createTempDirectory("received").toFile());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(StubCertificate.context()));
        https.createContext("/files/", this::handle);
        https.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String filesUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/files/";
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        fileServer.stop();
    }

    /** Logs a teacher in as the login page would; the answer carries the key it issued. */
    public String login(String mobile) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("mobileno", mobile);
        return webService("ws_teacher_login", params);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().toLowerCase();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (path.startsWith("/files/")) {
                File file = new File(filesDir, new File(path).getName());
                if (!file.isFile()) {
                    send(exchange, 404, "text/plain", "not found".getBytes());
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            } else if (path.endsWith("/webservice.asp")) {
                send(exchange, 200, "application/json", webService(params.getOrDefault("page", ""), params).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/tagnames.asp")) {
                send(exchange, 200, "application/json", rows(tags(), "TAGID", params).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/vmsalert.asp")) {
                smsByNumber.computeIfAbsent(params.getOrDefault("number", ""), k -> Collections.synchronizedList(new ArrayList<>())).add(params.getOrDefault("message", ""));
                send(exchange, 200, "text/plain", "SENT".getBytes());
            } else if (path.endsWith("/login.asp")) {
                send(exchange, 200, "text/html", portalPage(params).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception ex) {
            send(exchange, 500, "text/plain", ex.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    String webService(String page, Map<String, String> params) throws Exception {
        if (page.equalsIgnoreCase("ws_teacher_login")) {
            JSONObject teacher = teacherBy("MOBILE", params.containsKey("mobileno") ? params.get("mobileno") : params.get("USERNAME"));
            if (teacher == null) {
                return new JSONObject().put("result", "failure").put("message", "mobile number not registered").toString();
            }
            String key = newKey();
            authKeys.put(teacher.getString("USERID"), key);
            return new JSONObject().put("result", "success").put("AUTHKEY", key)
                    .put("USERID", teacher.getString("USERID")).put("NAME", teacher.getString("NAME"))
                    .put("USERNAME", teacher.getString("MOBILE")).put("BRANCHID", teacher.getString("BRANCHID"))
                    .put("EMAILADDRESS", teacher.getString("EMAILADDRESS")).put("CLASSID", teacher.getString("CLASSID"))
                    .put("SERVERADDRESS", "127.0.0.1").put("PORT", String.valueOf(fileServer.port()))
                    .put("BRANCHHEAD", branchHead(teacher, teacher.getString("BRANCHID")))
                    .put("LASTSYNCTIME", String.valueOf(System.currentTimeMillis())).toString();
        }
        JSONObject teacher = teacherBy("USERID", params.getOrDefault("TEACHERID", params.get("ID")));
        String key = params.containsKey("AUTHKEY") ? params.get("AUTHKEY") : params.get("KEY");
        if (teacher == null || key == null || !key.equals(authKeys.get(teacher.getString("USERID")))) {
            return new JSONObject().put("result", "failure").put("message", "authentication failed").toString();
        }
        if (page.equalsIgnoreCase("ws_app_logdata")) {
            logs.add(params.getOrDefault("LOG", ""));
            return new JSONObject().put("result", "success").toString();
        }
        JSONObject downloads = data.getJSONObject("downloads");
        if (page.equalsIgnoreCase("WS_APKTeacher_MasterTimeValues")) {
            JSONObject answer = new JSONObject().put("result", "success").put("TAGNAMES", String.valueOf(tags().length())).put("GROUPMASTER", "0");
            JSONObject master = data.getJSONObject("mastertables");
            for (Iterator<String> it = master.keys(); it.hasNext(); ) {
                String table = it.next();
                JSONObject download = downloads.getJSONObject(master.getString(table));
                long newest = 0;
                for (JSONObject row : visible(download.getJSONArray("rows"), teacher)) {
                    newest = Math.max(newest, Long.parseLong(row.getString(download.getString("time"))));
                }
                answer.put(table, String.valueOf(newest));
            }
            return answer.toString();
        }
        for (Iterator<String> it = downloads.keys(); it.hasNext(); ) {
            String name = it.next();
            if (name.equalsIgnoreCase(page)) {
                JSONObject download = downloads.getJSONObject(name);
                JSONArray rows = new JSONArray();
                for (JSONObject row : visible(download.getJSONArray("rows"), teacher)) {
                    if (row.has("BRANCHHEAD")) {
                        row.put("BRANCHHEAD", branchHead(teacher, row.getString("BRANCHID")));
                    }
                    rows.put(row);
                }
                return rows(rows, download.getString("time"), params);
            }
        }
        if (isUploadPage(page)) {
            Map<String, String> upload = new HashMap<>(params);
            upload.put("PAGE", page);
            uploads.add(upload);
            return new JSONObject().put("result", "success").put("ID", params.getOrDefault("ID", "")).put("SERVERID", String.valueOf(uploads.size())).toString();
        }
        return new JSONObject().put("result", "failure").put("message", "unknown page " + page).toString();
    }

    private boolean isUploadPage(String page) throws Exception {
        JSONArray sync = data.getJSONObject("downloads").getJSONObject("WS_ApkTeacher_AppMasterSync").getJSONArray("rows");
        for (int i = 0; i < sync.length(); i++) {
            if (!page.isEmpty() && page.equalsIgnoreCase(sync.getJSONObject(i).optString("UploadWebServiceName"))) {
                return true;
            }
        }
        return false;
    }

    // the rows whose time value is above the posted ID, with file links made absolute
    private String rows(JSONArray all, String timeKey, Map<String, String> params) throws Exception {
        long after = 0;
        try {
            after = Long.parseLong(params.getOrDefault("ID", "0").trim());
        } catch (NumberFormatException ignored) {
        }
        JSONArray rows = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = new JSONObject(all.getJSONObject(i).toString());
            if (Long.parseLong(row.getString(timeKey)) > after) {
                for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (row.getString(key).startsWith("/files/")) {
                        row.put(key, filesUrl() + row.getString(key).substring(7));
                    }
                }
                rows.put(row);
            }
        }
        return new JSONObject().put("result", "success").put("data", rows).toString();
    }

    // rows of the teacher's branches, and rows that belong to no branch
    private List<JSONObject> visible(JSONArray rows, JSONObject teacher) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = new JSONObject(rows.getJSONObject(i).toString());
            if (!row.has("BRANCHID") || row.getString("BRANCHID").equals("0") || listed(teacher.getJSONArray("BRANCHES"), row.getString("BRANCHID"))) {
                list.add(row);
            }
        }
        return list;
    }

    // "2" where the teacher heads the branch, else "1"
    private static String branchHead(JSONObject teacher, String branchId) throws Exception {
        return listed(teacher.getJSONArray("HEADOF"), branchId) ? "2" : "1";
    }

    private static boolean listed(JSONArray ids, String id) throws Exception {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(id)) {
                return true;
            }
        }
        return false;
    }

    // the tag pages, numbered in the order the data lists them, with every column the app stores
    private JSONArray tags() throws Exception {
        JSONArray tags = data.getJSONArray("tags");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject row = new JSONObject(tags.getJSONObject(i).toString()).put("TAGID", String.valueOf(i + 1)).put("UNIQUENO", String.valueOf(i + 1));
            for (String column : TAG_COLUMNS) {
                if (!row.has(column)) {
                    row.put(column, "");
                }
            }
            rows.put(row);
        }
        return rows;
    }

    private JSONObject teacherBy(String key, String value) throws Exception {
        JSONArray teachers = data.getJSONArray("teachers");
        for (int i = 0; i < teachers.length(); i++) {
            if (teachers.getJSONObject(i).getString(key).equals(value)) {
                return teachers.getJSONObject(i);
            }
        }
        return null;
    }

    private String newKey() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 23; i++) {
            key.append(letters.charAt(random.nextInt(letters.length())));
        }
        return key.toString();
    }

    private String portalPage(Map<String, String> params) throws Exception {
        JSONObject teacher = teacherBy("MOBILE", params.getOrDefault("username", "").trim());
        String key = params.getOrDefault("key", "").trim();
        if (teacher == null || !key.equals(authKeys.get(teacher.getString("USERID")))) {
            return "<html><body><h3>Login failed</h3></body></html>";
        }
        return "<html><body><h3>Welcome " + teacher.getString("NAME") + "</h3>"
                + "<form><input type='file' name='photo' accept='image/*' multiple></form>"
                + "<a href='" + filesUrl() + "circular.txt'>Circular</a> "
                + "<a href='mailto:" + teacher.getString("EMAILADDRESS") + "'>Mail</a> "
                + "<a href='tel:" + teacher.getString("MOBILE") + "'>Call</a></body></html>";
    }

    private static Map<String, String> parse(String form) throws Exception {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
