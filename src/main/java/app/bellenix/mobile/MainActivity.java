/*
 * The launcher activity. It shows the site at home_url full screen in a WebView whose page reaches
 * native playback through the BelleNixNative bridge, plays the launch sound at start, and hands
 * the activity's lifecycle and picture-in-picture changes to MobilePlaybackWindow, NativePlayback
 * and LaunchSound.
 */
package app.bellenix.mobile;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public final class MainActivity extends Activity {
  private WebView web;
  private NativePlayback player;
  private MobilePlaybackWindow window;
  private LaunchSound sound;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout root = new FrameLayout(this);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    // A plain client keeps the site's own links inside the WebView.
    web.setWebViewClient(new WebViewClient());
    // The same opaque background that NativePlayback.close() restores.
    web.setBackgroundColor(Color.rgb(8, 12, 18));
    root.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    Uri home = Uri.parse(getString(R.string.home_url));
    // Pages and media are trusted only over https on the home_url's own authority.
    player = new NativePlayback(this, web, root,
        uri -> "https".equals(uri.getScheme()) && home.getAuthority().equals(uri.getAuthority()));
    window = new MobilePlaybackWindow(this, web, root, player);
    sound = new LaunchSound(this);
    sound.whenReady(() -> Log.i("BelleNix", "launch sound " + sound.diagnostics()));
    sound.play();
    web.addJavascriptInterface(new Bridge(), "BelleNixNative");
    web.loadUrl(home.toString());
  }

  /**
   * The page's calls arrive on a WebView thread, so each one is handed to the UI thread.
   */
  public final class Bridge {
    @JavascriptInterface public void open(String json) { runOnUiThread(() -> player.open(json)); }
    @JavascriptInterface public void command(String json) { runOnUiThread(() -> player.command(json)); }
    @JavascriptInterface public void mode(String value) { runOnUiThread(() -> window.mode(value)); }
    @JavascriptInterface public void imageFit(boolean portrait) { runOnUiThread(() -> window.imageFit(portrait)); }
  }

  @Override
  protected void onStart() {
    super.onStart();
    window.start();
    web.onResume();
  }

  @Override
  protected void onStop() {
    window.stop();
    sound.stop();
    super.onStop();
  }

  @Override
  public void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration newConfig) {
    super.onPictureInPictureModeChanged(inPictureInPicture, newConfig);
    window.changed(inPictureInPicture);
  }

  @Override
  protected void onDestroy() {
    window.close();
    player.destroy();
    sound.close();
    web.destroy();
    super.onDestroy();
  }
}
