package accountserver;

import com.android.billingclient.api.BillingStandIn;
import com.facebook.login.FacebookStandIn;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the account API server (auth, API and app endpoints), the push registration
 * service and the Google OAuth token endpoint, for tests on the Robolectric host.
 *
 * <pre>
 * AccountServer server = AccountServer.start();     // 127.0.0.1, a free port
 * server.pointAppAt();                              // after AppTest's set-up: stores URL_ROTATOR_RESULTS
 *                                                   // (and the push / Google token addresses) for the app
 * server.addAccount("a@mail.example", "Secret123"); // or let the app send "register"
 * server.givePaidPeriod("a@mail.example", 30);      // new accounts are expired; only this pays
 * server.addServer("Paris", "fr", "127.0.0.1", proxyPort); // a proxy stand-in in the server list;
 *                                                   // its credentials are the account's login and
 *                                                   // password (checkCredentials); its flag is
 *                                                   // served here (/flags/fr.png)
 * server.setBanner(5, url); server.setPlans("auto.1year"); server.setLocation(lon, lat);
 * server.failNext("apppurchase");                   // that call gets HTTP 503 once
 * server.refuseNext("login", 429, "Wait %d min.");  // that call gets this error code and message once
 * server.last("login").params.get("password");      // what the app sent; also count(action)
 *                                                   // (push registrations count as "push", the Google
 *                                                   // token exchange as "token")
 * server.stop();
 * </pre>
 * Answers are JSON with "response" (200 success, else an error code) and "message". "login" and
 * "loginsocial" issue a session that "logout" ends; calls about the account need it (3001 without).
 * "apppurchase" credits a purchase only when the billing stand-in issued its token; "loginsocial"
 * accepts a Facebook token that the Facebook stand-in knows, or a Google token from the token
 * endpoint here (/o/oauth2/token, which exchanges codes from issueGoogleAuthCode).
 */
public class AccountServer {

    public static final int NOT_SIGNED_IN = 3001;
    public static final int WRONG_PASSWORD = 303;
    public static final int ACCOUNT_EXISTS = 304;
    public static final int NO_ACCOUNT = 305;
    public static final int TERMS_NOT_ACCEPTED = 306;
    public static final int SOCIAL_REFUSED = 307;
    public static final int PURCHASE_REFUSED = 8002;

    private static final long DAY = 24 * 60 * 60;

    /** One request as the server received it. */
    public static class Received {
        public final String path;
        public final String action;
        public final Map<String, String> params;
        /** The account whose session came with the request, or null. */
        public final String login;

        Received(String path, String action, Map<String, String> params, String login) {
            this.path = path;
            this.action = action;
            this.params = params;
            this.login = login;
        }

        @Override
        public String toString() {
            return path + " " + params;
        }
    }

    public static class Account {
        public final String login;
        public final String password;
        public boolean marketingEmails;
        /** Unix seconds; in the past for a new account. */
        public long expiredDate = System.currentTimeMillis() / 1000 - DAY;
        public boolean trialPeriod;
        public int recoveryMails;

        Account(String login, String password) {
            this.login = login;
            this.password = password;
        }
    }

    private final HttpServer http;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<JSONObject> servers = new ArrayList<>();
    private final List<Received> received = new ArrayList<>();
    /** Google access token -> e-mail, as the token endpoint issued them. */
    private final Map<String, String> googleTokens = new HashMap<>();
    private final Map<String, String> googleCodes = new HashMap<>();
    private final Map<String, String> creditedPurchases = new HashMap<>();
    private final List<String> planNames = new ArrayList<>(java.util.Arrays.asList("auto.1month", "auto.1year"));
    private JSONObject banner;
    private double longitude = 2.35;
    private double latitude = 48.86;
    private final Map<String, Integer> unavailable = new HashMap<>();
    private final Map<String, JSONObject> refusals = new HashMap<>();

