package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

/** Screen data read from a stream: header, body, footer, menu and optional navbar; routes input */
public final class ScreenData {

    // -- Metadata fields --

    /** Window title from metadata */
    public String title;

    /** Version number from the header */
    public int version;

    /** Document property flags */
    public int flags;

    /** Set when flags is -1 */
    public boolean fullscreen;

    /** Width from the header */
    public int width;

    /** Window sticky state */
    public boolean sticky;

    /** Window locked state */
    public boolean locked;

    /** Menu is active and receives keys */
    public boolean menuActive;

    /** Hidden flag */
    public boolean hidden;

    public int scroll;

    public int order;

    public int position;

    public Widget overlay;

    public Widget bottom;

    // -- Layout sub-panels --

    /** Top content area for titles and headers */
    public Widget header;

    /** Main scrollable content area */
    public SpriteLayer body;

    /** Bottom stats or status area */
    public Widget footer;

    /** MENU soft-key overlay */
    public SelectList menu;

    // -- Menu and navbar --

    /** Screen has a menu */
    public boolean hasMenu;

    /** Default menu items are appended */
    public boolean hasDefaultButtons;

    /** Optional navbar */
    public CarouselMenu navbar;

    public int focusIndex;

    public Widget focused;

    // -- Runtime state kept by BrowserCanvas --

    public boolean initialized;

    public int lastDirection;

    public int selectedIndex;

    public Widget selection;

    public Widget activeTop;

    /** No scroll bar; the body then takes the full width */
    public boolean scrollLocked;

    /** Set while a page request is underway */
    public String pendingUrl;

    /**
     * Clears hidden flag to make window visible again.
     */
    public final void clearHidden() {
        hidden = false;
    }

    // -- Layout methods --

    /** Invalidates layout of all parts */
    public final void layoutBody() {
        // The header, footer and menu parts are expected to be non-null, as load leaves them.
        header.invalidate();
        body.invalidate();
        footer.invalidate();
        menu.invalidate();
        if (navbar != null) {
            navbar.invalidate();
        }
    }

    /** Force full layout pass on all components */
    public final void layoutMenu() {
        header.layout();
        body.layout();
        footer.layout();
        menu.layout();
        if (navbar != null) {
            navbar.layout();
        }
    }

    /** Calls update() on all parts */
    public final void refreshMenu() {
        header.update();
        body.update();
        footer.update();
        menu.update();
        if (navbar != null) {
            navbar.update();
        }
    }

    /** Calls reset() on all parts */
    public final void relayout() {
        header.reset();
        body.reset();
        footer.reset();
        menu.reset();
        if (navbar != null) {
            navbar.reset();
        }
    }

    // -- Event handling --

    /** Routes input events to top menu or body widget */
    public final boolean handleKey(int keyCode, int eventType) {
        // While the menu is active it gets every key. Otherwise the order is header, footer,
        // navbar, then body, and the first to return true ends routing.
        if (menuActive) {
            return menu.handleKey(keyCode, eventType);
        }
        if (header.handleKey(keyCode, eventType)) {
            return true;
        }
        if (footer.handleKey(keyCode, eventType)) {
            return true;
        }
        if (navbar != null && navbar.handleKey(keyCode, eventType)) {
            return true;
        }
        return body.handleKey(keyCode, eventType);
    }

    // -- Load from file --

