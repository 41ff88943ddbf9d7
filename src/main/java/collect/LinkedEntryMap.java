/*
 * Keeps unique keys in insertion order as a doubly linked chain of immutable entries, found by a
 * linear scan that subclasses can replace. Each iterator registers itself in a weak map. Every
 * removal tells all registered iterators about the node before unlinking it, so an iterator can
 * step past it. This lets entries be removed while iterating without any exception.
 */
package collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedEntryMap implements Iterable {

    /**
     * An immutable key/value pair that keeps its place in the chain. equals and hashCode call
     * methods on the key and the value, so both must be non-null.
     */
    static class Node implements Map.Entry {
        final Object key;
        final Object value;
        Node next;
        Node prev;


        Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof Node)) {
                return false;
            }

            Node e = (Node) o;


            return key.equals(e.key) && value.equals(e.value);
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public Object setValue(Object object) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    Node head;
    private Node tail;
    /**
     * Holds the live iterators as weak keys, so an iterator no longer referenced drops out on its
     * own. The Boolean values are never read.
     */
    private WeakHashMap listeners = new WeakHashMap();

    private int count = 0;

    public Map.Entry getHead() {
        return head;
    }

    /**
     * Walks from head and compares with equals on each stored key; this takes time in proportion
     * to size, and stored keys must be non-null.
     */
    protected Node findNode(Object key) {
        Node next = head;
        while (next != null) {
            if (next.key.equals(key))
                return next;
            next = next.next;
        }
        return null;
    }

    public Iterator descendingIterator() {
        DescendingIterator descendingIterator = new DescendingIterator(tail, head);
        listeners.put(descendingIterator, false);
        return descendingIterator;
    }

    public SnapshotIterator newSnapshotIterator() {
        SnapshotIterator iterator = new SnapshotIterator();
        listeners.put(iterator, false);
        return iterator;
    }

    interface ModificationListener {
        void onNodeRemoved(Node node);
    }

    /**
     * Order matters: [a=1, b=2] and [b=2, a=1] have the same size, but their first entries differ,
     * so the result is false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (!(obj instanceof LinkedEntryMap))
            return false;

        LinkedEntryMap entryMap = (LinkedEntryMap) obj;

        if (size() != entryMap.size())
            return false;

        Iterator entries = iterator();
        Iterator otherEntries = entryMap.iterator();

        while (entries.hasNext() && otherEntries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            Object otherEntry = otherEntries.next();

            if ((entry == null && otherEntry != null) || (entry != null && !(entry.equals(otherEntry)))) {
                return false;
            }
        }

        return !(entries.hasNext() || otherEntries.hasNext());
    }

    public Map.Entry getTail() {
        return tail;
    }

    /**
     * Appends at the tail without checking for duplicates; callers check with findNode first.
     */
    protected Node addNode(Object key, Object value) {
        Node n = new Node(key, value);
        count++;
        Node t = tail;

        if (t == null) {
            tail = head = n;
        } else {
            t.next = n;
            n.prev = t;
            tail = n;
        }

        return n;
    }

    @Override
    public int hashCode() {
        // Sums the entry hashes, so order does not affect it: both lists in the equals example
        // hash the same.
        int h = 0;
        for (Object o : this)
            h += o.hashCode();

        return h;
    }

    /**
     * An existing key keeps its value, which is returned; null means the pair was added.
     */
    public Object putIfAbsent(Object key, Object value) {
        Node node = findNode(key);

        if (node != null)
            return node.value;

        addNode(key, value);
        return null;
    }

    @Override
    public Iterator iterator() {
        AscendingIterator ascendingIterator = new AscendingIterator(head, tail);
        listeners.put(ascendingIterator, false);
        return ascendingIterator;
    }

    public Object remove(Object key) {
        Node node = findNode(key);

        if (node == null)
            return null;

        count--;

        // Listeners are told before the links are cleared, so they can still follow node.prev and
        // node.next to step past it.
        if (!listeners.isEmpty()) {
            for (Object o : listeners.keySet()) {
                ((ModificationListener) o).onNodeRemoved(node);
            }
        }

        Node prev = node.prev;
        Node next = node.next;
        if (prev != null)
            prev.next = node.next;
        else
            head = node.next;

        if (next != null)
            next.prev = prev;
        else
            tail = prev;

        // The removed node keeps no links, so holding on to it reaches nothing in the chain.
        node.next = node.prev = null;

        return node.value;
    }

    public int size() {
        return count;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        Iterator i = iterator();
        while (i.hasNext()) {
            sb.append(i.next().toString());
            if (i.hasNext())
                sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Walks from start to end with predecessor() and stops after returning end. End is fixed when
     * the iterator is made, so nodes appended later are not visited.
     */
    private static abstract class BaseNodeIterator implements Iterator, ModificationListener {
        Node end;
        Node cursor;

        BaseNodeIterator(Node start, Node end) {
            this.end = end;
            this.cursor = start;
        }

        private Node advance() {
            // Returns null once the cursor has reached end, or when the map was empty at creation
            // and end is null.
            if (cursor != end && end != null)
                return predecessor(cursor);
            return null;
        }

        @Override
        public void onNodeRemoved(Node node) {
            if (end == node && node == cursor)
                end = cursor = null;

            if (end == node) {
                end = successor(end);
            }

            if (cursor == node) {
                cursor = advance();
            }
        }

        abstract Node successor(Node node);

        abstract Node predecessor(Node node);


        @Override
        public Map.Entry next() {
            Node e = cursor;
            cursor = advance();
            return e;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }
    }

    /**
     * Goes from head to tail: predecessor() follows next, and successor() follows prev when end
     * has to step back.
     */
    static class AscendingIterator extends BaseNodeIterator {
        AscendingIterator(Node start, Node end) {
            super(start, end);
        }

        @Override
        Node successor(Node node) {
            return node.prev;
        }

        @Override
        Node predecessor(Node node) {
            return node.next;
        }
    }

    /**
     * Reads head and next at each step instead of a fixed end, so entries appended during
     * iteration are visited. If the current node is removed, it steps to its prev. When there is
     * no prev, started turns true again, so the next call restarts at the new head: with A,B,C and
     * current A, removing A makes next() return B.
     */
    private class SnapshotIterator implements Iterator, ModificationListener {
        private boolean started = true;
        private Node current;

        @Override
        public void onNodeRemoved(Node node) {
            if (node == current) {
                current = current.prev;
                started = current == null;
            }
        }

        @Override
        public boolean hasNext() {
            if (started)
                return head != null;

            return current != null && current.next != null;
        }

        @Override
        public Map.Entry next() {
            if (started) {
                started = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }
    }

    /**
     * Goes from tail to head, the mirror of the ascending walk.
     */
    private static class DescendingIterator extends BaseNodeIterator {
        DescendingIterator(Node start, Node end) {
            super(start, end);
        }

        @Override
        Node successor(Node node) {
            return node.next;
        }

        @Override
        Node predecessor(Node node) {
            return node.prev;
        }
    }
}
