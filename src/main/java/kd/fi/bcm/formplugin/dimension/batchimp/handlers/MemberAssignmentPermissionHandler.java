/*
 * Replaces member assignment permissions for imported rows. It deletes every bcm_memberperm record
 * whose member is one of the rows' ids within the model. It then saves the permission objects each
 * row carries in its memberAssignmentPermission value.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 *成员分配权限处理
 */
public class MemberAssignmentPermissionHandler implements IDimensionImportHandler {

	@Override
	public void postInsert(List<PersistEntry> persistEntries) {
		// Ends as the model of the last entry, so one model is used for all rows; with no entries
		// it stays 0.
		long modelId = 0;
		List<Map<String,Object>> rowDataLit = new ArrayList<>(persistEntries.size());
		for(PersistEntry persistEntry : persistEntries) {
			rowDataLit.add(persistEntry.getBillWrap().getBill().getData());
			modelId = persistEntry.getMemberTreeDy().getLong("model");
		}
		dealMemberAssignmentPermission(rowDataLit,modelId);
	}

	@Override
	public void postOverride(List<OverrideResultEntry> overrideEntries) {
		List<Map<String,Object>> rowDataLit = new ArrayList<>(overrideEntries.size());
		long modelId = 0;
		for(OverrideResultEntry overrideResultEntry : overrideEntries) {
			rowDataLit.add(overrideResultEntry.getBillWrap().getBill().getData());
			// On this path the model field holds a nested object, so its id is read instead of a
			// plain long.
			modelId = ((DynamicObject)overrideResultEntry.getOverridDy().get("model")).getLong("id");
		}
		dealMemberAssignmentPermission(rowDataLit,modelId);
	}
	
	private void dealMemberAssignmentPermission(List<Map<String,Object>> rowDataLit,long modelId) {
		
		//成员分配权限先将已有的全部删除，然后再添加，1.删除
		DeleteServiceHelper.delete("bcm_memberperm", new QFilter[] {new QFilter("member","in",rowDataLit.stream().map(x->x.get("id")).collect(Collectors.toList())).and(new QFilter("model","=",modelId))});
		//2.添加
		List<DynamicObject> allMemPermissions = new ArrayList<>(rowDataLit.size());
		// Rows with no permissions still had their old records deleted above, so they end with
		// none.
		for(Map<String,Object> singMap : rowDataLit) {
			@SuppressWarnings("unchecked")
			List<DynamicObject> memPermissions = (List<DynamicObject>) singMap.get("memberAssignmentPermission");
			if(memPermissions == null || memPermissions.size() == 0) {
				continue;
			}
			allMemPermissions.addAll(memPermissions);
		}
		// The save is skipped when no row carried any permission.
		if(allMemPermissions.size() != 0) {
			SaveServiceHelper.save(allMemPermissions.toArray(new DynamicObject[allMemPermissions.size()]));
		}
		
	}

}
