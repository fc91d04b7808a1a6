/*
 * Switches the hosting activity's window between a closed state and portrait or landscape playback
 * modes, and moves playback into picture-in-picture when the home key is pressed during playback.
 * Callers change modes through mode(), which reconfigures orientation, cutout handling and system
 * bars; update() then refreshes the media session and PiP parameters, and NativePlayback calls
 * update() back through its window listener. While in PiP, window reconfiguration is deferred
 * until changed(false) reapplies it. Display-cutout safe insets are pushed into the WebView as CSS
 * custom properties on every insets pass.
 */
package app.bellenix.mobile;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.util.Rational;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

final class MobilePlaybackWindow {
  private final Activity activity;
  private final WebView web;
  private final FrameLayout root;
  private final NativePlayback player;
  private final MediaSession session;
  /**
   * The home key is detected from the system-dialogs broadcast carrying the reason "homekey", and
   * it acts only between start() and stop().
   */
  private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
          && "homekey".equals(intent.getStringExtra("reason")) && visible) enterHome();
    }
  };
  /**
   * Set by start() and cleared by stop() and close(); the home key enters PiP only while this is
   * true.
   */
  private boolean visible;
  /**
   * Mirrors the activity's PiP state as reported through changed().
   */
  private boolean pip;
  private boolean portraitFill = true;
  private String mode = "closed";
  /**
   * Key of the last PiP parameters sent successfully, used to skip identical updates.
   */
  private String lastParams = "";

  MobilePlaybackWindow(Activity activity, WebView web, FrameLayout root, NativePlayback player) {
    this.activity = activity;
    this.web = web;
    this.root = root;
    this.player = player;
    IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    // From TIRAMISU on, registration takes an explicit export flag; earlier versions use the
    // two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      activity.registerReceiver(homeReceiver, homeFilter, Context.RECEIVER_EXPORTED);
    } else {
      activity.registerReceiver(homeReceiver, homeFilter);
    }
    session = new MediaSession(activity, "BelleNix");
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { player.play(); }
      @Override public void onPause() { player.pause(); }
    });
    player.setWindowListener(this::update);
    // While in PiP, every layout pass of the root is forwarded to the player.
    root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      if (pip) player.windowLayout();
    });
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      DisplayCutout cutout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? insets.getDisplayCutout() : null;
      // Cutout insets are in device pixels, so dividing by the WebView scale gives CSS pixels; for
      // example, a 96 px top inset at scale 2.625 becomes 37px. The scale is floored at 1 so a
      // small scale never enlarges the value.
      float scale = Math.max(1, web.getScale());
      int top = cutout == null ? 0 : Math.round(cutout.getSafeInsetTop() / scale);
      int left = cutout == null ? 0 : Math.round(cutout.getSafeInsetLeft() / scale);
      int right = cutout == null ? 0 : Math.round(cutout.getSafeInsetRight() / scale);
      web.evaluateJavascript("(function(){var s=document.documentElement.style;"
        + "s.setProperty('--mobile-safe-top','" + top + "px');"
        + "s.setProperty('--mobile-safe-left','" + left + "px');"
        + "s.setProperty('--mobile-safe-right','" + right + "px');})()", null);
      // Bottom padding for the system window inset applies only in portrait mode outside PiP;
      // landscape, closed and PiP get none.
      root.setPadding(0, 0, 0, pip || !mode.equals("portrait") ? 0 : insets.getSystemWindowInsetBottom());
      // Only the closed mode outside PiP lets the root apply its default inset handling; otherwise
      // the insets pass through unchanged so the padding set above stands.
      return pip || !mode.equals("closed") ? insets : view.onApplyWindowInsets(insets);
    });
  }

  boolean supported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
  }

  void start() {
    visible = true;
  }

  void imageFit(boolean portrait) {
    portraitFill = portrait;
    // Fill is forced in landscape whatever the portrait preference is.
    player.fillWindow(mode.equals("landscape") || portraitFill);
  }

  void mode(String value) {
    // Null or unknown values are ignored and leave the current mode in place.
    if (value == null || (!value.equals("landscape") && !value.equals("portrait") && !value.equals("closed"))) return;
    mode = value;
    // In PiP the window is not reconfigured now; changed(false) applies the stored mode on exit.
    if (!pip) apply();
    update();
  }

  private void apply() {
    boolean normal = !mode.equals("closed");
    boolean landscape = mode.equals("landscape");
    activity.getWindow().setNavigationBarColor(Color.rgb(16, 18, 21));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) activity.getWindow().setNavigationBarContrastEnforced(false);
    // Closed releases the orientation lock, and landscape follows the sensor between both
    // landscape orientations.
    activity.setRequestedOrientation(!normal ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
      : (landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
      attributes.layoutInDisplayCutoutMode = normal
        ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
      activity.getWindow().setAttributes(attributes);
    }
    // Only the closed mode lets the root pad itself for system bars; the playback modes draw edge
    // to edge.
    root.setFitsSystemWindows(!normal);
    int landscapeFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    int portraitFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_FULLSCREEN;
    // Landscape hides the status and navigation bars in sticky immersive mode, portrait hides only
    // the status bar, and closed clears all flags.
    activity.getWindow().getDecorView().setSystemUiVisibility(landscape ? landscapeFlags : (normal ? portraitFlags : 0));
    // On R and later the same choices are repeated through the insets controller, with light
    // navigation-bar icons turned off.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = activity.getWindow().getInsetsController();
      if (controller != null) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        controller.setSystemBarsBehavior(landscape
          ? WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
          : WindowInsetsController.BEHAVIOR_DEFAULT);
        if (landscape) controller.hide(WindowInsets.Type.systemBars());
        else {
          controller.show(WindowInsets.Type.navigationBars());
          if (normal) controller.hide(WindowInsets.Type.statusBars());
          else controller.show(WindowInsets.Type.statusBars());
        }
      }
    }
    player.fillWindow(landscape || portraitFill);
    // Runs the insets listener again so the safe-area values and padding match the new mode.
    root.requestApplyInsets();
  }

  private PictureInPictureParams params() {
    // The ratio is clamped between 1:1 and 16:9 and rounded to thousandths; a 2.4 ratio becomes
    // 1778/1000, and a 0.5625 portrait video becomes 1000/1000.
    float ratio = Math.max(1f, Math.min(1.7777778f, player.videoRatio()));
    PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
      .setAspectRatio(new Rational(Math.round(ratio * 1000f), 1000));
    Rect bounds = player.videoBounds();
    // The source hint is given only before entering PiP and only when the player reports non-empty
    // bounds.
    if (!bounds.isEmpty() && !pip) builder.setSourceRectHint(bounds);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Automatic entry is left off, so entering PiP goes through enterHome().
      builder.setAutoEnterEnabled(false).setSeamlessResizeEnabled(true);
    }
    return builder.build();
  }

  void update() {
    // The session is active only for an open mode with video, and the reported state is playing
    // whenever the player can float.
    boolean playback = !mode.equals("closed") && player.hasVideo();
    session.setActive(playback);
    session.setPlaybackState(new PlaybackState.Builder()
      .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE)
      .setState(player.canFloat() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
        PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1)
      .build());
    if (supported() && !activity.isFinishing()) {
      String key = mode + ":" + player.canFloat() + ":" + player.videoRatio() + ":" + player.videoBounds() + ":" + pip;
      // The key combines every input to params(), so unchanged inputs skip the call; lastParams is
      // stored only after success, so a rejected update is retried on the next call.
      if (key.equals(lastParams)) return;
      try {
        activity.setPictureInPictureParams(params());
        lastParams = key;
      } catch (IllegalArgumentException | IllegalStateException ignored) {
      }
    }
  }

  private boolean enterHome() {
    if (!visible || !supported() || mode.equals("closed") || !player.canFloat()) return false;
    // Already in PiP counts as success without a new request.
    if (pip) return true;
    try {
      return activity.enterPictureInPictureMode(params());
    } catch (IllegalArgumentException | IllegalStateException ignored) {
      return false;
    }
  }

  /**
   * Receives the activity's PiP state change and passes it to the player and the page; on exit it
   * reapplies the mode deferred while in PiP, resumes the WebView and fires a resize event so the
   * page lays itself out again.
   */
  void changed(boolean next) {
    pip = next;
    if (next) root.setPadding(0, 0, 0, 0);
    player.pictureWindow(next);
    web.evaluateJavascript("window.BelleNixMobile&&window.BelleNixMobile.pictureInPicture(" + next + ")", null);
    if (!next) {
      apply();
      web.onResume();
      web.evaluateJavascript("window.dispatchEvent(new Event('resize'))", null);
    }
    update();
  }

  /**
   * Pauses both the native player and any page video element, then pauses the WebView; clearing
   * visible also stops the home key from entering PiP.
   */
  void stop() {
    visible = false;
    player.pause();
    web.evaluateJavascript("(function(){var v=document.querySelector('video');if(v)v.pause();})()", null);
    web.onPause();
  }

  /**
   * Call only once: it unregisters the receiver registered in the constructor, and unregistering a
   * receiver that is no longer registered throws.
   */
  void close() {
    visible = false;
    activity.unregisterReceiver(homeReceiver);
    player.setWindowListener(null);
    session.release();
  }
}
