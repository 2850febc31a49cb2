package id.my.vertasplay.app.community;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import id.my.vertasplay.app.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** AppTest for the community screens: list dialogs and the activities the app starts. */
abstract class CommunityTest extends AppTest {

    /** The items of the list dialog that shows. */
    protected List<String> items() {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(String.valueOf(lv.getAdapter().getItem(i)));
        return out;
    }

    /** The next activity the app starts for this action (others started meanwhile are skipped). */
    protected android.content.Intent started(String action) {
        android.content.Intent[] hit = {null};
        waitUntil(() -> {
            for (android.content.Intent i; hit[0] == null && (i = shadowOf(act).getNextStartedActivity()) != null; )
                if (action.equals(i.getAction())) hit[0] = i;
            return hit[0] != null;
        });
        return hit[0];
    }
}
