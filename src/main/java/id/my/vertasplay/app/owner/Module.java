/*
 * Wires the owner area into the app by writing to two shared tables and keeping nothing itself.
 * One static call maps three route keys to screen constructors in Routes and loads the owner
 * screens' text into Strings. The effects live on in those tables for whatever reads them later.
 * All three route keys share the "owner" prefix, with the report and appeal paths placed below it.
 * The text arrives as one long flat argument list, in which each entry is a key followed by its
 * Indonesian wording and then its English wording.
 */
package id.my.vertasplay.app.owner;

import id.my.vertasplay.app.Routes;
import id.my.vertasplay.app.core.Strings;

/**
 * Final and holding only a static method, the class carries no instance state; everything it does
 * happens through register and lands in Routes and Strings.
 */
public final class Module {
  /**
   * The private no-argument constructor stops code outside the class from creating instances, and
   * nothing inside creates one, so Module is used only through its static method.
   */
  private Module() {}
  /**
   * Performs two separate kinds of setup in sequence: route entries first, then text entries.
   * Neither step reads the other's result, so their relative order has no effect that the shown
   * code reveals. The owner routes and the keys added below enter the tables only here, so a
   * lookup of any of them before this method runs has nothing registered to find.
   */
  public static void register() {
    // OwnerScreen::new is passed as a factory rather than a ready screen object, so registration
    // builds no screen; one is created only when Routes invokes the reference. The key "owner" is
    // the root of the three paths registered here.
    Routes.add("owner", OwnerScreen::new);
    // The slash places this key under "owner", but it is its own entry, so the screen for
    // "owner/report" comes from DecisionScreens.Report and not from OwnerScreen. Report is reached
    // through DecisionScreens, which means it is a type nested inside that class.
    Routes.add("owner/report", DecisionScreens.Report::new);
    // Follows the same pattern as the report route: Appeal is the second nested type of
    // DecisionScreens wired here, under the key "owner/appeal". Both decision routes point into
    // one enclosing class, so a change to DecisionScreens can affect both paths.
    Routes.add("owner/appeal", DecisionScreens.Appeal::new);
    // Arguments run in triples of key, Indonesian text and English text. Some keys are the
    // Indonesian phrase itself, as in "Tolak","Tolak","Reject". Others are dotted ids with
    // prefixes such as ow., cmd. and dur., as in "dur.1h","1 jam","1 hour". Entries that contain
    // %s or %d, such as "ow.req.accept", keep the same markers in the same order in both
    // languages, so one argument list fits either text. Inserting or dropping a single string
    // shifts every later triple and pairs keys with the wrong wording.
    Strings.addAll("Pendaftaran World","Pendaftaran World","World applications","Pemain & Allowlist","Pemain & Allowlist","Players & Allowlist","Laporan Player","Laporan Player","Player reports","Pengumuman","Pengumuman","Announcements","Voting","Voting","Polls","Give Item","Give Item","Give items","Riwayat Tindakan","Riwayat Tindakan","Action history",
      "ow.d.requests", "Periksa pengajuan baru dan sambut anggota berikutnya.", "Review new applications and welcome the next members.",
      "ow.d.players", "Daftar pemain dan akses world dari komunitasmu.", "Your community's players and world access.",
      "ow.d.reports", "Tinjau bukti dan berikan keputusan yang jelas.", "Review evidence and give a clear decision.",
      "ow.d.appeals", "Kelola ban dan tinjau kembali keputusan bersama bukti.", "Manage bans and review decisions with evidence.",
      "ow.d.announcement", "Sampaikan kabar, pembaruan, dan informasi maintenance.", "Share news, updates and maintenance info.",
      "ow.d.polls", "Dengarkan suara anggota komunitas.", "Hear what the community thinks.",
      "ow.d.give", "Pilih item dan kirim melalui antrean Brine yang sudah berjalan.", "Pick items and send them through Brine's queue.",
      "ow.d.activity", "Pantau hasil tindakan dan coba kembali jika belum berhasil.", "Track action results and retry failures.",
      "ow.d.settings", "Lengkapi informasi yang tampil kepada anggota.", "Fill in the information members see.",
      "Data terkini","Data terkini","Up to date","Menunggu pembaruan","Menunggu pembaruan","Waiting for update","Pengajuan world","Pengajuan world","World applications","Menunggu keputusan","Menunggu keputusan","Awaiting decision","Laporan player","Laporan player","Player reports","Perlu diperiksa","Perlu diperiksa","Needs review","Banding","Banding","Appeals","Menunggu tinjauan","Menunggu tinjauan","Awaiting review",
      "ow.loading", "Memuat pengajuan dan data komunitas.", "Loading applications and community data.",
      "menjalankan tindakan","menjalankan tindakan","perform this action","Website","Website","Website","Discord","Discord","Discord","anggota","anggota","member","✓ Terima","✓ Terima","✓ Accept","Tolak","Tolak","Reject","Terima anggota baru?","Terima anggota baru?","Accept new member?",
      "ow.req.accept", "Pengajuan world untuk %s dari %s. Pastikan gamertag dan pemohon sudah sesuai.", "World application for %s from %s. Make sure the gamertag and applicant match.",
      "ow.req.note", "Akses anggota diperbarui melalui Brine. Hasilnya masuk ke notifikasi setelah selesai.", "Access is updated through Brine. The result arrives in notifications.",
      "Ya, terima anggota","Ya, terima anggota","Yes, accept","Tolak pengajuan?","Tolak pengajuan?","Reject application?","Alasan penolakan","Alasan penolakan","Rejection reason","opsional","opsional","optional",
      "ow.decided", "Keputusan sedang diproses. Hasil akses akan diperbarui setelah selesai.", "The decision is being processed. Access updates once done.",
      "ow.req.empty", "Semua pengajuan sudah ditangani. Anggota baru akan muncul di sini.", "All applications are handled. New members will appear here.",
      "Cari gamertag…","Cari gamertag…","Search gamertag…","ow.players.count", "%d pemain tercatat", "%d players recorded",
      "Terhubung ke website","Terhubung ke website","Linked to website","Anggota Discord","Anggota Discord","Discord member","Pemain server","Pemain server","Server player","Belum tersedia","Belum tersedia","Not available","Hapus akses","Hapus akses","Remove access","Hapus akses world?","Hapus akses world?","Remove world access?",
      "ow.rm.body", "Gamertag %s akan dikeluarkan dari allowlist. Akun dan riwayat kasusnya tetap tersimpan.", "Gamertag %s will be removed from the allowlist. The account and case history stay.",
      "ow.rm.note", "Pemain dapat mengajukan akses kembali melalui Join World.", "The player can apply again via Join World.",
      "Ya, hapus akses","Ya, hapus akses","Yes, remove access","ow.rm.done", "Penghapusan akses sedang diproses.", "Access removal is being processed.",
      "ow.players.none", "Belum ada pemain tercatat.", "No players recorded yet.", "ow.players.nomatch", "Tidak ada pemain yang cocok.", "No matching players.",
      "ow.accounts", "Akun website (%d)", "Website accounts (%d)", "Belum mengajukan","Belum mengajukan","Not applied yet",
      "ow.act.empty", "Belum ada tindakan yang dicatat.", "No actions recorded yet.", "Tindakan komunitas","Tindakan komunitas","Community action","Dalam antrean","Dalam antrean","Queued","Coba kembali","Coba kembali","Retry","ow.retry.done", "Tindakan masuk antrean untuk dicoba kembali.", "The action was queued to retry.",
      "cmd.request_world","Pengajuan world","World application","cmd.approve_world","Persetujuan world","World approval","cmd.reject_world","Penolakan world","World rejection","cmd.create_report","Pengiriman laporan","Report submission","cmd.ban_report","Penerapan ban","Ban applied","cmd.reject_report","Penolakan laporan","Report rejection","cmd.create_appeal","Pengiriman banding","Appeal submission","cmd.reject_appeal","Penolakan banding","Appeal rejection","cmd.unban","Pemulihan akses","Access restored","cmd.remove_player","Penghapusan allowlist","Allowlist removal","cmd.link_account","Penautan anggota lama","Legacy member link","cmd.create_donation","Pembuatan QRIS donasi","Donation QRIS creation","cmd.check_donation","Pemeriksaan pembayaran","Payment check",
      "ow.rep.empty", "Belum ada laporan yang perlu diperiksa.", "No reports to review.", "ow.reporter", "Pelapor: %s", "Reporter: %s",
      "Setujui & ban","Setujui & ban","Approve & ban","Tolak laporan","Tolak laporan","Reject report","Setujui laporan & ban","Setujui laporan & ban","Approve report & ban","Moderasi komunitas","Moderasi komunitas","Community moderation",
      "ow.rep.ban.body", "Keputusan akan dikirim kepada pelapor dan pemain yang diban.", "The decision is sent to the reporter and the banned player.",
      "ow.rep.rej.body", "Pelapor akan menerima alasan penolakan secara personal.", "The reporter receives the rejection reason privately.",
      "Durasi ban","Durasi ban","Ban duration","dur.1h","1 jam","1 hour","dur.1d","1 hari","1 day","dur.1w","1 minggu","1 week","dur.perm","Permanen","Permanent","dur.custom","Durasi lain","Other duration",
      "Durasi lain","Durasi lain","Other duration","Contoh: 3d atau 2w","Contoh: 3d atau 2w","Example: 3d or 2w","ow.dur.hint", "Ban dengan durasi akan berakhir otomatis melalui Brine.", "Timed bans end automatically through Brine.",
      "ow.dur.bad", "Isi durasi seperti 3d, 2w, atau pilih durasi yang tersedia.", "Enter a duration like 3d or 2w, or pick one.",
      "Alasan keputusan","Alasan keputusan","Decision reason","Jelaskan alasan keputusanmu","Jelaskan alasan keputusanmu","Explain your decision","ow.reason.bad", "Isi alasan keputusan 5–1200 karakter.", "Enter a decision reason of 5–1200 characters.",
      "Tinjau keputusan","Tinjau keputusan","Review decision","Konfirmasi penerapan ban","Konfirmasi penerapan ban","Confirm ban","Durasi","Durasi","Duration","Terapkan ban","Terapkan ban","Apply ban","ow.ban.done", "Penerapan ban sedang diproses melalui Brine.", "The ban is being applied through Brine.",
      "ow.rep.done", "Keputusan laporan sedang diproses.", "The report decision is being processed.",
      "Pengajuan banding","Pengajuan banding","Appeals","Pemain","Pemain","Player","Terima & unban","Terima & unban","Accept & unban","Tolak banding","Tolak banding","Reject appeal","Ban aktif","Ban aktif","Active bans","ow.n.players", "%d pemain", "%d players","Tidak ada ban aktif.","Tidak ada ban aktif.","No active bans.",
      "ow.unban.hist", "Riwayat unban (%d)", "Unban history (%d)", "✓ Unban pemain","✓ Unban pemain","✓ Unban player",
      "Keputusan owner","Keputusan owner","Owner decision","Terima banding & unban","Terima banding & unban","Accept appeal & unban","Pulihkan akses pemain","Pulihkan akses pemain","Restore player access",
      "ow.ap.rej.body", "Pemohon akan menerima penjelasanmu.", "The applicant will receive your explanation.",
      "ow.ap.acc.body", "Lampirkan penjelasan dan bukti yang mendasari pemulihan akses.", "Attach the explanation and evidence for restoring access.",
      "Tolak banding ✓","Tolak banding ✓","Reject appeal ✓","Konfirmasi unban ✓","Konfirmasi unban ✓","Confirm unban ✓",
      "ow.unban.need_ev", "Lampirkan bukti alasan unban.", "Attach evidence for the unban.",
      "ow.ap.rej.done", "Keputusan banding sedang diproses.", "The appeal decision is being processed.",
      "ow.unban.done", "Pemulihan akses sedang diproses melalui Brine.", "Access is being restored through Brine.",
      "Judul","Judul","Title","ow.ann.title.hint", "Apa kabar terbaru dari server?", "What's new on the server?",
      "Kategori","Kategori","Category","Isi pengumuman","Isi pengumuman","Announcement text","Gambar pengumuman","Gambar pengumuman","Announcement image",
      "ow.img.hint", "Opsional · 1 gambar · maksimal 5 MB (JPG, PNG, WebP, GIF)", "Optional · 1 image · max 5 MB (JPG, PNG, WebP, GIF)",
      "Pilih gambar","Pilih gambar","Choose image","Mengunggah…","Mengunggah…","Uploading…","Hapus gambar","Hapus gambar","Remove image",
      "mengunggah gambar","mengunggah gambar","upload an image","ow.img.type", "Pilih gambar JPG, PNG, WebP atau GIF.", "Choose a JPG, PNG, WebP or GIF image.",
      "ow.img.big", "Gambar melebihi 5 MB.", "The image is larger than 5 MB.", "ow.img.wait", "Tunggu gambar selesai diunggah.", "Wait for the image upload to finish.",
      "ow.ann.retention", "Pengumuman dan gambarnya otomatis dihapus setelah 48 jam.", "Announcements and images are removed automatically after 48 hours.",
      "ow.ann.foot", "Pengumuman tampil di aplikasi & website dan diteruskan ke Discord melalui Brine.", "Announcements appear in the app & website and are forwarded to Discord via Brine.",
      "Terbitkan","Terbitkan","Publish","ow.ann.bad", "Isi judul, kategori dan pengumuman yang valid.", "Enter a valid title, category and text.",
      "ow.ann.done", "Pengumuman diterbitkan untuk 48 jam.", "Announcement published for 48 hours.",
      "Kabar yang sudah terbit","Kabar yang sudah terbit","Published news","Pertanyaan voting","Pertanyaan voting","Poll question","ow.poll.q.hint", "Apa yang ingin kamu tanyakan ke komunitas?", "What do you want to ask the community?",
      "Pilihan jawaban","Pilihan jawaban","Answer options","ow.poll.opt.hint", "Satu pilihan per baris, 2–6 pilihan", "One option per line, 2–6 options", "Durasi (jam)","Durasi (jam)","Duration (hours)",
      "ow.poll.hint", "Anggota dapat memberikan satu suara melalui aplikasi atau website.", "Members can vote once in the app or website.", "Terbitkan voting","Terbitkan voting","Publish poll",
      "ow.poll.bad", "Isi pertanyaan (min 8 karakter), 2–6 pilihan, dan durasi 1–720 jam.", "Enter a question (min 8 chars), 2–6 options and 1–720 hours.",
      "ow.poll.done", "Voting baru sudah diterbitkan.", "The new poll is published.", "Hasil voting","Hasil voting","Poll results",
      "Belum ada voting.","Belum ada voting.","No polls yet.",
      "ow.give.live", "Pengiriman item melalui Brine aktif. Pemain yang offline menerima item ketika kembali online.", "Item delivery via Brine is on. Offline players receive items when they return.",
      "ow.give.off", "Pengiriman item saat ini nonaktif. Keranjang dapat disimpan sebagai draft.", "Item delivery is off. Carts can be saved as drafts.",
      "Pilih penerima & item","Pilih penerima & item","Choose recipients & items","Gamertag penerima","Gamertag penerima","Recipient gamertags",
      "ow.give.rcpt.hint", "Pisahkan beberapa pemain dengan koma", "Separate players with commas",
      "ow.give.rcpt.note", "Maksimal 10 penerima. Item dikirim ke Survival melalui antrean Brine.", "Up to 10 recipients. Items go to Survival via Brine's queue.",
      "Cari item","Cari item","Search items","ow.give.search.hint", "Contoh: diamond, oak, sword", "Example: diamond, oak, sword",
      "ow.give.cat.loading", "Memuat katalog Brine…", "Loading Brine catalog…", "ow.give.cat.fail", "Katalog belum dapat dimuat: %s", "The catalog couldn't be loaded: %s",
      "ow.give.cat.none", "Katalog belum dapat dimuat.", "The catalog couldn't be loaded.", "ow.give.nomatch", "Tidak ada item yang cocok.", "No matching items.",
      "Keranjang item","Keranjang item","Item cart","ow.give.kinds", "%d jenis", "%d kinds", "ow.give.cart.empty", "Pilih item dari katalog untuk mulai.", "Pick items from the catalog to start.",
      "ow.give.total", "Total per penerima: %d item", "Total per recipient: %d items", "ow.give.limits", "Jumlah 1–64 per jenis item, maksimal 48 jenis.", "1–64 per item kind, up to 48 kinds.",
      "Tinjau keranjang","Tinjau keranjang","Review cart","ow.give.max48", "Maksimal 48 jenis item.", "Maximum 48 item kinds.", "ow.give.max64", "Maksimal 64 per jenis item.", "Maximum 64 per item kind.",
      "ow.give.rcpt.bad", "Isi 1–10 gamertag unik, dipisahkan koma.", "Enter 1–10 unique gamertags, separated by commas.", "ow.give.cart.empty2", "Keranjang masih kosong.", "The cart is empty.",
      "Periksa keranjangmu","Periksa keranjangmu","Check your cart","ow.give.to", "Penerima: %s", "Recipients: %s",
      "ow.give.note.live", "Brine mengantrekan item dan mengirim perintah ketika pemain online. Status pengiriman dapat dilihat pada riwayat.", "Brine queues the items and sends them when players are online. See status in history.",
      "ow.give.note.off", "Pengiriman sedang nonaktif. Keranjang ini akan disimpan sebagai draft.", "Delivery is off. This cart will be saved as a draft.",
      "Ya, kirim ke Brine","Ya, kirim ke Brine","Yes, send to Brine","Simpan draft","Simpan draft","Save draft","ow.give.queued", "Keranjang masuk antrean Brine.", "Cart queued in Brine.",
      "ow.give.saved", "Keranjang disimpan sebagai draft.", "Cart saved as a draft.", "Riwayat keranjang","Riwayat keranjang","Cart history","ow.give.hist.empty", "Belum ada keranjang yang dikirim atau disimpan.", "No carts sent or saved yet.",
      "Tautan komunitas","Tautan komunitas","Community links","Undangan Discord","Undangan Discord","Discord invite","ow.set.discord.hint", "Boleh dikosongkan jika undangan belum tersedia.", "Leave empty if there's no invite yet.",
      "Panduan Panel & Tab list","Panduan Panel & Tab list","Panel & Tab list guide","Cara membuka dan memakai Panel","Cara membuka dan memakai Panel","How to open and use the Panel",
      "ow.set.intro.hint", "Tuliskan petunjuk sesuai add-on yang terpasang di server.", "Write instructions matching the server's add-on.", "Menu-menu Panel","Menu-menu Panel","Panel menus",
      "ow.set.menus.hint", "Nama menu | Penjelasan menu", "Menu name | Description", "ow.set.menus.note", "Satu menu per baris. Pisahkan nama dan penjelasan dengan tanda |. Maksimal 50 menu.", "One menu per line. Separate name and description with |. Up to 50 menus.",
      "Panduan klaim wilayah (opsional)","Panduan klaim wilayah (opsional)","Land claim guide (optional)","ow.set.claim.hint", "Cara klaim, pengaturan wilayah, izin anggota, dan pembatasan.", "How to claim, area settings, member permissions and limits.",
      "Panduan Tab list","Panduan Tab list","Tab list guide","ow.set.tab.hint", "Jelaskan setiap informasi yang tampil pada Tab list server.", "Explain each item shown in the server Tab list.",
      "Installer Vertasplay Voice","Installer Vertasplay Voice","Vertasplay Voice installer","ow.set.voice.hint", "Isi ketika installer resmi sudah siap.", "Fill in once the official installer is ready.",
      "Unduhan Windows","Unduhan Windows","Windows download","Unduhan Android","Unduhan Android","Android download","Petunjuk pemasangan Voice","Petunjuk pemasangan Voice","Voice install notes",
      "Donasi server","Donasi server","Server donations","ow.set.don.note", "Pembayaran memakai QRIS Midtrans yang sudah dikonfigurasi di Bot Brine.", "Payments use the Midtrans QRIS configured in the Brine bot.","Informasi donasi","Informasi donasi","Donation info",
      "ow.set.foot", "Perubahan langsung tampil di channel anggota.", "Changes appear in member channels right away.",
      "Simpan semua pengaturan ✓","Simpan semua pengaturan ✓","Save all settings ✓","Kembalikan isian dari server","Kembalikan isian dari server","Reload values from server",
      "ow.set.menus.bad", "Tulis setiap menu dengan format Nama menu | Penjelasan.", "Write each menu as Name | Description.", "ow.set.menus.max", "Maksimal 50 menu Panel.", "Maximum 50 Panel menus.",
      "ow.set.done", "Pengaturan dan panduan berhasil disimpan.", "Settings and guides saved.");
  }
}
