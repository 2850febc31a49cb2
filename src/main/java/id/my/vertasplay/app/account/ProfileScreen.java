/*
 * Runs the profile editor: avatar, display name and username, then an About section with bio,
 * gender, birthday, religion, relationship, places, work, school and social links. All values live
 * in fields, and each rebuild() recreates the views from them, so capture() copies typed text back
 * before every rebuild. The About data comes from one GET made after the first build. A picked
 * photo is checked, downsampled, rotated, flattened onto white and JPEG-compressed to at most 1 MB
 * on a background executor, then held as a data URI. Saving posts name, username and any new
 * avatar first, then posts the About fields only if they were loaded.
 */
package id.my.vertasplay.app.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import id.my.vertasplay.app.MainActivity;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.AboutParts;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class ProfileScreen extends Screen {
    /**
     * Order matters: buildAbout pairs each entry by index with its eight display labels, and this
     * list also sets which link keys are read from and sent to the server.
     */
    private static final String[] PLATFORMS = {"tiktok", "instagram", "youtube", "facebook", "x", "whatsapp", "discord", "twitch"};

    static {
        // Entries come in threes, a key followed by its Indonesian and English text, and the
        // t(...) calls below look them up by key.
        Strings.addAll(
            "prof.title", "Profilmu", "Your profile",
            "prof.intro", "Nama tampilan dan foto membantu anggota lain mengenalimu.",
                "A display name and photo help others recognise you.",
            "Ganti foto", "Ganti foto", "Change photo",
            "prof.photo.hint", "Foto besar otomatis dikompres. Hasil tersimpan maksimal 1 MB.",
                "Large photos are compressed automatically to at most 1 MB.",
            "Nama tampilan", "Nama tampilan", "Display name",
            "prof.user.hint", "Username dipakai untuk login. 3–24 huruf, angka, atau _.",
                "Your username is used to log in. 3–24 letters, numbers or _.",
            "Simpan perubahan", "Simpan perubahan", "Save changes",
            "prof.saved", "Profil berhasil diperbarui.", "Profile updated.",
            "prof.bad.name", "Nama tampilan harus 1–60 karakter.", "Display name must be 1–60 characters.",
            "prof.bad.user", "Username harus 3–24 karakter huruf/angka/underscore.", "Username must be 3–24 letters/numbers/underscore.",
            "prof.bad.type", "Pilih foto JPG, PNG, atau WebP.", "Choose a JPG, PNG or WebP photo.",
            "prof.bad.size", "Foto asli maksimal 10 MB.", "The original photo must be at most 10 MB.",
            "prof.bad.read", "Foto tidak dapat dibaca.", "The photo can't be read.",
            "prof.bad.res", "Resolusi foto terlalu besar.", "The photo resolution is too large.",
            "prof.bad.shrink", "Foto belum dapat diperkecil hingga 1 MB.", "The photo couldn't be reduced to 1 MB.",
            "menyimpan profil", "menyimpan profil", "save your profile",
            "prof.photo.ready", "Foto baru siap disimpan.", "New photo ready to save.",
            "prof.about", "TENTANG KAMU", "ABOUT YOU",
            "Bio", "Bio", "Bio",
            "prof.bio.hint", "Ceritakan sedikit tentang dirimu (maks. 150 karakter)", "Tell people a little about yourself (max 150 characters)",
            "prof.info", "INFO PRIBADI", "PERSONAL INFO",
            "prof.info.sub", "Semua opsional dan terlihat anggota lain di profilmu.", "All optional and visible to other members on your profile.",
            "Jenis kelamin", "Jenis kelamin", "Gender",
            "Tanggal lahir", "Tanggal lahir", "Birthday",
            "Agama", "Agama", "Religion",
            "Status hubungan", "Status hubungan", "Relationship",
            "Tidak ditampilkan", "Tidak ditampilkan", "Not shown",
            "prof.year", "Tampilkan tahun lahir", "Show birth year",
            "prof.city", "Tinggal di (kota)", "Current city",
            "prof.hometown", "Kota asal", "Hometown",
            "prof.work", "Bekerja di", "Works at",
            "prof.school", "Sekolah / kuliah di", "School / college",
            "prof.eg", "Contoh: %s", "e.g. %s",
            "prof.social", "MEDIA SOSIAL", "SOCIAL MEDIA",
            "prof.social.sub", "Tempel link profil atau ketik @username. Di profilmu akan "
                + "tampil nama akunnya; orang lain cukup mengetuk untuk membuka aplikasinya.",
            "Paste a profile link or type @username. Your profile shows the account name; "
                + "others just tap to open the app.",
            "prof.wa.hint", "Nomor WhatsApp, contoh 0812xxxxxxx", "WhatsApp number, e.g. 0812xxxxxxx",
            "prof.link.hint", "Link profil atau @username", "Profile link or @username",
            "prof.discord.hint", "Username Discord (disalin saat diketuk)", "Discord username (copied when tapped)",
            "prof.view", "Lihat profilku", "View my profile",
            "prof.view.sub", "Seperti yang dilihat anggota lain", "As other members see it");
    }

    /**
     * name and user stay null until the first build seeds them from AppState; after that, captured
     * text is kept across rebuilds instead of being reset.
     */
    private String name;
    private String user;
    /**
     * Data URI of a compressed photo that has not been saved yet. While it is non-null the hint
     * reads "ready" and submit adds it to the POST; it is cleared after a successful save.
     */
    private String avatarData;
    /**
     * Shown in place of the stored avatar until the pending photo is saved.
     */
    private Bitmap preview;
    private Ui.Field nameField;
    private Ui.Field userField;
    private Ui.Btn save;

    // ABOUT-SECTION STATE. bio/gender/religion/relationship hold the stored
    // VALUE ("" = not shown); birthday holds "YYYY-MM-DD", "MM-DD" (year
    // hidden) or "".
    private String bio = "";

    private String gender = "";

    private String birthday = "";

    private String religion = "";

    private String relationship = "";

    private String city = "";

    private String hometown = "";

    private String work = "";

    private String school = "";

    /**
     * Platform key to link text. The WhatsApp value gets a leading "+" when it is loaded.
     */
    private final java.util.Map<String, String> links = new java.util.HashMap<>();
    /**
     * Set only by a successful GET. submit skips saveAbout while it is false, so the empty
     * defaults never overwrite stored About data. saveAbout resets it so the next build fetches
     * again.
     */
    private boolean profLoaded;
    /**
     * Last known birth year, kept while the year is hidden so showing it again restores it; 0
     * means unknown.
     */
    private int birthYear;
    private Ui.Field bioField;
    private Ui.Field cityField;
    private Ui.Field homeField;
    private Ui.Field workField;

    private Ui.Field schoolField;
    /**
     * Refilled on every build, so capture() always reads the views currently on screen.
     */
    private final java.util.Map<String, Ui.Field> linkFields = new java.util.HashMap<>();

    @Override
    protected View build(Context c) {
        JSONObject me = AppState.user();
        // True only on the first build; later builds keep whatever capture() stored.
        if (name == null) {
            name = AppState.displayName();
            user = Json.str(me, "username");
        }
        LinearLayout col = root(c);
        LinearLayout body = Ui.scaffold(this, col, t("Profil"), true);

        body.addView(Parts.head(c, t("Akun"), t("prof.title"), t("prof.intro")));

        LinearLayout avatarRow = Ui.pad(Ui.row(c), 0, 20, 0, 8);
        ImageView av = Ui.avatar(c, Json.str(me, "avatar"), Json.str(me, "updated_at"), name, 84);
        // A pending photo replaces the avatar loaded from the stored URL.
        if (preview != null) av.setImageBitmap(preview);
        avatarRow.addView(av);
        LinearLayout side = Ui.col(c);
        side.setPadding(Ui.dp(16), 0, 0, 0);
        side.addView(Ui.outline(c, t("Ganti foto"), this::pickPhoto));
        TextView hint = Ui.small(c, t(avatarData != null ? "prof.photo.ready" : "prof.photo.hint"));
        hint.setPadding(0, Ui.dp(6), 0, 0);
        side.addView(hint);
        avatarRow.addView(side, Ui.weight(1));
        body.addView(avatarRow);

        nameField = Ui.field(c, t("Nama tampilan"), "").max(60);
        nameField.value(name);
        Ui.add(body, nameField, 18);
        userField = Ui.plain(c, t("Username"), "").max(24);
        userField.value(user);
        Ui.add(body, userField, 18);
        body.addView(Ui.small(c, t("prof.user.hint")));
        // The GET's success sets profLoaded before it rebuilds, so this does not loop. After a
        // failure or while offline, each later build tries again.
        if (!profLoaded) loadProfile(); // fills the About fields once fetched
        buildAbout(c, body);

        save = Ui.primary(c, t("Simpan perubahan"), this::submit);
        Ui.add(body, save, 24);
        return col;
    }

    @Override
    public void onHide() { capture(); }

    /** Pull the fields' live text into state, so a rebuild (e.g.
     *  after returning from a picker) doesn't lose what was already typed. */
    private void capture() {
        // nameField is null until the first build has run.
        if (nameField != null) { name = nameField.text(); user = userField.text(); }
        // Without bioField the About views were never built and there is nothing more to read.
        if (bioField == null) return;
        bio = bioField.text();
        city = cityField.text();
        hometown = homeField.text();
        work = workField.text();
        school = schoolField.text();
        for (String r : PLATFORMS) {
            Ui.Field f = linkFields.get(r);
            if (f != null) links.put(r, f.text());
        }
    }

    /** One GET fills bio / personal info / links. */
    private void loadProfile() {
        // While offline profLoaded stays false, so submit will not send About data.
        if (!Net.online()) return;
        Api.get("/api/profile/me", new Api.Cb(this) {
            @Override public void ok(JSONObject d) {
                profLoaded = true;
                bio = Json.str(d, "bio");
                gender = Json.str(d, "gender");
                birthday = Json.str(d, "birthday");
                religion = Json.str(d, "religion");
                relationship = Json.str(d, "relationship");
                city = Json.str(d, "city");
                hometown = Json.str(d, "hometown");
                work = Json.str(d, "work");
                school = Json.str(d, "school");
                // Only a full date carries the year.
                if (birthday.length() == 10) {
                    try { birthYear = Integer.parseInt(birthday.substring(0, 4)); }
                    catch (Exception ignore) { /* malformed date → leave year unset */ }
                }
                JSONObject lk = d.optJSONObject("links");
                links.clear();
                // A missing links object gives "" for every platform. A non-empty WhatsApp value
                // is shown with a "+" in front of the stored digits.
                for (String r : PLATFORMS) links.put(r, lk == null ? "" : (r.equals("whatsapp") && !Json.str(lk, r).isEmpty() ? "+" : "") + Json.str(lk, r));
                // Keep the name and username already typed across the rebuild.
                if (nameField != null) { name = nameField.text(); user = userField.text(); }
                // Runs build again, which now sees profLoaded and fills the About views from the
                // fetched values.
                rebuild();
            }
            // On failure profLoaded stays false, so the next build retries and submit leaves the
            // About data alone.
            @Override public void fail(Exception e) { }
        });
    }

    /**
     * Adds a muted 13sp heading with extra top space, plus an optional small subtitle.
     */
    private void section(Context c, LinearLayout col, String title, String sub) {
        LinearLayout head = Ui.pad(Ui.col(c), 0, 30, 0, 4);
        head.addView(Ui.text(c, title, 13, Theme.MUTED, true));
        if (sub != null) head.addView(Ui.small(c, sub));
        col.addView(head);
    }

    private void buildAbout(Context c, LinearLayout col) {
        section(c, col, t("prof.about"), null);
        bioField = Ui.field(c, t("Bio"), t("prof.bio.hint")).max(150).multiline(2);
        bioField.value(bio);
        col.addView(bioField);

        section(c, col, t("prof.info"), t("prof.info.sub"));
        // The lambda only stores the chosen value; choiceRow captures typed text first and
        // rebuilds afterwards.
        choiceRow(c, col, "gender", t("Jenis kelamin"), AboutParts.label("gender", gender),
                new String[]{"laki", "perempuan"}, "gender", v -> gender = v);
        // An empty formatted birthday is shown as "not shown".
        String bd = AboutParts.birthday(birthday);
        col.addView(Ui.listRow(c, "cake", t("Tanggal lahir"),
                bd.isEmpty() ? t("Tidak ditampilkan") : bd, null, () -> pickBirthday(c)));
        // The year switch appears only while a birthday is set.
        if (!birthday.isEmpty()) {
            LinearLayout yearRow = Ui.pad(Ui.row(c), 58, 0, 16, 6);
            yearRow.addView(Ui.text(c, t("prof.year"), 14, Theme.TEXT, false), Ui.weight(1));
            Switch yr = Ui.toggle(c);
            // The switch is on when the stored date carries a year.
            yr.setChecked(birthday.length() == 10);
            yr.setOnCheckedChangeListener((v, on) -> {
                capture(); // a toggle tap must not wipe typed bio/info
                // Keep the last real year while hidden — a hide→show cycle
                // must not silently shift the birthday.
                if (birthday.length() == 10) {
                    try { birthYear = Integer.parseInt(birthday.substring(0, 4)); }
                    catch (Exception ignore) { }
                }
                // Example: "1999-07-14" switched off gives birthYear 1999 and "07-14"; switched on
                // again it becomes "1999-07-14". If no year was ever known, 2005 is used.
                birthday = on ? (birthYear > 0 ? birthYear : 2005) + "-" + monthDay() : monthDay();
                rebuild();
            });
            yearRow.addView(yr);
            col.addView(yearRow);
        }
        choiceRow(c, col, "faith", t("Agama"), AboutParts.label("rel", religion),
                new String[]{"islam", "kristen", "katolik", "hindu", "buddha", "konghucu", "lainnya"}, "rel",
                v -> religion = v);
        choiceRow(c, col, "heart", t("Status hubungan"), AboutParts.label("st", relationship),
                new String[]{"lajang", "pacaran", "tunangan", "menikah", "rumit"}, "st",
                v -> relationship = v);
        cityField = Ui.field(c, t("prof.city"), t("prof.eg", "Bandung")).max(60);
        cityField.value(city);
        Ui.add(col, cityField, 12);
        homeField = Ui.field(c, t("prof.hometown"), t("prof.eg", "Garut")).max(60);
        homeField.value(hometown);
        Ui.add(col, homeField, 12);
        workField = Ui.field(c, t("prof.work"), t("prof.eg", "Toko Kopi Senja")).max(60);
        workField.value(work);
        Ui.add(col, workField, 12);
        schoolField = Ui.field(c, t("prof.school"), t("prof.eg", "SMA Negeri 1")).max(60);
        schoolField.value(school);
        Ui.add(col, schoolField, 12);

        section(c, col, t("prof.social"), t("prof.social.sub"));
        String[] labels = {"TikTok", "Instagram", "YouTube", "Facebook", "X (Twitter)", "WhatsApp", "Discord", "Twitch"};
        for (int i = 0; i < PLATFORMS.length; i++) {
            String r = PLATFORMS[i];
            LinearLayout row = Ui.pad(Ui.row(c), 0, 12, 0, 0);
            row.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout tile = new FrameLayout(c);
            int tc = AboutParts.color(r);
            // Keeps the platform colour's RGB but sets alpha to 0x22 (about 13%), giving a faint
            // tile behind a full-colour icon.
            tile.setBackground(Ui.shape(0x22000000 | (tc & 0xffffff), 18, 0, 0));
            tile.addView(Ui.icon(c, r, 20, tc), new FrameLayout.LayoutParams(Ui.dp(20), Ui.dp(20), Gravity.CENTER));
            row.addView(tile, Ui.lp(Ui.dp(36), Ui.dp(36)));
            Ui.Field f = Ui.plain(c, labels[i],
                    t(r.equals("whatsapp") ? "prof.wa.hint" : r.equals("discord") ? "prof.discord.hint" : "prof.link.hint")).max(200);
            // Before the GET succeeds links may be empty, so a missing key shows as "".
            f.value(links.containsKey(r) ? links.get(r) : "");
            f.setPadding(Ui.dp(12), 0, 0, 0);
            // Replaces the entry from the previous build so capture() reads this view.
            linkFields.put(r, f);
            row.addView(f, Ui.weight(1));
            col.addView(row);
        }
    }

    /** One About list-row that opens a picker of {@code values} labelled with
     *  the matching i18n prefix, plus a trailing "not shown" entry. */
    private void choiceRow(Context c, LinearLayout col, String icon, String title,
                           String current, String[] values, String prefix, Pick pick) {
        // The row shows the current label, or "not shown" when the value is empty; tapping it
        // opens the chooser.
        col.addView(Ui.listRow(c, icon, title, current.isEmpty() ? t("Tidak ditampilkan") : current, null, () -> {
            java.util.List<String> items = new java.util.ArrayList<>();
            for (String v : values) items.add(AboutParts.label(prefix, v));
            items.add(t("Tidak ditampilkan"));
            Ui.choose(c, title, items, i -> {
                // Capture before the pick, because the rebuild that follows recreates every field.
                capture();
                // Indexes past values belong to the extra "not shown" entry, which is stored as
                // "".
                pick.set(i < values.length ? values[i] : "");
                rebuild();
            });
        }));
    }

    /**
     * Callback that writes the chosen stored value into one state field.
     */
    interface Pick { void set(String value); }

    /** Keep the birthday's month-day when the user only toggles the year. */
    private String monthDay() {
        // In both stored forms the last five characters are "MM-DD": "1999-07-14" and "07-14" both
        // give "07-14". Shorter input falls back to "01-01".
        return birthday.length() >= 5 ? birthday.substring(birthday.length() - 5) : "01-01";
    }

    private void pickBirthday(Context c) {
        // DatePickerDialog months are zero-based, so the parsed month is reduced by one below.
        int y = 2005, mo = 0, d = 1;
        try {
            String[] p = birthday.split("-");
            if (p.length == 3) { y = Integer.parseInt(p[0]); mo = Integer.parseInt(p[1]) - 1; d = Integer.parseInt(p[2]); }
            else if (p.length == 2) { mo = Integer.parseInt(p[0]) - 1; d = Integer.parseInt(p[1]); if (birthYear > 0) y = birthYear; }
        } catch (Exception ignore) { /* unparsable stored date → start at 2005-01-01 */ }
        android.app.DatePickerDialog dlg = new android.app.DatePickerDialog(c, (v, year, month, day) -> {
            capture();
            birthYear = year;
            // Keep the current year visibility.
            boolean showYear = birthday.isEmpty() || birthday.length() == 10;
            // month + 1 goes back to one-based months. Example: 2001, month 2, day 5 gives
            // "2001-03-05", or "03-05" when the year is hidden.
            birthday = (showYear ? year + "-" : "") + String.format(java.util.Locale.ROOT, "%02d-%02d", month + 1, day);
            rebuild();
        }, y, mo, d);
        // Dates after today cannot be picked.
        dlg.getDatePicker().setMaxDate(System.currentTimeMillis());
        // The neutral button clears the birthday, which also removes the year switch on rebuild.
        dlg.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, t("Tidak ditampilkan"), (di, w) -> {
            capture();
            birthday = "";
            rebuild();
        });
        dlg.show();
    }

    private void pickPhoto() {
        // Without a host activity the photo picker cannot open, so nothing happens.
        MainActivity host = Navigator.activity();
        if (host == null) return;
        host.pick("image/*", false, uris -> {
            // Only the first returned URI is used.
            Uri uri = uris.get(0);
            Context ctx = ctx();
            // Typed name and username are stored now, because the result handler rebuilds the
            // screen.
            name = nameField.text();
            user = userField.text();
            // Reading and decoding run on the IO executor. The outcome goes back through Ui.post
            // so state changes and the rebuild happen there.
            Api.IO.execute(() -> {
                String error = null;
                String data = null;
                Bitmap picked = null;
                try {
                    String type = ctx.getContentResolver().getType(uri);
                    // A null MIME type passes this check; only a known type other than JPEG, PNG
                    // or WebP is rejected.
                    if (type != null
                            && !type.equals("image/jpeg")
                            && !type.equals("image/png")
                            && !type.equals("image/webp")) {
                        error = "prof.bad.type";
                    }
                    // Reads at most 10,000,000 bytes; a null result is reported as the size error.
                    byte[] source = error == null ? Parts.readUri(ctx, uri, 10_000_000) : null;
                    if (error == null && source == null) error = "prof.bad.size";

                    if (error == null) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        // A bounds-only decode reads the dimensions without allocating pixels.
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
                        if (bounds.outWidth <= 0) error = "prof.bad.read";
                        else if ((long) bounds.outWidth * bounds.outHeight > 50_000_000L) {
                            error = "prof.bad.res";
                        } else {
                            int sample = 1;
                            // The sample keeps doubling while the longest side, divided by twice
                            // the sample, stays at least 512. Example: 4000×3000 stops at sample 4
                            // (4000/8 = 500 < 512), so the decode is about 1000×750.
                            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 512) {
                                sample *= 2;
                            }
                            BitmapFactory.Options decode = new BitmapFactory.Options();
                            decode.inSampleSize = sample;
                            Bitmap decoded = BitmapFactory.decodeByteArray(
                                    source, 0, source.length, decode);
                            if (decoded == null) error = "prof.bad.read";
                            else {
                                // Rotation comes before scaling so the target width and height
                                // match the upright image.
                                decoded = rotate(ctx, uri, decoded);
                                // Limits the longest side to 512 and never enlarges. Example:
                                // 1000×750 gives scale 0.512 and 512×384.
                                float scale = Math.min(1f, 512f / Math.max(
                                        decoded.getWidth(), decoded.getHeight()));
                                int width = Math.max(1, Math.round(decoded.getWidth() * scale));
                                int height = Math.max(1, Math.round(decoded.getHeight() * scale));
                                picked = Bitmap.createBitmap(
                                        width, height, Bitmap.Config.ARGB_8888);
                                android.graphics.Canvas canvas =
                                        new android.graphics.Canvas(picked);
                                // A white fill beneath the image makes transparent PNG or WebP
                                // areas white in the JPEG.
                                canvas.drawColor(android.graphics.Color.WHITE);
                                Bitmap resized = Bitmap.createScaledBitmap(
                                        decoded, width, height, true);
                                canvas.drawBitmap(resized, 0f, 0f, null);
                                byte[] compressed = null;
                                // Qualities are tried from high to low; the first result of at
                                // most 1,000,000 bytes is kept.
                                for (int quality : new int[]{86, 74, 60, 45, 30}) {
                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                    picked.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
                                    if (bytes.size() <= 1_000_000) {
                                        compressed = bytes.toByteArray();
                                        break;
                                    }
                                }
                                // Even quality 30 was too large, so the photo is dropped with the
                                // shrink error.
                                if (compressed == null) {
                                    picked = null;
                                    error = "prof.bad.shrink";
                                } else {
                                    data = "data:image/jpeg;base64,"
                                            + Base64.encodeToString(
                                            compressed, Base64.NO_WRAP);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Any exception while reading or encoding becomes the read error and discards
                    // the bitmap.
                    picked = null;
                    error = "prof.bad.read";
                }
                // Final copies for the lambda passed to Ui.post.
                String failed = error;
                String encoded = data;
                Bitmap result = picked;
                Ui.post(() -> {
                    // On failure the earlier pending photo and preview are left as they were.
                    if (failed != null) { Ui.snack(t(failed)); return; }
                    avatarData = encoded;
                    preview = result;
                    rebuild();
                });
            });
        });
    }

    /**
     * Opens the URI again to read its EXIF orientation. Only the 90, 180 and 270 rotations are
     * applied; any other value, a null stream or an exception returns the bitmap unchanged.
     */
    private static Bitmap rotate(Context ctx, Uri uri, Bitmap source) {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) return source;
            ExifInterface exif = new ExifInterface(in);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees == 0) return source;
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postRotate(degrees);
            // Returns a rotated copy made with filtering; its width and height are swapped for 90
            // and 270.
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                    matrix, true);
        } catch (Exception ignored) {
            return source;
        }
    }

    /** Persist the About fields via /api/profile/update. */
    private void saveAbout() {
        // Takes in text typed since the last rebuild so the request sends what is on screen.
        capture();
        JSONObject lk = new JSONObject();
        try {
            // Platforms with no entry are sent as "".
            for (String r : PLATFORMS) lk.put(r, links.containsKey(r) ? links.get(r) : "");
        } catch (Exception ignore) { /* static keys — put() cannot fail */ }
        JSONObject body = Json.of(
            "bio", bio, "gender", gender, "birthday", birthday, "religion", religion,
            "relationship", relationship, "city", city, "hometown", hometown,
            "work", work, "school", school, "links", lk);
        save.loading(true);
        Api.post("/api/profile/update", body, new Api.Cb(this) {
            @Override public void ok(JSONObject d) {
                Ui.snack(t("prof.saved"));
                profLoaded = false; // re-read what the server now holds
                // The rebuild is skipped if the screen is no longer alive when the refresh
                // finishes.
                AppState.refresh(() -> { if (alive()) rebuild(); });
            }
            @Override public void fail(Exception e) { Ui.snack(Api.message(e)); }
            // Turns off the loading state that submit turned on for the whole two-request save.
            @Override public void done() { save.loading(false); }
        });
    }

    private void submit() {
        // The display name is trimmed but the username is not, so spaces around the username fail
        // the pattern check below.
        String newName = nameField.trimmed();
        String newUser = userField.text();
        nameField.clearError();
        userField.clearError();
        if (newName.isEmpty() || newName.length() > 60) {
            nameField.error(t("prof.bad.name"));
            return;
        }
        // Example: "ab" is too short and "dev-01" has a hyphen, so both fail; "dev_01" passes.
        if (!newUser.matches("[A-Za-z0-9_]{3,24}")) {
            userField.error(t("prof.bad.user"));
            return;
        }
        // If Net.guard returns false, nothing is sent and the button stays idle.
        if (!Net.guard("menyimpan profil")) return;
        save.loading(true);
        JSONObject body = Json.of("display_name", newName, "username", newUser);
        if (avatarData != null) {
            try {
                // The avatar key is sent only when a new photo is pending.
                body.put("avatar", avatarData);
            } catch (Exception ignored) {
            }
        }
        Api.post("/api/profile", body, new Api.Cb(this) {
            @Override
            public void ok(JSONObject data) {
                // The pending photo is dropped once the server has accepted it.
                avatarData = null;
                preview = null;
                name = newName;
                user = newUser;
                // Then save the About fields, but only once they hold the stored profile.
                if (profLoaded) saveAbout();
                else {
                    // This path sends no second request, so loading is cleared here.
                    save.loading(false);
                    Ui.snack(t("prof.saved"));
                    AppState.refresh(() -> { if (alive()) rebuild(); });
                }
            }
            @Override
            public void fail(Exception e) {
                save.loading(false);
                String msg = Api.message(e);
                // An error message containing "user" is shown under the username field; any other
                // message appears as a snack.
                if (msg.toLowerCase().contains("user")) userField.error(msg);
                else Ui.snack(msg);
            }
            // Left empty so loading stays on while saveAbout runs; ok and fail clear it
            // themselves.
            @Override public void done() { }
        });
    }
}
