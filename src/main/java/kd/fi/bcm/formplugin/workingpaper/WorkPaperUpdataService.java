/*
 * Converts an old-format work-paper template to the current form while holding a distributed lock
 * and a transaction. updateWorkPaperTemplate loads the template entity and picks one of two paths.
 * With no report data, it builds a new spread from the template's first area range. Otherwise it
 * deserializes the stored report data. Both paths pass the spread to updateOldWorkPaperTemplate,
 * which remaps the Process, AuditTrail and Currency members of each column, rebuilds the first
 * area's column dimension entries and writes the column list back. The new spread JSON is then
 * saved and the template's cache entries are cleared.
 */
package kd.fi.bcm.formplugin.workingpaper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.WorkPaperTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

public class WorkPaperUpdataService {

	/**
	 * Every path that finishes returns true, and a failure only shows up as a KDBizException. The
	 * lock key carries the template id, so upgrades of the same template run one at a time. If the
	 * lock is not taken within 3000 ms, nothing is changed.
	 */
	public static boolean updateWorkPaperTemplate(TemplateModel templateModel) {
		DLock reportLock = DLock.create("fi/bcm/WorkPaper/UpdateTemplateModel/" + templateModel.getId());
		try (DLock curLock = reportLock;) {
			if (curLock.tryLock(3000)) {
				try (TXHandle h = TX.required();) {
					try {
						DynamicObject templateEntityDy = BusinessDataServiceHelper.loadSingle(templateModel.getId(),
								"bcm_templateentity");
						// A missing entity or a template that is no longer old returns before the
						// cache removal below, so no cache entry is cleared in those cases.
						if (templateEntityDy == null) {
							return true;
						}
						if (!templateModel.isOldTemplate()) {
							return true;
						}
						// The repair path loads and saves the entity itself, so the entity loaded
						// here is not saved on that path.
						if (StringUtil.isEmpty(templateModel.getRptData())) {
							repairOldWorkPaperTemplate(templateModel);
						} else {
							SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
							updateOldWorkPaperTemplate(templateModel, spreadManager);
							// The same serialized manager is written to both the data and rptdata
							// fields.
							String spreadjson = JsonSerializerUtil.toJson(spreadManager);
							templateEntityDy.set("data", spreadjson);
							templateEntityDy.set("rptdata", spreadjson);
							templateEntityDy.set("isOldTemplate", "0");
							SaveServiceHelper.update(templateEntityDy);
						}
						// The caches are cleared only after the save, so the next read rebuilds
						// the model from the saved entity.
						AppCacheServiceHelper.remove(Long.toString(templateModel.getId()));
						GlobalCacheServiceHelper.invalidateTemplateModel(Long.toString(templateModel.getId()));
					} catch (Throwable ex) {
						// Any failure, including errors raised by the helpers, rolls back the
						// whole transaction and is wrapped with its stack text in the message.
						h.markRollback();
						throw new KDBizException(String.format(ResManager.loadKDString("升级工作底稿失败 ： 失败原因为：%s",
								"WorkPaperUpdataService_1", "fi-bcm-formplugin", new Object[0]), ThrowableHelper.toString(ex)));
					} finally {
						// Unlocking in finally releases the lock even when the work throws.
						curLock.unlock();
					}
				}
			} else {
				return true;
			}

		}
		return true;
	}

	/**
	 * 为没有报表数据的旧工作底稿模板重建表格并保存
	 *
	 * @param templateModel
	 */
	private static void repairOldWorkPaperTemplate(TemplateModel templateModel) {
		List<WorkPaperTypeEnum> enumList = WorkPaperTypeEnum.getList("2");
		SpreadManager spreadManager = new SpreadManager(templateModel.getName(), null);
		List<AreaRangeEntry> areas = templateModel.getAreaRangeEntries();
		// Only the first area range is used. An empty list throws here, and the caller turns that
		// into a rollback.
		PositionInfo newps = new PositionInfo(areas.get(0).getStartPosition(), areas.get(0).getAreaRange());
		newps.setSplit(true);
		spreadManager.getAreaManager().addArea(newps, null, null);

		updateOldWorkPaperTemplate(templateModel, spreadManager);
		// The book JSON goes to spreadjson and rptspreadjson, while the full manager JSON goes to
		// data and rptdata.
		String json = spreadManager.getBook().toJSon();
		String spreadjson = JsonSerializerUtil.toJson(spreadManager);
		DynamicObject entity = BusinessDataServiceHelper.loadSingle(templateModel.getId(),
				"bcm_templateentity");
		entity.set("spreadjson", json);
		entity.set("data", spreadjson);
		entity.set("rptspreadjson", json);
		entity.set("rptdata", spreadjson);
		entity.set("isoldtemplate", false);
		SaveServiceHelper.update(entity);

	}

