/*
 * Plays a video chosen through the system content picker, or passed as the launching intent's
 * data, on a TextureView with a control panel, a strip of clickable frame thumbnails, volume,
 * screen brightness, mirroring and a countdown "sync" mode. updateUI loads pathVideo into
 * mediaPlayer either directly or through startSync, which first plays a bundled countdown clip
 * and, when it completes, loads the video and seeks to a saved position. MakeVideoThumbs extracts
 * frames on a background thread and posts each one to addLastThumbHandler, which builds its view
 * on the UI thread; setPositonUI later scrolls and highlights that strip from the current
 * position. A polling thread started by setStart moves the position seek bar once a second, and
 * setStart, setPause and setStop keep the play icon, the file prompt and the player state in step.
 */
package com.quadanex.ambilight.business;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dolby.dap.DolbyAudioProcessing;
import com.dolby.dap.OnDolbyAudioProcessingEventListener;
import com.quadanex.ambilight.R;
import com.quadanex.ambilight.business.global.Utilities;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Registered as the listener when dolbyAudioProcessing is obtained in onCreate; all four listener
 * callbacks below are empty.
 */
public class AmbilightActivity extends Activity implements OnDolbyAudioProcessingEventListener  {

    /**
     * The logger tag for this Activity.
     */
    private final String LOG_TAG = "AMBILIGHT";


    private final int MENU_EXPLORER = 0;

    /**
     * Request code that openFileExplorer passes to startActivityForResult and that
     * onActivityResult matches before reading the picked URI.
     */
    private final int PICKFILE_RESULT_CODE = 1;

    /**
     * Choices shown by thumbNumberPicker, whose value is 1-based, so picker value v selects
     * thumbsDisplayedValues[v-1]; the initial value 5 selects "100".
     */
    String[] thumbsDisplayedValues = new String[]{"5","10","25","50","100","250","500","1000"};

    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private ImageButton playImageButton;
    private ImageButton ffImageButton;
    private ImageButton rewImageButton;
    private SeekBar positionSeekBar;
    private ActionBar actionBar;
    private LinearLayout controlPanelLinearLayout, ambilightPanelLinearLayout, fileLinearLayout, syncLinearLayout, thumbsLinearLayout;
    /**
     * Created once in onCreate and started on the first setStart; a Thread can be started only
     * once, so setStart checks isAlive before calling start.
     */
    private Thread positonMediaPlayerThread;
    private ImageButton muteImageButton;
    private SeekBar volumeSeekBar;
    /**
     * Volume level saved when the mute button is pressed, and written back to volumeSeekBar when
     * it is pressed again.
     */
    private int volumeAntMute;
    private TextView positionTextView, durationTextView, numTextView;
    private SeekBar brightnessSeekBar;
    private ToggleButton flipToggleButton;
    private Menu menu;
    /**
     * URI string of the current video; null or empty means nothing is loaded, and startSync,
     * setStart and updateUI then skip their loading or playing steps.
     */
    private String pathVideo = "";
    private ToggleButton syncToggleButton;
    private ImageView fileImageView, pixelFilterImageView;
    /**
     * An AsyncTask instance can execute only once, so setThumbBar cancels this one and replaces it
     * with a fresh instance on every rebuild.
     */
    MakeVideoThumbs makeVideoThumbs = new MakeVideoThumbs();
    private HorizontalScrollView thumbsHorizontalScrowView;
    private NumberPicker thumbNumberPicker;

    /**
     * Both are created in onCreate on the UI thread, so their messages are handled there: handler
     * stops playback and shows the PRO prompt, addLastThumbHandler adds one thumbnail view per
     * message.
     */
    private Handler handler, addLastThumbHandler;
    /**
     * Replaced with a new empty list at the start of each thumbnail run and appended to from the
     * background thread.
     */
    private ArrayList<VideoThumb> listThumbs;

