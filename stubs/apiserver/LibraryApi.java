// Stands in for the app's HTTP API: its eBook library endpoints (books, offline downloads, bookmarks and annotations), on the local API server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The school's eBooks and each user's library: its books and the items an order paid (CheckoutApi
 * grants them), for the session user:
 * GET users/{id}/books?skip&limit lists the user's books ({"data": [book...], "downloadedBooks": [...]},
 * without a limit everything after skip); a book is {"_id", "galridex:resource": {"id", "galridex:title",
 * "galridex:authors", "galridex:type" (fixed, reflow or pdf)}, "price", "mrp", "discount"}, and
 * "isSample": true when the user holds only its sample.
 * GET books/{id}/pages gives the page ids ({"pageIds"}), GET books/{id}/pages/{page} a page ({"content"}),
 * to an owner, and a sample page (GET books/{id}/sample) to anyone.
 * GET v3/offline/book/{id}/download?deviceId serves the book's offline file (a zip, ".spk", of pages.json
 * and one {page}.html a page; a pdf book's PDF); POST offline/bookId/{id}/downloaded {deviceId, model}
 * records the device and POST offline/bookId/{id}/remove {deviceId} drops it; both answer
 * {"downloadedBooks": [{"bookId", "deviceId": [...]}]}. The org option downloadsPerBook caps the
 * devices a book may be on: past it, download and record answer 403.
 * POST users/{id}/addBook {itemId} adds a free book to the user's library.
 * Bookmarks and annotations: GET activities/bookmarks/{book}, GET activities/books/{book} (limit, skip),
 * POST activities/{id}/delete.
 */
public final class LibraryApi {

    /** One eBook of the school. */
    private static final class Book {
        final String id;
        final String title;
        final String authors;
        final String type;
        final String price;
        final String mrp;
        /** Pages by id, in reading order (fixed and reflow books). */
        final Map<String, String> pages = new LinkedHashMap<>();
        /** The PDF (pdf books). */
        byte[] pdf;

        Book(String id, String title, String authors, String type, String price, String mrp) {
            this.id = id;
            this.title = title;
            this.authors = authors;
            this.type = type;
            this.price = price;
            this.mrp = mrp;
        }

        /** The first pages, which anyone may read. */
        List<String> samplePageIds() {
            List<String> ids = new ArrayList<>(pages.keySet());
            return ids.subList(0, Math.min(SAMPLE_PAGES, ids.size()));
        }
    }

    /** A bookmark (annotation == false) or a highlight or note on a page of a book. */
    private static final class Activity {
        final String id;
        final String userId;
        final String bookId;
        final boolean annotation;
        final String pageId;
        final String selectedText;
        final String note;
        final String created = Instant.now().toString().replaceAll("(\\.\\d{3})\\d*Z$", "$1Z");

        Activity(String id, String userId, String bookId, boolean annotation, String pageId, String selectedText, String note) {
            this.id = id;
            this.userId = userId;
            this.bookId = bookId;
            this.annotation = annotation;
            this.pageId = pageId;
            this.selectedText = selectedText;
            this.note = note;
        }
    }

    private static final int SAMPLE_PAGES = 2;

    private final ApiServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, Book> books = new LinkedHashMap<>();
    /** Each user's books, in the order they joined the library: book id to whether it is only a sample. */
    private final Map<String, Map<String, Boolean>> libraries = new LinkedHashMap<>();
    /** The devices each user's books are downloaded on: "userId/bookId" to device ids. */
    private final Map<String, List<String>> downloads = new LinkedHashMap<>();
    private final List<Activity> activities = new ArrayList<>();

    LibraryApi(ApiServer server) {
        this.server = server;
    }

    // ---- data a test sets up and reads ------------------------------------------------------

    /** Adds an eBook of [type] (fixed or reflow) with these pages (ids p1, p2, ...); returns its id. */
    public synchronized String addBook(String title, String authors, String type, String price, String mrp, String... pages) {
        Book book = new Book("book-" + ids.incrementAndGet(), title, authors, type, price, mrp);
        for (int i = 0; i < pages.length; i++) book.pages.put("p" + (i + 1), pages[i]);
        books.put(book.id, book);
        return book.id;
    }

    /** Adds a pdf eBook; returns its id. */
    public synchronized String addPdfBook(String title, String authors, String price, String mrp, byte[] pdf) {
        Book book = new Book("book-" + ids.incrementAndGet(), title, authors, "pdf", price, mrp);
        book.pdf = pdf.clone();
        books.put(book.id, book);
        return book.id;
    }