	/**
	 * 修改旧模板
	 *
	 * @param templateModel
	 */
	private static void updateOldWorkPaperTemplate(TemplateModel templateModel, SpreadManager spreadManager) {

		List<WorkPaperTypeEnum> colWorkEnumList = WorkPaperTypeEnum.getList("1");
		// This fresh entry is the owner of every column dimension entry that
		// setColDimensionEntryExt creates.
		AreaRangeEntry areaEntry = new AreaRangeEntry(templateModel);
		SchemeContext schemeContext = new SchemeContext(templateModel.getModelId());
		List<AreaRangeEntry> areas = templateModel.getAreaRangeEntries();
		// The columns live as a Base64-serialized user object under "column_list" on sheet 0.
		// saveColumnList writes the changed list back in the same form.
		List<Column> columnList = (List<Column>) SerializationUtils
				.deSerializeFromBase64((String) spreadManager.getBook().getSheet(0).getUserObject("column_list"));
		// Only the first position info of the area manager is read.
		PositionInfo postionInfo = spreadManager.getAreaManager().getPostionInfoSet().iterator().next();
		String startPos = postionInfo.getStartPosition();
		int startColIdx = ExcelUtils.pos2XY(startPos)[0];
		// Clearing first means the loop rebuilds the first area's column entries from scratch
		// instead of appending to the stale ones.
		areas.get(0).getColDimEntriesExt().clear();

		columnList.forEach((c) -> {
			//公式列不需要设置维度
			if (StringUtils.isEmpty(c.getFormula())) {
				c.setAuditTrial(updateProcessAndAt(c.getAuditTrial(),colWorkEnumList,c.getHeaderName(),schemeContext));
				c.setCurrency(updateProcessAndAt(c.getCurrency(),colWorkEnumList,c.getHeaderName(),schemeContext));
				c.setProcess(updateProcessAndAt(c.getProcess(),colWorkEnumList,c.getHeaderName(),schemeContext));
			}

			// Every column gets an entry, formula columns included, though only non-formula
			// columns have their members remapped.
			ColDimensionEntryExt newColExt = setColDimensionEntryExt(schemeContext, areaEntry, c);
			areas.get(0).getColDimEntriesExt().add(newColExt);

		});
		WorkPaperUtil.saveColumnList(spreadManager, columnList);
	}

	private static ColDimensionEntryExt setColDimensionEntryExt(SchemeContext schemeContext, AreaRangeEntry areaEntry,
			Column c) {
		ColDimensionEntryExt colDimensionEntryExt = new ColDimensionEntryExt(areaEntry);
		// Each dimension/member pair of the column is copied onto the entry before its header,
		// number, index and display-child flag are set.
		for (Pair<Dimension, Member> dimPair : c.getAllDimensionMemberPair()) {
			colDimensionEntryExt.addDimMember(dimPair.p1, dimPair.p2);
		}

		colDimensionEntryExt.setHeader(c.getHeaderName());
		colDimensionEntryExt.setNumber(c.getNumber());
		colDimensionEntryExt.setIndex(c.getColIndex());
		colDimensionEntryExt.setDisplayChild(c.getDisplayChild());
		// The entry is also registered on areaEntry, so it is held both there and in the first
		// area's list.
		areaEntry.addColDimEntryExt(colDimensionEntryExt);

		return colDimensionEntryExt;
	}
	
