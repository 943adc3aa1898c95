/*
 * Plays a bundled video only while the phone is being shaken and pauses it when the shaking stops,
 * with a seek bar setting how hard the shaking must be. onCreate sets up the views and players
 * through informarCampos, registers the accelerometer and installs the video callbacks. Each
 * sensor event then measures how much acceleration changed since the last reading, keeps the last
 * three changes, and starts or pauses playback by comparing their average to a threshold. Six
 * images play a looping sound while held. Releasing an image or finishing the video raises a
 * shared counter, and once it reaches ten and an interstitial ad is loaded, the ad is shown and
 * the counter resets.
 */
package com.dalvanor.uooshakeme;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SensorEventListener, SeekBar.OnSeekBarChangeListener{

    private AdView mAdView;

    private AdRequest adRequest;

    private InterstitialAd mInterstitialAd;

    /**
     * Accelerometer service; the listener is registered in onCreate and onResume and unregistered
     * in onPause.
     */
    private SensorManager sm;

    private Sensor accel;

    /**
     * Last reading per axis, kept as the baseline that the next event is subtracted from.
     */
    private float xAccel;
    private float yAccel;
    private float zAccel;

    /**
     * Stays false until the first event stores a baseline; no change is measured for that first
     * event.
     */
    private boolean initialized = false;

    private SeekBar bar;

    /**
     * Threshold for the average change, set to 10 minus the seek bar progress; the default 5.0
     * matches the "(5)" label set in informarCampos.
     */
    private double NOISE = 5.0;

    private final int MAXNOISECOUNT = 3;
    /**
     * Sliding window of at most MAXNOISECOUNT recent change magnitudes, oldest at index 0.
     */
    private ArrayList<Double> previousNoise;

    private TextView sensitivity;

    /**
     * Set when shaking starts playback; cleared only when the average drops below the threshold
     * while calc is still under 100.
     */
    private boolean playing = false;

    public VideoView video;

    public ProgressBar progressBar;

    public TextView txtProgressBar;

    /**
     * Player behind the VideoView, captured in onPrepared; it is null until preparation finishes,
     * so playGif and stopGif check it first.
     */
    private MediaPlayer mp;

    /**
     * Position in ms saved on pause and reset to 0 on completion; progress updates run only while
     * it is below 11000.
     */
    private int vdPosition = 0;

    /**
     * Percentage shown to the user, ten per whole second played; once it reaches 100, shaking no
     * longer pauses the video.
     */
    private int calc = 0;

    public int posicaoFogo;

    public MediaPlayer mpFogo, mpHein, mpFilhao, mpMama, mpMarilene, mpTiro;

    private ImageView imgFogo, imgHein, imgFilhao, imgMama, imgMarilene, imgTiro;

    /**
     * Counts video completions and sound-image releases; at 10, with a loaded interstitial, the ad
     * is shown and the count returns to 0.
     */
    private int contVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run before the callbacks below, because it assigns video and mInterstitialAd, which
        // those callbacks and onSensorChanged dereference.
        informarCampos();
        // Volume keys adjust the media stream that the video and clips play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_NORMAL);

        previousNoise = new ArrayList<Double>();
        hideNavigationBar();

        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Restarting makes the video loop; calc and vdPosition are cleared so the
                // percentage and the 11000 ms check start over.
                video.start();
                calc = 0;
                vdPosition = 0;
                contVideo++;
                if(mInterstitialAd.isLoaded() && contVideo >= 10){
                    mInterstitialAd.show();
                    contVideo=0;
                }
            }
        });

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Keeping the player lets playGif and stopGif pause and resume it directly.
                mp = mediaPlayer;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_NORMAL);
        hideNavigationBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops readings while the activity is not visible and restarts the ad count.
        sm.unregisterListener(this);
        contVideo=0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the current instances, which the touch handlers replace after each release.
        mpFogo.release();
        mpHein.release();
        mpFilhao.release();
        mpMama.release();
        mpMarilene.release();
        mpTiro.release();
    }

    private void playGif() {
        if(mp != null) {
            mp.start();
        }
    }

    private void stopGif() {
        // The saved position feeds the 11000 ms check in onSensorChanged.
        vdPosition = video.getCurrentPosition();
        if(mp != null) {
            mp.pause();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (!initialized) {
            xAccel = sensorEvent.values[0];
            yAccel = sensorEvent.values[1];
            zAccel = sensorEvent.values[2];
            initialized = true;
        } else {
            float dAX = xAccel - sensorEvent.values[0];
            float dAY = yAccel - sensorEvent.values[1];
            float dAZ = zAccel - sensorEvent.values[2];
            
            // Length of the difference vector between two readings; for example, differences of 3,
            // 4 and 0 give 5.0. Gravity appears in both readings and cancels out while the phone
            // is held still.
            double noiseVector = Math.sqrt(Math.pow(dAX,2) + Math.pow(dAY,2) + Math.pow(dAZ,2));
            xAccel = sensorEvent.values[0];
            yAccel = sensorEvent.values[1];
            zAccel = sensorEvent.values[2];
            previousNoise.add(noiseVector);
            // Trims the window back to three, dropping the oldest value first.
            while (previousNoise.size() > MAXNOISECOUNT) {
                previousNoise.remove(0);
            }
            if(video.isPlaying() && vdPosition < 11000) {

                progressBar.setProgress(video.getCurrentPosition());

                if(calc < 100) {

                    // Integer division truncates to whole seconds: 4700 ms gives 4, so 40%; at
                    // 10000 ms calc reaches 100 and the text stops updating.
                    calc = (video.getCurrentPosition()/1000)*10;

                    txtProgressBar.setText(Integer.toString(calc) + "%");

                }

            }
            // Checking here as well lets image releases, which only raise the counter, trigger the
            // ad on the next sensor event.
            if(mInterstitialAd.isLoaded() && contVideo >= 10){
                mInterstitialAd.show();
                contVideo = 0;
            }
            // the average movement of the last readings decides whether the video plays or pauses
            if (previousNoise.size() == MAXNOISECOUNT && !playing) {
                // The start branch needs a full window and no playback; for example, a window of
                // 6, 5 and 7 averages 6, which is above the default of 5, so the video plays.
                double count = 0;
                for (int i =0; i<MAXNOISECOUNT; i++) {
                    count = count + previousNoise.get(i);
                }
                if (count/MAXNOISECOUNT > NOISE) {
                    playGif();
                    playing = true;
                }
            } else if (playing && calc < 100){
                // This branch can read three entries safely, because playing only becomes true
                // once the window is full, and the window never shrinks below three afterwards.
                double count = 0;
                for (int i =0; i<MAXNOISECOUNT; i++) {
                    count = count + previousNoise.get(i);
                }
                // playing is cleared even when the video had already stopped, so the next strong
                // shake restarts it.
                if (count/MAXNOISECOUNT < NOISE){
                    if(video.isPlaying()) {
                        stopGif();
                    }
                    playing = false;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        sensitivity.setText(getString(R.string.txtSensibilidade) + " (" + progress + ")");
        // Higher seek bar values mean less shaking is needed: progress 7 gives a threshold of 3.
        NOISE = (10 - progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void hideNavigationBar() {
        // Sticky immersive mode hides both system bars; it is reapplied in onResume as well as
        // onCreate.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
    }

    public void informarCampos() {

        contVideo = 0;

        video = findViewById(R.id.vdUoPorra);

        // Builds a resource URI that points at the video bundled in the app's raw resources.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.video;
        video.setVideoURI(Uri.parse(path));

        progressBar = findViewById(R.id.pbVideo);

        txtProgressBar = findViewById(R.id.txtProgressBar);

        bar = findViewById(R.id.seekBar);
        bar.getProgressDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        bar.getThumb().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        bar.setOnSeekBarChangeListener(this);

        sensitivity = findViewById(R.id.sensitivity);
        // The shown default of 5 corresponds to the NOISE starting value of 5.0, since 10 minus 5
        // is 5.
        sensitivity.setText(getString(R.string.txtSensibilidade) + " (5)"); //default value

        mpFogo = MediaPlayer.create(MainActivity.this, R.raw.quentinho);
        imgFogo = findViewById(R.id.imgFogo);

        mpHein = MediaPlayer.create(MainActivity.this, R.raw.hanhein);
        imgHein = findViewById(R.id.imgHein);

        mpFilhao = MediaPlayer.create(MainActivity.this, R.raw.vaifilhao);
        imgFilhao = findViewById(R.id.imgFilhao);

        mpMama = MediaPlayer.create(MainActivity.this, R.raw.vemmamando);
        imgMama = findViewById(R.id.imgMama);

        mpMarilene = MediaPlayer.create(MainActivity.this, R.raw.marilene);
        imgMarilene = findViewById(R.id.imgMarilene);

        mpTiro = MediaPlayer.create(MainActivity.this, R.raw.tiro);
        imgTiro = findViewById(R.id.imgTiro);

        imgFogo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // The clip loops for as long as the finger stays down; returning true
                        // below keeps this view receiving the gesture, so ACTION_UP arrives.
                        mpFogo.start();
                        mpFogo.setLooping(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        mpFogo.setLooping(false);
                        mpFogo.stop();
                        // A stopped player cannot simply start again, so it is reset, released and
                        // replaced with a new one for the next touch.
                        mpFogo.reset();
                        mpFogo.release();
                        mpFogo = MediaPlayer.create(MainActivity.this, R.raw.quentinho);
                        // Each release counts toward the ad threshold, which is checked in
                        // onSensorChanged.
                        contVideo++;
                        break;
                }
                return true;
            }
        });

        // Same press-to-loop, release-to-recreate handling as the image above, each with its own
        // clip and player field.
        imgHein.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mpHein.start();
                        mpHein.setLooping(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        mpHein.setLooping(false);
                        mpHein.stop();
                        mpHein.reset();
                        mpHein.release();
                        mpHein = MediaPlayer.create(MainActivity.this, R.raw.hanhein);
                        contVideo++;
                        break;
                }
                return true;
            }
        });

        imgFilhao.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mpFilhao.start();
                        mpFilhao.setLooping(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        mpFilhao.setLooping(false);
                        mpFilhao.stop();
                        mpFilhao.reset();
                        mpFilhao.release();
                        mpFilhao = MediaPlayer.create(MainActivity.this, R.raw.vaifilhao);
                        contVideo++;
                        break;
                }
                return true;
            }
        });

        imgMama.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mpMama.start();
                        mpMama.setLooping(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        mpMama.setLooping(false);
                        mpMama.stop();
                        mpMama.reset();
                        mpMama.release();
                        mpMama = MediaPlayer.create(MainActivity.this, R.raw.vemmamando);
                        contVideo++;
                        break;
                }
                return true;
            }
        });

        imgMarilene.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mpMarilene.start();
                        mpMarilene.setLooping(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        mpMarilene.setLooping(false);
                        mpMarilene.stop();
                        mpMarilene.reset();
                        mpMarilene.release();
                        mpMarilene = MediaPlayer.create(MainActivity.this, R.raw.marilene);
                        contVideo++;
                        break;
                }
                return true;
            }
        });

        imgTiro.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mpTiro.start();
                        mpTiro.setLooping(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        mpTiro.setLooping(false);
                        mpTiro.stop();
                        mpTiro.reset();
                        mpTiro.release();
                        mpTiro = MediaPlayer.create(MainActivity.this, R.raw.tiro);
                        contVideo++;
                        break;
                }
                return true;
            }
        });

        mAdView = findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        // The banner is requested once, while the interstitial below is reloaded after every
        // close.
        mAdView.loadAd(adRequest);


        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_onclose));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loading a fresh ad after each close lets isLoaded become true again before the
                // counter next reaches ten.
                requestNewInterstitial();
            }
        });
        // Until this first load finishes, isLoaded stays false and the counter can rise past 10;
        // the ad then shows at the next check.
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
}
