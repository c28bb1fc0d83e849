/*
 * Stand-in for the shop backend (the shop, sign-in and billing server), which can't be had here.
 * A plain HTTP server on a free loopback port that tests start in-process. It answers the
 * endpoints the library's client calls with JSON built from its data set (ShopData) and the
 * request, checks the request signature (the nearby-stops search, which the client sends unsigned,
 * aside), signs every response as the client checks it, and never completes a purchase (a purchase
 * answers with a payment error). No static routes.
 */
package shopbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves one request per connection: a daemon thread accepts on the socket that start opens, and a
 * separate daemon worker reads each request, records its headers in received, answers and closes
 * it. Routing strips the route and answers resource files and the stops search first. It then
 * matches a path, checks the signature, resolves the bearer token to a user and dispatches, and
 * any RuntimeException becomes a 400. Tokens, transaction totals and the ShopData that handlers
 * change live in memory, shared by all workers. getPort and getBaseUrl need start first.
 */
public final class ShopBackend {

    public static final String DEFAULT_ROUTE = "/index.php/mobileService/";
    private static final String JSON = "application/json; charset=utf-8";
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Endpoint -> path under the route. The names are Backend's webservice_path_* keys where it has
     * one, else the name of the Backend getter that builds the URL; a test's backend entry mirrors
     * these paths. Those marked "guess" belong to getters Backend does not have yet.
     */
    public final Map<String, String> paths = new LinkedHashMap<>();
    public final ShopData data = new ShopData();
    /** The status a log upload answers: 200, or e.g. 503 so that the client keeps its logs. */
    public volatile int logUploadStatus = 200;
    /** The requests received, oldest first: each one's headers (names in lower case) and, under "", its method and target. */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();

    private final String secret;
    private final String route;
    /** Session or access token -> user name. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Transaction key -> cart total, from the price requests. */
    private final Map<String, BigDecimal> transactions = new ConcurrentHashMap<>();
    private ServerSocket server;

    public ShopBackend(String secret) {
        this(secret, DEFAULT_ROUTE);
    }

