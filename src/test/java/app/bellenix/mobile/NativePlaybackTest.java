/*
 * Exercises NativePlayback through the bridge's open and command calls. Results are read back from
 * the page's events, the stage view, the ExoPlayer and its track selector. Covered cases are a
 * clip served from the page origin and refused opens: a bad id, a page off home_url, or a media
 * URL outside https on that authority under /media/. Further cases are the cookies and redirects
 * of media requests, each command action with its clamping, live clips ignoring start and seek,
 * and a credits score read from a captured frame.
 */
package app.bellenix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class NativePlaybackTest extends SiteTest {
  @Test
  public void opensMediaFromThePageOrigin() throws Exception {
    openClip("session-1", "");
    JSONObject metadata = await(e -> e.optString("event").equals("metadata"));
    // The test clip is 64x36 pixels and lasts 2 seconds.
    assertEquals(64, metadata.getInt("width"));
    assertEquals(36, metadata.getInt("height"));
    await(e -> e.optString("event").equals("state") && e.optDouble("duration") == 2.0 && e.optBoolean("playing"));
    await(e -> e.optString("event").equals("time") && e.optDouble("duration") == 2.0 && e.optDouble("position") > 0);
    // The server saw the media path of the open, with the origin removed.
    assertEquals("/media/clip.mp4", server.takeRequest().getPath());
  }

  @Test
  public void refusedOpensKeepNothing() throws Exception {
    String home = activity.getString(R.string.home_url);
    String media = "https://localhost:8443/media/clip.mp4";
    // Refused before the id is taken: the error goes out under the session open before.
    assertRefused(home, "{\"id\":\"short\",\"url\":\"" + media + "\"}", "session-1");
    // A '#' in the id is refused as well. So is an open from a page on port 9443, even with a
    // valid id.
    assertRefused(home, "{\"id\":\"session#1x\",\"url\":\"" + media + "\"}", "session-1");
    assertRefused("https://localhost:9443/", "{\"id\":\"session-2\",\"url\":\"" + media + "\"}", "session-1");
    // With a valid id, each URL differs from the trusted form in one way: scheme, port, user info
    // or path prefix. The error then goes out under the new id.
    for (String url : Arrays.asList("http://localhost:8443/media/clip.mp4", "https://localhost:9443/media/clip.mp4",
        "https://user@localhost:8443/media/clip.mp4", "https://localhost:8443/other/clip.mp4")) {
      assertRefused(home, "{\"id\":\"session-2\",\"url\":\"" + url + "\"}", "session-2");
    }
  }

  /**
   * Opens a fresh session-1 first. The asserts show that a refused open leaves neither that
   * session's stage nor its player behind.
   */
  private void assertRefused(String page, String json, String errorId) throws Exception {
    openClip("session-1", "");
    web.loadUrl(page);
    bridge.open(json);
    JSONObject error = lastEvent();
    assertEquals(json, errorId, error.getString("id"));
    assertEquals(json, "NATIVE_OPEN_FAILED", error.getString("error"));
    assertNull(json, stage());
    assertNull(json, exo());
    // Reloads the home page so the next case starts from the trusted origin.
    web.loadUrl(activity.getString(R.string.home_url));
  }

  @Test
  public void mediaRequestsCarryThePageCookieAndRefuseUntrustedRedirects() throws Exception {
    CookieManager.getInstance().setCookie("https://localhost:8443/", "sid=page");
    // A cookie for another host, which must not appear on media requests.
    CookieManager.getInstance().setCookie("https://elsewhere.test/", "other=1");
    openClip("session-1", "");
    await(e -> e.optInt("state") == 3);
    // The exact match shows that only the page origin's cookie went with the media request.
    assertEquals("sid=page", server.takeRequest().getHeader("Cookie"));
    List<String> paths = new CopyOnWriteArrayList<>();
    // From here on, every request is answered with a redirect to a path outside /media/.
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        paths.add(request.getPath() + " " + request.getHeader("Cookie"));
        return new MockResponse().setResponseCode(302).setHeader("Location", "/other/clip.mp4");
      }
    });
    bridge.open("{\"id\":\"session-2\",\"url\":\"https://localhost:8443/media/moved.mp4\"}");
    await(e -> e.optString("id").equals("session-2") && e.optString("event").equals("error"));
    // Each retry asks again, and no hop goes to the redirect's target outside the media paths.
    assertFalse(paths.isEmpty());
    // Every recorded request went to the original path with the page cookie, so none followed the
    // redirect to /other/clip.mp4.
    assertEquals(paths.size(), Collections.frequency(paths, "/media/moved.mp4 sid=page"));
  }

  @Test
  public void commandsDriveTheOpenSession() throws Exception {
    openClip("session-1", ",\"paused\":true");
    await(e -> e.optInt("state") == 3);
    command("session-1", "\"seek\",\"value\":1.5");
    await(e -> e.optDouble("position") == 1.5);
    command("session-1", "\"play\"");
    await(e -> e.optBoolean("playing"));
    // A command naming a session that is not open changes nothing.
    command("session-2", "\"pause\"");
    assertTrue(exo().getPlayWhenReady());
    command("session-1", "\"pause\"");
    assertFalse(exo().getPlayWhenReady());
    // Volume is clamped to 0..1: 3 becomes 1, and -1 becomes 0.
    command("session-1", "\"volume\",\"value\":3");
    assertEquals(1f, exo().getVolume(), 0f);
    command("session-1", "\"volume\",\"value\":-1");
    assertEquals(0f, exo().getVolume(), 0f);
    // The rect is in page units times the scale of 2: x 10 becomes 20, y 20 becomes 40, w 60
    // becomes 120, and h 40 becomes 80.
    command("session-1", "\"layout\",\"rect\":{\"x\":10,\"y\":20,\"w\":60,\"h\":40}");
    FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) stage().getLayoutParams();
    assertEquals(Arrays.asList(20, 40, 120, 80), Arrays.asList(frame.leftMargin, frame.topMargin, frame.width, frame.height));
    // The oversized width is held to the root's width, and a zero height becomes 1.
    command("session-1", "\"layout\",\"rect\":{\"x\":0,\"y\":0,\"w\":100000,\"h\":0}");
    frame = (FrameLayout.LayoutParams) stage().getLayoutParams();
    assertEquals(Arrays.asList(root.getWidth(), 1), Arrays.asList(frame.width, frame.height));
    command("session-1", "\"height\",\"value\":720");
    DefaultTrackSelector selector = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "player"), "selector");
    // A height cap of 720 pairs with a width cap of 1280, which is 720*16/9.
    assertEquals(720, selector.getParameters().maxVideoHeight);
    assertEquals(1280, selector.getParameters().maxVideoWidth);
    command("session-1", "\"close\"");
    assertNull(stage());
    assertNull(exo());
    // Closing restores the opaque background that MainActivity set.
    assertEquals(Color.rgb(8, 12, 18), shadowOf(web).getBackgroundColor());
  }

  private void command(String id, String action) {
    bridge.command("{\"id\":\"" + id + "\",\"action\":" + action + "}");
  }

  @Test
  public void liveIgnoresStartAndSeek() throws Exception {
    // A live clip asked to start at 1.5 s.
    openClip("session-1", ",\"live\":true,\"paused\":true,\"start\":1.5");
    await(e -> e.optInt("state") == 3);
    command("session-1", "\"seek\",\"value\":1.5");
    // 500 ms of looper time gives a seek the chance to show before the position is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(0, exo().getCurrentPosition());
  }

  @Test
  public void creditsScoreTheCurrentFrame() throws Exception {
    openClip("session-1", "");
    await(e -> e.optInt("state") == 3);
    // A dark frame with six short rows of light text, each three pixels high and six words wide.
    int[] pixels = new int[320 * 180];
    Arrays.fill(pixels, Color.BLACK);
    for (int line = 0; line < 6; line++) {
      for (int y = 40 + line * 15; y < 43 + line * 15; y++) {
        for (int word = 0; word < 6; word++) Arrays.fill(pixels, y * 320 + 50 + word * 40, y * 320 + 60 + word * 40, Color.WHITE);
      }
    }
    // The Frames shadow hands this bitmap to the stage's TextureView.
    Frames.frame = Bitmap.createBitmap(pixels, 320, 180, Bitmap.Config.ARGB_8888);
    command("session-1", "\"credits\",\"position\":12.5");
    JSONObject credits = lastEvent();
    assertEquals("credits", credits.getString("event"));
    assertEquals(12.5, credits.getDouble("position"), 0);
    assertTrue(credits.toString(), credits.getDouble("score") > 0.5);
    // A new bitmap has every pixel 0, with no light text, so the score is 0.
    Frames.frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
    command("session-1", "\"credits\",\"position\":13");
    assertEquals(0, lastEvent().getDouble("score"), 0);
  }
}
