/*
 * Plays one looping MP3 track handed over as bytes, through a single static MediaPlayer. init must
 * run first to set the context whose cache directory holds the temp file. createMp3FromMemory
 * writes the bytes and sets the data source, then playMp3 prepares and starts playback. pause and
 * resume keep a paused flag and an offset, so a track started while paused is paused right away.
 */
package com.calranor.redlynx.trialsgo;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CustomMediaPlayer 
{
	private static MediaPlayer m_mediaPlayer = null;
	private static File m_tempMp3File;
	private static boolean m_isplayerPaused = false;
	/**
	 * Position in milliseconds captured on pause and restored by resume.
	 */
	private static int  m_playbackOffset;
	private static Context m_appContext = null;
	
	public CustomMediaPlayer(){}
	
	public static void playMp3()
	{
		try 
		{
			if (m_mediaPlayer != null)
			{
				// Prepares synchronously; it expects a data source from createMp3FromMemory.
				m_mediaPlayer.prepare();
				m_mediaPlayer.start();
				// Starting and then pausing keeps the player prepared, so resume can seek and
				// start.
				if (m_isplayerPaused)
				{
					m_mediaPlayer.pause();
				}
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public static void createMp3FromMemory(byte[] data)
	{
		try 
		{
			// The bytes go to a temp file so the player can read them through a file descriptor. Each
			// track replaces the last one's file, so none is left behind when the process is killed.
			m_tempMp3File = new File(m_appContext.getCacheDir(), "temp.mp3");
			m_tempMp3File.delete();
			m_tempMp3File.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(m_tempMp3File);
			fos.write(data);
			fos.close();
			
			FileInputStream fis = new FileInputStream(m_tempMp3File);
			
			if (m_mediaPlayer == null)
				m_mediaPlayer = new MediaPlayer();
			// Reset returns the player to idle, which setDataSource requires even when a track was
			// loaded before.
			m_mediaPlayer.reset();
			
			m_mediaPlayer.setDataSource(fis.getFD());
			// The stream is closed only after the player has taken its descriptor.
			fis.close();
			m_mediaPlayer.setLooping(true);
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public static void init(Context context)
	{
		m_mediaPlayer = new MediaPlayer();
		m_appContext = context;
	}
	
	public static void close()
	{
		if(m_mediaPlayer != null)
		{
			m_mediaPlayer.stop();
			m_mediaPlayer.release();
			// After close, the other calls do nothing until createMp3FromMemory creates a new
			// player.
			m_mediaPlayer = null;
		}
	}
	
	public static void pause()
	{
		if (m_mediaPlayer != null)
		{
			m_mediaPlayer.pause();
			m_playbackOffset = m_mediaPlayer.getCurrentPosition();
		}
		
		m_isplayerPaused = true;
	}
	
	public static void resume()
	{
		if (m_mediaPlayer != null)
		{
			m_mediaPlayer.seekTo(m_playbackOffset);
			m_mediaPlayer.start();
		}
		
		m_isplayerPaused = false;
	}
	
	public static void setVolume(float volume)
	{
		if (m_mediaPlayer != null)
			m_mediaPlayer.setVolume(volume, volume);
	}
}
