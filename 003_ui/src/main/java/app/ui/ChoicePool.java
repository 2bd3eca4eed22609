package app.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Keeps pools of pages, chooses pages from the first pool by weight or in
 * turn, and looks up, saves and restores pages of the second pool.
 */
public final class ChoicePool {
    /**
     * Pages registered with type 1; choices are made among them.
     */
    public Vector firstList = new Vector();

    /**
     * Pages registered with type 2; they are looked up by id and saved.
     */
    public Vector secondList = new Vector();
    public Random random = new Random();
    private int currentIndex = -1;
    public int[] ids;
    public long[] values;
    private static ChoicePool instance;

    /**
     * Creates the pool and makes it the single instance.
     */
    public ChoicePool() {
        // Every new ChoicePool replaces the shared instance.
        instance = this;
    }

    /**
     * Returns reference to the single instance of the ChoicePool
     */
    public static final synchronized ChoicePool getInstance() {
        if (instance == null) {
            instance = new ChoicePool();
        }

        return instance;
    }

    /**
     * Resets the single instance of the ChoicePool to null.
     */
    public static final synchronized void reset() {
        instance = null;
    }

    /**
     * Adds a page to the list matching its type. A page with the same id
     * that is already in the list is removed.
     *
     * @param page The page to be registered.
     */
    public final void register(Page page) {
        Vector collection = null;

        if (page.type == 1) {
            collection = firstList;
        } else if (page.type == 2) {
            collection = secondList;
        } else {
            return;
        }

        if (collection != null) {
            Page p;

            for (int i = 0; i < collection.size(); i++) {
                p = (Page) collection.elementAt(i);

                // The same object already present leaves the list unchanged. A different page with
                // the same id is removed, and the new page goes at the end.
                if (p == page) { // reference comparison, not .equals()
                    return;
                } else if (p.id == page.id) {
                    collection.removeElementAt(i);
                }
            }

            collection.addElement(page);
        }
    }

    /**
     * Returns the page with the given revision ID or null if no such revision
     * could be found. If the revision could not be found, the ID is converted
     * to its page ID and it is searched for again.
     */
    public final Page findById(int revision) {
        long pageId;

        Page p;
        Enumeration enumeration = secondList.elements();

        while (enumeration.hasMoreElements()) {
            if ((p = (Page) enumeration.nextElement()).revision == revision) {
                return p;
            }
        }

        // This falls back to the ids/values mapping loaded from a type 9 resource object.
        if ((pageId = mapId(revision)) != -1) {
            enumeration = secondList.elements();

            while (enumeration.hasMoreElements()) {
                p = (Page) enumeration.nextElement();

                if (p.id == pageId) {
                    return p;
                }
            }
        }

        return null;
    }

    /**
     * Calls pickWeighted and consumes the returned Page.
     *
     * @return The Page that was chosen for display.
     */
    public final Page pickNext(Constants screen) {
        Page p;

        if ((p = pickWeighted(screen)) != null) {
            // The page is consumed only when one was picked.
            p.consume();
        }

        return p;
    }

    /**
     * Chooses the page to display based on a weighted-range. Unusable pages
     * are removed first; the choice is made in the [0, sizeOfWorld) interval,
     * where sizeOfWorld is the sum of the remaining weights of the pages.
     *
     * @return The Page that was chosen for display.
     */
    private final Page pickWeighted(Constants screen) {
        Vector r = new Vector();
        Page p;
        Enumeration enumeration;

        // Build the list of pages that are usable and sum up their weights to
        // determine the size of the world.

        int sizeOfWorld = 0;
        int worldValue;
        enumeration = firstList.elements();

        while (enumeration.hasMoreElements()) {
            p = (Page) enumeration.nextElement();

            // Unusable pages are removed from firstList for good, not just skipped for this pick.
            if (!p.canUse()) {
                r.addElement(p);
            } else {
                sizeOfWorld += p.remaining();
            }
        }

        enumeration = r.elements();

        while (enumeration.hasMoreElements()) {
            firstList.removeElement(enumeration.nextElement());
        }

        // No usable pages are in the list, so choose round-robin instead.

        if (sizeOfWorld == 0) {
            return pickRoundRobin();
        }

        // Example: weights 2 and 3 give sizeOfWorld 5. Values 0-1 pick the first page and 2-4 pick
        // the second.
        worldValue = random.nextInt(sizeOfWorld);

        int lowerBound = 0;
        enumeration = firstList.elements();

        while (enumeration.hasMoreElements()) {
            p = (Page) enumeration.nextElement();

            int currentWeight = p.remaining();

            if (worldValue >= lowerBound && worldValue < (lowerBound +
                    currentWeight)) {
                return p;
            }

            lowerBound += currentWeight;
        }

        return null;
    }

