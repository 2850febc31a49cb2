/*
 * Handles the reply and mark-read buttons of a message notification without opening the app.
 * onReceive checks the session, the action and the sender id on the receiving thread, then runs
 * the API calls on Api.IO and keeps the broadcast alive with goAsync until they finish. Mark-read
 * closes the conversation notification at once. A reply is sent first, the thread is marked read
 * only if the send worked, and the conversation is then cleared or marked as failed. Finally
 * AppState.refresh is posted to the main thread.
 */
package id.my.vertasplay.app.notifications;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Session;

/**
 * Tombol notif pesan: balas langsung dari panel notif ("quick reply")
 * atau tandai dibaca. Keduanya dikirim via API di latar, tanpa buka app.
 */
public final class NotifAction extends BroadcastReceiver {

   /**
    * These action strings must match the ones set on the notification buttons' intents.
    */
   static final String REPLY = "id.my.vertasplay.REPLY";
   static final String READ = "id.my.vertasplay.READ";
   /**
    * The notification's reply field returns the typed text under this key.
    */
   static final String KEY_TEXT = "balasan";   // kunci RemoteInput

   @Override
   public void onReceive(Context ctx, Intent intent) {
      String action = intent.getAction();
      // Unknown actions, and any broadcast arriving while logged out, are ignored.
      if (!Session.loggedIn() || (!READ.equals(action) && !REPLY.equals(action))) return;
      long sender = intent.getLongExtra("sender", 0);
      // Without a positive sender id there is no conversation to reply to or mark.
      if (sender <= 0) return;
      Context app = ctx.getApplicationContext();
      boolean replying = REPLY.equals(action);
      String reply = null;
      if (replying) {
         Bundle input = RemoteInput.getResultsFromIntent(intent);
         CharSequence typed = (input != null) ? input.getCharSequence(KEY_TEXT) : null;
         // A whitespace-only reply is trimmed to empty and dropped. Longer texts are cut to 2000
         // characters, so a 2500-character reply sends its first 2000.
         reply = typed == null ? "" : typed.toString().trim();
         if (reply.isEmpty()) return;
         if (reply.length() > 2000) reply = reply.substring(0, 2000);
      }
      String name = intent.getStringExtra("name");
      // This name is passed to replyFailed if the reply cannot be sent.
      String senderName = name == null ? "Vertas Play" : name;
      String body = reply;   // effectively final u/ lambda
      // body is null only for READ, because REPLY either sets non-empty text or has already
      // returned.
      if (body == null) Notifier.clearConversation(app, sender);   // baca: tutup langsung, selagi tombol ditekan
      // goAsync keeps the receiver valid after onReceive returns, and pending.finish releases it
      // once the background work below is done.
      BroadcastReceiver.PendingResult pending = goAsync();
      Api.IO.execute(() -> {
         boolean ok = true;
         if (body != null) {
            ok = false;
            try {
               Api.postSync("/api/messages/send", Json.of("recipient_id", sender, "body", body));
               ok = true;
            } catch (Exception ignored) {}
         }
         // For READ, ok stays true, so only the read call runs. For REPLY, the thread is marked
         // read only after the send succeeded. A failing read call is ignored.
         if (ok) {
            try { Api.postSync("/api/messages/read", Json.of("sender_id", sender)); } catch (Exception ignored) {}
         }
         // Balasan gagal → biarkan percakapan terbuka & tandai tak terkirim
         if (body != null) {
            if (ok) Notifier.clearConversation(app, sender);
            else Notifier.replyFailed(app, sender, senderName);
         }
         // The lambda runs on Api.IO, so the refresh is posted to the main looper.
         new Handler(Looper.getMainLooper()).post(AppState::refresh);
         pending.finish();
      });
   }
}
