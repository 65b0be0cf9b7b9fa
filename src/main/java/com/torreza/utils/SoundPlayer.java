/*
 * Plays a short feedback sound through one static SoundPool. loadSound creates the pool once, with
 * a single stream, and starts loading the raw slide_feedback clip; the load-complete listener sets
 * loaded only on status 0. Both play methods do nothing until then and play at a volume scaled to
 * the ringer volume.
 */
package com.torreza.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.torreza.AppApplication;
import com.torreza.R;

public class SoundPlayer {
  private static SoundPool soundPool;
  private static int soundId;
  /**
   * False until loading finishes successfully; a failed load keeps playback off.
   */
  private static boolean loaded;
  private static AudioManager audioManager;

  public static void loadSound() {
    if (soundPool == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        final SoundPool.Builder builder = new SoundPool.Builder();
        // With one stream, a new play has to share that single stream with any sound still
        // playing.
        builder.setMaxStreams(1);
        AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
        attributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        builder.setAudioAttributes(attributesBuilder.build());
        soundPool = builder.build();
      } else {
        // Before LOLLIPOP the legacy constructor is used, on the notification stream instead of
        // the music stream.
        soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 5);
      }
      soundId = soundPool.load(AppApplication.ActivityTracker.getContext(), R.raw.slide_feedback, 1);

      soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
          loaded = status == 0;
        }
      });
    }
  }

  public static SoundPool getSoundPool() {
    if (soundPool == null) {
      loadSound();
    }
    return soundPool;
  }

  public static void playFeedback() {
    if (!loaded) return;
    if (audioManager == null) {
      audioManager = (AudioManager) AppApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }
    int ring = audioManager.getStreamVolume(AudioManager.STREAM_RING);
    int ringMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    // Volume is the ring stream's level as a fraction, for example ring 5 of max 7 gives about
    // 0.71; a silenced ringer gives 0 and the sound is inaudible.
    float volume = ring / (float) ringMax;
    SoundPool soundPool = getSoundPool();
    // Priority 0, no loop, normal playback rate 1.
    soundPool.play(soundId, volume, volume, 0, 0, 1);
  }

  public static void playFeedbackNow() {
    if (!loaded) return;
    if (audioManager == null) {
      audioManager = (AudioManager) AppApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }
    int ring = audioManager.getStreamVolume(AudioManager.STREAM_RING);
    int ringMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    float volume = ring / (float) ringMax;
    SoundPool soundPool = getSoundPool();
    soundPool.play(soundId, volume, volume, 0, 0, 1);
  }
}
