/*
 * Plays one MIDI resource at a time as background music. play closes any earlier player, then
 * creates, realizes and prefetches a new one and applies the volume. resume starts it looping
 * forever only when volume is positive and the player is prefetched; otherwise it stops the
 * player.
 */
package src;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 负责背景音乐的播放
 * 1、播放
 * 2、设定音量
 */
public final class MidiPlayer 
{
	public int volume;//音量.

	//播放器.
	Player player = null;
	//控制音量.
	private VolumeControl volumeControl = null;
	
	//设定音量.
	public final void applyVolume() 
	{
		if (player != null) 
		{
			volumeControl = (VolumeControl)player.getControl("VolumeControl");
			// volume is scaled by 25, so a volume of 4 gives level 100, the top of the
			// VolumeControl range.
			volumeControl.setLevel(volume * 25);
		}
	}
	
	public final void play(String path)
	{
		// Closing first frees the earlier player; if creation fails afterwards, player stays null
		// and the exception is only printed.
		stop();
		try
		{
			 player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			 // 0: 已关闭
			 if (player != null && player.getState() != 0) 
			 {
					player.realize();
					player.prefetch();
			 }
			 applyVolume();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void resume()
	{
		// 音量为0时不播放
		if (volume <= 0) 
		{
			stop();
		} 
		else 
		{
			try
			{
				// 300: 已预取
				if (player != null && player.getState() == 300)
				{
					player.setLoopCount(-1);
					// - 1的意思是循环无限次
					player.start();// 播放
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public final void stop()
	{
		if (player != null)
		{
			player.close();
			// Clearing the field makes later applyVolume and resume calls skip the closed player.
			player = null;
		}
	}
}
