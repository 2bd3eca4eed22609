package emailapp.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Lists of strings kept under a key, one record each, in the record store rmsName. The store is
 * opened by setOpen(true) and closed by setOpen(false); each call opens it for itself when it is
 * closed. A null element is kept as null.
 */
public final class FileStore {
    private final String rmsName;
    private RecordStore store;
    private boolean open;

    /** name, the two sizes and the flag name the data file of the device build; RMS holds it here. */
    public FileStore(String name, int maxRecords, int maxSize, boolean shared, String rmsName) {
        this.rmsName = rmsName;
    }

    public final synchronized void setOpen(boolean open) {
        this.open = open;
        if (!open) {
            this.close();
        }
    }

    public final synchronized String[] readList(String key) {
        try {
            int id = this.find(key);
            if (id < 0) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(id)));
            in.readUTF();
            String[] list = new String[in.readInt()];
            for (int i = 0; i < list.length; i++) {
                list[i] = in.readBoolean() ? in.readUTF() : null;
            }
            return list;
        } catch (Exception e) {
            return null;
        } finally {
            this.closeUnlessOpen();
        }
    }

    public final synchronized void writeList(String key, String[] list) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.writeInt(list == null ? 0 : list.length);
            for (int i = 0; list != null && i < list.length; i++) {
                out.writeBoolean(list[i] != null);
                if (list[i] != null) {
                    out.writeUTF(list[i]);
                }
            }
            byte[] data = bytes.toByteArray();
            int id = this.find(key);
            if (id < 0) {
                this.store.addRecord(data, 0, data.length);
            } else {
                this.store.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            this.closeUnlessOpen();
        }
    }

    public final void writeValue(String key, String value) {
        this.writeList(key, new String[] { value });
    }

    public final synchronized void remove(String key) {
        try {
            int id = this.find(key);
            if (id >= 0) {
                this.store.deleteRecord(id);
            }
        } catch (Exception e) {
        } finally {
            this.closeUnlessOpen();
        }
    }

    /** Opens the store if needed and gives the record id of key, or -1. */
    private int find(String key) throws Exception {
        if (this.store == null) {
            this.store = RecordStore.openRecordStore(this.rmsName, true);
        }
        RecordEnumeration records = this.store.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(id)));
                if (key.equals(in.readUTF())) {
                    return id;
                }
            }
        } finally {
            records.destroy();
        }
        return -1;
    }

    private void closeUnlessOpen() {
        if (!this.open) {
            this.close();
        }
    }

    private void close() {
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
            } catch (Exception e) {
            }
            this.store = null;
        }
    }
}
