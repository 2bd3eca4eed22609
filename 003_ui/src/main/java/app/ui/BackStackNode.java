/*
 * Singly linked back-stack of screens, where the receiver is the head and push returns a new head
 * linked to it. push reuses an existing node for the same document and screen title, and trims
 * older nodes to keep App.historyDepth entries. clear walks the whole chain, releasing documents
 * and owners.
 */
package app.ui;

public final class BackStackNode {
    public Link owner;
    public MmlDocument document;
    public String key;
    public BackStackNode next;
    public int index = -1;
    public int depth;

    public BackStackNode(Link owner, MmlDocument document, ScreenData screen, BackStackNode next) {
        this.owner = owner;
        this.document = document;
        this.key = screen.title;
        this.next = next;
    }

    public final BackStackNode push(Link owner, MmlDocument document, ScreenData screen) {
        int count;
        BackStackNode node;
        // Only the leading run of nodes that share this document is searched, so returning to a
        // title already there yields that node instead of a new one.
        for(node = this; node != null && node.document == document; node = node.next) {
            if (node.key.equals(screen.title)) {
                return node;
            }
        }

        count = 1;
        BackStackNode cutoff = null;

        for(node = this; node.next != null; node = node.next) {
            ++count;
            if (count == App.historyDepth) {
                cutoff = node;
            } else if (count > App.historyDepth) {
                if (node.document != null) {
                    node.document.clear();
                }

                node.document = null;
                node.owner = null;
            }
        }

        // With historyDepth 3 the cutoff is the second node, so after cutting, the new head plus
        // two older nodes makes three.
        if (cutoff != null) {
            cutoff.next = null;
        }

        return new BackStackNode(owner, document, screen, this);
    }

    public final void clear() {
        for(BackStackNode node = this; node != null; node = node.next) {
            if (node.document != null) {
                node.document.clear();
                node.document = null;
            }

            node.owner = null;
        }

    }
}
