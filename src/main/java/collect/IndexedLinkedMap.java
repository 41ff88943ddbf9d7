/*
 * Adds a HashMap index from key to node, so lookups take constant time instead of scanning the
 * chain. Every insert and removal updates the index along with the chain.
 */
package collect;

import java.util.HashMap;
import java.util.Map;

/**
 * Is an implementation of LinkedEntryMap with an index manager of entries
 */
public class IndexedLinkedMap extends LinkedEntryMap {

    private HashMap map = new HashMap();

    public boolean contains(Object key) {
        return map.containsKey(key);
    }

    @Override
    protected Node findNode(Object key) {
        return (Node) map.get(key);
    }

    @Override
    public Object putIfAbsent(Object key, Object value) {
        Node node = findNode(key);
        if (node != null)
            return node.value;
        node = addNode(key, value);
        map.put(key, node);
        return null;
    }

    @Override
    public Object remove(Object key) {
        // super.remove locates the node through the overridden findNode, so the index entry must
        // still exist at that point. Removing it from the map first would leave the node linked.
        Object removed = super.remove(key);
        map.remove(key);
        return removed;
    }

    public Map.Entry getEntry(Object key) {
        return contains(key) ? (Node) map.get(key) : null;
    }
}
