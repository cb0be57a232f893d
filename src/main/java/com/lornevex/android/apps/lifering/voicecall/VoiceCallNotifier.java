/*
 * Drives the alert for the current ringing incoming call. updateCall picks a sound owner through
 * CallOwnership, and native mode posts a high-priority, insistent notification with answer,
 * decline and open intents. Renderer mode, taken when the app is in the foreground, delays the
 * native post by 750 ms, and foreground changes or setRendererActive switch between the modes.
 * dispatchRender takes a claim under the object's monitor, then posts to the main looper, where
 * PlaybackGate re-checks the claim, posts and commits. endCall releases ownership and cancels the
 * timer and the notification.
 */
package com.lornevex.android.apps.lifering.voicecall;

import androidx.core.app.NotificationCompat;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.util.HashMap;
import java.util.Map;

public final class VoiceCallNotifier implements ForegroundTracker.Listener {
  public interface CallUpdateListener {
    void onCallUpdated(VoiceCallState call);
  }

  /**
   * Delay before a ringing call in renderer mode falls back to a native notification, unless it
   * was answered while the app is in the foreground.
   */
  private static final long NATIVE_RENDER_DELAY_MS = 750L;

  private final Context appContext;
  private final ForegroundTracker host;
  private final NotificationManager notificationManager;
  private final Handler handler;
  private final Uri ringtoneUri;
  /**
   * Two-way map between call ids and notification ids. getNotificationId fills it, endCall empties
   * it per call, and both are read and written under this object's monitor.
   */
  private final Map<String, Integer> notificationIds = new HashMap<>();
  private final Map<Integer, String> idToCallId = new HashMap<>();
  private final CallOwnership callState = new CallOwnership();

  private VoiceCallState currentCall;
  private CallUpdateListener listener;
  private Runnable pendingRender;
  /**
   * Holds the call the user answered from the foreground. dispatchRender skips it while the app
   * stays in front, and a background transition or a new call clears it.
   */
  private String selectedCallId = "";

  public VoiceCallNotifier(Context context, ForegroundTracker host) {
    appContext = context.getApplicationContext();
    this.host = host;
    notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    handler = new Handler(Looper.getMainLooper());
    ringtoneUri = Uri.parse(
      "android.resource://" + appContext.getPackageName() + "/" + R.raw.liferingrings);
    createChannel();
    host.setListener(this);
  }

  public VoiceCallState updateCall(VoiceCallState call) {
    boolean ringing = isRingingIncoming(call);
    // A call that is not incoming and ringing stops the ringing. The current call ends only once
    // its state is "active", a current call in any other state is left alone, and a null or
    // different call ends whatever call is current. The returned copy reports no sound owner.
    if (!ringing) {
      if (call != null && isCurrentCall(call.getCallId())) {
        if ("active".equals(call.getState())) {
          endCall(call.getCallId(), "active");
        }
      } else {
        endCurrentCall("active");
      }
      return call == null ? null : call.withSoundOwner("none");
    }
    boolean changed;
    boolean rendererMode;
    synchronized (this) {
      // changed is true for the first ringing call or a new call id. Only then is the answer mark
      // cleared and ownership reassigned, which bumps the generation and invalidates earlier
      // claims.
      changed = currentCall == null || !currentCall.getCallId().equals(call.getCallId());
      currentCall = call;
      if (changed) {
        selectedCallId = "";
        callState.assignOwner(call.getCallId(), host.isForeground());
      }
      rendererMode = "renderer".equals(callState.getMode(call.getCallId()));
    }
    // Renderer mode schedules the fallback only for a new call, so repeated updates do not restart
    // the 750 ms timer. Native mode tries dispatchRender on every update, and the claim rules
    // limit it to one post per attempt.
    if (rendererMode) {
      if (changed) {
        scheduleRender(call.getCallId());
      }
    } else {
      dispatchRender(call.getCallId());
    }
    // The mode is read again because dispatchRender may have switched it to native in the
    // meantime.
    synchronized (this) {
      return call.withSoundOwner(callState.getMode(call.getCallId()));
    }
  }

  public synchronized void setListener(CallUpdateListener listener) {
    this.listener = listener;
  }

  public void endCurrentCall(String reason) {
    String callId;
    synchronized (this) {
      callId = currentCall == null ? "" : currentCall.getCallId();
    }
    if (!callId.isEmpty()) endCall(callId, reason);
  }

