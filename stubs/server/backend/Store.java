/*
 * Stand-in for the app's backend, for runs and tests only: the in-memory store behind StandInServer.
 * Tables are lists of Gson JsonObjects, seeded from seed.json and changed by the calls. Seed keys
 * ending in "DaysAgo" / "InDays" become dates relative to today (e.g. "expiresInDays": 30 -> "expires").
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Store {
    static final int PAGE_SIZE = 10;
    static final DateTimeFormatter SHOW = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US);
    static final DateTimeFormatter SHOW_TIME = DateTimeFormatter.ofPattern("dd MMM yyyy h:mm a", Locale.US);

    final JsonObject settings;   // plain values: welcomeCredit, referralBonus, defaultLocation, pages, ...
    final Map<String, List<JsonObject>> tables = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();   // canonical phone -> last code sent
    private final SecureRandom random = new SecureRandom();
    String base = "http://127.0.0.1:8080/";                  // set by the server once it knows its port

    Store(JsonObject seed) {
        settings = seed.getAsJsonObject("settings");
        LocalDate today = LocalDate.now();
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement el : e.getValue().getAsJsonArray()) {
                JsonObject o = el.getAsJsonObject();
                datesOf(o, today);
                rows.add(o);
            }
            tables.put(e.getKey(), rows);
        }
    }

    /** Turns relative day keys into ISO dates, also inside nested objects (e.g. branches). */
    private static void datesOf(JsonObject o, LocalDate today) {
        for (String k : new ArrayList<>(o.keySet())) {
            JsonElement v = o.get(k);
            if (k.endsWith("DaysAgo")) o.addProperty(k.substring(0, k.length() - 7), today.minusDays(v.getAsInt()).toString());
            else if (k.endsWith("InDays")) o.addProperty(k.substring(0, k.length() - 6), today.plusDays(v.getAsInt()).toString());
            else if (v.isJsonArray()) for (JsonElement x : v.getAsJsonArray()) if (x.isJsonObject()) datesOf(x.getAsJsonObject(), today);
        }
    }

    /** seed.json from the class path (/backend/seed.json), else the file beside this source. */
    static Store load() {
        try (InputStream in = Store.class.getResourceAsStream("/backend/seed.json")) {
            if (in != null) return new Store(parse(new InputStreamReader(in, StandardCharsets.UTF_8)));
            for (Path p : new Path[]{Paths.get("stubs/server/backend/seed.json"), Paths.get("backend/seed.json")})
                if (Files.exists(p)) return new Store(parse(Files.newBufferedReader(p, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read seed.json", e);
        }
        throw new IllegalStateException("seed.json not found on the class path or in stubs/server/backend/");
    }

    private static JsonObject parse(Reader r) {
        try (Reader in = r) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- rows and values ----

    List<JsonObject> t(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    static String s(JsonObject o, String k) {
        JsonElement v = o == null ? null : o.get(k);
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    static int i(JsonObject o, String k) {
        try { return (int) Math.round(Double.parseDouble(s(o, k))); } catch (NumberFormatException e) { return 0; }
    }

    static double d(JsonObject o, String k) {
        try { return Double.parseDouble(s(o, k)); } catch (NumberFormatException e) { return 0; }
    }

    static boolean b(JsonObject o, String k) {
        String v = s(o, k);
        return v.equals("true") || v.equals("1");
    }

    static LocalDate date(JsonObject o, String k) {
        String v = s(o, k);
        return v.isEmpty() ? null : LocalDate.parse(v.substring(0, 10));
    }

    JsonObject byId(String table, String id) {
        for (JsonObject o : t(table)) if (s(o, "id").equals(id)) return o;
        return null;
    }

    List<JsonObject> where(String table, Predicate<JsonObject> p) {
        return t(table).stream().filter(p).collect(Collectors.toList());
    }

    /** Adds a new row with the next numeric id and the time of creation. */
    JsonObject insert(String table) {
        int max = 0;
        for (JsonObject o : t(table)) max = Math.max(max, i(o, "id"));
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(max + 1));
        o.addProperty("time", LocalDateTime.now().withNano(0).toString());
        t(table).add(o);
        return o;
    }

    String img(String name) {
        return name == null || name.isEmpty() ? "" : name.startsWith("http") ? name : base + "img/" + name + ".png";
    }

    /** Seed text may say {base} for this server's address. */
    String text(String v) {
        return v.replace("{base}", base);
    }

    String setting(String k) {
        return settings.has(k) ? text(settings.get(k).getAsString()) : "";
    }

    String code(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < digits; n++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    // ---- members and phones ----

    /** A verified member by id; null for guests ("-1", "") and unknown ids. */
    JsonObject member(String id) {
        JsonObject m = byId("members", id);
        return m != null && b(m, "verified") ? m : null;
    }

    /** Digits only, with the trunk 0 after a known country prefix dropped: "+60 012-345" -> "6012345". */
    String canonPhone(String raw) {
        String dg = raw == null ? "" : raw.replaceAll("\\D", "");
        for (JsonObject c : t("countries")) {
            String p = s(c, "prefix").replaceAll("\\D", "");
            if (!p.isEmpty() && dg.startsWith(p + "0")) return p + dg.substring(p.length() + 1);
        }
        return dg;
    }

    /** Same number, also when the caller gives the local number only (verify and resend send it so). */
    boolean samePhone(String stored, String given) {
        String g = canonPhone(given), local = g.replaceFirst("^0+", "");
        return !g.isEmpty() && (stored.equals(g) || local.length() >= 7 && stored.endsWith(local) && stored.length() - local.length() <= 3);
    }

    /** The member with this phone; a verified one wins over an unfinished sign-up. */
    JsonObject memberByPhone(String phone) {
        JsonObject found = null;
        for (JsonObject m : t("members"))
            if (samePhone(s(m, "hp"), phone) && (found == null || b(m, "verified"))) found = m;
        return found;
    }

    /** The stand-in SMS gateway: prints the code on the console and keeps it. */
    String sendSms(String hp) {
        String c = code(6);
        smsCodes.put(hp, c);
        System.out.println("SMS to +" + hp + ": " + c);
        return c;
    }

    String lastSms(String phone) {
        for (Map.Entry<String, String> e : smsCodes.entrySet()) if (samePhone(e.getKey(), phone)) return e.getValue();
        return null;
    }

    JsonObject membership(String memId, String merchantId) {
        for (JsonObject o : t("memberships"))
            if (s(o, "member").equals(memId) && s(o, "merchant").equals(merchantId)) return o;
        return null;
    }

    String rank(int points) {
        String name = "";
        for (JsonObject r : t("ranks")) if (points >= i(r, "min")) name = s(r, "name");
        return name;
    }

    /** A member's halal filter hides merchants not marked halal. */
    boolean visible(JsonObject merchant, JsonObject member) {
        return member == null || !s(member, "halal").equals("1") || b(merchant, "halal");
    }

    // ---- categories, places, distances ----

    /** The category and all below it (via Cat_Upline); "0" or "" = every category. */
    Set<String> categoryTree(String id) {
        if (id == null || id.isEmpty() || id.equals("0")) return null;
        Set<String> out = new HashSet<>();
        out.add(id);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (JsonObject c : t("categories"))
                if (out.contains(s(c, "upline")) && out.add(s(c, "id"))) grew = true;
        }
        return out;
    }

    static boolean anyLocation(String loc) {
        return loc == null || loc.isEmpty() || loc.equals("-1") || loc.equals("0");
    }

    String locationName(String id) {
        JsonObject l = byId("locations", id);
        return l == null ? "" : s(l, "name");
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371.0, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static String distText(double km) {
        return km < 1 ? Math.round(km * 1000) + " m" : String.format(Locale.US, "%.1f km", km);
    }

    List<JsonObject> branches(JsonObject merchant) {
        List<JsonObject> out = new ArrayList<>();
        if (merchant != null && merchant.has("branches"))
            for (JsonElement e : merchant.getAsJsonArray("branches")) out.add(e.getAsJsonObject());
        return out;
    }

    /** Distance from (lat,lng) to the merchant's nearest branch, in km. */
    double nearestKm(JsonObject merchant, double lat, double lng) {
        double best = Double.MAX_VALUE;
        for (JsonObject br : branches(merchant)) best = Math.min(best, km(lat, lng, d(br, "lat"), d(br, "lng")));
        return best;
    }

    /** One page of rows, PAGE_SIZE long unless the system property standin.pageSize sets another length. */
    static <T> List<T> page(List<T> all, String page) {
        int p, size = Integer.getInteger("standin.pageSize", PAGE_SIZE);
        try { p = Math.max(1, Integer.parseInt(page.trim())); } catch (RuntimeException e) { p = 1; }
        int from = (p - 1) * size;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** Sort 1 nearest, 2 latest, 3 expiring soonest, each with its own key. */
    static <T> void sort(List<T> rows, String sortId, Comparator<T> nearest, Comparator<T> latest, Comparator<T> expiring) {
        rows.sort(sortId.equals("1") ? nearest : sortId.equals("3") ? expiring : latest);
    }

    static boolean matches(String search, String... texts) {
        String q = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return true;
        for (String t : texts) if (t.toLowerCase(Locale.ROOT).contains(q)) return true;
        return false;
    }

    static String daysAgo(LocalDate d) {
        long n = ChronoUnit.DAYS.between(d, LocalDate.now());
        return n <= 0 ? "Today" : n == 1 ? "1 day ago" : n + " days ago";
    }

    static String daysLeft(LocalDate d) {
        long n = ChronoUnit.DAYS.between(LocalDate.now(), d);
        return n < 0 ? "Ended" : n == 0 ? "Ends today" : n == 1 ? "Ends tomorrow" : "Ends in " + n + " days";
    }

    /** HTML entity escaping; the app unescapes some fields once or twice before rendering. */
    static String esc(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
