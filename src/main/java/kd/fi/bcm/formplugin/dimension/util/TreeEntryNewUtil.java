/*
 * Fills the form entry "treeentryentity" with dimension members laid out as a tree. newTreeEntry
 * replaces all rows with the whole tree, and insertTreeEntry inserts one member's subtree under an
 * existing row. Both build a DimensionTree with createDimTreeWithShareRef and sort the root's
 * direct children by dseq. They then create the rows in an init block and walk the tree
 * depth-first. copyDynValue writes each node into the row whose index the walk supplies, so the
 * walk order is the row order.
 */
package kd.fi.bcm.formplugin.dimension.util;

import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;

public class TreeEntryNewUtil {

    public static final String ENTRY_ENTITY = "treeentryentity";

    public static final String SHAREMEMBERPROPSHOW_CHANGETYPE = "sharePop_cache_01";

    public static final String SHAREMEMBERPROPSHOW_NAME = "sharePop_cache_03";

    public static final String SHAREMEMBERPROPSHOW_BIZEFFDATE = "sharePop_cache_02";


    /**
     * Existing rows are removed first, so a null tree leaves the entry empty. One row is created
     * per node counted by tree.count(), and the walk numbers rows from 0.
     */
    public static void newTreeEntry(IDataModel dataModel, DynamicObjectCollection dync, List<String> entryFields) {
    	AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
    	model.deleteEntryData(ENTRY_ENTITY);

    	model.getDataEntity(true);
    	
        DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(dync.toArray(new DynamicObject[0]));
        if (tree == null) {
             return;
        }
        //更新longnumber
        if (entryFields.contains("longnumber")) DimensionNode.updateLongNumber(tree);
        List<DimensionTree<String, DimensionNode>> children = tree.getChildren();

        // Only the root's direct children are sorted here.
        children.sort(Comparator.comparingInt(o -> o.getData().getDseq()));
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_ENTITY, tree.count());
        model.endInit();
        
