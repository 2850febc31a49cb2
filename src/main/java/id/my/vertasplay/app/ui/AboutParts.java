/*
 * Builds the profile's About cards from server JSON. info() reads profile fields, formats dates
 * through birthday() and enum codes through label(), and adds one row() per non-empty value.
 * links() turns an array of link objects into tappable rows coloured by color(). The static block
 * registers every translation key these methods look up, as Indonesian and English pairs, and runs
 * before any method here is called. Both card builders return null rather than an empty card.
 */
package id.my.vertasplay.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Strings;

import org.json.JSONArray;
import org.json.JSONObject;

/** The "About" card (bio, details, social links) and the small formatting helpers it needs. */
public final class AboutParts {

    static { Strings.addAll(
            "ab.gender.laki", "Laki-laki", "Male", "ab.gender.perempuan", "Perempuan", "Female",
            "ab.rel.islam", "Islam", "Islam", "ab.rel.kristen", "Kristen", "Christian",
            "ab.rel.katolik", "Katolik", "Catholic", "ab.rel.hindu", "Hindu", "Hindu",
            "ab.rel.buddha", "Buddha", "Buddhist", "ab.rel.konghucu", "Konghucu", "Confucian",
            "ab.rel.lainnya", "Lainnya", "Other",
            "ab.st.lajang", "Lajang", "Single", "ab.st.pacaran", "Berpacaran", "In a relationship",
            "ab.st.tunangan", "Bertunangan", "Engaged", "ab.st.menikah", "Menikah", "Married",
            "ab.st.rumit", "Rumit", "It's complicated",
            "ab.city", "Tinggal di %s", "Lives in %s", "ab.hometown", "Dari %s", "From %s",
            "ab.work", "Bekerja di %s", "Works at %s", "ab.school", "Sekolah di %s", "Studied at %s",
            "ab.born", "Lahir %s", "Born %s", "ab.info", "Info", "About", "ab.links", "Media sosial", "Social media",
            "ab.copied", "Disalin: %s", "Copied: %s", "ab.none", "Belum ada biodata.", "No details yet.");}

    private AboutParts() {}

