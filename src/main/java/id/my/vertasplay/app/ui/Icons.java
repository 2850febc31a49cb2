package id.my.vertasplay.app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import id.my.vertasplay.app.R;

import java.util.HashMap;
import java.util.Map;

/** Ikon dari drawable aplikasi, dicari lewat nama. */
public final class Icons {
    private Icons() {}

    private static final Map<String, Integer> IDS = new HashMap<>();

    /** Kembalikan ID drawable untuk nama ikon tersebut (fallback ke globe). */
    public static int id(String name) {
        // A null name means the globe icon. "privateChat" is rewritten into resource-name form.
        String key = name == null ? "globe" : name.replace("privateChat", "private_chat");
        Integer cached = IDS.get(key);
        if (cached != null) return cached;
        // Misses are cached as the globe id too, so reflection runs at most once per key.
        int res = R.drawable.ic_globe;
        try {
            res = R.drawable.class.getField("ic_" + key).getInt(null);
        } catch (Exception ignored) {}
        IDS.put(key, res);
        return res;
    }

    /** Drawable berwarna sesuai tint. */
    public static Drawable get(Context ctx, String name, int tint) {
        Drawable d = ctx.getDrawable(id(name));
        if (d == null) return null;
        // Mutate first so the tint does not spread to other drawables sharing the same state.
        d = d.mutate();
        d.setTint(tint);
        return d;
    }
}
