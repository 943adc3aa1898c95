/*
 * Robolectric tests that drive MainActivity with fake accelerometer readings, touches on its image
 * views, lifecycle steps and main-looper time, then check playback, the progress label, the
 * sensitivity threshold, the clip players and the ad log lines. Before each test, launch registers
 * an accelerometer, builds the activity, creates a MediaPlayer and gives it to the activity
 * through the VideoView's prepared listener. DeviceVideoView routes the video's start, isPlaying
 * and position to that same player, so assertions on the player reflect what the activity did. Ad
 * behaviour is seen only through "Ads" log lines, counted by adLogs.
 */
package com.dalvanor.uooshakeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceVideoView.class)
public class MainActivityTest {

    /** As on a device, the VideoView plays, and reports, through the player it was prepared with. */
    @Implements(VideoView.class)
    public static class DeviceVideoView extends ShadowVideoView {
        /**
         * Static because Robolectric creates the shadow instances itself; launch assigns it before
         * the prepared listener fires, and it must be set before the activity starts the video.
         */
        static MediaPlayer player;

        @Implementation
        protected void start() {
            // Delegating lets the player's own shadow track playing state and advance its position
            // as looper time passes.
            player.start();
        }

        @Implementation
        protected boolean isPlaying() {
            return player.isPlaying();
        }

        @Implementation
        protected int getCurrentPosition() {
            return player.getCurrentPosition();
        }
    }

    /**
     * The exact flag set the activity is expected to apply at launch and again on every resume.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private ShadowVideoView video;
    private MediaPlayer player;
    /**
     * Last x value sent by shake; it alternates 6, 0, 6, 0 from its start at 0.
     */
    private float x = 0;

    @Before
    public void launch() {
        // Every media source reports a duration of 11000 ms and no preparation delay, which the
        // progress percentages below are computed from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(11000, 0));
        Context context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        // The sensor is added before the activity is built so the activity can find it and
        // register for it.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // setup runs the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        video = shadowOf(activity.video);
        // Same raw resource the video plays; firing onPrepared with it hands the activity this
        // player, as a device's VideoView would.
        player = MediaPlayer.create(activity, R.raw.video);
        DeviceVideoView.player = player;
        video.getOnPreparedListener().onPrepared(player);
    }

    private void read(float ax, float ay, float az) {
        // One reading goes to every listener registered for the accelerometer.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {ax, ay, az}).build());
    }

    /** A reading that differs from the last by 6 in x. */
    private void shake() {
        x = 6 - x;
        read(x, 0, 0);
    }

    private void startPlaying() {
        // Four readings alternating 6 and 0 in x, each a change of 6, which is above the default
        // threshold of 5.
        for (int i = 0; i < 4; i++) {
            shake();
        }
        assertTrue(player.isPlaying());
    }

    private void idle(int ms) {
        // Advances the main looper clock, running due posted tasks and moving a playing player's
        // position forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void press(int id, int action) {
        // obtain takes downTime, eventTime, action, x, y and metaState; only the action matters to
        // the activity.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private long adLogs(String message) {
        return ShadowLog.getLogsForTag("Ads").stream().filter(item -> item.msg.equals(message)).count();
    }

