package app.ui;

// State of one proxy request: target screen, title, full length and the (possibly truncated) response bytes.
public final class Response
{
    public BrowserCanvas screen;
    public String title;
    /**
     * The full content length. data may be shorter, capped at 1024 bytes.
     */
    public int length;
    public byte[] data;

    private Response() {
    }

    public Response(LoaderToken token) {
        this();
    }
}
