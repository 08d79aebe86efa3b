package net.ce;

/**
 * What the client reads of the game it plays in: the map (i18nMap, which also names its labels
 * "game.map.<id>") and the game type (i18nType, labels "msg.zone.<type>"; 3 is the team arena).
 */
public class GameInfo {

	public final byte i18nMap;
	public final byte i18nType;

	/**
	 * Only the map and the type are kept: nothing reads the game id or the last two values.
	 */
	public GameInfo(byte gameId, byte i18nMap, byte i18nType, byte b4, byte b5) {
		this.i18nMap = i18nMap;
		this.i18nType = i18nType;
	}
}