  public void refreshCall(VoiceCallState call) {
    updateCall(call);
  }

  public void endCall(String callId, String reason) {
    int notificationId = 0;
    synchronized (this) {
      // The notification mapping is removed in both branches. Ownership release, timer cancel and
      // clearing the current call happen only for the current call.
      if (isCurrentCall(callId)) {
        callState.release(callId);
        cancelRender();
        currentCall = null;
        selectedCallId = "";
        Integer mapped = notificationIds.remove(callId);
        if (mapped != null) {
          idToCallId.remove(mapped);
          notificationId = mapped;
        }
      } else {
        Integer mapped = notificationIds.remove(callId);
        if (mapped != null) {
          idToCallId.remove(mapped);
          notificationId = mapped;
        }
      }
    }
    // The system cancel runs outside the monitor, using the id captured inside it.
    if (notificationId != 0 && notificationManager != null) {
      notificationManager.cancel(notificationId);
    }
    if (!"answer".equals(reason) && !"decline".equals(reason) && !"cancel".equals(reason)
      && !"timeout".equals(reason) && !"answered_elsewhere".equals(reason) && !"active".equals(reason)) {
      "teardown".equals(reason);
    }
  }

  public void answerCall(String callId) {
    Integer notificationId;
    synchronized (this) {
      // Only the current owner, answering while the app is in the foreground, switches to
      // renderer. forceMode and resetAttempt each bump the generation, so any claim still queued
      // on the handler fails its gate. The posted notification is then removed.
      if (!isCurrentCall(callId) || callState.isNotOwner(callId) || !host.isForeground()) return;
      selectedCallId = callId;
      callState.forceMode(callId, true);
      cancelRender();
      callState.resetAttempt(callId);
      notificationId = notificationIds.get(callId);
    }
    cancelNotification(notificationId);
  }

  public void setRendererActive(String callId, boolean active) {
    boolean rendererMode;
    Integer notificationId = null;
    VoiceCallState call;
    synchronized (this) {
      if (!isCurrentCall(callId) || callState.isNotOwner(callId)) return;
      cancelRender();
      call = currentCall;
      // resolveMode yields renderer only when active, foreground and visible all hold. In that
      // case the notification is cancelled and listeners learn that the renderer owns the sound;
      // otherwise a native post is tried at once.
      String resolvedMode = callState.resolveMode(
        callId, active, host.isForeground(), host.isVisible());
      rendererMode = "renderer".equals(resolvedMode);
      if (rendererMode) {
        callState.resetAttempt(call.getCallId());
        notificationId = notificationIds.get(call.getCallId());
      }
    }
    if (rendererMode) {
      cancelNotification(notificationId);
      notifyListener(call.withSoundOwner("renderer"));
    } else {
      dispatchRender(callId);
    }
  }

  @Override
  public void onChanged(boolean foreground, boolean visible) {
    String callId;
    synchronized (this) {
      callId = currentCall == null ? "" : currentCall.getCallId();
      if (callId.isEmpty() || callState.isNotOwner(callId)) return;
      // Leaving the foreground forgets the answer mark and tries a native post. Coming to the
      // foreground changes nothing here.
      if (!foreground) selectedCallId = "";
    }
    if (!foreground) dispatchRender(callId);
  }

  private void scheduleRender(String callId) {
    synchronized (this) {
      if (!isCurrentCall(callId) || callState.isNotOwner(callId)) return;
      // Cancelling first keeps at most one delayed fallback queued, and the runnable's
      // dispatchRender re-checks ownership when it fires.
      cancelRender();
      pendingRender = new Runnable() {
        @Override
        public void run() {
          dispatchRender(callId);
        }
      };
      handler.postDelayed(pendingRender, NATIVE_RENDER_DELAY_MS);
    }
  }

  private void dispatchRender(String callId) {
    VoiceCallState call;
    int notificationId;
    CallOwnership.Claim claim;
    synchronized (this) {
      if (!isCurrentCall(callId) || callState.isNotOwner(callId)) return;
      // An answered call is not rung natively while the app is in front.
      if (callId.equals(selectedCallId) && host.isForeground()) return;
      // Forcing native mode bumps the generation when switching from renderer. claim then returns
      // null while an earlier attempt is still claimed or its notification was already posted.
      if (!"native".equals(callState.forceNative(callId))) return;
      claim = callState.claim(callId);
      if (claim == null) return;
      cancelRender();
      call = currentCall;
      notificationId = getNotificationId(callId);
    }
    notifyListener(call.withSoundOwner("native"));
    // The gate runs in a later main-looper message, so an ownership change made in between
    // invalidates the claim and stops the post.
    handler.post(new Runnable() {
      @Override
      public void run() {
        applyRenderGate(call, claim, notificationId);
      }
    });
  }

