package app.bellenix.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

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
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
  }

  private String played(int... outputs) {
    AudioDeviceInfo[] devices = new AudioDeviceInfo[outputs.length];
    for (int i = 0; i < outputs.length; i++) devices[i] = AudioDeviceInfoBuilder.newBuilder().setType(outputs[i]).build();
    shadowOf(audio).setOutputDevices(Arrays.asList(devices));
    LaunchSound sound = new LaunchSound(context);
    sound.play();
    shadowOf(Looper.getMainLooper()).idle();
    return sound.diagnostics();
  }

  @Test
  public void playsThePackagedAssetForTheOutputsPresent() {
    String speaker = played(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    assertTrue(speaker, speaker.contains("state=playing") && speaker.contains("profile=phone_speaker"));
    String headset = played(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET);
    assertTrue(headset, headset.contains("state=playing") && headset.contains("profile=full_range"));
  }
}
