package kd.fi.bcm.formplugin.dimensionnew;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Save of a model's extended dimension (bcm_dimension_ext, its edit page bcm_extdimedit): a new one gets the root member
 * of its tree (bcm_structofextend, level 1, of the dimension's number), under which the dimension manager
 * (ExtDimDisplayList) adds its business groups and their fields.
 */
public class ExtDimSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject dimension : e.getDataEntities()) {
            Object modelId = dimension.get("model") instanceof DynamicObject ? dimension.getDynamicObject("model").getPkValue() : dimension.get("model");
            if (QueryServiceHelper.exists("bcm_structofextend", new QFilter[]{new QFilter("dimension", "=", dimension.getPkValue()),
                    new QFilter("level", "=", 1)})) {
                continue;
            }
            DynamicObject root = BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
            root.set("model", modelId);
            root.set("dimension", dimension.getPkValue());
            root.set("parent", 0L);
            root.set("number", dimension.getString("number"));
            root.set("name", dimension.get("name"));
            root.set("longnumber", dimension.getString("number"));
            root.set("level", 1);
            root.set("dseq", 1);
            root.set("storagetype", StorageTypeEnum.LABEL.index);
            root.set("isleaf", true);
            root.set("status", "C");
            root.set("enable", "1");
            SaveServiceHelper.save(new DynamicObject[]{root});
        }
    }
}
