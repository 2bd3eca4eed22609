/*
 * Groups form fields inside a column panel and turns their values into a request when submitted.
 * invalidate collects the labeled children into fields, appendQuery turns them into a '+'-joined
 * path and an '&'-joined query string, and submit passes both to the owner's openUrl along with
 * the action read from the document stream. urlEncode does the percent encoding that appendQuery
 * applies to each field's hint.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

public class FormItem extends ColumnPanel {

  public String action;
  public LabeledElement[] fields;

  public FormItem(BrowserCanvas owner, CompositeWidget parent) {
    super(owner, parent);
  }

  public final void invalidate() {
    // Rebuilt on each invalidate so that fields matches the current children; appendQuery depends
    // on it being filled.
    fields = new LabeledElement[getOrder()];
    collectBranches(fields, 0);
    super.invalidate();
  }

  public final void appendQuery(StringBuffer path, StringBuffer qs) {
    for (int i = 0; i < fields.length; i++) {
      LabeledElement item = fields[i];
      boolean selectable = item.isSelectable();
      String content = (item.hint != null) ? urlEncode(item.hint.trim()) : null;
      // Selected entries are joined into the path
      if (selectable && item.enabled && content != null) {
        if (path != null) {
          int len = path.length();
          if (len > 0 && path.charAt(len - 1) != '+') {
            path.append('+');
          }
          path.append(content);
        }
      }
      // Named entries become query parameters
      else if (item.caption != null && qs != null) {
        int len = qs.length();
        if (len > 0) {
          qs.append('&');
        }
        // The caption is written as it is; only the content is encoded.
        qs.append(item.caption);
        qs.append('=');
        qs.append(content);
      }
    }
  }

  public final void submit() {
    StringBuffer path = new StringBuffer();
    StringBuffer qs = new StringBuffer();
    appendQuery(path, qs);
    String method = getMethod();
    // The method is null here unless a subclass overrides getMethod.
    owner.openUrl(action, path.toString(), qs.toString(), method);
  }

  public void load(MmlDocument context, BrowserCanvas owner, DataInputStream dis) throws IOException {
    super.load(context, owner, dis);
    // The action string comes after the panel's own data in the stream, so this read must follow
    // super.load.
    this.action = dis.readUTF();
  }

  public String getMethod() {
    return null;
  }

  public static final String urlEncode(String str) {
    if (str == null) {
      return null;
    }
    StringBuffer result = new StringBuffer();
    int len = str.length();
    int ch;
    String safeChars = "$-_.+!*'(),";
    for (int i = 0; i < len; ) {
      ch = str.charAt(i);
      // An existing escape is kept as it is when two hex digits follow '%'; "%zz" fails the parse
      // and its '%' becomes "%25".
      if ((ch == '%') && (i + 2 <= len - 1)) {
        try {
          Integer.parseInt(str.substring(i + 1, i + 3), 16);
          result.append(str.substring(i, i + 3));
          i += 3;
          continue;
        } catch (NumberFormatException e) {
        }
      }
      if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || (safeChars.indexOf(ch) != -1)) {
        result.append((char)ch);
      } else if (ch == ' ') {
        result.append('+');
      } else if (ch <= 0x7f) {
        appendHexByte(ch, result);
      } else if (ch <= 0x7ff) {
        // Characters above 0x7f are written as two- or three-byte UTF-8; 'é' (0xE9) becomes
        // %c3%a9.
        appendHexByte(0xc0 | (ch >> 6), result);
        appendHexByte(0x80 | (ch & 0x3f), result);
      } else {
        appendHexByte(0xe0 | (ch >> 12), result);
        appendHexByte(0x80 | ((ch >> 6) & 0x3f), result);
        appendHexByte(0x80 | (ch & 0x3f), result);
      }
      i++;
    }

    return result.toString();
  }

  private static final void appendHexByte(int ch, StringBuffer buffer) {
    buffer.append('%');
    // Pads to two hex digits, so 0x0A is written as %0a.
    if (ch < 0x10) {
      buffer.append('0');
    }
    buffer.append(Integer.toHexString(ch));
  }

}
