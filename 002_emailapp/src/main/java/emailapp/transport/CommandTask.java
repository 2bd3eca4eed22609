package emailapp.transport;

import emailapp.protocol.ClientMsg;
import emailapp.text.MessageTemplate;
import java.util.Hashtable;

/**
 * One request in the TransportManager queue: the messages to send, how to send them (kind 5
 * provisioning over HTTP, 6 IMAP, 7 SMTP; mode 0 HTTP, 3 plain socket) and who gets the reply.
 */
public final class CommandTask {
    public MessageTemplate[] templates;
    public short kind;
    public short mode;
    /** Sends retried after a failure. */
    public int retries;
    public String url;
    public String contentType;
    public Hashtable headers;
    public OperationHost host;
    /** The caller's request id, handed back with the reply. */
    public Object context;
    public Callback handler;
    /** Above 0 the task goes to the head of the queue. */
    public int priority;
    /** The worker's sequence number of this request. */
    public String code;

    public CommandTask(ClientMsg[] commands, OperationHost host, Object context, String code, Callback handler) {
        this.templates = commands;
        this.host = host;
        this.context = context;
        this.code = code;
        this.handler = handler;
    }
}
