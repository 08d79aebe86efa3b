package net.valrofen;

import com.badlogic.gdx.files.FileHandle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.ce.I18N;
import net.ce.gfx.GTexture;
import net.valrofen.util.VoIP;

/**
 * Turns the social server's messages, decoded on the plug's reader thread, into events run on the
 * render thread, as GameNetEventCtrller does for the game server.
 */
public class SocialNetEventCtrller {

	abstract class SocialEvent {
		abstract void process(long now);
	}

	/**
	 * Events filled by the reader thread and run on the render thread.
	 */
	public static class EventQ {
		private final ConcurrentLinkedQueue<SocialEvent> q = new ConcurrentLinkedQueue<SocialEvent>();

		void add(SocialEvent e) {
			q.add(e);
		}

		public int size() {
			return q.size();
		}

		/**
		 * Runs the oldest event, if any.
		 */
		public void process(long now) {
			SocialEvent e = q.poll();
			if (e != null)
				e.process(now);
		}
	}

	final EventQ events = new EventQ();
	/**
	 * Voice clips wait here until VoIP is free to play one.
	 */
	final EventQ voiceMsgQ = new EventQ();

	/**
	 * Queues one message read by SocialPlug.read.
	 */
	void received(final Object[] m) {
		switch ((Byte) m[0]) {
			case SocialPlug.TEXT :
				events.add(new SocialEvent() {
					@Override
					void process(long now) {
						message((String) m[1], (Byte) m[2], (String) m[3]);
					}
				});
				break;
			case SocialPlug.ACCOUNT_LIST :
				events.add(new SocialEvent() {
					@Override
					void process(long now) {
						accounts((String[]) m[1], (String[]) m[2], (String[]) m[3], (String[]) m[4]);
					}
				});
				break;
			case SocialPlug.AVATAR_DATA :
				events.add(new SocialEvent() {
					@Override
					void process(long now) {
						avatar((String) m[1], (byte[]) m[2]);
					}
				});
				break;
			case SocialPlug.VOICE :
				voiceMsgQ.add(new SocialEvent() {
					@Override
					void process(long now) {
						VoIP.instance.new Player((byte[]) m[2]).start();
					}
				});
				break;
			default :
				break;
		}
	}

	/**
	 * Shows the message in the game's banner, headed by the sender and, for a clan or party
	 * message, that channel.
	 */
	void message(String from, byte channel, String text) {
		String header = from;
		if (channel == 1)
			header = from + " <" + Client.instance.character.guild + ">";
		else if (channel == 2)
			header = from + " " + I18N.getGUILabel("msg.recipient.party");
		Client.instance.getGameSpot().infoBar.message(from, header, text);
	}

	/**
	 * Fills the recipient grid, if one is open.
	 */
	void accounts(String[] accounts, String[] clans, String[] vips, String[] bans) {
		RecipientGrid grid = RecipientGrid.instance;
		if (grid != null)
			grid.setAccounts(new ArrayList<String>(Arrays.asList(accounts)), Arrays.asList(vips), Arrays.asList(bans), clans);
	}

	/**
	 * Caches the avatar, which holds its first count (an avatar it replaces gives its count back),
	 * and hands it to the holders that show this user.
	 */
	void avatar(String user, final byte[] image) {
		GTexture t = new GTexture(new FileHandle(user + ".png") {
			@Override
			public InputStream read() {
				return new ByteArrayInputStream(image);
			}
		});
		GTexture old = CharacterHall.avatars.put(user, t);
		if (old != null)
			old.free();
		GameSpot game = Client.instance.getGameSpot();
		game.target.update(t, user);
		game.infoBar.update(t, user);
		if (RecipientGrid.instance != null)
			RecipientGrid.instance.update(t, user);
	}
}
