/*
 * Builds a bottom bar of five equal-width tab cells under a divider, each with an icon inside a
 * pill frame, an empty badge frame at its top-end and a one-line label. A tap on a cell hands its
 * index to Navigator.switchTab. select restyles the chosen cell, and rebuild recreates every view
 * and then re-applies the stored selection. Badge counts come from AppState: a listener is
 * registered while the bar is attached, and it is removed when the bar is detached.
 */
package id.my.vertasplay.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Strings;

/**
 * Bottom navigation: icon + label per tab. The selected tab shows its
 * {@code _fill} icon on a pill, and a counter badge sits on the top-right
 * of the Pesan and Notifikasi tabs.
 */
public final class TabBar extends LinearLayout {

    /**
     * ICONS and LABELS are parallel to the five view arrays, and the index is the tab id. select
     * appends "_fill" to the selected icon name, so "bell" becomes "bell_fill".
     */
    private static final String[] ICONS = {"home", "mic", "private_chat", "bell", "user"};
    /**
     * These are keys, and rebuild passes each through Strings.t. The shown text therefore follows
     * the string table.
     */
    private static final String[] LABELS = {"Komunitas", "Voice", "Pesan", "Notifikasi", "Akun"};

    /**
     * Sized 5 to match ICONS and LABELS. Each rebuild overwrites every slot with fresh views.
     */
    private final ImageView[] icons = new ImageView[5];
    private final View[] items = new View[5];
    private final TextView[] labels = new TextView[5];
    private final FrameLayout[] badgeBox = new FrameLayout[5];
    private final FrameLayout[] pills = new FrameLayout[5];
    /**
     * -1 means no tab is highlighted. rebuild re-applies the selection only when it is 0 or more.
     */
    private int selected = -1;

    /**
     * Kept in a field so that listen and unlisten receive the same object. A new method reference
     * at each call would be a different instance.
     */
    private final AppState.Listener listener = this::refreshBadges;

    public TabBar(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Builds at once. Because selected is still -1, no tab looks selected until select is
        // called.
        rebuild();
    }

    /** The tab cell at an index, or null when out of range. */
    public View item(int id) {
        // For example, item(5) and item(-1) both return null instead of throwing.
        return id >= 0 && id < items.length ? items[id] : null;
    }

    /** Rebuilds the bar, keeping the current selection. */
    public void rebuild() {
        // Clearing first lets rebuild run repeatedly without stacking rows. The background is
        // re-read from Theme.BG, so a reloaded palette takes effect.
        removeAllViews();
        Context c = getContext();
        setBackgroundColor(Theme.BG);
        addView(Ui.divider(c));

        LinearLayout row = Ui.row(c);
        for (int i = 0; i < 5; i++) {
            // A copy for the click lambda, since the loop variable is not effectively final.
            final int id = i;
            LinearLayout item = Ui.col(c);
            items[i] = item;
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, Ui.dp(7), 0, Ui.dp(6));

            // Icon sits inside a pill that appears on the selected tab.
            FrameLayout icon = new FrameLayout(c);
            // Nesting: a 23dp icon is centred in a 60x32dp pill, which is centred in a 68x34dp
            // frame. The badge frame shares that frame, so it overlaps the pill's corner.
            pills[i] = new FrameLayout(c);
            icons[i] = Ui.icon(c, ICONS[i], 23, Theme.MUTED);
            pills[i].addView(icons[i], new FrameLayout.LayoutParams(
                Ui.dp(23), Ui.dp(23), Gravity.CENTER));
            icon.addView(pills[i], new FrameLayout.LayoutParams(
                Ui.dp(60), Ui.dp(32), Gravity.CENTER));

            // Starts empty; setBadge adds or clears the counter inside it.
            badgeBox[i] = new FrameLayout(c);
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            bp.rightMargin = Ui.dp(4);
            icon.addView(badgeBox[i], bp);

            LayoutParams ip = new LayoutParams(Ui.dp(68), Ui.dp(34));
            ip.gravity = Gravity.CENTER_HORIZONTAL;
            item.addView(icon, ip);

            labels[i] = Ui.text(c, Strings.t(LABELS[i]), 11, Theme.MUTED, false);
            labels[i].setPadding(Ui.dp(2), Ui.dp(2), Ui.dp(2), 0);
            labels[i].setGravity(Gravity.CENTER_HORIZONTAL);
            labels[i].setSingleLine(true);
            // Single line with an end ellipsis, so a long translated label is cut short rather
            // than growing the bar's height.
            labels[i].setEllipsize(TextUtils.TruncateAt.END);
            labels[i].setIncludeFontPadding(false);
            item.addView(labels[i], new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            item.setClickable(true);
            item.setOnClickListener(v -> Navigator.switchTab(id));
            // Width 0 with weight 1 gives each of the five cells an equal fifth of the row.
            row.addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(row, Ui.lpw(LayoutParams.WRAP_CONTENT));

        // Re-apply selection after a rebuild.
        int previous = selected;
        // select returns early when asked for the tab it already holds. Without this reset, the
        // freshly built views would keep their muted style.
        selected = -1;
        if (previous >= 0) select(previous);
        refreshBadges();
    }

    public void select(int tabId) {
        if (tabId == selected) return;
        selected = tabId;
        for (int i = 0; i < 5; i++) {
            boolean on = i == tabId;
            // The selected tab gets the _fill icon, tinted with Theme.TAB_PILL_ICON in dark mode
            // or a fixed colour in light mode. Every other tab gets the plain icon in MUTED.
            icons[i].setImageDrawable(Icons.get(getContext(),
                on ? ICONS[i] + "_fill" : ICONS[i], on
                    ? (Theme.dark ? Theme.TAB_PILL_ICON : 0xFF0842A0) : Theme.MUTED));
            // Passing null clears the pill background left from the previously selected tab.
            pills[i].setBackground(on ? Ui.shape(Theme.TAB_PILL, 16, 0, 0) : null);
            labels[i].setTextColor(on ? Theme.TEXT : Theme.MUTED);
            labels[i].setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    /** Counter badges: unread DMs in Pesan, unread notifications in Notifikasi. */
    public void refreshBadges() {
        // Tab ids 2 and 3 are Pesan and Notifikasi in LABELS.
        setBadge(2, AppState.unreadMessages());
        setBadge(3, AppState.unreadNotifications());
    }

    public void setBadge(int tabId, int count) {
        // tabId must be 0 to 4, or the array access throws. Old views are removed first so
        // repeated calls don't stack counters. A count of zero or less leaves the frame empty.
        badgeBox[tabId].removeAllViews();
        if (count > 0) badgeBox[tabId].addView(Ui.counter(getContext(), count));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppState.listen(listener);
        // Counts may have changed while the bar was detached and not listening.
        refreshBadges();
    }

    @Override
    protected void onDetachedFromWindow() {
        AppState.unlisten(listener);
        super.onDetachedFromWindow();
    }
}
