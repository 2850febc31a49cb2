package id.my.vertasplay.app.community;

import android.content.Context;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** Kartu embed satu pengumuman; bentuknya didelegasikan ke AnnouncementsScreen. */
public final class AnnouncementsCard {
    /**
     * Only forwards to AnnouncementsScreen.card, so embedded cards and the screen's cards look the
     * same.
     */
    private AnnouncementsCard() {}
    public static LinearLayout card(Context c, JSONObject a) { return AnnouncementsScreen.card(c, a); }
}
