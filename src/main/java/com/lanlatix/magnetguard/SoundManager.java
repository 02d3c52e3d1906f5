/*
 * Wraps a SoundPool so callers can play sounds by their own small integer index. initSounds must
 * run first, because it creates the pool, the index map and the audio service that every other
 * method uses. Each play method passes the music stream's current volume as both the left and the
 * right volume.
 */
package com.lanlatix.magnetguard;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager
{
	private SoundPool  mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	private AudioManager  mAudioManager;
	private Context  mContext;

	public void initSounds(Context theContext)
	{
		mContext = theContext;
		// Allows up to four sounds playing at once on the music stream.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public void addSound(int Index,int SoundID)
	{
		// Maps the caller's index to the sample ID that SoundPool returns; adding an index again
		// replaces the earlier ID.
		mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
	}

	public void playSound(int index)
	{
		float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// An index that was never added gives null, which fails when it is unboxed.
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
	}

	public void playSoundRnd(int index)
	{
		float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Picks a random playback rate from 1.0 up to 1.3.
		float speed = (float)(1 + Math.random() *.3);
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, speed);
	}
	public void playLoopedSound(int index)
	{
		float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A loop count of -1 repeats until the stream is stopped.
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
	}
	public void release()
	{
		mSoundPool.release();
	}
}
