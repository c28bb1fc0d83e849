/*
 * Stand-in for the shop backend (the shop, sign-in and billing server), which can't be had here:
 * the small data set ShopBackend answers from. A few products in two categories, two messages,
 * the payment methods on offer, two users with their passwords, customer data, credit, payment
 * methods, storages and connected T-Connect clients, the tickets each user owns plus one anonymous ticket, and the client ids
 * and T-Connect authorization codes access tokens are given for.
 */
package shopbackend;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ShopData {

    public static final class Product {
        public final int id;
        public final String name;
        public final String category;
        public final BigDecimal price;
        public final boolean anonymous;
        public final boolean storable;

        Product(int id, String name, String category, String price, boolean anonymous, boolean storable) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.price = new BigDecimal(price);
            this.anonymous = anonymous;
            this.storable = storable;
        }
    }

    public static final class User {
        public final String username;
        public String password;
        public final Map<String, String> customer = new LinkedHashMap<>();
        public final String credit;
        /** Payment method ids the user has added; the first is the default until another is set. */
        public final List<String> paymentMethods = new ArrayList<>();
        public String defaultPaymentMethod;
        /** Storage name -> key -> value. */
        public final Map<String, Map<String, String>> storages = new LinkedHashMap<>();
        /** T-Connect client id -> name: the clients the user let in. */
        public final Map<String, String> connectedClients = new LinkedHashMap<>();

        User(String username, String password, String firstName, String lastName, String credit) {
            this.username = username;
            this.password = password;
            this.credit = credit;
            customer.put("first_name", firstName);
            customer.put("last_name", lastName);
            customer.put("email", username + "@example.org");
        }
    }

    public static final class OwnedTicket {
        public final String ticketId;
        public final String purchaseId;
        public final String customerCode;
        public final int productId;
        /** The owning user's name, or null for a ticket bought anonymously. */
        public final String owner;
        /** The device the ticket is bound to, or null: then to the device that asks for it. */
        public volatile String device;
        /** Days since the ticket's validity began; it runs for 31 days, so after that it has expired. */
        public volatile int daysBegun = 1;

        OwnedTicket(String ticketId, String purchaseId, String customerCode, int productId, String owner) {
            this.ticketId = ticketId;
            this.purchaseId = purchaseId;
            this.customerCode = customerCode;
            this.productId = productId;
            this.owner = owner;
        }
    }

    public static final String CURRENCY = "EUR";

    /** Category id -> name. */
    public final Map<String, String> categories = new LinkedHashMap<>();
    public final List<Product> products = new ArrayList<>();
    /** Message id -> title. */
    public final Map<String, String> messages = new LinkedHashMap<>();
    /** Message id -> where it shows, for the messages not of the inbox ("info"). */
    public final Map<String, String> messagePlaces = new LinkedHashMap<>();
    /** Payment method id -> name, the methods a user can add. */
    public final Map<String, String> paymentMethods = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<OwnedTicket> tickets = new ArrayList<>();
    /** Client ids an access token can be asked for. */
    public final List<String> connectClients = new ArrayList<>();
    /** The T-Connect server whose authorization codes the code exchange takes. */
    public final String connectServer = "standin-connect";
    /** Authorization code -> user name; each code is taken once. */
    public final Map<String, String> connectCodes = new LinkedHashMap<>();
    /** External entitlement code -> the user it is linked to (null while unlinked). */
    public final Map<String, String> externalEntitlements = new LinkedHashMap<>();
    /** Product id -> filter string: products the app sells itself (through its journey planner). */
    public final Map<Integer, String> filterStrings = new LinkedHashMap<>();
    /** Product id -> {name, label, most}: a number its form asks for, refused above most. */
    public final Map<Integer, String[]> numberFields = new LinkedHashMap<>();
    /** Product id -> label of the start location its form asks for (the location picker). */
    public final Map<Integer, String> locationFields = new LinkedHashMap<>();
    /** Stop name -> {latitude, longitude}: the stops a location search finds. */
    public final Map<String, double[]> stops = new LinkedHashMap<>();
    /** Voucher code -> the id of the product it is redeemed for. */
    public final Map<String, Integer> vouchers = new LinkedHashMap<>();
    /** Product id -> {name, label, interval, days ahead}: a date its form asks for, from today to days ahead. */
    public final Map<Integer, String[]> dateFields = new LinkedHashMap<>();
    /** Product id -> {name, label, product ids...}: extras its form offers; each chosen one adds its price. */
    public final Map<Integer, String[]> subproductFields = new LinkedHashMap<>();
    /** Product id -> {label, number of zones, number required, content type, min length, max length}: the zones its form asks for. */
    public final Map<Integer, String[]> zoneFields = new LinkedHashMap<>();

    ShopData() {
        categories.put("single", "Single tickets");
        categories.put("season", "Season tickets");
        products.add(new Product(1, "Single ticket", "single", "2.90", true, false));
        products.add(new Product(2, "Day ticket", "single", "8.60", true, true));
        products.add(new Product(3, "Monthly pass", "season", "79.00", false, true));
        products.add(new Product(4, "Trip ticket", "single", "3.40", true, false));
        filterStrings.put(4, "trip:main-station:airport");
        products.add(new Product(5, "Group day ticket", "single", "15.90", true, true));
        numberFields.put(5, new String[]{"passengers", "Passengers", "5"});
        vouchers.put("FREE-DAY", 2);
        products.add(new Product(6, "Route ticket", "single", "4.20", true, false));
        locationFields.put(6, "From");
        stops.put("Dortmund Hbf", new double[]{51.5178, 7.4593});
        stops.put("Dortmund Stadthaus", new double[]{51.5136, 7.4657});
        products.add(new Product(11, "Week start ticket", "single", "24.50", true, false));
        dateFields.put(11, new String[]{"product_valid_from_date", "Valid from", "Tag", "6"});
        // extras are products of no category: sold only with another
        products.add(new Product(12, "Day ticket with extras", "single", "8.60", true, false));
        subproductFields.put(12, new String[]{"extras", "Extras", "13", "14"});
        products.add(new Product(13, "Bike pass", "extras", "2.50", true, false));
        products.add(new Product(14, "Dog pass", "extras", "1.80", true, false));
        products.add(new Product(16, "Zone ticket", "single", "3.10", true, false));
        zoneFields.put(16, new String[]{"Zones", "2", "1", "numeric", "1", "3"});

        messages.put("welcome", "Welcome to the stand-in shop");
        messages.put("works", "Track works on line 4");
        messages.put("closure", "Main station entrance closed");
        messagePlaces.put("closure", "inline_dashboard");

        paymentMethods.put("invoice", "Invoice");
        paymentMethods.put("sepa", "SEPA direct debit");
        paymentMethods.put("creditcard", "Credit card");

        User anna = new User("anna", "anna-password", "Anna", "Berg", "12.50");
        anna.paymentMethods.add("invoice");
        anna.defaultPaymentMethod = "invoice";
        Map<String, String> favourites = new LinkedHashMap<>();
        favourites.put("home", "Main station");
        anna.storages.put("favourites", favourites);
        users.put(anna.username, anna);
        User ben = new User("ben", "ben-password", "Ben", "Kurz", "0.00");
        ben.connectedClients.put("journey-planner", "Journey planner");
        ben.connectedClients.put("bike-share", "Bike share");
        users.put(ben.username, ben);
        // she pays by invoice or SEPA; season ticket management lists her "season_ticket" storage
        User carla = new User("carla", "carla-password", "Carla", "Lind", "0.00");
        carla.paymentMethods.add("invoice");
        carla.paymentMethods.add("sepa");
        carla.defaultPaymentMethod = "invoice";
        Map<String, String> seasonTickets = new LinkedHashMap<>();
        seasonTickets.put("season-1", "{\"identifier\":{\"type\":\"TICKeos\",\"service\":\"tickeos\",\"id\":3},"
                + "\"season_ticket\":{\"season_ticket_name\":\"Monthly pass to work\"}}");
        carla.storages.put("season_ticket", seasonTickets);
        users.put(carla.username, carla);

        tickets.add(new OwnedTicket("T-1001", "P-1001", "C-1001", 2, "anna"));
        tickets.add(new OwnedTicket("T-1002", "P-1002", "C-1002", 3, "anna"));
        tickets.add(new OwnedTicket("T-2001", "P-2001", "C-2001", 1, "ben"));
        OwnedTicket expired = new OwnedTicket("T-2002", "P-2002", "C-2002", 2, "ben");
        expired.daysBegun = 40;
        tickets.add(expired);
        tickets.add(new OwnedTicket("T-9001", "P-9001", "C-9001", 1, null));

        externalEntitlements.put("EXT-4711", null);
        connectClients.add("journey-planner");
        connectCodes.put("code-anna", "anna");
    }

    public Product product(int id) {
        for (Product product : products) {
            if (product.id == id) {
                return product;
            }
        }
        return null;
    }
}
