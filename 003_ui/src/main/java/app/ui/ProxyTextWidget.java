/*
 * Reads a proxy string after the base data, returns it as the method, and prefixes the action, so
 * "send" becomes "proxy:send".
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

public final class ProxyTextWidget
extends FormItem {

    public String proxyText;

    public ProxyTextWidget(BrowserCanvas owner, CompositeWidget parent) {
        super(owner, parent);
    }

    public final void load(MmlDocument source, BrowserCanvas owner, DataInputStream input) throws IOException {
        super.load(source, owner, input);
        proxyText = input.readUTF();
        action = "proxy:" + action;
    }

    public final String getMethod() {
        return proxyText;
    }

}
