// Stand-in for com.sun.xml.tree.TreeWalker (the old Project X XML parser):
// walks a DOM subtree in document order, starting at its root.
package com.sun.xml.tree;

import org.w3c.dom.Node;

public class TreeWalker {

    private Node start;
    private Node current;

    public TreeWalker(Node start) {
        this.start = start;
        this.current = start;
    }

    public Node getCurrent() {
        return current;
    }

    /** The next node in document order within the subtree, or null. */
    public Node getNext() {
        if (current == null) {
            return null;
        }
        if (current.getFirstChild() != null) {
            return current = current.getFirstChild();
        }
        for (Node n = current; n != null && n != start; n = n.getParentNode()) {
            if (n.getNextSibling() != null) {
                return current = n.getNextSibling();
            }
        }
        return current = null;
    }
}
