/*
 * A widget holding one text string and an alignment byte; asked for its natural width (-1), it
 * measures the text in the font for its current state.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class TextItem extends Widget
{

    public TextItem(BrowserCanvas ctx, CompositeWidget parent)
    {
        super(ctx, parent);
        align = 4;
    }

    public void layoutWidth(int w)
    {
        BitmapFont font;
        // focusFont is used when focused or held and set; measuring is skipped if style, text or
        // the font is null.
        if(w == -1
            && style != null
            && text != null
            && (font = !focused && !held || style.focusFont == null ? style.font : style.focusFont) != null)
        {

            innerWidth = font.measureChars(text.toCharArray(), 0, text.length());
        }
        super.layoutWidth(w);
    }

    public void load(MmlDocument doc, BrowserCanvas ctx, DataInputStream in)
        throws IOException
    {
        super.load(doc, ctx, in);
        align = in.readByte();
        text = in.readUTF();
    }

    public int align;
    public String text;
}
