/*
 * After currency members are inserted, asks DimensionServiceHelper to create a process member for
 * each one. It passes the model id, the new member, the model number and this handler's class
 * name. Overwrites need no follow-up.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.List;

import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 * 币种成员新增导入后，为每个新增成员创建对应的过程成员
 */
public class CurrencyPostImportHandler extends AbstractDimensionImportHandler {

    public CurrencyPostImportHandler(DimensionImportContext context) {
        super(context);
    }

    @Override
    public void postInsert(List<PersistEntry> persistEntries) {
        // A null or empty list does nothing.
        if (CollectionUtils.isEmpty(persistEntries)) {
            return;
        }
        persistEntries.stream().forEach(x -> {
            DimensionServiceHelper.createProcessMember(getModelId(), x.getMemberTreeDy(), context.getImportModel().getString("number") ,this.getClass().getName()); 
        });
    }

    @Override
    public void postOverride(List<OverrideResultEntry> overrideEntries) {
    }

}
