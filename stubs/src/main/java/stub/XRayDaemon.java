// Stand-in for the X-Ray daemon: a UDP listener on a loopback port that prints each segment document it receives.
package stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class XRayDaemon implements AutoCloseable {
    private final DatagramSocket socket;

    public XRayDaemon(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread receiver = new Thread(this::receive, "xray-daemon");
        receiver.setDaemon(true);
        receiver.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /**
     * Prints segments only; the real daemon sends them on to X-Ray.
     */
    private void receive() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // each packet is a header line, then the segment document
            System.out.println("X-Ray daemon received: " + text.substring(text.indexOf('\n') + 1));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
