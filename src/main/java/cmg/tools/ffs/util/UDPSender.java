/*
 * Sends byte arrays as single UDP datagrams to a given host and port through a socket the caller
 * creates and owns. The main method shows the use on loopback.
 */
package cmg.tools.ffs.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPSender {

	private final DatagramSocket sendSocket;
	private static final String LOGGER_NAMESPACE = "module.Communication.UDP";

	public UDPSender(DatagramSocket sendSocket) {
		this.sendSocket = sendSocket;
	}

	public final void sendPacket(InetAddress host, int port, final byte[] data) throws IOException {
		// The whole array is sent as one packet; its length must fit in a datagram or send throws.
		DatagramPacket out = new DatagramPacket(data, data.length, host, port);
		sendSocket.send(out);
	}

	@Override
	public String toString() {
		if (sendSocket != null) {
			if (sendSocket.isBound()) {
				// getPort is the connected remote port, or -1 when the socket is not connected.
				return "UDPSender bound to : " + sendSocket.getLocalAddress().getHostAddress() + ":"
						+ sendSocket.getPort();
			} else {
				return this.getClass().getName() + " unbound socket.";
			}
		} else {
			return "Not fully initialized.";
		}
	}

	// ======== M A I N
	// =================================================================================

	public static void main(String[] args) throws Exception {

		// Binds local port 2110; creation throws if that port is taken.
		UDPSender udpSender = new UDPSender(new DatagramSocket(2110));

		udpSender.sendPacket(InetAddress.getByName("127.0.0.1"), 2100, new byte[] { 72, 101, 108, 108, 111 });
		udpSender.sendPacket(InetAddress.getByName("127.0.0.1"), 2100, new byte[] { 49, 50, 51, 52, 53 });

		// Exits with status 1 right after both sends.
		System.exit(1);

	}

}
