/*
 * Shared Android view builders for app screens: status badges mapped from backend status keys,
 * tinted notice boxes, page headings, stat cards, attachment lists and accent-striped embed
 * blocks, all styled from Theme and assembled with Ui helpers. The static block registers every
 * label these builders use with Strings as key, Indonesian text, English text triples, so
 * Strings.t can resolve them. The nested Evidence control lets the user pick up to three files,
 * reads and uploads them one at a time off the main thread, and keeps each file's server metadata
 * so callers can collect the uploaded ids. displayName and readUri are content-resolver helpers
 * that the evidence upload relies on.
 */
package id.my.vertasplay.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Komponen UI bersama: badge status, notice, judul, statistik, lampiran,
 * pengunggah bukti, dan blok embed.
 */
public final class Parts {
  /**
   * Private constructor: the class is only a holder of static builders and nested types.
   */
  private Parts() {}

  /**
   * Opaque ARGB colours (alpha byte 0xFF) of the kind embed() takes as its stripe accent.
   */
  public static final int EMBED_BLURPLE = 0xFF5865F2;
  public static final int EMBED_GREEN = 0xFF23A55A;
  public static final int EMBED_AMBER = 0xFFF0B232;
  public static final int EMBED_RED = 0xFFED4245;
  public static final int EMBED_BLUE = 0xFF3B82F6;

  static {
    // Semua string komponen ini didaftarkan statis saat kelas dimuat.
    Strings.addAll(
        // peta status (status())
        "st.importing", "Menyiapkan bukti", "Preparing evidence",
        "st.unregistered", "Akun baru", "New account",
        "st.pending_bridge", "Menunggu diproses", "Waiting to be processed",
        "st.pending", "Menunggu owner", "Waiting for owner",
        "st.approving", "Sedang diproses", "Processing",
        "st.approved", "Anggota", "Member",
        "st.rejected", "Ditolak", "Rejected",
        "st.banned", "Diban", "Banned",
        "st.removed", "Akses dicabut", "Access revoked",
        "st.accepted", "Diterima", "Accepted",
        "st.done", "Selesai", "Done",
        "st.queued", "Dalam antrean", "Queued",
        "st.sent_to_console", "Dikirim ke konsol", "Sent to console",
        "st.awaiting_give_connector", "Draft", "Draft",
        "st.resolved", "Selesai", "Resolved",
        "st.open", "Menunggu owner", "Waiting for owner",
        "st.reviewing", "Diperiksa", "Under review",
        "st.failed", "Belum berhasil", "Not successful",
        "st.pending_brine", "Dalam antrean Brine", "Queued in Brine",
        "st.cancelled", "Dibatalkan", "Cancelled",
        "st.expired", "Kedaluwarsa", "Expired",
        "st.paid", "Pembayaran diterima", "Payment received",
        "st.creating", "Memastikan transaksi", "Confirming transaction",
        "st.create_failed", "QRIS belum berhasil dibuat", "QRIS could not be created",
        "st.verified", "Terverifikasi", "Verified",
        // Evidence
        "Bukti", "Bukti", "Evidence",
        "ev.hint", "1–3 file · maks. 10 MB per file", "1–3 files · max 10 MB each",
        "ev.pick", "Pilih foto atau video bukti", "Choose photo or video evidence",
        "ev.types", "PNG, JPG, WebP, GIF, MP4, MOV, WebM, atau PDF",
        "PNG, JPG, WebP, GIF, MP4, MOV, WebM or PDF",
        "ev.uploading", "Sedang mengunggah bukti…", "Uploading evidence…",
        "ev.ready", "%d bukti siap dikirim.", "%d evidence file(s) ready to send.",
        "ev.max3", "Maksimal 3 file bukti.", "Maximum 3 evidence files.",
        "ev.hint2", "maks. 3 · 10 MB", "max 3 · 10 MB",
        "ev.add", "Tambah", "Add",
        "ev.add.first", "Foto/Video", "Photo/Video",
        "ev.too_big", "%s melebihi 10 MB.", "%s is larger than 10 MB.",
        "ev.read_fail", "%s tidak bisa dibaca.", "%s could not be read.",
        "mengunggah bukti", "mengunggah bukti", "upload evidence",
        "Lampiran", "Lampiran", "Attachments");
  }

