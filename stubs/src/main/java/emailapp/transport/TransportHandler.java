package emailapp.transport;

import emailapp.controller.MailController;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the phone's new-mail push channel (the device's push registration for the Email
 * client, on a port given at register). The registered port listens on 127.0.0.1 for the run: the
 * text a connection sends before it closes is the push payload, which deliver hands to the client
 * as a push arriving on that port would.
 */
public final class TransportHandler {
    private final MailController client;
    private int registeredPort = -1;
    private ServerSocket channel;

    public TransportHandler(MailController client, Account account) {
        this.client = client;
    }

    public final synchronized void register(int type, String filter, String data, final int port) {
        this.registeredPort = port;
        try {
            final ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
            this.channel = server;
            Thread listener = new Thread() {
                public void run() {
                    while (!server.isClosed()) {
                        try {
                            Socket s = server.accept();
                            InputStream in = s.getInputStream();
                            ByteArrayOutputStream payload = new ByteArrayOutputStream();
                            for (int c; (c = in.read()) != -1;) {
                                payload.write(c);
                            }
                            s.close();
                            deliver(port, new String(payload.toByteArray(), "UTF-8"));
                        } catch (IOException e) {
                            // closed by unregister
                        }
                    }
                }
            };
            listener.setDaemon(true);
            listener.start();
        } catch (IOException e) {
            System.out.println("push channel: port " + port + " is taken, no push is received (" + e.getMessage() + ")");
        }
    }

    public final synchronized void unregister(int type, int port) {
        if (this.registeredPort == port) {
            this.registeredPort = -1;
            try {
                if (this.channel != null) {
                    this.channel.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** A push on port: given to the client only while the port is registered. */
    public final void deliver(int port, String payload) {
        synchronized (this) {
            if (port != this.registeredPort) {
                return;
            }
        }
        this.client.handleNotification(payload);
    }
}