  private void applyRenderGate(
    final VoiceCallState call, final CallOwnership.Claim claim, int notificationId) {
    // PlaybackGate re-checks the claim, posts through postIncomingNotification as the slot claim,
    // then commits. A refused commit cancels the notification it just posted.
    PlaybackGate.GateResult result = PlaybackGate.evaluate(
      notificationId,
      new PlaybackGate.GateCondition() {
        @Override
        public boolean isReady() {
          synchronized (VoiceCallNotifier.this) {
            return callState.isClaimValid(claim);
          }
        }

        @Override
        public boolean accept(boolean slotAcquired) {
          synchronized (VoiceCallNotifier.this) {
            return callState.commitClaim(claim, slotAcquired);
          }
        }
      },
      new PlaybackGate.ActiveSlot() {
        @Override
        public boolean claim(int slotId) {
          return postIncomingNotification(slotId, call);
        }

        @Override
        public void release(int slotId) {
          cancelNotification(Integer.valueOf(slotId));
        }
      });
    // Accepted without acquisition means the post failed. The commit left deferred false, so the
    // timer is armed and the next attempt can claim again after 750 ms.
    if (result.getAccepted() && !result.getPending()) {
      scheduleRender(call.getCallId());
    }
  }

  private boolean postIncomingNotification(int notificationId, VoiceCallState call) {
    if (notificationManager == null || call == null) return false;
    try {
      notificationManager.notify(notificationId, buildIncomingNotification(call));
      Log.i("LifeRingVoiceCall", "posted incoming notification callId="
        + call.getCallId() + " notificationId=" + notificationId);
      return true;
    } catch (RuntimeException cause) {
      Log.e("LifeRingVoiceCall", "incoming notification rejected callId="
        + call.getCallId(), cause);
      return false;
    }
  }

  private void cancelNotification(Integer notificationId) {
    // A null id means no notification was mapped, so there is nothing to cancel; exceptions from
    // cancel are swallowed.
    if (notificationId == null || notificationManager == null) return;
    try {
      notificationManager.cancel(notificationId.intValue());
    } catch (RuntimeException ignored) {
    }
  }

  private synchronized boolean isCurrentCall(String callId) {
    return callId != null
      && currentCall != null
      && callId.equals(currentCall.getCallId());
  }

  private synchronized int getNotificationId(String callId) {
    Integer existing = notificationIds.get(callId);
    if (existing != null) return existing.intValue();
    // Starts from the call id's hash and replaces 0 with 1, because PlaybackGate refuses slot 0.
    // It then probes upward past ids held by other calls, wrapping MAX_VALUE to 1, so two ids both
    // hashing to 42 get 42 and 43.
    int id = callId.hashCode();
    if (id == 0) id = 1;
    while (idToCallId.containsKey(id) && !callId.equals(idToCallId.get(id))) {
      id = id == Integer.MAX_VALUE ? 1 : id + 1;
    }
    notificationIds.put(callId, id);
    idToCallId.put(id, callId);
    return id;
  }

  /**
   * Re-enters the monitor, so callers already holding it can call this method too.
   */
  private void cancelRender() {
    synchronized (this) {
      if (pendingRender != null) {
        handler.removeCallbacks(pendingRender);
        pendingRender = null;
      }
    }
  }

