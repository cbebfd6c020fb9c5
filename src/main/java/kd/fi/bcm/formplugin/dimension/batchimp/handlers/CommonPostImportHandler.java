/*
 * Runs follow-up work after dimension members are imported. After an insert, each new share-type
 * member takes properties from the stored member with the same number. Those members are saved in
 * a new transaction per batch, and then a save log for every inserted row is written
 * asynchronously. After an overwrite, every share member whose number matches an overwritten
 * stored member is resynced and saved the same way. An edit log pairing each original with its
 * overwritten object is then written asynchronously. Sync failures are logged and rethrown; save
 * failures mark the transaction for rollback and are rethrown as KDBizException.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ShareMemberHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;

public class CommonPostImportHandler extends AbstractDimensionImportHandler {

	public CommonPostImportHandler(DimensionImportContext context) {
		super(context);
	}

	@Override
	public void postInsert(List<PersistEntry> persistEntries) {
		// Only share-type rows are resynced here, but stored rows are still logged further down.
		List<PersistEntry> newShareEntries = persistEntries.stream().filter(x -> ImportHelper.isShareType(x.getMemberTreeDy())).collect(Collectors.toList());
		
		BatchProcessHelper.batchHandle(newShareEntries,2000, (subNewEntries)->{
			subNewEntries.stream().forEach(x->{
				try {
					DynamicObject shareMember = x.getMemberTreeDy();
					DynamicObject storeMember = PersistProxy.instance.getNonShareMember(ImportHelper.getNumber(shareMember), false).get();
					long parentId = ImportHelper.getBaseDataIdCompatible(shareMember,"parent");
					DynamicObject parentDy = PersistProxy.instance.getById(parentId, false);
					long dimensionId = context.getImportDimension().getLong("id");
					// The flag is true only when the share member's parent loads and is itself
					// share-type; a parent that cannot be loaded counts as not share.
					ShareMemberHelper.syncStorageSourcePropertyToShare(dimensionId, storeMember, shareMember, Objects.nonNull(parentDy)&&ImportHelper.isShareType(parentDy),storeMember.getString("name"));
				} catch (Exception e2) {
					LOG.error("failed to sync the properties of source memebers to new share member", e2);
					throw e2;
				}
				});
			if (subNewEntries.size()>0) {
				// Each batch saves in its own new transaction, so a failure rolls back only that
				// batch. The log keeps the full exception, while the thrown KDBizException carries
				// only its message.
				try (TXHandle tx = TX.requiresNew("postinsertBatch")){
					try {
						PersistProxy.instance.batchSaveOrUpdate(subNewEntries.stream().map(x->x.getMemberTreeDy()).collect(Collectors.toList()));
					} catch (Throwable e) {
						LOG.error("dimension_import_postinsert share_member rollback, error:" + e.getMessage(), e);
						tx.markRollback();
						throw new KDBizException(e.getMessage());
					}
					
				}
			}
			return Collections.EMPTY_LIST;
		},null,4);
		
		// Gathers the member objects of all rows, share and stored alike, for the asynchronous
		// save log.
		DynamicObject[] memberDds = new DynamicObject[persistEntries.size()];
		for (int i = 0; i < persistEntries.size(); i++) {
			memberDds[i] = persistEntries.get(i).getMemberTreeDy();
		}
		BatchProcessHelper.handleAsync(() -> SaveDimMemberHelper.batchSaveLog(memberDds));
	}

	@Override
	public void postOverride(List<OverrideResultEntry> overrideEntries) {
		List<DynamicObject> originDys = overrideEntries.stream().map(x->x.getOriginDy()).collect(Collectors.toList());
		// Keyed by number; two origin rows with the same number make toMap throw
		// IllegalStateException.
		Map<String, String> originNames = originDys.stream().collect(Collectors.toMap(d->d.getString("number"), d->d.getString("name")));
		List<DynamicObject> overrideDys = overrideEntries.stream().map(x->x.getOverridDy()).collect(Collectors.toList());
		updateShareMember(originNames, overrideDys);
		handModifyLogAsync(overrideEntries.stream()
				.map(x->new Pair<DynamicObject, DynamicObject>(x.getOriginDy(), x.getOverridDy())).collect(Collectors.toList()),
				DimMemberOperateTypeEnum.IMPORT_EDIT);
	}
	
	/**
	 * Returns at once on a null or empty list. Otherwise the update log is handed to handleAsync
	 * with the overwritten objects and a lookup for their originals.
	 */
	public static void  handModifyLogAsync(List<Pair<DynamicObject,DynamicObject>> originUpdatedDys, DimMemberOperateTypeEnum type){
		if(CollectionUtils.isEmpty(originUpdatedDys)){
			return;
		}
		//批量获取旧数据
		Map<Long, DynamicObject> oldMemberMap = originUpdatedDys.stream().collect(Collectors.toMap(x->x.p2.getLong("id"), x->x.p1));
		
		// Finds the original by the overwritten object's id. When none is found, it loads the
		// original from the database using the entity type of the first overwritten object.
		Function<Long,DynamicObject> getOriginDyByIdFunc = (id) -> {
			DynamicObject oldMember = oldMemberMap.get(id);
			
			if(Objects.isNull(oldMember)){
				oldMember = BusinessDataServiceHelper.loadSingle(id,originUpdatedDys.get(0).p2.getDynamicObjectType());
			}
			return oldMember;
		};
		
		BatchProcessHelper.handleAsync(() -> {
			SaveDimMemberHelper.saveBatchImportUpdateLog(originUpdatedDys.stream().map(x->x.p2).collect(Collectors.toList()), type, getOriginDyByIdFunc);
		});
	}
	
	private void updateShareMember(Map<String, String> originNames,List<DynamicObject> overridedStoreMembers) {
		
		if(CollectionUtils.isEmpty(overridedStoreMembers)) {
			return;
		}
		
		BatchProcessHelper.batchHandle(overridedStoreMembers,2000, (subOverrideMems)->{
			List<DynamicObject> needOverrideShareMems = new ArrayList<>(16);
			subOverrideMems.stream().forEach(x->{
				// For each overwritten stored member, every share member with the same number is
				// resynced.
				List<DynamicObject> shareMembers = PersistProxy.instance.listShareMembers(ImportHelper.getNumber(x));
				for (DynamicObject shareMember : shareMembers) 
				{
					try {
						long parentId = ImportHelper.getBaseDataIdCompatible(x,"parent");
						DynamicObject parentDy = PersistProxy.instance.getById(parentId,false);
						long dimensionId = context.getImportDimension().getLong("id");
						
						// An unloadable parent gives an empty source number. That never equals a
						// null share parent number, so the flag passed below is true only when
						// both parent numbers are the same text.
						String sourceParentNum = Objects.nonNull(parentDy)?parentDy.getString("number"):"";
						String shareParentNum = shareMember.getString("parent.number");
						
						// The old name is looked up by the share member's number, so it is null
						// when no origin row had that number.
						needOverrideShareMems.add(ShareMemberHelper.syncStorageSourcePropertyToShare(dimensionId, x, shareMember, sourceParentNum.equals(shareParentNum),originNames.get(shareMember.getString("number"))));
					} catch (Exception e2) {
						LOG.error("failed to sync the properties of source memebers to new share member", e2);
						throw e2;
					}}
				});
			if(needOverrideShareMems.size()>0) {
				try (TXHandle tx = TX.requiresNew("updateShareMemberBatch")){
					try {
						PersistProxy.instance.batchSaveOrUpdate(needOverrideShareMems);
					} catch (Throwable e) {
						LOG.error("dimension_import_postoverride share_member rollback, error:" + e.getMessage(), e);
						tx.markRollback();
						throw new KDBizException(e.getMessage());
					}
					
				}
			}
			return Collections.EMPTY_LIST;
		},null,4);

	}
}
