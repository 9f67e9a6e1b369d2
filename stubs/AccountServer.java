// A stand-in for the maker's account servers (register, login, SNS login, user info, avatar,
// online time, error reports), which can't be had here. Run it as `java stubs/AccountServer.java`
// from the project's root: HTTP on port 80, HTTPS on 443 with the key in stubs/accounts.p12.
// Accounts live in memory while it runs; stubs/hosts points the servers' names at this machine.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccountServer {
    static final String AES_KEY = "AES_KEY_16_BYTES";
    static final String KEY_STORE = "stubs/accounts.p12";
    static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    static final int INTERVAL_MINUTES = 1;
    static final String FRAME = "ENC:1\r\n\r\n";

    static class Account {
        String uid, password, region, nickname;
        String avatarUrl = "", key = "", updateTime = now();
        int onlineMinutes = 0;
    }

    static final Map<String, Account> byUid = new HashMap<>();
    static final Map<String, Account> byEmail = new HashMap<>();
    static final Map<String, Account> bySns = new HashMap<>();
    static final Map<String, byte[]> avatars = new HashMap<>();
    static final List<Map<String, String>> reports = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();
    static int nextUid = 1000, nextAvatar = 1;

    public static void main(String[] args) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            store.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, KEY_STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", AccountServer::handle);
            server.start();
        }
        System.out.println("AccountServer: listening on ports 80 and 443");
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            String path = ex.getRequestURI().getPath();
            String region = host.contains("cn") ? "cn" : "com";
            byte[] avatar = avatars.get(path);
            if (avatar != null) {
                reply(ex, avatar);
                return;
            }
            switch (path) {
                case "/register" -> reply(ex, register(form(body), region));
                case "/login2" -> replyFramed(ex, login(json(unframe(body)), false, region));
                case "/v1/sns/login" -> replyFramed(ex, login(json(unframe(data(body))), true, region));
                case "/mx3/query" -> replyFramed(ex, query(json(unframe(data(body)))));
                case "/uploadavatar" -> reply(ex, upload(form(body)));
                case "/modify" -> reply(ex, modify(form(body)));
                case "/set" -> reply(ex, onlineTime(json(new String(body, StandardCharsets.UTF_8))));
                case "/bugcollect/bugreport.php" -> reply(ex, bugReport(ex.getRequestMethod(), form(body)));
                default -> ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    static String register(Map<String, String> f, String region) {
        String email = f.get("email"), password = f.get("password");
        if (empty(email) || empty(password)) {
            return obj("code", 1, "msg", "params_error");
        }
        if (byEmail.containsKey(email)) {
            return obj("code", 1, "msg", "email_exist");
        }
        Account a = newAccount(region, email.substring(0, Math.max(0, email.indexOf('@'))));
        a.password = password;
        byEmail.put(email, a);
        return obj("code", 0, "msg", "ok");
    }

    static String login(Map<String, String> j, boolean sns, String region) throws Exception {
        Account a;
        if (sns) {
            String id = j.get("sns_id");
            if (empty(id) || empty(j.get("sns_key"))) {
                return obj("result", "7");
            }
            // The social network that would vouch for sns_key can't be had: any key is taken.
            String snsKey = j.get("sns_type") + ":" + id;
            a = bySns.get(snsKey);
            if (a == null) {
                a = newAccount(region, id);
                bySns.put(snsKey, a);
            }
        } else {
            a = byEmail.get(j.get("account"));
            if (a == null) {
                return obj("result", "103");
            }
            if (!sha256(a.password).equals(j.get("password"))) {
                return obj("result", "102");
            }
        }
        a.key = token();
        return obj("result", "1", "key", a.key, "user_id", a.uid, "region_domain", a.region, "maxauth", token());
    }

    static String query(Map<String, String> j) {
        Account a = session(j.get("user_id"), j.get("key"));
        if (a == null) {
            return obj("result", "102");
        }
        return obj("Nickname", a.nickname, "UpdateTime", a.updateTime, "AvatarURL", a.avatarUrl,
                "Point", "0", "Grade", "0", "OnlineTime", String.valueOf(a.onlineMinutes));
    }

    static String upload(Map<String, String> f) throws Exception {
        Account a = avatarSession(f);
        String uri = String.valueOf(f.get("avatar_file"));
        Matcher m = Pattern.compile("data:image/(png|jpeg);base64,(.*)", Pattern.DOTALL).matcher(uri);
        if (a == null || !m.matches()) {
            return obj("code", "1", "msg", a == null ? "key_error" : "avatar_error");
        }
        String path = "/avatar/" + a.uid + "-" + nextAvatar++ + (m.group(1).equals("png") ? ".png" : ".jpg");
        avatars.put(path, Base64.getMimeDecoder().decode(m.group(2)));
        return obj("avatar_link", "http://profile-api.user.vendor-" + a.region + ".example" + path);
    }

    static String modify(Map<String, String> f) throws Exception {
        Account a = avatarSession(f);
        if (a == null || empty(f.get("avatar_link"))) {
            return obj("code", "1");
        }
        a.avatarUrl = f.get("avatar_link");
        a.updateTime = now();
        return obj("code", "0");
    }

    static String onlineTime(Map<String, String> j) {
        Account a = session(j.get("user_id"), j.get("key"));
        if (a == null) {
            return obj("user_id", j.get("user_id"), "result", "102");
        }
        a.onlineMinutes += INTERVAL_MINUTES;
        return obj("user_id", a.uid, "result", "1", "time_interval", String.valueOf(INTERVAL_MINUTES));
    }

    static String bugReport(String method, Map<String, String> f) {
        if (method.equals("POST")) {
            reports.add(f);
            System.out.println("AccountServer: report " + f);
            return "ok";
        }
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, String> r : reports) {
            List<Object> kv = new ArrayList<>();
            r.forEach((k, v) -> { kv.add(k); kv.add(v); });
            sb.append(sb.length() > 1 ? "," : "").append(obj(kv.toArray()));
        }
        return sb.append("]").toString();
    }

    static Account newAccount(String region, String nickname) {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.region = region;
        a.nickname = nickname;
        byUid.put(a.uid, a);
        return a;
    }

    static Account session(String uid, String key) {
        Account a = byUid.get(uid);
        return a != null && !empty(key) && key.equals(a.key) ? a : null;
    }

    /** The avatar requests' key: Base64 of AES of {user_id, hashkey, app, device}. */
    static Account avatarSession(Map<String, String> f) throws Exception {
        Map<String, String> j = json(decrypt(Base64.getMimeDecoder().decode(String.valueOf(f.get("key")))));
        return session(j.get("user_id"), j.get("hashkey"));
    }

    /** "ENC:0\r\n\r\n" + text, or "ENC:1\r\n\r\n" + AES of it. */
    static String unframe(byte[] body) throws Exception {
        String head = new String(body, StandardCharsets.ISO_8859_1);
        int div = head.indexOf("\r\n\r\n");
        byte[] rest = java.util.Arrays.copyOfRange(body, div + 4, body.length);
        return head.charAt(div - 1) == '1' ? decrypt(rest) : new String(rest, StandardCharsets.UTF_8);
    }

    /** A form body "data=<URL-encoded Base64>". */
    static byte[] data(byte[] body) {
        return Base64.getMimeDecoder().decode(form(body).get("data"));
    }

    static Map<String, String> form(byte[] body) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    /** The fields of a flat JSON object, each value as text. */
    static Map<String, String> json(String text) {
        Map<String, String> j = new HashMap<>();
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(text);
        while (m.find()) {
            j.put(m.group(1), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
        }
        return j;
    }

    static String unescape(String s) {
        Matcher m = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String c = switch (e.charAt(0)) {
                case 'u' -> String.valueOf((char) Integer.parseInt(e.substring(1), 16));
                case 'n' -> "\n";
                case 'r' -> "\r";
                case 't' -> "\t";
                default -> e;
            };
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        return m.appendTail(sb).toString();
    }

    /** A flat JSON object of the given names and values. */
    static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i > 0 ? "," : "").append(quote(kv[i])).append(':');
            sb.append(kv[i + 1] instanceof Integer ? kv[i + 1].toString() : quote(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String quote(Object o) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    static void replyFramed(HttpExchange ex, String json) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FRAME.getBytes(StandardCharsets.US_ASCII));
        out.write(aes(Cipher.ENCRYPT_MODE).doFinal(json.getBytes(StandardCharsets.UTF_8)));
        reply(ex, out.toByteArray());
    }

    static void reply(HttpExchange ex, String text) throws IOException {
        reply(ex, text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static String decrypt(byte[] data) throws Exception {
        return new String(aes(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
    }

    /** AES as the library's com.mx.velvezo.AES does it: the key's bytes, ECB, PKCS5 padding. */
    static Cipher aes(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return c;
    }

    static String sha256(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