    public ShopBackend(String secret, String route) {
        this.secret = secret;
        this.route = route;
        paths.put("webservice_path_manifest", "manifest");
        paths.put("webservice_path_messages", "messages");
        paths.put("webservice_path_product", "product");
        paths.put("webservice_path_product_storable", "product?storable=true");
        paths.put("getProductPresetsUrl", "productPresets");
        paths.put("getResourceListUrl", "resource_list");
        paths.put("getProductCheckUrl", "product/check"); // guess
        paths.put("webservice_path_login", "login");
        paths.put("webservice_path_logout", "logout");
        paths.put("getSyncUrl", "sync");
        paths.put("getTicketListUrl", "ticket/list"); // guess
        paths.put("getTicketUrl", "ticket");
        paths.put("getRequestReceiptUrl", "requestReceipt");
        paths.put("getCartPriceUrl", "cartPrice");
        paths.put("getBuyUrl", "buy");
        paths.put("getPaymentMethodListUrl", "payment_method/list");
        paths.put("getPaymentMethodAddUrl", "payment_method/add");
        paths.put("getPaymentMethodEvalUrl", "payment_method/eval");
        paths.put("getPaymentMethodRemoveUrl", "payment_method/remove");
        paths.put("getPaymentMethodSetDefaultUrl", "payment_method/set_default");
        paths.put("webservice_path_customer_data", "customer/current");
        paths.put("getCustomerFieldsUrl", "customer/fields");
        paths.put("getCustomerCreditUrl", "customer/credit");
        paths.put("getCustomerSaveUrl", "customer/save");
        paths.put("getPasswordResetUrl", "customer/password/reset");
        paths.put("getLoginCredentialsFieldsUrl", "customer/login/credentials/fields");
        paths.put("getLoginCredentialsSaveUrl", "customer/login/credentials/save");
        paths.put("webservice_path_customer_storages", "customer/storages");
        paths.put("getCreateAccessTokenUrl", "connect/create_access_token");
        paths.put("getConnectAuthorizeUrl", "connect/authorize");
        paths.put("getConnectListUrl", "connect/list");
        paths.put("getConnectRevokeUrl", "connect/revoke");
        paths.put("getLogUrl", "log");
        paths.put("getExternalEntitlementFieldsUrl", "customer/external_entitlement/fields");
        paths.put("getExternalEntitlementUrl", "customer/external_entitlement/link");
        // Not a Backend URL: the files the resource list points at.
        paths.put("resource", "resource");
        // Not a Backend URL either: the stops near a point, which location fields name as their geo_url.
        paths.put("stops", "stops");
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve(socket), "shop-backend-exchange");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "shop-backend");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public String getRoute() {
        return route;
    }

    public String getBaseUrl() {
        return "http://" + getHost() + ":" + getPort() + route;
    }

    // ---- HTTP ----

    private static final class Exchange {
        String method;
        String target;
        String path;
        Map<String, String> headers = new HashMap<>();
        String body = "";
        String user;
        JsonObject json = new JsonObject();

        String header(String name) {
            String value = headers.get(name.toLowerCase(Locale.ROOT));
            return value == null ? "" : value;
        }
    }

    private static final class Reply {
        final int status;
        final String body;
        /** A binary body (a resource file), sent in place of body. */
        byte[] raw;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body == null ? "" : body.toString();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            Exchange ex = read(s.getInputStream());
            Map<String, String> seen = new HashMap<>(ex.headers);
            seen.put("", ex.method + " " + ex.target);
            received.add(seen);
            Reply reply;
            try {
                reply = answer(ex);
            } catch (RuntimeException e) {
                reply = message(400, "Bad request: " + e);
            }
            write(s.getOutputStream(), reply);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static Exchange read(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        while (last4 != 0x0d0a0d0a) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("request ended early");
            }
            head.write(b);
            last4 = (last4 << 8) | b;
        }
        String[] lines = head.toString("ISO-8859-1").split("\r\n");
        Exchange ex = new Exchange();
        String[] requestLine = lines[0].split(" ");
        ex.method = requestLine[0];
        ex.target = requestLine[1];
        int q = ex.target.indexOf('?');
        ex.path = q < 0 ? ex.target : ex.target.substring(0, q);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                ex.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
        String length = ex.headers.get("content-length");
        if (length != null) {
            byte[] body = new byte[Integer.parseInt(length)];
            int read = 0;
            while (read < body.length) {
                int n = in.read(body, read, body.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            ex.body = new String(body, 0, read, StandardCharsets.UTF_8);
        }
        return ex;
    }

    /** Signs as SignedPostRequest.validateResponse checks: HMAC(HMAC(body)|X-Eos-Date|Content-Type). */
    private void write(OutputStream out, Reply reply) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String signature = hmac(hmac(reply.body.replace("\r", "").replace("\n", "")) + "|" + date + "|" + JSON);
        byte[] body = reply.raw != null ? reply.raw : reply.body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\n"
                + "Date: " + date + "\r\n"
                + "X-Eos-Date: " + date + "\r\n"
                + "Content-Type: " + JSON + "\r\n"
                + "X-Api-Signature: " + signature + "\r\n"
                + (reply.status == 204 ? "" : "Content-Length: " + body.length + "\r\n")
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (reply.status != 204) {
            out.write(body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 503: return "Service Unavailable";
            default: return "Status";
        }
    }

    private String hmac(String value) {
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            return hex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The request signature as SignedPostRequest and SignedRequest build it: HMAC(HMAC(body)|host|
     * port|path?query|X-Eos-Date|Content-Type|Authorization|X-TICKeos-Anonymous|X-EOS-SSO|
     * User-Agent). The JDK's HttpURLConnection hides Authorization from getRequestProperty, so a
     * client on the JVM signs that field empty; both forms are taken.
     */
    private boolean signedRight(Exchange ex) {
        String host = ex.header("Host");
        String port = "80";
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            port = host.substring(colon + 1);
            host = host.substring(0, colon);
        }
        String signature = ex.header("X-Api-Signature");
        for (String authorization : new String[]{ex.header("Authorization"), ""}) {
            String message = hmac(ex.body) + "|" + host + "|" + port + "|" + ex.target + "|" + ex.header("X-Eos-Date")
                    + "|" + ex.header("Content-Type") + "|" + authorization + "|" + ex.header("X-TICKeos-Anonymous")
                    + "|" + ex.header("X-EOS-SSO") + "|" + ex.header("User-Agent");
            if (hmac(message).equalsIgnoreCase(signature)) {
                return true;
            }
        }
        return false;
    }

    // ---- routing ----

    private Reply answer(Exchange ex) {
        if (!ex.path.startsWith(route)) {
            return message(404, "No such endpoint");
        }
        String local = ex.target.substring(route.length());
        String resources = paths.get("resource") + "/";
        if (ex.method.equals("GET") && local.startsWith(resources)) {
            return resourceFile(local.substring(resources.length()));
        }
        if (ex.method.equals("GET") && local.startsWith(paths.get("stops") + "?")) {
            return new Reply(200, nearbyStops(ex.target.substring(ex.target.indexOf('?') + 1)));
        }
        String endpoint = null;
        for (Map.Entry<String, String> entry : paths.entrySet()) {
            String path = entry.getValue();
            if (local.equals(path) || local.startsWith(path + "/") && entry.getKey().equals("webservice_path_customer_storages")) {
                endpoint = entry.getKey();
            }
        }
        if (endpoint == null) {
            return message(404, "No such endpoint");
        }
        if (!signedRight(ex)) {
            return message(400, "Invalid request signature");
        }
        ex.user = user(ex);
        if (!ex.body.isEmpty()) {
            JsonElement json = new JsonParser().parse(ex.body);
            if (json.isJsonObject()) {
                ex.json = json.getAsJsonObject();
            }
        }
        switch (endpoint) {
            case "webservice_path_manifest": return ok(manifest());
            case "webservice_path_messages": return ok(messages());
            case "webservice_path_product": return ok(productsAndCategories(false));
            case "webservice_path_product_storable": return ok(productsAndCategories(true));
            case "getProductPresetsUrl": return ok(presets());
            case "getResourceListUrl": return ok(resourceList());
            case "getProductCheckUrl": return ok(productCheck(ex));
            case "webservice_path_login": return login(ex);
            case "getLogUrl": return logUpload();
            case "getSyncUrl": return anonymousOrUser(ex) ? ok(sync(ex)) : message(401, "Login required");
            case "getTicketListUrl": return anonymousOrUser(ex) ? ok(ticketList(ex)) : message(401, "Login required");
            case "getTicketUrl": return anonymousOrUser(ex) ? ticket(ex) : message(401, "Login required");
            case "getRequestReceiptUrl": return anonymousOrUser(ex) ? receipt(ex) : message(401, "Login required");
            case "getCartPriceUrl": return ok(cartPrice(ex));
            case "getBuyUrl": return anonymousOrUser(ex) ? ok(buy(ex)) : message(401, "Login required");
            case "getCustomerFieldsUrl": return ok(customerFields(ex));
            case "getPasswordResetUrl": return ok(passwordReset(ex));
            case "getCustomerSaveUrl":
                if (ex.user == null) {
                    return ok(register(ex));
                }
                break;
            case "getConnectAuthorizeUrl": return codeExchange(ex);
            default:
                break;
        }
        if (ex.user == null) {
            return message(401, "Login required");
        }
        switch (endpoint) {
            case "webservice_path_logout":
                tokens.remove(ex.header("Authorization").substring(ex.header("Authorization").indexOf(' ') + 1));
                return new Reply(204, null);
            case "getPaymentMethodListUrl": return ok(paymentMethodOffers(ex));
            case "getPaymentMethodAddUrl": return paymentMethodAdd(ex);
            case "getPaymentMethodEvalUrl": return paymentMethodChange(ex, false, false);
            case "getPaymentMethodRemoveUrl": return paymentMethodChange(ex, true, false);
            case "getPaymentMethodSetDefaultUrl": return paymentMethodChange(ex, false, true);
            case "webservice_path_customer_data": return ok(customerData(ex));
            case "getCustomerCreditUrl": return ok(customerCredit(ex));
            case "getCustomerSaveUrl": return ok(customerSave(ex));
            case "getLoginCredentialsFieldsUrl": return ok(credentialsFields());
            case "getLoginCredentialsSaveUrl": return ok(credentialsSave(ex));
            case "webservice_path_customer_storages": return storage(ex, local.substring(paths.get(endpoint).length()));
            case "getCreateAccessTokenUrl": return accessToken(ex);
            case "getExternalEntitlementFieldsUrl": return ok(externalEntitlementFields());
            case "getExternalEntitlementUrl": return ok(externalEntitlementLink(ex));
            case "getConnectListUrl": return ok(obj("layout_blocks", connectedClients(ex)));
            case "getConnectRevokeUrl": return ok(connectRevoke(ex));
            default: return message(404, "No such endpoint");
        }
    }

    /** The user whose session or access token the Authorization header carries, or null. */
    private String user(Exchange ex) {
        String authorization = ex.header("Authorization");
        int space = authorization.indexOf(' ');
        return space < 0 ? null : tokens.get(authorization.substring(space + 1));
    }

    private static boolean anonymousOrUser(Exchange ex) {
        return ex.user != null || ex.header("X-TICKeos-Anonymous").equals("1");
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    private static Reply message(int status, String message) {
        return new Reply(status, obj("message", message));
    }

    // ---- catalogue ----

    private JsonObject manifest() {
        return obj("messages_hash", sha1(messages()), "product_hash", sha1(productsAndCategories(false)),
                "product_presets_hash", sha1(presets()), "anonymous_type", "active",
                "resources", resourceList().get("hash").getAsString(), "tickeos_connect_servers", arr(obj("id", data.connectServer,
                        "auth_uri", "https://connect.example.org/authorize?client=standin", "done_uri", "https://connect.example.org/done",
                        "request_code_parameter", "code", "request_error_parameter", "error",
                        "request_error_description_parameter", "error_description", "label", "Stand-in Connect")),
                "htaccess_storage", new JsonArray(), "semester", new JsonObject(), "holidays", new JsonArray());
    }

    private JsonObject messages() {
        JsonArray items = new JsonArray();
        for (Map.Entry<String, String> message : data.messages.entrySet()) {
            String place = data.messagePlaces.getOrDefault(message.getKey(), "info");
            // a placed message links to its details
            JsonArray actions = place.equals("info") ? new JsonArray()
                    : arr(obj("type", "web", "title", "Details", "link", "https://shop.example.org/messages/" + message.getKey()));
            items.add(obj("id", message.getKey(), "from", 1_600_000_000_000L, "to", 4_100_000_000_000L, "type", place,
                    "interval", "once", "title", message.getValue(), "content", message.getValue() + ".", "actions", actions));
        }
        return obj("items", items);
    }

    private static JsonObject productKey(int id) {
        return obj("type", "TICKeos", "service", "tickeos", "id", id);
    }

    private JsonObject productsAndCategories(boolean storableOnly) {
        JsonArray products = new JsonArray();
        for (ShopData.Product p : data.products) {
            if (storableOnly && !p.storable) {
                continue;
            }
            JsonArray fields = arr(obj("request_block", "product", "type", "hidden", "label", "Product",
                    "name", "product_id", "value", p.id, "content", new JsonObject()));
            if (data.locationFields.containsKey(p.id)) {
                fields.add(obj("request_block", "fixed", "type", "fixed", "label", data.locationFields.get(p.id),
                        "name", "location", "value", null, "content", obj("type", "location", "geo_url", getBaseUrl() + paths.get("stops"))));
            }
            String[] number = data.numberFields.get(p.id);
            if (number != null) {
                fields.add(obj("request_block", "product", "type", "personalization_property", "label", number[1],
                        "name", number[0], "value", "1", "content", obj("type", "text", "validators",
                                arr(obj("type", "max", "max", Integer.parseInt(number[2]), "message", "At most " + number[2])))));
            }
            String[] date = data.dateFields.get(p.id);
            if (date != null) {
                fields.add(obj("request_block", "product", "type", "fixed", "label", date[1], "name", date[0],
                        "content", obj("type", "date", "interval", date[2], "days_in_future", Integer.parseInt(date[3]))));
            }
            String[] extras = data.subproductFields.get(p.id);
            if (extras != null) {
                JsonArray list = new JsonArray();
                for (int i = 2; i < extras.length; i++) {
                    list.add(obj(data.product(Integer.parseInt(extras[i])).name, productKey(Integer.parseInt(extras[i]))));
                }
                fields.add(obj("request_block", "subproducts", "type", "subproduct", "label", extras[1], "name", extras[0],
                        "content", obj("selection_mode", "multiple", "subproduct_list", list)));
            }
            String[] zones = data.zoneFields.get(p.id);
            if (zones != null) {
                fields.add(obj("request_block", "fields", "type", "fixed", "label", zones[0], "name", "zones",
                        "content", obj("label", zones[0], "number", Integer.parseInt(zones[1]), "number_required", Integer.parseInt(zones[2]),
                                "content_type", zones[3], "min_length", Integer.parseInt(zones[4]), "max_length", Integer.parseInt(zones[5]))));
            }
            products.add(obj("identifier", productKey(p.id), "ticket_name", p.name, "ticket_matching_name", p.name,
                    "ticket_description", p.name + " (" + data.categories.get(p.category) + ")",
                    "sale_date_from", 1_600_000_000_000L, "sale_date_to", 4_100_000_000_000L,
                    "needs_authentication", !p.anonymous, "anonymous", p.anonymous, "storable_as_favorite", p.storable,
                    "purchasable_via_timetable", "single".equals(p.category),
                    "next_action", data.filterStrings.containsKey(p.id)
                            ? obj("action", "PRODUCT_EXTERNAL_HAFAS", "params", obj("path", data.filterStrings.get(p.id), "service", "journeyplanner"))
                            : obj("action", "PRODUCT_TICKEOS"), "sort_order", p.id, "starting_price", p.price, "currency", ShopData.CURRENCY,
                    "layout_blocks", arr(obj("headline", p.name, "fields", fields))));
        }
        JsonArray categories = new JsonArray();
        for (Map.Entry<String, String> category : data.categories.entrySet()) {
            JsonArray items = new JsonArray();
            for (ShopData.Product p : data.products) {
                if (p.category.equals(category.getKey()) && (p.storable || !storableOnly)) {
                    items.add(obj("type", "product", "product_identifier", productKey(p.id)));
                }
            }
            categories.add(obj("type", "category", "category_identifier", obj("id", category.getKey(), "type", "category"),
                    "category_name", category.getValue(), "category_description", category.getValue(), "items", items));
        }
        return obj("products", products, "categories", categories);
    }

    private JsonObject cartProduct(ShopData.Product p, String guid) {
        return obj("guid", guid, "identifier", productKey(p.id), "ticket_matching_name", p.name, "product_id", p.id,
                "price", p.price, "currency", ShopData.CURRENCY, "purchaseableAnonymous", p.anonymous, "subproducts", new JsonObject(), "errors", new JsonArray());
    }

    private JsonObject presets() {
        JsonObject presets = new JsonObject();
        for (ShopData.Product p : data.products) {
            presets.add(String.valueOf(p.id), cartProduct(p, "preset-" + p.id));
        }
        return presets;
    }

    /**
     * The key of the static resources, as the backend entry's encryptionKey (default "").
     */
    public volatile String encryptionKey = "";

    /**
     * The week colours of the ticket templates as the client stores and reads them: a JSON list of
     * {year, week, color} (this week, German week numbering), gzipped and AES-encrypted
     * (CBC, zero IV, zero-padded) under the encryption key.
     */
    private byte[] colorsFile() {
        Calendar calendar = Calendar.getInstance(Locale.GERMAN);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        JsonArray colors = arr(obj("year", calendar.get(Calendar.YEAR), "week", calendar.get(Calendar.WEEK_OF_YEAR),
                "color", "#cc0000"));
        try {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(colors.toString().getBytes(StandardCharsets.UTF_8));
            }
            byte[] key = encryptionKey.getBytes(StandardCharsets.UTF_8);
            key = Arrays.copyOf(key, key.length <= 16 ? 16 : key.length <= 24 ? 24 : 32);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            byte[] plain = zipped.toByteArray();
            return cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject colorsResource() {
        byte[] file = colorsFile();
        return obj("identifier", "ticket_template_colors", "hash", sha1(file), "mime_type", "application/octet-stream",
                "size", file.length, "url", getBaseUrl() + paths.get("resource") + "/ticket_template_colors");
    }

    private JsonObject resourceList() {
        JsonObject colors = colorsResource();
        return obj("hash", sha1(colors), "resources", arr(colors));
    }

    private Reply resourceFile(String identifier) {
        if (identifier.equals("ticket_template_colors")) {
            Reply reply = new Reply(200, null);
            reply.raw = colorsFile();
            return reply;
        }
        if (identifier.startsWith("receipt-")) {
            Reply reply = new Reply(200, null);
            reply.raw = ("%PDF-1.4\n% Receipt for " + identifier.substring(8) + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
            return reply;
        }
        return message(404, "No such resource");
    }

    /** The stops, nearest first to the query's lat and lon, as the client's Location2 list. */
    private JsonArray nearbyStops(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String parameter : query.split("&")) {
            String[] pair = parameter.split("=", 2);
            parameters.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        double lat = Double.parseDouble(parameters.get("lat"));
        double lon = Double.parseDouble(parameters.get("lon"));
        java.util.List<Map.Entry<String, double[]>> stops = new java.util.ArrayList<>(data.stops.entrySet());
        stops.sort(java.util.Comparator.comparingDouble(stop -> Math.hypot(stop.getValue()[0] - lat, stop.getValue()[1] - lon)));
        JsonArray found = new JsonArray();
        for (Map.Entry<String, double[]> stop : stops) {
            found.add(obj("type", 1, "id", stop.getKey(), "name", stop.getKey(), "region", "Dortmund",
                    "complete_name", stop.getKey() + ", Dortmund", "lat", stop.getValue()[0], "lon", stop.getValue()[1]));
        }
        return found;
    }

    /** The product of a CartProduct's identifier, or null. */
    private ShopData.Product product(JsonObject cartProduct) {
        JsonObject key = cartProduct.has("identifier") && cartProduct.get("identifier").isJsonObject()
                ? cartProduct.getAsJsonObject("identifier") : null;
        if (key == null || !key.has("id") || !"TICKeos".equals(string(key, "type"))) {
            return null;
        }
        try {
            return data.product(key.get("id").getAsInt());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject error(JsonElement identifier, String field, String code, String message) {
        return obj("identifier", identifier, "field_name", field, "error_message", message, "error_code", code);
    }

    private JsonObject productCheck(Exchange ex) {
        ShopData.Product p = product(ex.json);
        if (p == null) {
            return obj("product", ex.json, "errors", arr(error(ex.json.get("identifier"), "identifier", "unknown_product", "Unknown product")));
        }
        return obj("product", cartProduct(p, string(ex.json, "guid")), "errors", new JsonArray());
    }

    // ---- sign-in ----

    private Reply login(Exchange ex) {
        JsonObject credentials = ex.json.has("credentials") ? ex.json.getAsJsonObject("credentials") : new JsonObject();
        ShopData.User user = data.users.get(string(credentials, "username"));
        if (user == null || !user.password.equals(string(credentials, "password"))) {
            return message(401, "Wrong username or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.username);
        return ok(obj("authorization_types", arr(obj("name", "session", "type", "session",
                "header", obj("name", "Authorization", "type", "Bearer", "value", token)))));
    }

    private Reply accessToken(Exchange ex) {
        if (!data.connectClients.contains(string(ex.json, "client_id"))) {
            return message(400, "Unknown client");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, ex.user);
        return ok(obj("access_token", token));
    }

    /** T-Connect sign-in: an authorization code of the data set, once, for an access token. */
    private Reply codeExchange(Exchange ex) {
        String username = data.connectServer.equals(string(ex.json, "id")) ? data.connectCodes.remove(string(ex.json, "code")) : null;
        if (username == null) {
            return message(401, "Unknown authorization code");
        }
        ShopData.User user = data.users.get(username);
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        return ok(obj("access_token", token, "email", user.customer.get("email"), "first_name", user.customer.get("first_name"),
                "last_name", user.customer.get("last_name")));
    }

    private Reply logUpload() {
        return logUploadStatus == 200 ? ok(new JsonObject()) : message(logUploadStatus, "Log upload not possible now");
    }

    // ---- tickets ----

    private boolean visible(ShopData.OwnedTicket t, Exchange ex) {
        return t.owner == null || t.owner.equals(ex.user);
    }

    /** The ticket a TicketIdentifier names, if its customer code matches, else null. */
    private ShopData.OwnedTicket identified(JsonObject identifier) {
        for (ShopData.OwnedTicket t : data.tickets) {
            if (t.ticketId.equals(string(identifier, "ticket_id")) && t.customerCode.equals(string(identifier, "customer_code"))) {
                return t;
            }
        }
        return null;
    }

    private JsonObject sync(Exchange ex) {
        JsonArray ids = new JsonArray();
        for (ShopData.OwnedTicket t : data.tickets) {
            if (t.owner != null && t.owner.equals(ex.user)) {
                ids.add(new JsonPrimitive(t.purchaseId));
            }
        }
        if (ex.json.has("anonymous_tickets")) {
            for (JsonElement identifier : ex.json.getAsJsonArray("anonymous_tickets")) {
                ShopData.OwnedTicket t = identified(identifier.getAsJsonObject());
                if (t != null && t.owner == null) {
                    ids.add(new JsonPrimitive(t.purchaseId));
                }
            }
        }
        JsonArray credits = new JsonArray();
        if (ex.user != null) {
            credits.add(obj("identifier", "credit", "name", "Credit", "description", "Credit on the customer account",
                    "credit", data.users.get(ex.user).credit));
        }
        return obj("tickets", ids, "credits", credits, "ticket_template_colors", colorsResource());
    }

    private JsonObject ticketJson(ShopData.OwnedTicket t, Exchange ex, boolean aztec) {
        ShopData.Product p = data.product(t.productId);
        // Valid for 31 days from its begin (yesterday unless the ticket says otherwise).
        long begin = System.currentTimeMillis() - t.daysBegun * DAY;
        JsonObject meta = obj("meta_id", t.ticketId, "purchase_id", t.purchaseId, "title", p.name, "description", p.name,
                "anonymous", t.owner == null, "customer_code", t.customerCode, "validity_begin", begin,
                "validity_end", begin + 31 * DAY, "purchase_datetime", begin, "price", p.price, "currency", ShopData.CURRENCY,
                "device_identifier", t.device != null ? t.device : ex.header("Device-Identifier"),
                "next_actions", arr(obj("action", "PRODUCT_TICKEOS_REBUY", "request_blocks", cartProduct(p, "rebuy-" + t.ticketId)),
                        obj("action", "PRODUCT_TICKEOS_CREATE_FAVORITE", "request_blocks", cartProduct(p, "favourite-" + t.ticketId))));
        return obj("ticket_id", t.ticketId, "purchase_id", t.purchaseId, "meta", meta.toString(),
                "template", template(t, p).toString(), "aztec_content", aztec ? java.util.Base64.getEncoder().encodeToString(aztecCode(t).getBytes(StandardCharsets.ISO_8859_1)) : null);
    }

    /** The content of a ticket's Aztec code. */
    private static String aztecCode(ShopData.OwnedTicket t) {
        return t.ticketId + "|" + t.customerCode;
    }

    /** The ticket's Aztec code as a Base64 PNG: the template's static barcode image. */
    private static String aztecPng(ShopData.OwnedTicket t) {
        try {
            com.google.zxing.common.BitMatrix code = new com.google.zxing.aztec.AztecWriter().encode(aztecCode(t),
                    com.google.zxing.BarcodeFormat.AZTEC, 0, 0);
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(code.getWidth(), code.getHeight(),
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            return java.util.Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A ticket template as the ticket screen reads it: a header (clock, name, countdown) on a
     * coloured background, and one page with the ticket's code.
     */
    private static JsonObject template(ShopData.OwnedTicket t, ShopData.Product p) {
        String png = aztecPng(t);
        JsonObject header = obj("warn_time", 600, "height", 80,
                "global", obj("background", obj("type", "color", "color", "#003366"),
                        "left", obj("type", "analog_clock", "color", "#ffffff"),
                        "top", obj("type", "text", "text", p.name, "color", "#ffffff", "size", 16, "alignment", "center"),
                        "bottom", obj("type", "countdown_security_method", "color", "#ffffff", "size", 14, "alignment", "center",
                                "schemata", obj("86400", "%HH%:%mm%:%ss%"), "schemata_default", "expired")));
        JsonObject content = obj("type", "eos", "header", header,
                "pages", arr(new JsonPrimitive("<html><style>{css}</style><div class=\"ticket\">" + p.name + "<br>"
                        + t.ticketId + "<br>{SECURITY_CODE}<br><img class=\"beacon\" src=\"data:image/png;base64,{aztec_barcode}\"></div></html>")),
                "css", obj("global", "body{}", "valid", "", "warn", ""),
                "images", obj("aztec_barcode", png), "extras", obj("aztec_barcode", png), "countdown", obj("seconds", 60));
        return obj("purchase_id", t.purchaseId, "content", content);
    }

    private JsonObject ticketList(Exchange ex) {
        boolean aztec = ex.json.has("provide_aztec_content") && ex.json.get("provide_aztec_content").getAsBoolean();
        JsonObject tickets = new JsonObject();
        JsonArray asked = ex.json.has("tickets") ? ex.json.getAsJsonArray("tickets") : new JsonArray();
        for (JsonElement entry : asked) {
            ShopData.OwnedTicket found = null;
            if (entry.isJsonObject()) {
                found = identified(entry.getAsJsonObject());
            } else {
                for (ShopData.OwnedTicket t : data.tickets) {
                    if (t.purchaseId.equals(entry.getAsString()) && visible(t, ex)) {
                        found = t;
                    }
                }
            }
            if (found != null) {
                tickets.add(found.purchaseId, ticketJson(found, ex, aztec));
            }
        }
        return obj("tickets", tickets);
    }

    private Reply ticket(Exchange ex) {
        ShopData.OwnedTicket t = identified(ex.json);
        if (t == null) {
            for (ShopData.OwnedTicket owned : data.tickets) {
                // the client names its own tickets by their purchase id
                String id = string(ex.json, "ticket_id");
                if ((owned.ticketId.equals(id) || owned.purchaseId.equals(id)) && owned.owner != null && owned.owner.equals(ex.user)) {
                    t = owned;
                }
            }
        }
        if (t == null) {
            return message(404, "Ticket not found");
        }
        // the ticket moves to the device that asks for it
        boolean moved = t.device != null && !t.device.equals(ex.header("Device-Identifier"));
        if (t.device != null) {
            t.device = ex.header("Device-Identifier");
        }
        JsonObject tickets = new JsonObject();
        tickets.add(t.purchaseId, ticketJson(t, ex, false));
        return ok(obj("tickets", tickets, "message", moved ? "The ticket " + t.purchaseId + " is now on this device." : null));
    }

    /** A receipt for each referenced ticket: sent by e-mail, or a PDF for the app to fetch. */
    private Reply receipt(Exchange ex) {
        JsonArray receipts = new JsonArray();
        JsonArray refs = ex.json.has("tickets") ? ex.json.getAsJsonArray("tickets") : new JsonArray();
        for (JsonElement ref : refs) {
            JsonObject id = ref.getAsJsonObject();
            ShopData.OwnedTicket found = null;
            for (ShopData.OwnedTicket t : data.tickets) {
                if (t.purchaseId.equals(string(id, "purchase_id")) && t.customerCode.equals(string(id, "customer_code")) && visible(t, ex)) {
                    found = t;
                }
            }
            if (found == null) {
                return message(404, "Ticket not found");
            }
            receipts.add("email".equals(string(ex.json, "delivery_method"))
                    ? obj("message", "The receipt for " + found.purchaseId + " has been sent to " + string(ex.json, "email") + ".")
                    : obj("url", getBaseUrl() + paths.get("resource") + "/receipt-" + found.purchaseId));
        }
        return ok(obj("receipt", receipts));
    }

    // ---- purchase ----

    private JsonObject cartPrice(Exchange ex) {
        JsonObject cart = ex.json.has("cart") ? ex.json.getAsJsonObject("cart") : new JsonObject();
        JsonArray products = new JsonArray();
        JsonArray errors = new JsonArray();
        JsonArray extraLines = new JsonArray();
        BigDecimal total = BigDecimal.ZERO;
        if (cart.has("products")) {
            for (JsonElement element : cart.getAsJsonArray("products")) {
                ShopData.Product p = product(element.getAsJsonObject());
                if (p == null) {
                    errors.add(error(element.getAsJsonObject().get("identifier"), "identifier", "unknown_product", "Unknown product"));
                } else if (!p.anonymous && ex.user == null) {
                    errors.add(error(productKey(p.id), "identifier", "login_required", "Log in to buy this product"));
                } else {
                    JsonObject product = cartProduct(p, string(element.getAsJsonObject(), "guid"));
                    // the user already holds a ticket of it: a similar purchase, until the client confirms it
                    if (ex.user != null && data.tickets.stream().anyMatch(t -> ex.user.equals(t.owner) && t.productId == p.id)) {
                        product.addProperty("similar_purchase", true);
                        product.add("similar_purchase_confirmed", element.getAsJsonObject().get("similar_purchase_confirmed"));
                    }
                    products.add(product);
                    total = total.add(p.price);
                    // the entered zones, in the product's fields: sent back with it and named on its summary line
                    JsonObject entered = element.getAsJsonObject().has("fields") && element.getAsJsonObject().get("fields").isJsonObject()
                            ? element.getAsJsonObject().getAsJsonObject("fields") : new JsonObject();
                    if (data.zoneFields.containsKey(p.id) && entered.has("zones") && entered.get("zones").isJsonArray()) {
                        product.add("fields", obj("zones", entered.get("zones")));
                    }
                    // the chosen extras: {"identifier": key} each, in the product's subproducts
                    String[] extras = data.subproductFields.get(p.id);
                    JsonObject block = element.getAsJsonObject().has("subproducts") && element.getAsJsonObject().get("subproducts").isJsonObject()
                            ? element.getAsJsonObject().getAsJsonObject("subproducts") : new JsonObject();
                    if (extras != null && block.has(extras[0]) && block.get(extras[0]).isJsonArray()) {
                        for (JsonElement chosen : block.getAsJsonArray(extras[0])) {
                            ShopData.Product extra = product(chosen.getAsJsonObject());
                            if (extra != null && Arrays.asList(extras).contains(String.valueOf(extra.id))) {
                                extraLines.add(summaryLine(extra.name, extra.price));
                                total = total.add(extra.price);
                            }
                        }
                    }
                }
            }
        }
        // vouchers: a known code is redeemed for its product, another is refused
        JsonArray vouchers = new JsonArray();
        JsonArray summaryErrors = new JsonArray();
        if (cart.has("vouchers")) {
            for (JsonElement element : cart.getAsJsonArray("vouchers")) {
                String code = string(element.getAsJsonObject(), "code");
                Integer product = data.vouchers.get(code);
                if (product == null) {
                    summaryErrors.add(error(null, "voucher", "unknown_voucher", "Unknown voucher code " + code));
                } else {
                    vouchers.add(obj("code", code, "type", "product", "products", arr(obj("identifier", productKey(product)))));
                }
            }
        }
        String key = UUID.randomUUID().toString();
        transactions.put(key, total);
        // the summary screen's lines: each product with its price, then the total
        JsonArray summary = new JsonArray();
        for (JsonElement product : products) {
            String label = string(product.getAsJsonObject(), "ticket_matching_name");
            if (product.getAsJsonObject().has("fields")) {
                List<String> zones = new ArrayList<>();
                product.getAsJsonObject().getAsJsonObject("fields").getAsJsonArray("zones").forEach(zone -> zones.add(zone.getAsString()));
                label += ", zones: " + String.join(", ", zones);
            }
            summary.add(summaryLine(label, product.getAsJsonObject().get("price").getAsBigDecimal()));
        }
        summary.addAll(extraLines);
        summary.add(summaryLine("Total", total));
        return obj("transaction_key", key, "errors", errors, "account_errors", new JsonArray(), "account_fields", new JsonArray(),
                "payment_errors", new JsonArray(), "payment_methods", paymentMethods(ex, null).get("methods"),
                "cart", obj("total_price", total, "products", products, "vouchers", vouchers, "currency", ShopData.CURRENCY,
                        "errors", new JsonArray(), "summary", obj("layout_blocks", summary, "errors", summaryErrors)));
    }

    private static JsonObject summaryLine(String label, BigDecimal price) {
        return obj("headline", label, "fields", arr(obj("request_block", "display", "type", "display", "label", label,
                "name", "price", "content", obj("type", "summary_item", "price", price, "currency", ShopData.CURRENCY))));
    }

    /** Never pays: a known transaction at its price gets a declined payment, never an order. */
    private JsonObject buy(Exchange ex) {
        BigDecimal total = transactions.get(string(ex.json, "transaction_key"));
        JsonArray errors = new JsonArray();
        JsonArray paymentErrors = new JsonArray();
        if (total == null) {
            errors.add(error(null, "transaction_key", "unknown_transaction", "Unknown transaction, ask for the price first"));
        } else if (!ex.json.has("total_price") || total.compareTo(ex.json.get("total_price").getAsBigDecimal()) != 0) {
            errors.add(error(null, "total_price", "price_changed", "The price is now " + total));
        } else {
            paymentErrors.add(error(null, "payment_method", "payment_declined", "The payment was declined"));
        }
        return obj("transaction_key", string(ex.json, "transaction_key"), "errors", errors, "product_errors", new JsonArray(),
                "account_errors", new JsonArray(), "customer_consent_errors", new JsonArray(), "payment_errors", paymentErrors,
                "credits", new JsonArray());
    }

    // ---- payment methods ----

    private JsonObject paymentMethod(String id, ShopData.User user) {
        return obj("id", id, "method", id, "type", id, "name", data.paymentMethods.get(id), "provider", "stand-in",
                "customer_default", user != null && id.equals(user.defaultPaymentMethod), "default_settable", user != null,
                "deletable", user != null, "selectable", true, "quick_checkout_supported", false, "has_additional_step", false,
                "layout_blocks", new JsonArray(), "stored", user != null);
    }

    /** {method, methods, errors}: the user's methods, or all on offer without a user. */
    private JsonObject paymentMethods(Exchange ex, String method) {
        ShopData.User user = ex.user == null ? null : data.users.get(ex.user);
        JsonArray methods = new JsonArray();
        for (String id : user == null ? data.paymentMethods.keySet() : user.paymentMethods) {
            methods.add(paymentMethod(id, user));
        }
        return obj("method", method == null ? null : paymentMethod(method, user), "methods", methods, "errors", new JsonArray());
    }

    /** The user's methods followed by those on offer that the user has not added, which can be added alone. */
    private JsonObject paymentMethodOffers(Exchange ex) {
        JsonObject reply = paymentMethods(ex, null);
        ShopData.User user = ex.user == null ? null : data.users.get(ex.user);
        if (user == null) {
            return reply;
        }
        for (String id : data.paymentMethods.keySet()) {
            if (!user.paymentMethods.contains(id)) {
                JsonObject offer = paymentMethod(id, null);
                offer.addProperty("storable_standalone", true);
                reply.getAsJsonArray("methods").add(offer);
            }
        }
        return reply;
    }

    private Reply paymentMethodAdd(Exchange ex) {
        String id = string(ex.json, "id");
        if (!data.paymentMethods.containsKey(id)) {
            JsonObject reply = paymentMethods(ex, null);
            reply.getAsJsonArray("errors").add(error(null, "id", "unknown_method", "Unknown payment method"));
            return ok(reply);
        }
        ShopData.User user = data.users.get(ex.user);
        if (!user.paymentMethods.contains(id)) {
            user.paymentMethods.add(id);
        }
        if (user.defaultPaymentMethod == null) {
            user.defaultPaymentMethod = id;
        }
        return ok(paymentMethods(ex, id));
    }

    private Reply paymentMethodChange(Exchange ex, boolean remove, boolean setDefault) {
        String id = string(ex.json, "id");
        ShopData.User user = data.users.get(ex.user);
        if (!user.paymentMethods.contains(id)) {
            return message(404, "No such payment method");
        }
        JsonObject method = paymentMethod(id, user);
        if (remove) {
            user.paymentMethods.remove(id);
            if (id.equals(user.defaultPaymentMethod)) {
                user.defaultPaymentMethod = user.paymentMethods.isEmpty() ? null : user.paymentMethods.get(0);
            }
        }
        if (setDefault) {
            user.defaultPaymentMethod = id;
            method = paymentMethod(id, user);
        }
        JsonObject reply = paymentMethods(ex, null);
        reply.add("method", method);
        if (!remove && !setDefault) {
            reply.addProperty("method_id", id);
        }
        return ok(reply);
    }

    // ---- customer ----

    private JsonObject customerData(Exchange ex) {
        JsonObject customer = new JsonObject();
        for (Map.Entry<String, String> field : data.users.get(ex.user).customer.entrySet()) {
            customer.addProperty(field.getKey(), field.getValue());
        }
        return customer;
    }

    private JsonObject customerFields(Exchange ex) {
        ShopData.User user = ex.user == null ? null : data.users.get(ex.user);
        JsonArray fields = new JsonArray();
        // without a user: the registration form, with the new account's password
        for (String name : user == null ? new String[]{"first_name", "last_name", "email", "password"} : new String[]{"first_name", "last_name", "email"}) {
            fields.add(obj("request_block", "customer", "type", "customer", "label", name.replace('_', ' '), "name", name,
                    "value", user == null ? "" : user.customer.get(name),
                    "content", obj("type", name.equals("password") ? "password" : "text", "default", user == null ? "" : user.customer.get(name))));
        }
        return obj("layout_blocks", arr(obj("headline", "Customer data", "fields", fields)));
    }

    private JsonObject customerCredit(Exchange ex) {
        // a "customer_credit" field shows the "value" of its content (FieldTypeCustomerCredit)
        String credit = data.users.get(ex.user).credit + " " + ShopData.CURRENCY;
        JsonArray fields = arr(obj("request_block", "customer", "type", "customer_credit", "label", "Credit", "name", "credit",
                "value", credit, "content", obj("type", "customer_credit", "value", credit)));
        return obj("layout_blocks", arr(obj("headline", "Credit", "fields", fields)));
    }

    private static JsonObject externalEntitlementFields() {
        JsonArray fields = arr(obj("request_block", "external_entitlement", "type", "customer", "label", "Entitlement code",
                "name", "entitlement_code", "content", obj("type", "text", "default", "")));
        return obj("layout_blocks", arr(obj("headline", "External entitlement", "fields", fields)));
    }

    /** Links a known entitlement code to the user; an unknown or taken one is refused on its field. */
    private JsonObject externalEntitlementLink(Exchange ex) {
        JsonObject sent = ex.json.has("external_entitlement") && ex.json.get("external_entitlement").isJsonObject()
                ? ex.json.getAsJsonObject("external_entitlement") : ex.json;
        String code = string(sent, "entitlement_code");
        JsonArray errors = new JsonArray();
        if (code != null && data.externalEntitlements.containsKey(code) && data.externalEntitlements.get(code) == null) {
            data.externalEntitlements.put(code, ex.user);
        } else {
            errors.add(obj("field_request_block", "external_entitlement", "field_name", "entitlement_code",
                    "error_message", "Unknown entitlement code", "error_code", "unknown"));
        }
        return obj("errors", errors);
    }

    /** The user's connected clients, one revocable field each (content type "display_icon" takes the revoke behaviour). */
    private JsonArray connectedClients(Exchange ex) {
        JsonArray fields = new JsonArray();
        for (Map.Entry<String, String> client : data.users.get(ex.user).connectedClients.entrySet()) {
            fields.add(obj("request_block", "clients", "type", "tickeos_connect_client_authorized", "label", client.getValue(),
                    "name", client.getKey(), "value", "", "content", obj("type", "display_icon", "text", client.getValue())));
        }
        return fields.size() == 0 ? new JsonArray() : arr(obj("headline", "Connected apps", "fields", fields));
    }

    /** Revokes the clients sent as {"clients":{"<id>":"revoke"}}; answers with the clients left. */
    private JsonObject connectRevoke(Exchange ex) {
        JsonObject sent = ex.json.has("clients") ? ex.json.getAsJsonObject("clients") : new JsonObject();
        boolean revoked = false;
        for (Map.Entry<String, JsonElement> client : sent.entrySet()) {
            if ("revoke".equals(client.getValue().getAsString())
                    && data.users.get(ex.user).connectedClients.remove(client.getKey()) != null) {
                revoked = true;
            }
        }
        return obj("message", revoked ? "Access revoked" : "Nothing revoked", "layout_blocks", connectedClients(ex));
    }

    /** Saves the known fields; an unknown field, an empty last name or an e-mail without "@" is refused. */
    private JsonObject customerSave(Exchange ex) {
        ShopData.User user = data.users.get(ex.user);
        JsonObject sent = ex.json.has("customer") && ex.json.get("customer").isJsonObject() ? ex.json.getAsJsonObject("customer") : ex.json;
        JsonArray errors = new JsonArray();
        Map<String, String> accepted = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
            String name = field.getKey();
            String value = field.getValue().isJsonNull() ? "" : field.getValue().getAsString();
            if (!user.customer.containsKey(name)) {
                errors.add(error(null, name, "unknown_field", "Unknown field " + name));
            } else if (name.equals("email") && !value.contains("@")) {
                errors.add(error(null, name, "invalid_email", "Not an e-mail address"));
            } else if (name.equals("last_name") && value.isEmpty()) {
                errors.add(error(null, name, "required", "The last name is required"));
            } else {
                accepted.put(name, value);
            }
        }
        for (JsonElement refused : errors) {
            refused.getAsJsonObject().addProperty("field_request_block", "customer");
        }
        if (errors.size() == 0) {
            user.customer.putAll(accepted);
        }
        return obj("errors", errors, "message", errors.size() == 0 ? "Customer data saved" : "Customer data not saved");
    }

    /** Registers a new user named by the e-mail; refuses a taken or invalid e-mail, an empty last name or password. */
    private JsonObject register(Exchange ex) {
        JsonObject sent = ex.json.has("customer") && ex.json.get("customer").isJsonObject() ? ex.json.getAsJsonObject("customer") : ex.json;
        String email = string(sent, "email") == null ? "" : string(sent, "email");
        String password = string(sent, "password") == null ? "" : string(sent, "password");
        JsonArray errors = new JsonArray();
        if (!email.contains("@")) {
            errors.add(error(null, "email", "invalid_email", "Not an e-mail address"));
        } else if (data.users.containsKey(email)) {
            errors.add(error(null, "email", "taken", "There is an account for " + email + " already"));
        }
        if (string(sent, "last_name") == null || string(sent, "last_name").isEmpty()) {
            errors.add(error(null, "last_name", "required", "The last name is required"));
        }
        if (password.isEmpty()) {
            errors.add(error(null, "password", "required", "A password is required"));
        }
        for (JsonElement refused : errors) {
            refused.getAsJsonObject().addProperty("field_request_block", "customer");
        }
        if (errors.size() > 0) {
            return obj("errors", errors);
        }
        ShopData.User user = new ShopData.User(email, password, string(sent, "first_name"), string(sent, "last_name"), "0.00");
        user.customer.put("email", email);
        data.users.put(email, user);
        return obj("errors", errors, "username", email, "password", password);
    }

    /** Answers a reset request with where the link went, or that there is no such account. */
    private JsonObject passwordReset(Exchange ex) {
        ShopData.User user = data.users.get(string(ex.json, "username"));
        return obj("message", user == null ? "There is no account " + string(ex.json, "username")
                : "A link to reset the password of " + user.username + " was sent to " + user.customer.get("email"));
    }

    private JsonObject credentialsFields() {
        JsonArray fields = new JsonArray();
        for (String name : new String[]{"current_password", "new_password"}) {
            fields.add(obj("request_block", "credentials", "type", "customer", "label", name.replace('_', ' '), "name", name,
                    "value", "", "content", obj("type", "password")));
        }
        return obj("layout_blocks", arr(obj("headline", "Login data", "fields", fields)));
    }

    /** Changes the password when the current one is right and the new one not empty. */
    private JsonObject credentialsSave(Exchange ex) {
        ShopData.User user = data.users.get(ex.user);
        JsonObject sent = ex.json.has("credentials") && ex.json.get("credentials").isJsonObject() ? ex.json.getAsJsonObject("credentials") : ex.json;
        JsonArray errors = new JsonArray();
        if (!user.password.equals(string(sent, "current_password"))) {
            errors.add(error(null, "current_password", "wrong_password", "The current password is wrong"));
        } else if (string(sent, "new_password") == null || string(sent, "new_password").isEmpty()) {
            errors.add(error(null, "new_password", "required", "A new password is required"));
        }
        for (JsonElement refused : errors) {
            refused.getAsJsonObject().addProperty("field_request_block", "credentials");
        }
        if (errors.size() == 0) {
            user.password = string(sent, "new_password");
        }
        return obj("errors", errors, "message", errors.size() == 0 ? "The password was changed" : null);
    }

    // ---- storage ----

    private static JsonObject storageJson(String name, Map<String, String> values) {
        JsonArray items = new JsonArray();
        for (Map.Entry<String, String> value : values.entrySet()) {
            items.add(obj("key", value.getKey(), "value", value.getValue()));
        }
        return obj("name", name, "values", items);
    }

    private static JsonObject storagesJson(ShopData.User user) {
        JsonArray storages = new JsonArray();
        for (Map.Entry<String, Map<String, String>> storage : user.storages.entrySet()) {
            storages.add(storageJson(storage.getKey(), storage.getValue()));
        }
        return obj("storages", storages);
    }

    /** GET and PUT on the root, PUT on {@code /<name>/keys/<key>}, DELETE on {@code /<name>/values/<key>}. */
    private Reply storage(Exchange ex, String rest) {
        ShopData.User user = data.users.get(ex.user);
        String[] parts = rest.split("/");
        if (rest.isEmpty() && ex.method.equals("GET")) {
            return ok(storagesJson(user));
        }
        if (rest.isEmpty() && ex.method.equals("PUT")) {
            for (JsonElement element : ex.json.getAsJsonArray("storages")) {
                JsonObject storage = element.getAsJsonObject();
                Map<String, String> values = user.storages.computeIfAbsent(string(storage, "name"), name -> new LinkedHashMap<>());
                for (JsonElement item : storage.getAsJsonArray("values")) {
                    values.put(string(item.getAsJsonObject(), "key"), string(item.getAsJsonObject(), "value"));
                }
            }
            return ok(storagesJson(user));
        }
        if (parts.length == 4 && parts[2].equals("keys") && ex.method.equals("PUT")) {
            Map<String, String> values = user.storages.computeIfAbsent(parts[1], name -> new LinkedHashMap<>());
            values.put(parts[3], string(ex.json, "value"));
            return ok(storageJson(parts[1], values));
        }
        if (parts.length == 4 && parts[2].equals("values") && ex.method.equals("DELETE")) {
            Map<String, String> values = user.storages.get(parts[1]);
            if (values == null || values.remove(parts[3]) == null) {
                return new Reply(404, obj("errors", arr(obj("errorUid", UUID.randomUUID().toString(), "errorCode", "not_found",
                        "ref", parts[3], "data", new JsonObject())), "message", "No such storage value"));
            }
            return ok(storageJson(parts[1], values));
        }
        return message(404, "No such endpoint");
    }

    // ---- JSON ----

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonArray arr(JsonElement... elements) {
        JsonArray array = new JsonArray();
        for (JsonElement element : elements) {
            array.add(element);
        }
        return array;
    }

    /** An object from name, value pairs; a value is a JsonElement, String, Number, Boolean or null. */
    private static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            JsonElement element;
            if (value == null) {
                element = JsonNull.INSTANCE;
            } else if (value instanceof JsonElement) {
                element = (JsonElement) value;
            } else if (value instanceof Number) {
                element = new JsonPrimitive((Number) value);
            } else if (value instanceof Boolean) {
                element = new JsonPrimitive((Boolean) value);
            } else {
                element = new JsonPrimitive(value.toString());
            }
            object.add((String) pairs[i], element);
        }
        return object;
    }

    private static String sha1(JsonElement element) {
        return sha1(element.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha1(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
