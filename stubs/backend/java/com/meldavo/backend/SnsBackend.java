package com.meldavo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for Amazon SNS (the push registration of AmazonPushNotificationService), in-process
 * over HTTPS on 127.0.0.1 (default port 18443), since the SNS client always speaks HTTPS. The
 * real SDK reaches it through settings only: start() writes a regions file that points the SNS
 * endpoint of every usual region at localhost:port and names it in the system property
 * com.amazonaws.regions.RegionUtils.fileOverride (read once, when the SDK first looks up a
 * region, so start this before the app starts), and makes this JVM's HTTPS connections trust its
 * own certificate (made with the JDK's keytool) besides the usual ones.
 *
 * It keeps platform endpoints, topics and subscriptions in memory and answers the SNS query
 * actions the app sends: CreatePlatformEndpoint (one endpoint per token; the same token gives
 * the same endpoint back), GetEndpointAttributes (NotFound for an unknown endpoint),
 * SetEndpointAttributes, CreateTopic, Subscribe. Credentials and signatures are not checked.
 */
public class SnsBackend implements HttpHandler {

    public static final int DEFAULT_PORT = 18443;
    private static final String PASSWORD = "stand-in";
    private static final Pattern CREDENTIAL_SCOPE = Pattern.compile("Credential=[^/]*/[^/]*/([^/]*)/sns/");
    private static final String[] REGIONS = {"us-east-1", "us-west-1", "us-west-2", "eu-west-1",
            "eu-central-1", "ap-northeast-1", "ap-southeast-1", "ap-southeast-2", "sa-east-1"};

    private final HttpsServer server;
    private final Map<String, Map<String, String>> endpoints = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, String> subscriptions = new LinkedHashMap<String, String>();

    private SnsBackend(HttpsServer server) {
        this.server = server;
    }

    public static SnsBackend start(int port) {
        try {
            File dir = Files.createTempDirectory("sns-stand-in").toFile();
            File keyStoreFile = new File(dir, "sns.p12");
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "sns", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(keyStoreFile);
            try {
                keyStore.load(in, PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, PASSWORD.toCharArray());
            SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(keyManagers.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            SnsBackend backend = new SnsBackend(server);
            server.createContext("/", backend);
            server.start();

            trustOwnCertificate((X509Certificate) keyStore.getCertificate("sns"));
            File regions = new File(dir, "regions.xml");
            writeRegions(regions, port);
            System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException("The SNS stand-in could not start on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The endpoints registered so far: endpoint ARN to its attributes (Token, Enabled, CustomUserData). */
    public synchronized Map<String, Map<String, String>> getEndpoints() {
        return new LinkedHashMap<String, Map<String, String>>(endpoints);
    }

    /** The subscriptions made so far: subscription ARN to "topic ARN endpoint ARN". */
    public synchronized Map<String, String> getSubscriptions() {
        return new LinkedHashMap<String, String>(subscriptions);
    }

    private static void trustOwnCertificate(final X509Certificate own) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        final X509TrustManager usual = (X509TrustManager) factory.getTrustManagers()[0];
        X509TrustManager both = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                usual.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!chain[0].equals(own)) {
                    usual.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return usual.getAcceptedIssuers();
            }
        };
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, new TrustManager[] {both}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    private static void writeRegions(File file, int port) throws IOException {
        PrintWriter out = new PrintWriter(file, "UTF-8");
        try {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<XmlResponse><Regions>");
            for (String region : REGIONS) {
                out.println("<Region><Name>" + region + "</Name><Endpoint><ServiceName>sns</ServiceName>"
                        + "<Http>false</Http><Https>true</Https><Hostname>localhost:" + port + "</Hostname>"
                        + "</Endpoint></Region>");
            }
            out.println("</Regions></XmlResponse>");
        } finally {
            out.close();
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                params.putAll(parse(query));
            }
            String action = params.get("Action");
            String authorization = ex.getRequestHeaders().getFirst("Authorization");
            Matcher scope = authorization == null ? null : CREDENTIAL_SCOPE.matcher(authorization);
            String region = scope != null && scope.find() ? scope.group(1) : "us-east-1";
            String result;
            synchronized (this) {
                result = answer(action, params, region);
            }
            if (result == null) {
                send(ex, 404, "<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error><Type>Sender</Type>"
                        + "<Code>NotFound</Code><Message>Endpoint does not exist</Message></Error>"
                        + "<RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
            } else {
                send(ex, 200, "<" + action + "Response xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\">" + result
                        + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></"
                        + action + "Response>");
            }
        } finally {
            ex.close();
        }
    }

    /** The result element of an action, or null for an unknown endpoint. */
    private String answer(String action, Map<String, String> params, String region) {
        // A token that is already registered gets its existing ARN back even when CustomUserData
        // differs, and any Attributes parameters are ignored; Amazon SNS accepts Attributes and
        // fails the call with InvalidParameter when a token exists with different attributes.
        if ("CreatePlatformEndpoint".equals(action)) {
            String token = params.get("Token");
            String arn = null;
            for (Map.Entry<String, Map<String, String>> entry : endpoints.entrySet()) {
                if (token.equals(entry.getValue().get("Token"))) {
                    arn = entry.getKey();
                }
            }
            if (arn == null) {
                String application = params.get("PlatformApplicationArn");
                arn = application.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
                Map<String, String> attributes = new LinkedHashMap<String, String>();
                attributes.put("Token", token);
                attributes.put("Enabled", "true");
                if (params.containsKey("CustomUserData")) {
                    attributes.put("CustomUserData", params.get("CustomUserData"));
                }
                endpoints.put(arn, attributes);
            }
            return "<CreatePlatformEndpointResult><EndpointArn>" + arn + "</EndpointArn></CreatePlatformEndpointResult>";
        }
        if ("GetEndpointAttributes".equals(action)) {
            Map<String, String> attributes = endpoints.get(params.get("EndpointArn"));
            if (attributes == null) {
                return null;
            }
            StringBuilder entries = new StringBuilder();
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                entries.append("<entry><key>").append(entry.getKey()).append("</key><value>")
                        .append(entry.getValue()).append("</value></entry>");
            }
            return "<GetEndpointAttributesResult><Attributes>" + entries + "</Attributes></GetEndpointAttributesResult>";
        }
        if ("SetEndpointAttributes".equals(action)) {
            Map<String, String> attributes = endpoints.get(params.get("EndpointArn"));
            if (attributes == null) {
                return null;
            }
            for (int i = 1; params.containsKey("Attributes.entry." + i + ".key"); i++) {
                attributes.put(params.get("Attributes.entry." + i + ".key"), params.get("Attributes.entry." + i + ".value"));
            }
            return "";
        }
        // No topic is stored, and the ARN carries a fixed account field instead of the caller's
        // account ID that Amazon SNS uses.
        if ("CreateTopic".equals(action)) {
            return "<CreateTopicResult><TopicArn>arn:aws:sns:" + region + ":000000000000:" + params.get("Name")
                    + "</TopicArn></CreateTopicResult>";
        }
        // Any TopicArn is accepted and Protocol is ignored, since topics are not kept; Amazon SNS
        // answers NotFound for a topic that does not exist.
        if ("Subscribe".equals(action)) {
            String arn = params.get("TopicArn") + ":" + UUID.randomUUID();
            subscriptions.put(arn, params.get("TopicArn") + " " + params.get("Endpoint"));
            return "<SubscribeResult><SubscriptionArn>" + arn + "</SubscriptionArn></SubscribeResult>";
        }
        // An unknown or missing Action gets an empty 200 result here, while Amazon SNS rejects it
        // with an InvalidAction error.
        return "";
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
