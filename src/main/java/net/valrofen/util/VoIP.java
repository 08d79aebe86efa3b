/*
 * Holds one shared voice chat engine that either records a fixed clip on a worker thread and sends
 * it through the social connection, or plays back a received clip, one task at a time as tracked
 * by state.
 */
package net.valrofen.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.audio.AudioRecorder;

import net.valrofen.Client;
import net.valrofen.SocialNetEventCtrller;

public class VoIP 
{	
	public enum STATE
	{
		WAITING, RECORDING, PLAYING;
	}
	
	@SuppressWarnings("deprecation")
	public class Player extends Thread
	{
		/**
		 * Stays null if uncompression fails, and run then only returns state to WAITING.
		 */
		short[] playData;
		
		public Player(byte[] edata)
		{
			try
			{
				playData = CompressionUtils.uncompress(edata);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		public void run()
		{
			if(playData != null)
				player.writeSamples(playData, 0, playData.length);
			state = STATE.WAITING;
		}
	}
	
	private class Recorder extends Thread
	{

		public Recorder(long start) {
		}
		
		@Override
		public void run()
		{
			// A fresh recorder is made each time, and read blocks until data is full: 8000*4 =
			// 32000 mono samples at 8000 per second, about four seconds of audio.
			recorder = Gdx.audio.newAudioRecorder(samples, true);
			recorder.read(data, 0, data.length);
			Client.instance.socialPlug.voip(data);
			recorder.dispose();
			state = STATE.WAITING;
		}
		
	}
	
	private final static int samples = 8000;
	public static final VoIP instance = new VoIP();
	
	public boolean available = false;
	
	/**
	 * Marked volatile because Player and Recorder set it back to WAITING from their own threads
	 * while update reads it.
	 */
	public volatile STATE state = STATE.WAITING;
	
	boolean mono = true;

	AudioRecorder recorder;
	short[] data = new short[samples*4];
	
	public AudioDevice player;
	
	private Recorder recorderT;
	
	/**
	 * Opening both devices tests for support; the recorder is released at once, and any failure
	 * leaves available false.
	 */
	public VoIP()
	{
		try
		{
			player = Gdx.audio.newAudioDevice(samples, mono);
			recorder = Gdx.audio.newAudioRecorder(samples, mono);
			recorder.dispose();
			available = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			available = false;
		}
	}
	
	/**
	 * Recording wins over playback, and nothing starts unless state is WAITING; the method returns
	 * true only when a recording began.
	 */
	public boolean update(long now, boolean speaking, SocialNetEventCtrller.EventQ voiceMsgQ)
	{
		boolean started = false;
		if(speaking && state == STATE.WAITING)
		{
			state = STATE.RECORDING;
			recorderT = new Recorder(now);
			recorderT.start();
			started = true;
		}
		else if(state == STATE.WAITING && voiceMsgQ.size() > 0)
		{
			state = STATE.PLAYING;
			voiceMsgQ.process(now);
		}
		
		return started;
	}

}