    /**
     * One extracted frame plus its time in milliseconds from the start; the time is used both as
     * the seek target of its cell and for its label.
     */
    private  class VideoThumb {
        public Bitmap bitmapThumb = null;
        public Double timeThumb;

        public VideoThumb(Bitmap bitmapThumb, Double timeThumb) {
            this.bitmapThumb = bitmapThumb;
            this.timeThumb = timeThumb;
        }
    }

    /**
     * Takes the video URI and the thumbnail count as two string parameters; the String result is
     * ignored by the empty onPostExecute.
     */
    private  class MakeVideoThumbs extends AsyncTask<String, String, String> {

        /**
         * Fits the frame into the box by fixing one side and deriving the other from the frame's
         * ratio. With the 200x150 box, ratioMax is 1.33 > 1, so the height stays 150 and the width
         * follows the frame: a 1920x1080 frame (ratio 1.78) becomes 266x150 and a 640x480 frame
         * becomes 200x150; the derived side is not capped by the box. Non-positive bounds return
         * the bitmap unchanged.
         */
        private Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
            if (maxHeight > 0 && maxWidth > 0) {
                int width = image.getWidth();
                int height = image.getHeight();
                float ratioBitmap = (float) width / (float) height;
                float ratioMax = (float) maxWidth / (float) maxHeight;

                int finalWidth = maxWidth;
                int finalHeight = maxHeight;
                if (ratioMax > 1) {
                    finalWidth = (int) ((float)maxHeight * ratioBitmap);
                } else {
                    finalHeight = (int) ((float)maxWidth / ratioBitmap);
                }
                image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
                return image;
            } else {
                return image;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // params[1] must also be present; a missing or non-numeric count throws inside the try
            // and the task returns null.
            if (params!= null && params[0]!= null) {
                try {
                    String pathVideo = params[0];
                    Integer NumberThumnails = Integer.parseInt(params[1]);
                    listThumbs = new ArrayList<VideoThumb>();
                    // This player is used only to read the duration; on a failed prepare it is
                    // released before rethrowing so the outer catch can end the task.
                    MediaPlayer mp = new MediaPlayer();
                    try {
                        mp.setDataSource(getBaseContext(), Uri.parse(pathVideo));
                        mp.prepare();
                    } catch (Exception e) {
                        mp.release();
                        throw e;
                    }

                    int movieDuration = mp.getDuration();
                    // Integer division runs before the widening to double: a 95000 ms video with
                    // 100 thumbnails gives 950, which the next check raises to 1000.
                    double timeIntervalThumb = movieDuration / NumberThumnails;


                    // Keeps thumbnails at least one second apart, so a short video yields fewer
                    // thumbnails than asked for; with the 95000 ms example the loop below stops
                    // after the frame at 95000 ms, having produced 96.
                    if (timeIntervalThumb < 1000) {
                        timeIntervalThumb = 1000;
                    }
                    double timeThumb = 0;
                    mp.release();

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(getBaseContext(), Uri.parse(pathVideo));
                    //Reducir el numero de thumnail si el tiempo intervalo es menor a 1 segundo y quitar este if
                    for (int i = 0; i < NumberThumnails; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        // getFrameAtTime takes microseconds while timeThumb is in milliseconds.
                        long timeMicroseconds = (long) (timeThumb * 1000);
                        try {
                            // OPTION_CLOSEST_SYNC returns the sync frame nearest the requested
                            // time, so the image can show a moment near but not exactly at
                            // timeThumb.
                            Bitmap thumb = retriever.getFrameAtTime(timeMicroseconds, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            thumb = resize(thumb, 200, 150);
                            VideoThumb videoThumb = new VideoThumb(thumb,timeThumb);
                            // Checked again after the slow decode so that a task cancelled by
                            // setStop or setThumbBar, which have just cleared the strip, does not
                            // add a thumbnail to it.
                            if (isCancelled()) {
                                break;
                            }
                            listThumbs.add(videoThumb);
                            // One message carrying the appended thumb is posted per thumb. The handler
                            // was created on the UI thread and builds a view for that thumb.
                            addLastThumbHandler.obtainMessage(0, videoThumb).sendToTarget();
                        } catch (Exception ex) {
                            // A frame that fails is logged and skipped; the time still advances
                            // below, so later frames keep their spacing.
                            Log.e(LOG_TAG, ex.getMessage());
                        }
                        timeThumb = timeThumb + timeIntervalThumb;
                        // Stops once the next time would fall past the end, even if fewer than
                        // NumberThumnails frames were made.
                        if (timeThumb > movieDuration)
                            break;
                    }
                    retriever.release();
                } catch (Exception e) {
                    // Any setup failure ends the task with null; no thumbnails are shown and
                    // nothing else reacts to the result.
                    return null;
                }
            }
            return "";
        }

        /**
         * The result and progress hooks are empty, so views are added only through
         * addLastThumbHandler messages.
         */
        @Override
        protected void onPostExecute(String result) {
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Cancels the running task with interruption, replaces it, clears the strip and starts
     * extraction with the count as a string; any exception is swallowed, leaving the strip empty.
     */
    private void setThumbBar(String pathVideo, Integer numberThumbs) {
        try {
            makeVideoThumbs.cancel(true);
            makeVideoThumbs = new MakeVideoThumbs();
            thumbsLinearLayout.removeAllViews();

            makeVideoThumbs.execute(pathVideo,numberThumbs.toString());
        } catch (Exception ex) {
        }
    }

    /**
     * Plays a countdown clip before the video: the clip is picked by whether dolbyAudioProcessing
     * was obtained, its prepared listener fits the view, hides the panels and starts it, and its
     * completion listener swaps in pathVideo, seeks to position, reapplies the volume and rebuilds
     * the thumbnails with the picker's count.
     */
    private void startSync(MediaPlayer mp, int position) {
        try {
            if (pathVideo!=null && !pathVideo.isEmpty()) {
                Uri uriCountDown;
                if (dolbyAudioProcessing == null) {
                    uriCountDown = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.countdown);
                } else {
                    uriCountDown = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.countdown_dolby);
                }
                // setStop resets the player to its idle state, which setDataSource requires; it
                // also cancels the thumbnail task and clears the strip.
                setStop(mp);
                mp.setDataSource(this, uriCountDown);
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        sizingVideo();
                        hidePanels();
                        setStart(mp);
                    }
                });
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            // Resets the finished countdown player so the video can be set as its
                            // new data source.
                            setStop(mp);
                            mp.setDataSource(AmbilightActivity.this, Uri.parse(pathVideo));
                            mp.prepare();
                            // position was read before the countdown was loaded (0 from updateUI,
                            // the paused position from the play button), so playback resumes
                            // there.
                            mp.seekTo(position);
                            sizingVideo();
                            // Reapplies the level shown on volumeSeekBar to the newly loaded
                            // source.
                            setVolume(volumeSeekBar.getProgress());
                            setThumbBar(pathVideo,Integer.parseInt(thumbsDisplayedValues[thumbNumberPicker.getValue()-1]));
                        } catch (Exception ex) {
                            // A video that fails to load falls back to the stopped state with the
                            // panels shown again, as updateUI does.
                            setStop(mp);
                            showPanels();
                        }
                    }
                });
                // Synchronous prepare of the countdown clip; any exception in this method is
                // swallowed and leaves the player as setStop left it.
                mp.prepare();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Stops and releases the player, then releases the audio processing object.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // The polling thread exits once the player is null.
            mediaPlayer = null;
        }
        releaseDolbyAudioProcessing();
    }

    @Override
    public void onDolbyAudioProcessingClientConnected() {

    }

    @Override
    public void onDolbyAudioProcessingClientDisconnected() {

    }

    @Override
    public void onDolbyAudioProcessingProfileSelected(DolbyAudioProcessing.PROFILE profile) {

    }

    DolbyAudioProcessing dolbyAudioProcessing;

    @Override
    public void onDolbyAudioProcessingEnabled(boolean enabled) {
    }

    /**
     * Nulling the field after release makes a second call do nothing and switches startSync to the
     * other countdown clip.
     */
    public void releaseDolbyAudioProcessing() {
        if (dolbyAudioProcessing != null)
        {
            dolbyAudioProcessing.release();
            dolbyAudioProcessing = null;
        }
    }

    /**
     * Letterboxes the video by comparing aspect ratios: a 1920x1080 video (1.78) on a 1280x800
     * screen (1.6) is wider, so it gets 1280x720; a 640x480 video (1.33) on the same screen is
     * narrower, so it gets 1066x800.
     */
    private void sizingVideo() {

        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();

        float videoProportion = (float) videoWidth / (float) videoHeight;

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        float screenProportion = (float) screenWidth / (float) screenHeight;

        ViewGroup.LayoutParams lp = textureView.getLayoutParams();

        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        textureView.setLayoutParams(lp);
    }

    /**
     * Reads pathVideo from the intent, wires every control, creates the player and its surface
     * listener, then calls updateUI, which loads the video if there is one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ambilight_layout);
        // getDataString can be null when the activity is started without data; every later use
        // checks for null and empty.
        pathVideo = getIntent().getDataString();
        actionBar = getActionBar();

        // Null when audio processing is unavailable; besides the toast, this choice decides which
        // countdown clip startSync plays.
        dolbyAudioProcessing = DolbyAudioProcessing.getDolbyAudioProcessing(this, DolbyAudioProcessing.PROFILE.MOVIE, this);
        if (dolbyAudioProcessing == null) {
            Toast.makeText(this,"AC3/EC3/TrueHD audio supported. Dolby Digital isn't available on this device.",Toast.LENGTH_SHORT).show();
        }
        thumbsLinearLayout = (LinearLayout) findViewById(R.id.thumbsLinearLayout);

        thumbsHorizontalScrowView = (HorizontalScrollView) findViewById(R.id.thumbsHorizontalScrowView);
        thumbsHorizontalScrowView.setSmoothScrollingEnabled(true);
        // Touching the strip pauses playback; returning false lets the scroll view still handle
        // the scroll.
        thumbsHorizontalScrowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setPause(mediaPlayer);
                return false;
            }
        });

        thumbNumberPicker = (NumberPicker) findViewById(R.id.thumbNumberPicker);
        thumbNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                // newVal is 1-based, so it indexes thumbsDisplayedValues at newVal-1.
                setThumbBar(pathVideo,Integer.parseInt(thumbsDisplayedValues[newVal-1]));
            }
        });
        // The range is set before setDisplayedValues so the array length matches max - min + 1,
        // here 8 entries for values 1 to 8.
        thumbNumberPicker.setMinValue(1);
        thumbNumberPicker.setMaxValue(thumbsDisplayedValues.length);
        thumbNumberPicker.setDisplayedValues(thumbsDisplayedValues);
        // Value 5 shows "100", the same count updateUI passes to setThumbBar.
        thumbNumberPicker.setValue(5);
        // Blocks focus on the picker's inner text field so the value is changed only through the
        // wheel.
        thumbNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        thumbNumberPicker.setWrapSelectorWheel(false);

        // Each message carries one VideoThumb; the handler builds a vertical cell holding the
        // frame and its time label, and a click on the cell seeks the player to that time.
        addLastThumbHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Ignores messages that arrive when the list has been replaced by a new, still
                // empty run.
                if (listThumbs!=null && listThumbs.size()!=0) {
                    final VideoThumb videoThumb = (VideoThumb) msg.obj;
                    final LinearLayout linearLayout = new LinearLayout(getBaseContext());
                    // The tag lets setPositonUI read each cell's time when choosing which cell to
                    // centre and highlight.
                    linearLayout.setTag(videoThumb);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearLayout.setLayoutParams(param);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setGravity(Gravity.CENTER);
                    linearLayout.setPadding(5,5,5,5);
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mediaPlayer.seekTo(videoThumb.timeThumb.intValue());
                        }
                    });
                    final ImageView imageView = new ImageView(getBaseContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Weight 1 makes the image take the cell's space left over after the label.
                    params.weight = 1.0f;
                    imageView.setLayoutParams(params);
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(videoThumb.bitmapThumb);
                    linearLayout.addView(imageView);

                    TextView textView = new TextView(getBaseContext());
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    textView.setLayoutParams(params2);
                    textView.setGravity(Gravity.CENTER);
                    // timeThumb is in milliseconds, e.g. 61000.0 is shown as 00:01:01.
                    textView.setText(formatElapsedTime(videoThumb.timeThumb.longValue()));
                    textView.setTextColor(getResources().getColor(R.color.white));
                    linearLayout.addView(textView);

                    thumbsLinearLayout.addView(linearLayout);
                }
            }
        };

        pixelFilterImageView = (ImageView) findViewById(R.id.pixelFilterImageView);
        pixelFilterImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.startPixelFilterApp(getBaseContext());
            }
        });

        syncLinearLayout = (LinearLayout) findViewById(R.id.syncLinearLayout);
        numTextView = (TextView) findViewById(R.id.numTextView);


        fileLinearLayout = (LinearLayout) findViewById(R.id.fileLinearLayout);
        // Both the prompt layout and its icon open the picker, which stops playback first.
        fileLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileExplorer();
            }
        });
        fileImageView = (ImageView) findViewById(R.id.fileImageView);
        fileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileExplorer();
            }
        });

        controlPanelLinearLayout = (LinearLayout) findViewById(R.id.controlPanelLinearLayout);
        ambilightPanelLinearLayout = (LinearLayout) findViewById(R.id.ambilightPanelLinearLayout);

        positionSeekBar = (SeekBar) findViewById(R.id.positionSeekBar);
        // User drags pause and seek; every change, including those made by the polling thread,
        // then refreshes the time labels and the thumbnail strip.
        positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setPause(mediaPlayer);
                    mediaPlayer.seekTo(progress);
                }
                setPositonUI();

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        positionTextView = (TextView) findViewById(R.id.positionTextView);
        durationTextView = (TextView) findViewById(R.id.durationTextView);


        // Runs on the UI thread when the polling thread reaches its limit; when Utilities.MODE_PRO
        // is false it rewinds the bar, stops the player, resets the counter so the prompt waits
        // for a full period again, and shows the prompt.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!Utilities.MODE_PRO) {
                    positionSeekBar.setProgress(0);
                    setStop(mediaPlayer);
                    Utilities.countForDialogPRO = 0;
                    Utilities.showOnlyInPRO(AmbilightActivity.this);
                }
            }

        };

        // Loops while mediaPlayer is non-null: sleeps one second, then copies duration and
        // position into positionSeekBar. interrupt() from setStart or setStop wakes the sleep
        // early; the exception is swallowed and the loop continues, as it does for any player
        // error.
        positonMediaPlayerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mediaPlayer != null) {
                    try {
                        Thread.sleep(1000);
                        positionSeekBar.setMax(mediaPlayer.getDuration());
                        positionSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                        if (!Utilities.MODE_PRO) {
                            // Counts one tick per loop, so the limit maxForDialogPRO * 60 treats
                            // maxForDialogPRO as minutes of one-second ticks.
                            Utilities.countForDialogPRO++;
                            Log.i("COUNT_TO_DIALOG", Utilities.countForDialogPRO.toString());
                            if (Utilities.countForDialogPRO >= Utilities.maxForDialogPRO * 60) {
                                // The stop and the prompt touch views, so they are posted to the
                                // UI-thread handler instead of run here.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        });

        rewImageButton = (ImageButton) findViewById(R.id.rewImageButton);
        rewImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPause(mediaPlayer);
                // Pauses, then steps back one second from the current position.
                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 1000);
            }
        });

        playImageButton = (ImageButton) findViewById(R.id.playImageButton);
        playImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses when playing. Otherwise, with sync on, it replays the countdown and
                // resumes where it was; with sync off it calls Utilities.showOnlyInPRO and starts
                // directly.
                if (mediaPlayer.isPlaying()) {
                    setPause(mediaPlayer);
                } else {
                    if (syncToggleButton.isChecked()) {
                        // Read before setStop, because the reset in setStop loses the position.
                        int curPos = mediaPlayer.getCurrentPosition();
                        setStop(mediaPlayer);
                        startSync(mediaPlayer,curPos);
                    } else {
                        Utilities.showOnlyInPRO(AmbilightActivity.this,true);
                        setStart(mediaPlayer);
                    }
                }
            }
        });

        ffImageButton = (ImageButton) findViewById(R.id.ffImageButton);
        ffImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPause(mediaPlayer);
                // Pauses, then steps forward one second from the current position.
                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 1000);
            }
        });

        volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        muteImageButton = (ImageButton) findViewById(R.id.muteImageButton);
        // The bar's enabled state is the mute flag: a disabled bar means muted. Setting the
        // progress fires the bar's listener, so setVolume(0) silences the player and restoring
        // volumeAntMute reapplies the old level.
        muteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (volumeSeekBar.isEnabled()) {
                    volumeAntMute = volumeSeekBar.getProgress();
                    volumeSeekBar.setProgress(0);
                    volumeSeekBar.setEnabled(false);
                    muteImageButton.setImageResource(R.drawable.ic_volume_off_white_36dp);
                } else {
                    volumeSeekBar.setProgress(volumeAntMute);
                    volumeSeekBar.setEnabled(true);
                    muteImageButton.setImageResource(R.drawable.ic_volume_up_white_36dp);
                }
            }
        });

        brightnessSeekBar = (SeekBar) findViewById(R.id.brightnessSeekBar);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes the system-wide brightness setting rather than this window's brightness,
                // so the change stays after the activity closes.
                android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        flipToggleButton = (ToggleButton) findViewById(R.id.flipToggleButton);
        flipToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // A negative horizontal scale mirrors the video left to right.
                    textureView.setScaleX(-1);
                } else {
                    textureView.setScaleX(1);
                }
            }
        });

        syncToggleButton = (ToggleButton) findViewById(R.id.syncToggleButton);
        syncToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only updates the icon while paused, since during playback it shows pause;
                // checked shows the countdown icon to signal that play will run startSync.
                if (!mediaPlayer.isPlaying()) {
                    if (isChecked) {
                        playImageButton.setImageResource(R.drawable.ic_av_timer_white_36dp);
                    } else {
                        playImageButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    }
                }
            }
        });

        // The same instance is handed to the surface listener; updateUI may replace both on newer
        // API levels.
        mediaPlayer = new MediaPlayer();
        textureView = (TextureView) findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(new AmbilightSurface(mediaPlayer));

        textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action bar's visibility tracks the panels: a tap while they show hides them
                // and starts playback, a tap while hidden only shows them.
                if (actionBar.isShowing()) {
                    hidePanels();
                    setStart(mediaPlayer);
                } else {
                    showPanels();
                }
            }
        });
        updateUI();
    }


    /**
     * Maps progress logarithmically: 0 gives 0, 50 gives 1 - log 50 / log 100 ≈ 0.15, 90 gives 0.5
     * and 99 gives 1, so most of the bar covers quiet levels.
     */
    public void setVolume(int progress) {
        float volume = (float) (1 - (Math.log(100 - progress) / Math.log(100)));
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ambilight_menu, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        // Home goes to the default handling; rate shows a toast and opens the app's store page
        // through a market URI; the explorer item opens the picker.
        switch (item.getItemId()) {
            case android.R.id.home: {
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.action_rate: {
                Toast.makeText(getBaseContext(),"Rate and comment, if you do enter periodically in promotions to get the PRO version for free.", Toast.LENGTH_LONG).show();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ getBaseContext().getPackageName())));
                break;
            }
            case R.id.action_fileexplorer: {
                openFileExplorer();
                break;
            }
        }
        return result;
    }

    private void openFileExplorer() {
        // Playback is stopped before the picker opens because a picked file replaces pathVideo.
        setStop(mediaPlayer);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(intent, PICKFILE_RESULT_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the old pathVideo and the player stopped by openFileExplorer.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICKFILE_RESULT_CODE:
                    pathVideo = data.getData().toString();
                    if (pathVideo!=null && !pathVideo.isEmpty()) {
                        updateUI();
                    }
                    break;
            }
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds: 3725000 ms gives 01:02:05. Hours wrap
     * at 24, so 25 hours is shown as 01:00:00.
     */
    private String formatElapsedTime(long milliseconds)
    {
        final long hr = TimeUnit.MILLISECONDS.toHours(milliseconds) % 24;
        final long min = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60;
        final long sec = TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60;
        return String.format("%02d:%02d:%02d", hr, min, sec);
    }
    /**
     * Scans cells from last to first for the latest one whose time is at or before the current
     * position, centres it by scrolling and highlights it, then clears the background of every
     * other cell.
     */
    private void setPositonUI() {
        positionTextView.setText(formatElapsedTime(mediaPlayer.getCurrentPosition()));
        durationTextView.setText(formatElapsedTime(mediaPlayer.getDuration()));
        int posWhite=0;
        for (int i = thumbsLinearLayout.getChildCount() - 1; i >= 0; i--) {
            View viewThumb = thumbsLinearLayout.getChildAt(i);
            if (viewThumb.getTag() instanceof VideoThumb) {
                VideoThumb videoThumb = (VideoThumb) viewThumb.getTag();
                int curpos = mediaPlayer.getCurrentPosition();
                if (videoThumb.timeThumb <= curpos) {
                    // Centring offset: with a scroll view 800 wide and cells 200 wide it is 400 -
                    // 100 = 300, so cell 5 scrolls to 1000 - 300 = 700. This assumes all cells
                    // share the width of the one found.
                    int restoParaMitad = thumbsHorizontalScrowView.getWidth()/2 - viewThumb.getWidth()/2;
                    int left = (viewThumb.getWidth() * i) - restoParaMitad;
                    // The highlight is set only when the scroll target changes; unchanged
                    // positions keep the background from an earlier call.
                    if (thumbsHorizontalScrowView.getScrollX() != left) {
                        thumbsHorizontalScrowView.smoothScrollTo(left, 0);
                        viewThumb.setBackgroundResource(android.R.color.holo_blue_dark);
                    }
                    posWhite = i;
                    break;
                }
            }
        }
        // posWhite stays 0 when no cell matched, so the first cell is the one left untouched.
        for(int i=thumbsLinearLayout.getChildCount()-1 ; i >= 0; i--) {
            if(i!=posWhite) {
                View viewThumb = thumbsLinearLayout.getChildAt(i);
                viewThumb.setBackgroundColor(0);
            }
        }
    }

    /**
     * Shows the system bars, the action bar and both panels, the state a tap on the video switches
     * from.
     */
    private void showPanels() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        decorView.setSystemUiVisibility(uiOptions);
        actionBar.show();
        controlPanelLinearLayout.setVisibility(View.VISIBLE);
        ambilightPanelLinearLayout.setVisibility(View.VISIBLE);
}

    /**
     * Goes full screen and hides the action bar and both panels; onPrepared calls it just before
     * playback starts.
     */
    private void hidePanels() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        actionBar.hide();
        controlPanelLinearLayout.setVisibility(View.GONE);
        ambilightPanelLinearLayout.setVisibility(View.GONE);
    }

    /**
     * The icon reflects what the next play press will do: the countdown icon with sync on, the
     * plain play icon otherwise.
     */
    private void setPause(MediaPlayer mp) {
        if (syncToggleButton.isChecked()) {
            playImageButton.setImageResource(R.drawable.ic_av_timer_white_36dp);
        } else {
            playImageButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
        }
        mp.pause();
    }
    /**
     * Does nothing without a video. The interrupt wakes the polling thread's sleep so the seek bar
     * updates soon after playback starts; the thread itself is started only on the first call.
     * Exceptions are swallowed.
     */
    private void setStart(MediaPlayer mp) {
        try {
            if (pathVideo!=null && !pathVideo.isEmpty()) {
                fileLinearLayout.setVisibility(View.GONE);
                positonMediaPlayerThread.interrupt();
                playImageButton.setImageResource(R.drawable.ic_pause_white_36dp);
                mp.start();
                if (!positonMediaPlayerThread.isAlive()) {
                    positonMediaPlayerThread.start();
                }
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Returns the screen to its no-playback state: shows the file prompt, cancels and clears the
     * thumbnails, wakes the poller, then stops and resets the player so a new data source can be
     * set. Any exception is logged and the remaining steps are skipped.
     */
    private void setStop (MediaPlayer mp) {
        try {
            fileLinearLayout.setVisibility(View.VISIBLE);
            makeVideoThumbs.cancel(true);
            thumbsLinearLayout.removeAllViews();
            positonMediaPlayerThread.interrupt();
            playImageButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            mp.stop();
            mp.reset();
            positionSeekBar.setProgress(0);
            positionTextView.setText("00:00:00");
            durationTextView.setText("00:00:00");
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage());
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-fits the texture view to the new screen width and height.
        sizingVideo();
    }

    /**
     * Loads pathVideo: on Lollipop MR1 and later it first replaces the player and its surface
     * listener, then plays through startSync when sync is on or prepares and starts directly. Any
     * failure returns to the stopped state; finally the brightness bar is synced with the system
     * setting.
     */
    private void updateUI() {
        int curBrightnessValue = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mediaPlayer.release();
                // The polling thread's loop checks this field; it is non-null again on the next
                // line, before the thread reads it.
                mediaPlayer = null;
                mediaPlayer = new MediaPlayer();
                textureView.setSurfaceTextureListener(new AmbilightSurface(mediaPlayer));
            }
            if (pathVideo!=null && !pathVideo.isEmpty()) {
                if (syncToggleButton.isChecked()) {
                    startSync(mediaPlayer, 0);
                } else {
                    setStop(mediaPlayer);
                    mediaPlayer.setDataSource(this, Uri.parse(pathVideo));
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            sizingVideo();
                            // Setting the bar fires its listener, so setVolume(10) runs: 1 - log
                            // 90 / log 100 ≈ 0.023.
                            volumeSeekBar.setProgress(10);
                            hidePanels();
                            setStart(mp);
                        }
                    });
                    mediaPlayer.prepare();
                }
                sizingVideo();
                // Always rebuilds the strip with 100 thumbnails, the picker's initial value,
                // rather than the picker's current value.
                setThumbBar(pathVideo,100);
            }
        } catch (Exception ex) {
            setStop(mediaPlayer);
        }

        try {
            // When the setting is missing the exception is printed and the bar is set to 0.
            curBrightnessValue = android.provider.Settings.System.getInt(
                    getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        brightnessSeekBar.setProgress(curBrightnessValue);
    }
}
