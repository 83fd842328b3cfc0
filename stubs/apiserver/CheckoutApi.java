// Stands in for the app's HTTP API: item suggestions, checkout, promo code, credit, membership and payment-hash endpoints, on the local API server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the school sells and what its users bought. The server prices every order from its
 * catalogue; the prices the app sends are not trusted.
 * <ul>
 * <li>Items: the store's (StoreApi), eBooks priced by LibraryApi; a live session (type livesession)
 * is priced by LiveSessionApi, and a paid order gives the buyer its seat.
 * GET courses/suggestions (name, packages) finds the store's items by a part of the title.</li>
 * <li>The membership ({@link #setMembership}) with its plans: GET content/public/membership/get.
 * A membership order item names the membership (id) and the plan (recurPeriod).</li>
 * <li>Promo codes ({@link #addPromoCode}): a percentage off, up to a largest discount, until they
 * expire. GET promocodes/applicable/get lists the codes that apply to the order's items (items),
 * with the total after each; POST promocodes/{code}/redeem (itemsData) answers whether the code is
 * valid, the discount and the new total, or the reason it is not.</li>
 * <li>Credits ({@link #setCredits}): GET transactions/credits/applicable/get (amount, items) answers
 * how many of the session user's credits the order can use and what they are worth.</li>
 * <li>Orders: POST pretransactions (transaction: ORDERID, items, promocode, creditsUsed, the
 * buyer's userEmail, userPhone, userName) creates the order for the session user, or, without a
 * session, for the account of the buyer's email: an existing one, the one account that has the
 * phone, or a new account (its password is in the answer); a phone that several accounts have
 * answers 409 with their emails (multipleUsers). An order whose total is 0 is paid at once and its
 * items are in the buyer's library (LibraryApi's, which also prices the eBooks); any other stays
 * unpaid, as no payment is taken here.</li>
 * <li>PayU: POST payum/hash and payub/hash sign the payment form's fields (key, txnid, amount,
 * productinfo, firstname, email, udf1-udf4) with the school's salt, for an unpaid order of this
 * amount; the answer is the hash as text.</li>
 * </ul>
 */
public final class CheckoutApi {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final ApiServer server;
    private volatile JsonObject membership;
    private final Map<String, JsonObject> promoCodes = new ConcurrentHashMap<>();
    /** Credits by user id: {credits, monetaryValue} (money one credit is worth). */
    private final Map<String, double[]> credits = new ConcurrentHashMap<>();
    private final List<JsonObject> orders = new CopyOnWriteArrayList<>();
    /**
     * The salt is a new random value for each CheckoutApi, where PayU gives a merchant one fixed
     * salt for its account, so a hash from payu[mb]/hash can only be checked against payuSalt() of
     * the same instance.
     */
    private final String payuSalt = Long.toHexString(RANDOM.nextLong());

    CheckoutApi(ApiServer server) {
        this.server = server;
    }

    /** The membership as content/public/membership/get answers it (id, title, currency, subscriptions ...). */
    public void setMembership(JsonObject membership) {
        this.membership = membership;
    }

    /** A code giving [percent] % off, at most [maxDiscount]; an expired code is refused. */
    public void addPromoCode(String code, double percent, double maxDiscount, boolean expired) {
        JsonObject promo = new JsonObject();
        promo.addProperty("id", "promo-" + Long.toHexString(RANDOM.nextLong()));
        promo.addProperty("code", code);
        promo.addProperty("discountValue", percent);
        promo.addProperty("maxDiscountValue", maxDiscount);
        promo.addProperty("expired", expired);
        promoCodes.put(code.toUpperCase(Locale.ROOT), promo);
    }

    /** Gives the user [amount] credits, each worth [monetaryValue]. */
    public void setCredits(String userId, double amount, double monetaryValue) {
        credits.put(userId, new double[]{amount, monetaryValue});
    }

    /** The orders made, oldest first: orderId, userId, items (ids), total, paymentGateway, status (paid or unpaid). */
    public List<JsonObject> orders() {
        return orders;
    }

    /** The salt PayU knows the school by (a test computes the expected hash with it). */
    public String payuSalt() {
        return payuSalt;
    }

    /** Answers the request when it is one of these endpoints; false otherwise. */
    boolean route(HttpExchange exchange, String method, String path, Map<String, String> params) throws IOException {
        if (method.equals("GET") && path.equals("courses/suggestions")) {
            suggestions(exchange, params);
        } else if (method.equals("GET") && path.equals("content/public/membership/get")) {
            if (membership == null) ApiServer.send(exchange, 404, "{\"message\":\"No membership\"}");
            else ApiServer.send(exchange, 200, membership.toString());
        } else if (method.equals("GET") && path.equals("promocodes/applicable/get")) {
            applicablePromoCodes(exchange, params);
        } else if (method.equals("POST") && path.matches("promocodes/[^/]+/redeem")) {
            redeem(exchange, path.split("/")[1], params);
        } else if (method.equals("GET") && path.equals("transactions/credits/applicable/get")) {
            applicableCredits(exchange, params);
        } else if (method.equals("POST") && path.equals("pretransactions")) {
            createOrder(exchange, params);
        } else if (method.equals("POST") && path.matches("payu[mb]/hash")) {
            payuHash(exchange, params);
        } else {
            return false;
        }
        return true;
    }

    private void suggestions(HttpExchange exchange, Map<String, String> params) throws IOException {
        String name = params.getOrDefault("name", "").toLowerCase(Locale.ROOT);
        boolean packages = "true".equals(params.get("packages"));
        JsonArray data = new JsonArray();
        List<JsonObject> byTitle = new ArrayList<>(server.store().items.values());
        byTitle.sort((a, b) -> titleOf(a).compareTo(titleOf(b)));
        for (JsonObject item : byTitle) {
            String title = titleOf(item);
            if (!name.isEmpty() && title.toLowerCase(Locale.ROOT).contains(name)
                    && (packages || !item.get("type").getAsString().contains("package"))) {
                JsonObject resource = new JsonObject();
                resource.addProperty("galridex:title", title);
                JsonObject suggestion = new JsonObject();
                suggestion.addProperty("_id", item.get("_id").getAsString());
                suggestion.add("galridex:resource", resource);
                data.add(suggestion);
            }
        }
        JsonObject json = new JsonObject();
        json.add("data", data);
        ApiServer.send(exchange, 200, json.toString());
    }

    /** The catalogue price of one order item (an item JSON the app sends), or -1 if the server sells no such item. */
    private double priceOf(JsonObject orderItem) {
        String id = ApiServer.text(orderItem, "id").isEmpty() ? ApiServer.text(orderItem, "_id") : ApiServer.text(orderItem, "id");
        if (membership != null && "membership".equals(ApiServer.text(orderItem, "type")) && id.equals(ApiServer.text(membership, "id"))) {
            for (JsonElement s : membership.getAsJsonArray("subscriptions")) {
                JsonObject plan = s.getAsJsonObject();
                if (ApiServer.text(plan, "subscriptionRecurPeriod").equals(ApiServer.text(orderItem, "recurPeriod"))) {
                    double discounted = plan.has("subscriptionDiscountedAmount") ? plan.get("subscriptionDiscountedAmount").getAsDouble() : 0;
                    return discounted > 0 ? discounted : plan.get("subscriptionAmount").getAsDouble();
                }
            }
            return -1;
        }
        if ("livesession".equals(ApiServer.text(orderItem, "type"))) {
            JsonObject session = server.liveSessions().session(id);
            return session == null ? -1 : session.get("price").getAsDouble();
        }
        JsonObject item = server.store().items.get(id);
        return item == null ? server.library().price(id) : Double.parseDouble(ApiServer.text(item.getAsJsonObject("galridex:resource"), "galridex:price"));
    }

    private static String titleOf(JsonObject storeItem) {
        return ApiServer.text(storeItem.getAsJsonObject("galridex:resource"), "galridex:title");
    }

    private static String idOf(JsonObject orderItem) {
        return ApiServer.text(orderItem, "id").isEmpty() ? ApiServer.text(orderItem, "_id") : ApiServer.text(orderItem, "id");
    }

    /** The order items of a JSON array parameter, or null when it is missing or one of them is not sold here. */
    private List<JsonObject> orderItems(String json) {
        List<JsonObject> list = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                if (priceOf(e.getAsJsonObject()) < 0) return null;
                list.add(e.getAsJsonObject());
            }
        } catch (RuntimeException e) {
            return null;
        }
        return list.isEmpty() ? null : list;
    }

    private double total(List<JsonObject> orderItems) {
        double total = 0;
        for (JsonObject item : orderItems) total += priceOf(item);
        return total;
    }

    /** The discount [promo] gives on [total]. */
    private static double discount(JsonObject promo, double total) {
        return round(Math.min(total * promo.get("discountValue").getAsDouble() / 100, promo.get("maxDiscountValue").getAsDouble()));
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private void applicablePromoCodes(HttpExchange exchange, Map<String, String> params) throws IOException {
        List<JsonObject> orderItems = orderItems(params.getOrDefault("items", ""));
        if (orderItems == null) {
            ApiServer.send(exchange, 400, "{\"message\":\"Unknown items\"}");
            return;
        }
        double total = total(orderItems);
        JsonArray list = new JsonArray();
        for (JsonObject promo : promoCodes.values()) {
            if (promo.get("expired").getAsBoolean()) continue;
            JsonObject code = new JsonObject();
            code.addProperty("code", promo.get("code").getAsString());
            code.add("discountValue", promo.get("discountValue"));
            code.add("maxDiscountValue", promo.get("maxDiscountValue"));
            code.addProperty("discount", discount(promo, total));
            code.addProperty("discountedAmount", round(total - discount(promo, total)));
            list.add(code);
        }
        ApiServer.send(exchange, 200, list.toString());
    }

    private void redeem(HttpExchange exchange, String code, Map<String, String> params) throws IOException {
        List<JsonObject> orderItems = orderItems(params.getOrDefault("itemsData", ""));
        JsonObject promo = promoCodes.get(code.toUpperCase(Locale.ROOT));
        JsonObject json = new JsonObject();
        if (orderItems == null) {
            json.addProperty("valid", false);
            json.addProperty("error", "These items can't be bought");
        } else if (promo == null) {
            json.addProperty("valid", false);
            json.addProperty("error", "Invalid promo code");
        } else if (promo.get("expired").getAsBoolean()) {
            json.addProperty("valid", false);
            json.addProperty("error", "This promo code has expired");
        } else {
            double total = total(orderItems);
            json.addProperty("valid", true);
            json.add("id", promo.get("id"));
            json.add("code", promo.get("code"));
            json.addProperty("discount", discount(promo, total));
            json.addProperty("total", round(total - discount(promo, total)));
        }
        ApiServer.send(exchange, 200, json.toString());
    }

    private void applicableCredits(HttpExchange exchange, Map<String, String> params) throws IOException {
        String userId = server.sessionUserId(exchange, params);
        List<JsonObject> orderItems = orderItems(params.getOrDefault("items", ""));
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
            return;
        }
        if (orderItems == null) {
            ApiServer.send(exchange, 400, "{\"message\":\"Unknown items\"}");
            return;
        }
        double payable = Math.min(total(orderItems), parse(params.get("amount")));
        double[] wallet = credits.getOrDefault(userId, new double[]{0, 1});
        double value = round(Math.min(wallet[0] * wallet[1], payable));
        JsonObject json = new JsonObject();
        json.addProperty("creditsApplicable", wallet[1] > 0 ? value / wallet[1] : 0);
        json.addProperty("creditsValue", value);
        json.addProperty("monetaryValue", wallet[1]);
        ApiServer.send(exchange, 200, json.toString());
    }

    private void createOrder(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject transaction;
        try {
            transaction = JsonParser.parseString(params.getOrDefault("transaction", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            ApiServer.send(exchange, 400, "{\"response\":false,\"message\":\"Invalid order\"}");
            return;
        }
        JsonElement itemsJson = transaction.get("items");
        List<JsonObject> orderItems = itemsJson == null ? null : orderItems(itemsJson.toString());
        if (orderItems == null || ApiServer.text(transaction, "ORDERID").isEmpty()) {
            ApiServer.send(exchange, 200, "{\"response\":false,\"message\":\"These items can't be bought\"}");
            return;
        }
        JsonObject buyer = null;
        String userId = server.sessionUserId(exchange, params);
        if (userId == null) {
            buyer = guestBuyer(exchange, transaction);
            if (buyer == null) return;
            userId = buyer.get("userId").getAsString();
        }
        double total = total(orderItems);
        JsonObject promo = promoCodes.get(ApiServer.text(transaction, "promocode").toUpperCase(Locale.ROOT));
        if (promo != null && !promo.get("expired").getAsBoolean()) total -= discount(promo, total);
        double[] wallet = credits.get(userId);
        double creditsValue = 0;
        if (wallet != null && transaction.has("creditsValue")) {
            creditsValue = Math.min(Math.min(wallet[0] * wallet[1], total), parse(ApiServer.text(transaction, "creditsValue")));
            total -= creditsValue;
        }
        total = round(Math.max(total, 0));
        JsonObject order = new JsonObject();
        order.addProperty("orderId", ApiServer.text(transaction, "ORDERID"));
        order.addProperty("userId", userId);
        JsonArray ids = new JsonArray();
        for (JsonObject item : orderItems) ids.add(idOf(item));
        order.add("items", ids);
        order.addProperty("total", total);
        order.addProperty("paymentGateway", ApiServer.text(transaction, "paymentGateway"));
        order.addProperty("status", total == 0 ? "paid" : "unpaid");
        orders.add(order);
        if (total == 0) {
            if (creditsValue > 0) wallet[0] -= creditsValue / wallet[1];
            for (JsonObject item : orderItems) {
                server.library().grant(userId, idOf(item), false);
                if ("livesession".equals(ApiServer.text(item, "type"))) server.liveSessions().addSeat(idOf(item), userId);
            }
        }
        JsonObject json = order.deepCopy();
        json.addProperty("response", true);
        if (buyer != null) json.add("user", buyer);
        ApiServer.send(exchange, 200, json.toString());
    }

    /**
     * The account a guest's order is for (userId, email, phone, newUser, and a new account's
     * password), or null when the answer (409: several accounts have the phone) has been sent.
     */
    private JsonObject guestBuyer(HttpExchange exchange, JsonObject transaction) throws IOException {
        String email = ApiServer.text(transaction, "userEmail").toLowerCase(Locale.ROOT);
        String phone = ApiServer.text(transaction, "userPhone").replaceAll("[^0-9+]", "");
        JsonObject user = email.isEmpty() ? null : server.userByEmail(email);
        if (user == null && phone.length() > 4) {
            List<JsonObject> withPhone = new ArrayList<>();
            for (JsonObject u : server.users()) {
                if (u.has("phone") && u.get("phone").getAsString().equals(phone)) withPhone.add(u);
            }
            if (withPhone.size() > 1) {
                List<String> sorted = new ArrayList<>();
                for (JsonObject u : withPhone) sorted.add(plainEmail(u));
                Collections.sort(sorted);
                JsonArray emails = new JsonArray();
                for (String e : sorted) emails.add(e);
                JsonObject json = new JsonObject();
                json.addProperty("response", false);
                json.addProperty("message", "Several accounts have this phone: choose one");
                json.add("multipleUsers", emails);
                ApiServer.send(exchange, 409, json.toString());
                return null;
            }
            if (withPhone.size() == 1) user = withPhone.get(0);
        }
        JsonObject buyer = new JsonObject();
        if (user != null) {
            buyer.add("userId", user.get("userId"));
            buyer.addProperty("email", plainEmail(user));
            if (user.has("phone")) buyer.add("phone", user.get("phone"));
            buyer.addProperty("newUser", false);
            return buyer;
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            ApiServer.send(exchange, 200, "{\"response\":false,\"message\":\"Please enter a valid email\"}");
            return null;
        }
        String password = Long.toHexString(RANDOM.nextLong());
        String name = ApiServer.text(transaction, "userName");
        String id = server.createUser(email, password, name);
        if (phone.length() > 4) server.setPhone(email, phone);
        // the account was made at checkout: its owner still has to complete the sign-up
        server.profileOf(id).addProperty("signUp", false);
        buyer.addProperty("userId", id);
        buyer.addProperty("email", email);
        if (phone.length() > 4) buyer.addProperty("phone", "+" + phone.replace("+", ""));
        buyer.addProperty("userName", name);
        buyer.addProperty("newUser", true);
        buyer.addProperty("password", password);
        return buyer;
    }

    private String plainEmail(JsonObject user) {
        String email = user.get("email").getAsString();
        String prefix = server.org().get("alias").getAsString() + "-";
        return email.startsWith(prefix) ? email.substring(prefix.length()) : email;
    }

    private void payuHash(HttpExchange exchange, Map<String, String> params) throws IOException {
        String orderId = params.getOrDefault("txnid", "");
        JsonObject order = null;
        for (JsonObject o : orders) {
            if (o.get("orderId").getAsString().equals(orderId)) order = o;
        }
        String key = params.getOrDefault("key", "");
        boolean knownKey = key.equals(ApiServer.text(server.org(), "payubizKey")) || key.equals(ApiServer.text(server.org(), "payumoneyKey"));
        if (!knownKey || order == null || !order.get("status").getAsString().equals("unpaid")
                || Math.abs(parse(params.get("amount")) - order.get("total").getAsDouble()) > 0.005) {
            ApiServer.send(exchange, 400, "{\"message\":\"The payment does not match an unpaid order\"}");
            return;
        }
        String signed = String.join("|", key, orderId, params.get("amount"), params.getOrDefault("productinfo", ""),
                params.getOrDefault("firstname", ""), params.getOrDefault("email", ""), params.getOrDefault("udf1", ""),
                params.getOrDefault("udf2", ""), params.getOrDefault("udf3", ""), params.getOrDefault("udf4", ""),
                "", "", "", "", "", "", payuSalt);
        ApiServer.send(exchange, 200, sha512(signed));
    }

    /** The SHA-512 of [text] in lower-case hex, as PayU's form takes it. */
    public static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A number the app sends (locale separators aside); 0 when there is none. */
    private static double parse(String number) {
        try {
            return number == null ? 0 : Double.parseDouble(number.trim().replace(",", "."));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
