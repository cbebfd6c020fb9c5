package kd.fi.bcm.business.upgrade;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class DimensionTree<T,U> {
    private List<DimensionTree<String, DimensionNode>> children;
    private DimensionNode data;
    private boolean parent;

    public List<DimensionTree<String, DimensionNode>> getChildren() {
        return children;
    }

    public DimensionNode getData() {
        return data;
    }

    public int count() {
        // PENDING formplugin/dimension/util/TreeEntryNewUtil.java:52; formplugin/dimension/util/TreeEntryNewUtil.java:90
        return 0;
    }

    public void dfsWithIdx(Object value) {
        // PENDING formplugin/dimension/util/TreeEntryNewUtil.java:57
    }

    public void dfsWithoutRoot(BiConsumer<DimensionTree,Integer> consumer, int pRow) {
        // PENDING formplugin/dimension/util/TreeEntryNewUtil.java:120
    }

    public void dfsPreOrder(Object value) {
        // PENDING formplugin/dimension/batchimp/persist/PersistProxy.java:234
    }

    public void dfsPreOrder(Consumer<DimensionTree<String,DimensionNode>> setNodePath) {
        // PENDING formplugin/dimension/batchimp/plugins/ImportDiffPlugin.java:278; formplugin/dimension/batchimp/plugins/ImportDiffPlugin.java:281
    }

    public Object dfsPostTravel(Object value) {
        // PENDING formplugin/dimension/batchimp/plugins/ImportDiffPlugin.java:295
        return null;
    }

    public void setChildren(List<DimensionTree<String, DimensionNode>> arrayList) {
        this.children = arrayList;
    }

    public boolean getParent() {
        return parent;
    }

    public void setParent(boolean value) {
        this.parent = value;
    }

    public static DimensionTree<String, DynamicObject> createTreeFromDyn(DynamicObject[] dynamicObjects) {
        // PENDING formplugin/dimension/SingleMemberF7Plugin.java:1228; formplugin/dimension/SingleMemberF7Plugin.java:1278
        return null;
    }

    public void dfs(Object value) {
        // PENDING formplugin/dimension/batchimp/plugins/fieldsetting/AbstractDiffShowModel.java:645
    }

}
