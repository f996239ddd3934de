/*
 * Stand-in for the meter service (the REST server the app syncs with), used by the tests and the
 * start. It keeps accounts, meters, readings, reading requests and images in memory and answers
 * the requests of com.lorlebex.pixometer.networking on 127.0.0.1 only. It is not the real service.
 */
package meterservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * In-memory meter service. Start it with {@link #start(int)}, point the app's server_url at
 * {@link #getBaseUrl()}, and stop it with {@link #stop()}.
 */
public class MeterService {

    // Error codes of the X-Lorlebex-Error header (the client's LorlebexErrorStatus).
    public static final int ACCOUNT_INACTIVE = 1;
    public static final int ACCOUNT_DOES_NOT_EXIST = 2;
    public static final int WRONG_PASSWORD = 3;
    public static final int PASSWORD_TOO_SHORT = 4;
    public static final int INVALID_EMAIL_ADDRESS = 5;
    public static final int ALREADY_EXISTS = 6;
    public static final int LOGGED_INTO_INACTIVE_ACCOUNT = 10;
    public static final int NOT_LOGGED_IN = 11;

    private static final int MIN_PASSWORD_LENGTH = 8;
    private static final int DEFAULT_PAGE_SIZE = 100;
    private static final int MAX_PAGE_SIZE = 1000;
    private static final String API = "api/v1/";
    private static final String ACTIVATE = "accounts/activate/";
    private static final String ACTIVATE_COMPLETE = "complete";
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    private final Map<Integer, Meter> meters = new LinkedHashMap<Integer, Meter>();
    private final Map<Integer, Reading> readings = new LinkedHashMap<Integer, Reading>();
    private final Map<Integer, ReadingRequest> readingRequests = new LinkedHashMap<Integer, ReadingRequest>();
    private final Map<Integer, Image> images = new LinkedHashMap<Integer, Image>();
    private int nextId = 1;
    private String lastActivationLink;

    private HttpServer server;
    private ExecutorService executor;

    // ---------------------------------------------------------------------------------------------
    // In-process API for tests and the start

    /** Starts listening on 127.0.0.1:port; port 0 picks a free port. */
    public synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "meter-service");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** "http://127.0.0.1:&lt;port&gt;/", ending in a slash. */
    public synchronized String getBaseUrl() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** The activation link printed last, or null if nobody registered yet. */
    public synchronized String getLastActivationLink() {
        return lastActivationLink;
    }

    /** The activation link of the account with this e-mail, or null if there is none. */
    public synchronized String getActivationLink(String email) {
        Account account = findAccount(email);
        return account == null ? null : activationLink(account);
    }

    /** Sets the feature flags users/&lt;id&gt;/ reports for the account with this e-mail. */
    public synchronized void setFeatures(String email, boolean barcode, boolean notes,
            boolean extendedMeterAttributes, int maxMeters) {
        Account account = findAccount(email);
        if (account == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        account.barcode = barcode;
        account.notes = notes;
        account.extendedMeterAttributes = extendedMeterAttributes;
        account.maxMeters = maxMeters;
    }

    /**
     * Creates a reading request for the meter with this url, as the service's staff would. Dates
     * are "yyyy-MM-dd" and both ends count. Returns the new reading request's url.
     */
    public synchronized String createReadingRequest(String meterUrl, String plannedReadingDate,
            String plannedReadingDateEnd, double minExpectedValue, double maxExpectedValue,
            double minExpectedValueSecondTariff, double maxExpectedValueSecondTariff) {
        Meter meter = null;
        for (Meter candidate : meters.values()) {
            if (meterUrl(candidate).equals(meterUrl)) {
                meter = candidate;
            }
        }
        if (meter == null) {
            throw new IllegalArgumentException("no meter " + meterUrl);
        }
        ReadingRequest request = new ReadingRequest();
        request.id = nextId++;
        request.meter = meter;
        request.plannedReadingDate = LocalDate.parse(plannedReadingDate);
        request.plannedReadingDateEnd = LocalDate.parse(plannedReadingDateEnd);
        request.minExpectedValue = minExpectedValue;
        request.maxExpectedValue = maxExpectedValue;
        request.minExpectedValueSecondTariff = minExpectedValueSecondTariff;
        request.maxExpectedValueSecondTariff = maxExpectedValueSecondTariff;
        readingRequests.put(request.id, request);
        return readingRequestUrl(request);
    }

    /** Runs the service alone: optional argument is the port (default: a free one). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        MeterService service = new MeterService();
        service.start(port);
        System.out.println("Meter service stand-in listening on " + service.getBaseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------------
    // Stored things

    private static class Account {
        int id;
        String email;
        String password;
        String token;
        String activationToken;
        boolean active;
        boolean barcode;
        boolean notes;
        boolean extendedMeterAttributes;
        int maxMeters;
    }

    private static class Meter {
        int id;
        Account owner;
        Instant created;
        JsonObject fields;
    }

    private static class Reading {
        int id;
        Account owner;
        Meter meter;
        Instant created;
        Instant readingDate;
        String appliedMethod;
        String value;
        String valueSecondTariff;
        int providedFractionDigits;
        int providedFractionDigitsSecondTariff;
        JsonObject imageMeta;
        JsonObject imageSecondTariffMeta;
    }

    private static class ReadingRequest {
        int id;
        Meter meter;
        LocalDate plannedReadingDate;
        LocalDate plannedReadingDateEnd;
        double minExpectedValue;
        double maxExpectedValue;
        double minExpectedValueSecondTariff;
        double maxExpectedValueSecondTariff;
    }

    private static class Image {
        int id;
        Account owner;
        Instant created;
        byte[] bytes;
    }

    /** An answer other than success: status, optional X-Lorlebex-Error code, message. */
    private static class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final Integer code;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        HttpError(int status, Integer code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One parsed request, with its body already read. */
    private static class Call {
        String method;
        String path;
        String query;
        Headers headers;
        byte[] body;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getRawPath();
            call.query = exchange.getRequestURI().getRawQuery();
            call.headers = exchange.getRequestHeaders();
            call.body = readAll(exchange.getRequestBody());
            try {
                synchronized (this) {
                    dispatch(exchange, call);
                }
            } catch (HttpError error) {
                sendError(exchange, error);
            } catch (RuntimeException e) {
                e.printStackTrace();
                sendError(exchange, new HttpError(500, null, "Internal error: " + e));
            }
        } finally {
            exchange.close();
        }
    }

    private void dispatch(HttpExchange exchange, Call call) throws IOException, HttpError {
        String path = call.path;
        if (path.startsWith("/" + ACTIVATE)) {
            handleActivation(exchange, call, path.substring(ACTIVATE.length() + 1));
            return;
        }
        if (!path.startsWith("/" + API)) {
            throw notFound();
        }
        String rest = path.substring(API.length() + 1);
        if (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        String[] parts = rest.split("/", -1);
        String first = parts[0];

        // calls without a token
        if (parts.length == 1 && first.equals("api-token-auth")) {
            requireMethod(call, "POST");
            sendJson(exchange, 200, login(parseObject(call)));
            return;
        }
        if (parts.length == 1 && first.equals("users") && call.method.equals("POST")) {
            sendJson(exchange, 201, register(parseObject(call)));
            return;
        }

        Account account = authenticate(call);

        if (parts.length == 2 && first.equals("users")) {
            requireMethod(call, "GET");
            requireOwnId(account, parts[1]);
            sendJson(exchange, 200, userJson(account));
            return;
        }
        if (!account.active) {
            throw new HttpError(403, LOGGED_INTO_INACTIVE_ACCOUNT, "This account is not activated yet.");
        }

        if (parts.length == 2 && first.equals("user-hash")) {
            requireMethod(call, "GET");
            requireOwnId(account, parts[1]);
            JsonObject json = new JsonObject();
            json.addProperty("changed_hash", userHash(account));
            sendJson(exchange, 200, json);
        } else if (parts.length == 1 && first.equals("meters")) {
            if (call.method.equals("POST")) {
                sendJson(exchange, 201, meterJson(createMeter(account, parseObject(call))));
            } else {
                requireMethod(call, "GET");
                sendJson(exchange, 200, page(call, meterJsons(account), null));
            }
        } else if (parts.length == 1 && first.equals("meter-hashes")) {
            requireMethod(call, "GET");
            List<JsonObject> items = meterJsons(account);
            sendJson(exchange, 200, page(call, urlHashes(items), collectionHash(items)));
        } else if (parts.length == 1 && first.equals("readings")) {
            if (call.method.equals("POST")) {
                sendJson(exchange, 201, readingJson(createReading(account, parseObject(call))));
            } else {
                requireMethod(call, "GET");
                sendJson(exchange, 200, page(call, readingJsons(account), null));
            }
        } else if (parts.length == 2 && first.equals("readings")) {
            Reading reading = readings.get(parseId(parts[1]));
            if (reading == null || reading.owner != account) {
                throw notFound();
            }
            if (call.method.equals("DELETE")) {
                readings.remove(reading.id);
                send(exchange, 204, null, null);
            } else {
                requireMethod(call, "GET");
                sendJson(exchange, 200, readingJson(reading));
            }
        } else if (parts.length == 1 && first.equals("reading-hashes")) {
            requireMethod(call, "GET");
            List<JsonObject> items = readingJsons(account);
            sendJson(exchange, 200, page(call, urlHashes(items), collectionHash(items)));
        } else if (parts.length == 1 && first.equals("reading_requests")) {
            requireMethod(call, "GET");
            sendJson(exchange, 200, page(call, readingRequestJsons(account), null));
        } else if (parts.length == 2 && first.equals("reading_requests")) {
            requireMethod(call, "GET");
            ReadingRequest request = readingRequests.get(parseId(parts[1]));
            if (request == null || request.meter.owner != account) {
                throw notFound();
            }
            sendJson(exchange, 200, readingRequestJson(request));
        } else if (parts.length == 1 && first.equals("reading_request-hashes")) {
            requireMethod(call, "GET");
            List<JsonObject> items = readingRequestJsons(account);
            sendJson(exchange, 200, page(call, urlHashes(items), collectionHash(items)));
        } else if (parts.length == 1 && first.equals("images")) {
            requireMethod(call, "POST");
            sendJson(exchange, 201, imageJson(createImage(account, call)));
        } else if (parts.length == 3 && first.equals("images") && parts[2].equals("download")) {
            requireMethod(call, "GET");
            Image image = images.get(parseId(parts[1]));
            if (image == null || image.owner != account) {
                throw notFound();
            }
            send(exchange, 200, "image/jpeg", image.bytes);
        } else {
            throw notFound();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts

    private JsonObject register(JsonObject body) throws HttpError {
        String email = string(body, "email");
        String password = string(body, "password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new HttpError(400, INVALID_EMAIL_ADDRESS, "Please enter a valid e-mail address.");
        }
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            throw new HttpError(400, PASSWORD_TOO_SHORT,
                    "The password must be at least " + MIN_PASSWORD_LENGTH + " characters long.");
        }
        if (findAccount(email) != null) {
            throw new HttpError(409, ALREADY_EXISTS, "An account with this e-mail address already exists.");
        }
        Account account = new Account();
        account.id = nextId++;
        account.email = email;
        account.password = password;
        account.token = randomToken();
        account.activationToken = randomToken();
        accounts.put(account.id, account);

        lastActivationLink = activationLink(account);
        System.out.println("Activation link for " + email + ": " + lastActivationLink);

        JsonObject json = new JsonObject();
        json.addProperty("user_id", account.id);
        json.addProperty("token", account.token);
        json.addProperty("email", account.email);
        json.addProperty("url", userUrl(account));
        return json;
    }

    private JsonObject login(JsonObject body) throws HttpError {
        String email = string(body, "email");
        String password = string(body, "password");
        if (email == null || password == null) {
            throw new HttpError(400, null, "E-mail address and password are required.");
        }
        Account account = findAccount(email);
        if (account == null) {
            throw new HttpError(400, ACCOUNT_DOES_NOT_EXIST, "There is no account with this e-mail address.");
        }
        if (!account.password.equals(password)) {
            throw new HttpError(400, WRONG_PASSWORD, "The password is wrong.");
        }
        if (!account.active) {
            throw new HttpError(400, ACCOUNT_INACTIVE, "This account is not activated yet.");
        }
        JsonObject json = new JsonObject();
        json.addProperty("user_id", account.id);
        json.addProperty("token", account.token);
        return json;
    }

    private void handleActivation(HttpExchange exchange, Call call, String rest) throws IOException, HttpError {
        requireMethod(call, "GET");
        String token = rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest;
        if (token.isEmpty() || token.contains("/")) {
            throw notFound();
        }
        if (token.equals(ACTIVATE_COMPLETE)) {
            sendHtml(exchange, 200, "Your account is activated. You can now sign in with the app.");
            return;
        }
        Account account = null;
        for (Account candidate : accounts.values()) {
            if (candidate.activationToken.equals(token)) {
                account = candidate;
            }
        }
        if (account == null) {
            sendHtml(exchange, 200, "This activation link is not valid.");
            return;
        }
        account.active = true;
        exchange.getResponseHeaders().set("Location", getBaseUrl() + ACTIVATE + ACTIVATE_COMPLETE + "/");
        send(exchange, 302, null, null);
    }

    private Account authenticate(Call call) throws HttpError {
        String header = call.headers.getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "Token ", 0, 6)) {
            String token = header.substring(6).trim();
            for (Account account : accounts.values()) {
                if (account.token.equals(token)) {
                    return account;
                }
            }
        }
        throw new HttpError(401, NOT_LOGGED_IN, "Authentication credentials were not provided or are invalid.");
    }

    private void requireOwnId(Account account, String id) throws HttpError {
        if (parseId(id) != account.id) {
            throw notFound();
        }
    }

    private Account findAccount(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    private JsonObject userJson(Account account) {
        JsonObject features = new JsonObject();
        features.addProperty("barcode", account.barcode);
        features.addProperty("notes", account.notes);
        features.addProperty("extended_meter_attributes", account.extendedMeterAttributes);
        features.addProperty("max_meters", account.maxMeters);
        JsonObject json = new JsonObject();
        json.addProperty("url", userUrl(account));
        json.addProperty("email", account.email);
        json.addProperty("is_active", account.active);
        json.add("features", features);
        return json;
    }

    private String activationLink(Account account) {
        return getBaseUrl() + ACTIVATE + account.activationToken + "/";
    }

    // ---------------------------------------------------------------------------------------------
    // Meters

    private static final String[] METER_STRINGS = {"appearance", "location_in_building", "meter_id",
            "physical_medium", "physical_unit", "register_order", "address", "city", "label",
            "description", "zip_code"};
    private static final String[] METER_INTS = {"fraction_digits", "integer_digits", "number_of_counters"};

    private Meter createMeter(Account account, JsonObject body) throws HttpError {
        JsonObject fields = new JsonObject();
        for (String key : METER_STRINGS) {
            fields.add(key, stringOrNull(string(body, key)));
        }
        for (String key : METER_INTS) {
            fields.addProperty(key, integer(body, key, 0));
        }
        fields.addProperty("is_double_tariff", bool(body, "is_double_tariff"));
        if (string(body, "physical_medium") == null || string(body, "physical_unit") == null) {
            throw new HttpError(400, null, "physical_medium and physical_unit are required.");
        }
        Meter meter = new Meter();
        meter.id = nextId++;
        meter.owner = account;
        meter.created = now();
        meter.fields = fields;
        meters.put(meter.id, meter);
        return meter;
    }

    private JsonObject meterJson(Meter meter) {
        JsonObject json = new JsonObject();
        json.addProperty("url", meterUrl(meter));
        json.addProperty("owner", userUrl(meter.owner));
        json.addProperty("created", format(meter.created));
        json.addProperty("modified", format(meter.created));
        for (Map.Entry<String, JsonElement> entry : meter.fields.entrySet()) {
            json.add(entry.getKey(), entry.getValue());
        }
        return withHash(json);
    }

    private List<JsonObject> meterJsons(Account account) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Meter meter : meters.values()) {
            if (meter.owner == account) {
                list.add(meterJson(meter));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // Readings

    private Reading createReading(Account account, JsonObject body) throws HttpError {
        String meterUrl = string(body, "meter");
        Meter meter = null;
        for (Meter candidate : meters.values()) {
            if (candidate.owner == account && meterUrl(candidate).equals(meterUrl)) {
                meter = candidate;
            }
        }
        if (meter == null) {
            throw new HttpError(400, null, "Unknown meter: " + meterUrl);
        }
        Instant readingDate = parseDate(string(body, "reading_date"));
        if (readingDate == null) {
            throw new HttpError(400, null, "reading_date is missing or not a date.");
        }
        String value = string(body, "value");
        if (value == null) {
            throw new HttpError(400, null, "value is required.");
        }
        for (Reading existing : readings.values()) {
            if (existing.meter == meter && existing.readingDate.equals(readingDate)) {
                HttpError error = new HttpError(409, ALREADY_EXISTS, "This reading has already been posted.");
                error.headers.put("X-Lorlebex-Duplicate-URL", readingUrl(existing));
                throw error;
            }
        }
        Reading reading = new Reading();
        reading.owner = account;
        reading.meter = meter;
        reading.readingDate = readingDate;
        reading.appliedMethod = string(body, "applied_method");
        reading.value = value;
        reading.valueSecondTariff = string(body, "value_second_tariff");
        reading.providedFractionDigits = integer(body, "provided_fraction_digits", 0);
        reading.providedFractionDigitsSecondTariff = integer(body, "provided_fraction_digits_second_tariff", 0);
        reading.imageMeta = imageMeta(account, body.get("image_meta"));
        reading.imageSecondTariffMeta = imageMeta(account, body.get("image_second_tariff_meta"));
        reading.id = nextId++;
        reading.created = now();
        readings.put(reading.id, reading);
        return reading;
    }

    /**
     * Keeps the posted image metadata with the client's types. The image must be one this account
     * uploaded before (images/); otherwise 400 without an error code, which makes the client upload
     * its images again and retry.
     */
    private JsonObject imageMeta(Account account, JsonElement element) throws HttpError {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject posted = element.getAsJsonObject();
        String imageUrl = string(posted, "image");
        Image image = null;
        for (Image candidate : images.values()) {
            if (candidate.owner == account && imageUrl(candidate).equals(imageUrl)) {
                image = candidate;
            }
        }
        if (image == null) {
            throw new HttpError(400, null, "Unknown image: " + imageUrl);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("image_id", image.id);
        meta.add("camera_model", stringOrNull(string(posted, "camera_model")));
        meta.addProperty("flash", bool(posted, "flash"));
        meta.addProperty("frame_number", integer(posted, "frame_number", 0));
        meta.addProperty("seconds_since_detection", decimal(posted, "seconds_since_detection"));
        meta.addProperty("seconds_since_start", decimal(posted, "seconds_since_start"));
        meta.addProperty("lat", decimal(posted, "lat"));
        meta.addProperty("lng", decimal(posted, "lng"));
        meta.add("os_version", stringOrNull(string(posted, "os_version")));
        meta.add("lorlebex_version", stringOrNull(string(posted, "lorlebex_version")));
        JsonArray annotations = new JsonArray();
        JsonElement postedAnnotations = posted.get("annotations");
        if (postedAnnotations != null && postedAnnotations.isJsonArray()) {
            for (JsonElement item : postedAnnotations.getAsJsonArray()) {
                if (!item.isJsonObject()) {
                    continue;
                }
                JsonObject postedAnnotation = item.getAsJsonObject();
                JsonObject annotation = new JsonObject();
                annotation.add("meaning", stringOrNull(string(postedAnnotation, "meaning")));
                annotation.add("text", stringOrNull(string(postedAnnotation, "text")));
                annotation.addProperty("image", (long) image.id);
                JsonElement rect = postedAnnotation.get("rectangle");
                if (rect != null && rect.isJsonObject()) {
                    JsonObject postedRect = rect.getAsJsonObject();
                    JsonObject rectangle = new JsonObject();
                    for (String key : new String[]{"center_x", "center_y", "width", "height"}) {
                        rectangle.addProperty(key, integer(postedRect, key, 0));
                    }
                    for (String key : new String[]{"angle", "sharpness", "confidence"}) {
                        rectangle.addProperty(key, decimal(postedRect, key));
                    }
                    annotation.add("rectangle", rectangle);
                }
                annotations.add(annotation);
            }
        }
        meta.add("annotations", annotations);
        return meta;
    }

    private JsonElement imageMetaJson(JsonObject meta) {
        if (meta == null) {
            return JsonNull.INSTANCE;
        }
        Image image = images.get(meta.get("image_id").getAsInt());
        JsonObject json = new JsonObject();
        json.addProperty("image", imageUrl(image));
        json.addProperty("image_download", imageDownloadUrl(image));
        for (Map.Entry<String, JsonElement> entry : meta.entrySet()) {
            if (!entry.getKey().equals("image_id")) {
                json.add(entry.getKey(), entry.getValue());
            }
        }
        return json;
    }

    private JsonObject readingJson(Reading reading) {
        JsonObject json = new JsonObject();
        json.addProperty("url", readingUrl(reading));
        json.addProperty("meter", meterUrl(reading.meter));
        json.addProperty("applying_person", reading.owner.email);
        json.addProperty("applied_method", reading.appliedMethod);
        json.addProperty("reading_date", format(reading.readingDate));
        json.addProperty("value", reading.value);
        json.addProperty("value_second_tariff", reading.valueSecondTariff);
        json.addProperty("provided_fraction_digits", reading.providedFractionDigits);
        json.addProperty("provided_fraction_digits_second_tariff", reading.providedFractionDigitsSecondTariff);
        json.add("image_meta", imageMetaJson(reading.imageMeta));
        json.add("image_second_tariff_meta", imageMetaJson(reading.imageSecondTariffMeta));
        json.addProperty("created", format(reading.created));
        json.addProperty("modified", format(reading.created));
        return withHash(json);
    }

    private List<JsonObject> readingJsons(Account account) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Reading reading : readings.values()) {
            if (reading.owner == account) {
                list.add(readingJson(reading));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // Reading requests

    /** The request carries the latest reading of its meter taken within its planned dates. */
    private JsonObject readingRequestJson(ReadingRequest request) {
        Reading answer = null;
        for (Reading reading : readings.values()) {
            LocalDate day = reading.readingDate.atZone(ZoneOffset.UTC).toLocalDate();
            if (reading.meter == request.meter
                    && !day.isBefore(request.plannedReadingDate)
                    && !day.isAfter(request.plannedReadingDateEnd)
                    && (answer == null || reading.readingDate.isAfter(answer.readingDate))) {
                answer = reading;
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("url", readingRequestUrl(request));
        json.addProperty("meter", meterUrl(request.meter));
        json.addProperty("owner", userUrl(request.meter.owner));
        json.add("delegate", JsonNull.INSTANCE);
        json.add("reading", answer == null ? JsonNull.INSTANCE : readingJson(answer));
        json.addProperty("min_expected_value", request.minExpectedValue);
        json.addProperty("max_expected_value", request.maxExpectedValue);
        json.addProperty("min_expected_value_second_tariff", request.minExpectedValueSecondTariff);
        json.addProperty("max_expected_value_second_tariff", request.maxExpectedValueSecondTariff);
        json.addProperty("planned_reading_date", request.plannedReadingDate.toString());
        json.addProperty("planned_reading_date_end", request.plannedReadingDateEnd.toString());
        return withHash(json);
    }

    private List<JsonObject> readingRequestJsons(Account account) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (ReadingRequest request : readingRequests.values()) {
            if (request.meter.owner == account) {
                list.add(readingRequestJson(request));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // Images

    private Image createImage(Account account, Call call) throws HttpError {
        String contentType = call.headers.getFirst("Content-Type");
        byte[] bytes = multipartPart(contentType, call.body, "image");
        if (bytes == null || bytes.length == 0) {
            throw new HttpError(400, null, "No image was submitted.");
        }
        Image image = new Image();
        image.id = nextId++;
        image.owner = account;
        image.created = now();
        image.bytes = bytes;
        images.put(image.id, image);
        return image;
    }

    private JsonObject imageJson(Image image) {
        JsonObject json = new JsonObject();
        json.addProperty("url", imageUrl(image));
        json.addProperty("image_download", imageDownloadUrl(image));
        json.addProperty("image", imageDownloadUrl(image));
        json.addProperty("created", format(image.created));
        json.addProperty("modified", format(image.created));
        json.addProperty("owner", userUrl(image.owner));
        return json;
    }

    /** The content of the multipart/form-data part with this name, or null. */
    private static byte[] multipartPart(String contentType, byte[] body, String name) throws HttpError {
        if (contentType == null || !contentType.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            throw new HttpError(400, null, "No image was submitted.");
        }
        String boundary = null;
        for (String param : contentType.split(";")) {
            String trimmed = param.trim();
            if (trimmed.toLowerCase(Locale.US).startsWith("boundary=")) {
                boundary = trimmed.substring(9).replace("\"", "");
            }
        }
        if (boundary == null || body == null) {
            return null;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 2 <= body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                return null; // closing delimiter
            }
            int dataStart = indexOf(body, headerEnd, headersStart);
            if (dataStart < 0) {
                return null;
            }
            String partHeaders = new String(body, headersStart, dataStart - headersStart, StandardCharsets.UTF_8);
            dataStart += headerEnd.length;
            int next = indexOf(body, delimiter, dataStart);
            if (next < 0) {
                return null;
            }
            int dataEnd = next - 2; // the CRLF before the delimiter belongs to it
            if (partHeaders.contains("name=\"" + name + "\"") && dataEnd >= dataStart) {
                byte[] data = new byte[dataEnd - dataStart];
                System.arraycopy(body, dataStart, data, 0, data.length);
                return data;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------------
    // Hashes and paging

    /** Adds changed_hash, a digest of everything else the item shows. */
    private JsonObject withHash(JsonObject json) {
        json.addProperty("changed_hash", sha1(gson.toJson(json)));
        return json;
    }

    private String collectionHash(List<JsonObject> items) {
        StringBuilder text = new StringBuilder();
        for (JsonObject item : items) {
            text.append(item.get("url").getAsString()).append(' ')
                    .append(item.get("changed_hash").getAsString()).append('\n');
        }
        return sha1(text.toString());
    }

    private String userHash(Account account) {
        return sha1(collectionHash(meterJsons(account)) + collectionHash(readingJsons(account))
                + collectionHash(readingRequestJsons(account)));
    }

    private static List<JsonObject> urlHashes(List<JsonObject> items) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject item : items) {
            JsonObject urlHash = new JsonObject();
            urlHash.add("url", item.get("url"));
            urlHash.add("changed_hash", item.get("changed_hash"));
            list.add(urlHash);
        }
        return list;
    }

    /** One page of items; ?page_size= and ?page= (from 1) select it. */
    private JsonObject page(Call call, List<JsonObject> items, String changedHash) throws HttpError {
        Map<String, String> params = queryParameters(call.query);
        int pageSize = DEFAULT_PAGE_SIZE;
        int pageNumber = 1;
        try {
            if (params.containsKey("page_size")) {
                pageSize = Math.min(Math.max(Integer.parseInt(params.get("page_size")), 1), MAX_PAGE_SIZE);
            }
            if (params.containsKey("page")) {
                pageNumber = Integer.parseInt(params.get("page"));
            }
        } catch (NumberFormatException e) {
            throw new HttpError(404, null, "Invalid page.");
        }
        int from = (pageNumber - 1) * pageSize;
        if (pageNumber < 1 || (from >= items.size() && pageNumber > 1)) {
            throw new HttpError(404, null, "Invalid page.");
        }
        int to = Math.min(from + pageSize, items.size());
        String pageUrl = getBaseUrl() + call.path.substring(1) + "?"
                + (params.containsKey("page_size") ? "page_size=" + pageSize + "&" : "") + "page=";

        JsonObject json = new JsonObject();
        json.addProperty("count", items.size());
        json.addProperty("next", to < items.size() ? pageUrl + (pageNumber + 1) : null);
        json.addProperty("previous", pageNumber > 1 ? pageUrl + (pageNumber - 1) : null);
        if (changedHash != null) {
            json.addProperty("changed_hash", changedHash);
        }
        JsonArray results = new JsonArray();
        for (JsonObject item : items.subList(from, to)) {
            results.add(item);
        }
        json.add("results", results);
        return json;
    }

    private static Map<String, String> queryParameters(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }
        return params;
    }

    // ---------------------------------------------------------------------------------------------
    // URLs

    private String userUrl(Account account) {
        return getBaseUrl() + API + "users/" + account.id + "/";
    }

    private String meterUrl(Meter meter) {
        return getBaseUrl() + API + "meters/" + meter.id + "/";
    }

    private String readingUrl(Reading reading) {
        return getBaseUrl() + API + "readings/" + reading.id + "/";
    }

    private String readingRequestUrl(ReadingRequest request) {
        return getBaseUrl() + API + "reading_requests/" + request.id + "/";
    }

    private String imageUrl(Image image) {
        return getBaseUrl() + API + "images/" + image.id + "/";
    }

    private String imageDownloadUrl(Image image) {
        return getBaseUrl() + API + "images/" + image.id + "/download/";
    }

    // ---------------------------------------------------------------------------------------------
    // Sending

    private void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private void sendHtml(HttpExchange exchange, int status, String text) throws IOException {
        String html = "<!DOCTYPE html><html><body><p>" + text + "</p></body></html>";
        send(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void sendError(HttpExchange exchange, HttpError error) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        if (error.code != null) {
            headers.set("X-Lorlebex-Error", String.valueOf(error.code));
        }
        headers.set("X-Lorlebex-Error-Msg", quotedPrintable(error.getMessage()));
        for (Map.Entry<String, String> entry : error.headers.entrySet()) {
            headers.set(entry.getKey(), entry.getValue());
        }
        JsonObject json = new JsonObject();
        json.addProperty("detail", error.getMessage());
        sendJson(exchange, error.status, json);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** Quoted-printable of the UTF-8 bytes: printable ASCII stays, '=' and the rest become =XX. */
    private static String quotedPrintable(String text) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c >= 32 && c <= 126 && c != '=') {
                encoded.append((char) c);
            } else {
                encoded.append(String.format(Locale.US, "=%02X", c));
            }
        }
        return encoded.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers

    private static HttpError notFound() {
        return new HttpError(404, null, "Not found.");
    }

    private static void requireMethod(Call call, String method) throws HttpError {
        if (!call.method.equals(method)) {
            throw new HttpError(405, null, "Method \"" + call.method + "\" not allowed.");
        }
    }

    private static int parseId(String text) throws HttpError {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw notFound();
        }
    }

    private static JsonObject parseObject(Call call) throws HttpError {
        try {
            JsonElement element = JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8));
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // falls through to the error below
        }
        throw new HttpError(400, null, "The body is not a JSON object.");
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        return element.getAsString();
    }

    private static JsonElement stringOrNull(String value) {
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value);
    }

    private static int integer(JsonObject object, String key, int fallback) throws HttpError {
        String text = string(object, key);
        try {
            return text == null ? fallback : (int) Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new HttpError(400, null, key + " must be a number.");
        }
    }

    private static double decimal(JsonObject object, String key) throws HttpError {
        String text = string(object, key);
        try {
            return text == null ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new HttpError(400, null, key + " must be a number.");
        }
    }

    private static boolean bool(JsonObject object, String key) {
        return "true".equalsIgnoreCase(string(object, key));
    }

    private static Instant parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Instant.parse(text).truncatedTo(ChronoUnit.MILLIS);
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(text).toInstant().truncatedTo(ChronoUnit.MILLIS);
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    private static String format(Instant instant) {
        return DATE_FORMAT.format(instant);
    }

    private String randomToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String sha1(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return text.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