  private void createChannel() {
    // Notification channels exist only from API 26; below that level the builder's own sound and
    // priority apply.
    if (notificationManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationChannel channel = new NotificationChannel(
      "lifering_voice_calls_v1",
      appContext.getString(R.string.voice_call_notification_channel_name),
      NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(appContext.getString(
      R.string.voice_call_notification_channel_description));
    channel.setSound(ringtoneUri, new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build());
    channel.enableVibration(true);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    notificationManager.createNotificationChannel(channel);
  }

  private Notification buildIncomingNotification(VoiceCallState call) {
    PendingIntent answerIntent = answerPendingIntent(call.getCallId());
    PendingIntent declineIntent = actionPendingIntent(
      call.getCallId(), "com.lornevex.android.apps.lifering.voicecall.DECLINE", 2);
    PendingIntent contentIntent = contentPendingIntent(call.getCallId());
    PendingIntent fullScreenIntent = fullScreenPendingIntent(call.getCallId());
    String caller = getCallerLabel(call);
    NotificationCompat.Builder builder =
      new NotificationCompat.Builder(appContext, "lifering_voice_calls_v1");
    builder.setSmallIcon(R.drawable.talkcallicon);
    builder.setContentTitle(appContext.getString(R.string.voice_call_incoming_title));
    builder.setContentText(caller);
    builder.setCategory("call");
    builder.setPriority(NotificationCompat.PRIORITY_MAX);
    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    // Ongoing and not auto-cancelled, so the alert stays until cancelNotification or endCall
    // removes it.
    builder.setOngoing(true);
    builder.setAutoCancel(false);
    builder.setContentIntent(contentIntent);
    builder.setFullScreenIntent(fullScreenIntent, true);
    builder.addAction(R.drawable.talkcallicon, appContext.getString(R.string.voice_call_answer), answerIntent);
    builder.addAction(R.drawable.lr_lucide_x, appContext.getString(R.string.voice_call_decline), declineIntent);
    builder.setSound(ringtoneUri);
    Notification notification = builder.build();
    // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the
    // notification shade is opened.
    return markInsistent(notification);
  }

  private static Notification markInsistent(Notification notification) {
    notification.flags |= Notification.FLAG_INSISTENT;
    return notification;
  }

  private PendingIntent answerPendingIntent(String callId) {
    Intent intent = new Intent(appContext, VoiceCallActivity.class)
      .putExtra(
        "voiceCallAction", "com.lornevex.android.apps.lifering.voicecall.ANSWER")
      .putExtra("voiceCallId", callId)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(
      appContext, hashNotificationId(callId, 1), intent, pendingIntentFlags());
  }

  private PendingIntent contentPendingIntent(String callId) {
    return openCallPendingIntent(callId, 3);
  }

  private PendingIntent fullScreenPendingIntent(String callId) {
    return openCallPendingIntent(callId, 4);
  }

  private PendingIntent openCallPendingIntent(String callId, int slot) {
    Intent intent = new Intent(appContext, VoiceCallActivity.class)
      .putExtra(
        "voiceCallAction", "open")
      .putExtra("voiceCallId", callId)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(
      appContext, hashNotificationId(callId, slot), intent, pendingIntentFlags());
  }

  private PendingIntent actionPendingIntent(
    String callId, String action, int slot) {
    Intent intent = new Intent(appContext, VoiceCallActionReceiver.class)
      .setAction(action)
      .putExtra("voiceCallId", callId);
    return PendingIntent.getBroadcast(
      appContext, hashNotificationId(callId, slot), intent, pendingIntentFlags());
  }

  /**
   * Request codes differ per slot, so an id with hash h gets 31h+1 for answer, +2 for decline, +3
   * for content and +4 for full screen. This keeps the intents of one call from replacing each
   * other under FLAG_UPDATE_CURRENT.
   */
  private static int hashNotificationId(String callId, int slot) {
    return (callId.hashCode() * 31) + slot;
  }

  private static int pendingIntentFlags() {
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    // FLAG_IMMUTABLE is added only from API 23, where it first exists.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
    return flags;
  }

  private static boolean isRingingIncoming(VoiceCallState call) {
    return call != null && "incoming".equals(call.getDirection())
      && "ringing".equals(call.getState());
  }

  private static String getCallerLabel(VoiceCallState call) {
    // The first participant with a display name or uid wins, preferring that participant's display
    // name. With none, the organizer uid is used, then the fixed text.
    for (VoiceCallState.Participant participant : call.getParticipants()) {
      if (!participant.getDisplayName().isEmpty()) return participant.getDisplayName();
      if (!participant.getUid().isEmpty()) return participant.getUid();
    }
    return call.getOrganizerUid().isEmpty() ? "LifeRing user" : call.getOrganizerUid();
  }

  private void notifyListener(VoiceCallState call) {
    CallUpdateListener target;
    synchronized (this) {
      target = listener;
    }
    // The callback runs outside the monitor, so a listener can call back into this class without
    // holding its lock.
    if (target != null && call != null) target.onCallUpdated(call);
  }
}
