/*
 * Validates spreadsheet rows for "bcm_adjsetting" records, which belong to one model and one paper
 * template, and saves the rows that pass. beforeSave runs initParam first, which reads the model
 * and template ids from the parent view's page cache and fills the lookup maps and lists. The
 * later checks read those maps and lists. save sends each row through validateBillData,
 * buildDynInfo, buildDynEntry and setDimEntryValue, and stops a row at its first failed check.
 * Rows that pass are saved together in one transaction, and each saved record gets its own
 * operation log. existNumberSet is shared across rows so that a number repeated in the file is
 * rejected.
 */
package kd.fi.bcm.formplugin.papertemplate.adjust;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;
import kd.fi.bcm.formplugin.util.AdjustCatalogUtil;

public class AdjSettingBatchImportPlugin extends BatchImportPlugin {

	private static final Log log = LogFactory.getLog(AdjSettingBatchImportPlugin.class);
	/**
	 * Member number that setDimEntryValue accepts with no leaf, property or permission check. The
	 * user-defined dimension loop in buildDynEntry applies the same bypass to the literal "$Cur".
	 */
	public static final String M_CUR = "$Cur";
	/**
	 * Balance-number marker. initParam maps it to itself in fieldMap, and buildDynEntry requires
	 * exactly one entry row per record to use it as debit or credit.
	 */
	public static final String M_BTN = "Bn()";
	/**
	 * Read from the parent view's page cache in initParam. It stays 0 when there is no parent view
	 * or when initParam throws before setting it.
	 */
	private Long modelId = 0L;

	private String modelShowNum = "";
	/**
	 * Template id from the page cache. It scopes the duplicate lookup in validateBillData and is
	 * written into every built record.
	 */
	private Long templateId = 0L;
	/**
	 * Template row with number and versionnumber, read only to format the operation-log text in
	 * save.
	 */
	private DynamicObject template;
	/**
	 * Maps extension field number to field id, kept only for the default, uncurrency and currency
	 * data types, plus Bn() mapped to itself. A debit or credit value on an entry row must be a
	 * key here, and the mapped value is what gets stored.
	 */
	private Map<String,String> fieldMap = new HashMap<>(16);
	/**
	 * Enum values of extension field INTR_001, narrowed to the template's INTR_001 scope when that
	 * scope is non-empty. businesstypenum must appear here.
	 */
	private List<String> businessTypeList = new ArrayList<>(16);
	/**
	 * Fixed set of process member numbers that the process column may hold.
	 */
	private List<String> processNumList = Arrays.asList("ADJ", "CADJ", "CCADJ", "EJE", "EICA", "EOE","EOther","EIT","ECF");
	/**
	 * Maps fieldmapped to dimension number for non-system dimensions. Each key is both the
	 * entry-row JSON key and the entry property name.
	 */
	private Map<String,String> userDefineDimNumMap = new HashMap<>(16);
	/**
	 * Member lookups keyed "modelNumber#dimNumber#memberNumber", so repeated numbers across rows
	 * reuse one lookup.
	 */
	private Map<String,IDNumberTreeNode> memberReaderCache = new HashMap<>(16);
	/**
	 * Numbers already accepted by buildDynInfo. Nothing shown clears it, so it covers every batch
	 * this plugin instance handles.
	 */
	private Set<String> existNumberSet = new HashSet<>(16);
	/**
	 * Maps catalog number to id. Only catalogs that pass the permission filter are loaded, so a
	 * catalog the user may not use looks like a missing one.
	 */
	private Map<String, Long> adjustCatalogMap = new HashMap<>(16);

	@Override
    protected int getBatchImportSize(){
        return 1000;
    }
	@Override
    protected boolean isForceBatch(){
        return true;
    }
	@Override
	public String getDefaultImportType() {
		return super.getDefaultImportType();
	}
	
	/**
	 * Records are matched by their number.
	 */
	public String getDefaultKeyFields(){
        return "number";
    }
	