        // Every node is read with the properties of the root's object type, so all members must
        // share that type.
        DynamicObjectType type = tree.getData().getDyn().getDynamicObjectType();
        DataEntityPropertyCollection properties = type.getProperties();
        tree.dfsWithIdx((t, idx) -> {
        	DimensionNode node = t.getData();
        	DynamicObject rowObj = model.getEntryRowEntity(ENTRY_ENTITY, idx);
            copyDynValue(entryFields, properties, node, rowObj);
        }, 0);
    }
    
    /**
     * Inserts the subtree read of the member at row pRow below it (view-only below a shared member).
     * The root node takes the id pid and the given storage type, and it is not written as a row.
     */
    public static void insertTreeEntry(IDataModel model,
									   DynamicObjectCollection members,
									   List<String> entryFields,
									   int pRow,
									   long pid,
									   String storageType,
									   String entityName) {
        DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(members.toArray(new DynamicObject[0]));
        if (tree == null) {
             return;
        }
        DimensionNode rootStoredNode = tree.getData();
        DynamicObject rootStoredDyn = rootStoredNode.getDyn();
        List<DimensionTree<String, DimensionNode>> children = tree.getChildren();
        children.sort(Comparator.comparingInt(o -> o.getData().getDseq()));

        // A new root carries the parent row's id (pid) and the given storage type, so inserted
        // children link to that row rather than to the stored member's id.
        DimensionNode rootSharedNode = new DimensionNode(rootStoredDyn);
        rootSharedNode.setId(pid);
        rootSharedNode.setStorageType(storageType);

        DimensionTree<String, DimensionNode> rootSharedTree = new DimensionTree<>(rootStoredDyn.getString("number"), rootSharedNode);
        DimensionNode.refChildrenOfDim(rootSharedTree, tree, 0, entityName);
        int count = rootSharedTree.count();
        // A count of 1 or less means the root alone, so there is nothing to insert.
        if (count <= 1) {
        	return;
        }
        
        model.getDataEntity(true);
        
        // The parent row's long number seeds the new root, and the descendants' long numbers are
        // derived from it.
        if (entryFields.contains("longnumber")) {
        	DynamicObject pRowEntity = model.getEntryRowEntity(ENTRY_ENTITY, pRow);
        	String longnumber = pRowEntity.getString("longnumber");
        	rootSharedTree.getData().setLongNumber(longnumber);
            DimensionNode.updateLongNumber(rootSharedTree);            
        }

        model.beginInit();
        model.batchInsertEntryRow(ENTRY_ENTITY, pRow, count - 1);
        model.endInit();
        
        DynamicObjectType type = rootStoredDyn.getDynamicObjectType();
        DataEntityPropertyCollection properties = type.getProperties();
        BiConsumer<DimensionTree, Integer> consumer = (t, idx) -> {
        	DimensionNode node = (DimensionNode) t.getData();
            DynamicObject rowObj = model.getEntryRowEntity(ENTRY_ENTITY, idx);
            copyDynValue(entryFields, properties, node, rowObj);
        };
        // The root is not written, so writing starts one row below the parent. For example, with
        // pRow 4 and a root plus three descendants, count is 4, three rows are inserted, and nodes
        // go to rows 5, 6 and 7.
        pRow++;
        rootSharedTree.dfsWithoutRoot(consumer, pRow);
    }

	/**
	 * Most fields copy the same-named property from the node's object. The listed fields take node
	 * values or build text instead. For showdproperty, up to ten pairs become "dppaname:dpname;",
	 * skipping any pair with an empty side. For example, a pair Color/Red gives "Color:Red;".
	 * cycle writes the two date-range fields and no "cycle" value.
	 */
	public static void copyDynValue(List<String> entryFields, DataEntityPropertyCollection properties,
			DimensionNode node, DynamicObject rowObj) {
		DynamicObject dyn = node.getDyn();
        for(String field: entryFields) {
        	if("showdproperty".equals(field)) {
        		StringBuilder sb = new StringBuilder();
        		for(int i = 1; i <= 10; i++ ) {
        			String dpname = (String) properties.get("dpname" + i).getValueFast(dyn);
        			String dppaname = (String) properties.get("dppaname" + i).getValueFast(dyn);
        			if(StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
        				sb.append(dppaname).append(':').append(dpname).append(';');
        			}
        		}
        		rowObj.set(field, sb.toString());
        	}else if("cycle".equals(field)) {
        		rowObj.set("daterangefield_startdate", properties.get("daterangefield_startdate1").getValueFast(dyn));
        		rowObj.set("daterangefield_enddate", properties.get("daterangefield_enddate1").getValueFast(dyn));
        	}else if("memberid".equals(field)) {
        		rowObj.set(field, node.getMemberId());
        	}else if("storagetype".equals(field)) {
        		rowObj.set(field, node.getStorageType());
        	}else if("aggoprt".equals(field)) {
        		rowObj.set(field, node.getAggoprt());
        	}else if("modifytime".equals(field)) {
        		rowObj.set(field, node.getModifyTime());
        	}else if("modifier".equals(field)) {
        		rowObj.set(field, node.getModifier());
        	}else if("longnumber".equals(field)){
        		rowObj.set(field, node.getLongNumber());
            }else if ("diffstatus".equals(field)){
                rowObj.set("diffstatus", node.getPropExtend("diffstatus"));
            }else if ("nodetype".equals(field)){
                rowObj.set(field,node.getNodeType().getValue());
            } else {
        		rowObj.set(field, properties.get(field).getValueFast(dyn));
        	}
        }
        // These three are written for every row whatever entryFields holds. isgroupnode is true
        // for any node that is not a leaf.
        rowObj.set("id", node.getId());
        rowObj.set("isgroupnode", !node.isLeaf());
        rowObj.set("pid", node.getParent());
	}

}
