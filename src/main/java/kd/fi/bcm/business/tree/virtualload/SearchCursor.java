package kd.fi.bcm.business.tree.virtualload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks through the hits of a tree search: next and prev move round the list, and the node
 * shown before the last move is remembered so that its highlight can be cleared.
 */
public class SearchCursor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> items = new ArrayList<>();

    private int index = -1;

    private String prevNodeId;

    public void addSearchItem(String nodeId) {
        items.add(nodeId);
    }

    /** The next hit, going back to the first after the last; null when there are no hits. */
    public String next() {
        if (items.isEmpty()) {
            return null;
        }
        prevNodeId = index >= 0 ? items.get(index) : null;
        index = (index + 1) % items.size();
        return items.get(index);
    }

    /** The previous hit, going to the last before the first; null when there are no hits. */
    public String prev() {
        if (items.isEmpty()) {
            return null;
        }
        prevNodeId = index >= 0 ? items.get(index) : null;
        index = index <= 0 ? items.size() - 1 : index - 1;
        return items.get(index);
    }

    public String getPrevNodeId() {
        return prevNodeId;
    }
}
