/*
 * Sends a datagram with UDPSender from one loopback socket to another and checks that the receiver
 * gets the same bytes.
 */
package cmg.tools.ffs.util;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class UDPSenderTest {

	@Test
	public void sendsTheBytesToASocketOnThisMachine() throws Exception {
		final InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick a free port for each socket, which is read back with
		// getLocalPort.
		try (DatagramSocket receiver = new DatagramSocket(0, loopback); DatagramSocket sender = new DatagramSocket(0, loopback)) {
			// The five-second timeout makes a lost packet fail the test instead of blocking
			// receive forever.
			receiver.setSoTimeout(5000);
			new UDPSender(sender).sendPacket(loopback, receiver.getLocalPort(), "Hello".getBytes("US-ASCII"));
			final DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			receiver.receive(packet);
			// Only getLength bytes are decoded, since the 64-byte buffer is larger than the
			// message.
			assertEquals("Hello", new String(packet.getData(), 0, packet.getLength(), "US-ASCII"));
		}
	}
}
