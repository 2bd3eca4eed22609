/*
 * A focusable player control. FIRE starts a loader thread that builds and prefetches a Player,
 * while a 200 ms CallbackTask poll animates owner.loadingFrame and starts playback once the player
 * is prefetched; FIRE on a playing player stops it. The UI thread, the loader thread, the timer
 * thread and player events all touch player, playing, stopping, pollTask and loadingFrame, where
 * -1 means the spinner is dismissed. release stops the poll and closes the player, and its
 * stopping flag makes a load still in progress close what it built. Errors go through showError,
 * which drops the spinner and shows a fixed message.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaPlayerWidget
extends Widget
implements PlayerListener, Runnable, Listener {

    /**
     * Only when true does the widget take space, draw, or react to FIRE; otherwise layout gives it
     * a 0 by 0 area.
     */
    public boolean autoPlay;

    public ResourceLink media;

    /**
     * Set by the loader thread and cleared by release; null means no player is loaded.
     */
    public Player player = null;
    public boolean playing;
    public Thread loaderThread;
    public CallbackTask pollTask = null;
    public String errorText;
    /**
     * Allows one type 6 tracker entry per playback; END_OF_MEDIA clears it.
     */
    public boolean started;
    /**
     * Set by release and cleared when a load starts; run checks it after creating the player.
     */
    public boolean stopping = false;

    public MediaPlayerWidget(BrowserCanvas owner, CompositeWidget parent) {
        super(owner, parent);
        this.focusable = true;
    }

    public final void update() {
        // nothing
    }
    
    /**
     * Closes the player on the calling thread.
     */
    public final void reset() {
        release(true);
    }

    public final void layoutWidth(int width) {
        areaWidth = (autoPlay ? ResourceManager.tileWidth : 0);
        super.layoutWidth(-1);
    }

    public final void layoutHeight(int height) {
        areaHeight = (autoPlay ? ResourceManager.tileHeight : 0);
        super.layoutHeight(-1);
    }

    public final int render(Graphics g, int x, int y) {
        // select tile
        if (autoPlay) {
            TileDef style = this.style;
            paintBox(g, x, y);
            x += (style.padRight + style.stretchX);
            y += (style.padLeft + style.wrapX);
            // Tile 0 is idle, 1 focused idle, 2 playing and focused, 3 playing unfocused; a tile
            // index beyond the loaded images is not drawn.
            int tile = 0;
            if (playing) {
                if (focused) {
                    tile = 2;
                } else
                    tile = 3;
            } else if (focused)
                tile = 1;

            if (tile < ResourceManager.tileImages.length)
                g.drawImage(ResourceManager.tileImages[tile], x, y, Graphics.LEFT | Graphics.TOP);
        }

        return height;
    }

    /**
     * Back and the right soft key stop playback whatever the focus state, and handling then goes
     * on with pollTask already cleared.
     */
    public final boolean handleKey(int code, int type) {
        
        // if we received cancel - stop
        if (code == owner.app.keyBack)
            stopPlayback();
        else if (code == owner.getRightKeyCode())
            stopPlayback();
        
        if (autoPlay && focused && type == Canvas.FIRE) {
            boolean showSpinner = false;
            if (player != null) {
                // UNREALIZED and REALIZED mean the loader is still working, PREFETCHED starts
                // playback now, and STARTED toggles to stop. Other states, such as CLOSED, do
                // nothing and the key still counts as handled.
                int state = player.getState();
                switch (state) {

                    // still waiting for stream
                    case Player.UNREALIZED:
                    case Player.REALIZED:
                        showSpinner = true;
                        break;

                    // start playing immediately
                    case Player.PREFETCHED:
                        if (!started) {
                            owner.app.logger.addEntry((byte) 6, media.resolvedUrl, true);
                            started = true;
                        }

                        // Cleared so the null check lets a later FIRE start a new loader.
                        loaderThread = null;
                        try {
                            player.start();
                        } catch (Exception e) {
                            errorText = e.toString();
                            showError();
                        }
                        break;

                    // stop running playback
                    case Player.STARTED:
                        try {
                            player.stop();
                        } catch (Exception e) {
                        }
                        break;
                }
            } else {
                showSpinner = true;
                stopping = false;

                // load the player in background when there is a url
                if (media != null && media.resolvedUrl != null && media.resolvedUrl.length() > 0) {

                    // start player thread
                    if (loaderThread == null || !loaderThread.isAlive()) {
                        // Only one loader thread runs at a time. The spinner is on before it
                        // starts, so a load that fails at once still shows its error.
                        owner.loadingFrame = 0;
                        loaderThread = new Thread(this);
                        loaderThread.start();
                    }
                }
            }

            // start to show progress
            if (showSpinner && pollTask == null) {
                // Fires first after 200 ms and then every 200 ms with code 80, which makes onEvent
                // advance the spinner frame. The pollTask check keeps a second FIRE from starting
                // another poll.
                pollTask = CallbackTask.schedulePeriodic(200, 200, this, 80, null);

                // reset and show the spinner
                if (pollTask != null) {
                    owner.loadingFrame = 0;
                    owner.repaint();
                }
            }

            // report playback start once
            if (showSpinner && !started) {
                owner.app.logger.addEntry((byte) 6, media.resolvedUrl, true);
                started = true;
            }

            return true;
        }

        // drain keys while loading
        if (code != owner.getRightKeyCode() && pollTask != null) {
            return true;
        }

        // use default approach
        return super.handleKey(code, type);
    }

    public final void load(MmlDocument source, BrowserCanvas owner, DataInputStream input) throws IOException {
        super.load(source, owner, input);
        // After the base data, reads a resource index resolved through Chunk.getResource, then the
        // autoPlay flag; the resource must be a ResourceLink or the cast throws.
        media = (ResourceLink)Chunk.getResource(source, owner, input.readByte());
        autoPlay = input.readBoolean();
    }

    public final void run() {
        errorText = null;
        // Locked with the synchronized release so these resets cannot interleave with its stopping
        // flag.
        synchronized (this) {
            stopping = false;
            playing = false;
        }
        try {
            if (media.resolvedUrl.startsWith("builtin:")) {
                // For "builtin:/a.mp3" the path is "/a.mp3", which is read as a class resource
                // with the declared media type.
                String path = media.resolvedUrl.substring("builtin:".length());
                player = Manager.createPlayer(getClass().getResourceAsStream(path), media.mediaType);
            } else {
                try {
                    player = Manager.createPlayer(media.resolvedUrl);
                } catch (MediaException e) {
                    // When the locator form throws MediaException, the URL is opened as an HTTP
                    // connection and streamed, with audio/mpeg as the type when none is declared.
                    // A URL that does not yield an HttpConnection fails the cast and goes to the
                    // catch below.
                    HttpConnection http = (HttpConnection)Connector.open(media.resolvedUrl);
                    DataInputStream input = http.openDataInputStream();
                    if (media.mediaType != null && media.mediaType.length() > 0) {
                        player = Manager.createPlayer(input, media.mediaType);
                    } else {
                        player = Manager.createPlayer(input, "audio/mpeg");
                    }
                }
            }
            // release sets stopping, so a load stopped meanwhile is not prefetched but closed.
            if (!stopping) {
                player.addPlayerListener(this);
                // prefetch blocks this thread; the poll in onEvent notices the state change and
                // starts playback.
                player.prefetch();
            } else {
                closePlayer(player, owner);
                player = null;
            }
        } catch (Throwable e) {
            // The error shows only while the spinner is active. After release sets loadingFrame to
            // -1, only the tracker report remains.
            if (owner.loadingFrame >= 0) {
                errorText = e.toString();
                showError();
            }

            if (player != null)
                stopPlayback();

            // Every failure is reported as a type 7 tracker entry, whether or not the message was
            // shown.
            owner.app.logger.addEntry((byte) 7, "app:preview_fail("+media.resolvedUrl+")", true);
        }
    }

    /**
     * Called on the player's event thread, and the flags it sets pick the tile in render. ERROR
     * expects data to be a String.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            playing = false;
            started = false;
        } else if (event.equals(PlayerListener.STARTED)) {
            playing = true;
        } else if (event.equals(PlayerListener.STOPPED)) {
            playing = false;
        } else if (event.equals(PlayerListener.ERROR)) {
            // stop player cleanly
            stopPlayback();

            // show error to user and flag state
            errorText = (String)data;
            showError();
            playing = false;
        } else
            return;


        // repaint focus state
        owner.repaint();
    }

    /**
     * Runs on the timer thread. Once the state is past REALIZED the poll stops. Playback starts
     * only if the player is PREFETCHED and loadingFrame is not -1, and loadingFrame is then set to
     * -1 to hide the spinner. Each tick also runs showError, so an error left by the loader thread
     * is shown here.
     */
    public final void onEvent(int code, Object data) {
        // advance playback animation
        if (code == 80)
            owner.loadingFrame++;

        // wait until the player is prefetched
        int state;
        if (player != null && (state = player.getState()) != Player.UNREALIZED && state != Player.REALIZED) {
            pollTask.cancel();
            pollTask = null;

            // start playback unless the spinner was dismissed
            if (owner.loadingFrame >= 0 && state == Player.PREFETCHED) {
                loaderThread = null;

                // start playback
                try {
                    player.start();
                } catch (Exception e) {
                    if (errorText == null)
                        errorText = e.toString();
                }
            }

            owner.loadingFrame = -1;
        }

        // force update
        showError();
        owner.repaint();
    }

    /**
     * Only the fixed text 58 from ResourceManager is shown; errorText just marks an error as
     * pending and is cleared afterwards.
     */
    private final void showError() {
        if (errorText != null) {
            // dismiss spinner controlled by thread
            owner.loadingFrame = -1;

            // dismiss progress spinner
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }

            // show the error message
            owner.app.showMessage(ResourceManager.getText(58));
            errorText = null;
        }
    }

    private final void stopPlayback() {
        release(false);
    }

    /**
     * The listener is removed first so closing raises no playerUpdate here. With inCanvas true the
     * player closes on the caller's thread; with false it closes on a new thread, so the caller
     * does not wait on stop, deallocate and close. player is nulled in finally even when something
     * throws.
     */
    public final synchronized void release(boolean inCanvas) {
        try {
            // mark stopping
            stopping = true;
            owner.loadingFrame = -1;

            // cancel spinner
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }

            // close player
            playing = false;
            if (player != null && player.getState() != Player.CLOSED) {
                player.removePlayerListener(this);

                // close synchronously when requested, otherwise on a background thread
                if (inCanvas)
                    closePlayer(player, owner);
                else {
                    // The local copies keep the player for the closing thread after the finally
                    // block clears the field.
                    final Player stopping = player;
                    final BrowserCanvas owner = this.owner;
                    new Thread(new Runnable() {
                        public void run() {
                            closePlayerStatic(stopping, owner);
                        }
                    }).start();
                }
            }
        } catch (Throwable e) {
            errorText = e.toString();
        } finally {
            player = null;
        }
    }

    /**
     * Each step has its own try, so a failing stop or deallocate still lets close run.
     */
    private final static void closePlayer(Player player, BrowserCanvas owner) {
        // try to stop player
        try {
            player.stop();
        } catch (Exception e) {
        }

        // try to deallocate resources
        try {
            player.deallocate();
        } catch (Exception e) {
        }

        // close
        try {
            player.close();
        } catch (Exception e) {
        }
    }
    
    public final static void closePlayerStatic(Player stopping, BrowserCanvas owner) {
        closePlayer(stopping, owner);
    }

}
