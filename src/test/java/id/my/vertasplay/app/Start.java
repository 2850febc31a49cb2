package id.my.vertasplay.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The run command (README, DESIGN.md "Start"): {@code mvn -q -Prun test [-Duser=NAME]}. Starts the stand-in
 * backend, points api_base at it, launches App and MainActivity as a device would (signed in as a new user
 * NAME when given), prints what the first screen shows and saves it as start.png in the build folder.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class Start extends AppTest {

    @Test public void start() throws Exception {
        String user = System.getProperty("user", "");
        System.out.println("Backend " + server.url());
        if (user.isEmpty()) launch(); else launchAs(user);
        // Past the splash (it fades out after 0.9 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Screen " + current().route + ":\n" + screen());
        for (EditText e : fields()) System.out.println("Field [" + e.getHint() + "] " + e.getText());

        View v = act.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        // The build folder holds test-classes/, where the test resources were copied.
        File out = new File(new File(Start.class.getResource("/robolectric.properties").toURI())
                .getParentFile().getParentFile(), "start.png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Screenshot " + out);
    }
}