  // ─── Peta status backend → label ────────────────────────────────────────────────

  public static String status(String key) {
    // Strings.t is given "st." plus the backend key; if the result equals that lookup key it is
    // treated as untranslated and the raw key is shown, so "paid" becomes its payment-received
    // label while an unlisted "foo" stays "foo".
    String msg = Strings.t("st." + key);
    return msg.equals("st." + key) ? key : msg;
  }

  public static TextView statusBadge(Context c, String status) {
    // Null becomes "" only for the colour switch, because switching on a null String throws
    // NullPointerException; the label lookup below still receives the original value.
    String s = status == null ? "" : status;
    // Finished or positive states are green, terminal failures red, and every other key, including
    // pending and queued ones, gets the muted colour.
    int color = switch (s) {
      case "verified", "resolved", "done", "approved", "paid", "accepted" -> Theme.SUCCESS;
      case "failed", "rejected", "banned", "removed", "create_failed" -> Theme.DANGER;
      default -> Theme.MUTED;
    };
    return Ui.badge(c, status(status), color);
  }

  // ─── Notice ─────────────────────────────────────────────────────────────────────

  /** Kotak pesan dengan nada: 0=netral, 1=peringatan, 2=bahaya. */
  public static LinearLayout notice(Context c, String icon, String message, int tone) {
    LinearLayout box = Ui.pad(Ui.row(c), 14, 12, 14, 12);
    box.setGravity(Gravity.TOP);
    // Any tone other than 1 or 2 uses the text colour, but only tone 0 keeps the plain surface
    // background.
    int color = tone == 2 ? Theme.DANGER : tone == 1 ? Theme.WARNING : Theme.TEXT;
    // Tinted backgrounds keep the tone colour's RGB and replace its alpha with 0x26 (38/255, about
    // 15%) in dark mode or 0x14 (20/255, about 8%) in light mode.
    int bg = tone == 0 ? Theme.SURFACE : (Theme.dark ? 0x26000000 : 0x14000000) | (0xFFFFFF & color);
    box.setBackground(Ui.shape(bg, 10, 0, 0));
    if (icon != null) {
      ImageView iv = Ui.icon(c, icon, 18, color);
      LinearLayout.LayoutParams ilp = Ui.lp(Ui.dp(18), Ui.dp(18));
      ilp.rightMargin = Ui.dp(10);
      // The box is top-aligned, so this 1dp offset nudges the icon down next to the first line of
      // the message.
      ilp.topMargin = Ui.dp(1);
      box.addView(iv, ilp);
    }
    TextView msg = Ui.text(c, message, 14, tone == 0 ? Theme.TEXT : color, false);
    msg.setLineSpacing(0, 1.25f);
    // Weight 1 gives the message all width left after the icon so long text wraps instead of
    // pushing the row wider.
    box.addView(msg, Ui.weight(1));
    return box;
  }

  // ─── Heading area halaman ───────────────────────────────────────────────────────

  public static LinearLayout head(Context c, String eyebrow, String title, String subtitle) {
    LinearLayout head = Ui.col(c);
    // The eyebrow and subtitle are optional and skipped when null or empty; the title is always
    // added.
    if (eyebrow != null && !eyebrow.isEmpty()) head.addView(Ui.eyebrow(c, eyebrow));
    TextView h = Ui.text(c, title, 24, Theme.TEXT, true);
    h.setPadding(0, Ui.dp(4), 0, 0);
    head.addView(h);
    if (subtitle != null && !subtitle.isEmpty()) {
      TextView s = Ui.muted(c, subtitle);
      s.setPadding(0, Ui.dp(6), 0, 0);
      s.setLineSpacing(0, 1.25f);
      head.addView(s);
    }
    return head;
  }

