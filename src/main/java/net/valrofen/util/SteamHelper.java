package net.valrofen.util;

/**
 * Steam is absent from this build: it reports no Steam, so every caller takes its path without
 * Steam.
 */
public class SteamHelper {

	public static boolean isSteamAvailable() {
		return false;
	}

	public static void requestSteamID() {}

	/**
	 * Null while Steam has reported no ID, which is always here.
	 */
	public static String getSteamID() {
		return null;
	}

	public static void overlayBrowser(String uri) {}
}
