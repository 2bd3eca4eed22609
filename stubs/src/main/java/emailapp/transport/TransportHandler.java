package emailapp.transport;

import emailapp.controller.MailController;

/**
 * Stand-in for the phone's new-mail push channel (the device's push registration for the Email
 * client, on a port given at register). It keeps the registrations for the run; deliver hands a
 * payload to the client as a push arriving on a registered port would.
 */
public final class TransportHandler {
    private final MailController client;
    private int registeredPort = -1;

    public TransportHandler(MailController client, Account account) {
        this.client = client;
    }

    public final synchronized void register(int type, String filter, String data, int port) {
        this.registeredPort = port;
    }

    public final synchronized void unregister(int type, int port) {
        if (this.registeredPort == port) {
            this.registeredPort = -1;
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
