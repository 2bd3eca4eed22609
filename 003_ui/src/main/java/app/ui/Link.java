/*
 * Holds a navigation target in one of two forms: a URL link with kind 0, or a title and label link
 * with kind 1. Each form leaves the other form's fields null.
 */
package app.ui;

public final class Link {

    public int kind = 0;
    public BrowserCanvas context;
    public String url;
    public String title;
    public String label;
    public String target;
    public boolean external;

    public Link(BrowserCanvas context, String url, String target, boolean external) {
        this.context = context;
        this.url = url;
        this.target = target;
        this.external = external;
    }

    public Link(BrowserCanvas context, String title, String label, String target, boolean external) {
        this.kind = 1;
        this.context = context;
        this.title = title;
        this.label = label;
        this.target = target;
        this.external = external;
    }

}
