/*
 * Sends a GET request to the asset server and returns the body as a string or writes it to an
 * asset file. The constructor builds the URL once in sb, which is later cleared and reused to hold
 * the response text. execute loops until one attempt succeeds, counting failures in retry and
 * sleeping four seconds between attempts. A plain connection that times out while
 * NetUpdater.lastUpt is 0 puts the login screen into its fatal state and is rethrown without
 * retrying. TLS connections only accept host names that match fixed prefixes and also pass the
 * default verifier.
 */
package net.valrofen.util;

import com.badlogic.gdx.files.FileHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import net.ce.CE;
import net.ce.I18N;
import net.ce.Log;
import net.valrofen.Client;
import net.valrofen.LoginSpot;
import net.valrofen.SPLUG;

public class GatewayRequest {

  private FileHandle file;

  /**
   * Failure counter for execute: once it reaches 10 the request gives up, so a start of 10 allows
   * no second attempt and a start of 0 allows ten.
   */
  byte retry = 0;

  /**
   * Holds the URL while it is built, then the response text.
   */
  private final StringBuilder sb = new StringBuilder();

  private URL url;

  private boolean ssl;

  public GatewayRequest(boolean ssl, String handlerPath, Object... params) throws IOException {
    this.retry = 10;
    this.ssl = ssl;
    String protocole = ssl ? "https://" : "http://";
    sb.append(protocole).append(SPLUG.ASSET_SERV).append(handlerPath).append("?");
    for (Object param : params) {
      // Each parameter is followed by "_&" and the final two characters are removed, so params 5
      // and "a" give "?5_&a"; without params the URL ends in "?".
      sb.append(param).append("_&");
    }
    if (params.length > 0) {
      sb.delete(sb.length() - 2, sb.length());
    }
    this.url = new URL(sb.toString());
  }

  public GatewayRequest(byte retry, boolean ssl, String handlerPath, Object... params) throws IOException {
    this(ssl, handlerPath, params);
    this.retry = retry;
  }

  /**
   * Streams the body in 1 KB chunks into the asset file chosen by getResToFile; the first write
   * replaces any old content and later writes append.
   */
  private void readResponseAsFile(URLConnection con) throws IOException {
    byte[] buffer = new byte[1024];
    InputStream content = con.getInputStream();
    boolean append = false;

    try {
      while (true) {
        int read = content.read(buffer);
        if (read == -1) {
          break;
        }
        file.writeBytes(buffer, 0, read, append);
        if (!append && append) {
          append = false;
        } else {
          append = true;
        }
      }
    } finally {
      content.close();
    }
  }

  private void readResponseAsString(URLConnection con) throws IOException {
    byte[] buffer = new byte[1024];
    InputStream content = con.getInputStream();
    // Clears sb, which still holds the URL or an earlier response, before collecting this body.
    sb.delete(0, sb.length());
    try {
      while (true) {
        int read = content.read(buffer);
        if (read == -1) {
          break;
        }
        // Each chunk is decoded on its own with the default charset.
        sb.append(new String(buffer, 0, read));
      }
    } finally {
      content.close();
    }
  }


  private SSLSocketFactory getSocketFactory() {
    SSLSocketFactory socketFactory = null;
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      // Null arguments leave key managers, trust managers and the random source to the platform
      // defaults.
      context.init(null, null, null);
      socketFactory = context.getSocketFactory();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return socketFactory;
  }

  /**
   * Must be called before execute uses the file field; the returned text is discarded here.
   */
  public void getResToFile(String file) throws IOException {
    this.file = CE.getAssetFileHandle(file);
    execute(true);
  }

  public String getResToStr() throws IOException {
    return execute(false);
  }

  /**
   * Returns sb, which after a file download still holds the URL text rather than a body.
   */
  private String execute(boolean toFile) throws IOException {
    Log.log("Sending request to gateway : " + url, Level.INFO);
    while (true) {
      try {
        if (ssl) {
          HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
          con.setSSLSocketFactory(getSocketFactory());
          con.setHostnameVerifier(new ValrofenWebHostnameVerifier());
          con.setDoOutput(true);
          con.setDoInput(true);
          con.setRequestMethod("GET");
          con.connect();
          OutputStream os = con.getOutputStream();
          os.write(new byte[0]);
          // This branch always reads the body as a string, whatever toFile says.
          readResponseAsString(con);
          con.disconnect();
        } else {
          URLConnection conn = url.openConnection();
          // Only the connect step is limited to 8 seconds here; the read has no timeout set.
          conn.setConnectTimeout(8000);
          try {
            conn.connect();
          } catch (SocketTimeoutException ste) {
            // With lastUpt not 0 the timeout is swallowed and the code goes on to read from the
            // connection.
            if (NetUpdater.lastUpt == 0) {
              LoginSpot ls = (LoginSpot) Client.instance.spot();
              ls.uiState = LoginSpot.LoginState.FATAL;
              ls.popup(I18N.getGUILabel("errmsg.server.close"));
              throw ste;
            }
          }
          if (toFile) {
            readResponseAsFile(conn);
          } else {
            readResponseAsString(conn);
          }
        }
        break;
      } catch (Exception e) {
        // This timeout was already reported to the login screen, so it leaves at once instead of
        // counting as a failure.
        if (e instanceof SocketTimeoutException && !ssl && NetUpdater.lastUpt == 0) {
          throw (SocketTimeoutException) e;
        }
        retry++;
        if (retry >= 10) {
          throw new IOException("Unable to perform request");
        }
        Log.log("Retry...", e, Level.WARNING);
        try {
          // An interrupt only shortens the pause; the loop then retries.
          Thread.sleep(4000);
        } catch (InterruptedException e1) {
        }
      }
    }
    return sb.toString();
  }

  private class ValrofenWebHostnameVerifier implements HostnameVerifier {


    public boolean verify(String arg0, SSLSession arg1) {
      // Both the prefix test and the default verifier must accept the host.
      return (arg0.startsWith("gamehost.") || arg0.startsWith("www.gamehost."))
          && HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
    }

  }

}
