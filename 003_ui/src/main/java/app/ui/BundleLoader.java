/*
 * Loads resource bundles on a thread of its own, reading each from a record store, falling back to
 * a resource in the application jar, and registering it in the shared ResourceManager cache.
 * start2 sets the App and starts the thread, so it must come before run. Bundles that cannot be
 * loaded are collected into a server URL that is queued for fetching. When none are missing, or no
 * redirect is asked for, the home screen is started and shown.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BundleLoader implements Runnable {
    /**
     * Set by the constructor, so the loader created last is the one returned.
     */
    private static BundleLoader instance = null;
    private static ResourceManager cache;
    private App app;
    public boolean started = false;
    public static Vector pendingBundles;

    public BundleLoader(ResourceManager cache) {
        instance = this;
        BundleLoader.cache = cache;
    }

    public static BundleLoader getInstance() {
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    private void pause() {
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ignored) {
        }

    }

    public final void run() {
        this.loadBundles(true);
    }

    public final void loadBundles(boolean redirect) {
        StringBuffer url = new StringBuffer(this.app.navigator.serverUrl);
        url.append("staticpage/initialize/x.mml?multiple_bndls=1&bndls=");
        String passPlus = "0000";
        this.app.checkBundleSignature();
        boolean last = false;
        int count = 0;
        if (pendingBundles != null) {
            count = pendingBundles.size();
        }

        // Three fixed bundles come first, followed by any names queued in pendingBundles.
        String[] bundles = new String[3 + count];
        bundles[0] = "0000";
        bundles[1] = "home";
        bundles[2] = "dict";

        for (int i = 0; i < count; ++i) {
            bundles[i + 3] = (String) pendingBundles.elementAt(i);
        }

        for (int i = 0; i < bundles.length; ++i) {
            this.pause();
            Resource bundle;
            // A missing bundle other than the first is added as its name, the suffix "0000" and a
            // '+' separator. initResources runs right after the first attempt, whether or not that
            // bundle loaded.
            if ((bundle = this.loadBundle(bundles[i], true, false)) == null && i != 0) {
                url.append(bundles[i]).append(passPlus).append("+");
                last = true;
            }

            if (i == 0) {
                this.app.initResources();
            }
        }

        this.pause();
        Resource inad;
        boolean inadOk = (inad = this.loadBundle("inad", true, false)) != null;
        if (!inadOk) {
            url.append("inad").append(passPlus);
            last = true;
        }

        this.pause();
        System.gc();
        // With redirect false, missing bundles do not stop the home screen from being shown.
        if (last && redirect) {
            // The last bundle entry leaves a trailing '+', removed here: with only dict missing,
            // the query ends "bndls=dict0000" before "&vers=" is added.
            if (url.charAt(url.length() - 1) == '+') {
                url.deleteCharAt(url.length() - 1);
            }

            url.append("&vers=").append(App.mmlVersion);
            this.app.navigator.queueFetch(url.toString());
        } else {
            this.pause();
            this.app.startHome();
            this.pause();
            if (this.app.rootCanvas != null) {
                this.app.rootCanvas.hideNotify();
            }

            this.app.showHome(true);
        }
    }

    public final void start2(App app) {
        this.app = app;
        synchronized (this) {
            // The check and the set happen under the lock, so a second call throws instead of
            // starting another thread.
            if (this.started) {
                throw new RuntimeException("Bundle loading thread already created!");
            }

            this.started = true;
        }

        (new Thread(this)).start();
    }

    public final void deleteAllStores() {
        cache.defaultPage = null;
        System.gc();
        String[] stores;
        if ((stores = RecordStore.listRecordStores()) != null) {
            for (int i = 0; i < stores.length; ++i) {
                // Only names of exactly eight characters are deleted, which matches stores named
                // from a four-character key plus ".res", such as "home.res"; failures are ignored.
                if (stores[i].length() == 8) {
                    try {
                        RecordStore.deleteRecordStore(stores[i]);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

    }

    public final Resource findFree() {
        // Returns the first cached resource whose flags are 0, or null when there is none.
        Enumeration elements = cache.entries.elements();

        Resource m;
        do {
            if (!elements.hasMoreElements()) {
                return null;
            }
        } while ((m = (Resource) elements.nextElement()).flags != 0);

        return m;
    }

    public final Resource loadBundle(String key, boolean register, boolean headerOnly) {
        Resource m;
        try {
            m = this.loadFromRecordStore(key, headerOnly);
        } catch (IOException e) {
            m = loadFromResource(key, headerOnly);
        }

        if (m == null) {
            return null;
        } else {
            // A resource with flags 0 becomes the cache's default page. With register set, it is
            // also stored under key, replacing any earlier entry.
            if (m.flags == 0) {
                cache.defaultPage = m;
            }

            if (register) {
                cache.entries.put(key, m);
            }

            return m;
        }
    }

    private Resource loadFromResource(String key, boolean headerOnly) {
        DataInputStream in = null;

        Resource m;
        try {
            InputStream resource;
            if ((resource = this.getClass().getResourceAsStream("/" + key + ".res")) == null) {
                return null;
            }

            in = new DataInputStream(resource);
            // The updating flag is set for the read and cleared in finally even when parsing
            // fails; any exception yields null.
            ResourceManager.updating = true;
            m = cache.readPage(in, key, headerOnly, false);
            ResourceManager.writeManifestId(key, m.memSize, null);
        } catch (Exception e) {
            return null;
        } finally {
            ResourceManager.updating = false;

            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }

        }

        return m;
    }

    private Resource loadFromRecordStore(String key, boolean headerOnly) throws IOException {
        RecordStore store = null;
        DataInputStream in = null;

        try {
            Resource m = new Resource(key);
            byte[] record;
            // Record 1 holds the header and record 2 the objects, which headerOnly skips. When
            // record 1 is empty, the resource carries only its key.
            if ((record = (store = RecordStore.openRecordStore(key + ".res", false)).getRecord(1)) != null) {
                in = new DataInputStream(new ByteArrayInputStream(record));
                m.readHeader(in, false);
                in.close();
                in = null;
                if (!headerOnly && (record = store.getRecord(2)) != null) {
                    in = new DataInputStream(new ByteArrayInputStream(record));
                    m.readObjects(in);
                }
            }

            return m;
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        } finally {
            if (in != null) {
                in.close();
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }

        }
    }
}
