/*
 * Starts the desktop client with the LWJGL backend. It sets up the temp directory and a Steam
 * check, then reads optional command-line flags. It picks a window size from the arguments, the
 * screen or the fullscreen setting, then opens the `Client` with fixed rendering settings.
 */
package net.valrofen;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import net.ce.GUI;
import net.ce.Log;
import net.ce.Map;
import net.britenix.floods.FloodsException;
import net.valrofen.util.Conf;
import net.valrofen.util.SteamHelper;

public class Desktop {
	 public static void main (String[] arg) throws IOException, FloodsException {
		 // The temp directory is redirected under the user's home before any backend code runs.
		 System.setProperty("java.io.tmpdir",System.getProperty("user.home") + File.separator + "valrofen" + File.separator + "native" );
		 SteamHelper.isSteamAvailable(); 
	 	 LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
	     cfg.title = "Valrofen";
	     // A third argument is read as a mode flag. With three arguments, the size still comes
	     // from the screen, because explicit sizes are parsed only when there are exactly two.
	     if (arg.length>2 && arg[2].equalsIgnoreCase("test"))
	        Map.bridgeMode = true;
         if (arg.length>2 && arg[2].equalsIgnoreCase("debug"))
                Client.debug = true; 
	     int w ; 
	     int h ;
	     if (arg.length == 2){
	    	 w = Integer.parseInt(arg[0]) ;
	    	 h = Integer.parseInt(arg[1]) ;
	    	 
	     } else {
		     Toolkit toolkit = Toolkit.getDefaultToolkit();
		     Dimension dim = toolkit.getScreenSize();
	    	 // Defaults to a 4:3 window at 90% of the screen height: a 1080 screen gives 972 by
	    	 // 1296.
	    	 h = (int) (dim.height * 0.9f);
	    	 w = 4*h/3 ;
	     }
	     cfg.fullscreen = false ;
	     if (!GUI.android && Conf.isFullScreen()) {
	    	 cfg.fullscreen = true;
	    	 cfg.vSyncEnabled = true;
		     GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		     GraphicsDevice [] gs = ge.getScreenDevices();
		     // Fullscreen takes the first display's current mode, overriding any size chosen
		     // above.
		     w = gs[0].getDisplayMode().getWidth();
		     h = gs[0].getDisplayMode().getHeight();
	     }
		 Log.log("Starting client", Level.INFO);  
	     cfg.resizable = false;
	     cfg.width = w;
	     cfg.height = h;
	     cfg.samples = 2;
	     cfg.depth = 16 ;
	     cfg.stencil = 8;
	     new LwjglApplication(new Client(cfg.width, cfg.height), cfg);
		}
	
}