	/**
	 * Returns the UI keys to lock. Only keyfields is listed.
	 */
	public List<String> getDefaultLockUIs() {
        List<String> lockUIs = new ArrayList<String>(2);
        lockUIs.add("keyfields");
        return lockUIs;
    }

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		// initParam runs on every beforeSave call. It adds to the maps and the list without
		// clearing them, so later batches see the union of what was loaded.
		super.beforeSave(billdatas, logger);
		initParam();
	}

	/**
	 * Fills modelId, templateId, template and the lookup maps. Any exception is only logged, which
	 * leaves the defaults and empty lookups in place, so later row checks fail on those empty
	 * lookups instead of the import stopping.
	 */
	private void initParam() {

		try {

			// getDeclaredField looks only at the runtime class's own fields and not at
			// superclasses. If "view" is not declared there, NoSuchFieldException goes to the
			// catch below.
			Class<? extends ImportContext> aClass = ctx.getClass();
			Field view = aClass.getDeclaredField("view");
			ReflectionUtils.makeAccessible(view);
			IFormView formView = (IFormView)view.get(ctx);
			if(formView != null){
				IFormView parentView = formView.getParentView();
				if(parentView != null){
					// The parent view's page cache carries KEY_MODEL_ID and templateid. Everything
					// below depends on these two ids.
					modelId = LongUtil.toLong(parentView.getPageCache().get("KEY_MODEL_ID"));
					modelShowNum = MemberReader.findModelSNumberById(modelId);
					//查询用户定义维
					DynamicObjectCollection dimDyns = QueryServiceHelper.query("bcm_dimension", "id,number,name,membermodel,issysdimension,fieldmapped,shortnumber,dseq",
							new QFilter("model", QCP.equals, modelId).toArray(), "dseq");
					dimDyns.forEach(e->{
						// System dimensions are left out, because they are handled by name in
						// buildDynEntry and setDimEntryValue.
						if(!e.getBoolean("issysdimension")){
							userDefineDimNumMap.put(e.getString("fieldmapped"),e.getString("number"));
						}
					});
					templateId = LongUtil.toLong(parentView.getPageCache().get("templateid"));
					// queryOne returns the first matching row, or null when no template has this
					// id.
					template = QueryServiceHelper.queryOne("bcm_papertemplate","id,number,versionnumber",new QFilter[] { new QFilter("id",QCP.equals,templateId)});
					// 模板拓展字段，只取默认、货币和数值类型
					QueryServiceHelper.query("bcm_papertemplate","id,papertemplatefield.extmodelfield.extfield.id,papertemplatefield.extmodelfield.extfield.name,papertemplatefield.extmodelfield.extfield.number,papertemplatefield.extmodelfield.extfield.datatype",
							new QFilter[] { new QFilter("model",QCP.equals,LongUtil.toLong(modelId)),new QFilter("id",QCP.equals,LongUtil.toLong(templateId)) })
							.stream().filter(e->{
								String dataType = e.getString("papertemplatefield.extmodelfield.extfield.datatype");
								// Only these three data types are allowed as debit or credit
								// targets. Fields of any other type are dropped here, so they fail
								// the fieldMap check in buildDynEntry.
								if(DataTypeEnum.DEFAULT.index.equals(dataType) || DataTypeEnum.UNCURRENCY.index.equals(dataType)
										|| DataTypeEnum.CURRENCY.index.equals(dataType)){
									return true;
								}else{
									return false;
								}
							})
							.forEach(e -> {
								String s = fieldMap.put(e.getString("papertemplatefield.extmodelfield.extfield.number"),e.getString("papertemplatefield.extmodelfield.extfield.id"));
							});
					// Added after the extension fields so that Bn() is always accepted as a debit
					// or credit value once this line is reached.
					fieldMap.put(M_BTN, M_BTN);
					//模板体系业务类型过滤
					List<Object> enumScopList = IntrTemplateHelper.getDimScope(templateId)
							.getOrDefault("INTR_001", new IntrTplDimScope()).getEnumList();
					// Worked example: the field enum is [A,B,C] and the template scope is [B], so
					// businessTypeList becomes [B]. If the scope is null or empty, all three are
					// added.
					List<IntrField> intrFields = QueryIntrDataHelper.queryExtFieldByNumbers(modelId, Sets.newHashSet("INTR_001"));
					if(!intrFields.isEmpty()){
						List<Object> eunmList = intrFields.get(0).getEunmList();
						if(eunmList!=null && !eunmList.isEmpty()){
							eunmList.forEach(e1->{
								// A scope that is null or empty means no narrowing.
								if(enumScopList != null && !enumScopList.isEmpty()){
									if(enumScopList.contains(e1)){
										businessTypeList.add(e1.toString());
									}
								}else {
									businessTypeList.add(e1.toString());
								}
							});
						}
					}
					//分录分类 只供查询判断
					DynamicObjectCollection adjustCatalogs = QueryServiceHelper.query("bcm_templatecatalog", "id,number",
							new QFilter[]{AdjustCatalogUtil.getAdjustCatalogFilterWithPerm(modelId)});
					// A repeated catalog number keeps the id of the last row read.
					adjustCatalogs.forEach(d -> {
						adjustCatalogMap.put(d.getString("number"), d.getLong("id"));
					});
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

		// The import type decides whether an existing record with the same number is rejected,
		// updated, or either updated or created (see validateBillData).
		ImportOperateType importType = ImportHelper.getImportType(this.ctx);
		
		List<Map<String,Object>> datas = new ArrayList<>(16);
		Boolean b = Boolean.TRUE;
		List<DynamicObject> needSaveData = new ArrayList<>(16);
		BillResult item = new BillResult();
		int dataIndex = 0;
		// Every row gets a result map with its index, data, success flag and message, whether or
		// not it passed.
		for(ImportBillData rowdata : rowdatas){
			Pair<Boolean ,String> res = validateBillData(rowdata,importType,needSaveData);
			// Once any row fails, b stays false for the rest of the batch.
			b = b && res.p1;
			item.setData(rowdata.getData());
			item.setIndex(dataIndex++);
			item.setSucess(res.p1);
			item.setMessage(res.p2);
			// 单条记录的导入结果
			datas.add(item.toMap());
		}
		if (!needSaveData.isEmpty()) {
			// Passing rows are saved in one call. On an exception the handle is marked for
			// rollback and the exception is rethrown, so no operation log is written for the
			// batch.
			try (TXHandle tx = TX.required()) {
				try {
					SaveServiceHelper.save(needSaveData.toArray(new DynamicObject[0]));
				} catch (Exception e) {
					tx.markRollback();
					throw e;
				}
			}
			// Worked example: versionnumber 1 formats as "V1.0" and 1.5 as "V1.5", because the
			// value is rounded to one decimal place.
			String versionNum = String.format("V%.1f", template.getBigDecimal("versionnumber").floatValue());
			String templateNum = template.getString("number");
			// One operation-log entry per saved record, naming model, template, version and record
			// number.
			needSaveData.forEach(e -> {
				String des = String.format(
						ResManager.loadKDString("体系[%1$s]内部交易模板[%2$s]版本号[%3$s]分录设置[%4$s]导入成功。", "CheckTmplBatchImportPlugin_64",
								"fi-bcm-formplugin", new Object[0]),
						modelShowNum, templateNum, versionNum, e.getString("number"));
									
				OperationLogUtil.writeOperationLog(
						ResManager.loadKDString("导入", "DimMemberOperateTypeEnum_88", "fi-bcm-common", new Object[0]), des,
						0l, "bcm_adjsetting");
			});
		}
		ApiResult result = new ApiResult();
		// The result reports failure when any row failed, even though the rows that passed were
		// still saved above.
		result.setSuccess(b);
		result.setData(datas);

		return result;
	}

	/**校验单条记录的合法性
	 */
	private Pair<Boolean, String> validateBillData(ImportBillData rowdata, ImportOperateType importType,List<DynamicObject> needSaveData) {

		JSONObject data = rowdata.getData();
		String msg;
		if (StringUtils.isEmpty(data.getString("number"))) {
			msg = ResManager.loadKDString("模板编码不能为空。", "CheckTmplBatchImportPlugin_27", "fi-bcm-formplugin",
					new Object[0]);
			return Pair.onePair(Boolean.FALSE, msg);
		}
		// Numbers longer than 30 characters are rejected before the format check.
		if (data.getString("number").length() > 30) {
			msg = ResManager.loadKDString("字段“编码”输入长度超出限定范围[0,30]", "CheckTmplBatchImportPlugin_33",
					"fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(Boolean.FALSE, msg);
		}
		if(!BCMNumberRule.checkNumber(data.getString("number"))){
            msg = ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "AdjustPaperTemplatePlugin_6", "fi-bcm-formplugin", new Object[0]);

            return Pair.onePair(Boolean.FALSE,msg);
		}

		// Duplicates are checked within the same model and template only. The same number under
		// another template does not conflict.
		DynamicObject sameNumTmpl = QueryServiceHelper.queryOne("bcm_adjsetting", "id", new QFilter[] {
				new QFilter("model", QCP.equals, modelId),
				new QFilter("templateid", QCP.equals, templateId),
				new QFilter("number", QCP.equals, data.get("number"))
		});

		// creator and createtime are set only on the fresh object. When an existing record is
		// loaded below, this object is discarded and the stored creator is kept.
		DynamicObject newTmpl = BusinessDataServiceHelper.newDynamicObject("bcm_adjsetting");
		newTmpl.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
        newTmpl.set("createtime", TimeServiceHelper.now());

		if (ImportOperateType.NEW == importType) {
			if (sameNumTmpl != null) {
				msg = ResManager.loadKDString("导入的模板编码已存在，新增数据失败。", "CheckTmplBatchImportPlugin_4",
						"fi-bcm-formplugin", new Object[0]);
				return Pair.onePair(Boolean.FALSE, msg);
			}
		} else if (ImportOperateType.OVERRIDE == importType) {
			if (sameNumTmpl == null) {
				msg = ResManager.loadKDString("导入的模板编码不存在，更新数据失败。", "CheckTmplBatchImportPlugin_48",
						"fi-bcm-formplugin", new Object[0]);
				return Pair.onePair(Boolean.FALSE, msg);
			}else {
				newTmpl = BusinessDataServiceHelper.loadSingle(sameNumTmpl.getLong("id"),
						"bcm_adjsetting");
			}
		} else if (ImportOperateType.OVERRIDENEW == importType) {
			if (sameNumTmpl != null) {
				newTmpl = BusinessDataServiceHelper.loadSingle(sameNumTmpl.getLong("id"),
						"bcm_adjsetting");
			}
		}

		Pair<Boolean, String> buildRes;
		try {

			buildRes = buildDynInfo(data,newTmpl);

		}catch (KDBizException e){
			buildRes = Pair.onePair(Boolean.FALSE, e.getMessage());
		}catch (Exception e){
			buildRes = Pair.onePair(Boolean.FALSE, String.format(ResManager.loadKDString("导入失败：%s", "CheckTmplBatchImportPlugin_6",
					"fi-bcm-formplugin", new Object[0]), e));
			log.error(e.getCause());
		}

		// A failed row is never queued for saving, even if buildDynInfo already changed fields on
		// a loaded record.
		if (buildRes.p1) {
			needSaveData.add(newTmpl);
		}

		return buildRes;
	}


	/**
	 * Fills the header fields in a fixed order and returns at the first failure, then builds the
	 * entries. The number is added to existNumberSet after the name checks pass but before the
	 * later checks. A row that fails afterwards therefore still reserves its number, and a later
	 * row with the same number is reported as a duplicate.
	 */
	private Pair<Boolean, String> buildDynInfo(JSONObject data,DynamicObject dyn) {

		String msg;
		String modelNumber = MemberReader.findModelNumberById(modelId);
		dyn.set("model", modelId);
		dyn.set("templateid", templateId);
		// Name may be a language map, converted through LocaleString, or a plain value. Both forms
		// are trimmed.
		Object name = data.get("name");
        String nameStr = "";
        if(name == null){
            msg = ResManager.loadKDString("模板名称不能为空。", "CheckTmplBatchImportPlugin_28", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(Boolean.FALSE, msg);
        }else if (name instanceof  Map){
            nameStr = LocaleString.fromMap((Map<String, String>) name).toString().trim();
        }else {
            nameStr = name.toString().trim();
        }
        // Length is checked before emptiness. A name made only of whitespace trims to empty and
        // fails the check just below.
        if (nameStr.length() > 50) {
            msg = ResManager.loadKDString("字段“名称”输入长度超出限定范围[0,50]", "CheckTmplBatchImportPlugin_34", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(Boolean.FALSE, msg);
        }
        if(nameStr.isEmpty()){
            msg = ResManager.loadKDString("模板名称不能为空。", "CheckTmplBatchImportPlugin_28", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(Boolean.FALSE, msg);
        }
		if (existNumberSet.contains(data.getString("number"))) {
			msg = String.format(ResManager.loadKDString("导入文件里模板编码 %s 重复。", "CheckTmplBatchImportPlugin_43",
					"fi-bcm-formplugin", new Object[0]), data.getString("number"));
			return Pair.onePair(Boolean.FALSE, msg);
		}

		dyn.set ("name", nameStr);
		dyn.set ("number", data.get("number"));
		existNumberSet.add(data.getString("number"));

		// Status accepts only "0" or "1" as text.
		String status = data.getString("status");
		if(StringUtils.isEmpty(status)){
			msg = ResManager.loadKDString("状态字段不能为空。", "AdjSettingBatchImportPlugin_0", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(Boolean.FALSE, msg);
		}else if(!"1".equals(status) && !"0".equals(status)){
			msg = ResManager.loadKDString("状态字段填写错误。", "AdjSettingBatchImportPlugin_1", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(Boolean.FALSE, msg);
		}
		dyn.set ("status",status );
		// When businessTypeList is empty, because INTR_001 was not found or initParam failed,
		// every row fails here.
		if(businessTypeList.contains(data.getString("businesstypenum"))){
			dyn.set("businesstype", data.getString("businesstypenum"));
		}else{
			msg = ResManager.loadKDString("业务类型字段填写错误。", "AdjSettingBatchImportPlugin_2", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(Boolean.FALSE, msg);
		}

		Object process = data.get("process");
		if(process == null){
			msg = ResManager.loadKDString("抵销过程不能为空。", "AdjSettingBatchImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(Boolean.FALSE, msg);
		}else {
			// The process column is expected as a map holding "number". The value must pass four
			// checks in order: non-empty, in processNumList, found as a leaf of the model's
			// process dimension, and permitted for the user. The stored value is the member id.
			String  processNum = ((Map<String, String>) process).get("number");
			if(StringUtils.isEmpty(processNum)){
				msg = ResManager.loadKDString("抵销过程不能为空。", "AdjSettingBatchImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
				return Pair.onePair(Boolean.FALSE, msg);
			}
			if(!processNumList.contains(processNum)){
				msg = ResManager.loadKDString("抵销过程编码填写不正确。", "AdjSettingBatchImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
				return Pair.onePair(Boolean.FALSE, msg);
			}
			IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNumber, processNum);
			if(processNode == IDNumberTreeNode.NotFoundTreeNode || !processNode.isLeaf()){
				msg = ResManager.loadKDString("抵销过程编码填写不正确。", "AdjSettingBatchImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
				return Pair.onePair(Boolean.FALSE, msg);
			}
			if(!hasPerm("Process",processNode.getId())){
				msg = String.format(ResManager.loadKDString("当前用户对过程%s无权。", "AdjSettingBatchImportPlugin_17", "fi-bcm-formplugin", new Object[0]),processNum);
				return Pair.onePair(Boolean.FALSE, msg);
			}
            dyn.set("process",processNode.getId());
		}
        // The catalog is optional. It is set only when a non-empty number is given, and that
        // number must be one of the catalogs loaded into adjustCatalogMap.
        JSONObject adjustcatalogJson = (JSONObject) data.get("adjustcatalog");
        if (null != adjustcatalogJson && adjustcatalogJson.containsKey("number") && StringUtils.isNotEmpty(adjustcatalogJson.getString("number"))) {
            Long adjustCatalogId = adjustCatalogMap.get(adjustcatalogJson.getString("number"));
            if (adjustCatalogId == null){
                msg = ResManager.loadKDString("分录分类编码无权或不存在。", "CheckTmplBatchImportPlugin_63", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(Boolean.FALSE, msg);
			}
            dyn.set("adjustcatalog", adjustCatalogId);
        }
		// Linkage accepts only "0", "1" or "2".
		if(StringUtils.isEmpty(data.getString("islinkage"))){
			msg = ResManager.loadKDString("是否联动不能为空。", "CheckTmplBatchImportPlugin_31", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(Boolean.FALSE, msg);
		}else if(!"0".equals(data.getString("islinkage")) && !"1".equals(data.getString("islinkage"))
				&& !"2".equals(data.getString("islinkage"))){
			msg = ResManager.loadKDString("系统中不存在导入的联动方式。", "CheckTmplBatchImportPlugin_11", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(Boolean.FALSE, msg);
		}
        dyn.set("islinkage", data.get("islinkage"));

		// Journal type is checked only for being non-empty and is stored as given.
		if(StringUtils.isEmpty(data.getString("journaltype"))){
			msg = ResManager.loadKDString("分录类型不能为空。", "CheckTmplBatchImportPlugin_54", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(Boolean.FALSE, msg);
		}
        dyn.set("journaltype", data.get("journaltype"));

        // When a description is present it is read as a language map and trimmed. Its length limit
        // is 255.
        String description = null == data.get("description")?"":LocaleString.fromMap((Map<String, String>) data.get("description")).toString().trim();
        if (description.length() > 255) {
            msg = ResManager.loadKDString("字段“说明”输入长度超出限定范围[0,255]", "CheckTmplBatchImportPlugin_38", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(Boolean.FALSE, msg);
        }
		dyn.set ("description", description);

		// modifier and modifytime are set on every successful header build, for both new and
		// updated records.
		dyn.set("modifier", LongUtil.toLong(RequestContext.get().getUserId()));
		dyn.set("modifytime", TimeServiceHelper.now());

		// Entries are built last, so header errors are reported before entry errors.
		return buildDynEntry(data, dyn);

	}

	/**
	 * Looks up the dimension id by number, then returns the negation of hasNoPerm for that
	 * dimension and member.
	 */
	private boolean hasPerm(String dimNumber,Long memberId){
		PermissionService instance = PermissionServiceImpl.getInstance(modelId);
		Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
		return !instance.hasNoPerm(dimId,memberId);
	}

	/**对分录数据的组装
	 */
	private Pair<Boolean, String> buildDynEntry(JSONObject data,DynamicObject dyn) {
		String msg;
		// Clearing first makes an updated record's entries match the file exactly, with no old
		// rows kept.
		DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
		entryentity.clear();
		if (!data.containsKey("entryentity") || ((JSONArray)data.get("entryentity")).isEmpty()) {
			msg = ResManager.loadKDString("请填写完整单据体信息。", "CheckTmplBatchImportPlugin_9", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(Boolean.FALSE, msg);
		}

		JSONArray entryentityJsonArr = (JSONArray)data.get("entryentity");
		// seq starts at 1 and is assigned in file order.
		int seq = 0;
		// Counts the rows whose debit or credit is Bn(). Worked example: row one has debit Bn()
		// and row two has a credit extension field, so the count is 1 and the record passes. With
		// zero or two Bn() rows it fails.
		int bnEntryCount = 0;

		for(Object rowObject:entryentityJsonArr){
			JSONObject rowJSONObject = (JSONObject)rowObject;
			DynamicObject newEntryObj = entryentity.addNew();
			seq++;
			newEntryObj.set("seq", seq);
			// Account is required on every row. The other system dimensions are checked only when
			// the model has them.
			Pair<Boolean, String> accountRes = setDimEntryValue(rowJSONObject, newEntryObj, DimTypesEnum.ACCOUNT);
			if (!accountRes.p1) {
				return accountRes;
			}
			if(isExistDimension(DimTypesEnum.AUDITTRIAL.getNumber())){
				Pair<Boolean, String> auditTrailRes = setDimEntryValue(rowJSONObject, newEntryObj, DimTypesEnum.AUDITTRIAL);
				if (!auditTrailRes.p1) {
					return auditTrailRes;
				}
			}
			if(isExistDimension(DimTypesEnum.CHANGETYPE.getNumber())){
				Pair<Boolean, String> changeTypeRes = setDimEntryValue(rowJSONObject, newEntryObj, DimTypesEnum.CHANGETYPE);
				if (!changeTypeRes.p1) {
					return changeTypeRes;
				}

			}
			if(isExistDimension(DimTypesEnum.DATASORT.getNumber())){
				Pair<Boolean, String> dsRes = setDimEntryValue(rowJSONObject, newEntryObj, DimTypesEnum.DATASORT);
				if (!dsRes.p1) {
					return dsRes;
				}

			}
			if(isExistDimension(DimTypesEnum.MULTIGAAP.getNumber())){
				Pair<Boolean, String> muRes = setDimEntryValue(rowJSONObject, newEntryObj, DimTypesEnum.MULTIGAAP);
				if (!muRes.p1) {
					return muRes;
				}
			}
			// Every user-defined dimension is required on every row. $Cur is stored without
			// further checks. Any other member must be a leaf and be permitted. HashMap order
			// decides which missing dimension is reported first.
			for(Map.Entry<String,String> entry : userDefineDimNumMap.entrySet()){
				String d = entry.getKey();
				String dimNumber = entry.getValue();
				JSONObject dimJson = rowJSONObject.getJSONObject(d);
				if(dimJson == null){
					msg = String.format(ResManager.loadKDString("%s不能为空。", "AdjSettingBatchImportPlugin_5", "fi-bcm-formplugin", new Object[0]),d);
					return Pair.onePair(Boolean.FALSE, msg);
				}
				String memNum = dimJson.getString("number");
				if(StringUtils.isEmpty(memNum)){
					msg = String.format(ResManager.loadKDString("%s不能为空。", "AdjSettingBatchImportPlugin_5", "fi-bcm-formplugin", new Object[0]),d);
					return Pair.onePair(Boolean.FALSE, msg);
				}
				IDNumberTreeNode memberNode = getMemberByNumCache(modelId, dimNumber, memNum);
				if(memberNode.getId() == -1){
					msg = String.format(ResManager.loadKDString("%1$s维度成员编码%2$s不存在。", "AdjSettingBatchImportPlugin_16", "fi-bcm-formplugin", new Object[0]),d,memNum);
					return Pair.onePair(Boolean.FALSE, msg);
				}else{
					if("$Cur".equals(memberNode.getNumber())){
						newEntryObj.set(d,memberNode.getId());
					}else if(memberNode.isLeaf()){
						if(hasPerm(dimNumber,memberNode.getId())){
							newEntryObj.set(d,memberNode.getId());
						}else {
							msg = String.format(ResManager.loadKDString("当前用户对%1$s维度成员编码%2$s无权。", "AdjSettingBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]),d,memNum);
							return Pair.onePair(Boolean.FALSE, msg);
						}
					}else {
						msg = String.format(ResManager.loadKDString("%s成员需为明细成员。", "AdjSettingBatchImportPlugin_8", "fi-bcm-formplugin", new Object[0]),d);
						return Pair.onePair(Boolean.FALSE, msg);
					}
				}
			}
			// The entity column accepts only "1" or "2".
			if("1".equals(rowJSONObject.getString("entity")) || "2".equals(rowJSONObject.getString("entity"))){
				newEntryObj.set("entity",rowJSONObject.getString("entity"));
			}else {
				msg = ResManager.loadKDString("组织填写不正确。", "AdjSettingBatchImportPlugin_9", "fi-bcm-formplugin", new Object[0]);
				return Pair.onePair(Boolean.FALSE, msg);
			}

			//我方组织维度存在时才校验
			if(isExistDimension(DimTypesEnum.MYCOMPANY.getNumber())){
				// The mycompany column accepts only "1", "2" or "3".
				if("1".equals(rowJSONObject.getString("mycompany"))
						|| "2".equals(rowJSONObject.getString("mycompany"))
						|| "3".equals(rowJSONObject.getString("mycompany"))){
					newEntryObj.set("mycompany",rowJSONObject.getString("mycompany"));
				}else {
					msg = ResManager.loadKDString("我方组织填写不正确。", "AdjSettingBatchImportPlugin_10", "fi-bcm-formplugin", new Object[0]);
					return Pair.onePair(Boolean.FALSE, msg);
				}
			}
			// The opcompany column accepts only "0", "1" or "2".
			if("1".equals(rowJSONObject.getString("opcompany"))
					|| "2".equals(rowJSONObject.getString("opcompany")) || "0".equals(rowJSONObject.getString("opcompany"))){
				newEntryObj.set("opcompany",rowJSONObject.getString("opcompany"));
			}else {
				msg = ResManager.loadKDString("往来组织填写不正确。", "AdjSettingBatchImportPlugin_11", "fi-bcm-formplugin", new Object[0]);
				return Pair.onePair(Boolean.FALSE, msg);
			}
			// Exactly one of debitnumber and creditnumber must be filled. The two checks here
			// reject both-empty and both-filled.
			if(StringUtils.isEmpty(rowJSONObject.getString("debitnumber")) && StringUtils.isEmpty(rowJSONObject.getString("creditnumber"))){
				msg = ResManager.loadKDString("借方成员编码和贷方成员编码不能全为空。", "AdjSettingBatchImportPlugin_12", "fi-bcm-formplugin", new Object[0]);
				return Pair.onePair(Boolean.FALSE, msg);
			}
			if(StringUtils.isNotEmpty(rowJSONObject.getString("debitnumber")) && StringUtils.isNotEmpty(rowJSONObject.getString("creditnumber"))){
				msg = ResManager.loadKDString("借方成员编码和贷方成员编码不能同时填写值。", "AdjSettingBatchImportPlugin_13", "fi-bcm-formplugin", new Object[0]);
				return Pair.onePair(Boolean.FALSE, msg);
			}

			if(StringUtils.isNotEmpty(rowJSONObject.getString("debitnumber"))){
				// The stored value is the field id from fieldMap, or the text Bn() itself for the
				// balance row.
				if(fieldMap.containsKey(rowJSONObject.getString("debitnumber"))){
					newEntryObj.set("debit",fieldMap.get(rowJSONObject.getString("debitnumber")));
					if(M_BTN.equals(rowJSONObject.getString("debitnumber"))){
						bnEntryCount++;
					}
				}else {
					msg = ResManager.loadKDString("借方成员只能填写默认、货币和数值类型的拓展成员或平衡数Bn()。", "AdjSettingBatchImportPlugin_14", "fi-bcm-formplugin", new Object[0]);
					return Pair.onePair(Boolean.FALSE, msg);
				}
			}else if(StringUtils.isNotEmpty(rowJSONObject.getString("creditnumber"))){
				if(fieldMap.containsKey(rowJSONObject.getString("creditnumber"))){
					newEntryObj.set("credit",fieldMap.get(rowJSONObject.getString("creditnumber")));
					if(M_BTN.equals(rowJSONObject.getString("creditnumber"))){
						bnEntryCount++;
					}
				}else {
					msg = ResManager.loadKDString("贷方成员只能填写默认、货币和数值类型的拓展成员或平衡数Bn()。", "AdjSettingBatchImportPlugin_15", "fi-bcm-formplugin", new Object[0]);
					return Pair.onePair(Boolean.FALSE, msg);
				}
			}
		}
		// Checked once after all rows are processed, so it counts across the whole entry set.
		if(bnEntryCount != 1){
			msg = ResManager.loadKDString("请设置一行平衡数分录明细。", "AdjSettingEditPlugin_13", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(Boolean.FALSE, msg);
		}
		return Pair.onePair(Boolean.TRUE, "");
	}

	/**
	 * Reads the member from the row under the lowercased dimension number. A $Cur member is stored
	 * as is. Account, audit trail, change type, data sort and multi-GAAP members must also pass
	 * their own rules and the permission check. For any other dimension type only $Cur is ever
	 * stored.
	 */
	private Pair<Boolean, String> setDimEntryValue(JSONObject rowJSONObject, DynamicObject newEntryObj, DimTypesEnum dimTypesEnum) {
		String msg;
		JSONObject dimJson = rowJSONObject.getJSONObject(dimTypesEnum.getNumber().toLowerCase(Locale.ENGLISH));
		if(dimJson == null){
			msg = String.format(ResManager.loadKDString("%s不能为空。", "AdjSettingBatchImportPlugin_5", "fi-bcm-formplugin", new Object[0]),dimTypesEnum.getName());
			return Pair.onePair(Boolean.FALSE, msg);
		}
		String memNum = dimJson.getString("number");
		if(StringUtils.isEmpty(memNum)){
			msg = String.format(ResManager.loadKDString("%s不能为空。", "AdjSettingBatchImportPlugin_5", "fi-bcm-formplugin", new Object[0]),dimTypesEnum.getName());
			return Pair.onePair(Boolean.FALSE, msg);
		}

		IDNumberTreeNode memberNode = getMemberByNumCache(modelId, dimTypesEnum.getNumber(), memNum);
		// An id of -1 marks a member that was not found.
		if(memberNode.getId() == -1){
			msg = String.format(ResManager.loadKDString("%1$s维度成员编码%2$s不存在。", "AdjSettingBatchImportPlugin_16", "fi-bcm-formplugin", new Object[0]),dimTypesEnum.getName(),memNum);
			return Pair.onePair(Boolean.FALSE, msg);
		}else{
			if(M_CUR.equals(memberNode.getNumber())){
				newEntryObj.set(dimTypesEnum.getNumber().toLowerCase(Locale.ENGLISH), memberNode.getId());
			}else {
				//只校验科目维度 (科目必须是打开了抵销属性的存储或不共享的明细成员)
				if(DimTypesEnum.ACCOUNT == dimTypesEnum){
					// A missing offset property counts as enabled. Only an explicit false rejects
					// the account.
					boolean isaccountoffset = memberNode.getProperty("accountpart.isaccountoffset") == null || (Boolean)memberNode.getProperty("accountpart.isaccountoffset");
					if(!memberNode.isLeaf() || !StorageTypeEnum.getRealStorageEnumIndexs().contains(memberNode.getStorageType().getOIndex()) || !isaccountoffset){
						msg = ResManager.loadKDString("科目成员需为打开了抵销属性的存储或不共享的明细成员。", "AdjSettingBatchImportPlugin_6", "fi-bcm-formplugin", new Object[0]);
						return Pair.onePair(Boolean.FALSE, msg);
					}
					if(hasPerm(dimTypesEnum.getNumber(),memberNode.getId())) {
						newEntryObj.set("account",memberNode.getId());
					}else {
						msg = String.format(ResManager.loadKDString("当前用户对%1$s维度成员编码%2$s无权。", "AdjSettingBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]),dimTypesEnum.getName(),memNum);
						return Pair.onePair(Boolean.FALSE, msg);
					}
				}
				//只校验审计线索维度 (数据来源属性是分录调整且是明细成员)
				if(DimTypesEnum.AUDITTRIAL == dimTypesEnum){
					// The audit trail must have datasource property "3" and be a leaf.
					if(!"3".equals(memberNode.getProperty("datasource")) || !memberNode.isLeaf()) {
						msg = ResManager.loadKDString("审计线索成员需为数据来源属性是分录调整的明细成员。", "AdjSettingBatchImportPlugin_7", "fi-bcm-formplugin", new Object[0]);
						return Pair.onePair(Boolean.FALSE, msg);
					}
					if(hasPerm(dimTypesEnum.getNumber(),memberNode.getId())) {
						newEntryObj.set("audittrail",memberNode.getId());
					}else {
						msg = String.format(ResManager.loadKDString("当前用户对%1$s维度成员编码%2$s无权。", "AdjSettingBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]),dimTypesEnum.getName(),memNum);
						return Pair.onePair(Boolean.FALSE, msg);
					}
				}
				//只校验变动/数据类型/多准则维度 (必须是明细成员)
				if(DimTypesEnum.CHANGETYPE == dimTypesEnum || DimTypesEnum.DATASORT == dimTypesEnum
                        || DimTypesEnum.MULTIGAAP == dimTypesEnum){
					if(!memberNode.isLeaf()) {
						msg = String.format(ResManager.loadKDString("%s成员需为明细成员。", "AdjSettingBatchImportPlugin_8", "fi-bcm-formplugin", new Object[0]),dimTypesEnum.getName());
						return Pair.onePair(Boolean.FALSE, msg);
					}
					if(hasPerm(dimTypesEnum.getNumber(),memberNode.getId())) {
						newEntryObj.set(dimTypesEnum.getNumber().toLowerCase(Locale.ENGLISH),memberNode.getId());
					}else {
						msg = String.format(ResManager.loadKDString("当前用户对%1$s维度成员编码%2$s无权。", "AdjSettingBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]),dimTypesEnum.getName(),memNum);
						return Pair.onePair(Boolean.FALSE, msg);
					}
				}
			}
		}
		return Pair.onePair(Boolean.TRUE, "");
	}

	private IDNumberTreeNode getMemberByNumCache(Long modelId, String dimNum, String memberNum) {
		// The model number is resolved on every call, before the cache key is built.
		String modelNum = MemberReader.findModelNumberById(modelId);
		String cacheKey = String.join("#", modelNum, dimNum, memberNum);
		IDNumberTreeNode node = memberReaderCache.get(cacheKey);
		// Any non-null lookup result is cached, including a not-found node, so a bad number
		// repeated across rows is looked up only once.
		if(node == null){
			node = MemberReader.findMemberByNumber(modelNum, dimNum, memberNum);
			memberReaderCache.put(cacheKey, node);
		}
		return node;
	}
	private boolean isExistDimension(String dimNum) {
		// Not cached here, so it resolves the model number and checks the dimension on each call,
		// several times per entry row.
		return MemberReader.isExistDimension(MemberReader.findModelNumberById(modelId), dimNum);
	}

}