    /** Puts the book (or another item) in the user's library, bought (sample false) or as its sample only. */
    public synchronized void grant(String userId, String bookId, boolean sample) {
        libraries.computeIfAbsent(userId, k -> new LinkedHashMap<>()).put(bookId, sample);
    }

    /** The price of the eBook [id], or -1 when there is no such book. */
    public synchronized double price(String id) {
        Book book = books.get(id);
        return book == null ? -1 : Double.parseDouble(book.price);
    }

    /** The ids of the items in the user's library (books bought or sample, and what checkout granted). */
    public synchronized List<String> library(String userId) {
        return new ArrayList<>(libraries.getOrDefault(userId, Map.of()).keySet());
    }

    /** Whether the user bought the book (not only its sample). */
    public synchronized boolean owns(String userId, String bookId) {
        return Boolean.FALSE.equals(libraries.getOrDefault(userId, Map.of()).get(bookId));
    }

    /** The devices the server records the user's book as downloaded on. */
    public synchronized List<String> devices(String userId, String bookId) {
        return new ArrayList<>(downloads.getOrDefault(userId + "/" + bookId, List.of()));
    }

    /** Records the book as downloaded on a device, as offline/bookId/{id}/downloaded does. */
    public synchronized void recordDownload(String userId, String bookId, String deviceId) {
        List<String> devices = downloads.computeIfAbsent(userId + "/" + bookId, k -> new ArrayList<>());
        if (!devices.contains(deviceId)) devices.add(deviceId);
    }

    /** Drops the record of the book on a device, as offline/bookId/{id}/remove does. */
    public synchronized void dropDownload(String userId, String bookId, String deviceId) {
        List<String> devices = downloads.get(userId + "/" + bookId);
        if (devices != null) devices.remove(deviceId);
    }

    /** Adds a bookmark on a page of the book; returns its id. */
    public synchronized String addBookmark(String userId, String bookId, String pageId, String text) {
        Activity bookmark = new Activity("act-" + ids.incrementAndGet(), userId, bookId, false, pageId, text, null);
        activities.add(bookmark);
        return bookmark.id;
    }

    /** Adds a highlight of [selectedText] on a page of the book, a note when [note] is not null; returns its id. */
    public synchronized String addAnnotation(String userId, String bookId, String pageId, String selectedText, String note) {
        Activity annotation = new Activity("act-" + ids.incrementAndGet(), userId, bookId, true, pageId, selectedText, note);
        activities.add(annotation);
        return annotation.id;
    }

    /** The ids of the user's annotations of the book. */
    public synchronized List<String> annotations(String userId, String bookId) {
        List<String> list = new ArrayList<>();
        for (Activity a : activities) {
            if (a.annotation && a.userId.equals(userId) && a.bookId.equals(bookId)) list.add(a.id);
        }
        return list;
    }

    // ---- requests ---------------------------------------------------------------------------

    /** Answers the request when it is one of these endpoints; false otherwise. */
    boolean route(HttpExchange exchange, String method, String path, Map<String, String> params) throws IOException {
        String[] parts = path.split("/");
        boolean get = method.equals("GET");
        if (get && path.matches("users/[^/]+/books")) {
            listBooks(exchange, parts[1], params);
        } else if (get && path.matches("books/[^/]+/(pages|sample)")) {
            pageIds(exchange, parts[1], parts[2].equals("sample"), params);
        } else if (get && path.matches("books/[^/]+/pages/[^/]+")) {
            page(exchange, parts[1], parts[3], params);
        } else if (get && path.matches("v3/offline/book/[^/]+/download")) {
            download(exchange, parts[3], params);
        } else if (!get && path.matches("offline/bookId/[^/]+/(downloaded|remove)")) {
            offlineRecord(exchange, parts[2], parts[3].equals("downloaded"), params);
        } else if (!get && path.matches("users/[^/]+/addBook")) {
            addFreeBook(exchange, parts[1], params);
        } else if (get && path.matches("activities/(bookmarks|books)/[^/]+")) {
            listActivities(exchange, parts[2], parts[1].equals("books"), params);
        } else if (!get && path.matches("activities/[^/]+/delete")) {
            deleteActivity(exchange, parts[1], params);
        } else {
            return false;
        }
        return true;
    }

