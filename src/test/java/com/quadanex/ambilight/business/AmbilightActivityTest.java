package com.quadanex.ambilight.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.quadanex.ambilight.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AmbilightActivityTest {

    private ActivityController<AmbilightActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private AmbilightActivity start(Intent intent) {
        controller = Robolectric.buildActivity(AmbilightActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.get();
    }

    @Test
    public void launcherIntentOpensTheScreen() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quadanex.ambilight");
        AmbilightActivity activity = start(launch);

        assertTrue(activity.getActionBar().isShowing());
        ArrayList<View> items = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(items, "Rate", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        activity.getWindow().getDecorView().findViewsWithText(items, "Open video", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(2, items.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fileLinearLayout).getVisibility());
        NumberPicker picker = activity.findViewById(R.id.thumbNumberPicker);
        assertArrayEquals(new String[]{"5", "10", "25", "50", "100", "250", "500", "1000"}, picker.getDisplayedValues());
        assertEquals("100", picker.getDisplayedValues()[picker.getValue() - 1]);
        assertEquals(120, ((SeekBar) activity.findViewById(R.id.brightnessSeekBar)).getProgress());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Dolby Digital isn't available"));
    }
}
