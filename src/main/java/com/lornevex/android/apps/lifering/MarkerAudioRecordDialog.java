/*
 * Records one microphone take into a per-report folder, lets the user play it back, and hands the
 * file plus a typed caption to the application's media send when Attach is tapped. onCreate binds
 * the views and applies theme colours. After that onClick drives everything: Record toggles
 * between startRecording and stopRecording depending on whether a recorder exists, Play toggles
 * playAudio, and Attach or Cancel end in dismiss. A main-looper Handler reposts two tickers every
 * 200 ms to refresh the running durations while recording or playing. The recorded flag and
 * audioPath together say whether a finished take exists, and that gates the Play and Attach
 * buttons.
 */
package com.lornevex.android.apps.lifering;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.Logger2;

import java.io.File;

import app.messages.AppPreferences;
import app.messages.DBRecord;

/**
 * Dialog for recording and attaching a voice note to a marker or report.
 */
public class MarkerAudioRecordDialog extends Dialog implements View.OnClickListener {
    /**
     * Passed through unchanged to sendMediaMessage when the note is attached.
     */
    private final AppPreferences session;
    public Activity activity;
    /**
     * Record whose number names the subfolder the audio is written to; when it is null,
     * startRecording returns without recording.
     */
    public DBRecord report;
    public Button cancelButton,attachButton,recordButton,playButton;
    private EditText captionEdit;
    TextView statusText,titleText,durationText,elapsedText,reviewDurationText;
    private View rootView, cardView, trackView;
	/**
	 * Absolute path of the current take, or null once deleted; each new take replaces it with a
	 * fresh timestamped name.
	 */
	String audioPath;
	private MediaPlayer player;
    /**
     * Non-null exactly while a recording is in progress, because every exit path nulls it through
     * releaseRecorder; onClick relies on this to choose between starting and stopping.
     */
    private MediaRecorder recorder = null;
    /**
     * Elapsed-realtime stamp taken at recorder start, read by the record ticker and by the
     * fallback in measureDuration.
     */
    private long recordStartTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while recorder is non-null, so nulling the recorder or removing the
     * callback ends the loop.
     */
    private final Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            if (recorder != null) {
                long now = SystemClock.elapsedRealtime();
                showDuration(now - recordStartTime);
                handler.postDelayed(this, 200L);
            }
        }
    };
    /**
     * Updates the elapsed label from the player position and stops rescheduling once playback has
     * ended or the player is gone.
     */
    private final Runnable playbackTicker = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                elapsedText.setText(formatDuration(player.getCurrentPosition()));
                handler.postDelayed(this, 200L);
            }
        }
    };
	private Vibrator vibrator;
	/**
	 * True only after recorder.stop succeeded, meaning audioPath holds a complete file; it goes
	 * back to false as soon as a new take starts.
	 */
	private boolean recorded;
    
    public MarkerAudioRecordDialog(Activity activity, DBRecord report, AppPreferences session) {
        super(activity);
        this.activity = activity;
        this.report = report;
        this.session = session;
    }
    
    /**
     * Rounds to whole seconds before splitting, so 59,600 ms becomes 60 s and shows "01:00", while
     * 1,400 ms shows "00:01"; negative input is clamped to "00:00".
     */
    private String formatDuration(long durationMillis) {
        long totalSeconds = Math.max(0L, Math.round(durationMillis / 1000.0));
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Scales the corner radius and a stroke of at least one pixel by screen density. At density
     * 2.625, a 12 dp radius becomes 31.5 px and the stroke rounds to 3 px.
     */
    private void applyRoundedBackground(View target, int fillColor, int borderColor, float radiusDp) {
        if (target == null) return;
        float density = getContext().getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(fillColor);
        background.setCornerRadius(radiusDp * density);
        background.setStroke(Math.max(1, Math.round(density)), borderColor);
        target.setBackground(background);
    }

    /**
     * Primary buttons fill with the accent colour, or with the active accent while recording.
     * Secondary buttons get a fill of 0, a fully transparent colour, and show only the theme
     * border. When primary, the Play button alone uses a fixed 18 sp text size.
     */
    private void styleButton(Button button, ThemeSettings theme, boolean primary, boolean active) {
        if (button == null) return;
        int fillColor = 0;
        if (primary) {
            fillColor = active ? theme.activeAccentColor : theme.accentColor;
        }
        int borderColor = primary ? fillColor : theme.borderColor;
        button.setTextColor(primary ? (theme.isMonospace() ? theme.backgroundColor : Color.WHITE) : theme.textColor);
        float textSizeSp = (primary && button == playButton) ? 18f : theme.buttonTextSize;
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        button.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD, Typeface.BOLD);
        button.setAllCaps(theme.isMonospace());
        applyRoundedBackground(button, fillColor, borderColor, theme.controlCornerRadius);
    }

    /**
     * Title text is 22 sp except in the monospace theme, which supplies its own title size; status
     * and body sizes come from the theme.
     */
    private void styleText(TextView textView, ThemeSettings theme, boolean title, boolean status, boolean monoView) {
        if (textView == null) return;
        textView.setTextColor(status ? theme.statusTextColor : theme.textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, title
                ? (theme.isMonospace() ? theme.titleTextSize : 22f)
                : (status ? theme.statusTextSize : theme.bodyTextSize));
        Typeface typeface = theme.isMonospace()
                ? Typeface.MONOSPACE
                : (monoView ? Typeface.MONOSPACE : Typeface.DEFAULT);
        // Monospace views are bold only in the monospace theme
        int style = (title || (theme.isMonospace() && monoView))
                ? Typeface.BOLD
                : Typeface.NORMAL;
        textView.setTypeface(typeface, style);
        textView.setIncludeFontPadding(false);
    }

    /**
     * Play and Attach share one state and are dimmed to half opacity when disabled, so neither can
     * be used before a finished take exists.
     */
    private void setActionsEnabled(boolean enabled) {
        playButton.setEnabled(enabled);
        playButton.setAlpha(enabled ? 1f : 0.5f);
        attachButton.setEnabled(enabled);
        attachButton.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Reads the theme once and pushes it into every view; the null checks let it run even when a
     * layout lacks an optional view.
     */
    private void applyTheme() {
        ThemeSettings theme = ThemeSettings.forContext(getContext());
        if (rootView != null) {
            rootView.setBackgroundColor(theme.backgroundColor);
        }
        applyRoundedBackground(cardView, theme.cardColor, theme.borderColor, theme.isMonospace() ? theme.monospaceCardCornerRadius : theme.cardCornerRadius);
        styleText(titleText, theme, true, false, true);
        styleText(statusText, theme, false, true, false);
        styleText(durationText, theme, false, false, true);
        styleText(elapsedText, theme, false, false, false);
        styleText(reviewDurationText, theme, false, false, false);
        // A 999 dp radius rounds the ends of the track completely, whatever its height.
        applyRoundedBackground(trackView, theme.trackColor, theme.trackColor, 999f);
        applyRoundedBackground(
                captionEdit,
                theme.inputBackgroundColor,
                theme.isMonospace() ? theme.borderColor : theme.inputBorderColor,
                theme.controlCornerRadius
        );
        if (captionEdit != null) {
            captionEdit.setTextColor(theme.inputTextColor);
            captionEdit.setHintTextColor(theme.inputHintColor);
            captionEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.inputTextSize);
            captionEdit.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT);
        }
        styleButton(recordButton, theme, true, false);
        styleButton(playButton, theme, true, false);
        styleButton(cancelButton, theme, false, false);
        styleButton(attachButton, theme, true, false);
    }
    
    private void showDuration(long durationMillis) {
    	durationText.setText("Duration: " + formatDuration(durationMillis));
	}


	/**
	 * Clears audioPath even when deletion fails or throws, so later code treats the take as gone.
	 */
	private void deleteAudioFile() {
	    try {
		    if (audioPath != null) {
	    	    File file = new File(audioPath);
	    	    if (file.exists()) file.delete();
		    }
	    } 
	    catch (Exception e) {}
		audioPath = null;
	}
	
	/**
	 * Reads the real length by preparing a throwaway MediaPlayer on the file. If that fails, it
	 * falls back to the time since recordStartTime, and it returns 0 when no path remains. The
	 * temporary player is released in every case.
	 */
	private long measureDuration() {
		if (audioPath == null) return 0L;
		MediaPlayer measuringPlayer = new MediaPlayer();
		try {
			measuringPlayer.setDataSource(LifeRingApplication.getInstance(), Uri.fromFile(new File(audioPath)));
			measuringPlayer.prepare();
			return measuringPlayer.getDuration();
		} catch (Exception e) {
			return Math.max(0L, SystemClock.elapsedRealtime() - recordStartTime);
		} finally {
			try { measuringPlayer.release(); } catch (Exception e) {}
		}
	}

	private void releaseRecorder() {
		if (recorder != null) {
			try { recorder.release(); } catch (Exception e) {}
			recorder = null;
		}
	}

	/**
	 * An existing player is reset to the idle state so setDataSource can be called on it again;
	 * otherwise a new one is created.
	 */
	private void preparePlayer() {
		if (player != null) {
			try { player.reset(); } catch (Exception e) {}
		} else {
			player = new MediaPlayer();
		}
	}

	/**
	 * Directory checks come first, so a failure there returns before the previous take or the UI
	 * is touched. Only after they pass is the old take stopped and deleted. Then a new file name
	 * is built from the report-number folder, the own owner id and the current milliseconds, and
	 * the recorder is configured. On success the button switches to Stop and the record ticker
	 * starts.
	 */
	@SuppressLint("MissingPermission") 
    private void startRecording() {
		File dir;
		
        try{

    	    // Make sure the audio directories exist
	    	if (!AppConstants.audioDir.exists()) {
	    	    if (!AppConstants.audioDir.mkdirs()) {
	    	    	return;
	    	    }
	    	}
	    	
	    	if (report==null) {
	    		return;
	    	}

	    	dir = new File(AppConstants.audioDir.getPath()+"/"+report.getDbRecordNumber());
	    	
	    	if (!dir.exists()) {
	    	    if (!dir.mkdirs()) {
	    	    	return;
	    	    }
	    	}
		}
        catch (Exception e) {
        	return;
        }
        
		stopPlayback();
		deleteAudioFile();
		recorded = false;
		setActionsEnabled(false);
	    audioPath = dir.getAbsolutePath() + "/" + AppPreferences.getOwnTrack().getOwner().getId() + "_" + System.currentTimeMillis() + ".m4a";

		// MediaRecorder requires this order: the audio source before the output format, and the
		// format before the output file and encoder.
		recorder = new MediaRecorder();
	    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	    recorder.setOutputFile(audioPath);
	    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		
		try {
		    recorder.prepare();
		    // A non-normal audio mode, such as during a call, is treated as the microphone being
		    // busy; the prepared recorder is released so the next tap starts over.
		    if (!isAudioAvailable()) {
		    	releaseRecorder();
		        Toast.makeText(LifeRingApplication.getInstance(), "Microphone not available", Toast.LENGTH_SHORT).show();
		        return;
		    }

		    recorder.start();
		    
		} catch (Exception e) {
			Logger2.info("marker audio record", "mRecorder Exception e: "+e.getMessage());
	        e.printStackTrace();
	        releaseRecorder();
	        Toast.makeText(LifeRingApplication.getInstance(), "Microphone not available", Toast.LENGTH_SHORT).show();
	        return;
		}

		if (vibrator == null) {
			vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
		}
		vibrator.vibrate(50);
        // Stamped after start, so the displayed duration begins when capture actually begins.
        recordStartTime = SystemClock.elapsedRealtime();
        recorded = false;
        statusText.setText("Recording... tap Stop when you are done.");
		recordButton.setText("Stop");
		ThemeSettings theme = ThemeSettings.forContext(getContext());
		styleButton(recordButton, theme, true, true);
        showDuration(0L);
        elapsedText.setText("00:00");
        reviewDurationText.setText("00:00");
        setActionsEnabled(false);
        handler.removeCallbacks(recordTicker);
        handler.postDelayed(recordTicker, 200L);
	}

	
	/**
	 * Keeps the player object for reuse; it only stops playback and resets the Play label and the
	 * elapsed time.
	 */
	private void stopPlayback() {
		handler.removeCallbacks(playbackTicker);
		if (player != null) {
			try {
				if (player.isPlaying()) {
					player.stop();
				}
			} catch (Exception e) {}
		}
		playButton.setText(R.string.marker_record_play);
		playButton.setContentDescription("Play");
		elapsedText.setText("00:00");
	}
	
	/**
	 * recorder.stop throws a RuntimeException when no valid audio was captured, for example when
	 * Stop is tapped right after starting, and the partial file is then deleted. The duration is
	 * measured only after the recorder is released. Play and Attach are enabled only for a good
	 * take.
	 */
	private void stopRecording() {
		handler.removeCallbacks(recordTicker);
		if (recorder != null) {
			try {
				recorder.stop();
				recorded = true;
			}
			catch (RuntimeException e) {
				recorded = false;
				deleteAudioFile();
			}
			releaseRecorder();
		}
		// After a failed stop, audioPath is null, so this yields 0 and the labels show "00:00".
		long durationMillis = measureDuration();
		statusText.setText(recorded ? "Audio note recorded. Review it or attach it when ready." : "Recording failed. Try again.");
		recordButton.setText(R.string.marker_record);
		ThemeSettings theme = ThemeSettings.forContext(getContext());
		styleButton(recordButton, theme, true, false);
		showDuration(durationMillis);
		elapsedText.setText("00:00");
		reviewDurationText.setText(formatDuration(durationMillis));
		setActionsEnabled(recorded);
	}
	
	/**
	 * Acts as a play/stop toggle: a tap while playing stops playback; otherwise the file is loaded
	 * into a reset player and started from the beginning.
	 */
	private void playAudio(){
		if (!recorded || audioPath == null) return;
		File file = new File(audioPath);
		if (!file.exists()) return;
		try {
			if (player != null && player.isPlaying()) {
				stopPlayback();
				statusText.setText("Audio note recorded. Review it or attach it when ready.");
				return;
			}
			preparePlayer();
			player.setDataSource(LifeRingApplication.getInstance(), Uri.fromFile(file));
			player.prepare();
			// When playback ends by itself, this callback restores the Play label and status text
			// and removes the playback ticker.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlayback();
					statusText.setText("Audio note recorded. Review it or attach it when ready.");
				}
			});
			player.start();
			playButton.setText("Pause");
			playButton.setContentDescription("Pause");
			statusText.setText("Reviewing audio note...");
			showDuration(player.getDuration());
			reviewDurationText.setText(formatDuration(player.getDuration()));
			handler.removeCallbacks(playbackTicker);
			handler.postDelayed(playbackTicker, 200L);
		} catch (Exception e) {
			statusText.setText("Audio review unavailable. Try recording again.");
			stopPlayback();
		}
	}
	
    /**
     * Reports the microphone as usable only when the system audio mode is normal.
     */
    public boolean isAudioAvailable() {
        AudioManager am = (AudioManager) LifeRingApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (am.getMode() != AudioManager.MODE_NORMAL) {
            return false;
        }
        return true;
    }
    
	/**
	 * Cancels both tickers before releasing the recorder and the player, so no pending callback
	 * runs against released objects; the recorder is released without being stopped.
	 */
	@Override
	public void dismiss() {
		handler.removeCallbacks(recordTicker);
		handler.removeCallbacks(playbackTicker);
		releaseRecorder();
		if (player != null) {
			try { player.release(); } catch (Exception e) {}
			player = null;
		}
		super.dismiss();
	}
	
    @Override
    public void onClick(View v) {
    	File file;
    	
        switch (v.getId()) {
        case R.id.record:
            if (recorder != null) {
                stopRecording();
                break;
            } else {
            	startRecording();
            } 
            break;
        case R.id.play:
            playAudio();
            break;
        // Sends the file and the trimmed caption only if the file exists, then falls into the
        // Cancel case so the dialog always closes.
        case R.id.attach:
        	file = new File(audioPath);
            if (file.exists()){
                String caption = captionEdit != null ? captionEdit.getText().toString().trim() : "";
                LifeRingApplication.getInstance().sendMediaMessage(session, file.getPath(), file.length(), null, caption, 15);
            }
            // no break
        case R.id.cancel:
        	dismiss();
            break;
        default:
            break;
        }
    }
    
    /**
     * Views are looked up before applyTheme runs and before listeners are attached; Play and
     * Attach start disabled because no take exists yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because Android rejects window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.marker_audio_record_dialog);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the themed root view supply all visible colour.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        
		rootView = findViewById(R.id.marker_audio_recorder_root);
		cardView = findViewById(R.id.marker_audio_recorder_card);
        statusText = (TextView) findViewById(R.id.txt_dia);
        titleText = (TextView) findViewById(R.id.marker_audio_recorder_title);
		durationText = (TextView) findViewById(R.id.marker_audio_duration);
        elapsedText = (TextView) findViewById(R.id.marker_audio_review_elapsed);
        reviewDurationText = (TextView) findViewById(R.id.marker_audio_review_duration);
        trackView = findViewById(R.id.marker_audio_review_track);
        captionEdit = (EditText) findViewById(R.id.marker_audio_caption);
        recordButton = (Button) findViewById(R.id.record);
        cancelButton = (Button) findViewById(R.id.cancel);
        playButton = (Button) findViewById(R.id.play);
        attachButton = (Button) findViewById(R.id.attach);
        player = new MediaPlayer();
        applyTheme();
        setActionsEnabled(false);
        
        recordButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        attachButton.setOnClickListener(this);
    }

    /**
     * Stretches the window to full screen each time the dialog is shown, since a dialog window
     * otherwise wraps its content.
     */
    @Override
    protected void onStart() {
		super.onStart();
		Window window = getWindow();
		if (window != null) {
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		}
	}
}
