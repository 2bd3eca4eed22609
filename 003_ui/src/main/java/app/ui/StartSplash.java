/*
 * Shows a loading splash: a logo centred above a pane along the bottom, a title over the pane and
 * a bubble stepping across four positions. showNotify loads the images and starts a timer whose
 * ticks repaint the pane strip and count frames; hideNotify stops it and drops most images. A key
 * press goes to the home screen once the app is initialized.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StartSplash extends GameCanvas
    implements Listener
{

    public StartSplash(App app)
    {
        super(app);
        // Defaults to 0xffffff when the property is absent.
        bgColor = super.app.parseIntProperty("Splash-Background-Color", 0xffffff, 16);
        DataInputStream in = null;
        InputStream source;
        // Without /splash.bin the bubble offsets stay 0; read errors are ignored and the stream is
        // closed either way.
        if((source = getClass().getResourceAsStream("/splash.bin")) == null)
            return;
        try
        {
            in = new DataInputStream(source);
            bubbleX = in.readShort();
            bubbleY = in.readShort();
            bubbleStep = in.readShort();
        } 
        catch(Exception e){}
		finally
		{
            if(in != null)
                try
                {
                    in.close();
                }
                catch(Exception ex) { }
		}
    }

    public final void showNotify()
    {
        super.showNotify();
        logoImage = ResourceManager.loadPng("logo");
        paneImage = ResourceManager.loadPng("loading_pane");
        bubbleImage = ResourceManager.loadPng("bubble");
        titleImage = ResourceManager.loadPng("loading_title_1");
        frameCount = 0;
        frameCount = 0;
        synchronized(this)
        {
            // An earlier timer is cancelled first, so showing twice leaves one running.
            if(animTimer != null)
                animTimer.cancel();
            animTimer = CallbackTask.schedulePeriodic(500L, 1000L, this, 0, null);
        }
    }

    public final void hideNotify()
    {
        synchronized(this)
        {
            if(animTimer != null)
            {
                animTimer.cancel();
                animTimer = null;
            }
        }
        logoImage = null;
        paneImage = null;
        bubbleImage = null;
    }

    public final void paint(Graphics g)
    {
        fillBackground(g, bgColor);
        drawBackdrop(g);
        drawBubble(g);
    }

    public final void keyPressed(int key)
    {
        if(app.initialized)
            app.showHome(true);
    }

    public final void onEvent(int id, Object arg)
    {
        // Each tick repaints only the pane strip at the bottom of the screen. A tick that runs as
        // hideNotify drops the images does nothing.
        Image pane = paneImage;
        if(pane == null)
            return;
        repaint(0, getHeight() - pane.getHeight(), pane.getWidth(), pane.getHeight());
        serviceRepaints();
        frameCount++;
        // From the fifth tick on, the second title image is loaded, again on each later tick.
        if(frameCount >= 5)
        {
            titleImage = ResourceManager.loadPng("loading_title_2");
            return;
        } else
        {
            return;
        }
    }

    private final void drawBackdrop(Graphics g)
    {
        // The logo is centred in the space above the pane, so paneImage must be loaded before
        // painting.
        g.drawImage(logoImage, getWidth() / 2, (getHeight() - paneImage.getHeight()) / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(paneImage, 0, getHeight() - paneImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(titleImage, 0, getHeight() - paneImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    private final void drawBubble(Graphics g)
    {
        // With bubbleX 10, bubbleStep 8 and frame 6, the bubble is drawn at x 26.
        g.drawImage(bubbleImage, bubbleX + bubbleStep * (frameCount % 4), (getHeight() - paneImage.getHeight()) + bubbleY, Graphics.TOP | Graphics.LEFT);
    }

    private Image logoImage;
    private Image paneImage;
    private Image bubbleImage;
    private Image titleImage;
    private int bgColor;
    private int bubbleX;
    private int bubbleY;
    private int bubbleStep;
    private int frameCount;
    private CallbackTask animTimer;
}
