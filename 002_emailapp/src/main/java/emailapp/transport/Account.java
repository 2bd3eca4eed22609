package emailapp.transport;

/**
 * The transport's host: the one TransportManager and the mailbox workers using it (slots).
 */
public final class Account {
    public final TransportManager transport;
    /** The running mailbox worker (set by BaseController.startCommand). */
    public final Object[] slots = new Object[1];

    public Account() {
        this.transport = TransportManager.getInstance(this);
    }
}
