package id.my.vertasplay.app.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Poller;

/** A screen drawn from AppState: it redraws when the state changes and polls it while
 *  visible. */
public abstract class BootScreen extends Screen implements AppState.Listener {

    /** Inner body; refilled on every redraw. */
    protected LinearLayout body;

    /**
     * While the screen is shown, AppState is refreshed every 12 seconds.
     */
    private final Poller poller = new Poller(12_000, AppState::refresh);

    @Override
    protected View build(Context ctx) {
        LinearLayout root = root(ctx);
        body = Ui.scaffold(this, root, title(), back(), actions(ctx));
        redraw();
        return root;
    }

    protected boolean back() { return true; }

    protected View[] actions(Context ctx) { return new View[0]; }

    protected abstract String title();

    /** Populate the body; body has just been cleared. */
    protected abstract void fill(Context ctx, LinearLayout body);

    /** Whether an AppState change may redraw the body. */
    protected boolean redrawOnState() { return true; }

    public final void redraw() {
        // This does nothing until build() has created body.
        if (body == null) return;
        body.removeAllViews();
        // Offline and without live state: mark the content as possibly stale.
        if (!Net.online() && !AppState.live()) {
            body.addView(Ui.staleNote(ctx()));
            body.addView(Ui.space(ctx(), 12));
        }
        fill(ctx(), body);
    }

    /**
     * Hidden screens skip the redraw. onShow draws the state applied meanwhile.
     */
    @Override public void onState() { if (isVisible() && redrawOnState()) redraw(); }

    @Override
    public void onShow() {
        // Listening starts before the refresh, so the state change that the refresh causes is
        // heard.
        AppState.listen(this);
        onState();
        AppState.refresh();
        poller.start();
    }

    @Override
    public void onHide() {
        // Both onHide and onDestroy stop listening and polling, because a screen can be destroyed
        // without being hidden first.
        AppState.unlisten(this);
        poller.stop();
    }

    @Override
    public void onDestroy() {
        AppState.unlisten(this);
        poller.stop();
    }
}
