package net.valrofen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.scenes.scene2d.Actor;

import net.valrofen.gui.ClanDialog;
import net.valrofen.gui.MenuDialog;
import net.valrofen.util.VoIP;

/**
 * A second player for InGameTest, in its own process (the client is one a JVM): a headless client
 * of the stand-ins at the address given first registers the account given second and enters the
 * game, then does what each line on its input asks and answers on a line that starts with "PEER".
 * <pre>
 * yes                  the newest dialog's first choice (accepts an invitation)
 * msg ACCOUNT TEXT     a private message through the social link
 * party TEXT           a message to the party through the social link
 * inbox FROM           waits for a message from FROM in the banner; answers its header and text
 * avatar USER          waits for USER's avatar
 * voice                waits for a clip that VoIP.Player plays; answers its length and hash code
 * state EXPECTED       the own clan, rank and party mates (clan|rank|mates), once they are as
 *                      expected or after 10 s
 * join MAP             goes to the map
 * leave                leaves the clan by the menu
 * kick ACCOUNT         kicks the account out of the clan by the menu
 * </pre>
 */
public class Peer {
	static HeadlessRun run;

	public static void main(String[] args) throws Exception {
		run = StartupTest.run = InGameTest.run = new HeadlessRun(args[0]);
		Client client = StartupTest.client = InGameTest.client = run.client;
		StartupTest.awaitLogin();
		StartupTest.enter(args[1], "pass1234", true);
		StartupTest.awaitHall(Client.Spot.HALL);
		StartupTest.onRender(() -> ((CharacterHall) client.spot()).go.action());
		StartupTest.awaitGame();
		run.await("social link", 30, () -> client.socialPlug != SocialPlug.NONE);
		// bob's speaker keeps what VoIP.Player plays on it.
		BlockingQueue<short[]> heard = new LinkedBlockingQueue<short[]>();
		VoIP.instance.player = (AudioDevice) Proxy.newProxyInstance(AudioDevice.class.getClassLoader(), new Class<?>[] { AudioDevice.class }, (p, m, a) -> {
			if (m.getName().equals("writeSamples") && a[0] instanceof short[])
				heard.add(Arrays.copyOfRange((short[]) a[0], (Integer) a[1], (Integer) a[1] + (Integer) a[2]));
			return null;
		});
		answer("READY " + client.playerId);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			final String[] w = line.split(" ", 3);
			try {
				if (w[0].equals("yes")) {
					run.await("dialog", 20, () -> dialog() != null);
					answer(run.onRender(() -> {
						BrowsableDialog d = dialog();
						d.action1();
						return "yes";
					}));
				} else if (w[0].equals("msg")) {
					client.socialPlug.message(w[2], w[1]);
					answer("sent");
				} else if (w[0].equals("party")) {
					client.socialPlug.message2Party(client.getGameSpot().chatAnTime.getTeamMates(), line.substring(6));
					answer("sent");
				} else if (w[0].equals("inbox")) {
					run.await("message", 20, () -> w[1].equals(client.getGameSpot().infoBar.from));
					answer(run.onRender(() -> client.getGameSpot().infoBar.header.getText() + "|" + client.getGameSpot().infoBar.text.getText()));
					run.onRender(() -> client.getGameSpot().infoBar.from = null);
				} else if (w[0].equals("avatar")) {
					run.onRender(() -> client.socialPlug.getAvatar(w[1]));
					run.await("avatar", 20, () -> CharacterHall.avatars.get(w[1]) != null);
					answer("avatar " + w[1]);
				} else if (w[0].equals("voice")) {
					short[] clip = heard.poll(20, TimeUnit.SECONDS);
					answer(clip == null ? "no clip" : clip.length + "|" + Arrays.hashCode(clip));
				} else if (w[0].equals("join")) {
					run.onRender(() -> {
						client.joinGame(Byte.parseByte(w[1]), (byte) 0);
						return null;
					});
					InGameTest.awaitMap(Byte.parseByte(w[1]));
					// Past the town's tutorial, whose challenge banner holds social messages back.
					run.onRender(() -> client.character.challenges[2][1] = 100);
					answer("joined");
				} else if (w[0].equals("leave")) {
					MenuDialog m = InGameTest.menu();
					InGameTest.onRender(() -> m.guild.action1());
					// The confirmation's second button is yes.
					InGameTest.choice(run.onRender(() -> dialog()), "do2ndChoice");
					run.await("out of the clan", 10, () -> client.character.guild.isEmpty());
					InGameTest.closeMenu();
					answer("left");
				} else if (w[0].equals("kick")) {
					MenuDialog m = InGameTest.menu();
					InGameTest.onRender(() -> m.guild.action1());
					ClanDialog clan = InGameTest.shown(ClanDialog.class);
					InGameTest.onRender(() -> clan.account.tf.setText(w[1]));
					InGameTest.choice(clan, "do4thChoice");
					InGameTest.choice(clan, "do1stChoice");
					InGameTest.closeMenu();
					answer("kicked");
				} else if (w[0].equals("state")) {
					Callable<String> state = () -> client.character.guild + "|" + client.character.rank + "|"
							+ String.join(",", client.getGameSpot().chatAnTime.getTeamMates());
					try {
						run.await("state", 10, () -> state.call().equals(w[1]));
					} catch (AssertionError e) {}
					answer(run.onRender(state));
				}
			} catch (Throwable e) {
				answer("failed " + e);
			}
		}
		run.app.exit();
	}

	static void answer(String s) {
		System.out.println("PEER " + s);
	}

	/** The newest dialog on the game's screen. */
	static BrowsableDialog dialog() {
		BrowsableDialog d = null;
		for (Actor a : run.client.getGameSpot().ui.getActors())
			if (a instanceof BrowsableDialog)
				d = (BrowsableDialog) a;
		return d;
	}
}
