package com.meldavo.backend;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the app's servers, in-process on 127.0.0.1 (default port 18080, where the bundled
 * app configuration's server_url points): the events server (FIS) and the files it hands out, plus
 * the networking API (NetworkingBackend) and the news feed (NewsBackend).
 *
 * Events server, answering from stubs/backend/data:
 * <ul>
 * <li>GET /v1/apps/{api_key}/files/android_app_config: {"version","url"} of app_config/android_app_config
 * (the key is app_config/app.json's api_key, else 404)</li>
 * <li>GET /v1/events/{uuid}/files/android_event_bundle: {"url"} of the event's content package (the
 * event whose api_key is uuid in that app configuration and which has a folder events/{identifier})</li>
 * <li>POST /v1/events/{uuid}/files/check_status: {"event_file_info":[{"key","version"}]} answered with
 * [{"key","version","url"}] for each package the server has in a newer version (events/{id}/updates/{key}
 * over events/{id}/packages/{key})</li>
 * <li>GET /files/...: the archives, made at run time as tar.gz from the plain sources: the app
 * configuration (android_app_config/...), an event's content ({identifier}/android_.../...), one
 * package ({key}/...); and the plain files of data/{area}/files (documents, floor plans)</li>
 * </ul>
 * An event's packages are events/{id}/packages/android_* plus the android_* folders other areas keep
 * in data/{area}/ (e.g. map/android_maps). android_data gets database.sqlite, built with Android's
 * SQLite (so inside a Robolectric test) from every *.sql under data: files named *schema* first, the
 * rest by path.
 */
public class StandInBackend {

    public static final int DEFAULT_PORT = 18080;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final String baseUrl;
    private File database;

    private StandInBackend(HttpServer server, ExecutorService executor, File dataDir, int port) {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
        this.baseUrl = "http://localhost:" + port;
    }

    /** The sample data: system property meldavo.backend.data, else stubs/backend/data of the working directory. */
    public static File getDataDir() {
        String path = System.getProperty("meldavo.backend.data");
        if (path != null) {
            return new File(path);
        }
        File dir = new File("stubs/backend/data");
        if (!dir.isDirectory()) {
            dir = new File(System.getProperty("user.dir"), "stubs/backend/data");
        }
        return dir.getAbsoluteFile();
    }

