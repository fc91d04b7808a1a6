/*
 * Checks LaunchSound through its diagnostics string after play(). Each case sets the music volume,
 * the next audio-focus response, the media player's preparation delay and the output devices, then
 * runs the main looper for 400 ms. A speaker alone gives profile phone_speaker, and a wired
 * headset beside it gives full_range. Volume 0 gives muted, a refused focus request gives
 * focus_unavailable, and a slow preparation gives late.
 */
package app.bellenix.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LaunchSoundTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final AudioManager audio = context.getSystemService(AudioManager.class);

  @Before
  public void setUp() {
    // Every fake source reports a 600 ms duration and prepares at once, so play() can reach the
    // playing state within the idle window.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
    // A nonzero volume keeps the muted path off until a case lowers it.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
  }

  private String played(int... outputs) {
    AudioDeviceInfo[] devices = new AudioDeviceInfo[outputs.length];
    // Builds one device per requested type. With no arguments the output list is empty.
    for (int i = 0; i < outputs.length; i++) devices[i] = AudioDeviceInfoBuilder.newBuilder().setType(outputs[i]).build();
    shadowOf(audio).setOutputDevices(Arrays.asList(devices));
    LaunchSound sound = new LaunchSound(context);
    sound.play();
    // 400 ms of main-looper time is long enough for the zero-delay preparation but shorter than
    // the 1000 ms preparation in the late case.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    return sound.diagnostics();
  }

  @Test
  public void playsThePackagedAssetForTheOutputsPresent() {
    String speaker = played(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    assertTrue(speaker, speaker.contains("state=playing") && speaker.contains("profile=phone_speaker"));
    String headset = played(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET);
    assertTrue(headset, headset.contains("state=playing") && headset.contains("profile=full_range"));
  }

  @Test
  public void endsMutedRefusedOrLateWithoutPlaying() {
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    String muted = played();
    assertTrue(muted, muted.contains("played=false") && muted.contains("state=muted"));
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    String refused = played();
    assertTrue(refused, refused.contains("played=false") && refused.contains("state=focus_unavailable"));
    // Focus is granted again so the last case fails only on timing.
    shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    // Preparation that outlasts the grace window after play() drops the request.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 1000));
    String late = played();
    assertTrue(late, late.contains("played=false") && late.contains("state=late"));
  }
}
