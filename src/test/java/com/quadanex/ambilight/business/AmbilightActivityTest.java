/*
 * Drives AmbilightActivity through Robolectric as a user would. Each test registers a video with
 * the shadow media player and metadata retriever, starts the activity with an intent, then clicks
 * views, menu items and listeners and checks the player, the panels, the icons and the thumbnail
 * strip. Work the activity posts runs only when a test idles the main looper. The thumbnail
 * AsyncTask is awaited through the activity's field, and the polling thread runs in real time, so
 * awaitTick sleeps and idles in turn. The activity is kept in controller so tearDown can destroy
 * it after every test.
 */
package com.quadanex.ambilight.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadanex.ambilight.R;
import com.quadanex.ambilight.business.global.Utilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AmbilightActivityTest {

    /**
     * Any URI works here, because the shadows are keyed by data source: only a video registered by
     * hostVideo has a length and frames.
     */
    private static final Uri VIDEO = Uri.parse("file:///sdcard/Movies/film.mp4");

    /**
     * Kept so tearDown can destroy the activity. A test that destroys it itself sets this to null,
     * so it is not destroyed twice.
     */
    private ActivityController<AmbilightActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            // Destroying the activity releases its player and ends its polling thread, as the last
            // test shows, so neither carries over into the next test.
            controller.pause().stop().destroy();
        }
    }

    /**
     * The host's part: the video's length, and its frames every interval ms, where the app should ask.
     */
    private static void hostVideo(Uri uri, int duration, int interval) {
        // The player shadow and the retriever shadow both look media up by this data source, so
        // both are registered under the same key.
        DataSource dataSource = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        ShadowMediaPlayer.addMediaInfo(dataSource, new ShadowMediaPlayer.MediaInfo(duration, 0));
        // The loop includes both ends, so 30000 ms at 1000 gives 31 frames, from 0 to 30 s. Times
        // are counted in ms, but the retriever takes µs, hence the factor 1000.
        for (long time = 0; time <= duration; time += interval) {
            ShadowMediaMetadataRetriever.addFrame(dataSource, time * 1000, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        }
    }

    private AmbilightActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible; the
        // idle then runs whatever those steps posted.
        controller = Robolectric.buildActivity(AmbilightActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private AmbilightActivity open(Uri video) throws Exception {
        // A view intent that carries a video starts playback at once, so opening also waits for
        // the thumbnails.
        AmbilightActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/*"));
        awaitThumbs(activity);
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitThumbs(AmbilightActivity activity) throws Exception {
        // The first idle lets the activity start the task held in makeVideoThumbs. get then waits
        // up to 10 s for its background work, and the last idle runs its result on the main
        // looper, after which the strip has its thumbs.
        idle();
        Object thumbsTask = activity.makeVideoThumbs;
        ((AsyncTask<?, ?, ?>) thumbsTask).get(10, TimeUnit.SECONDS);
        idle();
    }

    /**
     * Idles the main looper while the app's polling thread ticks, until the condition holds or three
     * seconds have passed.
     */
    private static void awaitTick(BooleanSupplier condition) throws InterruptedException {
        // Runs 30 rounds of 100 ms. Sleeping gives the real-time thread a chance to tick, and
        // idling runs the updates it posts to the main looper.
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    private static MediaPlayer player(Activity activity) {
        // Reads the activity's private player by reflection, so the string must match the field's
        // name.
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private static int icon(Activity activity, int id) {
        // The shadow records which drawable resource an image was made from, so icons are compared
        // by resource id.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static LinearLayout strip(Activity activity) {
        return activity.findViewById(R.id.thumbsLinearLayout);
    }

    private static String label(Activity activity, int index) {
        // Each thumb in the strip is a group whose second child is its time label.
        return ((TextView) ((ViewGroup) strip(activity).getChildAt(index)).getChildAt(1)).getText().toString();
    }

    private static int background(View view) {
        // A thumb without a color background counts as 0, the same as a transparent one, so only
        // the highlighted thumb stands out.
        return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
    }

    /**
     * The state right after a video starts: playing, with the action bar and all three panels
     * hidden and the button showing pause.
     */
    private static void assertPlayingFullScreen(AmbilightActivity activity) {
        assertTrue(player(activity).isPlaying());
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.controlPanelLinearLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ambilightPanelLinearLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fileLinearLayout).getVisibility());
        assertEquals(R.drawable.ic_pause_white_36dp, icon(activity, R.id.playImageButton));
    }

    @Test
    public void launcherIntentOpensTheScreen() {
        // Written before start, so a brightness bar at 120 shows that the bar was read from the
        // system setting.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quadanex.ambilight");
        AmbilightActivity activity = start(launch);
        // The action bar builds its menu on a later frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(activity.getActionBar().isShowing());
        ArrayList<View> items = new ArrayList<>();
        // Menu items are found by content description, so finding exactly two means both Rate and
        // Open video are on the bar.
        activity.getWindow().getDecorView().findViewsWithText(items, "Rate", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        activity.getWindow().getDecorView().findViewsWithText(items, "Open video", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(2, items.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fileLinearLayout).getVisibility());
        NumberPicker picker = activity.findViewById(R.id.thumbNumberPicker);
        assertArrayEquals(new String[]{"5", "10", "25", "50", "100", "250", "500", "1000"}, picker.getDisplayedValues());
        // NumberPicker values count from 1, so the shown label sits at value - 1; the default
        // value 5 selects 100 thumbs.
        assertEquals("100", picker.getDisplayedValues()[picker.getValue() - 1]);
        assertEquals(120, ((SeekBar) activity.findViewById(R.id.brightnessSeekBar)).getProgress());
        // Starting also shows a toast saying an audio feature of the device is missing.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Dolby Digital isn't available"));
    }

    /**
     * Records the surface that the player is given, which Robolectric drops.
     */
    @Implements(MediaPlayer.class)
    public static class ShadowSurfaceMediaPlayer extends ShadowMediaPlayer {
        Surface surface;

        @Implementation
        protected void _setVideoSurface(Surface surface) {
            this.surface = surface;
        }
    }

    @Test
    @Config(shadows = ShadowSurfaceMediaPlayer.class)
    public void viewIntentPlaysTheVideoWithAThumbEverySecondOfAShortVideo() throws Exception {
        // Here 30 s of frames lie one second apart. With the default 100 thumbs asked for, the
        // strip shows 31, one a second, from 00:00:00 to 00:00:30.
        hostVideo(VIDEO, 30000, 1000);
        AmbilightActivity activity = open(VIDEO);

        assertPlayingFullScreen(activity);
        // A freshly opened video starts with the volume bar at 10.
        assertEquals(10, ((SeekBar) activity.findViewById(R.id.volumeSeekBar)).getProgress());
        assertEquals(31, strip(activity).getChildCount());
        for (int i = 0; i <= 30; i++) {
            assertEquals(String.format("00:00:%02d", i), label(activity, i));
        }
        TextureView textureView = activity.findViewById(R.id.textureView);
        // The listener is called by hand, as the view would call it once its texture exists. A
        // valid surface on the player proves that AmbilightSurface handed one on.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        assertTrue(((ShadowSurfaceMediaPlayer) Shadow.extract(player(activity))).surface.isValid());
    }

    @Test
    public void pickedVideoPlaysWithAHundredThumbsAndACancelledPickChangesNothing() throws Exception {
        // A 600 s video with 100 thumbs gives one every 6000 ms, so thumb 1 reads 00:00:06 and
        // thumb 99 reads 594 s, or 00:09:54.
        hostVideo(VIDEO, 600000, 6000);
        AmbilightActivity activity = start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quadanex.ambilight"));

        activity.findViewById(R.id.fileImageView).performClick();
        // The file icon asks another app for a video through GET_CONTENT rather than opening a
        // file itself.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        // A cancelled pick with no data must leave the launcher screen as it was: the bar and the
        // file panel shown, and nothing playing.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fileLinearLayout).getVisibility());
        assertFalse(player(activity).isPlaying());

        // The menu's Open video item starts the same kind of pick.
        shadowOf(activity).clickMenuItem(R.id.action_fileexplorer);
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(VIDEO));
        awaitThumbs(activity);

        assertPlayingFullScreen(activity);
        assertEquals(100, strip(activity).getChildCount());
        assertEquals("00:00:00", label(activity, 0));
        assertEquals("00:00:06", label(activity, 1));
        assertEquals("00:09:54", label(activity, 99));
    }

    @Test
    public void playPausesAndPlayAgainRemindsOfTheLimitAndPlays() throws Exception {
        hostVideo(VIDEO, 30000, 1000);
        AmbilightActivity activity = open(VIDEO);

        // The first click pauses and swaps the icon to play.
        activity.findViewById(R.id.playImageButton).performClick();
        assertFalse(player(activity).isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, icon(activity, R.id.playImageButton));

        // Resuming in the free version also shows Utilities' reminder toast about the time limit.
        activity.findViewById(R.id.playImageButton).performClick();
        assertTrue(player(activity).isPlaying());
        assertEquals(R.drawable.ic_pause_white_36dp, icon(activity, R.id.playImageButton));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("PRO version has no limit"));
    }

    @Test
    public void rewindAndFastForwardPauseAndMoveOneSecond() throws Exception {
        hostVideo(VIDEO, 30000, 1000);
        AmbilightActivity activity = open(VIDEO);
        // Seeking the player directly sets the start point at 5000 ms, and the idle lets the seek
        // finish.
        player(activity).seekTo(5000);
        idle();

        // Fast-forward pauses and adds 1000 ms, taking 5000 to 6000. Two rewinds then take 6000
        // back to 4000.
        activity.findViewById(R.id.ffImageButton).performClick();
        idle();
        assertFalse(player(activity).isPlaying());
        assertEquals(6000, player(activity).getCurrentPosition());
        activity.findViewById(R.id.rewImageButton).performClick();
        idle();
        activity.findViewById(R.id.rewImageButton).performClick();
        idle();
        assertEquals(4000, player(activity).getCurrentPosition());
    }

    @Test
    public void pollingMovesTheBarLabelsAndThumbAndDraggingSeeks() throws Exception {
        // Two hours with 100 thumbs puts one every 72000 ms, or 72 s.
        hostVideo(VIDEO, 7200000, 72000);
        AmbilightActivity activity = open(VIDEO);
        // Tapping the video shows the panels, and a frame lays the strip out.
        activity.findViewById(R.id.textureView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Paused, the position holds still while the phone's clock moves.
        activity.findViewById(R.id.playImageButton).performClick();
        player(activity).seekTo(3725000);
        idle();
        SeekBar positionSeekBar = activity.findViewById(R.id.positionSeekBar);
        // Waits for the polling thread to copy the position to the bar. 3725000 ms is 1 h 2 min 5
        // s, hence 01:02:05.
        awaitTick(() -> positionSeekBar.getProgress() == 3725000);

        assertEquals(7200000, positionSeekBar.getMax());
        assertEquals(3725000, positionSeekBar.getProgress());
        assertEquals("01:02:05", ((TextView) activity.findViewById(R.id.positionTextView)).getText().toString());
        assertEquals("02:00:00", ((TextView) activity.findViewById(R.id.durationTextView)).getText().toString());
        // 3725000 ms lies between the thumbs at 3672000 (index 51) and 3744000.
        int highlight = activity.getColor(android.R.color.holo_blue_dark);
        for (int i = 0; i < strip(activity).getChildCount(); i++) {
            assertEquals(i == 51 ? highlight : 0, background(strip(activity).getChildAt(i)));
        }
        // Half a second more of clock lets the strip scroll. A scroll position above 0 shows it
        // moved toward thumb 51.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.findViewById(R.id.thumbsHorizontalScrowView).getScrollX() > 0);

        activity.findViewById(R.id.playImageButton).performClick();
        // A change marked as coming from the user, as a drag sends, pauses playback and seeks to
        // its value, here 60000 ms. The click just before resumed playback, so the pause is the
        // listener's doing.
        shadowOf(positionSeekBar).getOnSeekBarChangeListener().onProgressChanged(positionSeekBar, 60000, true);
        idle();
        assertFalse(player(activity).isPlaying());
        assertEquals(60000, player(activity).getCurrentPosition());
    }

    @Test
    public void pickerRebuildsTheStripAndThumbsSeekAndTouchingPauses() throws Exception {
        hostVideo(VIDEO, 600000, 6000);
        AmbilightActivity activity = open(VIDEO);
        NumberPicker picker = activity.findViewById(R.id.thumbNumberPicker);

        // Going from old value 5 to new value 2 picks the second entry, 10 thumbs. So 600 s is
        // split into one every 60000 ms, and thumb 1 reads 00:01:00.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 5, 2);
        awaitThumbs(activity);
        assertEquals(10, strip(activity).getChildCount());
        assertEquals("00:01:00", label(activity, 1));

        // A thumb seeks to its own time: index 3 × 60000 = 180000 ms.
        strip(activity).getChildAt(3).performClick();
        idle();
        assertEquals(180000, player(activity).getCurrentPosition());
        // Any touch that goes down on the strip pauses playback.
        activity.findViewById(R.id.thumbsHorizontalScrowView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(player(activity).isPlaying());
    }

    @Test
    public void volumeFollowsALogarithmicCurveAndMuteRestoresIt() throws Exception {
        hostVideo(VIDEO, 30000, 1000);
        AmbilightActivity activity = open(VIDEO);
        SeekBar volumeSeekBar = activity.findViewById(R.id.volumeSeekBar);
        ShadowMediaPlayer shadowPlayer = shadowOf(player(activity));

        // The three checked points fit 1 − log(100 − p) / log(100): 0 gives 0, 99 gives 1, and 90
        // gives 1 − log 10 / log 100 = 0.5, which is set on both channels.
        volumeSeekBar.setProgress(0);
        assertEquals(0f, shadowPlayer.getLeftVolume(), 1e-6);
        volumeSeekBar.setProgress(99);
        assertEquals(1f, shadowPlayer.getLeftVolume(), 1e-6);
        volumeSeekBar.setProgress(90);
        assertEquals(0.5f, shadowPlayer.getLeftVolume(), 1e-6);
        assertEquals(0.5f, shadowPlayer.getRightVolume(), 1e-6);

        // Mute sets the volume to 0 and locks the bar. Unmuting restores both the bar's last
        // position, 90, and the volume that position gave.
        activity.findViewById(R.id.muteImageButton).performClick();
        assertEquals(0f, shadowPlayer.getLeftVolume(), 1e-6);
        assertFalse(volumeSeekBar.isEnabled());
        assertEquals(R.drawable.ic_volume_off_white_36dp, icon(activity, R.id.muteImageButton));

        activity.findViewById(R.id.muteImageButton).performClick();
        assertEquals(90, volumeSeekBar.getProgress());
        assertEquals(0.5f, shadowPlayer.getLeftVolume(), 1e-6);
        assertTrue(volumeSeekBar.isEnabled());
        assertEquals(R.drawable.ic_volume_up_white_36dp, icon(activity, R.id.muteImageButton));
    }

    @Test
    public void brightnessBarWritesTheSystemBrightness() throws Exception {
        // A main intent without data opens the launcher screen with no video.
        AmbilightActivity activity = start(new Intent(Intent.ACTION_MAIN));

        ((SeekBar) activity.findViewById(R.id.brightnessSeekBar)).setProgress(200);
        // Moving the bar writes its progress straight into the system setting, with no scaling.
        assertEquals(200, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void flipMirrorsTheVideo() {
        AmbilightActivity activity = start(new Intent(Intent.ACTION_MAIN));
        View textureView = activity.findViewById(R.id.textureView);

        // Flip mirrors the view across its vertical axis by setting the x scale to -1, and a
        // second click sets it back to 1.
        activity.findViewById(R.id.flipToggleButton).performClick();
        assertEquals(-1f, textureView.getScaleX(), 0);
        activity.findViewById(R.id.flipToggleButton).performClick();
        assertEquals(1f, textureView.getScaleX(), 0);
    }

    @Test
    public void syncPlaysTheCountdownThenTheVideoFromTheSavedPosition() throws Exception {
        hostVideo(VIDEO, 600000, 6000);
        // The countdown clip's resource URI. A 3000 ms length lets the shadow player play it to
        // its end.
        Uri countdown = Uri.parse("android.resource://com.quadanex.ambilight/2130968576");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), countdown), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AmbilightActivity activity = open(VIDEO);
        NumberPicker picker = activity.findViewById(R.id.thumbNumberPicker);
        // setValue does not fire the change listener, so the strip is left alone now. The video's
        // return after the countdown is what builds the 10 thumbs.
        picker.setValue(2);
        activity.findViewById(R.id.syncToggleButton).performClick();
        // While playing, the button keeps its pause icon.
        assertEquals(R.drawable.ic_pause_white_36dp, icon(activity, R.id.playImageButton));
        player(activity).seekTo(42000);
        idle();
        // Pausing with sync on shows the timer icon instead of play, and turning sync off brings
        // play back. The next toggle turns sync on again.
        activity.findViewById(R.id.playImageButton).performClick();
        assertEquals(R.drawable.ic_av_timer_white_36dp, icon(activity, R.id.playImageButton));
        activity.findViewById(R.id.syncToggleButton).performClick();
        assertEquals(R.drawable.ic_play_arrow_white_36dp, icon(activity, R.id.playImageButton));
        activity.findViewById(R.id.syncToggleButton).performClick();

        // Play now starts the countdown clip rather than the video, full screen, with the strip
        // emptied.
        activity.findViewById(R.id.playImageButton).performClick();
        idle();
        assertEquals(countdown, shadowOf(player(activity)).getSourceUri());
        assertPlayingFullScreen(activity);
        assertEquals(0, strip(activity).getChildCount());

        // 3000 ms of clock lets the countdown finish. The video then reopens at 42000 ms, where it
        // was paused, with a fresh strip of 10 thumbs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        awaitThumbs(activity);
        assertEquals(VIDEO, shadowOf(player(activity)).getSourceUri());
        assertTrue(player(activity).isPlaying());
        assertEquals(42000, player(activity).getCurrentPosition());
        assertEquals(10, strip(activity).getChildCount());
    }

    @Test
    public void tappingTheVideoShowsThePanelsOrHidesThemAndResumes() throws Exception {
        hostVideo(VIDEO, 30000, 1000);
        AmbilightActivity activity = open(VIDEO);

        // One tap on the video shows the action bar and both panels, and the play click then
        // pauses.
        activity.findViewById(R.id.textureView).performClick();
        idle();
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controlPanelLinearLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ambilightPanelLinearLayout).getVisibility());
        activity.findViewById(R.id.playImageButton).performClick();

        // The next tap hides them again and resumes playback.
        activity.findViewById(R.id.textureView).performClick();
        idle();
        assertPlayingFullScreen(activity);
    }

    @Test
    public void rateShowsAToastAndOpensTheStorePage() {
        AmbilightActivity activity = start(new Intent(Intent.ACTION_MAIN));

        // Rate shows a toast and opens this app's own store page from the activity.
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Rate and comment"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.quadanex.ambilight"), store.getData());
    }

    @Test
    public void pixelFilterIconStartsTheAppOrItsStorePage() {
        AmbilightActivity activity = start(new Intent(Intent.ACTION_MAIN));
        View pixelFilter = activity.findViewById(R.id.pixelFilterImageView);

        // With the app not installed, the store page is started from the application context,
        // which is why the new-task flag is checked.
        pixelFilter.performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.quadanex.pixelfilter"), store.getData());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Registering a launcher activity for the package lets getLaunchIntentForPackage find it,
        // so the second click starts the app itself.
        ComponentName app = new ComponentName("com.quadanex.pixelfilter", "com.quadanex.pixelfilter.MainActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, launcher);
        pixelFilter.performClick();
        assertEquals(app, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void freeVersionStopsPlaybackAtItsLimitAndOffersThePro() throws Exception {
        hostVideo(VIDEO, 600000, 6000);
        AmbilightActivity activity = open(VIDEO);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // One tick short of the 5-minute limit, 5 × 60 = 300. The next tick stops playback, resets
        // the count to 0 and shows the offer dialog.
        Utilities.countForDialogPRO = Utilities.maxForDialogPRO * 60 - 1;
        awaitTick(() -> !player(activity).isPlaying());
        assertFalse(player(activity).isPlaying());
        assertEquals(0, Utilities.countForDialogPRO.intValue());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.TitleBuyDialog), shadowOf(dialog).getTitle().toString());

        // The dialog's positive button opens the PRO package's store page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=com.quadanex.ambilightpro"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void rotationSizesTheVideoToItsAspectAndClosingReleasesThePlayer() throws Exception {
        hostVideo(VIDEO, 30000, 1000);
        AmbilightActivity activity = open(VIDEO);
        ShadowMediaPlayer shadowPlayer = shadowOf(player(activity));
        // Gives the shadow a 1920 × 1080 video through its private fields.
        ReflectionHelpers.setField(shadowPlayer, "videoWidth", 1920);
        ReflectionHelpers.setField(shadowPlayer, "videoHeight", 1080);

        // A configuration change makes the activity size the view to the screen width at the
        // video's aspect. On a 1080-wide screen that is 1080 × 1080 / 1920 = 607 after integer
        // division.
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        ViewGroup.LayoutParams size = activity.findViewById(R.id.textureView).getLayoutParams();
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals(screenWidth, size.width);
        assertEquals(screenWidth * 1080 / 1920, size.height);

        // Read before destroying, so the test can check afterwards that the polling thread stops.
        Thread polling = ReflectionHelpers.getField(activity, "positonMediaPlayerThread");
        controller.pause().stop().destroy();
        // Already destroyed here, so tearDown must not destroy it again.
        controller = null;
        // END is the player's state after release().
        assertSame(ShadowMediaPlayer.State.END, shadowPlayer.getState());
        polling.join(3000);
        assertFalse(polling.isAlive());
    }
}
