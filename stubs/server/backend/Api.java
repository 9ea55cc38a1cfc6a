/*
 * Stand-in for the app's backend, for runs and tests only: one small handler per backend method
 * the app's General class calls. Form field names are General's Java parameter names. Each handler
 * reads the request and the Store and answers rows (all values as strings) that StandInServer
 * wraps in the app's XML envelope. Error texts go in the row field the app shows to the user.
 * HTML bodies the app turns to text with Html.fromHtml before rendering are sent entity-escaped.
 */
package backend;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static backend.Store.b;
import static backend.Store.d;
import static backend.Store.esc;
import static backend.Store.i;
import static backend.Store.s;

final class Api {
    interface Handler {
        List<Map<String, Object>> answer(Req r);
    }

    /** One request's form fields; a field General should have sent but didn't is reported on stderr. */
    static final class Req {
        final String method;
        final Map<String, String> p;

        Req(String method, Map<String, String> p) {
            this.method = method;
            this.p = p;
        }

        String s(String name) {
            String v = p.get(name);
            if (v != null) return v;
            System.err.println("[stand-in] " + method + ": no form field '" + name + "', taken as empty");
            return "";
        }

        String id(String name) {
            return s(name).trim();
        }

        double num(String name) {
            try { return Double.parseDouble(s(name).trim()); } catch (NumberFormatException e) { return 0; }
        }
    }

    private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    private final Store st;
    private final Map<String, Handler> handlers = new HashMap<>();

    Handler get(String method) {
        return handlers.get(method);
    }

