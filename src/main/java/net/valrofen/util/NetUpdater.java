/*
 * Runs on its own thread to bring the client's local assets up to date before login, reporting
 * progress through a LoadingUI and a step fraction that climbs from 0 to 1. The first pass reads
 * the stored update number from upt.dat, lets bundled Android or Steam assets raise it, and then
 * asks the gateway whether the client is current. Otherwise the answer lists assets, and each
 * later pass of the loop downloads one of them. A failure or an outdated client sets the login
 * spot to FATAL and still finishes with step at 1.
 */
package net.valrofen.util;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import net.ce.CE;
import net.ce.DEVICE;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Log;
import net.britenix.util.FileLineReader;
import net.britenix.util.FileUtil;
import net.valrofen.Client;
import net.valrofen.LoginSpot;
import net.valrofen.gui.LoadingUI;

public class NetUpdater extends Thread
{
	LoadingUI progress;
	
	String[] assets;
	/**
	 * Index of the next entry of assets to download, and also the numerator of step while
	 * downloading.
	 */
	int currentAsset  = 0;
	/**
	 * Update number announced by the server; it is written to upt.dat only after every asset has
	 * arrived.
	 */
	long uptDate;
	
	/**
	 * Local update number sent to the gateway; run resets it first, and the bundled installs can
	 * raise it.
	 */
	public static long lastUpt = 0;
	
	/**
	 * 0 means the check has not run yet, values between 0 and 1 mean assets are downloading, and 1
	 * ends the loop in run.
	 */
	public float step = 0.0f;
	
	public NetUpdater(LoadingUI progress)
	{
		this.progress = progress;
	}
	
	public final byte[] buf = new byte[1024];
	/**
	 * Pumps in into out through the shared buf and stops at the first read that returns 0 or less,
	 * then closes both streams and ignores close errors; because buf is shared, calls must not
	 * overlap.
	 */
	public void copy(InputStream in, OutputStream out) throws IOException
	{
		while (true) 
		{
			int len = in.read (buf);
            if (len <= 0) 
            	break;
            
            out.write(buf, 0, len);
		}
		
        try{in.close();}catch(Exception e){}
		try{out.close();}catch(Exception e){}
	}
	
