package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.fi.bcm.spread.model.HeadObject;

/**
 * One side header of a sheet: the dimensions along it (by number) and one {@link HeadObject}
 * (the members) per row or column.
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> dimNums = new ArrayList<>();
    private final List<HeadObject> objects = new ArrayList<>();

    public List<String> getDimNums() {
        return dimNums;
    }

    public void setDimNums(List<String> dimNums) {
        this.dimNums = dimNums == null ? new ArrayList<>() : dimNums;
    }

    public List<HeadObject> getObjects() {
        return objects;
    }

    /** The header object at the index; with create true it is made (the places before it without one hold null). */
    public HeadObject get(int index, boolean create) {
        if (index < 0) {
            return null;
        }
        if (index >= objects.size()) {
            if (!create) {
                return null;
            }
            while (objects.size() <= index) {
                objects.add(null);
            }
        }
        HeadObject o = objects.get(index);
        if (o == null && create) {
            o = new HeadObject();
            o.setIndex(index);
            objects.set(index, o);
        }
        return o;
    }

    public HeadObject get(Integer index, boolean create) {
        return get(index.intValue(), create);
    }

    /** Visits the objects; each one's index is its place in the header (lines inserted before it move it). */
    public void iteratorObjects(Consumer<HeadObject> action) {
        iteratorObjects(0, objects.size() - 1, action);
    }

    /** Visits the objects from start to end (inclusive, within the list). */
    public void iteratorObjects(int start, int end, Consumer<HeadObject> action) {
        List<HeadObject> visited = new ArrayList<>(objects);
        for (int i = Math.max(0, start); i <= end && i < visited.size(); i++) {
            if (visited.get(i) != null) {
                visited.get(i).setIndex(i);
            }
            action.accept(visited.get(i));
        }
    }

    public void clear() {
        objects.clear();
        dimNums = new ArrayList<>();
    }
}
