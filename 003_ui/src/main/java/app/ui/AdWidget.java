/*
 * Shows one ad image for a slot. The slot id comes from the stream after the composite data, and
 * the ad is looked up in ChoicePool on the first layout pass. Both layout passes size the area to
 * the image, or to 0 with no ad. Rendering draws the image at the padded content origin. FIRE
 * opens the ad's label as a link carrying both ids, and LEFT or RIGHT record a use while still
 * passing the key on.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdWidget
extends CompositeWidget {

    public int slotId;
    public Page ad;

    public AdWidget(BrowserCanvas owner, CompositeWidget parent) {
        super(owner, parent);
    }

    public final void layoutWidth(int width) {
        loadAd();
        // The width argument is ignored; the area always follows the image.
        areaWidth = (ad != null ? ad.image.getWidth() : 0);
        super.layoutWidth(-1);
    }

    public final void layoutHeight(int height) {
        loadAd();
        areaHeight = (ad != null ? ad.image.getHeight() : 0);
        super.layoutHeight(height);
    }

    public final int render(Graphics g, int x, int y) {
        // paint box and image
        paintBox(g, x, y);

        // paint ads
        orientation = x;
        tileMode = y;
        x += (style.padRight + style.stretchX);
        y = withInsets(y);

        Image img = (ad != null ? ad.image : null);
        if (img != null)
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);

        // return bottom of widget
        return height;
    }

    public final void load(MmlDocument source, BrowserCanvas owner, DataInputStream input) throws IOException {
        super.load(source, owner, input);
        slotId = input.readInt();
    }

    public final boolean handleKey(int code, int type) {
        if (ad == null)
            return false;
        // send over link
        if (type == Canvas.FIRE) {
            // For ad id 7 in slot 3 the query is "ad_id=7&slot_id=3".
            owner.openLink(ad.label, null, "ad_id="+ad.id+"&slot_id="+slotId);
            return true;
        }

        // count another use in field
        if (type == Canvas.LEFT || type == Canvas.RIGHT)
            ad.addUse(slotId, true);

        return false;
    }

    public final boolean isAdReady() {
        if (ad != null && ad.isAccessible())
            return false;
        return true;
    }

    private final void loadAd() {
        // A failed lookup leaves ad null, so it is retried on every layout pass.
        if (ad == null)
            ad = ChoicePool.getInstance().findById(slotId);
    }

}