    public static StandInBackend start(int port) {
        try {
            File dataDir = getDataDir();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService executor = Executors.newCachedThreadPool();
            server.setExecutor(executor);
            StandInBackend backend = new StandInBackend(server, executor, dataDir, port);
            server.createContext("/v1/", backend.apiHandler);
            server.createContext("/files/", backend.filesHandler);
            NetworkingBackend.register(server, dataDir);
            NewsBackend.register(server, dataDir);
            server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("The stand-in backend could not start on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ------------------------------------------------------------------ data

    private JSONObject readJson(File file) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    private File getAppConfigDir() {
        return new File(dataDir, "app_config/android_app_config");
    }

    private String getAppApiKey() throws Exception {
        return readJson(new File(dataDir, "app_config/app.json")).getString("api_key");
    }

    /** The identifier of the event with this uuid (api_key) whose content the server holds, or null. */
    private String getEventIdentifier(String uuid) throws Exception {
        JSONArray events = readJson(new File(getAppConfigDir(), "config.json")).getJSONObject("config").getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (uuid.equals(event.getString("api_key"))) {
                String identifier = event.getString("identifier");
                return new File(dataDir, "events/" + identifier).isDirectory() ? identifier : null;
            }
        }
        return null;
    }

    /** The event's packages as handed out with its content: name to folder. */
    private Map<String, File> getPackages(String identifier) {
        Map<String, File> packages = new LinkedHashMap<String, File>();
        File[] own = new File(dataDir, "events/" + identifier + "/packages").listFiles();
        if (own != null) {
            Arrays.sort(own);
            for (File dir : own) {
                if (dir.isDirectory()) {
                    packages.put(dir.getName(), dir);
                }
            }
        }
        File[] areas = dataDir.listFiles();
        if (areas != null) {
            Arrays.sort(areas);
            for (File area : areas) {
                File[] dirs = area.listFiles();
                if (dirs == null || area.getName().equals("events") || area.getName().equals("app_config")) {
                    continue;
                }
                for (File dir : dirs) {
                    if (dir.isDirectory() && dir.getName().startsWith("android_") && !packages.containsKey(dir.getName())) {
                        packages.put(dir.getName(), dir);
                    }
                }
            }
        }
        return packages;
    }

    /** The newest folder of a package: the update if the server has one, else the delivered one. */
    private File getNewestPackage(String identifier, String key) {
        File update = new File(dataDir, "events/" + identifier + "/updates/" + key);
        if (new File(update, "config.json").isFile()) {
            return update;
        }
        return getPackages(identifier).get(key);
    }

    private int getVersion(File packageDir) throws IOException {
        File config = new File(packageDir, "config.json");
        return config.isFile() ? readJson(config).optInt("version", 0) : 0;
    }

    /** database.sqlite of android_data, built once from the SQL sources. */
    private synchronized File getDatabase() throws IOException {
        if (database != null && database.isFile()) {
            return database;
        }
        List<File> sqlFiles = new ArrayList<File>();
        collectSqlFiles(dataDir, sqlFiles);
        final String root = dataDir.getPath();
        Collections.sort(sqlFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                boolean aSchema = a.getName().toLowerCase().contains("schema");
                boolean bSchema = b.getName().toLowerCase().contains("schema");
                if (aSchema != bSchema) {
                    return aSchema ? -1 : 1;
                }
                return a.getPath().substring(root.length()).compareTo(b.getPath().substring(root.length()));
            }
        });
        File file = File.createTempFile("standin-database", ".sqlite");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            // PRAGMAs first and outside the transaction (some may not run inside one)
            for (boolean pragmas : new boolean[] {true, false}) {
                if (!pragmas) {
                    db.beginTransaction();
                }
                for (File sqlFile : sqlFiles) {
                    String sql = new String(Files.readAllBytes(sqlFile.toPath()), StandardCharsets.UTF_8);
                    for (String statement : splitStatements(sql)) {
                        if (statement.toUpperCase().startsWith("PRAGMA") != pragmas) {
                            continue;
                        }
                        try {
                            db.execSQL(statement);
                        } catch (RuntimeException e) {
                            throw new IOException(sqlFile + ": " + e.getMessage() + "\n" + statement, e);
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
        }
        database = file;
        return file;
    }

    private static void collectSqlFiles(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectSqlFiles(file, out);
            } else if (file.getName().endsWith(".sql")) {
                out.add(file);
            }
        }
    }

    /** The statements of a script: split at ';' outside quotes and comments; trigger bodies kept whole. */
    static List<String> splitStatements(String sql) {
        List<String> statements = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean inQuote = false;
        int depth = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (!inQuote && c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                while (i < sql.length() && sql.charAt(i) != '\n') {
                    i++;
                }
                current.append('\n');
                continue;
            }
            if (!inQuote && c == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? sql.length() : end + 1;
                continue;
            }
            if (c == '\'') {
                inQuote = !inQuote;
            }
            if (!inQuote && Character.isLetter(c) && (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)))) {
                if ((sql.regionMatches(true, i, "BEGIN", 0, 5) && isWordEnd(sql, i + 5) && !isTransactionBegin(sql, i + 5))
                        || (sql.regionMatches(true, i, "CASE", 0, 4) && isWordEnd(sql, i + 4))) {
                    depth++;
                } else if (sql.regionMatches(true, i, "END", 0, 3) && isWordEnd(sql, i + 3) && depth > 0) {
                    depth--;
                }
            }
            if (c == ';' && !inQuote && depth == 0) {
                String statement = current.toString().trim();
                if (statement.length() > 0 && !isTransactionControl(statement)) {
                    statements.add(statement);
                }
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        String rest = current.toString().trim();
        if (rest.length() > 0 && !isTransactionControl(rest)) {
            statements.add(rest);
        }
        return statements;
    }

