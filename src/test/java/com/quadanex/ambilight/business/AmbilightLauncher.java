/*
 * Runs the whole app once as a manual check rather than asserting anything. It starts
 * AmbilightActivity from a launch intent or a view intent, then advances real time and the looper
 * clock together for about four seconds. After that it prints the state of the bar, the panels,
 * the play icon, the position, the thumbnails and the toasts, and saves a PNG of the window.
 * ShadowFrameRetriever answers every frame request, so thumbnails appear for any video path, while
 * the length comes from -Dduration.
 */
package com.quadanex.ambilight.business;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quadanex.ambilight.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as the phone's home screen does (or, given -Dvideo=FILE, as a file manager opens a
 * video), lets it run for a few seconds and prints what its screen shows. Robolectric plays the
 * phone; this class plays its media engine. Its name keeps it out of the normal test run:
 * mvn test -Dtest=AmbilightLauncher [-Dvideo=FILE] [-Dduration=MS]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AmbilightLauncher.ShadowFrameRetriever.class)
public class AmbilightLauncher {

    /**
     * A relative path, so the picture lands under target in the working directory the run starts
     * in.
     */
    private static final String PICTURE = "target/ambilight-screen.png";

    /**
     * The phone's decoder: a plain frame for any time, its hue going round once a minute.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowFrameRetriever extends ShadowMediaMetadataRetriever {
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            // The hue is seconds × 6 degrees, mod 360: 15 s (15000000 µs) gives 90°, and 60 s
            // comes round to 0° again.
            frame.eraseColor(Color.HSVToColor(new float[]{timeUs / 1000000f * 6 % 360, 1, 1}));
            return frame;
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String video = System.getProperty("video");
        Intent intent;
        if (video == null) {
            // Without -Dvideo, the app starts as it would from the launcher, with no video.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            Uri uri = Uri.fromFile(new File(video).getAbsoluteFile());
            // Only the length is registered, in ms from -Dduration, or 60000 when that property is
            // absent.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(Integer.getInteger("duration", 60000), 0));
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*");
        }
        Activity activity = Robolectric.buildActivity(AmbilightActivity.class, intent).setup().get();
        // The app's own threads run in real time; the phone's clock follows them.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        System.out.println("Action bar: " + shown(activity.getActionBar().isShowing()));
        System.out.println("File panel: " + shown(activity, R.id.fileLinearLayout));
        System.out.println("Ambilight panel: " + shown(activity, R.id.ambilightPanelLinearLayout));
        System.out.println("Control panel: " + shown(activity, R.id.controlPanelLinearLayout));
        int playIcon = shadowOf(((ImageButton) activity.findViewById(R.id.playImageButton)).getDrawable()).getCreatedFromResId();
        System.out.println("Play button: " + activity.getResources().getResourceEntryName(playIcon));
        System.out.println("Position: " + text(activity.findViewById(R.id.positionTextView)) + " of " + text(activity.findViewById(R.id.durationTextView)));
        ViewGroup thumbs = activity.findViewById(R.id.thumbsLinearLayout);
        StringBuilder labels = new StringBuilder();
        // Prints at most five labels, and fewer when the strip is shorter or empty.
        for (int i = 0; i < Math.min(5, thumbs.getChildCount()); i++) {
            labels.append(' ').append(text(((ViewGroup) thumbs.getChildAt(i)).getChildAt(1)));
        }
        System.out.println("Thumbnails: " + thumbs.getChildCount() + ", first:" + labels);
        // The count covers every toast shown during the run, not only the latest.
        System.out.println("Toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());

        View screen = activity.getWindow().getDecorView();
        // The NATIVE graphics mode makes draw fill a real bitmap, so the PNG shows the laid-out
        // screen.
        Bitmap window = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(window));
        // The TextureView leaves a hole where the phone composites the video: black without frames.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        new Canvas(picture).drawBitmap(window, 0, 0, null);
        try (FileOutputStream out = new FileOutputStream(PICTURE)) {
            // The quality argument has no effect for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + PICTURE);
    }

    private static String shown(boolean showing) {
        return showing ? "shown" : "hidden";
    }

    private static String shown(Activity activity, int id) {
        return shown(activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    private static CharSequence text(View view) {
        return ((TextView) view).getText();
    }
}
