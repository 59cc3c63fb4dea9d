/*
 * Static entry point for sound requests: speakTtsPhrase sends a phrase string and setMutingMode a
 * muting flag, each reporting back with an int id and an ApiError through the SoundListener method
 * of matching name.
 */
package de.velravik.android.mti;

import androidx.annotation.Keep;

import java.util.concurrent.CopyOnWriteArraySet;

@Keep
@SuppressWarnings({"unused", "WeakerAccess"})
public final class Sound
{
	private static CopyOnWriteArraySet<SoundListener> soundListeners = new CopyOnWriteArraySet<>();
	private static native void initSoundCallbacks();

	public static void addListener(SoundListener listener)
	{
		soundListeners.add(listener);
		// Re-runs native callback setup on each add, duplicates included.
		initSoundCallbacks();
	}

	public static void removeListener(SoundListener listener)
	{
		soundListeners.remove(listener);
	}

	public static void removeAllListeners()
	{
		soundListeners.clear();
	}


	public static native int speakTtsPhrase(final String ttsPhrase);
	public static native int setMutingMode(final boolean muting);
}
