/*
 * Reads and sets the music-stream volume through AudioManager, and restores it from the saved
 * "volume" preference.
 */
package com.common.dev.screensaver;

import android.content.Context;
import android.media.AudioManager;

import com.common.dev.prefs.Prefs;

public class VolumeHelper {

	/**
	 * 获取媒体音量
	 * 
	 * @return
	 */
	public static int getMusicVolume(Context context) {
		return ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * 恢复音量
	 */
	public static void restoreVolume(Context context) {
		// Acts only when the stream is at 0 or below and the saved value is positive. For example,
		// current 0 and saved 7 sets the volume to 7.
		if (getMusicVolume(context) <= 0 && Prefs.getInt("volume") > 0)
			setMusicVolume(context, Prefs.getInt("volume"));
	}

	/**
	 * 设置音量
	 */
	public static void setMusicVolume(Context context, int vol) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_MUSIC, vol,
						AudioManager.FLAG_PLAY_SOUND);
	}
}
