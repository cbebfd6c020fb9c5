/*
 * Deletes a batch of templates in one model, along with the records that depend on them, inside
 * one transaction. deleteTemplates first reads the templates' ids, numbers and groups. It then
 * calls the private helpers to remove or reset each kind of dependent record, deletes the
 * templates, evicts the template cache, and clears linkage, report-data setting and start-period
 * rows. Any failure marks the transaction for rollback and is reported through the OperationResult
 * instead of being thrown.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 模板删除工具类
 */
public class TemplateDeleteUtil {
	
	/**
	 * Field names used in filters on the dependent entities, and the resource project that the
	 * error text is loaded from.
	 */
	private static final String TEMPLATE = "template";
	private static final String MODEL = "model";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	
	/**
	 * 删除模板
	 */
	public static void deleteTemplates(Long modelId, List<Object> templateIds, List<String> successNums, OperationResult operationResult){
		// Every step below shares this transaction handle, so a failure in any later step can roll
		// back the deletions already done.
		try (TXHandle tx = TX.required()) {
			try {
	            QFilter filter1 = new QFilter(MODEL, QCP.equals, modelId);
	            QFilter filter2 = new QFilter("id", QCP.in, templateIds.toArray());
	            QFilter[] filters = {filter1, filter2};
	            // The templates are read before anything is deleted because
	            // deleteChkReportByTemplate needs their groups, and these rows are gone once
	            // deleteTemplate runs.
	            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_templateentity", "id,number,group", filters);
	            
	            deleteDataCollectOrder(modelId, templateIds);
	            deleteBizRuleByTemplate(templateIds);
	            NewMyTemplateUtil.clearAllMytemplateRecords(modelId, templateIds);
	            deleteDistributionAboutTemplate(modelId, templateIds);
	            deleteUserDefCvtFormulaByTemplate(modelId, templateIds);
	            deleteChkReportByTemplate(modelId, templateIds, dynamicObjectCollection);
	            deletePageSelectByTemplate(templateIds);
	            deleteExtendModelRef(modelId, templateIds);
	            deleteTemplateDisCt(modelId, templateIds);
	            // The templates are deleted only after every dependent step above has succeeded.
	            // The cache is evicted right after, so cached model data does not keep the removed
	            // ids.
	            deleteTemplate(templateIds);
	            TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, templateIds.toArray());
				// 删除联动主体关联模板
				deleteAdjustLinkTemplateData(modelId, templateIds);
	            deleteTemplateRptDataSet("bcm_reportdata_custseting",new QFilter[]{new QFilter(TEMPLATE+".id","in",templateIds)});
	            DeleteServiceHelper.delete("bcm_temp_startperiod", new QFilter[]{new QFilter(MODEL, QCP.equals,modelId).and(TEMPLATE,"in",templateIds)});
			} catch (Throwable e) {
				// Any Throwable, errors included, marks the whole batch for rollback. The message
				// is appended as an error entry and nothing is rethrown, so callers must inspect
				// operationResult.
				tx.markRollback();
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setLevel(ErrorLevel.Error);
				operateErrorInfo.setMessage(ResManager.loadKDString("删除失败:%s。", "TemplateListPlugin_58", FI_BCM_FORMPLUGIN, e.getMessage()));
				operationResult.addErrorInfo(operateErrorInfo);
			}
		}
	}

	/**
	 * 将联动赋值设置中引用被删除模板的模板id置为0
	 * @param modelId
	 *            被删除的模板所归属模型
	 * @param templateIds
	 *            被删除的模板
	 */
	private static void deleteAdjustLinkTemplateData(Long modelId, List<Object> templateIds) {

		// 联动赋值设置
		String sql = String.format("update t_bcm_linkageentry set ftemplateid = 0 where ftemplateid in (%s)",
				String.join(",",templateIds.stream().map(Object::toString).distinct().toArray(String[]::new)));
		// Example: templateIds [101, 102, 101] becomes "where ftemplateid in (101,102)". This raw
		// SQL bypasses the entity cache, which is why the linkage mapping cache is cleared
		// afterwards so later loads read the reset values.
		DB.execute(BCMConstant.DBROUTE, sql);
		
		//清除缓存
		SaveServiceHelper.clearDataEntityCache("bcm_linkagemapping");
	}
	
    /**
     * Generic delete by entity name and filters. Here it removes report-data custom settings whose
     * template.id is in the batch.
     */
    private static void deleteTemplateRptDataSet(String formReportdata, QFilter [] in) {
    	DeleteServiceHelper.delete(formReportdata, in);
	}

	/**
	 * Removes cycle-table rows in this model that point at any of the deleted templates.
	 */
	private static void deleteTemplateDisCt(Long modelId, List<Object> templateIds) {
    	QFilter qFilter = new QFilter(MODEL, QCP.equals, modelId);
    	qFilter.and(TEMPLATE, QCP.in, templateIds);
    	DeleteServiceHelper.delete("bcm_tempdiscycletable", qFilter.toArray());
	}
    
    /**
     * Removes extension-model references in this model that point at any of the deleted templates.
     */
    private static void deleteExtendModelRef(Long modelId, List<Object> templateIds) {
    	QFilter qFilter = new QFilter(MODEL, QCP.equals, modelId);
    	qFilter.and(TEMPLATE, QCP.in, templateIds);
    	DeleteServiceHelper.delete("bcm_extmodelref", qFilter.toArray());
	}

    /**
     * 删除公式中引用了被删除模板编码的复核公式设置、对应的复核报表记录及多模板分录
     */
    private static void deleteChkReportSettingByTemplate(Long modelId, List<Object> templateIds, DynamicObjectCollection dynamicObjectCollection) {
        List<Long> idList = new ArrayList<>(12);
        List<String> numberList = new ArrayList<>(12);
        QFilter filter1 = new QFilter(MODEL, QCP.equals, modelId);
        for (DynamicObject object : dynamicObjectCollection) {
            String number = object.getString("number");
            QFilter filter2 = new QFilter("rformulatemp", "like", "%\"@TMP." + number + "\"%")
                    .or(new QFilter("lformulatemp", "like", "%\"@TMP." + number + "\"%"));
            QFilter[] filters = { filter1, filter2 };
            DynamicObjectCollection ids = QueryServiceHelper.query("bcm_chkformulasetting", "id,number", filters);
            for (DynamicObject id : ids) {
                idList.add(id.getLong("id"));
            }
            numberList.add(number);
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_chkformulasetting"), idList.toArray());
        QFilter filter2 = new QFilter("chkformula", QCP.in, idList.toArray());
        QFilter[] filters = { filter1, filter2 };
        DeleteServiceHelper.delete("bcm_chkreport", filters);

        // 同编码的首个版本模板也一并清除分录
        QFilter filter3 = new QFilter("number", QCP.in, numberList.toArray());
        QFilter filter4 = new QFilter("versionnumber", QCP.equals, 1.0);
        QFilter[] filter = { filter1, filter3, filter4 };
        DynamicObjectCollection templateIdList = QueryServiceHelper.query("bcm_templateentity", "id,number", filter);
        templateIdList.forEach(dy -> templateIds.add(dy.getLong("id")));
        SQLBuilder4RDB sql = new SQLBuilder4RDB();
        sql.append("DELETE FROM t_bcm_chkformulaentry where fbasedataid in (").append(Joiner.on(",").join(templateIds)).append(")");
        DBRoute BCM_DB_Router = DBRoute.of("bcm");
        DB.execute(BCM_DB_Router, sql.toString());
    }

    /**
     * 处理引用了被删除模板所在模板组的复核公式设置：删除其多模板分录，
     * 停用只引用这些模板组的公式设置，并删除对应的复核报表记录
     */
    private static void deleteChkReportByTemplate(Long modelId, List<Object> templateIds, DynamicObjectCollection dynamicObjectCollection) {
        
        QFilter filter1 = new QFilter(MODEL, QCP.equals, modelId);
        // A set, so a group is listed once even when several deleted templates belong to it.
        Set<Long> groupList = new HashSet<>(12);
        for (DynamicObject object : dynamicObjectCollection) {
            groupList.add(object.getLong("group"));
        }
        QFilter filter2 = new QFilter("group", QCP.in, groupList.toArray());
        // Loads every template in those groups within the model, not only the ones being deleted.
        DynamicObjectCollection templateCollection = QueryServiceHelper.query("bcm_templateentity", "id,versionnumber,group,number,effectivedate,expiringdate", new QFilter[] { filter1, filter2 });
        // 只保留组内模板全部被删除的模板组
        for (DynamicObject template : templateCollection) {
            // Example: group 7 holds templates 1 and 2. Deleting both keeps group 7 in the set.
            // Deleting only 1 drops group 7, because template 2 remains.
            if (!templateIds.contains(template.get("id"))) {
                groupList.remove(template.getLong("group"));
            }
        }
        
        QFilter filter3 = new QFilter("multitemplate.fbasedataid.group", QCP.in, groupList.toArray());
        QFilter[] filter = { filter1, filter3 };
        // 数据存在公式设置中 
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate,multitemplate.fbasedataid,multitemplate.pkid", filter);

        Set<Long> ids = new HashSet<>(doc.size());
        
        // 要被删除的多模板分录
        Set<Long> pkIds = new HashSet<>(doc.size());
        
        // 需要停用的公式设置
        Set<Long> needDeleteChkFormulaSettingId = new HashSet<>(doc.size());
        
        // Maps each setting id to the template ids of its matching entries. This is used below to
        // tell whether a setting refers to anything else.
        Map<Long, List<Long>> chkFormulaSettingMap = new HashMap<>(doc.size());
        
        // The first row for a setting creates its list, and later rows append to that same list.
        doc.forEach(dy -> {
            Long id = dy.getLong("id");
            ids.add(id);
            pkIds.add(dy.getLong("multitemplate.pkid"));
            List<Long> idList = new ArrayList<Long>(12);
            if (chkFormulaSettingMap.containsKey(id)) {
                idList = chkFormulaSettingMap.get(id);
                idList.add(dy.getLong("multitemplate.fbasedataid"));
                chkFormulaSettingMap.put(dy.getLong("id"), idList);
            } else {
                idList.add(dy.getLong("multitemplate.fbasedataid"));
                chkFormulaSettingMap.put(dy.getLong("id"), idList);
            }
        });

        // 公式设置中还引用了其他模板的，不停用
        if (!ids.isEmpty()) {
            QFilter filter4 = new QFilter("id", QCP.in, ids.toArray());
            QFilter[] filters = { filter1, filter4 };
            // Reloads every entry of the matched settings without the group filter, so entries
            // pointing at other templates show up too.
            DynamicObjectCollection docC = QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate.fbasedataid,multitemplate.pkid", filters);
            // Starts by assuming every matched setting is disabled, then drops any setting with an
            // entry outside its matched list.
            needDeleteChkFormulaSettingId.addAll(ids);
            docC.forEach(dy -> {
                Long id = dy.getLong("id");
                Long baseDataId = dy.getLong("multitemplate.fbasedataid");
                List<Long> baseDataIdList = chkFormulaSettingMap.get(id);

                // Example: setting 5 has entries for templates 1 and 9, and only template 1 lies
                // in a fully deleted group. Template 9 is not in the list, so setting 5 stays
                // enabled, though its entry for template 1 is still deleted below.
                if (!baseDataIdList.contains(baseDataId)) {
                    needDeleteChkFormulaSettingId.remove(id);
                }
            });

        }
        // 删除分录 t_bcm_chkformulaentry 中引用这些模板组的多模板分录
        if (!pkIds.isEmpty()) {
            SQLBuilder4RDB sql = new SQLBuilder4RDB();
            // Deletes the matched entries by their pkid. The guard above keeps the IN list
            // non-empty, and the Long values are joined with commas.
            sql.append("DELETE FROM t_bcm_chkformulaentry where fpkid in (").append(Joiner.on(",").join(pkIds)).append(")");
            DBRoute BCM_DB_Router = DBRoute.of("bcm");
            DB.execute(BCM_DB_Router, sql.toString());
        }

        // 停用复核公式设置并记录修改人
        if (!needDeleteChkFormulaSettingId.isEmpty()) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("id", QCP.in, needDeleteChkFormulaSettingId);
            // Loads only status and modifier. Each setting is marked disabled, and the current
            // request user id, parsed as a long, is recorded as modifier.
            DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_chkformulasetting", "status,modifier", qfBuilder.toArray());
            for (DynamicObject dy : dos) {
                dy.set("status", CHKFormulaStatusEnum.disable.getIndex());
                dy.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            }
            SaveServiceHelper.save(dos);

            // 删除引用这些公式设置的复核报表记录
            QFilter filter5 = new QFilter("chkformula", QCP.in, needDeleteChkFormulaSettingId.toArray());
            QFilter[] qf = { filter1, filter5 };
            // Check reports are removed only for the settings just disabled, and only within this
            // model.
            DeleteServiceHelper.delete("bcm_chkreport", qf);
        }

    }
    
    /**
     * 删除页面选择器中的数据，主表和分录
     * */
    private static void deletePageSelectByTemplate(List<Object> templateIds) {
    	// The ids are converted to Long for the filter. There is no model condition, so rows match
    	// on template alone.
    	QFilter filter = new QFilter(TEMPLATE, QCP.in, ConvertUtil.convertObjsToLongs(templateIds));
        BusinessDataWriter.delete("bcm_pageselect", new QFilter[]{filter});
    }

    /**
     * 数据收集
     */
    private static void deleteDataCollectOrder(Long modelId, List<Object> templateIds) {
        // Matches on both the template ids and the model.
        QFilter filter = new QFilter(TEMPLATE, QCP.in, ConvertUtil.convertObjsToLongs(templateIds));
        filter.and(new QFilter(MODEL, QCP.equals, modelId));
        BusinessDataWriter.delete("bcm_datacollectorder", new QFilter[]{filter});

    }


    /**
     * 业务规则
     */
    private static void deleteBizRuleByTemplate(List<Object> templateIds) {
        // Matches on template alone.
        QFilter filter = new QFilter(TEMPLATE, QCP.in, ConvertUtil.convertObjsToLongs(templateIds));
        BusinessDataWriter.delete("bcm_brallocateentity", new QFilter[]{filter});
    }
    
    /**
     * 删除模板
     */
    private static void deleteTemplate(List<Object> templateIds) {
        // Deletes by primary key using the template entity type, so the ids themselves select the
        // rows rather than a filter.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_templateentity"), templateIds.toArray());
    }
    
    /**
     * 删除分发配置
     */
    private static void deleteDistributionAboutTemplate(Long modelId, List<Object> templateIds) {
        QFilter filter1 = new QFilter(MODEL, QCP.equals, modelId);
        QFilter filter2 = new QFilter(TEMPLATE, QCP.in, templateIds.toArray());
        QFilter[] filters = {filter1, filter2};
        List<String> recordIds = new ArrayList<>();
    	// Distribution ids are collected as strings and then deleted by primary key. No match
    	// leaves an empty array.
    	DynamicObjectCollection collection = QueryServiceHelper.query("bcm_distributionentity", "id", filters);
    	if (collection != null && !collection.isEmpty()) {
    		for (DynamicObject obj : collection) {
    			recordIds.add(obj.get("id").toString());
    		}
    	}
    	DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_distributionentity"), recordIds.toArray());
    }
    
    /**
     * 删除模板关联的用户自定义转换公式
     */
    private static void deleteUserDefCvtFormulaByTemplate(Long modelId, List<Object> templateIds) {
        QFilter filter1 = new QFilter(MODEL, QCP.equals, modelId);
        QFilter filter2 = new QFilter(TEMPLATE, QCP.in, templateIds.toArray());
        QFilter[] filters = {filter1, filter2};
    	// Removes user-defined conversion formulas in this model that reference any deleted
    	// template.
    	DeleteServiceHelper.delete("bcm_userdefcvtformula", filters);
    }
}
