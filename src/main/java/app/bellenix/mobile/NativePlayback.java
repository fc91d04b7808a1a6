/*
 * Plays page-selected video natively underneath a WebView and keeps the page informed of its
 * state. open() validates a JSON request from the page and builds an ExoPlayer that fetches over
 * an OkHttp client restricted to the page's own origin. The player renders into a TextureView
 * inside a black stage view. The page steers it through command(), and it reports back through
 * emit(), which calls window.BelleNixNativePlayer.receive by evaluateJavascript, on player events
 * and every 250 ms. layout() and fit() position the stage from page rectangles or fill the root in
 * picture window mode, and close() tears the session down.
 */
package app.bellenix.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

final class NativePlayback {
    private final Activity activity;
    private final WebView web;
    private final FrameLayout root;
    private final Trust trust;
    private final OkHttpClient client;
    /**
     * Main-looper handler that drives the periodic tick; close() clears all its pending posts,
     * which stops the loop.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private DefaultTrackSelector selector;
    private FrameLayout stage;
    private TextureView surface;
    /**
     * id tags every event and must match each command; origin is the page's scheme and authority
     * captured in open(), and safe() rejects everything while it is null.
     */
    private String id, origin;
    /**
     * Remembered so that leaving picture window mode can restore the page-supplied placement.
     */
    private JSONObject lastRect;
    private int videoWidth, videoHeight;
    /**
     * Long.MIN_VALUE marks the live base as not yet taken.
     */
    private long dropped, rendered, liveBase = Long.MIN_VALUE;
    private boolean live, fillWindow, pictureWindow;
    /**
     * Stays empty until the first video decoder reports its name.
     */
    private String decoder = "";
    /**
     * Run after each emit and after close, so an owner can refresh anything that depends on
     * playback state.
     */
    private Runnable windowListener;

    /**
     * Caller-supplied allow check, applied to both the hosting page URL and every media URI.
     */
    interface Trust { boolean allowed(Uri uri); }

    NativePlayback(Activity activity, WebView web, FrameLayout root, Trust trust) {
        this.activity = activity;
        this.web = web;
        this.root = root;
        this.trust = trust;
        // The network interceptor runs for each request the client sends, including each redirect
        // hop, so every hop is checked against safe() and gets the cookies the WebView holds for
        // that exact URL. With followSslRedirects(false), redirects that change between http and
        // https are not followed.
        this.client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(false)
            .addNetworkInterceptor(chain -> {
                Uri target = Uri.parse(chain.request().url().toString());
                // Throwing here fails that load instead of fetching from a URL outside the allowed
                // origin or path prefixes.
                if (!safe(target)) throw new IOException("Untrusted media redirect");
                String cookie = CookieManager.getInstance().getCookie(target.toString());
                // Any existing Cookie header is dropped first, so a hop never carries cookies
                // meant for a different URL.
                Request.Builder request = chain.request().newBuilder().removeHeader("Cookie");
                if (cookie != null) request.header("Cookie", cookie);
                return chain.proceed(request.build());
            })
            .build();
    }

    void setWindowListener(Runnable listener) { windowListener = listener; }

    /**
     * Unlike hasVideo(), this requires play-when-ready, so a paused session cannot float.
     */
    boolean canFloat() {
        return player != null && player.getPlayWhenReady() &&
            player.getPlaybackState() != Player.STATE_ENDED;
    }

    boolean hasVideo() {
        return player != null && player.getPlaybackState() != Player.STATE_ENDED;
    }

    void play() {
        if (player != null) player.play();
    }

    /**
     * Falls back to 16:9 until the player reports a size; for example, 1920x800 gives 2.4.
     */
    float videoRatio() {
        return videoWidth > 0 && videoHeight > 0
            ? (float) videoWidth / videoHeight : 16f / 9f;
    }

    /**
     * Returns an empty rectangle when there is no stage or it is not visible on screen.
     */
    Rect videoBounds() {
        Rect bounds = new Rect();
        if (stage != null) stage.getGlobalVisibleRect(bounds);
        return bounds;
    }

