package kd.fi.bcm.formplugin.dimensionnew;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Save of a member on its member page (the member save's server operation is not in the project): the member is created in
 * the model's cube under its parent with its aggregation operator, as the model's first members are (ModelInitHelper.initOLAPBase),
 * so the cube adds it into its parent; a shared member is left out there as well.
 */
public class MemberOlapSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject member : e.getDataEntities()) {
            DynamicObject saved = QueryServiceHelper.queryOne(member.getDataEntityType().getName(),
                    "model.number, dimension.number, number, aggoprt, parent.number, storagetype", new QFilter("id", "=", member.getPkValue()).toArray());
            if (saved != null && !StorageTypeEnum.SHARE.index.equals(saved.getString("storagetype"))) {
                String aggOprt = saved.getString("aggoprt");
                OlapServiceHelper.createMember(saved.getString("model.number"), saved.getString("dimension.number"), saved.getString("number"),
                        aggOprt == null || aggOprt.trim().isEmpty() ? 1 : saved.getInt("aggoprt"), saved.getString("parent.number"));
            }
        }
    }
}
