/*
 * Plays a short launch sound from app assets through a MediaPlayer that begins preparing
 * asynchronously as soon as the object is built. Playback starts only once both preparation has
 * finished and play() has been called, whichever comes last, and only within a short grace window
 * after the request. Audio focus is requested transiently for each start and released by stop(),
 * which focus loss, completion, errors and a fixed timer all route through. A one-shot ready
 * callback reports when loading succeeds or fails, and diagnostics() reports the latest state
 * string and timings.
 */
package app.bellenix.mobile;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

final class LaunchSound implements AutoCloseable {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final AudioManager manager;
  private final AudioAttributes attributes;
  private final MediaPlayer player;
  /**
   * Focus change codes below zero are the loss variants (permanent, transient or can-duck), so any
   * of them stops the sound; gains are ignored.
   */
  private final AudioManager.OnAudioFocusChangeListener focusChange = change -> {
    if (change < 0) stop();
  };

  private AudioFocusRequest focusRequest;
  /**
   * Holds a single pending callback; a later whenReady call replaces an earlier one that has not
   * yet run.
   */
  private Runnable ready;
  private boolean loaded;
  private boolean failed;
  private boolean requested;
  private boolean active;
  private boolean focusHeld;
  private boolean played;
  private boolean closed;
  private long requestedAt;
  private long playedAt;
  private long startDelay;
  /**
   * Status reported by diagnostics(); each step overwrites it, so it holds only the most recent
   * outcome.
   */
  private String state = "preparing";
  private String profile = "full_range";
  /**
   * Milliseconds after play() within which playback may still begin; both the timer in play() and
   * the check in tryPlay() use it.
   */
  private static final long LATE_REQUEST_GRACE = 350L;

  LaunchSound(Context context) {
    manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    attributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build();
    player = new MediaPlayer();
    player.setAudioAttributes(attributes);
    player.setVolume(1, 1);
    // Finishing preparation is one of the two triggers for tryPlay(); if play() was already
    // called, the sound starts here.
    player.setOnPreparedListener(current -> {
      if (closed) return;
      loaded = true;
      state = "prepared";
      notifyReady();
      tryPlay();
    });
    player.setOnCompletionListener(current -> {
      stop();
      state = "completed";
    });
    // Returning true marks the error handled, so the completion listener is not called afterwards;
    // state is set after stop() so that "unavailable" is not overwritten by "stopped".
    player.setOnErrorListener((current, error, detail) -> {
      failed = true;
      loaded = false;
      stop();
      state = "unavailable";
      notifyReady();
      return true;
    });
    try {
      AssetFileDescriptor asset;
      // When no external output is present, the mobile-tuned asset is tried first, with a fallback
      // to the full-range one if it is missing from the assets.
      if (preferPhoneSpeaker(context)) {
        try {
          asset = context.getAssets().openFd("bellenix-ident-mobile.mp3");
          profile = "phone_speaker";
        } catch (IOException unavailable) {
          asset = context.getAssets().openFd("bellenix-ident.mp3");
          profile = "full_range_fallback";
        }
      } else {
        asset = context.getAssets().openFd("bellenix-ident.mp3");
      }
      // The descriptor is closed right after prepareAsync is issued; any failure in this block
      // marks the sound unavailable instead of throwing from the constructor.
      try (AssetFileDescriptor current = asset) {
        player.setDataSource(current.getFileDescriptor(), current.getStartOffset(), current.getLength());
        player.prepareAsync();
      }
    } catch (Exception error) {
      failed = true;
      state = "unavailable";
    }
  }

