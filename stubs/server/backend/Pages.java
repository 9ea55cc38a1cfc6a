/*
 * Stand-in for the app's backend, for runs and tests only: the short web pages the app's WebViews
 * load from the server. /page/aboutus is the URL App_Setting_AboutUS hands out; /mr/mobileterms.aspx,
 * /mr/mobileaboutus.aspx and /mr/MRTerms.aspx (?WTID=<merchant id> or ?m=<merchant SN>) are a
 * merchant's eFlyer, About Us and terms pages, built from the store.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

final class Pages {
    private Pages() {
    }

    /** The page for this path, or null (404). */
    static String page(Store st, String path, Map<String, String> q) {
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        if (path.equals("/page/aboutus")) return html("About us", st.setting("aboutUs"));
        JsonObject m = st.byId("merchants", q.getOrDefault("WTID", ""));
        if (m == null)
            for (JsonObject o : st.t("merchants")) if (Store.s(o, "sn").equalsIgnoreCase(q.getOrDefault("m", ""))) m = o;
        if (m == null) return null;
        String title = Store.s(m, "name");
        switch (name) {
            case "mobileaboutus.aspx":
                return html(title, st.text(Store.s(m, "about")));
            case "mobileterms.aspx": {
                StringBuilder sb = new StringBuilder(st.text(Store.s(m, "flyer")));
                if (m.has("photos"))
                    for (JsonElement e : m.getAsJsonArray("photos")) {
                        String src = st.img(Store.s(e.getAsJsonObject(), "img"));
                        sb.append("<p><a href=\"").append(src).append("\"><img src=\"").append(src)
                                .append("\" width=\"100%\"></a><br>").append(Store.s(e.getAsJsonObject(), "remark")).append("</p>");
                    }
                return html(title, sb.toString());
            }
            case "mrterms.aspx":
                return html(title + " - terms", st.text(Store.s(m, "terms")));
            default:
                return null;
        }
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + Store.esc(title) + "</title></head><body><h2>" + Store.esc(title) + "</h2>" + body + "</body></html>";
    }
}
