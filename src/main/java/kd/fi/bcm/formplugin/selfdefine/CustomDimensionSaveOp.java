package kd.fi.bcm.formplugin.selfdefine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Save of a dimension on the dimension page (bcm_dimension, CreateDynDimensionPlugin): a new custom dimension gets the root
 * member of its tree (numbered like the dimension) and its default member "&lt;short number&gt;None" under the root, which the
 * page then makes the default target of the model's dimension mappings; a dimension that has its root is left as it is.
 */
public class CustomDimensionSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject dimension : e.getDataEntities()) {
            String treeEntity = dimension.getString("membermodel");
            if (!"bcm_userdefinedmembertree".equals(treeEntity) || QueryServiceHelper.exists(treeEntity,
                    new QFilter[]{new QFilter("dimension", "=", dimension.getPkValue()), new QFilter("level", "=", 1)})) {
                continue;
            }
            Object modelId = dimension.get("model") instanceof DynamicObject ? dimension.getDynamicObject("model").getPkValue() : dimension.get("model");
            String number = dimension.getString("number");
            DynamicObject root = member(treeEntity, modelId, dimension, 0L, number, String.valueOf(dimension.get("name")), number);
            String none = dimension.getString("shortnumber") + "None";
            member(treeEntity, modelId, dimension, root.getLong("id"), none, none, number + "!" + none);
        }
    }

    /** A member and its tree row; parentId 0 makes the root. */
    private static DynamicObject member(String treeEntity, Object modelId, DynamicObject dimension, long parentId, String number,
                                        String name, String longNumber) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(treeEntity.substring(0, treeEntity.length() - "tree".length()));
        DimensionServiceHelper.initDimensionDyObject(member);
        member.set("number", number);
        member.set("name", name);
        member.set("model", modelId);
        member.set("dimension", dimension.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{member});
        DynamicObject tree = BusinessDataServiceHelper.newDynamicObject(treeEntity);
        DimensionServiceHelper.initDimensionDyObject(tree);
        tree.set("member", member);
        tree.set("number", number);
        tree.set("name", name);
        tree.set("longnumber", longNumber);
        tree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        tree.set("aggoprt", parentId == 0L ? "" : AggOprtEnum.ADD.sign);
        tree.set("model", modelId);
        tree.set("dimension", dimension.getPkValue());
        tree.set("isleaf", parentId != 0L);
        tree.set("level", parentId == 0L ? 1 : 2);
        tree.set("parent", parentId);
        tree.set("dseq", 1);
        tree.set("status", "C");
        tree.set("enable", 1);
        SaveServiceHelper.save(new DynamicObject[]{tree});
        return tree;
    }
}
