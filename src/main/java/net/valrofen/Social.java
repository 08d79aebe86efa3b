package net.valrofen;

import net.ce.gfx.GTexture;

/**
 * The client's link to the social server (Client.socialPlug): messages, contacts, avatars and
 * voice clips.
 */
public interface Social {

	public void authenticate(String token);

	public void disco();

	/**
	 * Handles what the server sent since the last frame; called every frame by the game.
	 */
	public void processEvents(GameSpot game, long now);

	/**
	 * Never null: until the user's avatar has arrived this is the default avatar, and the
	 * Socialized holders get the real one through update.
	 */
	public GTexture getAvatar(String user);

	/**
	 * The answer goes to RecipientGrid.setAccounts.
	 */
	public void getConnectedAccounts();

	public void message(String text, String account);

	public void message2Clan(String text);

	public void message2Party(String[] members, String text);

	/**
	 * Stores a whole contact list of that kind (2 for the VIP list).
	 */
	public void updateContact(String[] list, byte kind);

	public void joinClan(String user, String msg);

	public void kick(String user, String msg);

	public void promotion(String user, String msg);

	/**
	 * Sends a recorded voice clip to the party members.
	 */
	public void voip(short[] samples);
}
