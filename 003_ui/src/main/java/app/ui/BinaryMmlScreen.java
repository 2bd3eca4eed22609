/*
 * Shows an MML document read from a resource bundled with the application instead of one fetched
 * over the network. The constructor and showNotify parse the resource into document through a Link
 * of kind 3, and a missing resource leaves document null so that the next showNotify tries again.
 * Keys go to the base canvas first, then to an optional EventHandler, and the URL "@back" returns
 * to the home screen instead of navigating.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinaryMmlScreen extends BrowserCanvas {

  private String resourcePath;
  private EventHandler listener;

  public BinaryMmlScreen(App app, String file, EventHandler onKeyDown) {
    super(app);
    if (file == null || file.length() == 0) {
      // An empty or null path is refused at once, since getResourceAsStream needs a resource name.
      throw new RuntimeException("Binary MML cannot be null or empty string");
    }
    this.resourcePath = file;
    this.listener = onKeyDown;
    loadDocument();
  }
  
  private final void loadDocument() {
    InputStream source = this.getClass().getResourceAsStream(resourcePath);
    if (source == null) {
      return;
    }
    DataInputStream dis = new DataInputStream(source);
    document = new MmlDocument();
    Link link = new Link(this, null, null, false);
    // Kind 3 makes MmlDocument.load skip its closing returnHome call.
    link.kind = 3;
    try {
      document.load(link, dis);
    } catch (IOException e) {
    }
  }
  public void showNotify() {
    if (document == null) {
      loadDocument();
    }
    super.showNotify();
    // Cleared after the base showNotify so that this screen keeps no back history.
    backStack = null;
  }

  public final void hideNotify() {
    super.hideNotify();
  }

  public final boolean isKeyBlocked(int keyCode, int action) {
    if (super.isKeyBlocked(keyCode, action)) {
      return true;
    }
    // The listener sees only keys that the base canvas has not already blocked.
    if (this.listener != null && listener.handle(keyCode, action, this)) {
      return true;
    }
    return false;
  }

  public final synchronized void openLink(String url, String name, String property) {
    this.openUrl(url, name, property, null);
  }

  final public synchronized void openUrl(String url, String name, String property, String body) {
    if (url.equals("@back")) {
      ((GameCanvas) this).app.returnHome();
      return;
    }
    super.openUrl(url, name, property, body);
  }

}