	private static Pair<Dimension, Member> updateProcessAndAt(Pair<Dimension, Member> mapPair,List<WorkPaperTypeEnum> colWorkEnumList,String headName,SchemeContext schemeContext) {
		Dimension dim=mapPair.p1;
		Member member=mapPair.p2;
		String dimNumber=dim.getNumber();
		// The dimension test ignores case, and any other dimension comes back unchanged.
		if(dimNumber.equalsIgnoreCase("Process") || dimNumber.equalsIgnoreCase("AuditTrail") || dimNumber.equalsIgnoreCase("Currency")) {
			boolean isSys=false;
			WorkPaperTypeEnum sysWorkPaperTypeEnum=null;
			// A column whose header name equals that of a type "1" enum entry counts as a system
			// column and takes its members from that entry.
			if(!colWorkEnumList.isEmpty()) {
				for(WorkPaperTypeEnum w:colWorkEnumList) {
					if(headName.equals(w.getHeaderName())) {
						isSys=true;
						sysWorkPaperTypeEnum=w;
						break;
					}
				}
			}
			String dimMemberNum="";
			// With no member, the number stays empty and is looked up as such.
			if(member!=null) {
				dimMemberNum=member.getNumber();
			}
			switch (dimNumber) {
				case "Process":
				
					if(isSys && sysWorkPaperTypeEnum!=null) {
						mapPair=Pair.onePair(dim, convertDynaObj2Member(schemeContext.getModelNumber(), "Process", sysWorkPaperTypeEnum.getProcessNum()));
					}else {
						// For example, a non-system Process member SIRPT becomes SRPT and CS
						// becomes ERpt, while any other number is looked up as it is.
						if("SIRPT".equalsIgnoreCase(dimMemberNum)){
							dimMemberNum="SRPT";
						}else if("CS".equalsIgnoreCase(dimMemberNum)){
							dimMemberNum="ERpt";
						}
						
						mapPair=Pair.onePair(dim, convertDynaObj2Member(schemeContext.getModelNumber(), "Process", dimMemberNum));	
					}
					
					break;
				case "AuditTrail":	
					// A non-system AuditTrail column keeps its existing pair.
					if(isSys && sysWorkPaperTypeEnum!=null) {
						mapPair=Pair.onePair(dim, convertDynaObj2Member(schemeContext.getModelNumber(), "AuditTrail", sysWorkPaperTypeEnum.getAuditTrailNum()));
					}
					break;
				case "Currency":
					if(isSys && sysWorkPaperTypeEnum!=null) {
						mapPair=Pair.onePair(dim, convertDynaObj2Member(schemeContext.getModelNumber(), "Currency", sysWorkPaperTypeEnum.getCurrencyNum()));
					}else {
						//自定义的不会修改，老的本位币修改为调整后的本位币
						dimMemberNum= "PC".equalsIgnoreCase(dimMemberNum)?"DC":dimMemberNum;
						mapPair=Pair.onePair(dim, convertDynaObj2Member(schemeContext.getModelNumber(), "Currency", dimMemberNum));
					}
					
					break;
				default:
					break;
			}
			// A member not found in the model leaves the column the member it had.
			if(mapPair.p2==null) {
				mapPair=Pair.onePair(dim, member);
			}
		}
		return mapPair;
	}
	private static Member convertDynaObj2Member(String modelNum,String dimNum,String memeber) {
		// The member is looked up by number within the model and dimension; a number not found
		// there gives no member.
		IDNumberTreeNode memTreeNode=MemberReader.findMemberByNumber(modelNum, dimNum, memeber);
		// A number that is not found returns the NotFoundTreeNode sentinel, which is compared by
		// identity.
		if(memTreeNode==IDNumberTreeNode.NotFoundTreeNode) {
			return null;
		}
		Member member=new Member();
		member.setId(memTreeNode.getId());
		member.setNumber(memTreeNode.getNumber());
		member.setName(memTreeNode.getName());
		// The data entity number comes from the system dimension enum that matches the node's own
		// dimension number.
		member.setDataEntityNumber(SysDimensionEnum.getEnumByNumber(memTreeNode.getDimNumber()).getMemberTreemodel());
		return member;

	
	}
}
