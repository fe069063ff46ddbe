package com.ixteno;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;


/**
 * Starts the app under Robolectric, from its launcher or from the screen named by the system
 * property "screen", with its services and the web/ folder served as README.md says, and saves
 * what shows as target/screenshot.png. Run by ./start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        // An empty "screen" property, or one starting with "$", starts MainActivity. Any other
        // value must name a class in com.ixteno that extends Activity, or asSubclass throws
        // ClassCastException.
        Class<? extends Activity> type = screen.isEmpty() || screen.startsWith("$")
                ? MainActivity.class
                : Class.forName("com.ixteno." + screen).asSubclass(Activity.class);
        AppHost host = new AppHost();
        WebServer server = null;

        try {
            server = new WebServer();
        }
        catch (BindException e) {
            // web/ is served already, as README.md says.
        }

        Activity activity = Robolectric.buildActivity(type).setup().visible().get();
        host.run();

        if (server != null)
            server.close();

        View root = activity.getWindow().getDecorView();
        int width = 1080, height = 1920;
        // Measuring and laying out at exactly 1080x1920 fixes the screenshot size, whatever
        // display Robolectric sets up.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        File file = new File("target/screenshot.png").getAbsoluteFile();

        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screenshot: " + file);
    }
}
