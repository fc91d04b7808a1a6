/*
 * Drives MainActivity through the same bridge the page uses and through its lifecycle. Each test
 * checks what a call leaves on the window, root layout, WebView, stage and player. Mode strings
 * set orientation, system bars, cutout mode and padding. Dispatched insets push a safe-area value
 * to the page. imageFit resizes the video surface. A home-key broadcast enters picture in picture
 * only after a mode is set. The media session reaches play and pause. Stop pauses and destroy
 * releases. The activity, server and helpers come from SiteTest.
 */
package app.bellenix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends SiteTest {
  /**
   * The broadcast the system sends on a home key press, with the reason extra set to homekey.
   */
  private static final Intent HOME_KEY =
      new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");

  @Test
  public void showsTheSiteWithTheBridge() {
    assertEquals(activity.getString(R.string.home_url), shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertNotNull(bridge);
    // The site's own links stay inside the WebView.
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost:8443/next"));
  }

  @Test
  public void playsTheLaunchSoundAtStartUntilStopped() {
    // Idling lets the launch sound finish preparing and run the whenReady callback that writes the
    // log line.
    shadowOf(Looper.getMainLooper()).idle();
    LaunchSound sound = ReflectionHelpers.getField(activity, "sound");
    assertTrue(sound.diagnostics(), sound.diagnostics().contains("state=playing"));
    // The first BelleNix log line is the one written by whenReady in onCreate, carrying the
    // diagnostics at that time.
    assertTrue(ShadowLog.getLogsForTag("BelleNix").get(0).msg.contains("loaded=true"));
    controller.pause().stop();
    assertTrue(sound.diagnostics(), sound.diagnostics().contains("state=stopped"));
  }

  @Test
  public void modesSetOrientationBarsAndCutout() {
    View decor = activity.getWindow().getDecorView();
    bridge.mode("landscape");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
        activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    bridge.mode("sideways");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    bridge.mode("closed");
    // closed undoes all three settings: orientation is unspecified, no UI visibility flags are
    // left, and the root fits system windows again.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    assertEquals(0, decor.getSystemUiVisibility());
    assertTrue(root.getFitsSystemWindows());
  }

  @Test
  public void insetsPassPushesTheSafeAreaAndPadsPortrait() {
    // A 96 px cutout at the top, plus system bars of 96 px at the top and 40 px at the bottom, all
    // in device pixels.
    WindowInsets insets = new WindowInsets.Builder()
        .setDisplayCutout(new DisplayCutout(Insets.of(0, 96, 0, 0), null, null, null, null))
        .setSystemWindowInsets(Insets.of(0, 96, 0, 40)).build();
    bridge.mode("portrait");
    root.dispatchApplyWindowInsets(insets);
    // Device pixels over the page scale of 2.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'--mobile-safe-top','48px'"));
    // In portrait the root is padded by the 40 px bottom inset. Landscape drops the padding to 0.
    assertEquals(40, root.getPaddingBottom());
    bridge.mode("landscape");
    root.dispatchApplyWindowInsets(insets);
    assertEquals(0, root.getPaddingBottom());
  }

  @Test
  public void imageFitFillsOrFitsTheVideo() throws Exception {
    bridge.mode("portrait");
    // A 100 by 100 page-unit box is 200 by 200 view pixels at the page scale of 2.
    openClip("session-1", ",\"rect\":{\"x\":0,\"y\":0,\"w\":100,\"h\":100}");
    await(e -> e.optString("event").equals("metadata"));
    View surface = stage().getChildAt(0);
    bridge.imageFit(false);
    // The 64x36 clip in the 200 px box: with false the width is 200 and the height is 200*36/64 =
    // 112.5, kept as 112. With true the height is 200 and the width is 200*64/36 = 355.6, kept as
    // 355.
    assertEquals(112, surface.getLayoutParams().height);
    assertEquals(200, surface.getLayoutParams().width);
    bridge.imageFit(true);
    assertEquals(355, surface.getLayoutParams().width);
    assertEquals(200, surface.getLayoutParams().height);
  }

  @Test
  public void homeKeyEntersPictureInPictureOnlyInAnOpenMode() throws Exception {
    // Entering picture in picture needs this system feature to be reported.
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    openClip("session-1", ",\"paused\":false");
    await(e -> e.optBoolean("playing"));
    // No mode has been set yet, so this press must leave the activity out of picture in picture
    // even while the clip plays.
    activity.sendBroadcast(HOME_KEY);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isInPictureInPictureMode());
    bridge.mode("portrait");
    activity.sendBroadcast(HOME_KEY);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isInPictureInPictureMode());
    // The test delivers the mode change itself, then checks that the page was told and that the
    // stage spans the full width.
    activity.onPictureInPictureModeChanged(true, new Configuration());
    assertTrue(Page.scripts.contains("window.BelleNixMobile&&window.BelleNixMobile.pictureInPicture(true)"));
    assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, stage().getLayoutParams().width);
  }

  @Test
  public void mediaSessionControlsReachThePlayer() throws Exception {
    bridge.mode("portrait");
    openClip("session-1", ",\"paused\":true");
    // State 3 is ExoPlayer's STATE_READY.
    await(e -> e.optInt("state") == 3);
    // The MediaSession kept by MobilePlaybackWindow. Opening a clip in a mode leaves it active.
    MediaSession session = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "window"), "session");
    assertTrue(session.isActive());
    systemControl(session, "onPlay");
    await(e -> !e.optBoolean("paused"));
    // Clearing the scripts stops the earlier paused event from matching the next await.
    Page.scripts.clear();
    systemControl(session, "onPause");
    await(e -> e.optBoolean("paused"));
  }

  /** What the system's media session service calls on the app's session for a play or pause control. */
  private static void systemControl(MediaSession session, String control) {
    // mCbStub is the session's framework callback object. The arguments are the caller's package,
    // pid and uid, where 1000 is the system uid.
    ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), control,
        ReflectionHelpers.ClassParameter.from(String.class, "com.android.systemui"),
        ReflectionHelpers.ClassParameter.from(int.class, 1),
        ReflectionHelpers.ClassParameter.from(int.class, 1000));
  }

  @Test
  public void stopPausesAndDestroyReleases() throws Exception {
    openClip("session-1", "");
    ExoPlayer player = exo();
    // Stopping pauses the WebView and clears play-when-ready. A later start resumes the WebView.
    controller.pause().stop();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    assertFalse(player.getPlayWhenReady());
    controller.start();
    assertTrue(shadowOf(web).wasOnResumeCalled());
    // Destroy releases the player, unregisters the home-key receiver and destroys the WebView.
    controller.destroy();
    assertTrue(player.isReleased());
    assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(HOME_KEY).isEmpty());
    assertTrue(shadowOf(web).wasDestroyCalled());
  }
}
