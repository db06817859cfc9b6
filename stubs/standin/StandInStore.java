/*
 * Stand-in for the Magento-style store server, which can't be had here. It is not part of the app:
 * the tests and the start run it on 127.0.0.1 and the app reaches it through the saved store URL.
 * Under /rest/V1/ it serves only what the app calls, with real state: customers and their passwords,
 * the products of catalog.json, countries, currency, guest carts, shipping and orders. Under
 * /pub/media/catalog/product/ it serves each product's image, a plain placeholder of one colour per
 * product from media/. What it refuses it answers with a 4xx and {"message": "..."}.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInStore {

    /** A refusal, answered with its status code and message. */
    static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Line {
        final int itemId;
        final JsonObject product;
        int qty;

        Line(int itemId, JsonObject product) {
            this.itemId = itemId;
            this.product = product;
        }

        BigDecimal price() {
            return product.get("price").getAsBigDecimal();
        }

        JsonObject json() {
            JsonObject item = new JsonObject();
            item.addProperty("item_id", itemId);
            item.addProperty("sku", product.get("sku").getAsString());
            item.addProperty("name", product.get("name").getAsString());
            item.addProperty("qty", qty);
            item.addProperty("price", price());
            item.addProperty("row_total", price().multiply(BigDecimal.valueOf(qty)));
            return item;
        }
    }

    static class Cart {
        final Map<String, Line> lines = new LinkedHashMap<>();
        JsonObject shippingMethod;
    }

    private static final String[][] PAYMENT_METHODS = {
            {"checkmo", "Check / Money order"}, {"banktransfer", "Bank Transfer Payment"}};
    private static final BigDecimal FLAT_RATE = new BigDecimal(5);
    private static final BigDecimal FREE_SHIPPING_FROM = new BigDecimal(100);
    private static final String IMAGES = "/pub/media/catalog/product";

    private final JsonObject catalog;
    private final HttpServer server;
    private final Map<String, JsonObject> customers = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Cart> carts = new HashMap<>();
    private final Map<String, JsonObject> orders = new HashMap<>();
    private int lastItemId, lastOrderId;
    private volatile String authorization;

    private StandInStore() throws IOException {
        catalog = new JsonParser().parse(new InputStreamReader(
                StandInStore.class.getResourceAsStream("catalog.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // One dispatcher thread handles every request, so the state needs no locks.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest/V1/", this::handle);
        server.createContext(IMAGES + "/", this::handle);
        server.start();
    }

    public static StandInStore start() throws IOException {
        return new StandInStore();
    }

    /** The store URL that a user types on the app's first screen. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The lines of the open cart of that id, or null for a closed or unknown cart. */
    public JsonArray cartItems(String id) {
        Cart cart = carts.get(id);
        return cart == null ? null : items(cart);
    }

    /** The Authorization header of the last request under /rest/V1/, or null if it had none. */
    public String authorization() {
        return authorization;
    }

    /** The placed order of that id, or null. */
    public JsonObject order(String id) {
        return orders.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(IMAGES + "/")) {
                answer = image(path.substring(IMAGES.length()));
            } else {
                authorization = exchange.getRequestHeaders().getFirst("Authorization");
                JsonObject body = exchange.getRequestMethod().equals("POST")
                        ? new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
                        : null;
                answer = route(exchange.getRequestMethod() + " " + path.substring("/rest/V1/".length()), body,
                        query(exchange.getRequestURI().getRawQuery()));
            }
        } catch (RuntimeException failed) {
            Refused refused = failed instanceof Refused
                    ? (Refused) failed : new Refused(400, "The request could not be read: " + failed);
            code = refused.code;
            JsonObject error = new JsonObject();
            error.addProperty("message", refused.getMessage());
            answer = error;
        }
        boolean image = answer instanceof byte[];
        byte[] bytes = image ? (byte[]) answer : new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", image ? "image/jpeg" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String request, JsonObject body, Map<String, String> query) {
        String[] part = request.split("/");
        if (request.equals("POST customers")) {
            return createCustomer(body);
        } else if (request.equals("POST integration/customer/token")) {
            return token(body);
        } else if (request.equals("GET products")) {
            return products(query);
        } else if (request.equals("GET directory/countries")) {
            return catalog.get("countries");
        } else if (request.equals("GET directory/currency")) {
            return catalog.get("currency");
        } else if (request.equals("POST guest-carts")) {
            String id = newId();
            carts.put(id, new Cart());
            return id;
        } else if (part.length == 3 && part[0].equals("POST guest-carts")) {
            Cart cart = cart(part[1]);
            switch (part[2]) {
                case "items":
                    return addItem(cart, body.getAsJsonObject("cartItem"));
                case "estimate-shipping-methods":
                    // The request body, where Magento takes the address to estimate for, is
                    // ignored here, so the methods offered depend only on the cart's lines.
                    return shippingMethods(cart);
                case "shipping-information":
                    return shippingInformation(cart, body.getAsJsonObject("addressInformation"));
                case "payment-information":
                    return placeOrder(part[1], cart, body);
            }
        }
        throw new Refused(404, "Request does not match any route.");
    }

    private JsonObject createCustomer(JsonObject body) {
        JsonObject customer = body.getAsJsonObject("customer");
        String email = required(customer, "email");
        required(customer, "firstname");
        required(customer, "lastname");
        String password = required(body, "password");
        if (customers.containsKey(email)) {
            throw new Refused(400, "A customer with the same email address already exists in an associated website.");
        }
        JsonObject created = customer.deepCopy();
        created.addProperty("id", customers.size() + 1);
        customers.put(email, created);
        passwords.put(email, password);
        return created;
    }

    /**
     * The token is a fresh random string that is stored nowhere, so no later request is checked
     * against it; Magento keeps the customer token and authorizes that customer's later requests
     * with it.
     */
    private String token(JsonObject body) {
        String email = required(body, "username");
        if (!required(body, "password").equals(passwords.get(email))) {
            throw new Refused(401, "The account sign-in was incorrect or your account is disabled temporarily. Please wait and try again later.");
        }
        return newId();
    }

    private JsonObject products(Map<String, String> query) {
        // Only the first filter of the first filter group is read, and its condition type and any
        // sort order are ignored, so a filter always acts as an exact match or as category
        // membership; Magento applies every group and filter and honours condition types such as
        // like and in.
        String field = query.get("searchCriteria[filterGroups][0][filters][0][field]");
        String value = query.get("searchCriteria[filterGroups][0][filters][0][value]");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : catalog.getAsJsonArray("products")) {
            JsonObject product = element.getAsJsonObject();
            if (field == null || matches(product, field, value)) {
                found.add(product);
            }
        }
        int size = query.containsKey("searchCriteria[pageSize]")
                ? Integer.parseInt(query.get("searchCriteria[pageSize]")) : found.size();
        int page = query.containsKey("searchCriteria[currentPage]")
                ? Integer.parseInt(query.get("searchCriteria[currentPage]")) : 1;
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, found.size()); i++) {
            items.add(found.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        answer.addProperty("total_count", found.size());
        return answer;
    }

    /** category_id is looked up in the product's category_ids; another field is compared as it is. */
    private static boolean matches(JsonObject product, String field, String value) {
        if (!field.equals("category_id")) {
            return product.has(field) && product.get(field).getAsString().equals(value);
        }
        JsonElement categories = attribute(product, "category_ids");
        return categories != null && categories.getAsJsonArray().contains(new JsonPrimitive(value));
    }

    /** The value of the product's custom attribute of that code, or null. */
    private static JsonElement attribute(JsonObject product, String code) {
        for (JsonElement attribute : product.getAsJsonArray("custom_attributes")) {
            JsonObject a = attribute.getAsJsonObject();
            if (a.get("attribute_code").getAsString().equals(code)) {
                return a.get("value");
            }
        }
        return null;
    }

    /** The placeholder file of the catalogue product whose image attribute is that path. */
    private byte[] image(String path) {
        URL file = StandInStore.class.getResource("media" + path);
        for (JsonElement product : catalog.getAsJsonArray("products")) {
            JsonElement image = attribute(product.getAsJsonObject(), "image");
            if (file != null && image != null && image.getAsString().equals(path)) {
                try {
                    return Files.readAllBytes(Paths.get(file.toURI()));
                } catch (IOException | URISyntaxException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new Refused(404, "The requested image doesn't exist.");
    }

    private Cart cart(String id) {
        Cart cart = carts.get(id);
        if (cart == null) {
            throw new Refused(404, "No such entity with cartId = " + id);
        }
        return cart;
    }

    private JsonObject addItem(Cart cart, JsonObject cartItem) {
        String sku = required(cartItem, "sku");
        int qty = cartItem.has("qty") ? cartItem.get("qty").getAsInt() : 1;
        if (qty < 1) {
            throw new Refused(400, "The quantity must be at least 1.");
        }
        Line line = cart.lines.get(sku);
        if (line == null) {
            for (JsonElement product : catalog.getAsJsonArray("products")) {
                if (product.getAsJsonObject().get("sku").getAsString().equals(sku)) {
                    line = new Line(++lastItemId, product.getAsJsonObject());
                }
            }
            if (line == null) {
                throw new Refused(404, "The product that was requested doesn't exist. Verify the product and try again.");
            }
            cart.lines.put(sku, line);
        }
        line.qty += qty;
        // The cart's contents changed, so the method chosen before must be chosen again.
        cart.shippingMethod = null;
        return line.json();
    }

    /** Flat rate per shipped item (virtual ones ship nothing); free shipping from a subtotal of 100. */
    private JsonArray shippingMethods(Cart cart) {
        int shipped = 0;
        for (Line line : cart.lines.values()) {
            if (!line.product.get("type_id").getAsString().equals("virtual")) {
                shipped += line.qty;
            }
        }
        JsonArray methods = new JsonArray();
        if (shipped > 0) {
            methods.add(method("flatrate", "Flat Rate", "Fixed", FLAT_RATE.multiply(BigDecimal.valueOf(shipped))));
            if (subtotal(cart).compareTo(FREE_SHIPPING_FROM) >= 0) {
                methods.add(method("freeshipping", "Free Shipping", "Free", BigDecimal.ZERO));
            }
        }
        return methods;
    }

    private static JsonObject method(String code, String carrierTitle, String methodTitle, BigDecimal amount) {
        JsonObject method = new JsonObject();
        method.addProperty("carrier_code", code);
        method.addProperty("method_code", code);
        method.addProperty("carrier_title", carrierTitle);
        method.addProperty("method_title", methodTitle);
        method.addProperty("amount", amount);
        method.addProperty("available", true);
        return method;
    }

    private JsonObject shippingInformation(Cart cart, JsonObject information) {
        if (!information.has("shipping_address")) {
            throw new Refused(400, "The shipping address is missing. Set the address and try again.");
        }
        String carrier = required(information, "shipping_carrier_code");
        String method = required(information, "shipping_method_code");
        cart.shippingMethod = null;
        for (JsonElement offered : shippingMethods(cart)) {
            JsonObject m = offered.getAsJsonObject();
            if (m.get("carrier_code").getAsString().equals(carrier) && m.get("method_code").getAsString().equals(method)) {
                cart.shippingMethod = m;
            }
        }
        if (cart.shippingMethod == null) {
            throw new Refused(400, "Carrier with such method not found: " + carrier + ", " + method);
        }
        JsonArray payments = new JsonArray();
        for (String[] payment : PAYMENT_METHODS) {
            JsonObject p = new JsonObject();
            p.addProperty("code", payment[0]);
            p.addProperty("title", payment[1]);
            payments.add(p);
        }
        JsonObject answer = new JsonObject();
        answer.add("payment_methods", payments);
        answer.add("totals", totals(cart));
        return answer;
    }

    private static JsonArray items(Cart cart) {
        JsonArray items = new JsonArray();
        for (Line line : cart.lines.values()) {
            items.add(line.json());
        }
        return items;
    }

    private static BigDecimal subtotal(Cart cart) {
        BigDecimal subtotal = BigDecimal.ZERO;
        for (Line line : cart.lines.values()) {
            subtotal = subtotal.add(line.price().multiply(BigDecimal.valueOf(line.qty)));
        }
        return subtotal;
    }

    private static JsonObject totals(Cart cart) {
        BigDecimal shipping = cart.shippingMethod.get("amount").getAsBigDecimal();
        // No discount rules are set up in this store.
        BigDecimal discount = BigDecimal.ZERO;
        JsonObject totals = new JsonObject();
        totals.addProperty("subtotal", subtotal(cart));
        totals.addProperty("shipping_amount", shipping);
        totals.addProperty("discount_amount", discount);
        totals.addProperty("grand_total", subtotal(cart).add(shipping).subtract(discount));
        totals.add("items", items(cart));
        return totals;
    }

    private String placeOrder(String cartId, Cart cart, JsonObject body) {
        if (cart.lines.isEmpty()) {
            throw new Refused(400, "The cart is empty. Add a product and try again.");
        }
        if (cart.shippingMethod == null) {
            throw new Refused(400, "The shipping method is missing. Select the shipping method and try again.");
        }
        String method = required(body.getAsJsonObject("paymentMethod"), "method");
        boolean offered = false;
        for (String[] payment : PAYMENT_METHODS) {
            offered |= payment[0].equals(method);
        }
        if (!offered) {
            throw new Refused(400, "The requested Payment Method is not available.");
        }
        String id = String.valueOf(++lastOrderId);
        JsonObject order = totals(cart);
        order.addProperty("increment_id", id);
        order.addProperty("customer_email", required(body, "email"));
        order.addProperty("payment_method", method);
        orders.put(id, order);
        // The cart becomes the order: it takes no more items.
        carts.remove(cartId);
        return id;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String required(JsonObject object, String field) {
        if (object == null || !object.has(field) || object.get(field).getAsString().isEmpty()) {
            throw new Refused(400, "\"" + field + "\" is required. Enter and try again.");
        }
        return object.get(field).getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                try {
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return query;
    }
}
