/*
 * Holds shared connection settings as static fields: fixed path and size constants, plus server
 * hosts and ports that initPlug overwrites, which also points the asset host at the social host.
 */
package net.valrofen;

public class SPLUG{		
	public static final String VERSION="014", CSTE_UP2DATE="UP2DATE", OUTDATED="OUTDATED", TOKEN="/token", ASSET="/home/assets", UPT="/upt", SHOP="/shop";

	public static final int GAME_MSG_SIZE=20480, SOCIAL_MSG_SIZE=200000;			
	
	public static String ASSET_SERV="valrofen.net", SOCIAL_SERV="valrofen.net";
	public static int SOCIAL_SERV_PORT=9090, GAME_SERV_PORT=6969;

	public static String GAME_SERV="valrofen.fr";

	public static void initPlug(String SOCIALSRV, int SOCIALPORT, String GAMESRV, int GAMEPORT){
		GAME_SERV=GAMESRV;
		GAME_SERV_PORT=GAMEPORT;
		SOCIAL_SERV=SOCIALSRV;
		SOCIAL_SERV_PORT=SOCIALPORT;	
		ASSET_SERV=SOCIALSRV;
	}
}
