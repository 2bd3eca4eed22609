/*
 * Keeps a capped in-memory activity log of text entries, optional timestamps and a packed history
 * of navigation and soft-key presses, and persists it to a single-record RMS store. addEntry and
 * recordKey fill the state, toText renders it as CRLF-separated text ending in END, and save and
 * load carry it through the record store. Shared banner choices from ChoicePool are written and
 * read at a fixed point in the same record, so their order must match in save and load. reset
 * clears entries, the reference count and the key history together.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ActivityLog {

  private App app;
  /**
   * Counted up by the constructor and addRef and zeroed only by reset; any positive value makes
   * hasEntries true even with no entries or keys.
   */
  private short refCount;
  private Vector entries;
  /**
   * Each byte holds two 4-bit key types, so 128 bytes give room for the 256 keys that recordKey
   * accepts.
   */
  private byte[] keyBits = new byte[128];
  private short keyCount;
  /**
   * Raw zone offset in seconds, shared by every instance; for a zone one hour ahead of UTC the
   * 3600000 ms raw offset becomes 3600.
   */
  public static int zoneOffset;
  private static final String FILENAME = "activity.log";
  private static final int TYPE_UP = 1;
  private static final int TYPE_DOWN = 2;
  private static final int TYPE_LEFT = 3;
  private static final int TYPE_RIGHT = 4;
  private static final int TYPE_FIRE = 5;
  private static final int TYPE_OPTIONS = 6;
  private static final int TYPE_TOOLS = 7;
  private static final int TYPE_BACK = 8;
  private static final int MAX_ENTRIES = 128;

  public final static boolean isTrackedKey(int keyCode) {
    // Every key code is tracked except 4, 8 and 9.
    if (keyCode != 4
        && keyCode != 8
        && keyCode != 9) {
      return true;
    }
    return false;
  }

  public ActivityLog(App app) {
    this.app = app;
    entries = new Vector(MAX_ENTRIES);
    synchronized (this) {
      refCount++;
    }
    zoneOffset = TimeZone.getDefault().getRawOffset() / 1000;
  }

  public final void recordKey(int keyAction, int keyCode) {
    int type = 0;
    if (keyAction == Canvas.FIRE) {
      type = TYPE_FIRE;
    } else if (keyAction == Canvas.UP) {
      type = TYPE_UP;
    } else if (keyAction == Canvas.DOWN) {
      type = TYPE_DOWN;
    } else if (keyAction == Canvas.LEFT) {
      type = TYPE_LEFT;
    } else if (keyAction == Canvas.RIGHT) {
      type = TYPE_RIGHT;
    } else if (keyCode == app.softkeyLeft) {
      type = TYPE_OPTIONS;
    } else if (keyCode == app.softkeyRight) {
      type = TYPE_TOOLS;
    } else if (keyCode == app.keyBack) {
      type = TYPE_BACK;
    }
    // Two key codes are packed into each byte, the first one in the high nibble
    if (type != 0 && keyCount < 256) {
      if (keyCount % 2 == 0) {
        type = type << 4;
      }
      keyBits[keyCount / 2] |= type;
      keyCount++;
    }
  }

  public final boolean hasEntries() {
    // True if anything would be written, counting the reference count as well as entries and keys.
    if (entries.size() > 0 || keyCount > 0 || refCount > 0) {
      return true;
    }
    return false;
  }

  public final void clear(boolean truncate) {
    synchronized (this) {
    }
    // Only a truncating clear drops the entries, the key history and the reference count.
    if (truncate) {
      reset();
    }
  }

  public final String toText() {
    StringBuffer buf = new StringBuffer();
    buf.append("ACTIVITY\r\n");
    for (int i = 0; i < entries.size(); i++) {
      buf.append((String)entries.elementAt(i));
      buf.append("\r\n");
    }
    appendBanner(buf);
    if (keyCount > 0) {
      buf.append("keys:");
      // (keyCount + 1) / 2 rounds up so an odd final key in a high nibble is still printed.
      for (short i = 0; i < (keyCount + 1) / 2; i++) {
        // Adding 0x100 and taking the remainder turns a signed byte into 0..255, so byte -123
        // prints as 85; values below 0x10 print as a single digit.
        buf.append(Integer.toString((0x100 + keyBits[i]) % 0x100, 16));
      }
      buf.append("\r\n");
    }
    buf.append("END\r\n");
    return buf.toString();
  }

  public final void addRef() {
    refCount++;
  }

  private final void appendBanner(StringBuffer buf) {
    buf.append("banner-ad:");
    ChoicePool.getInstance().appendDescriptions(buf);
    buf.append("\r\n");
  }

  private final void appendTimestamp(StringBuffer buf) {
    // Shifts the epoch time by the zone offset, then writes the time in hex and the offset in
    // decimal seconds after a colon.
    long date = App.currentEpochTime() + zoneOffset;
    buf.append(",").append(Long.toString(date, 16));
    buf.append(":").append(Integer.toString(zoneOffset));
  }

  private final String replaceChar(String txt, char ch, String str) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < txt.length(); i++) {
      char c0 = txt.charAt(i);
      if (c0 == ch) {
        buf.append(str);
      } else {
        buf.append(c0);
      }
    }
    return buf.toString();
  }

  public final void addEntry(byte kind, String path, boolean time) {
    // Once MAX_ENTRIES lines are held, later entries are dropped without notice.
    if (entries.size() >= MAX_ENTRIES) {
      return;
    }
    // Commas in the path are escaped so that a comma in the stored line only marks the start of
    // the timestamp.
    String path2 = replaceChar(path, ',', "%2C");
    StringBuffer buf = new StringBuffer(path2.length() + 9);
    buf.append(path2);
    if (time) {
      appendTimestamp(buf);
    }
    String line = buf.toString();
    entries.addElement(line);
  }

  private final void reset() {
    entries.removeAllElements();
    refCount = 0;
    ChoicePool.getInstance().updateAll();
    for (short i = 0; i < (keyCount + 1) / 2; i++) {
      keyBits[i] = 0;
    }
    keyCount = 0;
  }

  public final boolean save() {
    try {
      // Deleting the old store first leaves exactly one record, which load reads as record 1; a
      // store that is not found is not an error.
      RecordStore.deleteRecordStore(FILENAME);
    } catch (RecordStoreNotFoundException e) {
    } catch (RecordStoreException e) {
      return false;
    }
    // With no entries nothing is written, so after the delete above the log leaves no stored
    // record.
    if (entries.size() == 0) {
      return false;
    }
    RecordStore store;
    try {
      store = RecordStore.openRecordStore(FILENAME, true);
    } catch (RecordStoreFullException e) {
      return false;
    } catch (Exception e) {
      return false;
    }
    DataOutputStream dos = null;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      dos = new DataOutputStream(bos);
      // Record layout: entry count, UTF lines, ChoicePool data, key count as a short, then the
      // packed key bytes.
      dos.writeInt(entries.size());
      for (int i = 0; i < entries.size(); i++) {
        String s = (String) entries.elementAt(i);
        dos.writeUTF(s);
      }
      ChoicePool.getInstance().save(dos);
      dos.writeShort(keyCount);
      dos.write(keyBits, 0, (keyCount + 1) / 2);
      byte[] bs = bos.toByteArray();
      store.addRecord(bs, 0, bs.length);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      if (dos != null)
        try {
          dos.close();
        } catch (Exception ex) {
        }
      if (store != null)
        try {
          store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    return true;
  }

  public final boolean load() {
    RecordStore store = null;
    DataInputStream dis = null;
    try {
      store = RecordStore.openRecordStore(FILENAME, false);
    } catch (RecordStoreNotFoundException e) {
      return false;
    } catch (Exception e) {
      return false;
    }

    try {
      byte[] data = store.getRecord(1);
      dis = new DataInputStream(new ByteArrayInputStream(data));
      int size = dis.readInt();
      // Reset comes after the count is read, so stored data replaces the current log rather than
      // adding to it.
      reset();
      for (int i = 0; i < size; i++) {
        String s = dis.readUTF();
        entries.addElement(s);
      }
      ChoicePool.getInstance().restore(dis);
      keyCount = dis.readShort();
      dis.read(keyBits, 0, (keyCount + 1) / 2);
    } catch (Exception e) {
      return false;
    } finally {
      if (dis != null)
        try {
          dis.close();
        } catch (Exception ex) {
        }
      if (store != null)
        try {
          store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
    return true;
  }
}
