/*
 * Each test gets a fresh HTTPS server on localhost:8443, a registered H.264 decoder, and a
 * MainActivity taken through setup. Its WebView, root layout and bridge are pulled out for the
 * tests. The helpers open the clip the way the page does and find the stage and the ExoPlayer.
 * They also rebuild the page's event stream from the scripts recorded by Page. await runs the
 * looper until an event matches. stopSite destroys the activity unless a test already has, then
 * shuts the server down.
 */
package app.bellenix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.TextureView;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the real MainActivity under Robolectric with the site at home_url (https://localhost:8443/)
 * served from this machine by mockwebserver, under a certificate the test JVM trusts. Robolectric's
 * shadows are the host: a video decoder, a music volume above 0, and shadows that keep every
 * script the WebView evaluates and hand the stage's TextureView the frame a test gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SiteTest.Page.class, SiteTest.Frames.class})
public abstract class SiteTest {
  // One certificate for localhost is both served by mockwebserver and added to the JVM trust
  // store.
  private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
      .addSubjectAlternativeName("localhost").build();

  static {
    // Runs at class load, before any test opens a connection, so the default SSL context reads
    // these trust-store properties.
    try {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      store.setCertificateEntry("site", CERTIFICATE.certificate());
      // The path is relative to the working directory, so a missing target directory makes the
      // write fail.
      File file = new File("target/site-trust.p12");
      try (OutputStream out = new FileOutputStream(file)) { store.store(out, "changeit".toCharArray()); }
      System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    } catch (Exception error) {
      // Any failure aborts class initialization, so no test runs without the trust store.
      throw new IllegalStateException(error);
    }
  }

  MockWebServer server;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  FrameLayout root;
  MainActivity.Bridge bridge;

  @Before
  public void startSite() throws Exception {
    Page.scripts.clear();
    Frames.frame = null;
    // Zero-delay preparation lets the launch sound started in onCreate play.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
    // Registers an AVC High, level 5.1 decoder, so ExoPlayer finds one for the clip's H.264 video.
    MediaFormat avc = new MediaFormat();
    avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
    MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
    level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
    level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc")
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
            .build())
        .build());
    // Buffer sizes are 100000 bytes each, and the codec copies each input buffer straight to its
    // output.
    ShadowMediaCodec.addDecoder("test.avc", new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    server = new MockWebServer();
    // The second argument turns off proxy tunnelling, so connections are plain HTTPS.
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), false);
    // The fixed port matches the authority of home_url, which the trust check compares.
    server.start(InetAddress.getByName("localhost"), 8443);
    controller = Robolectric.buildActivity(MainActivity.class);
    // The volume is set before setup so that play() in onCreate is not muted.
    controller.get().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    activity = controller.setup().get();
    web = ReflectionHelpers.getField(activity, "web");
    // The WebView's parent is the root FrameLayout built in onCreate.
    root = (FrameLayout) web.getParent();
    bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("BelleNixNative");
  }

  @After
  public void stopSite() throws Exception {
    // Some tests destroy the activity themselves, and destroying it twice would fail.
    if (!activity.isDestroyed()) controller.pause().stop().destroy();
    server.shutdown();
  }

  /** Serves the test clip (2 s of 64x36 H.264) once and opens it from /media/ as the page does. */
  void openClip(String id, String options) throws Exception {
    // Each call queues one response, so each open needs its own call.
    try (InputStream in = SiteTest.class.getResourceAsStream("/clip.mp4")) {
      server.enqueue(new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().readFrom(in)));
    }
    bridge.open("{\"id\":\"" + id + "\",\"url\":\"https://localhost:8443/media/clip.mp4\"" + options + "}");
    // The window system gives an attached TextureView its SurfaceTexture; Robolectric has none.
    TextureView surface = (TextureView) stage().getChildAt(0);
    surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 64, 36);
  }

  /** The playback stage behind the WebView, or null when none is kept. */
  FrameLayout stage() {
    // The stage sits at index 0, below the WebView. With only the WebView present there is no
    // stage.
    return root.getChildCount() > 1 ? (FrameLayout) root.getChildAt(0) : null;
  }

  ExoPlayer exo() {
    // The ExoPlayer field inside NativePlayback, which is null after a close or a refused open.
    return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "player"), "player");
  }

  /** Every event the page received through window.BelleNixNativePlayer.receive, oldest first. */
  static List<JSONObject> events() throws Exception {
    List<JSONObject> events = new ArrayList<>();
    for (String script : Page.scripts) {
      // ".receive(" is 9 characters long. The JSON runs from there to just before the closing
      // parenthesis, which is the script's last character.
      int start = script.indexOf(".receive(");
      if (start >= 0) events.add(new JSONObject(script.substring(start + 9, script.length() - 1)));
    }
    return events;
  }

  static JSONObject lastEvent() throws Exception {
    List<JSONObject> events = events();
    return events.isEmpty() ? null : events.get(events.size() - 1);
  }

  /** Lets the main looper's clock run, as ExoPlayer's thread needs, until an event matches. */
  static JSONObject await(Predicate<JSONObject> match) throws Exception {
    // At most 1000 rounds of a 5 ms real sleep plus 20 ms of looper time, about 5 s of real
    // waiting, before failing with every event seen.
    for (int step = 0; step < 1000; step++) {
      for (JSONObject event : events()) if (match.test(event)) return event;
      // The real sleep lets ExoPlayer's playback thread make progress between looper runs.
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    throw new AssertionError("no such event in " + events());
  }

  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    /**
     * Static and shared across tests, so startSite clears it before each test.
     */
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }

    /** A phone's page scale: a page unit is two view pixels. */
    @Implementation
    protected float getScale() { return 2f; }
  }

  @Implements(TextureView.class)
  public static class Frames extends ShadowTextureView {
    static Bitmap frame;

    @Implementation
    protected Bitmap getBitmap(int width, int height) { return frame == null ? null : frame.copy(frame.getConfig(), true); }
  }
}