    /**
     * Chooses the next page to display, using a primitive round-robin approach.
     * The search starts after the last chosen page and stops at the first page
     * whose flag is set.
     *
     * @return The Page that was chosen for display.
     */
    private final Page pickRoundRobin() {
        Page p;

        int size = firstList.size();
        // Example: size 4 and currentIndex 2 check 3, 0 and 1, then stop at 2 without testing it.
        // If none is flagged, page 2 is returned again. On the first call, or once removed pages
        // have left currentIndex past the end, 0 to size-1 is scanned once.
        if (currentIndex >= size) {
            currentIndex = -1;
        }
        int start = (currentIndex == -1) ? 0 : ((currentIndex + 1) % size);

        for (int i = start;
             (currentIndex == -1) ? (i < size) : (i != currentIndex);
             i++, i %= size) {
            if ((p = (Page) firstList.elementAt(i)).hasFlag()) {
                currentIndex = i;

                break;
            }
        }

        return ((currentIndex != -1) && (currentIndex < size))
                ? (Page) firstList.elementAt(currentIndex) : null;
    }

    /**
     * Appends page descriptions into the given StringBuffer.
     */
    public final void appendDescriptions(StringBuffer text) {
        boolean success = true;

        for (int i = 0; i < secondList.size(); i++) {
            // Each page receives the negation of what the previous appendTo returned. The first
            // receives true.
            success = !((Page) secondList.elementAt(i)).appendTo(text,
                    success);
        }
    }

    /**
     * Resets all the pages in the second list.
     */
    public final void updateAll() {
        Page p;

        for (int i = 0; i < secondList.size(); i++) {
            p = (Page) secondList.elementAt(i);
            p.resetCounts();
        }
    }

    /**
     * Maps a revision identifier to its page identifier, if such a mapping
     * exists; otherwise, -1 is returned.
     */
    public final long mapId(long rid) {
        // ids[i] maps to values[i]; with no id map loaded nothing maps.
        for (int i = 0; ids != null && i < ids.length; i++) {
            if (ids[i] == rid) {
                return values[i];
            }
        }

        return -1;
    }

    /**
     * Saves the ChoicePool to the given DataOutputStream.
     */
    public final void save(DataOutputStream dos) throws IOException {
        // Format: an int count, then a long page id and the page's own data for each page.
        dos.writeInt(secondList.size());

        Page p;

        for (int i = 0; i < secondList.size(); i++) {
            p = (Page) secondList.elementAt(i);

            dos.writeLong(p.id);

            p.write(dos);
        }
    }

    /**
     * Restores the ChoicePool from the given DataInputStream.
     */
    public final void restore(DataInputStream dis) throws IOException {
        int entryNum = dis.readInt();
        int i;

        Page p;

        for (i = 0; i < entryNum; i++) {
            long pageID = dis.readLong();
            int j;

            // Pages are matched by id, so the saved order need not match secondList.
            for (j = 0; j < secondList.size(); j++) {
                p = (Page) secondList.elementAt(j);

                if (p.id == pageID) {
                    p.read(dis);

                    break;
                }
            }

            // An entry had nothing to back it up in collection, so it must be
            // now considered void and skipped.

            if (j == secondList.size()) {
                // Skipping the unmatched entry keeps the stream aligned for the entries that
                // follow.
                Page.skip(dis);
            }
        }
    }
}