    /** Month names for birthday(), Indonesian and English. */
    static final String[] MONTHS_ID = {"Januari", "Februari", "Maret", "April", "Mei", "Juni",
            "Juli", "Agustus", "September", "Oktober", "November", "Desember"};
    /**
     * Index 0 is January, so birthday() looks up month - 1.
     */
    static final String[] MONTHS_EN = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};

    /** MM-DD or YYYY-MM-DD -> "24 Mei 2026". Leaves unknown formats as-is. */
    public static String birthday(String raw) {
        // An empty result makes info() treat the birthday as absent and skip its row.
        if (raw == null || raw.isEmpty()) return "";
        String[] parts = raw.split("-");
        try {
            // Month and day come from the last two parts, so both MM-DD and YYYY-MM-DD work. Input
            // without a dash throws on index -1, and the catch returns it unchanged.
            int month = Integer.parseInt(parts[parts.length - 2]);
            int day = Integer.parseInt(parts[parts.length - 1]);
            // Any language other than "en" gets the Indonesian names.
            String[] m = "en".equals(Strings.lang()) ? MONTHS_EN : MONTHS_ID;
            // A month outside 1..12 throws here and falls to the catch, so "2026-13-01" comes back
            // as it was given.
            String name = m[month - 1];
            // Trace: "2026-05-24" in Indonesian gives "24 Mei 2026", and "05-24" gives "24 Mei".
            // parseInt drops the leading zeros.
            return day + " " + name + (parts.length == 3 ? " " + parts[0] : "");
        } catch (Exception e) { return raw; }
    }

    /** An enum value -> the reader's word: label("gender", "laki") -> "Male". */
    public static String label(String field, String value) {
        // The key is "ab." + field + "." + value, so ("rel", "islam") looks up "ab.rel.islam",
        // which the static block registers. A null or empty value gives "", so row() skips it.
        return value == null || value.isEmpty() ? "" : Strings.t("ab." + field + "." + value);
    }

    /** Brand colour for a link chip. */
    public static int color(String platform) {
        // Unlisted platforms fall back to Theme.TEXT, so their chip uses the ordinary text colour.
        switch (platform) {
            case "instagram": return 0xFFE1306C;
            case "youtube": return 0xFFFF0033;
            case "facebook": return 0xFF1877F2;
            case "twitch": return 0xFF9146FF;
            case "discord": return 0xFF5865F2;
            case "whatsapp": return 0xFF25D366;
            default: return Theme.TEXT;
        }
    }

    /** The "Info" card, or null when every field is empty, so callers can skip the card
     *  entirely instead of showing a header over nothing. */
    public static View info(Context ctx, JSONObject u) {
        // The card and its header are built before it is known whether any row exists, and are
        // dropped by returning null if none is added.
        LinearLayout box = Ui.card(ctx);
        box.addView(Ui.h3(ctx, Strings.t("ab.info")));
        boolean any = false;
        // Unlike ||, the |= operator evaluates every row() call, so each non-empty field gets its
        // row whatever came before. Rows always appear in this fixed order.
        any |= row(ctx, box, "location", "ab.city", Json.str(u, "city"));
        any |= row(ctx, box, "home", "ab.hometown", Json.str(u, "hometown"));
        any |= row(ctx, box, "briefcase", "ab.work", Json.str(u, "work"));
        any |= row(ctx, box, "school", "ab.school", Json.str(u, "school"));
        // Gender, religion and relationship pass a null key because label() already yields a
        // complete word.
        any |= row(ctx, box, "gender", null, label("gender", Json.str(u, "gender")));
        any |= row(ctx, box, "cake", "ab.born", birthday(Json.str(u, "birthday")));
        any |= row(ctx, box, "faith", null, label("rel", Json.str(u, "religion")));
        any |= row(ctx, box, "heart", null, label("st", Json.str(u, "relationship")));
        return any ? box : null;
    }

    /** One line of the "Info" card. key is a translated sentence with %s ("Tinggal di %s"),
     *  or null when the value already reads on its own (a gender word). */
    private static boolean row(Context ctx, LinearLayout box, String icon, String key,
                                String value) {
        if (value == null || value.isEmpty()) return false;
        // The 9dp top padding spaces consecutive rows apart.
        LinearLayout r = Ui.pad(Ui.row(ctx), 0, 9, 0, 0);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.addView(Ui.icon(ctx, icon, 20, Theme.MUTED), Ui.lp(Ui.dp(20), Ui.dp(20)));
        CharSequence line;
        if (key == null) {
            line = value;
        } else {
            // The value is bolded inside the translated sentence.
            String full = Strings.t(key, value);
            // lastIndexOf finds the inserted value even when the template contains the same text
            // earlier. For a city "di", "Tinggal di %s" becomes "Tinggal di di", and the bold
            // starts at index 11, on the final "di".
            int at = full.lastIndexOf(value);
            SpannableStringBuilder b = new SpannableStringBuilder(full);
            // If the translated sentence does not contain the value verbatim, the line is shown
            // without bold.
            if (at >= 0) b.setSpan(new StyleSpan(Typeface.BOLD), at, at + value.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            line = b;
        }
        TextView text = Ui.text(ctx, line, 15, Theme.TEXT, false);
        text.setPadding(Ui.dp(12), 0, 0, 0);
        // Weight 1 lets the text take all the width left beside the 20dp icon.
        r.addView(text, Ui.weight(1));
        box.addView(r);
        return true;
    }

    /** The "Social media" card: one tappable line per link. Copies for handle-only entries. */
    public static View links(Context ctx, JSONArray links) {
        // With no links the method returns null, so no header is shown over nothing.
        if (links == null || links.length() == 0) return null;
        LinearLayout box = Ui.card(ctx);
        box.addView(Ui.h3(ctx, Strings.t("ab.links")));
        for (JSONObject l : Json.list(links)) {
            String platform = Json.str(l, "platform");
            String url = Json.str(l, "url");
            String label = Json.str(l, "label");
            LinearLayout r = Ui.pad(Ui.row(ctx), 0, 8, 0, 8);
            r.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout badge = new FrameLayout(ctx);
            // This keeps the brand RGB and replaces its alpha with 0x22, giving a faint tint of
            // the same hue. For example, 0xFF1877F2 becomes 0x221877F2.
            badge.setBackground(Ui.shape(color(platform) & 0x00FFFFFF | 0x22000000, 20f, 0, 0));
            badge.addView(Ui.icon(ctx, platform, 20, color(platform)),
                    new FrameLayout.LayoutParams(Ui.dp(20), Ui.dp(20),
                            Gravity.CENTER));
            r.addView(badge, Ui.lp(Ui.dp(40), Ui.dp(40)));
            LinearLayout text = Ui.col(ctx);
            text.setPadding(Ui.dp(12), 0, 0, 0);
            text.addView(Ui.text(ctx, label, 15, Theme.TEXT, true));
            text.addView(Ui.small(ctx, Json.str(l, "name")));
            r.addView(text, Ui.weight(1));
            // The trailing icon shows what a tap will do: "copy" when there is no url, "external"
            // otherwise.
            r.addView(Ui.icon(ctx, url.isEmpty() ? "copy" : "external", 18, Theme.MUTED),
                    Ui.lp(Ui.dp(18), Ui.dp(18)));
            // url, platform and l are captured per iteration, so each row acts on its own entry.
            Ui.clickable(r, () -> {
                if (url.isEmpty())
                    Ui.copy(ctx, platform, Json.str(l, "handle"));
                else Ui.openUrl(ctx, url);
            });
            box.addView(r);
        }
        return box;
    }

}
