package net.valrofen.util;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.logging.Level;

import net.ce.Log;
import net.valrofen.Client;
import net.valrofen.SPLUG;
import net.valrofen.SocialPlug;

public class SocialInitiator extends Thread
{
	public static boolean initFail = false;
	public static boolean connecting = false;
	
	public static SocialInitiator initiator;
	
	public void run() 
	{
		try 
		{
			String p = URLEncoder.encode(Client.instance.pass, "UTF-8");
			// Packs skin and model into one byte: skin*2 + model + 1. For example, skin 1 and
			// model 0 give 3. The hall connects before any game exists, so they come from the
			// character the login answered.
			byte c = (byte)(Client.instance.character.skin * 2 + (Client.instance.character.model + 1));
			String response = new GatewayRequest(true, "/token", Client.instance.user, p, c).getResToStr();
			// "ko" or "down" in any case is a failure. Any other reply is used as the token.
			if(response.equalsIgnoreCase("ko") || response.equalsIgnoreCase("down"))
				Log.log("Unable to connect to social server : response=" + response, Level.WARNING);
			else
			{
				Client.instance.socialPlug = new SocialPlug(InetAddress.getByName(SPLUG.SOCIAL_SERV), SPLUG.SOCIAL_SERV_PORT);
				Client.instance.socialPlug.authenticate(response);
				connecting = false;
				return;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.log("Unable to connect to social server : " + e.getMessage(), Level.WARNING);
		}
		// Reached on every failure path. connecting is reset only on success.
		initFail = true;
	}
	
	public static void connect()
	{
		initiator = new SocialInitiator();
		initiator.start();
		connecting = true;
	}
}
