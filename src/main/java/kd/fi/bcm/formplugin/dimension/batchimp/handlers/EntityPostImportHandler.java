/*
 * After Entity members are overwritten, rebuilds their parent-child links in the OLAP store. Each
 * member whose parent number changed gets a link under the new parent created and the link under
 * the old parent dropped. Other dimensions and inserts are left alone.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 * 实体维度覆盖导入后，重建实体在olap中的父子关系
 */
public class EntityPostImportHandler extends AbstractDimensionImportHandler {

    public EntityPostImportHandler(DimensionImportContext context) {
        super(context);
    }

    @Override
    public void postInsert(List<PersistEntry> persistEntries) {
    }

    @Override
    public void postOverride(List<OverrideResultEntry> overrideEntries) {
		String modelNumber = ImportHelper.getNumber(context.getImportModel());
		String dimensionNumber = ImportHelper.getNumber(context.getImportDimension());
		// Compared case-insensitively, so any dimension number other than Entity in any case skips
		// all OLAP work.
		if (!("Entity").equalsIgnoreCase(dimensionNumber)) {
			return;
		}
		//收集有父节点变动的，需要重构树偏移（先创后删）
		Set<String> waitingCreateMems = new HashSet<>(overrideEntries.size());
    	Set<String> waitingDropMems = new HashSet<>(overrideEntries.size());
		overrideEntries.stream().forEach(x->{
			// Members that stay under the same parent number need no relink.
			if(x.getNewParentNumber().equals(x.getOldParentNumber())){
				return;
			}		
			String number = ImportHelper.getNumber(x.getOverridDy());
			//通过构造<parentNum>_<num>的父子关系构造olap成员信息
			waitingCreateMems.add(x.getNewParentNumber()+"_"+number);
			waitingDropMems.add(x.getOldParentNumber()+"_"+number);
		});
		//先创建偏移，后删除偏移
		if(waitingCreateMems.size()>0) {
			// Each OLAP call is skipped when its set is empty.
			OlapServiceHelper.batchCreateDimensionMembers(modelNumber, dimensionNumber,waitingCreateMems.toArray(new String[0]));
		}
		if(waitingDropMems.size()>0) {
			OlapServiceHelper.batchDropDimensionMembers(modelNumber, dimensionNumber,waitingDropMems);
		}
    }

}
