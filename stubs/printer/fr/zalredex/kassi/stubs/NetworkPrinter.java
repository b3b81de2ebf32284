// Stand-in for a network ticket printer (stubs/, test scope): listens on a free loopback port and
// keeps the bytes of the one connection it takes.
package fr.zalredex.kassi.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class NetworkPrinter implements AutoCloseable {

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Thread reader;

    public NetworkPrinter() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        reader = new Thread(() -> {
            try (Socket client = server.accept()) {
                client.getInputStream().transferTo(received);
            } catch (IOException ignored) {
                // Closed before any connection came.
            }
        });
        reader.start();
    }

    public String ip() {
        return server.getInetAddress().getHostAddress();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Waits for the connection to close, then gives every byte it carried. */
    public byte[] received() throws InterruptedException {
        reader.join(5000);
        return received.toByteArray();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
