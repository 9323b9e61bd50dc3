// Stand-in for the game's server and for Facebook's Graph /me address, neither of which can be had
// here; see README. It keeps its state in memory and computes every answer from what it receives.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves https on 127.0.0.1:443. Its settings are the game id and secret (the app's own) and the
 * catalogue file (game sku, Play product id, price). Every request is kept in {@link #received},
 * with its path under "path", and every delivered purchase, decrypted, in {@link #receipts}.
 */
public class GameServer {
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    public final List<String> receipts = new CopyOnWriteArrayList<>();

    private final String gameId;
    private final String secret;
    private final Map<String, String[]> catalogue = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, String> businessTokens = new HashMap<>();
    private final Set<String> deliveredOrders = new HashSet<>();

    public GameServer(String gameId, String secret, Path catalogueFile) throws IOException {
        this.gameId = gameId;
        this.secret = secret;
        for (String line : Files.readAllLines(catalogueFile)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] item = line.split(",");
                catalogue.put(item[0].trim(), new String[]{item[1].trim(), item[2].trim()});
            }
        }
    }

    public void start(KeyStore keyStore, char[] password) throws IOException, GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        Map<String, String> record = new HashMap<>(params);
        record.put("path", path);
        received.add(record);
        JSONObject reply;
        try {
            reply = answer(path, params);
        } catch (JSONException | GeneralSecurityException | IllegalArgumentException e) {
            reply = refuse("Bad request: " + e.getMessage());
        }
        int status = reply == null ? 404 : reply.has("error") ? 400 : 200;
        byte[] body = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException, GeneralSecurityException {
        if (path.equals("/me")) {
            return graphUser(p.get("access_token"));
        }
        if (!gameId.equals(p.get("gameId")) || (p.containsKey("gamekey") && !secret.equals(p.get("gamekey")))) {
            return refuse("Unknown game or game key");
        }
        String name = p.get("username");
        switch (path) {
            case "/sdk/versionstatsapi.php":
                return new JSONObject().put("status", "1");
            case "/sdk/accountregister.php":
                if (passwords.containsKey(name)) {
                    return refuse("This username is already taken");
                }
                passwords.put(name, p.get("password"));
                return signedIn("account:" + name);
            case "/sdk/accountloginapi.php":
                if (!passwords.containsKey(name) || !passwords.get(name).equals(p.get("password"))) {
                    return refuse("Wrong username or password");
                }
                return signedIn("account:" + name);
            case "/sdk/quickloginapi.php":
                return signedIn("device:" + p.get("uuid"));
            case "/sdk/facebookloginapi.php":
                if (!businessTokens.containsValue(p.get("token"))) {
                    return refuse("Unknown Facebook account");
                }
                return signedIn("facebook:" + p.get("token"));
            case "/sdk/roleapi.php":
                return new JSONObject().put("Status", "1");
            case "/sdk/orderapi.php":
                return order(p);
            case "/sdk/googleppayapi.php":
                return delivery(p);
            default:
                return null;
        }
    }

    /** The Graph answer for the account that a Facebook stand-in token stands for. */
    private JSONObject graphUser(String accessToken) throws JSONException {
        // Graph resolves the token on its own servers and returns only the requested fields, id
        // and name by default. This stub reads the account out of the token itself, ignores any
        // fields parameter and always answers token_for_business and id.
        String text = accessToken == null ? "" : new String(Base64.getUrlDecoder().decode(accessToken), StandardCharsets.UTF_8);
        if (!text.contains("|")) {
            // Graph's error for a bad token also carries the type OAuthException and code 190;
            // this stub gives only the message.
            return new JSONObject().put("error", new JSONObject().put("message", "Invalid OAuth access token"));
        }
        String account = text.substring(0, text.lastIndexOf('|'));
        // Here the business token is a random value kept per account for as long as the server
        // runs, and /sdk/facebookloginapi.php accepts only tokens made this way.
        String businessToken = businessTokens.computeIfAbsent(account, a -> UUID.randomUUID().toString().replace("-", ""));
        // Graph user ids are numeric strings, but this one is the first 15 hex digits of the
        // account's MD5. It can therefore contain letters, though it stays the same for an
        // account.
        return new JSONObject().put("token_for_business", businessToken).put("id", md5(account).substring(0, 15));
    }

    /** One user id per account, device or Facebook business token, the same each time. */
    private JSONObject signedIn(String key) throws JSONException {
        String userId = userIds.computeIfAbsent(key, k -> String.valueOf(100001 + userIds.size()));
        return new JSONObject().put("Status", "1").put("Sdkuid", userId);
    }

    private JSONObject order(Map<String, String> p) throws JSONException {
        if (!signed(p, "paramSign", "deviceId", "packKeyHash")) {
            return refuse("The order's signature does not match").put("Code", "100");
        }
        String[] item = catalogue.get(p.get("sku"));
        if (item == null) {
            return refuse("This item is not on sale").put("Code", "200");
        }
        return new JSONObject().put("Status", "1").put("Code", "0").put("sdkSku", item[0]);
    }

    /** Decrypts the receipt (AES-256-CBC, key SHA-256 of the secret, zero IV) and pays each order once. */
    private JSONObject delivery(Map<String, String> p) throws JSONException, GeneralSecurityException {
        if (!signed(p, "paramSign")) {
            return refuse("The receipt's signature does not match");
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        String json = new String(cipher.doFinal(Base64.getMimeDecoder().decode(p.get("Receive_data"))), StandardCharsets.UTF_8);
        JSONObject purchase = new JSONObject(json);
        String price = null;
        for (String[] item : catalogue.values()) {
            if (item[0].equals(purchase.getString("productId"))) {
                price = item[1];
            }
        }
        if (price == null) {
            return refuse("This product is not on sale");
        }
        if (!deliveredOrders.add(purchase.getString("orderId"))) {
            return refuse("This order was already delivered");
        }
        receipts.add(json);
        return new JSONObject().put("Status", "1").put("amount", price);
    }

    /** MD5 of the trimmed non-empty values in key order, then the secret, over all but the unsigned fields. */
    private boolean signed(Map<String, String> p, String... unsigned) {
        TreeMap<String, String> fields = new TreeMap<>(p);
        for (String field : unsigned) {
            fields.remove(field);
        }
        StringBuilder text = new StringBuilder();
        for (String value : fields.values()) {
            text.append(value.trim());
        }
        return md5(text + secret).equals(p.get("paramSign"));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject refuse(String message) {
        try {
            return new JSONObject().put("Status", "0").put("msg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