    /** BEGIN [DEFERRED|IMMEDIATE|EXCLUSIVE] [TRANSACTION] ; as opposed to a trigger body's BEGIN */
    private static boolean isTransactionBegin(String sql, int from) {
        String next = sql.substring(from).trim().toUpperCase();
        return next.length() == 0 || next.startsWith(";") || next.startsWith("TRANSACTION") || next.startsWith("DEFERRED")
                || next.startsWith("IMMEDIATE") || next.startsWith("EXCLUSIVE");
    }

    /** The scripts' own transaction statements: the database is built in one transaction anyway. */
    private static boolean isTransactionControl(String statement) {
        String s = statement.toUpperCase().replaceAll("\\s+", " ");
        return s.startsWith("BEGIN") && isTransactionBegin(s, 5) || s.equals("COMMIT") || s.startsWith("COMMIT ")
                || s.equals("END") || s.startsWith("END TRANSACTION");
    }

    private static boolean isWordEnd(String s, int i) {
        return i >= s.length() || !Character.isLetterOrDigit(s.charAt(i));
    }

    // ------------------------------------------------------------------ archives

    private static class TarBuilder {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final TarArchiveOutputStream tar;

        TarBuilder() throws IOException {
            tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes));
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
        }

        void addDirectory(File dir, String name) throws IOException {
            TarArchiveEntry entry = new TarArchiveEntry(name + "/");
            tar.putArchiveEntry(entry);
            tar.closeArchiveEntry();
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    addDirectory(file, name + "/" + file.getName());
                } else {
                    addFile(file, name + "/" + file.getName());
                }
            }
        }

        void addFile(File file, String name) throws IOException {
            TarArchiveEntry entry = new TarArchiveEntry(file, name);
            tar.putArchiveEntry(entry);
            Files.copy(file.toPath(), tar);
            tar.closeArchiveEntry();
        }

        byte[] finish() throws IOException {
            tar.finish();
            tar.close();
            return bytes.toByteArray();
        }
    }

    private void addPackage(TarBuilder tar, String key, File dir, String name) throws IOException {
        tar.addDirectory(dir, name);
        if (key.equals("android_data") && !new File(dir, "database.sqlite").exists()) {
            tar.addFile(getDatabase(), name + "/database.sqlite");
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static void sendJson(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, null, new byte[0]);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isPlainName(String name) {
        return name.length() > 0 && !name.contains("/") && !name.contains("\\") && !name.startsWith(".");
    }

    /** /v1/apps/{key}/files/android_app_config, /v1/events/{uuid}/files/android_event_bundle | check_status */
    private final HttpHandler apiHandler = new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String[] path = exchange.getRequestURI().getPath().split("/");
                String method = exchange.getRequestMethod();
                // "", "v1", "apps"|"events", id, "files", name
                if (path.length != 6 || !path[4].equals("files")) {
                    sendNotFound(exchange);
                } else if (path[2].equals("apps") && path[5].equals("android_app_config") && method.equals("GET")) {
                    if (!path[3].equals(getAppApiKey())) {
                        sendNotFound(exchange);
                        return;
                    }
                    JSONObject answer = new JSONObject();
                    answer.put("version", getVersion(getAppConfigDir()));
                    answer.put("url", baseUrl + "/files/apps/" + path[3] + "/android_app_config.tar.gz");
                    sendJson(exchange, answer);
                } else if (path[2].equals("events")) {
                    String identifier = getEventIdentifier(path[3]);
                    if (identifier == null) {
                        sendNotFound(exchange);
                    } else if (path[5].equals("android_event_bundle") && method.equals("GET")) {
                        JSONObject answer = new JSONObject();
                        answer.put("url", baseUrl + "/files/events/" + path[3] + "/" + identifier + ".tar.gz");
                        sendJson(exchange, answer);
                    } else if (path[5].equals("check_status") && method.equals("POST")) {
                        sendJson(exchange, checkStatus(path[3], identifier, new JSONObject(readBody(exchange))));
                    } else {
                        sendNotFound(exchange);
                    }
                } else {
                    sendNotFound(exchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        }
    };

    private JSONArray checkStatus(String uuid, String identifier, JSONObject request) throws Exception {
        JSONArray updates = new JSONArray();
        JSONArray fileInfo = request.optJSONArray("event_file_info");
        if (fileInfo == null) {
            return updates;
        }
        for (int i = 0; i < fileInfo.length(); i++) {
            JSONObject info = fileInfo.getJSONObject(i);
            String key = info.getString("key");
            int deviceVersion = Integer.parseInt(info.optString("version", "0"));
            File newest = isPlainName(key) ? getNewestPackage(identifier, key) : null;
            if (newest != null && getVersion(newest) > deviceVersion) {
                JSONObject update = new JSONObject();
                update.put("key", key);
                update.put("version", getVersion(newest));
                update.put("url", baseUrl + "/files/events/" + uuid + "/packages/" + key + ".tar.gz");
                updates.put(update);
            }
        }
        return updates;
    }

    /**
     * A plain file other areas keep for download: /files/{folder}/{name} is data/{area}/files/{folder}/{name},
     * or data/{area}/files/{name} when {folder} starts with the area's name (/files/maps/x: data/map/files/x).
     */
    private File findFile(String[] path) {
        for (int i = 2; i < path.length; i++) {
            if (!isPlainName(path[i])) {
                return null;
            }
        }
        StringBuilder rest = new StringBuilder();
        for (int i = 3; i < path.length; i++) {
            rest.append('/').append(path[i]);
        }
        File[] areas = dataDir.listFiles();
        if (areas == null) {
            return null;
        }
        Arrays.sort(areas);
        for (File area : areas) {
            File file = new File(area, "files/" + path[2] + rest);
            if (file.isFile()) {
                return file;
            }
            file = new File(area, "files" + rest);
            if (path[2].startsWith(area.getName()) && file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * /files/apps/{key}/android_app_config.tar.gz, /files/events/{uuid}/{identifier}.tar.gz,
     * /files/events/{uuid}/packages/{key}.tar.gz, /files/{folder}/{name}
     */
    private final HttpHandler filesHandler = new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String[] path = exchange.getRequestURI().getPath().split("/");
                if (!exchange.getRequestMethod().equals("GET") || path.length < 4) {
                    sendNotFound(exchange);
                } else if (path[2].equals("apps") && path.length == 5 && path[3].equals(getAppApiKey())
                        && path[4].equals("android_app_config.tar.gz")) {
                    TarBuilder tar = new TarBuilder();
                    tar.addDirectory(getAppConfigDir(), "android_app_config");
                    send(exchange, 200, "application/gzip", tar.finish());
                } else if (path[2].equals("events") && path.length == 5 && path[4].endsWith(".tar.gz")) {
                    String identifier = getEventIdentifier(path[3]);
                    if (identifier == null || !path[4].equals(identifier + ".tar.gz")) {
                        sendNotFound(exchange);
                        return;
                    }
                    TarBuilder tar = new TarBuilder();
                    for (Map.Entry<String, File> entry : getPackages(identifier).entrySet()) {
                        addPackage(tar, entry.getKey(), entry.getValue(), identifier + "/" + entry.getKey());
                    }
                    send(exchange, 200, "application/gzip", tar.finish());
                } else if (path[2].equals("events") && path.length == 6 && path[4].equals("packages") && path[5].endsWith(".tar.gz")) {
                    String identifier = getEventIdentifier(path[3]);
                    String key = path[5].substring(0, path[5].length() - ".tar.gz".length());
                    File dir = identifier != null && isPlainName(key) ? getNewestPackage(identifier, key) : null;
                    if (dir == null) {
                        sendNotFound(exchange);
                        return;
                    }
                    TarBuilder tar = new TarBuilder();
                    addPackage(tar, key, dir, key);
                    send(exchange, 200, "application/gzip", tar.finish());
                } else if (findFile(path) != null) {
                    File file = findFile(path);
                    String name = file.getName();
                    send(exchange, 200, name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png"
                            : "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    sendNotFound(exchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        }
    };
}