  private boolean preferPhoneSpeaker(Context context) {
    // Televisions never use the phone-speaker asset, and neither does a missing AudioManager or a
    // device query that throws.
    if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) return false;
    if (manager == null) return false;
    try {
      // Any external or non-speaker output means the full-range asset is used.
      for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        switch (device.getType()) {
          case AudioDeviceInfo.TYPE_WIRED_HEADSET:
          case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
          case AudioDeviceInfo.TYPE_LINE_ANALOG:
          case AudioDeviceInfo.TYPE_LINE_DIGITAL:
          case AudioDeviceInfo.TYPE_USB_DEVICE:
          case AudioDeviceInfo.TYPE_USB_HEADSET:
          case AudioDeviceInfo.TYPE_USB_ACCESSORY:
          case AudioDeviceInfo.TYPE_DOCK:
          case AudioDeviceInfo.TYPE_HDMI:
          case AudioDeviceInfo.TYPE_HDMI_ARC:
          case AudioDeviceInfo.TYPE_AUX_LINE:
          case AudioDeviceInfo.TYPE_IP:
          case AudioDeviceInfo.TYPE_BUS:
          case AudioDeviceInfo.TYPE_HEARING_AID:
          case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
          case AudioDeviceInfo.TYPE_HDMI_EARC:
          case AudioDeviceInfo.TYPE_BLE_HEADSET:
          case AudioDeviceInfo.TYPE_BLE_SPEAKER:
          case AudioDeviceInfo.TYPE_BLE_BROADCAST:
            return false;
          default:
            break;
        }
      }
      // Reached only when every output device has a type not listed above, such as the built-in
      // speaker or earpiece.
      return true;
    } catch (RuntimeException unavailable) {
      return false;
    }
  }

  /**
   * If loading has already finished or failed, the callback runs at once; otherwise it is held
   * until the prepared or error listener fires.
   */
  void whenReady(Runnable callback) {
    if (closed) return;
    ready = callback;
    if (loaded || failed) notifyReady();
  }

  private void notifyReady() {
    Runnable callback = ready;
    // The field is cleared before the callback runs, so each callback fires at most once even if
    // both listeners reach here.
    ready = null;
    if (callback != null && !closed) callback.run();
  }

  void play() {
    // After a late, muted or focus-denied outcome, requested is false and played is still false,
    // so a later call can try again; once played, further calls do nothing.
    if (closed || played || requested || failed) return;
    requested = true;
    requestedAt = SystemClock.uptimeMillis();
    tryPlay();
    // Drops the request if it is still pending when the grace window ends, which covers
    // preparation that never finishes; a muted or focus-denied outcome has already ended it and
    // keeps its state. stop() removes this timer along with every other handler callback.
    handler.postDelayed(() -> {
      if (requested) {
        requested = false;
        state = "late";
      }
    }, LATE_REQUEST_GRACE);
  }

  private void tryPlay() {
    // Called from both play() and the prepared listener; it returns quietly until both have
    // happened.
    if (closed || !requested || played || !loaded || manager == null) return;
    // Example: a request at 1000 ms uptime with preparation done at 1400 ms gives 400 > 350, so
    // the sound is skipped as late.
    if (SystemClock.uptimeMillis() - requestedAt > LATE_REQUEST_GRACE) {
      requested = false;
      state = "late";
      return;
    }
    // A music stream volume of zero ends the request without asking for focus.
    int volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
    if (volume == 0) {
      requested = false;
      state = "muted";
      return;
    }
    int granted;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
          .setAudioAttributes(attributes)
          .setAcceptsDelayedFocusGain(false)
          .setOnAudioFocusChangeListener(focusChange, handler)
          .build();
      granted = manager.requestAudioFocus(focusRequest);
    } else {
      granted = manager.requestAudioFocus(
          focusChange,
          AudioManager.STREAM_MUSIC,
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }
    // Delayed gain is not accepted, so anything other than an immediate grant ends the attempt.
    focusHeld = granted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    if (!focusHeld || !requested) {
      requested = false;
      state = "focus_unavailable";
      abandonFocus();
      return;
    }
    try {
      player.start();
      active = true;
      played = true;
      playedAt = SystemClock.uptimeMillis();
      startDelay = playedAt - requestedAt;
      requested = false;
      state = "playing";
      // stop() cuts playback off after 6580 ms, even if the file is longer.
      handler.postDelayed(this::stop, 6580);
    } catch (IllegalStateException error) {
      requested = false;
      state = "unavailable";
      abandonFocus();
    }
  }

  /**
   * Guarded by focusHeld, so nothing happens when focus was never granted or has already been
   * released.
   */
  private void abandonFocus() {
    if (!focusHeld || manager == null) return;
    focusHeld = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
      manager.abandonAudioFocusRequest(focusRequest);
    } else {
      manager.abandonAudioFocus(focusChange);
    }
  }

  void stop() {
    requested = false;
    // Clears every pending handler callback, including the late timer and the 6580 ms stop timer;
    // pausing runs only while active, so repeated calls are harmless.
    handler.removeCallbacksAndMessages(null);
    if (active) {
      try {
        player.pause();
      } catch (IllegalStateException ignored) {
      }
      active = false;
      state = "stopped";
    }
    abandonFocus();
  }

  @Override
  public void close() {
    // Once closed, whenReady, play, tryPlay and the prepared listener all return early, so the
    // released player is not started again.
    if (closed) return;
    stop();
    closed = true;
    ready = null;
    player.release();
  }

  String diagnostics() {
    int routedDevice = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        AudioDeviceInfo routed = player.getRoutedDevice();
        if (routed != null) routedDevice = routed.getType();
      } catch (RuntimeException ignored) {
      }
    }
    // elapsedMs stays 0 until playback has started; routedDevice is 0 below Android P or when no
    // routed device is known.
    return "loaded=" + loaded + " played=" + played + " active=" + active
        + " elapsedMs=" + (playedAt == 0 ? 0 : SystemClock.uptimeMillis() - playedAt)
        + " startDelayMs=" + startDelay + " engine=MediaPlayer state=" + state
        + " profile=" + profile + " routedDevice=" + routedDevice;
  }
}