    private synchronized void listBooks(HttpExchange exchange, String userId, Map<String, String> params) throws IOException {
        if (!userId.equals(server.sessionUserId(exchange, params))) {
            ApiServer.send(exchange, 401, "Session time out");
            return;
        }
        int skip = number(params.get("skip"), 0);
        int limit = number(params.get("limit"), Integer.MAX_VALUE);
        JsonArray data = new JsonArray();
        List<Map.Entry<String, Boolean>> entries = new ArrayList<>(libraries.getOrDefault(userId, Map.of()).entrySet());
        entries.removeIf(e -> !books.containsKey(e.getKey()));
        for (int i = skip; i < entries.size() && data.size() < limit; i++) {
            JsonObject book = bookJson(books.get(entries.get(i).getKey()));
            if (entries.get(i).getValue()) book.addProperty("isSample", true);
            data.add(book);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        answer.addProperty("total", entries.size());
        answer.add("downloadedBooks", downloadedBooks(userId));
        ApiServer.send(exchange, 200, answer.toString());
    }

    private JsonObject bookJson(Book book) {
        JsonObject resource = new JsonObject();
        resource.addProperty("id", book.id);
        resource.addProperty("galridex:title", book.title);
        resource.addProperty("galridex:authors", book.authors);
        resource.addProperty("galridex:type", book.type);
        JsonObject json = new JsonObject();
        json.addProperty("_id", book.id);
        json.add("galridex:resource", resource);
        json.addProperty("price", book.price);
        json.addProperty("mrp", book.mrp);
        double mrp = Double.parseDouble(book.mrp);
        double off = mrp > 0 ? (mrp - Double.parseDouble(book.price)) * 100 / mrp : 0;
        json.addProperty("discount", String.valueOf(Math.max(0, off)));
        return json;
    }

    /** The user's books with the devices they are downloaded on: [{"bookId", "deviceId": [...]}]. */
    JsonArray downloadedBooks(String userId) {
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (Map.Entry<String, List<String>> entry : downloads.entrySet()) {
                if (!entry.getKey().startsWith(userId + "/") || entry.getValue().isEmpty()) continue;
                JsonObject book = new JsonObject();
                book.addProperty("bookId", entry.getKey().substring(userId.length() + 1));
                JsonArray devices = new JsonArray();
                entry.getValue().forEach(devices::add);
                book.add("deviceId", devices);
                list.add(book);
            }
        }
        return list;
    }

    private synchronized void pageIds(HttpExchange exchange, String bookId, boolean sample, Map<String, String> params) throws IOException {
        String userId = server.sessionUserId(exchange, params);
        Book book = books.get(bookId);
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (book == null) {
            ApiServer.send(exchange, 404, "{\"message\":\"No such book\"}");
        } else if (!sample && !owns(userId, bookId)) {
            ApiServer.send(exchange, 403, "{\"message\":\"This book is not in your library\"}");
        } else {
            JsonArray pageIds = new JsonArray();
            (sample ? book.samplePageIds() : new ArrayList<>(book.pages.keySet())).forEach(pageIds::add);
            JsonObject answer = new JsonObject();
            answer.add("pageIds", pageIds);
            ApiServer.send(exchange, 200, answer.toString());
        }
    }

    private synchronized void page(HttpExchange exchange, String bookId, String pageId, Map<String, String> params) throws IOException {
        String userId = server.sessionUserId(exchange, params);
        Book book = books.get(bookId);
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (book == null || !book.pages.containsKey(pageId)) {
            ApiServer.send(exchange, 404, "{\"message\":\"No such page\"}");
        } else if (!owns(userId, bookId) && !book.samplePageIds().contains(pageId)) {
            ApiServer.send(exchange, 403, "{\"message\":\"This book is not in your library\"}");
        } else {
            JsonObject answer = new JsonObject();
            answer.addProperty("content", book.pages.get(pageId));
            ApiServer.send(exchange, 200, answer.toString());
        }
    }

    /** Whether one more device may hold the user's book: this one already does, or the cap is not reached. */
    private boolean deviceAllowed(String userId, String bookId, String deviceId) {
        List<String> devices = devices(userId, bookId);
        return devices.contains(deviceId) || devices.size() < number(server.org().has("downloadsPerBook")
                ? server.org().get("downloadsPerBook").getAsString() : null, Integer.MAX_VALUE);
    }

