/*
 * Runs under Robolectric and checks, in one test, two things. The app's packed resources must
 * resolve by their generated ids. The manifest must declare the launcher activity, the voice
 * service's foreground type, the job-bound notifier service, the notification-action receiver and
 * the shared-files provider.
 */
package id.my.vertasplay.app;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packed resources load by R.java's ids and the manifest's components resolve. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test public void resourcesAndComponents() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        assertNotNull(app.getDrawable(R.drawable.ic_logo_full));
        assertNotNull(app.getDrawable(R.drawable.ch_siren));
        assertEquals("ic_notification", app.getResources().getResourceEntryName(R.drawable.ic_notification));
        // try-with-resources closes the raw sound's descriptor, and its length must exceed 44
        // bytes.
        try (AssetFileDescriptor fd = app.getResources().openRawResourceFd(R.raw.vp_nada_ting)) {
            assertTrue(fd.getLength() > 44);
        }
        PackageManager pm = app.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Flag 0 asks for no extra metadata. The declared foreground service type must equal 0x82
        // exactly, so adding or dropping a type in the manifest fails here.
        ServiceInfo voice = pm.getServiceInfo(new ComponentName(app, VoiceService.class), 0);
        assertEquals(0x82, voice.getForegroundServiceType());
        // The notifier service must be guarded by BIND_JOB_SERVICE, and the provider found under
        // SharedFiles.AUTH must allow URI permission grants.
        assertEquals("android.permission.BIND_JOB_SERVICE", pm.getServiceInfo(
                new ComponentName(app, id.my.vertasplay.app.notifications.Notifier.class), 0).permission);
        assertNotNull(pm.getReceiverInfo(new ComponentName(app, id.my.vertasplay.app.notifications.NotifAction.class), 0));
        assertTrue(pm.resolveContentProvider(SharedFiles.AUTH, 0).grantUriPermissions);
    }
}