	/**
	 * Creates toDirectory, then copies each handle by name into CE.getHome(); a failure on one
	 * file is printed and the remaining files still copy.
	 */
	public void copyDirectory(FileHandle[] childs, File toDirectory) throws IOException
	{
		toDirectory.mkdirs();
		for(int i = 0; i < childs.length; ++i)
		{
			progress.setFile(childs[i].name());
			try
			{
				copy(new BufferedInputStream(childs[i].read()), new BufferedOutputStream(new FileOutputStream(new File(CE.getHome() + File.separator + childs[i].name()))));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void run() 
	{
		InputStream is = null;
		try 
		{
			lastUpt = 0;
			while(step != 1.0f)
			{
				if(step == 0.0f)
				{
					progress.setMsg(I18N.getGUILabel("gui.msg.update"));
					
					try
					{
						// A missing or unreadable upt.dat leaves lastUpt at 0, and that 0 is what
						// the gateway is sent.
						if(CE.getAssetFileHandle("upt.dat").exists())
							lastUpt = Long.valueOf(CE.getAssetFileHandle("upt.dat").readString().trim());
					}catch(Exception e){};
					
					String res;
					if(GUI.isWR()) res = DEVICE.TV.toString();
					else if(!GUI.android) res = DEVICE.PC.toString();
					else res = DEVICE.MO.toString();
					
					// Both installs run before the request so that the number sent to the gateway
					// already includes any bundled assets they copied.
					installAndroid();
					installSteam(res);
					
					// The reply either begins with UP2DATE or OUTDATED, or has the form
					// number$asset:asset:...
					String response = new GatewayRequest((byte) 5, false, "/upt", "014"+res+lastUpt).getResToStr();

					System.out.println(response);
					
					if(response.startsWith("UP2DATE"))
					{
						progress.setMsg(I18N.getGUILabel("gui.msg.loading"));
						step = 1.0f;
						return;
					}
					else if(response.startsWith("OUTDATED"))
					{
						LoginSpot spot = (LoginSpot)Client.instance.spot();
						spot.popup(I18N.getGUILabel("gui.msg.outdated"));
						spot.uiState = LoginSpot.LoginState.FATAL;
						progress.setMsg(I18N.getGUILabel("gui.msg.loading"));
						step = 1.0f;
						return;
					}
					
					// For the reply 42$a.png:b.mr.png, uptDate becomes 42, assets becomes {a.png,
					// b.mr.png} and step becomes 0.1/2 = 0.05, which is nonzero, so the next pass
					// starts downloading.
					int idx = response.indexOf("$");
					uptDate = Long.parseLong(response.substring(0, idx));
					assets = response.substring(idx+1, response.length()).split(":");
					step = 0.1f / assets.length;
				}
				else
				{
					String assetFile = assets[currentAsset];
					// The .wr. or .mr. marker is dropped only from the local name, so b.mr.png is
					// fetched under that name and saved as b.png.
					String assetFileName = assetFile.replaceAll("\\.(wr|mr)\\.", ".");
					// Names come from the server reply, so a name that could write outside the
					// asset area aborts the whole update through the catch below.
					if(!isRelativeAssetPath(assetFileName))
						throw new IOException("Invalid asset file name: " + assetFile);
					progress.setFile(assetFile);
					GatewayRequest gr = new GatewayRequest((byte) 0, false, "/home/assets/" + assetFile);
					gr.getResToFile(assetFileName); 
					// With two assets, step goes to 0.5 and then 1.0; n/n in float is exactly 1.0,
					// so the last asset ends the loop.
					step = ++currentAsset / (float)assets.length;
					if(step == 1.0f)
					{
						LoginSpot spot = (LoginSpot)Client.instance.spot();
						// The stored number advances only when nothing has marked the login FATAL,
						// so otherwise the old number is sent again next time.
						if(spot.uiState != LoginSpot.LoginState.FATAL)
							createUptFile(uptDate);
					}
					System.gc();
				}
			}
		} 
		catch (Exception e) 
		{
			Log.log("Unable to update client", e, Level.WARNING);
			LoginSpot spot = (LoginSpot)Client.instance.spot();
			spot.uiState = LoginSpot.LoginState.FATAL;
			spot.popup(I18N.getGUILabel("errmsg.server.close"));
			step = 1.0f;
			progress.setMsg(I18N.getGUILabel("gui.msg.loading"));
			return;
		}
		finally
		{
			try{is.close();}catch(Exception e){}
		}
	}
	
	/**
	 * Runs only on PC with Steam present: when the upt.dat under the installDir property is newer
	 * than lastUpt, it copies that assets folder over CE.getHome() and records the bundled number
	 * locally.
	 */
	private void installSteam(String res) throws IOException
	{
		if(DEVICE.PC.toString().equals(res) && SteamHelper.isSteamAvailable())
		{
			String dir = System.getProperty("installDir");
			if(!dir.endsWith(File.separator)) dir = dir + File.separator;
			String uptf = dir + "upt.dat";
			dir = dir + "assets";
			String target = CE.getHome();

			File instDir = new File(dir);
			
			if(instDir.exists())
			{
			
				long bundleUpt = Long.valueOf(FileLineReader.readContent(uptf).trim());
			
				if(lastUpt < bundleUpt)
				{
					FileUtil.copyDirectory(instDir, new File(target));
					lastUpt = bundleUpt;
					createUptFile(lastUpt);
				}
			}
		}
	}
	
	/**
	 * When the bundled com/upt.dat is newer than lastUpt, copies the internal com entries and then
	 * the fe entries (fewr when GUI.isWR()) into CE.getHome(), and then rereads upt.dat to refresh
	 * lastUpt.
	 */
	private void installAndroid() throws IOException
	{
		if(GUI.android)
		{
			String com = "com";
			String dir;
			if(!GUI.isWR())
				dir = "fe";
			else
				dir = "fewr";
			
			FileHandle fhupt = Gdx.files.getFileHandle(com + File.separator + "upt.dat", Files.FileType.Internal);
			if(Long.valueOf(fhupt.readString().trim()) > lastUpt)
			{
				FileHandle coml = Gdx.files.getFileHandle(com, Files.FileType.Internal);
				FileHandle[] childs = coml.list();
				copyDirectory(childs, new File(CE.getHome()));
				
				FileHandle fhea = Gdx.files.getFileHandle(dir, Files.FileType.Internal);
				childs = fhea.list();
				copyDirectory(childs, new File(CE.getHome()));
				
				try {
					if(CE.getAssetFileHandle("upt.dat").exists())
						lastUpt = Long.valueOf(CE.getAssetFileHandle("upt.dat").readString().trim());
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
			}
			
		}
	}
	
	/**
	 * Rejects a leading slash or backslash, any colon, any absolute path and any .. segment when
	 * split on either slash; for example a/../b and C:x fail, while gfx/a.png passes.
	 */
	private static boolean isRelativeAssetPath(String name)
	{
		if(name.startsWith("/") || name.startsWith("\\") || name.indexOf(':') >= 0 || new File(name).isAbsolute())
			return false;
		for(String part : name.split("[/\\\\]"))
			if(part.equals(".."))
				return false;
		return true;
	}
	
	/**
	 * Overwrites upt.dat with d as decimal text, the form that run reads back.
	 */
	private void createUptFile(long d)
	{
		progress.setMsg(I18N.getGUILabel("gui.msg.loading"));
		CE.getAssetFileHandle("upt.dat").writeString(String.valueOf(d), false);
	}

}