    @Test
    public void opensTheScreenWithEveryViewDrawn() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals("android.resource://com.dalvanor.uooshakeme/" + R.raw.video, video.getVideoURIString());
        assertEquals("Sensibilidade (5)", text(R.id.sensitivity));
        assertTrue(sensors.hasListener(activity, accelerometer));
        assertEquals(1, adLogs("banner loaded"));
        assertEquals(1, adLogs("interstitial loaded"));
        View screen = activity.getWindow().getDecorView();
        for (int id : new int[] {R.id.vdUoPorra, R.id.pbVideo, R.id.txtProgressBar, R.id.sensitivity, R.id.seekBar,
                R.id.imgFogo, R.id.imgHein, R.id.imgFilhao, R.id.imgMama, R.id.imgMarilene, R.id.imgTiro, R.id.adView}) {
            View view = activity.findViewById(id);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // Each view must be visible with a non-zero size, and its bottom must fall within the
            // window's height.
            assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
            assertTrue(at[1] + view.getHeight() <= screen.getHeight());
        }
    }

    @Test
    public void shakingPlaysTheVideoAndStillnessPausesIt() {
        // Each step between (0,0,0) and (3,4,0) is a change of length 5, so the averaged change is
        // exactly the default threshold of 10 - 5.
        read(0, 0, 0);
        read(3, 4, 0);
        read(0, 0, 0);
        read(3, 4, 0);
        assertFalse("an average of exactly 5.0 is not above NOISE", player.isPlaying());
        // (9,4,0) differs from (3,4,0) by 6 in x, lifting the average above the threshold.
        read(9, 4, 0);
        assertTrue(player.isPlaying());
        idle(2000);
        // After two seconds, a reading equal to the last one is a change of 0, which is expected
        // to pause.
        read(9, 4, 0);
        assertFalse(player.isPlaying());
        int paused = player.getCurrentPosition();
        idle(1000);
        // An unchanged position after a second shows the player is paused, not merely reported as
        // such.
        assertEquals(paused, player.getCurrentPosition());
        startPlaying();
    }

    @Test
    public void progressFollowsThePositionInStepsOfTenPercent() {
        startPlaying();
        idle(4700);
        shake();
        // 4700 of 11000 ms is 42.7%, shown as 40%; after 10500 ms it is 95.5%, shown as 100%, so
        // the label is rounded to the nearest ten.
        assertEquals(4700, ((ProgressBar) activity.findViewById(R.id.pbVideo)).getProgress());
        assertEquals("40%", text(R.id.txtProgressBar));
        idle(5800);
        shake();
        assertEquals("100%", text(R.id.txtProgressBar));
    }

    @Test
    public void theVideoLoopsAndProgressCountsAgainFromZero() {
        startPlaying();
        idle(10500);
        shake();
        assertEquals("100%", text(R.id.txtProgressBar));
        idle(500);
        // Completion is fired by hand; the activity must restart the video, and after 1000 ms the
        // label reads 1000 of 11000, 9.1%, shown as 10%.
        video.getOnCompletionListener().onCompletion(player);
        assertTrue(player.isPlaying());
        idle(1000);
        shake();
        assertEquals("10%", text(R.id.txtProgressBar));
    }

    @Test
    public void theBarSetsTheLabelAndTheThreshold() {
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(8);
        assertEquals("Sensibilidade (8)", text(R.id.sensitivity));
        for (int i = 0; i < 4; i++) {
            // Readings alternate 0 and 3 in x, each a change of 3, above the threshold of 10 - 8 =
            // 2.
            read(3 * (i % 2), 0, 0);
        }
        assertTrue("changes of 3 are above NOISE 10 - 8", player.isPlaying());
    }

    @Test
    public void holdingAnImageLoopsItsClipAndReleasingStopsIt() {
        int[] images = {R.id.imgFogo, R.id.imgHein, R.id.imgFilhao, R.id.imgMama, R.id.imgMarilene, R.id.imgTiro};
        int[] clips = {R.raw.quentinho, R.raw.hanhein, R.raw.vaifilhao, R.raw.vemmamando, R.raw.marilene, R.raw.tiro};
        // Suppliers are used because the activity replaces each field with a new player on
        // release, so the field must be read again.
        List<Supplier<MediaPlayer>> players = List.of(() -> activity.mpFogo, () -> activity.mpHein,
                () -> activity.mpFilhao, () -> activity.mpMama, () -> activity.mpMarilene, () -> activity.mpTiro);
        for (int i = 0; i < images.length; i++) {
            MediaPlayer held = players.get(i).get();
            assertEquals(clips[i], shadowOf(held).getSourceResId());
            press(images[i], MotionEvent.ACTION_DOWN);
            assertTrue(held.isPlaying() && held.isLooping());
            press(images[i], MotionEvent.ACTION_UP);
            assertFalse(held.isPlaying());
            // On release the held player must be released (END), and a fresh PREPARED player of
            // the same clip must take its place.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(held).getState());
            MediaPlayer next = players.get(i).get();
            assertNotSame(held, next);
            assertEquals(clips[i], shadowOf(next).getSourceResId());
            assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(next).getState());
        }
    }

    @Test
    public void anInterstitialFollowsTenEndsOrReleases() {
        // Nine releases are one short of ten, and the readings that follow do not bring an ad on
        // their own.
        for (int i = 0; i < 9; i++) {
            press(R.id.imgTiro, MotionEvent.ACTION_DOWN);
            press(R.id.imgTiro, MotionEvent.ACTION_UP);
        }
        read(0, 0, 0);
        read(0, 0, 0);
        assertEquals(0, adLogs("interstitial shown"));
        video.getOnCompletionListener().onCompletion(player);
        assertEquals(1, adLogs("interstitial shown"));
        // The stub's show closes the ad at once, and the activity's close handler loads the next
        // one, giving two load logs.
        assertEquals("the closed ad loads the next", 2, adLogs("interstitial loaded"));

        for (int i = 0; i < 9; i++) {
            video.getOnCompletionListener().onCompletion(player);
        }
        // Pausing and resuming must clear the nine completions counted so far, so one more release
        // is not the tenth.
        controller.pause().resume();
        press(R.id.imgTiro, MotionEvent.ACTION_DOWN);
        press(R.id.imgTiro, MotionEvent.ACTION_UP);
        read(0, 0, 0);
        assertEquals("leaving the screen clears the count", 1, adLogs("interstitial shown"));
        for (int i = 0; i < 9; i++) {
            press(R.id.imgTiro, MotionEvent.ACTION_DOWN);
            press(R.id.imgTiro, MotionEvent.ACTION_UP);
        }
        read(0, 0, 0);
        assertEquals(2, adLogs("interstitial shown"));
    }

    @Test
    public void pauseStopsTheReadingsAndResumeHidesTheBarsAgain() {
        controller.pause();
        assertFalse(sensors.hasListener(activity));
        // The flags are cleared first so the check after resume proves that resume applies them
        // again.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        controller.resume();
        assertTrue(sensors.hasListener(activity, accelerometer));
        assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void theC2dMessagePermissionIsTheAppsOwn() throws Exception {
        // Manifest here is the app's own generated class, as it is used unqualified in this
        // package.
        assertEquals(activity.getPackageName(),
                activity.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).packageName);
    }
}
