package id.my.vertasplay.app.community;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import id.my.vertasplay.app.App;
import id.my.vertasplay.app.MainActivity;
import id.my.vertasplay.app.VoiceCues;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Live;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Poller;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.notifications.Notifier;
import id.my.vertasplay.app.ui.ChatKit;
import id.my.vertasplay.app.ui.ChatTheme;
import id.my.vertasplay.app.ui.MsgSelect;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicChatScreen extends Screen {
	static {
		Strings.addAll(
			"pc.hint", "Sapa komunitas Vertasplay…", "Say hi to the Vertasplay community…",
			"pc.loading", "Memuat percakapan…", "Loading conversation…",
			"pc.empty", "Belum ada obrolan. Jadilah yang pertama menyapa.",
			"No messages yet. Be the first to say hi.",
			"mengirim pesan", "mengirim pesan", "send messages",
			"menghapus pesan", "menghapus pesan", "delete messages",
			"Hapus pesan?", "Hapus pesan?", "Delete message?",
			"pc.del.body", "Pesan ini akan dihapus untuk semua anggota.",
			"This message will be removed for everyone.",
			"Teruskan ke pesan pribadi", "Teruskan ke pesan pribadi", "Forward to a private chat",
			"Teruskan ke…", "Teruskan ke…", "Forward to…",
			"Pesan diteruskan.", "Pesan diteruskan.", "Message forwarded.",
			"Bagikan ke aplikasi lain", "Bagikan ke aplikasi lain", "Share to other apps",
			"Hapus untuk saya", "Hapus untuk saya", "Delete for me",
			"Hapus untuk semua orang", "Hapus untuk semua orang", "Delete for everyone",
			"dm.del.n", "Hapus %d pesan?", "Delete %d messages?",
			"dm.pin.old", "Pesan tersemat ada di riwayat lama.",
			"The pinned message is further back in the history.",
			"mengubah chat", "mengubah chat", "change the chat",
			"mengubah pesan", "mengubah pesan", "edit messages",
			"pc.seen.title", "Dilihat oleh %d", "Seen by %d",
			"pc.seen.at", "Terakhir melihat %s", "Last seen %s",
			"pc.seen.none", "Belum ada yang melihat.", "No one has seen it yet.",
			"Coba lagi", "Coba lagi", "Try again",
			"Hapus pesan", "Hapus pesan", "Delete message");
	}

	/** Kiriman optimis — muncul sejak mulai kirim. */
	private static final List<Out> OUTBOX = new ArrayList<>();

	private static final class Out {
		final String key;
		final String body;
		/** -2 = sedang dikirim, -3 = gagal terkirim. */
		int state = ChatKit.Msg.SENDING;
		Out(String k, String b) { key = k; body = b; }
	}

	private JSONArray items = Cache.arr("public_chat");
	private ScrollView scroll;
	private LinearLayout thread;
	private String draft = "";
	private String lastSig = "";
	private long seenPosted;
	private final Poller poller = new Poller(12000, () -> load(false));
	private LinearLayout headBox, pinBox;
	private JSONObject pinned;
	private String pinSig = "";
	private final java.util.Map<String, View> shown = new java.util.HashMap<>();
	private MsgSelect select;
	/** Pembaca pesan chat publik. */
	private JSONArray readers = new JSONArray();
	private ChatKit.Composer composer;
	private ChatTheme theme = ChatTheme.get("vertas");
	/** Garis "pesan belum dibaca"; 0 = tidak ada. */
	private long unreadFrom;
	private int unreadCount;
	private boolean unreadPending;
	private boolean jumpUnread;

	@Override public boolean tabs() { return false; }

	@Override
	protected View build(Context ctx) {
		LinearLayout root = root(ctx);

		if (select == null) select = new MsgSelect(selHost);
		theme = ChatTheme.of("public");
		root.addView(headBox = Ui.col(ctx), Ui.lpw(Ui.WRAP));
		root.addView(pinBox = Ui.col(ctx), Ui.lpw(Ui.WRAP));
		renderHead();
		renderPin();

		scroll = Ui.scroll(ctx, thread = Ui.pad(Ui.col(ctx), 0, 8, 0, 8));
		theme = ChatTheme.of("public");
		// Latar tema hanya di belakang riwayat obrolan
		// (bukan header/composer).
		LinearLayout chatWrap = Ui.col(ctx);
		chatWrap.setBackground(theme.wallpaper(ctx));
		chatWrap.addView(scroll, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
		root.addView(chatWrap, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));

		composer = new ChatKit.Composer(ctx, t("pc.hint"), 2000).theme(theme).draft("pub_chat");
		composer.onSend(this::send);
		chatWrap.addView(composer, Ui.lpw(Ui.WRAP));

		lastSig = "";
		render(true);
		return root;
	}

	@Override
	public void onShow() {
		// Garis "pesan belum dibaca" dihitung dari cursor tersimpan, sekali saat
		// masuk: jadi pesan datang BERIKUTNYA dari orang lain tetap ditandai baru
		// walau chat sedang terbuka.
		unreadPending = true;
		unreadFrom = 0;
		load(true);
		poller.start();
		Live.listen(live);
		Notifier.openChannel = "chat"; // notif pesan ini tak perlu muncul selagi terbuka
	}

	@Override
	public void onHide() {
		poller.stop();
		Live.unlisten(live);
		Notifier.openChannel = "";
	}

	@Override public void onDestroy() { poller.stop(); }

	/** Live: pesan & status baca chat publik muncul saat itu juga. */
	private final Runnable live = () -> { if (isVisible()) load(false); };

	@Override
	public boolean onBack() {
		if (select != null && select.active()) { select.clear(); return true; }
		if (composer != null && composer.editing() != null) { composer.clearReply(); return true; }
		return false;
	}

	/** Header = bilah seleksi saat memilih, atau bar chat biasa. */
	private void renderHead() {
		if (headBox == null) return;
		Context ctx = ctx();
		headBox.removeAllViews();
		if (select != null && select.active()) {
			headBox.addView(select.bar(ctx));
			headBox.addView(Ui.divider(ctx));
		} else {
			headBox.addView(Ui.header(this, "# " + t("ch.chat"), true,
				Ui.iconButton(ctx, "star", t("Pesan disimpan"),
					() -> open("messages/saved", Json.of("chat", "public"))),
				Ui.iconButton(ctx, "image", t("ct.title"), () ->
					ChatTheme.pick(ctx, "public", () -> { lastSig = ""; rebuild(); })),
				Ui.iconButton(ctx, "refresh", t("Segarkan"), () -> load(true))), Ui.lpw(Ui.WRAP));
		}
	}

	/** Banner pesan tersemat di bawah bar — ketuk untuk melompat ke pesannya. */
	private void renderPin() {
		if (pinBox == null) return;
		pinBox.removeAllViews();
		if (pinned == null) return;
		Context ctx = ctx();
		long id = Json.num(pinned, "id");
		String name = Json.num(pinned, "sender_id") == AppState.userId()
			? t("Kamu") : Json.str(pinned, "sender");
		pinBox.addView(MsgSelect.pinBanner(ctx, theme, name, Json.str(pinned, "body"),
			() -> jumpTo(String.valueOf(id)),
			AppState.isOwner() ? () -> setPin(id, false) : null));
		pinBox.addView(Ui.divider(ctx));
	}

	/** Tambah/cabut sematan lewat server; id 0 mencabut sematan. */
	private void setPin(long messageId, boolean pin) {
		if (!Net.guard("mengubah chat")) return;
		Api.post("/api/community/pin", Json.of("id", pin ? messageId : 0L),
			new Api.Cb(this) {
				@Override public void ok(JSONObject d) {
					Ui.snack(t(pin ? "ms.pinned" : "ms.unpinned"));
					load(false);
				}
			});
	}

	/** Konteks aksi seleksi chat publik. */
	private final MsgSelect.Host selHost = new MsgSelect.Host() {
		@Override public Context ctx() { return PublicChatScreen.this.ctx(); }
		@Override public String chatKey() { return "public"; }
		@Override public String chatLabel() { return "# " + t("ch.chat"); }
		@Override public void changed() {
			if (!alive()) return;
			renderHead();
			lastSig = "";
			render(false);
		}
		@Override public void reply(ChatKit.Msg msg) { composer.setReply(msg); }
		@Override public void edit(ChatKit.Msg msg) { composer.setEdit(msg); }
		@Override public void delete(java.util.List<ChatKit.Msg> msgs) { askDelete(msgs); }
		@Override public boolean receipts() { return false; }
		@Override public boolean canReply() { return true; }
		@Override public boolean canPin() { return AppState.isOwner(); }
		@Override public boolean isPinned(ChatKit.Msg msg) {
			return pinned != null && Json.str(pinned, "id").equals(msg.messageId);
		}
		@Override public void pin(ChatKit.Msg msg, boolean pinIt) {
			try { setPin(Long.parseLong(msg.messageId), pinIt); }
			catch (NumberFormatException ignored) {}
		}
	};

	/** Aksi pada satu pesan. */
	private final ChatKit.Actions actions = new ChatKit.Actions() {
		@Override public void reply(ChatKit.Msg msg) { composer.setReply(msg); }
		@Override public void menu(ChatKit.Msg msg) {
			// Kiriman gagal: menu-nya coba-lagi/hapus, bukan seleksi pesan.
			if (msg.readState == ChatKit.Msg.FAILED) { failed(msg); return; }
			// Kiriman masih di jalan tak punya aksi apa pun → abaikan.
			if (msg.readState != ChatKit.Msg.SENDING) select.toggle(msg);
		}
		@Override public boolean selecting() { return select != null && select.active(); }
		@Override public void failed(ChatKit.Msg msg) {
			Out out = null;
			for (Out o : OUTBOX) if (o.key.equals(msg.messageId)) out = o;
			if (out == null) return;
			java.util.List<String> items = new java.util.ArrayList<>();
			items.add(t("Coba lagi"));
			items.add(t("Hapus pesan"));
			Out o = out;
			Ui.choose(ctx(), t("Gagal terkirim"), items, which -> {
				if (which == 0) {
					o.state = ChatKit.Msg.SENDING;
					lastSig = "";
					render(true);
					deliver(o);
				} else {
					OUTBOX.remove(o);
					lastSig = "";
					render(false);
				}
			});
		}
		@Override public void hideTranslation(ChatKit.Msg msg) { select.hideTranslation(msg); }
	};

	/** Ambil riwayat. Render hanya saat isinya berubah. */
	private void load(boolean scrollDown) {
		if (!Net.online()) return;
		Api.get("/api/community/messages", new Api.Cb(this) {
			@Override public void ok(JSONObject d) {
				items = Json.arr(d, "items");
				Cache.put("public_chat", items);
				JSONObject p = d.optJSONObject("pinned");
				String psig = p == null ? "" : Json.str(p, "id") + ":"
					+ Json.str(p, "body").hashCode();
				if (!psig.equals(pinSig)) {
					pinSig = psig;
					pinned = p;
					renderPin();
				}
				readers = Json.arr(d, "readers");
				markSeen();
				long last = 0, me = AppState.userId();
				for (JSONObject m : Json.list(items)) last = Math.max(last, Json.num(m, "id"));
				// Garis pemisah baru dibangun dari cursor tersimpan — hanya kalau
				// layar ini sedang terlihat pengguna; kalau latar belakang,
				// cursor TIDAK ikut maju agar hitungan tak tertelan. Pesan dari
				// diri sendiri TIDAK menambah hitungan.
				if (isVisible()) {
					long seen = Prefs.lng("pc_seen", 0);
					if (unreadPending) {
						unreadPending = false;
						unreadFrom = 0;
						unreadCount = 0;
						if (seen > 0) for (JSONObject m : Json.list(items)) {
							long id = Json.num(m, "id");
							if (id > seen && Json.num(m, "user_id") != me) {
								unreadCount++;
								if (unreadFrom == 0 || id < unreadFrom) unreadFrom = id;
							}
						}
						jumpUnread = unreadCount > 0;
					}
					if (last > seen) Prefs.putLng("pc_seen", last);
				}
				render(scrollDown);
			}
			@Override public void fail(Exception e) { if (scrollDown) Ui.snack(Api.message(e)); }
		});
	}

	private void render(boolean forceScroll) {
		if (thread == null) return;
		String sig = items == null ? "" : items.length() + ":"
			+ (items.length() > 0 ? Json.str(items.optJSONObject(items.length() - 1), "id") : "")
			+ "|u" + unreadFrom;
		if (items != null) {
			int edits = 0;
			for (JSONObject m : Json.list(items)) edits += Json.str(m, "edited_at").hashCode();
			sig += "|e" + edits; // pesan yang diedit berubah sinyal
		}
		// Status baca berubah tanpa ada pesan baru → sinyal ikut menyertakan pembaca.
		sig += "|r" + readers.toString().hashCode();
		for (Out out : OUTBOX) sig += "|" + out.key + out.state;
		if (select != null) sig += "|s" + select.sig();
		if (sig.equals(lastSig) && !forceScroll) return;
		boolean stick = forceScroll || ChatKit.nearBottom(scroll);
		lastSig = sig;

		Context ctx = ctx();
		thread.removeAllViews();
		shown.clear();
		if (items == null) { thread.addView(Ui.empty(ctx, "clock", t("pc.loading"))); return; }
		if (items.length() == 0 && OUTBOX.isEmpty()) {
			thread.addView(Ui.empty(ctx, "chat", t("pc.empty")));
			return;
		}

		long me = AppState.userId();
		String lastDay = null;
		android.view.View unreadView = null;
		Set<String> hidden = hidden();
		// Tanda dilihat di bawah pesan: pembaca menumpuk tepat di pesan
		// terakhir yang sudah mereka baca.
		java.util.Map<Long, java.util.List<JSONObject>> stacks = placeReaders(hidden, me);
		for (JSONObject m : Json.list(items)) {
			if (hidden.contains(Json.str(m, "id"))) continue; // dihapus untuk saya
			// Pemisah hari: label tengah saat tanggal berganti antar pesan.
			String day = Strings.day(m.opt("created_at"));
			if (!day.isEmpty() && !day.equals(lastDay)) {
				lastDay = day;
				thread.addView(ChatKit.dayChip(ctx, day, theme));
			}
			if (unreadFrom > 0 && Json.num(m, "id") == unreadFrom) {
				unreadView = ChatKit.unreadChip(ctx, unreadCount, theme);
				thread.addView(unreadView);
			}
			ChatKit.Msg msg = new ChatKit.Msg();
			msg.messageId = Json.str(m, "id");
			msg.mine = Json.num(m, "user_id") == me;
			msg.name = Json.str(m, "display_name").isEmpty() ? Json.str(m, "username") : Json.str(m, "display_name");
			msg.avatar = Json.str(m, "avatar");
			msg.owner = "owner".equals(Json.str(m, "role"));
			msg.time = Strings.clock(m.opt("created_at"));
			msg.raw = Json.str(m, "body");
			msg.at = Json.str(m, "created_at");
			msg.editedAt = Json.str(m, "edited_at");
			select.decorate(msg);
			java.util.List<JSONObject> atHere = stacks.get(Json.num(m, "id"));
			if (atHere != null && !atHere.isEmpty())
				msg.below = ChatKit.seenStack(ctx, atHere, () -> seenList(m));
			View row = ChatKit.bubble(ctx, msg, true, actions, theme);
			shown.put(msg.messageId, row);
			thread.addView(row);
		}
		// Kiriman optimis tampil persis setelah yang sudah masuk.
		for (Out out : OUTBOX) {
			ChatKit.Msg msg = new ChatKit.Msg();
			msg.messageId = out.key;
			msg.mine = true;
			msg.name = AppState.displayName();
			msg.time = Strings.t(out.state == ChatKit.Msg.FAILED ? "Gagal terkirim" : "Mengirim…");
			msg.raw = out.body;
			msg.readState = out.state;
			thread.addView(ChatKit.bubble(ctx, msg, true, actions, theme));
		}

		// Argumen "focus" = "message-<id>": lompat ke pesan itu dan beri sorotan sementara.
		String focus = Json.str(args, "focus");
		if (focus.startsWith("message-") && shown.containsKey(focus.substring(8))) {
			args.remove("focus");
			String mid = focus.substring(8);
			scroll.post(() -> jumpTo(mid));
			return;
		}
		// Baru pertama kali dibuka: lompat ke garis pemisah baru, supaya mulai
		// membaca dari pesan belum terbaca — bukan dari bawah riwayat.
		if (unreadView != null && jumpUnread) {
			jumpUnread = false;
			final android.view.View target = unreadView;
			scroll.post(() -> scroll.scrollTo(0, Math.max(0, target.getTop() - Ui.dp(60))));
		} else if (stick) ChatKit.toBottom(scroll);
	}

	/** Gulir ke pesan yang disemat/ditautkan lalu beri kedipan sorot. */
	private void jumpTo(String messageId) {
		View row = shown.get(messageId);
		if (row == null) { Ui.snack(t("dm.pin.old")); return; }
		scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0, row.getTop() - Ui.dp(80))));
		row.setBackgroundColor((theme.accent() & 0x00FFFFFF) | 0x40000000);
		row.postDelayed(() -> {
			// Tahan selama pesan masih terpilih: latar lama di sini akan
			// menimpa warna pilihan.
			if (select != null && select.has(messageId)) return;
			row.setBackgroundColor(0);
		}, 1400);
	}

	// ── Pesan yang dibuang "hanya untuk saya" ──

	private String hiddenKey() { return "pc_hidden_" + AppState.userId(); }

	private Set<String> hidden() {
		Set<String> set = new HashSet<>();
		try {
			JSONArray a = new JSONArray(Prefs.str(hiddenKey(), "[]"));
			for (int i = 0; i < a.length(); i++) set.add(a.optString(i));
		} catch (Exception ignored) {}
		return set;
	}

	private void hide(String messageId) {
		Set<String> set = hidden();
		set.add(messageId);
		Prefs.putStr(hiddenKey(), new JSONArray(set).toString());
	}

	/** Pilihan hapus; "untuk semua orang" hanya bagi owner atau bila semua pesan milik sendiri. */
	private void askDelete(final java.util.List<ChatKit.Msg> msgs) {
		final boolean owner = AppState.isOwner();
		boolean allMine = true;
		if (!owner) for (ChatKit.Msg msg : msgs) if (!msg.mine) { allMine = false; break; }
		java.util.List<String> items = new java.util.ArrayList<>();
		final java.util.List<Runnable> then = new java.util.ArrayList<>();
		items.add(t("Hapus untuk saya"));
		then.add(() -> {
			for (ChatKit.Msg msg : msgs) hide(msg.messageId);
			select.clear();
			lastSig = "";
			render(false);
		});
		if (allMine) {
			items.add(t("Hapus untuk semua orang"));
			then.add(() -> delete(msgs));
		}
		Ui.choose(ctx(), msgs.size() == 1 ? t("Hapus pesan?") : t("dm.del.n", msgs.size()),
			items, which -> then.get(which).run());
	}

	/** Hapus untuk semua orang satu per satu; muat ulang setelah semuanya selesai. */
	private void delete(final java.util.List<ChatKit.Msg> msgs) {
		Ui.confirm(ctx(), t("Hapus pesan?"), t("pc.del.body"), t("Hapus"), true, () -> {
			if (!Net.guard("menghapus pesan")) return;
			select.clear();
			int[] left = {msgs.size()};
			Runnable settled = () -> {
				if (--left[0] <= 0) {
					lastSig = "";
					load(false);
				}
			};
			for (ChatKit.Msg msg : msgs) {
				long id;
				try { id = Long.parseLong(msg.messageId); }
				catch (NumberFormatException e) { settled.run(); continue; }
				Api.post("/api/community/delete", Json.of("id", id), new Api.Cb(this) {
					@Override public void ok(JSONObject d) { }
					@Override public void done() { settled.run(); }
				});
			}
		});
	}

	/** Simpan edit teks ke server. */
	private void saveEdit() {
		ChatKit.Msg msg = composer.editing();
		String text = composer.text();
		if (msg == null || text.isEmpty()) return;
		if (text.equals(msg.parsed().text)) { composer.clearReply(); return; }
		if (!Net.guard("mengubah pesan")) return;
		composer.busy(true);
		Api.post("/api/community/edit", Json.of("id", Long.parseLong(msg.messageId),
			"body", ChatKit.editedBody(msg.raw, text)), new Api.Cb(this) {
			@Override public void ok(JSONObject d) {
				composer.clearReply();
				draft = "";
				lastSig = "";
				load(false);
			}
			@Override public void done() { composer.busy(false); }
		});
	}

	private void send() {
		if (composer.editing() != null) { saveEdit(); return; }
		String body = composer.body();
		if (composer.text().isEmpty()) return;
		composer.clear();
		draft = "";
		Out out = new Out("out-" + System.nanoTime(), body);
		OUTBOX.add(out);
		lastSig = "";
		render(true);
		deliver(out);
	}

	/** Antar ke server; gagal → tandai gagal (ketuk untuk opsi). */
	private void deliver(final Out out) {
		if (!Net.online()) { out.state = ChatKit.Msg.FAILED; lastSig = ""; render(false); return; }
		Api.post("/api/community/send", Json.of("body", out.body),
			new Api.Cb() {
				@Override public void ok(JSONObject d) {
					OUTBOX.remove(out);
					VoiceCues.sent(App.I);
					if (alive()) { lastSig = ""; load(true); }
				}
				@Override public void fail(Exception e) {
					out.state = ChatKit.Msg.FAILED;
					if (alive()) {
						Ui.snack(Api.message(e));
						lastSig = "";
						render(false);
					}
				}
			});
	}

	/** Tandai dilihat → server menyimpan posisi baca kita. */
	private void markSeen() {
		if (!isVisible() || !MainActivity.visible || items == null) return;
		long last = 0;
		for (JSONObject m : Json.list(items)) last = Math.max(last, Json.num(m, "id"));
		if (last <= seenPosted) return;
		seenPosted = last;
		Api.post("/api/community/seen", Json.of("id", last), new Api.Cb() {
			@Override public void ok(JSONObject d) {}
			@Override public void fail(Exception e) { seenPosted = 0; }
		});
	}

	/** {id pesan → pembaca}. Pembaca menumpuk tepat di pesan terlihat terakhir
	 *  yang sudah ia baca; pesan yang dihapus "untuk saya" dilewati. Diri sendiri
	 *  tidak dihitung. */
	private java.util.Map<Long, java.util.List<JSONObject>> placeReaders(Set<String> hidden, long me) {
		java.util.Map<Long, java.util.List<JSONObject>> map = new java.util.HashMap<>();
		java.util.List<Long> visibleIds = new java.util.ArrayList<>();
		for (JSONObject m : Json.list(items))
			if (!hidden.contains(Json.str(m, "id"))) visibleIds.add(Json.num(m, "id"));
		if (visibleIds.isEmpty()) return map;
		for (JSONObject r : Json.list(readers)) {
			if (Json.num(r, "id") == me) continue;
			long lastId = Json.num(r, "last_id");
			long anchor = -1;
			for (long id : visibleIds) {
				if (id <= lastId) { anchor = id; continue; }
				break; // terurut → sisanya belum dibaca
			}
			if (anchor < 0) continue; // belum membaca pesan terlihat mana pun
			java.util.List<JSONObject> at = map.get(anchor);
			if (at == null) map.put(anchor, at = new java.util.ArrayList<>());
			at.add(r);
		}
		return map;
	}

	/** Lembar: siapa saja yang sudah melihat sampai pesan ini. */
	private void seenList(JSONObject msg) {
		Context ctx = ctx();
		long pos = Json.num(msg, "id"), senderId = Json.num(msg, "user_id");
		java.util.List<JSONObject> who = new java.util.ArrayList<>();
		for (JSONObject r : Json.list(readers))
			if (Json.num(r, "last_id") >= pos && Json.num(r, "id") != senderId) who.add(r);

		LinearLayout list = Ui.pad(Ui.col(ctx), 18, 4, 18, 4);
		for (JSONObject r : who) {
			LinearLayout row = Ui.pad(Ui.row(ctx), 0, 8, 0, 8);
			row.setGravity(Gravity.CENTER_VERTICAL);
			View av = Ui.avatar(ctx, Json.str(r, "avatar"), null, Json.str(r, "name"), 38);
			row.addView(av, Ui.lp(Ui.dp(38), Ui.dp(38)));
			LinearLayout txt = Ui.pad(Ui.col(ctx), 12, 0, 0, 0);
			txt.addView(Ui.text(ctx, Json.num(r, "id") == AppState.userId()
				? t("Kamu") : Json.str(r, "name"), 15, Theme.TEXT, true));
			txt.addView(Ui.small(ctx, t("pc.seen.at", Strings.when(r.opt("seen_at")))));
			row.addView(txt, Ui.weight(1));
			list.addView(row);
		}
		if (who.isEmpty()) list.addView(Ui.muted(ctx, t("pc.seen.none")));
		Ui.info(ctx, t("pc.seen.title", who.size()), Ui.scroll(ctx, list));
	}
}