  public static LinearLayout section(Context c, String title, String icon) {
    LinearLayout row = Ui.row(c);
    if (icon != null) {
      ImageView sic = Ui.icon(c, icon, 18, Theme.TEXT);
      LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(18), Ui.dp(18));
      lp.rightMargin = Ui.dp(8);
      row.addView(sic, lp);
    }
    // Weight 1 lets the heading fill the row after the optional icon.
    row.addView(Ui.h2(c, title), Ui.weight(1));
    return row;
  }

  /** Baris kartu statistik ringkas; ikon diberi lingkaran berwarna bila ada warna aksen. */
  public static LinearLayout stats(Context c, String[][] items) {
    // item: {icon, value, label, sub, accentColor}
    LinearLayout row = Ui.row(c);
    row.setGravity(Gravity.TOP);
    // Each item needs at least four entries (icon, value, label, sub); a fifth, if present, is an
    // accent colour string.
    for (int i = 0; i < items.length; i++) {
      String[] it = items[i];
      LinearLayout card = Ui.soft(c);
      if (it.length > 4) {
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // an unknown string.
        int accent = Color.parseColor(it[4]);
        FrameLayout chip = new FrameLayout(c);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        // The chip fill keeps the accent's RGB with alpha 0x2E (about 18%): "#3B82F6" gives a fill
        // of 0x2E3B82F6 behind an icon drawn in the full accent.
        gd.setColor((accent & 0xFFFFFF) | 0x2E000000);
        chip.setBackground(gd);
        chip.addView(Ui.icon(c, it[0], 18, accent),
            new FrameLayout.LayoutParams(Ui.dp(18), Ui.dp(18), Gravity.CENTER));
        card.addView(chip, Ui.lp(Ui.dp(34), Ui.dp(34)));
      } else {
        card.addView(Ui.icon(c, it[0], 18, Theme.MUTED));
      }
      TextView v = Ui.text(c, it[1], 22, Theme.TEXT, true);
      v.setPadding(0, Ui.dp(6), 0, 0);
      card.addView(v);
      card.addView(Ui.h3(c, it[2]));
      TextView sub = Ui.small(c, it[3]);
      sub.setMaxLines(2);
      card.addView(sub);
      // Zero width with weight 1 splits the row equally among the cards; only cards after the
      // first get the 8dp gap on their left.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      if (i > 0) lp.leftMargin = Ui.dp(8);
      row.addView(card, lp);
    }
    return row;
  }

  // ─── Unggah bukti ───────────────────────────────────────────────────────────────

  public static final class Evidence extends LinearLayout {
    /**
     * Files shown as tiles, in pick order; an item whose meta is still null is waiting for or in
     * the middle of its upload.
     */
    private final List<Item> items = new ArrayList<>();
    private final LinearLayout strip;
    private final TextView state;
    /**
     * Set while a batch is being drained by uploadNext; add() refuses to open the picker while it
     * is true.
     */
    private boolean busy;
    /**
     * Side length of every tile, also passed as the size for thumbnail requests.
     */
    private final int tile = Ui.dp(84);

    /** Kontrol unggah bukti dengan judul dan keterangan bawaan. */
    public Evidence(Context c) {
      this(c, Strings.t("Bukti"), Strings.t("ev.hint2"));
    }

    /** @param title label bagian; @param hint keterangan batasan. */
    public Evidence(Context c, String title, String hint) {
      super(c);
      setOrientation(VERTICAL);
      LinearLayout head = Ui.row(c);
      head.setGravity(Gravity.CENTER_VERTICAL);
      head.addView(Ui.h3(c, title));
      // Weight 1 lets the hint take the rest of the header row beside the title.
      head.addView(Ui.small(c, "  ·  " + hint), Ui.weight(1));
      addView(head);
      HorizontalScrollView hsv = new HorizontalScrollView(c);
      hsv.setHorizontalScrollBarEnabled(false);
      hsv.setClipToPadding(false);
      strip = Ui.row(c);
      strip.setPadding(0, Ui.dp(8), Ui.dp(8), Ui.dp(2));
      hsv.addView(strip);
      addView(hsv);
      state = Ui.small(c, "");
      state.setVisibility(GONE);
      Ui.add(this, state, 4);
      // The first render adds the empty "add" tile and hides the state line.
      render();
    }

    /**
     * True while any picked file is still being read or uploaded.
     */
    public boolean busy() { return busy; }

    /**
     * Only items whose upload succeeded carry meta, so the list holds each uploaded file's server
     * "id" and skips files still in flight.
     */
    public List<String> ids() {
      List<String> out = new ArrayList<>();
      for (Item it : items)
        if (it.meta != null) out.add(Json.str(it.meta, "id"));
      return out;
    }

    public org.json.JSONArray idArray() {
      org.json.JSONArray arr = new org.json.JSONArray();
      for (String s : ids()) arr.put(s);
      return arr;
    }

    /**
     * Drops the local list only; unlike remove(), no request is sent for files already uploaded.
     */
    public void clear() {
      items.clear();
      render();
    }

    private void add() {
      // Silently does nothing during an upload or when Net.guard, given the action label, returns
      // false.
      if (busy || !Net.guard("mengunggah bukti")) return;
      // The picker is limited to the free slots: with one file already present it may return at
      // most two.
      int allow = 3 - items.size();
      if (allow <= 0) {
        Ui.snack(Strings.t("ev.max3"));
        return;
      }
      Attach.sheet(getContext(), allow, true, uris -> {
        // The callback re-checks the cap and rejects the whole selection rather than trimming it.
        if (items.size() + uris.size() > 3) {
          Ui.snack(Strings.t("ev.max3"));
          return;
        }
        List<Item> batch = new ArrayList<>();
        for (Uri u : uris) {
          Item it = new Item();
          it.uri = u;
          it.name = Parts.displayName(getContext(), u);
          String mime = getContext().getContentResolver().getType(u);
          // Locale.ROOT lowercasing makes the extension checks case-insensitive, so "CLIP.MOV"
          // counts as a video even without a video MIME type.
          String low = it.name.toLowerCase(java.util.Locale.ROOT);
          it.video = (mime != null && mime.startsWith("video/"))
              || low.matches(".*\\.(mp4|mov|webm|3gp|mkv)$");
          it.pdf = (mime != null && mime.equals("application/pdf")) || low.endsWith(".pdf");
          // Items join the list at once so their tiles appear with a spinner before any upload
          // starts.
          items.add(it);
          batch.add(it);
          // PDFs get no thumbnail; for other files the bitmap arrives later and triggers another
          // render.
          if (!it.pdf)
            Attach.thumb(getContext(), u, tile, bmp -> {
              it.thumb = bmp;
              render();
            });
        }
        render();
        // The batch is a separate list that uploadNext consumes; the items themselves stay in the
        // items list.
        uploadNext(batch);
      });
    }

    /**
     * Drains the batch one file at a time: each finished upload calls this again, and an empty
     * batch clears busy and re-renders.
     */
    private void uploadNext(List<Item> batch) {
      if (batch.isEmpty()) {
        busy = false;
        render();
        return;
      }
      busy = true;
      Item it = batch.remove(0);
      Context ctx = getContext();
      // The file is read on Api.IO and the result handed back through Ui.post before any list or
      // view changes.
      Api.IO.execute(() -> {
        byte[] bytes = null;
        Exception err = null;
        try {
          // 10485760 is 10 × 1024 × 1024, the 10 MB per-file limit. A read failure is kept in err
          // so an unreadable file is reported with its own message.
          bytes = readUri(ctx, it.uri, 10485760);
        } catch (Exception e) {
          err = e;
        }
        final byte[] fb = bytes;
        final Exception fe = err;
        Ui.post(() -> {
          // A null result means either an exception (reported as unreadable) or readUri stopping
          // past the 10 MB limit (reported as too big); the file is dropped and the next one
          // starts.
          if (fb == null) {
            Ui.snack(Strings.t(fe != null ? "ev.read_fail" : "ev.too_big", it.name));
            items.remove(it);
            render();
            uploadNext(batch);
            return;
          }
          // Every file is sent as application/octet-stream whatever its actual type.
          Api.upload("/api/evidence/upload", fb, it.name, "application/octet-stream",
              new Api.Cb() {
                @Override
                public void ok(JSONObject meta) {
                  // Storing meta turns the tile from a spinner into a removable tile and makes the
                  // file count in ids().
                  it.meta = meta;
                }

                @Override
                public void fail(Exception e) {
                  // The failed file is removed from the list, then the base Api.Cb failure
                  // handling runs.
                  items.remove(it);
                  super.fail(e);
                }

                @Override
                public void done() {
                  // The chain continues here, so the next file only starts once this upload has
                  // finished.
                  render();
                  uploadNext(batch);
                }
              });
        });
      });
    }

    private void remove(Item it) {
      // The tile disappears locally even when offline; in that case the server is not told.
      items.remove(it);
      render();
      // berkas yang sudah terunggah dilaporkan ke server; hasilnya diabaikan
      if (it.meta != null && Net.online())
        Api.post("/api/evidence/remove", Json.of("id", Json.str(it.meta, "id")),
            new Api.Cb() {
              @Override
              public void ok(JSONObject r) {}

              @Override
              public void fail(Exception e) {}
            });
    }

    private void render() {
      Context c = getContext();
      strip.removeAllViews();
      // The whole strip is rebuilt on every change, walking a copy of the list.
      for (Item it : new ArrayList<>(items)) strip.addView(tileFor(c, it), tileLp());
      // Same cap of three files that add() enforces.
      int cap = 3;
      if (items.size() < cap) {
        LinearLayout addT = Ui.col(c);
        addT.setGravity(Gravity.CENTER);
        GradientDrawable edge = Ui.shape(Theme.SURFACE, 16, Theme.FIELD, 1.2f);
        // This second stroke call replaces the solid border with a dashed one, 5dp dashes and 4dp
        // gaps.
        edge.setStroke(Ui.dp(1.2f), Theme.FIELD, Ui.dp(5), Ui.dp(4));
        addT.setBackground(edge);
        addT.addView(Ui.icon(c, "plus", 26, Theme.TEXT), Ui.lp(Ui.dp(26), Ui.dp(26)));
        // An empty list shows the "Photo/Video" label; once a file exists the tile reads "Add".
        TextView lab = Ui.small(c, Strings.t(items.isEmpty() ? "ev.add.first" : "ev.add"));
        lab.setPadding(Ui.dp(4), Ui.dp(4), Ui.dp(4), 0);
        lab.setGravity(Gravity.CENTER);
        lab.setSingleLine(true);
        lab.setEllipsize(android.text.TextUtils.TruncateAt.END);
        addT.addView(lab, Ui.lp(Ui.MATCH, Ui.WRAP));
        addT.setContentDescription(Strings.t("ev.add"));
        Ui.clickable(addT, this::add);
        strip.addView(addT, tileLp());
      }
      // The state line shows while busy or once any upload succeeded: with two uploaded files and
      // nothing in flight it reads "2 evidence file(s) ready to send."
      int ready = ids().size();
      state.setVisibility(busy || ready > 0 ? VISIBLE : GONE);
      state.setText(busy ? Strings.t("ev.uploading") : Strings.t("ev.ready", ready));
    }

    private LinearLayout.LayoutParams tileLp() {
      LinearLayout.LayoutParams lp = Ui.lp(tile, tile);
      lp.rightMargin = Ui.dp(10);
      return lp;
    }

    /** Keping bukti seukuran tile: thumbnail + badge tipe + spinner saat unggah + tombol hapus. */
    private View tileFor(Context c, Item it) {
      // Layers are stacked in order: thumbnail or placeholder, type badge, then either a spinner
      // cover or the remove button; clipping to the outline keeps them inside the rounded corners.
      FrameLayout f = new FrameLayout(c);
      f.setBackground(Ui.shape(Theme.SURFACE, 16, Theme.LINE, 1));
      f.setClipToOutline(true);
      // Without a bitmap (a PDF, or a thumbnail not yet delivered) the tile shows an icon and the
      // file name ellipsized in the middle.
      if (it.thumb != null) {
        ImageView img = new ImageView(c);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setImageBitmap(it.thumb);
        f.addView(img, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
      } else {
        LinearLayout ph = Ui.pad(Ui.col(c), 6, 6, 6, 6);
        ph.setGravity(Gravity.CENTER);
        ph.addView(Ui.icon(c, it.video ? "camera" : "file", 24, Theme.MUTED),
            Ui.lp(Ui.dp(24), Ui.dp(24)));
        TextView nm = Ui.small(c, it.name);
        nm.setSingleLine(true);
        nm.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        nm.setGravity(Gravity.CENTER);
        ph.addView(nm, Ui.lpw(Ui.WRAP));
        f.addView(ph, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
      }
      if (it.video || it.pdf) {
        TextView badge =
            Ui.text(c, it.video ? "▶ VIDEO" : "PDF", 10, 0xFFFFFFFF, true);
        badge.setPadding(Ui.dp(6), Ui.dp(2), Ui.dp(6), Ui.dp(2));
        badge.setBackground(Ui.shape(0x99000000, 8, 0, 0));
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(Ui.WRAP, Ui.WRAP,
            Gravity.BOTTOM | Gravity.START);
        bl.leftMargin = Ui.dp(6);
        bl.bottomMargin = Ui.dp(6);
        f.addView(badge, bl);
      }
      // A file still uploading gets a dim cover and spinner and no remove button, so only uploaded
      // files can be removed.
      if (it.meta == null) {
        FrameLayout cover = new FrameLayout(c);
        cover.setBackgroundColor(0x66000000);
        ProgressBar pb = new ProgressBar(c);
        pb.setIndeterminateTintList(
            android.content.res.ColorStateList.valueOf(0xFFFFFFFF));
        cover.addView(pb, new FrameLayout.LayoutParams(Ui.dp(26), Ui.dp(26), Gravity.CENTER));
        f.addView(cover, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
      } else {
        FrameLayout x = new FrameLayout(c);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(0xCC000000);
        x.setBackground(gd);
        x.addView(Ui.icon(c, "close", 13, 0xFFFFFFFF),
            new FrameLayout.LayoutParams(Ui.dp(13), Ui.dp(13), Gravity.CENTER));
        x.setContentDescription(Strings.t("Hapus"));
        Ui.clickable(x, () -> remove(it));
        FrameLayout.LayoutParams xl = new FrameLayout.LayoutParams(Ui.dp(24), Ui.dp(24),
            Gravity.TOP | Gravity.END);
        xl.rightMargin = Ui.dp(5);
        xl.topMargin = Ui.dp(5);
        f.addView(x, xl);
      }
      return f;
    }

    /**
     * Per-file state; name starts as "" and is replaced by displayName, which never returns null.
     */
    private static final class Item {
      Uri uri;
      String name = "";
      boolean video, pdf;
      Bitmap thumb;
      JSONObject meta;
    }
  }

  // ─── util kecil ─────────────────────────────────────────────────────────────────

  public static String displayName(Context c, Uri uri) {
    // Try-with-resources tolerates a null cursor, and any query failure falls through to the URI
    // fallback.
    try (android.database.Cursor cur = c.getContentResolver().query(uri,
        new String[] {android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cur != null && cur.moveToFirst()) {
        String n = cur.getString(0);
        if (n != null && !n.isEmpty()) return n;
      }
    } catch (Exception ignored) {}
    // Fallback order: provider display name, then the last path segment, then the literal
    // "berkas".
    String last = uri.getLastPathSegment();
    return last == null ? "berkas" : last;
  }

  /** Baca seluruh stream uri; null bila melampaui batas. */
  public static byte[] readUri(Context c, Uri uri, int max) throws Exception {
    // The stream is closed by try-with-resources even when the size limit cuts the read short.
    try (InputStream in = c.getContentResolver().openInputStream(uri)) {
      // A provider that yields no stream is treated as an error, which the evidence upload reports
      // as unreadable.
      if (in == null) throw new Exception("tidak bisa dibuka");
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      byte[] buf = new byte[16384];
      int r;
      // Reads in 16 KB chunks until read returns -1 at end of stream.
      while ((r = in.read(buf)) > 0) {
        out.write(buf, 0, r);
        // Checked after each write, so a file of exactly max bytes passes while max + 1 returns
        // null; at most one chunk past the limit is buffered.
        if (out.size() > max) return null;
      }
      return out.toByteArray();
    }
  }

  /** Daftar lampiran berkas; baris dengan url dapat diketuk untuk membuka. */
  public static LinearLayout attachments(Context c, org.json.JSONArray atts) {
    LinearLayout col = Ui.col(c);
    // Each attachment becomes one underlined link-coloured row whether or not it has a url.
    for (JSONObject a : Json.list(atts)) {
      String name = Json.str(a, "name");
      String url = Json.str(a, "url");
      LinearLayout row = Ui.pad(Ui.row(c), 0, 6, 0, 6);
      row.addView(Ui.icon(c, "file", 16, Theme.MUTED));
      // A missing name falls back to the generic "Attachments" label.
      TextView t = Ui.text(c, name.isEmpty() ? Strings.t("Lampiran") : name, 14, Theme.LINK, false);
      t.setPadding(Ui.dp(8), 0, 0, 0);
      t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      row.addView(t, Ui.weight(1));
      // Only rows with a url are tappable; the name and content_type are passed along to
      // Files.open.
      if (!url.isEmpty())
        Ui.clickable(row, () -> Files.open(c, url, name, Json.str(a, "content_type")));
      col.addView(row);
    }
    return col;
  }

  /** Teks waktu kecil. */
  public static TextView time(Context c, Object atMs) {
    // Strings.when turns the timestamp object into the displayed text.
    TextView t = Ui.small(c, Strings.when(atMs));
    t.setPadding(0, Ui.dp(6), 0, 0);
    return t;
  }

  public static android.view.View gap(Context c) {
    return Ui.space(c, 18);
  }

  // ─── Blok bergaya embed ─────────────────────────────────────────────────────────
  // Batang warna di tepi kiri + latar kartu.

  /** Wadah embed: pembungkus berbatang warna + isi vertikal. */
  public static final class Embed {
    /**
     * The view callers add to a layout; content goes into body.
     */
    public final LinearLayout view; // pembungkus: batang warna + latar
    public final LinearLayout body; // tempat menaruh isi embed
    /**
     * Package-private, so outside the package an Embed is built only through embed().
     */
    Embed(LinearLayout view, LinearLayout body) {
      this.view = view;
      this.body = body;
    }
  }

  /** Embed dengan batang warna di kiri. */
  public static Embed embed(Context c, int accent) {
    LinearLayout outer = Ui.row(c);
    outer.setGravity(Gravity.TOP);
    // Fill and 1dp border colours follow Theme.dark; corners are rounded to 10.
    outer.setBackground(Ui.shape(Theme.dark ? 0xFF1E1F22 : 0xFFF2F3F5, 10, Theme.dark ? 0xFF2B2D31 : 0xFFE3E5E8, 1));
    // Clipping to the rounded outline keeps the square-cornered stripe inside the card's corners.
    outer.setClipToOutline(true);
    View stripe = new View(c);
    stripe.setBackgroundColor(accent);
    // Height MATCH makes the stripe fill the row's full height whatever the body holds.
    outer.addView(stripe, new LinearLayout.LayoutParams(Ui.dp(4), Ui.MATCH));
    LinearLayout body = Ui.col(c);
    body.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));
    // Zero width with weight 1 gives the body all width left after the 4dp stripe.
    outer.addView(body, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
    return new Embed(outer, body);
  }

  /** Garis pemisah tipis dalam embed. */
  public static View separator(Context c) {
    View v = new View(c);
    // A translucent line, white on dark and black on light, so it reads on either embed
    // background.
    v.setBackgroundColor(Theme.dark ? 0x22FFFFFF : 0x1F000000);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(Ui.MATCH, Math.max(1, Ui.dp(1)));
    lp.topMargin = Ui.dp(12);
    lp.bottomMargin = Ui.dp(12);
    v.setLayoutParams(lp);
    return v;
  }

  /** Judul besar kartu-embed (judul konten). */
  public static TextView embedHead(Context c, String s) {
    TextView t = Ui.text(c, s, 17, Theme.TEXT, true);
    // Bottom padding separates the heading from the embed content below it.
    t.setPadding(0, 0, 0, Ui.dp(6));
    return t;
  }

  /** Teks kecil pucat di kaki embed. */
  public static TextView embedFoot(Context c, String s) {
    TextView t = Ui.text(c, s, 12, Theme.MUTED, false);
    // Top padding separates the footer from the content above it.
    t.setPadding(0, Ui.dp(10), 0, 0);
    return t;
  }
}