    // ---- reply rows ----

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int n = 0; n + 1 < kv.length; n += 2) r.put((String) kv[n], kv[n + 1] == null ? "" : String.valueOf(kv[n + 1]));
        return r;
    }

    static List<Map<String, Object>> one(Object... kv) {
        List<Map<String, Object>> l = new ArrayList<>();
        l.add(row(kv));
        return l;
    }

    static List<Map<String, Object>> none() {
        return new ArrayList<>();
    }

    static List<Map<String, Object>> result(Object v) {
        return one("result", v);
    }

    private void on(String method, Handler h) {
        handlers.put(method, h);
    }

    private static String show(LocalDate d) {
        return d == null ? "" : d.format(Store.SHOW);
    }

    // ---- rows built from the store ----

    private Map<String, Object> memberRow(JsonObject m) {
        JsonObject soc = m.has("social") && m.get("social").isJsonObject() ? m.getAsJsonObject("social") : null;
        LocalDate dob = Store.date(m, "dob");
        long fresh = st.where("memberVouchers", v -> s(v, "member").equals(s(m, "id")) && status(v).equals("New")).size();
        return row("mem_ID", s(m, "id"), "mem_code", s(m, "code"), "mem_FullName", s(m, "name"), "mem_Email", s(m, "email"),
                "mem_Gender", s(m, "gender"), "mem_DOB", dob == null ? "" : dob.format(MDY), "mem_HP", "+" + s(m, "hp"),
                "mem_Halal", s(m, "halal").equals("1") ? "1" : "0", "mem_Social", soc == null ? "0" : "1",
                "mem_SocialName", s(soc, "name"), "SocialProfilePic", socialPic(soc), "wal_value", i(m, "credit"),
                "Type_Unit", "credits", "mem_VoucherCnt", fresh, "mem_JoinDate", show(Store.date(m, "joined")));
    }

    /** The linked profile's picture as this server's copy (image fields point back here), carrying the address sent. */
    private String socialPic(JsonObject soc) {
        String pic = s(soc, "pic");
        return pic.isEmpty() ? "" : st.img("social") + "?src=" + URLEncoder.encode(pic, StandardCharsets.UTF_8);
    }

    /** The merchant card (lists, merchant header): merchant fields plus the member's membership. */
    private Map<String, Object> merchantRow(JsonObject mer, JsonObject me, double lat, double lng) {
        JsonObject ms = me == null ? null : st.membership(s(me, "id"), s(mer, "id"));
        int pts = i(ms, "points");
        return row("Mer_CompID", s(mer, "id"), "Mer_CompName", s(mer, "name"), "Mer_SN", s(mer, "sn"),
                "distance", Store.distText(st.nearestKm(mer, lat, lng)), "Mer_State", st.locationName(s(mer, "location")),
                "Mer_Type", b(mer, "givesPoints") ? "11" : "10", "ID", ms == null ? "" : s(ms, "id"),
                "Rnk_Name", ms == null ? "" : st.rank(pts), "wal_value", pts, "Type_Unit", s(mer, "unit"),
                "Mer_AccType", s(mer, "cover").isEmpty() ? "2" : "1", "Mer_CoverPath", st.img(s(mer, "cover")),
                "Mer_LogoPath", st.img(s(mer, "logo")), "Liked", ms == null ? "0" : "1",
                "Mer_Noti", ms != null && s(ms, "noti").equals("1") ? "1" : "0", "Mer_Tel", s(mer, "tel"),
                "Mer_Category", s(mer, "category"));
    }

    private String hearts(String promoId) {
        List<JsonObject> hs = st.where("hearts", h -> s(h, "promo").equals(promoId));
        double sum = 0;
        for (JsonObject h : hs) sum += i(h, "rating");
        return hs.size() + "|" + String.format(Locale.US, "%.1f", hs.isEmpty() ? 0 : sum / hs.size());
    }

    private Map<String, Object> happeningRow(JsonObject h, JsonObject me, double lat, double lng) {
        Map<String, Object> r = merchantRow(st.byId("merchants", s(h, "merchant")), me, lat, lng);
        String id = s(h, "id");
        r.putAll(row("Mer_AccType", "3", "Mer_CoverPath", st.img(s(h, "image")), "Mer_PromoIcon", st.img(s(h, "icon")),
                "Mer_StartAgo", Store.daysLeft(Store.date(h, "ends")), "Mer_PromoColor", s(h, "color"),
                "Mer_PromoTitle", s(h, "title"), "Mer_PromoRemarkHTML", esc(esc(st.text(s(h, "remark")))),
                "Mer_ViewCnt", i(h, "views"), "Mer_HeartCnt", hearts(id),
                "Mer_CommentCnt", st.where("hearts", x -> s(x, "promo").equals(id) && !s(x, "comment").isEmpty()).size(),
                "Mer_PromoDayAgo", Store.daysAgo(Store.date(h, "start")), "Mer_PromoID", id));
        return r;
    }

    private Map<String, Object> voucherRow(JsonObject v, Double lat, Double lng) {
        JsonObject mer = st.byId("merchants", s(v, "merchant"));
        LocalDate created = Store.date(v, "created");
        boolean fresh = created != null && !created.isBefore(LocalDate.now().minusDays(i(st.settings, "newVoucherDays")));
        return row("VoucherType", s(v, "id"), "VoucherName", s(v, "name"), "VoucherImage", st.img(s(v, "image")),
                "SoldAmt", i(v, "sold"), "Amt", Math.max(0, i(v, "quantity") - i(v, "sold")),
                "ExpDate", show(Store.date(v, "expires")), "SellingPrice", i(v, "price"), "Mer_CompName", s(mer, "name"),
                "MerCompID", s(v, "merchant"), "SN", s(mer, "sn"), "VoucherNew", fresh ? "1" : "0",
                "Distance", lat == null ? "" : Store.distText(st.nearestKm(mer, lat, lng)),
                "Offer", esc(s(v, "offer")), "Condition", esc(s(v, "condition")), "Cat_ID", s(v, "category"));
    }

    private static boolean live(JsonObject v) {
        LocalDate e = Store.date(v, "expires");
        return e == null || !e.isBefore(LocalDate.now());
    }

    private String status(JsonObject mv) {
        if (b(mv, "used")) return "Used";
        return live(st.byId("vouchers", s(mv, "voucher"))) ? "New" : "Expired";
    }

    private List<Map<String, Object>> branchRows(List<JsonObject> merchants, double lat, double lng) {
        List<Object[]> all = new ArrayList<>();
        for (JsonObject m : merchants)
            for (JsonObject br : st.branches(m)) all.add(new Object[]{m, br, Store.km(lat, lng, d(br, "lat"), d(br, "lng"))});
        all.sort(Comparator.comparingDouble(o -> (Double) o[2]));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] o : all) {
            JsonObject m = (JsonObject) o[0], br = (JsonObject) o[1];
            out.add(row("ID", s(br, "id"), "SN", s(m, "sn"), "Mer_CompID", s(m, "id"), "Mer_CompName", s(m, "name"),
                    "Mer_BranchName", s(br, "name"), "Mer_BranchAddr04", s(br, "address"), "Mer_BranchTel", s(br, "tel"),
                    "Mer_Latitude", s(br, "lat"), "Mer_Longitude", s(br, "lng"), "distance", Store.distText((Double) o[2])));
        }
        return out;
    }

    private List<Map<String, Object>> markers(List<JsonObject> merchants, double lat, double lng) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : branchRows(merchants, lat, lng))
            out.add(row("la", b.get("Mer_Latitude"), "lo", b.get("Mer_Longitude"), "t", b.get("Mer_CompName") + " - " + b.get("Mer_BranchName"),
                    "a", b.get("Mer_BranchAddr04"), "d", b.get("distance"), "id", b.get("Mer_CompID")));
        return out;
    }

    private JsonObject merchantBySn(String sn) {
        for (JsonObject m : st.t("merchants")) if (s(m, "sn").equalsIgnoreCase(sn)) return m;
        return null;
    }

    private JsonObject join(JsonObject me, JsonObject mer) {
        JsonObject ms = st.membership(s(me, "id"), s(mer, "id"));
        if (ms != null) return ms;
        ms = st.insert("memberships");
        ms.addProperty("member", s(me, "id"));
        ms.addProperty("merchant", s(mer, "id"));
        ms.addProperty("points", 0);
        ms.addProperty("noti", "1");
        ms.addProperty("joined", LocalDate.now().toString());
        return ms;
    }

    private static String pinOk(String pin) {
        return pin.matches("\\d{4,6}") ? null : "PIN must be 4 to 6 digits";
    }

    // ---- the backend methods ----

    Api(Store st) {
        this.st = st;
        members();
        memberships();
        vouchers();
        happenings();
        catalogue();
    }

    private void members() {
        on("Apps_MemberReg", r -> {
            String hp = st.canonPhone(r.s("hpNum")), pwd = r.s("pwd"), name = r.s("fullName").trim(), pin = r.id("rawPin");
            if (hp.length() < 9 || hp.length() > 15) return result("Please enter a valid phone number");
            if (name.isEmpty()) return result("Please enter your full name");
            if (pwd.length() < 4) return result("Password must be at least 4 characters");
            String email = r.s("email").trim();
            if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return result("Please enter a valid email address");
            JsonObject old = st.memberByPhone(hp);
            if (old != null && b(old, "verified")) return result("Phone number already registered");
            String sponsor = r.s("sponsorUsername").trim();
            JsonObject sp = sponsor.isEmpty() ? null : st.memberByPhone(sponsor);
            if (!sponsor.isEmpty() && (sp == null || !b(sp, "verified"))) return result("Referral phone number not found");
            JsonObject m = old != null ? old : st.insert("members");
            String bday = r.s("birthday").trim();
            m.addProperty("hp", hp);
            m.addProperty("password", pwd);
            m.addProperty("pin", pinOk(pin) == null ? pin : "1234");
            m.addProperty("name", name);
            m.addProperty("email", email);
            m.addProperty("dob", bday.matches("\\d{4}-\\d{2}-\\d{2}") ? bday : "");
            m.addProperty("gender", "");
            m.addProperty("halal", "0");
            m.addProperty("credit", 0);
            m.addProperty("code", String.format("MB%06d", i(m, "id")));
            m.addProperty("verified", false);
            m.addProperty("sponsor", sp == null ? "" : s(sp, "id"));
            m.addProperty("joined", LocalDate.now().toString());
            st.sendSms(hp);
            return result(s(m, "id"));
        });
        on("Apps_MemberVerResend", r -> {
            JsonObject m = st.memberByPhone(r.s("hpNum"));
            if (m == null) return result("Phone number not registered");
            if (b(m, "verified")) return result("Your phone number is already verified, please login");
            st.sendSms(s(m, "hp"));
            return result("1");
        });
        on("Apps_MemberVerify", r -> {
            JsonObject m = st.memberByPhone(r.s("hpNum"));
            if (m == null) return result("Phone number not registered");
            String sent = st.smsCodes.get(s(m, "hp"));
            if (sent == null || !sent.equals(r.id("code"))) return result("0");
            if (!b(m, "verified")) {
                m.addProperty("verified", true);
                m.addProperty("credit", i(m, "credit") + i(st.settings, "welcomeCredit"));
                JsonObject sp = st.member(s(m, "sponsor"));
                if (sp != null) sp.addProperty("credit", i(sp, "credit") + i(st.settings, "referralBonus"));
            }
            return result(s(m, "id"));
        });
        on("Apps_MemberLogin", r -> {
            JsonObject m = st.memberByPhone(r.s("user"));
            if (m == null || !s(m, "password").equals(r.s("pwd"))) return result("0");
            if (!b(m, "verified")) return result("Please verify your phone number with the SMS code first");
            m.addProperty("lastLogin", LocalDateTime.now().withNano(0).toString());
            m.addProperty("lastLat", r.num("lat"));
            m.addProperty("lastLng", r.num("lng"));
            return result(s(m, "id"));
        });
        on("Apps_MemberInfoGet", r -> {
            JsonObject m = st.member(r.id("memID"));
            List<Map<String, Object>> l = none();
            l.add(m == null ? row() : memberRow(m));   // an empty row 0 is the app's "no member"
            return l;
        });
        on("Apps_MemberInforUpdate", r -> {
            JsonObject m = st.member(r.id("memID"));
            String name = r.s("fullName").trim(), email = r.s("email").trim(), gender = r.s("gender"), bday = r.s("bday").trim();
            if (m == null || name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return none();
            m.addProperty("name", name);
            m.addProperty("email", email);
            if (gender.equals("Male") || gender.equals("Female")) m.addProperty("gender", gender);
            if (bday.matches("\\d{4}-\\d{2}-\\d{2}")) m.addProperty("dob", bday);
            return result("1");
        });
        on("Apps_MemberGetPin", r -> {
            JsonObject m = st.member(r.id("memID"));
            if (m == null) return result("ERR: Please login first");
            return result(s(m, "password").equals(r.s("pwd")) ? s(m, "pin") : "ERR: Incorrect password");
        });
        on("Apps_MemberChgPin", r -> {
            JsonObject m = st.member(r.id("memID"));
            if (m == null) return result("Please login first");
            if (!s(m, "pin").equals(r.id("oldPin"))) return result("Your current PIN is incorrect");
            if (pinOk(r.id("newPin")) != null) return result(pinOk(r.id("newPin")));
            m.addProperty("pin", r.id("newPin"));
            return result("1");
        });
        on("Apps_MemberChgPwd", r -> {
            JsonObject m = st.member(r.id("memID"));
            if (m == null) return result("Please login first");
            if (!s(m, "password").equals(r.s("oldPwd"))) return result("Your current password is incorrect");
            if (r.s("newPwd").length() < 4) return result("New password must be at least 4 characters");
            m.addProperty("password", r.s("newPwd"));
            return result("1");
        });
        on("Apps_MemberHalalToggle", r -> {
            JsonObject m = st.member(r.id("memID"));
            if (m == null) return result("Please login first");
            m.addProperty("halal", s(m, "halal").equals("1") ? "0" : "1");
            return result(s(m, "halal"));
        });
        on("Apps_SocialInsert", r -> {
            JsonObject m = st.member(r.id("memID"));
            if (m == null) return result("Please login first");
            JsonObject soc = new JsonObject();
            soc.addProperty("id", r.s("fbId"));
            soc.addProperty("userId", r.s("fbUserId"));
            soc.addProperty("name", r.s("fbName"));
            soc.addProperty("link", r.s("fbLinkUri"));
            soc.addProperty("dob", r.s("dob"));
            soc.addProperty("pic", r.s("picUrl"));
            m.add("social", soc);
            if (s(m, "email").isEmpty()) m.addProperty("email", r.s("email").trim());
            if (s(m, "dob").isEmpty() && r.s("dob").matches("\\d{2}/\\d{2}/\\d{4}"))
                m.addProperty("dob", LocalDate.parse(r.s("dob"), MDY).toString());
            return result("1");
        });
        on("Apps_MemberGCMRegister", r -> {
            String token = r.id("gcmToken"), mem = r.id("memID");
            if (token.isEmpty()) return result("0");
            st.t("pushTokens").removeIf(t -> s(t, "token").equals(token));
            JsonObject t = st.insert("pushTokens");
            t.addProperty("token", token);
            t.addProperty("member", mem);
            t.addProperty("mac", r.s("macAddress"));
            return result(st.where("pushTokens", x -> s(x, "member").equals(mem)).size());
        });
        on("Apps_MemberGCMUnRegister", r -> {
            int before = st.t("pushTokens").size();
            st.t("pushTokens").removeIf(t -> s(t, "token").equals(r.id("gcmToken")) && s(t, "member").equals(r.id("memID")));
            return result(before - st.t("pushTokens").size());
        });
        on("Apps_QRMake", r -> {
            JsonObject m = st.member(r.id("memID"));
            if (m == null) return none();   // the app then shows the offline QR from mem_code
            String token = s(m, "code") + "-" + st.code(6);
            JsonObject q = st.insert("memberQr");
            q.addProperty("token", token);
            q.addProperty("member", s(m, "id"));
            return result(token);
        });
        on("Apps_QRScan", r -> {
            JsonObject m = st.member(r.id("memID"));
            if (m == null) return result("Please login to scan reward codes");
            String data = r.s("scanData").trim();
            JsonObject code = null;
            for (JsonObject c : st.t("pointCodes")) if (s(c, "code").equals(data)) code = c;
            if (code == null) {
                boolean card = !st.where("memberQr", q -> s(q, "token").equals(data)).isEmpty();
                return result(card ? "This is a member card. Show it to the merchant to collect points." : "Invalid QR code");
            }
            if (b(code, "used")) return result("This QR code has already been used");
            JsonObject mer = st.byId("merchants", s(code, "merchant"));
            JsonObject ms = join(m, mer);
            ms.addProperty("points", i(ms, "points") + i(code, "points"));
            code.addProperty("used", true);
            code.addProperty("usedBy", s(m, "id"));
            String unit = s(mer, "unit");
            return result("You received " + i(code, "points") + " " + unit + " from " + s(mer, "name")
                    + ". Your balance is now " + i(ms, "points") + " " + unit + ".");
        });
        on("APP_Point_iMoreGet", r -> {
            JsonObject m = st.member(r.id("memID"));
            if (m == null) return none();
            List<Map<String, Object>> l = one("wal_value", i(m, "credit"), "Type_Unit", "credits", "wal_Name", "Member credits",
                    "Mer_Logo", st.img("credits"), "Mer_CompID", "0");
            for (JsonObject ms : st.where("memberships", x -> s(x, "member").equals(s(m, "id")))) {
                JsonObject mer = st.byId("merchants", s(ms, "merchant"));
                l.add(row("wal_value", i(ms, "points"), "Type_Unit", s(mer, "unit"), "wal_Name", s(mer, "name"),
                        "Mer_Logo", st.img(s(mer, "logo")), "Mer_CompID", s(mer, "id"), "Rnk_Name", st.rank(i(ms, "points"))));
            }
            return l;
        });
        on("Apps_Suggestion_Insert", r -> {
            String text = r.s("description").trim(), type = r.id("typeID");
            if (text.isEmpty() || text.length() > 500) return result("Please write 1 to 500 characters");
            if (!type.equals("1") && !type.equals("2")) return result("Unknown feedback type");
            JsonObject f = st.insert("suggestions");
            f.addProperty("type", type);
            f.addProperty("text", text);
            f.addProperty("member", r.id("memID"));
            return result(s(f, "id"));
        });
        on("Apps_ShareRecordInsert", r -> {
            JsonObject f = st.insert("shares");
            f.addProperty("member", r.id("memID"));
            f.addProperty("remarks", r.s("remarks"));
            return result(s(f, "id"));
        });
    }

    private void memberships() {
        Handler list = r -> {
            JsonObject me = st.member(r.id("memID"));
            double lat = r.num("lat"), lng = r.num("lng");
            boolean mine = r.id("section").equals("1");
            if (mine && me == null) return none();
            Set<String> cats = st.categoryTree(r.id("categoryID"));
            String loc = r.id("locationID"), q = r.s("search");
            List<JsonObject> ms = st.where("merchants", m -> (cats == null || cats.contains(s(m, "category")))
                    && (Store.anyLocation(loc) || s(m, "location").equals(loc)) && st.visible(m, me)
                    && Store.matches(q, s(m, "name"), s(m, "sn")) && (!mine || st.membership(s(me, "id"), s(m, "id")) != null));
            Comparator<JsonObject> near = Comparator.comparingDouble(m -> st.nearestKm(m, lat, lng));
            Store.sort(ms, r.id("sortID"), near, Comparator.comparing((JsonObject m) -> s(m, "joined")).reversed(), near);
            List<Map<String, Object>> out = none();
            for (JsonObject m : Store.page(ms, r.s("page"))) out.add(merchantRow(m, me, lat, lng));
            return out;
        };
        on("Apps_MembershipListGet", list);
        on("Apps_MembershipInfoGet", r -> {
            JsonObject mer = st.byId("merchants", r.id("merCompID"));
            return mer == null ? none() : Collections.singletonList(merchantRow(mer, st.member(r.id("memID")), r.num("lat"), r.num("lng")));
        });
        on("Apps_MemberLikeMerchant", r -> {
            JsonObject me = st.member(r.id("memID")), mer = st.byId("merchants", r.id("merCompID"));
            if (me == null) return result("Please login to follow merchants");
            if (mer == null) return result("Merchant not found");
            return result(s(join(me, mer), "id"));
        });
        on("Apps_MembershipNotiToggle", r -> {
            JsonObject ms = st.membership(r.id("memID"), r.id("merCompID"));
            if (ms == null) return result("You do not follow this merchant");
            ms.addProperty("noti", s(ms, "noti").equals("1") ? "0" : "1");
            return result(s(ms, "noti"));
        });
        on("Apps_MembershipBranchGetByComp2", r -> {
            JsonObject mer = st.byId("merchants", r.id("merCompID"));
            return mer == null ? none() : branchRows(Collections.singletonList(mer), r.num("lat"), r.num("lng"));
        });
        on("getMapMarker", r -> markers(st.t("merchants"), r.num("lat"), r.num("lng")));
        on("getMapMarkerByID", r -> markers(st.where("merchants", m -> s(m, "id").equals(r.id("merCompID"))), r.num("lat"), r.num("lng")));
        on("Apps_MerchantTermPhotoList", r -> {
            List<Map<String, Object>> out = none();
            JsonObject mer = st.byId("merchants", r.id("data"));
            if (mer != null && mer.has("photos"))
                mer.getAsJsonArray("photos").forEach(e -> out.add(row("Mer_PhotoPath", st.img(s(e.getAsJsonObject(), "img")),
                        "Mer_PhotoRemark", esc(esc(s(e.getAsJsonObject(), "remark"))))));
            return out;
        });
    }

    private void vouchers() {
        on("Voucher_ListByGPS", r -> {
            JsonObject me = st.member(r.id("memID"));
            double lat = r.num("lat"), lng = r.num("lng");
            Set<String> cats = st.categoryTree(r.id("categoryID"));
            String loc = r.id("locationID"), q = r.s("search");
            List<JsonObject> vs = st.where("vouchers", v -> {
                JsonObject mer = st.byId("merchants", s(v, "merchant"));
                return live(v) && (cats == null || cats.contains(s(v, "category"))) && (Store.anyLocation(loc) || s(v, "location").equals(loc))
                        && st.visible(mer, me) && Store.matches(q, s(v, "name"), s(mer, "name"));
            });
            Store.sort(vs, r.id("sortID"),
                    Comparator.comparingDouble(v -> st.nearestKm(st.byId("merchants", s(v, "merchant")), lat, lng)),
                    Comparator.comparing((JsonObject v) -> s(v, "created")).reversed(),
                    Comparator.comparing((JsonObject v) -> s(v, "expires")));
            List<Map<String, Object>> out = none();
            for (JsonObject v : Store.page(vs, r.s("page"))) out.add(voucherRow(v, lat, lng));
            return out;
        });
        on("Voucher_ListByCompID", r -> {
            List<JsonObject> vs = st.where("vouchers", v -> live(v) && s(v, "merchant").equals(r.id("merCompID")));
            vs.sort(Comparator.comparing((JsonObject v) -> s(v, "created")).reversed());
            List<Map<String, Object>> out = none();
            for (JsonObject v : vs) out.add(voucherRow(v, null, null));
            return out;
        });
        on("Apps_Voucher_ListByID", r -> {
            JsonObject v = st.byId("vouchers", r.id("voucherID"));
            return v == null ? none() : Collections.singletonList(voucherRow(v, null, null));
        });
        on("Voucher_Purchase", r -> {
            JsonObject me = st.member(r.id("memID")), v = st.byId("vouchers", r.id("voucherType"));
            if (me == null) return result("Please login to grab vouchers");
            if (v == null || !r.id("merCompID").isEmpty() && !r.id("merCompID").equals(s(v, "merchant"))) return result("Voucher not found");
            if (!live(v)) return result("Sorry, this voucher has expired");
            if (i(v, "sold") >= i(v, "quantity")) return result("Sorry, this voucher is fully grabbed");
            int price = i(v, "price"), credit = i(me, "credit");
            if (credit < price) return result("Not enough credit: this voucher needs " + price + " credits and you have " + credit);
            me.addProperty("credit", credit - price);
            v.addProperty("sold", i(v, "sold") + 1);
            JsonObject mv = st.insert("memberVouchers");
            mv.addProperty("member", s(me, "id"));
            mv.addProperty("voucher", s(v, "id"));
            mv.addProperty("no", "V" + s(v, "id") + "-" + st.code(8));
            mv.addProperty("used", false);
            return result(s(mv, "id"));
        });
        on("Voucher_ListByMemID", r -> {
            List<JsonObject> mine = st.where("memberVouchers", x -> s(x, "member").equals(r.id("memID")) && st.member(r.id("memID")) != null);
            mine.sort(Comparator.comparing((JsonObject x) -> s(x, "time")).reversed());
            List<Map<String, Object>> out = none();
            for (JsonObject mv : mine) {
                Map<String, Object> vr = voucherRow(st.byId("vouchers", s(mv, "voucher")), r.num("lat"), r.num("lng"));
                vr.putAll(row("ID", s(mv, "id"), "VoucherNo", s(mv, "no"), "Status", status(mv), "GrabDate", s(mv, "time").replace('T', ' ')));
                out.add(vr);
            }
            return out;
        });
    }

    private void happenings() {
        on("Apps_Merchant_Happenings", r -> {
            JsonObject me = st.member(r.id("memID"));
            double lat = r.num("lat"), lng = r.num("lng");
            Set<String> cats = st.categoryTree(r.id("categoryID"));
            String loc = r.id("locationID"), q = r.s("search");
            LocalDate today = LocalDate.now();
            List<JsonObject> hs = st.where("happenings", h -> {
                JsonObject mer = st.byId("merchants", s(h, "merchant"));
                return !Store.date(h, "start").isAfter(today) && !Store.date(h, "ends").isBefore(today)
                        && (cats == null || cats.contains(s(mer, "category"))) && (Store.anyLocation(loc) || s(mer, "location").equals(loc))
                        && st.visible(mer, me) && Store.matches(q, s(h, "title"), s(h, "remark"), s(mer, "name"));
            });
            Store.sort(hs, r.id("sortID"),
                    Comparator.comparingDouble(h -> st.nearestKm(st.byId("merchants", s(h, "merchant")), lat, lng)),
                    Comparator.comparing((JsonObject h) -> s(h, "start")).reversed(),
                    Comparator.comparing((JsonObject h) -> s(h, "ends")));
            List<Map<String, Object>> out = none();
            for (JsonObject h : Store.page(hs, r.s("page"))) out.add(happeningRow(h, me, lat, lng));
            return out;
        });
        on("App_Merchant_HappeningsHeartGet", r -> {
            for (JsonObject h : st.t("hearts"))
                if (s(h, "promo").equals(r.id("promoID")) && s(h, "member").equals(r.id("memID")))
                    return one("HeartCnt", i(h, "rating"), "Comments", s(h, "comment"),
                            "TxnDateTime", LocalDateTime.parse(s(h, "time")).format(Store.SHOW_TIME));
            return none();
        });
        on("App_Merchant_HappeningsHeartAdd", r -> {
            JsonObject me = st.member(r.id("memID"));
            String promo = r.id("promoID"), comment = r.s("comment").trim();
            int rating;
            try { rating = Integer.parseInt(r.id("rating")); } catch (NumberFormatException e) { rating = 0; }
            if (me == null) return one("Column1", "Please login to rate");
            if (st.byId("happenings", promo) == null) return one("Column1", "Promotion not found");
            if (rating < 1 || rating > 5) return one("Column1", "Rating must be 1 to 5");
            if (comment.length() > 500) return one("Column1", "Comment is too long");
            JsonObject h = null;
            for (JsonObject x : st.t("hearts")) if (s(x, "promo").equals(promo) && s(x, "member").equals(s(me, "id"))) h = x;
            if (h == null) {
                h = st.insert("hearts");
                h.addProperty("promo", promo);
                h.addProperty("member", s(me, "id"));
            }
            h.addProperty("rating", rating);
            h.addProperty("comment", comment);
            h.addProperty("time", LocalDateTime.now().withNano(0).toString());
            return one("Column1", s(h, "id"));
        });
        on("App_Merchant_HappeningsHeartGet_ByPromoID", r -> one("HeartCnt", hearts(r.id("promoID"))));
        on("Apps_HappenningLocationList", r -> {
            JsonObject h = st.byId("happenings", r.id("param"));
            JsonObject mer = h == null ? null : st.byId("merchants", s(h, "merchant"));
            return mer == null ? none() : branchRows(Collections.singletonList(mer), r.num("lat"), r.num("lng"));
        });
    }

    private void catalogue() {
        on("App_MainMenu_List", r -> {
            List<Map<String, Object>> out = none();
            for (JsonObject m : st.t("menus"))
                out.add(row("MenuID", s(m, "id"), "MenuName", s(m, "name"), "TypeID", s(m, "type"), "MenuIcon", st.img(s(m, "icon"))));
            return out;
        });
        on("Apps_LocationList", r -> {
            List<Map<String, Object>> out = one("state_id", "-1", "Location", "All Locations");
            for (JsonObject l : st.t("locations")) out.add(row("state_id", s(l, "id"), "Location", esc(s(l, "name"))));
            return out;
        });
        on("Apps_DefaultLocationFilter", r -> {
            String id = st.setting("defaultLocation");
            return one("Value", id, "Name", Store.anyLocation(id) ? "All Locations" : st.locationName(id));
        });
        on("App_Category_List", r -> {
            List<Map<String, Object>> out = none();
            for (JsonObject c : st.where("categories", c -> s(c, "upline").equals("0")))
                out.add(row("ID", s(c, "id"), "Cat_Name", s(c, "name"), "Cat_Upline", "0"));
            return out;
        });
        on("App_Category_ListDownLine", r -> {
            // Row 0 is the parent itself ("All ..."), then its children: one row means a leaf.
            JsonObject parent = st.byId("categories", r.id("pID"));
            if (parent == null) return none();
            List<Map<String, Object>> out = one("ID", s(parent, "id"), "Cat_Name", "All " + s(parent, "name"), "Cat_Upline", s(parent, "id"));
            for (JsonObject c : st.where("categories", c -> s(c, "upline").equals(s(parent, "id"))))
                out.add(row("ID", s(c, "id"), "Cat_Name", s(c, "name"), "Cat_Upline", s(parent, "id")));
            return out;
        });
        on("App_Setting_ByCode", r -> {
            JsonObject set = st.byId("codes", r.id("code"));
            return set == null ? none() : one("Set_Code", s(set, "id"), "Set_Value", st.text(s(set, "value")), "Set_Desc", s(set, "desc"));
        });
        on("App_Setting_RatingList", r -> {
            List<Map<String, Object>> out = none();
            int n = 0;
            for (JsonObject x : st.t("ratings")) out.add(row("Set_Code", s(x, "id"), "Set_Value", ++n, "Set_Desc", s(x, "label")));
            return out;
        });
        on("App_Setting_AboutUS", r -> one("Set_Value", esc(st.base + "page/aboutus")));
        on("App_HowTo_Get", r -> one("HowTo", esc(st.setting("howTo"))));
        on("Apps_HowToImageGet", r -> {
            List<Map<String, Object>> out = none();
            for (JsonObject x : st.where("howToImages", x -> s(x, "set").equals(r.id("data")))) out.add(row("ImagePath", st.img(s(x, "img"))));
            return out;
        });
        on("App_CountryPhoneList", r -> {
            List<Map<String, Object>> out = none();
            for (JsonObject c : st.t("countries")) out.add(row("country_PhonePrefix", s(c, "prefix"), "country_name", s(c, "name")));
            return out;
        });
        on("Apps_AdsList", r -> {
            List<Map<String, Object>> out = none();
            for (JsonObject a : st.t("ads"))
                out.add(row("ID", s(a, "id"), "AdsImage", st.img(s(a, "image")), "AdsLocation", st.text(s(a, "location")),
                        "ActionType", s(a, "action"), "ActionParamID", s(a, "param")));
            return out;
        });
        on("Apps_FloatingAds_MainList", r -> {
            boolean member = st.member(r.id("memID")) != null;
            LocalDate today = LocalDate.now();
            List<Map<String, Object>> out = none();
            for (JsonObject a : st.t("floatingAds"))
                if (!Store.date(a, "start").isAfter(today) && !Store.date(a, "ends").isBefore(today) && (member || !b(a, "membersOnly")))
                    out.add(row("ID", s(a, "id"), "AdsIcon", st.img(s(a, "icon")), "BuddleDesc", s(a, "bubble"),
                            "BubbleColor", s(a, "bubbleColor"), "BubbleTextColor", s(a, "bubbleTextColor"), "DisplayStyle", s(a, "style"),
                            "ItemFirstDistance", i(a, "firstDistance"), "ItemDistance", i(a, "distance")));
            return out;
        });
        on("Apps_FloatingAds_ChildList", r -> {
            List<Map<String, Object>> out = none();
            JsonObject a = st.byId("floatingAds", r.id("floatingAdID"));
            if (a != null)
                a.getAsJsonArray("items").forEach(e -> {
                    JsonObject x = e.getAsJsonObject();
                    out.add(row("ItemIcon", st.img(s(x, "icon")), "ItemDesc", s(x, "desc"), "ActionType", s(x, "action"), "ItemParam", st.text(s(x, "param"))));
                });
            return out;
        });
        on("Apps_MemberGroupMsgGet", r -> {
            String group = r.id("groupID");
            List<JsonObject> ns = st.where("news", n -> group.equals("-1") || s(n, "merchant").equals(group));
            ns.sort(Comparator.comparing((JsonObject n) -> s(n, "date")).reversed());
            List<Map<String, Object>> out = none();
            for (JsonObject n : ns) {
                JsonObject mer = st.byId("merchants", s(n, "merchant"));
                out.add(row("ID", s(n, "id"), "Title", s(n, "title"), "MsgSMS", s(n, "sms"), "Msg", esc(s(n, "msg")),
                        "Mer_LogoPath", st.img(s(mer, "logo")), "Mer_CompName", s(mer, "name"), "WalTypeID", s(mer, "id"),
                        "SN", s(mer, "sn"), "ViewCnt", i(n, "views"), "NewsDate", show(Store.date(n, "date"))));
            }
            return out;
        });
        on("Apps_News_ViewAdd", r -> {
            JsonObject n = st.byId("news", r.id("newsID"));
            if (n == null) return result("0");
            n.addProperty("views", i(n, "views") + 1);
            return result(i(n, "views"));
        });
        on("Apps_URLDecipher", r -> decipher(r.s("url").trim()));
    }

    /** A shared link back to what it shows: the app's AppAction and pParam. */
    private List<Map<String, Object>> decipher(String url) {
        Map<String, String> q = new HashMap<>();
        String file = "";
        try {
            URI u = new URI(url);
            String path = u.getPath() == null ? "" : u.getPath();
            file = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
            if (u.getRawQuery() != null)
                for (String kv : u.getRawQuery().split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) q.put(kv.substring(0, eq).toLowerCase(Locale.ROOT), java.net.URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
        } catch (Exception e) {
            return one("AppAction", "WEB", "pParam", url);
        }
        JsonObject mer = q.containsKey("mercompid") ? st.byId("merchants", q.get("mercompid")) : merchantBySn(q.getOrDefault("m", ""));
        JsonObject h = st.byId("happenings", q.getOrDefault("i", ""));
        if (file.equals("mvd.aspx") && st.byId("vouchers", q.getOrDefault("v", "")) != null) return one("AppAction", "VOUCHER", "pParam", q.get("v"));
        if (file.equals("mpromo.aspx") && h != null) return one("AppAction", "PROMO", "pParam", s(h, "title"));
        if (file.equals("mad.aspx") && st.byId("news", q.getOrDefault("g", "")) != null) return one("AppAction", "NEWS", "pParam", q.get("g"));
        if (file.equals("mbr.aspx") && mer != null) return one("AppAction", "GPS", "pParam", s(mer, "id"));
        if (mer != null) return one("AppAction", "MERCHANT", "pParam", s(mer, "id"));
        return one("AppAction", "WEB", "pParam", url);
    }
}
