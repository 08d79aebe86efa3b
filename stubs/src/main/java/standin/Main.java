/*
 * Starts the stand-ins for the game's servers on one address (system property standin.address,
 * 127.0.0.1 by default), on the ports the client uses: the gateway on 80 (HTTP) and 443 (HTTPS),
 * the social server on 9090 and the game server on 6969.
 * Arguments: the asset folder, then (for HTTPS) a key store file and its password.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

public class Main {

	public static void main(String[] args) throws Exception {
		InetAddress address = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"));
		File assets = new File(args[0]);
		new Gateway(assets).start(address, 80, 443, args.length > 2 ? new File(args[1]) : null, args.length > 2 ? args[2].toCharArray() : null);
		new SocialServer(assets).start(address, 9090);
		new GameServer(assets).start(address, 6969);
		System.out.println("Stand-in servers on " + address.getHostAddress());
	}

	/** Listens on address:port and hands each connection to serve, on a thread of its own named after name. */
	static ServerSocket listen(InetAddress address, int port, String name, Consumer<Socket> serve) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, port));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> serve.accept(s), name + " " + s.getRemoteSocketAddress());
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		}, name + " accept");
		accept.setDaemon(true);
		accept.start();
		return server;
	}
}
