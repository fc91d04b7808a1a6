package app.bellenix.mobile;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class NativePlaybackTest extends SiteTest {
  @Test
  public void opensMediaFromThePageOrigin() throws Exception {
    openClip("session-1", "");
    JSONObject metadata = await(e -> e.optString("event").equals("metadata"));
    assertEquals(64, metadata.getInt("width"));
    assertEquals(36, metadata.getInt("height"));
    await(e -> e.optString("event").equals("time") && e.optDouble("duration") == 2.0 && e.optBoolean("playing"));
    assertEquals("/media/clip.mp4", server.takeRequest().getPath());
  }
}