    public final void load(MmlDocument doc, BrowserCanvas screen, DataInputStream in)
            throws IOException {
        // The field order must match the stream exactly: title, a string, a boolean and an int
        // that are skipped, version, flags, width, the navbar tag (format 11+), header, footer,
        // body, menu, the default-buttons flag, sticky, locked.
        byte type;
        title = in.readUTF();
        in.readUTF();
        in.readBoolean();
        in.readInt();
        version = in.readInt();
        flags = in.readInt();
        // -1 is the only value that sets fullscreen.
        if (flags == -1) {
            fullscreen = true;
        }
        width = in.readInt();
        if (App.mmlVersion >= 11) {
            type = in.readByte();
            // Tag 31 is a navbar and 0 means none; any other tag rejects the stream.
            if (type == 31) {
                navbar = (CarouselMenu) doc.createItem(type, screen, this, null, in);
                if (navbar != null) {
                    navbar.load(doc, screen, in);
                }
            } else if (type != 0) {
                throw new IOException("The navbar object is not a NAVBAR");
            }
        }
        type = in.readByte();
        // Tag 0 gives an empty placeholder panel, so the layout and key routing can call it
        // without a null check.
        if (type == 0) {
            header = new ColumnPanel(screen, null);
            header.normalStyle = TileDef.emptyItem;
            header.style = header.normalStyle;
            header.focusStyle = header.normalStyle;
            ColumnPanel pnl;
            pnl = (ColumnPanel) header;
            pnl.children = new Widget[0];
        } else {
            header = doc.createItem(type, screen, this, null, in);
            if (header != null) {
                header.load(doc, screen, in);
            }
        }
        type = in.readByte();
        if (type == 0) {
            footer = new ColumnPanel(screen, null);
            footer.normalStyle = TileDef.emptyItem;
            footer.style = footer.normalStyle;
            footer.focusStyle = footer.normalStyle;
            ColumnPanel pnl;
            pnl = (ColumnPanel) footer;
            pnl.children = new Widget[0];
        } else {
            footer = doc.createItem(type, screen, this, null, in);
            if (footer != null) {
                footer.load(doc, screen, in);
            }
        }
        body = new SpriteLayer(screen, this, null);
        type = in.readByte();
        // The body must carry tag 1. The SpriteLayer exists before the tag is checked.
        if (type != 1) {
            throw new IOException("The root object is not a BODY");
        }
        body.load(doc, screen, in);
        type = in.readByte();
        // Tag 0 gives an empty menu and 2 a real one. hasMenu is set only for a real menu or for
        // default items.
        if (type == 0) {
            menu = new SelectList(screen, null);
            menu.normalStyle = TileDef.slotItem;
            menu.style = menu.normalStyle;
            menu.focusStyle = menu.normalStyle;
            SelectList pnl;
            pnl = (SelectList) menu;
            pnl.children = new Widget[0];
        } else if (type == 2) {
            menu = (SelectList) doc.createItem(type, screen, this, null, in);
            if (menu != null) {
                menu.load(doc, screen, in);
            }
            hasMenu = true;
        } else {
            throw new IOException("The menu object is not a MENU");
        }
        hasDefaultButtons = in.readBoolean();
        if (hasDefaultButtons) {
            hasMenu = true;
            // Text ids are paired by index with the action URIs below. The order of both arrays is
            // the order shown in the menu.
            int[] labels = {
                52,
                6,
                57,
                5,
                55
            };
            String[] uris = {
                "@home",
                "@clear",
                "@about",
                "@help",
                "@exit"
            };
            Widget[] defaults = menu.children;
            // Document items come first and the five defaults follow, so 2 items become 7.
            menu.children = new Widget[defaults.length + labels.length];
            System.arraycopy(defaults, 0, menu.children, 0, defaults.length);
            for (int i = 0; i < labels.length; i++) {
                AlignedImageWidget btn = new AlignedImageWidget(screen, menu, false);
                // doorItem is used only when the document supplied no menu items; otherwise
                // wallItem.
                btn.normalStyle =
                        defaults.length == 0 ? TileDef.doorItem :
                                                     TileDef.wallItem;
                btn.style = btn.normalStyle;
                btn.focusStyle = btn.normalStyle;
                btn.focusable = true;
                btn.text = ResourceManager.getText(labels[i]);
                btn.action = uris[i];
                menu.children[defaults.length + i] = btn;
            }
        }
        sticky = in.readBoolean();
        locked = in.readBoolean();
        // Layout runs only after every part has been read.
        layoutBody();
        layoutMenu();
        return;
    }
}