    void fillWindow(boolean fill) {
        fillWindow = fill;
        fit();
    }

    /**
     * Turning the mode off re-applies lastRect; if no rectangle was ever received, layout() leaves
     * the stage where it is.
     */
    void pictureWindow(boolean active) {
        pictureWindow = active;
        if (active) windowLayout();
        else layout(lastRect);
    }

    void windowLayout() {
        if (stage == null || !pictureWindow) return;
        stage.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Posted so that fit() reads the stage size after the new layout pass, not the stale one.
        stage.post(this::fit);
    }

    private boolean safe(Uri uri) {
        // All conditions must hold: https, no user info, same scheme and authority as the page,
        // accepted by Trust, and a path under one of four prefixes.
        return uri != null && origin != null && uri.getUserInfo() == null &&
            "https".equals(uri.getScheme()) &&
            origin.equals(uri.getScheme() + "://" + uri.getAuthority()) &&
            trust.allowed(uri) &&
            (uri.getPath().startsWith("/event-hls/") ||
             uri.getPath().startsWith("/delivery/") ||
             uri.getPath().startsWith("/media/") ||
             uri.getPath().startsWith("/stream/"));
    }

    void open(String json) {
        try {
            JSONObject item = new JSONObject(json);
            String nextId = item.getString("id");
            // The id must be 8 to 64 characters from letters, digits, underscore and hyphen. This
            // check runs before close(), so on failure the error event carries the previous
            // session's id and that session is then closed.
            if (!nextId.matches("[A-Za-z0-9_-]{8,64}") ||
                !trust.allowed(Uri.parse(web.getUrl()))) {
                throw new IOException();
            }
            // Tears down any previous session before the new id is set, so stale listeners and
            // timers cannot emit under the new id.
            close();
            id = nextId;
            Uri uri = Uri.parse(item.getString("url"));
            Uri page = Uri.parse(web.getUrl());
            // The origin comes from the current page, so media must live on the same scheme and
            // authority as the page.
            origin = page.getScheme() + "://" + page.getAuthority();
            if (!safe(uri)) throw new IOException();
            live = item.optBoolean("live");
            videoHeight = videoWidth = 0;
            dropped = rendered = 0;
            liveBase = Long.MIN_VALUE;
            stage = new FrameLayout(activity);
            stage.setBackgroundColor(Color.BLACK);
            stage.setClickable(false);
            stage.setFocusable(false);
            surface = new TextureView(activity);
            surface.setOpaque(true);
            stage.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Inserted at index 0 so the stage sits behind the root's other children, and the
            // transparent WebView below lets it show through.
            root.addView(stage, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            web.setBackgroundColor(Color.TRANSPARENT);
            selector = new DefaultTrackSelector(activity);
            // The width cap is derived at 16:9 with integer math; for example, 1080 gives 1920 and
            // the default 2160 gives 3840.
            int height = item.optInt("maxHeight", 2160);
            selector.setParameters(selector.buildUponParameters()
                .setMaxVideoSize(height * 16 / 9, height)
                .setPreferredAudioLanguage("es"));
            OkHttpDataSource.Factory upstream = new OkHttpDataSource.Factory(client)
                .setUserAgent("BelleNixNative/1.0 Media3/1.11.1");
            RenderersFactory renderers = new DefaultRenderersFactory(activity)
                .setEnableDecoderFallback(true);
            ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(activity, renderers)
                .setTrackSelector(selector);
            playerBuilder.setMediaSourceFactory(new DefaultMediaSourceFactory(activity)
                .setDataSourceFactory(upstream));
            // Arguments are minimum buffer, maximum buffer, buffer to start playback and buffer to
            // resume after a rebuffer, in ms. Live uses 24 s, 40 s, 2.5 s and 6 s.
            player = playerBuilder.setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(live ? 24_000 : 30_000, live ? 40_000 : 60_000,
                    live ? 2_500 : 1_500, live ? 6_000 : 3_500)
                .build()).build();
            player.setVideoTextureView(surface);
            player.setHandleAudioBecomingNoisy(true);
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) { emit("state", null); }
                @Override public void onIsPlayingChanged(boolean playing) { emit("state", null); }
                @Override public void onRenderedFirstFrame() { emit("frame", null); }
                @Override public void onVideoSizeChanged(VideoSize size) {
                    videoWidth = size.width;
                    videoHeight = size.height;
                    fit();
                    emit("metadata", null);
                }
                @Override public void onPlayerError(PlaybackException error) {
                    emit("error", error.getErrorCodeName());
                }
            });
            player.addAnalyticsListener(new AnalyticsListener() {
                @Override public void onDroppedVideoFrames(EventTime time, int count,
                                                           long elapsed) { dropped += count; }
                @Override public void onVideoDecoderInitialized(EventTime time, String name,
                                                                long init, long elapsed) {
                    decoder = name;
                }
            });
            MediaItem.Builder media = new MediaItem.Builder().setUri(uri);
            // Live playback targets 20 s behind the live edge, with speed pinned to 1x so the
            // player never speeds up or slows down to hold that offset.
            if (live) media.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(20000).setMinPlaybackSpeed(1f).setMaxPlaybackSpeed(1f).build());
            player.setMediaItem(media.build());
            // The start value is in seconds; 12.5 becomes 12500 ms, and negative values clamp to
            // 0. Live streams ignore it.
            if (!live) player.seekTo(Math.max(0, (long) (item.optDouble("start", 0) * 1000)));
            player.setPlayWhenReady(!item.optBoolean("paused"));
            player.prepare();
            // Runs after prepare() so the stage is placed even before the first frame arrives.
            layout(item.optJSONObject("rect"));
            timer.post(tick);
        } catch (Exception ignored) {
            emit("error", "NATIVE_OPEN_FAILED");
            close();
        }
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Stops rescheduling once the player is gone.
            if (player == null) return;
            emit("time", null);
            timer.postDelayed(this, 250);
        }
    };

    private void emit(String event, String error) {
        // Without a session id there is no page-side player to address, so nothing is sent.
        if (id == null) return;
        try {
            JSONObject value = new JSONObject();
            value.put("id", id);
            value.put("event", event);
            if (player != null) {
                long rawDuration = player.getDuration();
                long rawPosition = player.getCurrentPosition();
                long rawBuffered = player.getBufferedPosition();
                if (live && !player.getCurrentTimeline().isEmpty()) {
                    Timeline.Window window = new Timeline.Window();
                    player.getCurrentTimeline().getWindow(player.getCurrentMediaItemIndex(), window);
                    if (window.windowStartTimeMs != C.TIME_UNSET) {
                        // Live times are reported relative to the first absolute position seen.
                        long absolute = window.windowStartTimeMs + rawPosition;
                        // The base is taken once per session, since open() resets it to the
                        // sentinel. For example, window start 1,000,000 plus position 5,000 sets
                        // the base to 1,005,000. A later window start of 1,010,000 with position
                        // 3,000 reports 8.0 s.
                        if (liveBase == Long.MIN_VALUE) liveBase = absolute;
                        // Keeps the amount buffered ahead of the position, measured from the new
                        // relative position.
                        rawBuffered = (absolute - liveBase) + Math.max(0, rawBuffered - rawPosition);
                        rawPosition = absolute - liveBase;
                    }
                }
                // Milliseconds become seconds, and negative positions clamp to 0.
                value.put("position", Math.max(0, rawPosition) / 1000.0);
                // An unknown duration is reported as 0.
                value.put("duration", rawDuration == C.TIME_UNSET ? 0 : rawDuration / 1000.0);
                value.put("buffered", Math.max(0, rawBuffered) / 1000.0);
                value.put("paused", !player.getPlayWhenReady());
                value.put("state", player.getPlaybackState());
                value.put("playing", player.isPlaying());
                value.put("width", videoWidth);
                value.put("height", videoHeight);
                value.put("drop", dropped);
                value.put("decoder", decoder);
                // Counters are null while no video decoder is enabled; total adds rendered buffers
                // to dropped buffers.
                DecoderCounters counters = player.getVideoDecoderCounters();
                if (counters != null) {
                    counters.ensureUpdated();
                    rendered = counters.renderedOutputBufferCount;
                    value.put("total", rendered + counters.droppedBufferCount);
                }
            }
            if (error != null) value.put("error", error);
            // The guard makes the call do nothing when the page has not defined the receiver.
            web.evaluateJavascript(
                "window.BelleNixNativePlayer&&window.BelleNixNativePlayer.receive(" +
                value.toString() + ")", null);
        } catch (Exception ignored) {}
        // Runs even when building or sending the event failed.
        if (windowListener != null) windowListener.run();
    }

    void command(String json) {
        try {
            JSONObject command = new JSONObject(json);
            // Commands for any other id, or any command sent after close, are ignored.
            if (player == null || !command.optString("id").equals(id)) return;
            switch (command.optString("action")) {
                case "play": player.play(); break;
                case "pause": player.pause(); break;
                case "seek":
                    // Seeking is disabled for live streams; the value is in seconds and clamps to
                    // 0.
                    if (!live) player.seekTo(Math.max(0, (long) (command.optDouble("value") * 1000)));
                    break;
                case "volume":
                    // Volume is clamped to the 0 to 1 range.
                    player.setVolume((float) Math.max(0, Math.min(1, command.optDouble("value"))));
                    break;
                case "layout": layout(command.optJSONObject("rect")); break;
                case "height":
                    // Uses the same 16:9 width derivation as open(), defaulting to 2160.
                    int height = command.optInt("value", 2160);
                    selector.setParameters(selector.buildUponParameters()
                        .setMaxVideoSize(height * 16 / 9, height));
                    break;
                case "credits":
                    credits(command.optDouble("position"));
                    break;
                case "close": close(); break;
            }
        } catch (Exception ignored) {}
    }

    // Scores a downscaled frame for rolling credits: mostly dark with several short rows of light text.
    private void credits(double position) {
        if (surface == null || player == null || live) return;
        Bitmap frame = null;
        try {
            // Scaling to 320x180 gives 57,600 pixels, the divisor used for the ratios below.
            frame = surface.getBitmap(320, 180);
            if (frame == null) return;
            int[] pixels = new int[320 * 180];
            frame.getPixels(pixels, 0, 320, 0, 0, 320, 180);
            int dark = 0, white = 0, rows = 0;
            boolean[] active = new boolean[180];
            for (int y = 0; y < 180; y++) {
                int count = 0, segments = 0, current = 0, widest = 0;
                for (int x = 0; x < 320; x++) {
                    int pixel = pixels[y * 320 + x];
                    int red = pixel >> 16 & 255, green = pixel >> 8 & 255, blue = pixel & 255;
                    int max = Math.max(red, Math.max(green, blue));
                    int min = Math.min(red, Math.min(green, blue));
                    // Darkness is counted across the whole frame, while text pixels are bright and
                    // nearly gray, with every channel above 165 and a spread under 75.
                    if (max < 65) dark++;
                    boolean textPixel = min > 165 && max - min < 75;
                    if (textPixel) white++;
                    // Only the middle 84% of each row, x from 26 to 294, feeds the per-row text
                    // measures.
                    if (textPixel && x > 320 * .08 && x < 320 * .92) {
                        count++;
                        if (current == 0) segments++;
                        current++;
                        widest = Math.max(widest, current);
                    } else current = 0;
                }
                // A row counts as text when it has 5 to 207 text pixels, at least 3 separate runs
                // and no run of 52 pixels or more, which rejects wide bright bars.
                active[y] = count >= 5 && count < 320 * .65 && segments >= 3 && widest < 320 * .16;
            }
            double darkRatio = dark / 57600.0;
            double whiteRatio = white / 57600.0;
            double score = 0;
            // Requires at least 75% dark pixels and a white share between 0.2% and 18% of the
            // frame.
            if (darkRatio >= .75 && whiteRatio >= .002 && whiteRatio <= .18) {
                int start = -1, end = -1, run = 0;
                // Iterating to 180 inclusive closes a text band that reaches the bottom row.
                for (int y = 0; y <= 180; y++) {
                    if (y < 180 && active[y]) {
                        if (start < 0) start = y;
                        end = y; run++;
                    } else if (run > 0) {
                        // Only bands of at most 13 rows count as text lines; taller bright bands
                        // are skipped.
                        if (run <= 180 * .075) rows++;
                        run = 0;
                    }
                }
                // Needs at least 4 lines spread over at least 27 rows. For example, 5 lines at 90%
                // dark score 0.3 + 0.45 + 0.135 = 0.885.
                if (rows >= 4 && (end - start) >= 180 * .15) {
                    score = Math.min(1, rows * .06 + .45 + darkRatio * .15);
                }
            }
            // A score of 0 is still reported when any gate fails.
            JSONObject value = new JSONObject();
            value.put("id", id);
            value.put("event", "credits");
            value.put("score", score);
            value.put("position", position);
            web.evaluateJavascript(
                "window.BelleNixNativePlayer&&window.BelleNixNativePlayer.receive(" +
                value + ")", null);
        } catch (Exception ignored) {
        } finally {
            // Frees the bitmap on every path, including early returns and exceptions.
            if (frame != null) frame.recycle();
        }
    }

    void layout(JSONObject rect) {
        // A null rectangle keeps the previous one, so a later restore still has a target.
        if (rect != null) lastRect = rect;
        if (pictureWindow) {
            windowLayout();
            return;
        }
        if (stage == null || rect == null) return;
        // Page coordinates are scaled by the WebView scale; for example, x 10 at scale 2.5 becomes
        // 25 px.
        float scale = web.getScale();
        int x = (int) (rect.optDouble("x") * scale);
        int y = (int) (rect.optDouble("y") * scale);
        // Width and height are clamped to between 1 px and the root size.
        int width = Math.min(root.getWidth(), Math.max(1, (int) (rect.optDouble("w") * scale)));
        int height = Math.min(root.getHeight(), Math.max(1, (int) (rect.optDouble("h") * scale)));
        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(width, height);
        frame.leftMargin = x;
        frame.topMargin = y;
        stage.setLayoutParams(frame);
        stage.post(this::fit);
    }

    private void fit() {
        // Does nothing until both the stage and the video size are known.
        if (stage == null || videoWidth <= 0 || videoHeight <= 0) return;
        int width = stage.getWidth();
        int height = stage.getHeight();
        float video = (float) videoWidth / videoHeight;
        float area = (float) width / Math.max(1, height);
        boolean fillHorizontally = area > video;
        // By default the video is contained, with bars on one axis. With fillWindow outside
        // picture window mode it covers the stage instead. For example, a 1000x500 stage with 16:9
        // video gives 888x500 when contained and 1000x562 when covering, and centered gravity
        // trims the overflow evenly.
        if (fillHorizontally != (fillWindow && !pictureWindow)) width = (int) (height * video);
        else height = (int) (width / video);
        surface.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    void pause() { if (player != null) player.pause(); }

    /**
     * Safe to call repeatedly, since each step checks for or resets its own state.
     */
    void close() {
        timer.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
        if (stage != null) { root.removeView(stage); stage = null; surface = null; }
        // Restores an opaque WebView background once no video sits behind it.
        web.setBackgroundColor(Color.rgb(8, 12, 18));
        id = origin = null;
        lastRect = null;
        if (windowListener != null) windowListener.run();
    }

    /**
     * Connection cleanup runs on its own thread so that cancelling calls and closing pooled
     * sockets does not block the caller.
     */
    void destroy() {
        close();
        new Thread(() -> {
            client.dispatcher().cancelAll();
            client.connectionPool().evictAll();
        }, "BelleNixNetworkCleanup").start();
    }
}
