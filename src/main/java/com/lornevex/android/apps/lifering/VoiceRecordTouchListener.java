/*
 * Drives press-and-hold voice messages on the fragment's record button. A press starts RecordTimer
 * and a MediaRecorder writing into audioDir, and swaps the compose box for the recording bar.
 * Releasing stops the recorder and sends the file to the fragment's conversation or group, unless
 * less than a second was counted. Dragging left slides the hint and, past a threshold, discards
 * the recording, as does a cancelled gesture. The recorder lives in the fragment's mRecorder;
 * seconds and minutes are written by RecordTimer and read here on release.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.ui.RecordPulse;
import com.lornevex.android.apps.lifering.ui.ShimmerTextView;
import com.lornevex.android.apps.lifering.util.Logger2;

import java.io.File;

import app.messages.AppPreferences;
import app.messages.UpperKey;

class VoiceRecordTouchListener implements View.OnTouchListener {

    final MailboxFragment owner;
    final TextView timeText;
    final RelativeLayout recordLayout;
    final Animation slideInAnim;
    final CircleButton recordButton;
    final ShimmerTextView slideText;
    final Animation slideOutAnim;
    final FrameLayout slideFrame;

    /**
     * Raw screen x of the press and of the latest event. The leftward distance between them drives
     * the slide-to-cancel.
     */
    int downX, currentX;
    /**
     * Press time in milliseconds, from which RecordTimer derives seconds and minutes.
     */
    long startTime;
    int seconds, minutes;
    /**
     * recording is true from a successful recorder start until release, cancel or discard. moved
     * turns true on the first move event and lets later moves slide the hint.
     */
    boolean recording, moved;
    String outputPath;
    /**
     * Carries the RecordTimer posts. A new handler is made on each idle press, and its callbacks
     * are removed on every path that ends a recording or fails to start one.
     */
    Handler timerHandler;

    VoiceRecordTouchListener(MailboxFragment owner, TextView timeText,
                             RelativeLayout recordLayout,
                             Animation slideInAnim,
                             CircleButton recordButton,
                             ShimmerTextView slideText,
                             Animation slideOutAnim,
                             FrameLayout slideFrame) {
        this.owner = owner;
        this.timeText = timeText;
        this.recordLayout = recordLayout;
        this.slideInAnim = slideInAnim;
        this.recordButton = recordButton;
        this.slideText = slideText;
        this.slideOutAnim = slideOutAnim;
        this.slideFrame = slideFrame;
        downX = 0;
        currentX = 0;
        startTime = 0L;
        outputPath = "";
        recording = false;
        moved = false;
        seconds = 0;
        minutes = 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While idle, a press resets downX and startTime and starts a fresh timer, so the values
        // in effect once recording begins come from the pressing event.
        if (!recording && event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) event.getRawX();
            startTime = System.currentTimeMillis();
            timerHandler = new Handler();
            timerHandler.postDelayed(new RecordTimer(this), 0L);
        } else {
            currentX = (int) event.getRawX();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // If audioDir cannot be created, the timer stops and the press is consumed without
                // recording.
                if (!AppConstants.audioDir.exists()) {
                    if (!AppConstants.audioDir.mkdirs()) {
                        timerHandler.removeCallbacksAndMessages(null);
                        return true;
                    }
                }
                // The LITE setup names the file after the local key and broadcasts
                // DISTRESS_HIDE_PTT. Otherwise the part of fromNumber after "_" is used; both
                // names end in epoch seconds.
                if (LifeRingApplication.getInstance().getConfig().getDeploymentMode() == AppConstants.AppFlavor.DISTRESS &&
                        LifeRingApplication.getInstance().getConfig().getUserRole() == AppConstants.UserRole.LITE) {
                    outputPath = AppConstants.audioDir.getPath() + "/" +
                            AppPreferences.getInstance().getLocalKey().getValue()
                            + "_" + (System.currentTimeMillis() / 1000L) + ".mp3";
                    MailboxFragment.app.sendBroadcast(new Intent("DISTRESS_HIDE_PTT"));
                } else {
                    outputPath = AppConstants.audioDir.getPath() + "/" +
                            owner.fromNumber.substring(owner.fromNumber.indexOf("_") + 1,
                                    owner.fromNumber.length())
                            + "_" + (System.currentTimeMillis() / 1000L) + ".mp3";
                }
                owner.mRecorder = new MediaRecorder();
                owner.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                // MPEG-4 container with AAC audio, written to outputPath.
                owner.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                owner.mRecorder.setOutputFile(outputPath);
                owner.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                try {
                    owner.mRecorder.prepare();
                    owner.mRecorder.start();
                } catch (Exception e) {
                    Logger2.info(MailboxFragment.logTag, "mRecorder Exception e: " + e.getMessage());
                    owner.mRecorder.release();
                    owner.mRecorder = null;
                    new File(outputPath).delete();
                    timerHandler.removeCallbacksAndMessages(null);
                    return true;
                }
                owner.vibrator.vibrate(50L);
                recordLayout.setVisibility(View.VISIBLE);
                recordLayout.startAnimation(slideInAnim);
                owner.composeText.setVisibility(View.GONE);
                owner.composeText.requestFocus();
                recordButton.setColor(ThemeSettings.from(owner.getActivity()).recordButtonColor);
                recordButton.setPressed(true);
                recording = true;
                FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                centerParams.gravity = Gravity.CENTER;
                // Re-centres the hint, undoing margins left by an earlier drag.
                slideText.setLayoutParams(centerParams);
                slideText.invalidate();
                RecordPulse pulse = new RecordPulse();
                pulse.setRepeatCount(1);
                pulse.attach(slideText);
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (recording) {
                    if (owner.mRecorder != null) {
                        try {
                            owner.mRecorder.stop();
                        } catch (RuntimeException runtimeException) {
                        }
                        owner.mRecorder.release();
                        owner.mRecorder = null;
                    }
                    File audioFile = new File(outputPath);
                    // Both counters at zero means less than a second had elapsed at the timer's
                    // last run, so the file is deleted rather than sent.
                    if (minutes <= 0 && seconds <= 0) {
                        audioFile.delete();
                    } else {
                        UpperKey destCallsign = null;
                        // Same destination rule as the send button: null for the local key,
                        // otherwise the part of fromNumber after "_". Groups send with their name
                        // hash.
                        if (owner.fromNumber != null && owner.fromNumber.length() > 0) {
                            String localKey = AppPreferences.getInstance().getLocalKey()
                                    .getValue().trim();
                            boolean showAllMessages = (localKey != null &&
                                    owner.fromNumber.equals(localKey)) ? true : false;
                            if (showAllMessages)
                                destCallsign = null;
                            else
                                destCallsign = new UpperKey(
                                        owner.fromNumber.substring(owner.fromNumber.indexOf("_") + 1,
                                                owner.fromNumber.length()));
                        }
                        if (owner.contactName != null &&
                                owner.contactName.startsWith(AppConstants.groupPrefix) &&
                                owner.contactName.length() > AppConstants.groupPrefix.length()) {
                            int hash = (int) LifeRingApplication.getInstance().hashString(owner.contactName.substring(AppConstants.groupPrefix.length()));
                            MailboxFragment.app.sendAudioFileWithOffset(outputPath, audioFile.length(), destCallsign, hash);
                        } else {
                            MailboxFragment.app.sendAudioFile(outputPath, audioFile.length(), destCallsign);
                        }
                    }
                    recordLayout.setVisibility(View.GONE);
                    recordLayout.startAnimation(slideOutAnim);
                    owner.composeText.setVisibility(View.VISIBLE);
                    owner.composeText.requestFocus();
                    recordButton.setColor(ThemeSettings.from(owner.getActivity()).recordButtonColor);
                    recordButton.setPressed(false);
                    recording = false;
                    owner.vibrator.vibrate( 50 );
                    timerHandler.removeCallbacksAndMessages(null);
                }
                // In the LITE setup the unhide broadcast goes out on every release, whether or not
                // a recording ran.
                if (LifeRingApplication.getInstance().getConfig().getDeploymentMode() == AppConstants.AppFlavor.DISTRESS &&
                        LifeRingApplication.getInstance().getConfig().getUserRole() == AppConstants.UserRole.LITE) {
                    MailboxFragment.app.sendBroadcast(new Intent("DISTRESS_UNHIDE_PTT"));
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                // The first move event only sets moved. Later moves, while recording, act on
                // leftward drags alone.
                if (moved && recording) {
                    if (currentX < downX) {
                        int frameWidth = slideFrame.getWidth();
                        int frameHeight = slideFrame.getHeight();
                        // The discard threshold is the distance from the frame's left edge to the
                        // centred hint. A 600 px frame and a 200 px hint give 200 px, so a 210 px
                        // drag discards, while a 50 px drag moves the hint to a left margin of
                        // 150.
                        if (downX - currentX > frameWidth / 2 - slideText.getWidth() / 2) {
                            discardRecording();
                            owner.vibrator.vibrate(50L);
                        } else {
                            int leftMargin = frameWidth / 2 - slideText.getWidth() / 2;
                            int topMargin = frameHeight / 2 - slideText.getHeight() / 2;
                            FrameLayout.LayoutParams slideParams = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            slideParams.setMargins(leftMargin - (downX - currentX), topMargin, 0, 0);
                            slideText.setLayoutParams(slideParams);
                            slideText.invalidate();
                        }
                    }
                } else {
                    moved = true;
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture discards any running recording. In the LITE setup it also
                // broadcasts DISTRESS_UNHIDE_PTT.
                if (recording) {
                    discardRecording();
                }
                if (LifeRingApplication.getInstance().getConfig().getDeploymentMode() == AppConstants.AppFlavor.DISTRESS &&
                        LifeRingApplication.getInstance().getConfig().getUserRole() == AppConstants.UserRole.LITE) {
                    MailboxFragment.app.sendBroadcast(new Intent("DISTRESS_UNHIDE_PTT"));
                }
            }
            break;
        }
        return true;
    }

    // Stops the recorder, deletes its file and puts the compose text back in place of the recording bar.
    private void discardRecording() {
        recordLayout.setVisibility(View.GONE);
        recordLayout.startAnimation(slideOutAnim);
        owner.composeText.setVisibility(View.VISIBLE);
        owner.composeText.requestFocus();
        recordButton.setColor(ThemeSettings.from(owner.getActivity()).recordButtonColor);
        recordButton.setPressed(false);
        recording = false;
        // The timer is stopped before the recorder; a stop failure from a recorder with no data is
        // ignored, and the recorder is still released.
        timerHandler.removeCallbacksAndMessages(null);
        if (owner.mRecorder != null) {
            try {
                owner.mRecorder.stop();
            } catch (RuntimeException runtimeException) {
            }
            owner.mRecorder.release();
            owner.mRecorder = null;
        }
        new File(outputPath).delete();
    }
}