    private AccountServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.createContext("/flags/", AccountServer::flag);
        http.start();
    }

    public static AccountServer start() {
        try {
            return new AccountServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Points the running app at this server: the SDK's endpoints (URL_ROTATOR_RESULTS, as
     * UrlRotator reads it), the push registration and the Google token exchange.
     */
    public void pointAppAt() {
        try {
            KSPreferencesManager prefs = KSPreferencesManager.getInstance();
            prefs.saveJSONPreference("URL_ROTATOR_RESULTS", new JSONObject()
                    .put("authUrl", baseUrl() + "/auth")
                    .put("apiUrl", baseUrl() + "/api")
                    .put("simplexUrl", baseUrl() + "/app"));
            prefs.savePreference("PUSH_REGISTRATION_URL", baseUrl() + "/push/register");
            prefs.savePreference("GOOGLE_TOKEN_URL", baseUrl() + "/o/oauth2/token");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- test's own calls ----

    public synchronized Account addAccount(String login, String password) {
        Account account = new Account(login, password);
        accounts.put(login, account);
        return account;
    }

    public synchronized Account account(String login) {
        return accounts.get(login);
    }

    public synchronized void givePaidPeriod(String login, int days) {
        Account account = accounts.get(login);
        account.expiredDate = Math.max(account.expiredDate, System.currentTimeMillis() / 1000) + days * DAY;
    }

    public synchronized void giveTrial(String login, int days) {
        givePaidPeriod(login, days);
        accounts.get(login).trialPeriod = true;
    }

    /** True when the account exists with this password: the proxy's credentials. */
    public synchronized boolean checkCredentials(String login, String password) {
        Account account = accounts.get(login);
        return account != null && account.password != null && account.password.equals(password);
    }

    public synchronized boolean hasSession(String login) {
        return sessions.containsValue(login);
    }

    /**
     * A server entry of the lists; region "default" is the optimal server. Its domain is
     * "host:port", where ServerConfigManager takes the proxy's address from.
     */
    public synchronized JSONObject addServer(String name, String region, String host, int port) {
        try {
            JSONObject server = new JSONObject()
                    .put("name", name)
                    .put("description", name)
                    .put("region", region)
                    .put("domain", host + ":" + port)
                    .put("priority", servers.size())
                    .put("flag_http_2x", baseUrl() + "/flags/" + region + ".png")
                    .put("longitude", 0)
                    .put("latitude", 0);
            servers.add(server);
            return server;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setBanner(int id, String link) {
        try {
            banner = link == null ? null : new JSONObject().put("id", id).put("link", link);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setPlans(String... names) {
        planNames.clear();
        Collections.addAll(planNames, names);
    }

    public synchronized void setLocation(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /** The next call of the action is answered with HTTP 503, as by a server that is down. */
    public synchronized void failNext(String action) {
        unavailable.merge(action, 1, Integer::sum);
    }

    /** The next call of the action is answered with this error code and message. */
    public synchronized void refuseNext(String action, int code, String message) {
        try {
            refusals.put(action, error(code, message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server auth code that Google's sign-in gives the app, exchanged at the token endpoint. */
    public synchronized String issueGoogleAuthCode(String email) {
        String code = "google-code-" + UUID.randomUUID();
        googleCodes.put(code, email);
        return code;
    }

    /** The last request of the action, or null. */
    public synchronized Received last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).action.equals(action)) {
                return received.get(i);
            }
        }
        return null;
    }

    public synchronized int count(String action) {
        int count = 0;
        for (Received request : received) {
            if (request.action.equals(action)) {
                count++;
            }
        }
        return count;
    }

    // ---- serving ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        params.putAll(parseForm(body));

        int status = 200;
        String answer;
        synchronized (this) {
            // Push registrations are recorded as "push", the Google token exchange as "token".
            String action = path.startsWith("/push/") ? "push" : path.substring(path.lastIndexOf('/') + 1);
            received.add(new Received(path, action, params, sessions.get(params.get("session"))));
            if (unavailable.getOrDefault(action, 0) > 0) {
                unavailable.merge(action, -1, Integer::sum);
                status = 503;
                answer = "";
            } else {
                try {
                    JSONObject refusal = refusals.remove(action);
                    answer = (refusal != null ? refusal : answer(path, action, params)).toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A region's flag: a placeholder, one solid rectangle in a colour of the region's own.
     */
    private static void flag(HttpExchange exchange) throws IOException {
        String region = exchange.getRequestURI().getPath().replaceAll(".*/|\\.png$", "");
        BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((region.hashCode() & 0xff) / 256f, 0.7f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private JSONObject answer(String path, String action, Map<String, String> params) throws JSONException {
        if (path.startsWith("/o/oauth2/")) {
            return googleToken(params);
        }
        if (path.startsWith("/push/")) {
            return ok();
        }
        String login = params.get("login");
        Account account = login != null ? accounts.get(login) : null;
        Account signedIn = accounts.get(sessions.get(params.get("session")));

        switch (action) {
            case "register":
                if (login == null || login.isEmpty() || params.get("password") == null) {
                    return error(302, "Login and password are required.");
                }
                if (account != null) {
                    return error(ACCOUNT_EXISTS, "An account with the login %s already exists.");
                }
                if (!"1".equals(params.get("i_agree_terms_and_conditions"))) {
                    return error(TERMS_NOT_ACCEPTED, "The terms and conditions must be accepted.");
                }
                addAccount(login, params.get("password")).marketingEmails = "0".equals(params.get("do_not_receive_marketing_emails"));
                return ok();
            case "login":
                if (account == null) {
                    return error(NO_ACCOUNT, "No account with the login %s.");
                }
                if (account.password == null || !account.password.equals(params.get("password"))) {
                    return error(WRONG_PASSWORD, "Wrong password for %s.");
                }
                return signIn(account);
            case "loginsocial":
                return loginSocial(params);
            case "logout":
                if (signedIn == null) {
                    return error(NOT_SIGNED_IN, "Not signed in.");
                }
                sessions.remove(params.get("session"));
                return ok();
            case "recoveryaccountpasswordmailsend":
            case "confirmaccountmailsend":
                if (account == null) {
                    return error(NO_ACCOUNT, "No account with the login %s.");
                }
                account.recoveryMails++;
                return ok();
            case "accountstatus":
                if (signedIn == null) {
                    return error(NOT_SIGNED_IN, "Not signed in.");
                }
                return ok().put("account", location()
                        .put("login", signedIn.login)
                        .put("expired_date", signedIn.expiredDate)
                        .put("trial_period", signedIn.trialPeriod));
            case "geolocateme":
                return ok().put("account", location());
            case "vpnservers":
                if (signedIn == null) {
                    return error(NOT_SIGNED_IN, "Not signed in.");
                }
                return ok().put("servers", new JSONArray(servers));
            case "vpnserverslist":
                return ok().put("servers", new JSONArray(servers));
            case "getbanner":
                return banner != null ? ok().put("id", banner.getInt("id")).put("link", banner.getString("link")) : ok();
            case "viewbanner":
            case "clickbanner":
                return banner != null && String.valueOf(banner.getInt("id")).equals(params.get("id")) ? ok() : error(404, "No such banner.");
            case "apppurchaselist":
                JSONArray plans = new JSONArray();
                for (String name : planNames) {
                    plans.put(new JSONObject().put("name", name));
                }
                return ok().put("purchases", plans);
            case "apppurchase":
                if (signedIn == null) {
                    return error(NOT_SIGNED_IN, "Not signed in.");
                }
                return purchase(signedIn, params);
            default:
                return error(404, "Unknown action " + action);
        }
    }

    private JSONObject signIn(Account account) throws JSONException {
        String session = UUID.randomUUID().toString();
        sessions.put(session, account.login);
        return ok().put("session", session).put("userinfo", new JSONObject()
                .put("login", account.login)
                .put("autologin_url", baseUrl() + "/cabinet/autologin/" + session + "/" + account.login + "/sig"));
    }

    private JSONObject loginSocial(Map<String, String> params) throws JSONException {
        String service = params.get("oauthservice");
        String email = params.get("login");
        String token = null;
        try {
            token = new JSONObject(params.get("oauthcredentials")).optString("accessToken", null);
        } catch (JSONException | NullPointerException e) {
            // no credentials
        }
        // The token is checked with its provider: Facebook's Graph (its stand-in) or the Google
        // token endpoint below.
        JSONObject facebookProfile = token != null ? FacebookStandIn.profile(token) : null;
        String owner = "facebook".equals(service) ? (facebookProfile != null ? facebookProfile.optString("email") : null)
                : "googleplus".equals(service) ? googleTokens.get(token) : null;
        if (owner == null || !owner.equals(email)) {
            return error(SOCIAL_REFUSED, "The sign-in service did not confirm the account.");
        }
        Account account = accounts.get(email);
        if (account == null) {
            account = new Account(email, null);
            account.marketingEmails = "0".equals(params.get("do_not_receive_marketing_emails"));
            accounts.put(email, account);
        }
        return signIn(account);
    }

    /** Google's token endpoint: exchanges a code that Google's sign-in stand-in issued. */
    private JSONObject googleToken(Map<String, String> params) throws JSONException {
        // Only the code and grant_type are checked here, while Google's token endpoint also checks
        // the client_id and client_secret sent with them.
        String email = googleCodes.remove(params.get("code"));
        if (email == null || !"authorization_code".equals(params.get("grant_type"))) {
            // A failed exchange is answered with HTTP 200 here, because handle gives 200 to every
            // call not made to fail; Google answers invalid_grant with HTTP 400.
            return new JSONObject().put("error", "invalid_grant");
        }
        String token = "google-token-" + UUID.randomUUID();
        googleTokens.put(token, email);
        // Unlike Google's answer, this id_token is no signed JWT and expires_in is a string rather
        // than a number.
        return new JSONObject()
                .put("access_token", token)
                .put("id_token", "id-" + UUID.randomUUID())
                .put("token_type", "Bearer")
                .put("expires_in", "3600");
    }

    /**
     * A receipt is the store's purchase token: credited once, with the plan's days, when the
     * billing stand-in issued it for that product.
     */
    private JSONObject purchase(Account account, Map<String, String> params) throws JSONException {
        String token = params.get("receipt");
        String product = params.get("purchaseid");
        if (token == null || product == null || !BillingStandIn.isIssued(token, product)) {
            return error(PURCHASE_REFUSED, "The purchase could not be confirmed.");
        }
        if (!creditedPurchases.containsKey(token)) {
            creditedPurchases.put(token, account.login);
            account.trialPeriod = false;
            givePaidPeriod(account.login, product.endsWith("1year") ? 365 : 30);
        }
        return ok();
    }

    private JSONObject location() throws JSONException {
        return new JSONObject().put("ip_address", "127.0.0.1").put("longitude", longitude).put("latitude", latitude);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("response", 200);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("response", code).put("message", message);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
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
}