    private synchronized void download(HttpExchange exchange, String bookId, Map<String, String> params) throws IOException {
        String userId = server.sessionUserId(exchange, params);
        Book book = books.get(bookId);
        String deviceId = params.get("deviceId");
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (book == null || !owns(userId, bookId)) {
            ApiServer.send(exchange, 403, "{\"message\":\"This book is not in your library\"}");
        } else if (deviceId == null || !deviceAllowed(userId, bookId, deviceId)) {
            ApiServer.send(exchange, 403, "{\"message\":\"Device limit reached for this book\"}");
        } else {
            byte[] file = book.pdf != null ? book.pdf : spk(book);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        }
    }

    /** The book's offline archive: pages.json ({"pageIds"}) and one {page}.html a page. */
    private static byte[] spk(Book book) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            JsonObject toc = new JsonObject();
            JsonArray pageIds = new JsonArray();
            book.pages.keySet().forEach(pageIds::add);
            toc.add("pageIds", pageIds);
            zip.putNextEntry(new ZipEntry("pages.json"));
            zip.write(toc.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, String> page : book.pages.entrySet()) {
                zip.putNextEntry(new ZipEntry(page.getKey() + ".html"));
                zip.write(page.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private synchronized void offlineRecord(HttpExchange exchange, String bookId, boolean downloaded, Map<String, String> params) throws IOException {
        String userId = server.sessionUserId(exchange, params);
        String deviceId = params.get("deviceId");
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (deviceId == null || deviceId.isEmpty()) {
            ApiServer.send(exchange, 400, "{\"message\":\"deviceId is required\"}");
        } else if (downloaded && !owns(userId, bookId)) {
            ApiServer.send(exchange, 403, "{\"message\":\"This book is not in your library\"}");
        } else if (downloaded && !deviceAllowed(userId, bookId, deviceId)) {
            ApiServer.send(exchange, 403, "{\"message\":\"Device limit reached for this book\"}");
        } else {
            if (downloaded) recordDownload(userId, bookId, deviceId);
            else dropDownload(userId, bookId, deviceId);
            JsonObject answer = new JsonObject();
            answer.add("downloadedBooks", downloadedBooks(userId));
            ApiServer.send(exchange, 200, answer.toString());
        }
    }

    private synchronized void addFreeBook(HttpExchange exchange, String userId, Map<String, String> params) throws IOException {
        Book book = books.get(String.valueOf(params.get("itemId")));
        if (!userId.equals(server.sessionUserId(exchange, params))) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (book == null) {
            ApiServer.send(exchange, 404, "{\"message\":\"No such book\"}");
        } else if (Double.parseDouble(book.price) > 0) {
            ApiServer.send(exchange, 402, "{\"message\":\"This book is not free\"}");
        } else {
            grant(userId, book.id, false);
            ApiServer.send(exchange, 200, "{\"response\":true}");
        }
    }

    private synchronized void listActivities(HttpExchange exchange, String bookId, boolean annotations, Map<String, String> params) throws IOException {
        String userId = server.sessionUserId(exchange, params);
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
            return;
        }
        int skip = number(params.get("skip"), 0);
        int limit = number(params.get("limit"), Integer.MAX_VALUE);
        JsonArray data = new JsonArray();
        int index = 0;
        for (Activity a : activities) {
            if (a.annotation != annotations || !a.userId.equals(userId) || !a.bookId.equals(bookId)) continue;
            if (index++ < skip || data.size() >= limit) continue;
            JsonObject json = new JsonObject();
            json.addProperty("_id", a.id);
            json.addProperty("documentId", a.pageId);
            JsonArray segments = new JsonArray();
            segments.add(a.pageId);
            json.add("segments", segments);
            json.addProperty("selected-text", a.selectedText);
            if (a.note != null) json.addProperty("post-text", a.note);
            JsonObject date = new JsonObject();
            date.addProperty("$date", a.created);
            json.add("createdDate", date);
            data.add(json);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        ApiServer.send(exchange, 200, answer.toString());
    }

    private synchronized void deleteActivity(HttpExchange exchange, String id, Map<String, String> params) throws IOException {
        String userId = server.sessionUserId(exchange, params);
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (activities.removeIf(a -> a.id.equals(id) && a.userId.equals(userId))) {
            ApiServer.send(exchange, 200, "{\"response\":true}");
        } else {
            ApiServer.send(exchange, 404, "{\"message\":\"No such activity\"}");
        }
    }

    private static int number(String text, int fallback) {
        try {
            return text == null || text.isEmpty() ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
