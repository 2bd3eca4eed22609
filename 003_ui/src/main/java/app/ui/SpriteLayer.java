package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A column panel that draws its overlay widgets and its focused sprite on
 * top of its children.
 */
public final class SpriteLayer extends ColumnPanel {
    public Widget[] sprites;
    public ScreenData scene;
    public Widget[] overlays;

    public SpriteLayer(BrowserCanvas screen, ScreenData scene, CompositeWidget parent) {
        super(screen, parent);
        this.scene = scene;
    }

    public final void invalidate() {
        // sprites holds the focusable widgets in collection order. Their indexes are what indexOf,
        // getSprite and page.focusIndex refer to.
        sprites = new Widget[focusableCount()];
        collectFocusable(sprites, 0);

        int numSelectable = 0;

        if ((numSelectable = selectableCount()) > 0) {
            overlays = new Widget[numSelectable];

            collectSelectable(overlays, 0);
        }

        super.invalidate();
    }

    public final void load(MmlDocument m, BrowserCanvas g, DataInputStream dis) throws IOException {
        super.load(m, g, dis);
    }

    /**
     * Overrides the parent's render() method so the alternative widgets have a chance to
     * be rendered on top of the UI.
     */
    public final int render(Graphics g, int x, int y) {
        int height = super.render(g, x, y);
        Widget w;
        int i;

        if (overlays != null) {
            for (i = 0; i < overlays.length; i++) {
                w = overlays[i];

                // Overlays are drawn after the children so they appear on top. Only those that
                // intersect the clip are drawn, at their orientation and tileMode coordinates.
                if (owner.intersectsClip(
                        w.orientation, w.tileMode, w.width, w.height)) {
                    w.render(g, w.orientation, w.tileMode);
                }
            }
        }

        if (sprites != null) {
            for (i = 0; i < sprites.length; i++) {
                Widget sprite = sprites[i];

                // Only one sprite is drawn on top: the first that is focused, or, while
                // restoreFocus, the one whose index equals page.focusIndex.
                if (sprite.focused || (owner.restoreFocus &&
                        (owner.page.focusIndex == i))) {
                    if (owner.intersectsClip(sprite.orientation,
                            sprite.tileMode, sprite.width, sprite.height)) {
                        sprite.render(g, sprite.orientation, sprite.tileMode);
                    }

                    return height;
                }
            }
        }

        return height;
    }

    /**
     * Returns the height of all leaf nodes added together.
     */
    public final int getHeight() {
        int height = 0;

        for (int i = 0; i < children.length; i++) {
            Widget w = children[i];

            // Only children without children of their own are counted.
            if (w.childCount == 0) {
                height += w.getHeight();
            }
        }

        return height;
    }

    /**
     * Returns the index of the given sprite.
     */
    public final int indexOf(Widget sprite) {
        for (int i = 0; i < sprites.length; i++) {
            // This compares by identity and returns -1 if the sprite is absent. invalidate must
            // have built sprites first.
            if (sprite == sprites[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the sprite of the given index.
     */
    public final Widget getSprite(int index) {
        if (index >= 0 && index < sprites.length) {
            return sprites[index];
        }

        return null;
    }
}
