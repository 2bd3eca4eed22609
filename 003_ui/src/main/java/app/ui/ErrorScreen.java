package app.ui;

// Error screen loaded from /error.bin.
// The stored text is placed into the "$VARIABLE" item when the screen is shown.
public final class ErrorScreen extends BinaryMmlScreen
{
    public String errorUrl;

    public ErrorScreen(App app) {
        super(app, "/error.bin", new AppCommandHandler(app));
    }


    // Inserts the error text into the "$VARIABLE" item of the first composite widget.
    public final void showNotify() {
        super.showNotify();
        // Only items[0] of the first section's root is searched, and only if it is a
        // CompositeWidget. The first ParagraphItem named $VARIABLE gets the text, wrapped to the
        // screen width minus 4 with font 0. refresh runs even when nothing matches.
        SpriteLayer styleBundle = this.document.pages[0].body;
        if (!(styleBundle.children == null || styleBundle.children.length <= 0 || styleBundle.children[0] == null || !(styleBundle.children[0] instanceof CompositeWidget))) {
            CompositeWidget viewport = (CompositeWidget) styleBundle.children[0];
            if (viewport.children != null) {
                int i = 0;
                while (true) {
                    if (i >= viewport.children.length) {
                        break;
                    } else if ((viewport.children[i] instanceof ParagraphItem)) {
                        Widget w = viewport.children[i];
                        if (w.name.equals("$VARIABLE")) {
                            ((ParagraphItem) w).layout = new TextWrapper(this.errorUrl, ResourceTable.resources[0], this.width - 4);
                            break;
                        }
                        i++;
                    } else {
                        i++;
                    }
                }
            }
        }
        styleBundle.layout();
    }
}
