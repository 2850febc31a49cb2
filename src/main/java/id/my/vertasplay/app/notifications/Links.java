/*
 * Turns an internal notification link such as "#messages?with=42" into in-app navigation. The url
 * must match one of eight fixed names with an optional query; otherwise a snack bar shows nt.bad
 * and false is returned. Query pairs are decoded into a JSONObject that is passed as route
 * arguments, and the name selects the route and the tab.
 */
package id.my.vertasplay.app.notifications;

import android.net.Uri;

import id.my.vertasplay.app.Routes;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Ui;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Links {

   private Links() {}

   public static boolean go(String url) {
      return go(url, false);
   }

   /** Membuka tautan internal notifikasi: #owner, #join, #profile,
    *  #announcements, #messages, #report, #appeals atau #donations,
    *  dengan parameter query opsional. push=true: rute selain akar tab
    *  dibuka di atas layar sekarang. */
   public static boolean go(String url, boolean push) {
      // The pattern is anchored at both ends, so any extra text before the name, or between the
      // name and "?", fails; for example "#joinx" is rejected.
      if (url == null || !url.matches("^#(owner|join|profile|announcements|messages|report|appeals|donations)(\\?.*)?$")) {
         Ui.snack(Strings.t("nt.bad"));
         return false;
      }
      // For "#messages?with=42": raw is "messages?with=42", q is 8, path is "messages" and the
      // query part is "with=42".
      String raw = url.substring(1);
      int q = raw.indexOf('?');
      String path = q >= 0 ? raw.substring(0, q) : raw;
      Map<String, String> qs = new HashMap<>();
      if (q >= 0) {
         for (String part : raw.substring(q + 1).split("&")) {
            int eq = part.indexOf('=');
            // A pair without "=" or with an empty key is dropped, and a repeated key keeps its
            // last value. Values are URL-decoded but keys are not.
            if (eq > 0) qs.put(part.substring(0, eq), Uri.decode(part.substring(eq + 1)));
         }
      }
      JSONObject a = new JSONObject();
      try {
         // If put throws, the error is swallowed and entries added before it stay in a.
         for (Map.Entry<String, String> e : qs.entrySet()) a.put(e.getKey(), e.getValue());
      } catch (Exception ignored) {}
      String route;
      // Every path that doesn't set a tab opens in tab 0.
      int tab = 0;
      switch (path) {
         case "join":          route = "community/join"; break;
         case "profile":       route = "account"; tab = 4; break;
         case "announcements": route = "community/announcements"; break;
         case "messages": {
            long with = 0;
            // A missing or non-numeric "with" leaves 0, so the message list opens. "with=42" gives
            // 42, route "messages/thread" and tab 2.
            try { with = Long.parseLong(Json.str(a, "with")); } catch (Exception ignored) {}
            route = with > 0 ? "messages/thread" : "messages"; tab = 2; break;
         }
         case "report":        route = "community/report"; break;
         case "appeals":       route = "account/appeals"; tab = 4; break;
         case "donations":     route = "community/donations"; break;
         case "owner":         route = "owner"; tab = 4; break;
         default: return false;
      }
      // Akar tab atau tanpa push → buka di tab; selain itu tumpuk di atas layar sekarang
      if (!push || route.equals(Routes.TABS[tab])) Navigator.openInTab(tab, route, a);
      else Navigator.open(route, a);
      // true only means navigation was requested.
      return true;
   }
}
