/*
 * Drives batch export of report templates for a chosen set of organizations, fiscal years and
 * periods, and also serves ReportMultiPrintPlugin instances, which several branches single out.
 * Settings live in the data model and the page cache: file and sheet naming rules, integration
 * scheme options, report status boxes, and the organization and template entries; they are saved
 * to and loaded from export plans and per-user naming rule records. On confirm,
 * initAndRefreshSpeadReport or its V0 variant validates the filters and resolves periods,
 * currency, scenario, audit trail and process members into fields. It then builds a service from
 * this plugin through ExportServiceConstructor and runs it as a realtime background job. For
 * excelfiletype "3" the user may first be asked to confirm template version problems, with the
 * serialized service cached until the answer. The job's close callback downloads or previews the
 * produced files and writes the operation log.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import com.google.common.collect.ArrayListMultimap;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateStartPeriodUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.export.csv.ReportExportCsvFileTaskService;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;

/**
 * Most working state sits in fields that a confirm run fills before ExportServiceConstructor
 * receives this plugin, so the many getters below only return meaningful values after that run has
 * passed its validations. Several methods branch on whether this instance is a
 * ReportMultiPrintPlugin: itemClick then always takes the non-V0 path, the watermark field is
 * read, and the plan dialogs are told that printing is in progress.
 */
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {
    /**
     * Has the same value as the literal separator that initAllFYPeriodPair puts between year and
     * period numbers in each FYPeriodPair key, for example "FY2023|M06".
     */
    protected static final String SPLITSTR = "|";

    protected static final String SHEETRULE = "sheetrule";

    protected static final String FILERULE = "filerule";

    protected static final String INIRULE = "inirule";

    protected static final String SHEETRULESELECT = "sheetruleselect";

    protected static final String FILERULESELECT = "fileruleselect";

    protected static final String INIRULESELECT = "iniruleselect";

    protected static final String EXPORTSETTING = "EXPORTSETTING";

    /**
     * Page cache key holding the selected integration scheme id as text; propertyChanged writes it
     * when schemename changes and getIsSchemeId parses it, giving 0 when it is absent.
     */
    protected static final String ISSCHEMEID = "isschemeid";

    protected static final String CURRENCY = "currency";

    protected static final String START_YEAR = "startyear";

    protected static final String END_YEAR = "endyear";

    /**
     * Entry field of an org-entry row that holds a custom property value instead of an
     * organization; bindEntry restores it from a saved plan and getOrgList reads it for the
     * selector.
     */
    public static final String DEFINEDPROP_NUMBER = "definedprop_number";

    
    /**
     * Updated by onGetControl to "startperiod" or "endperiod", whichever period control was
     * fetched last, and returned by both getPeriodKey and getPeriodLogo; it starts as
     * "startperiod".
     */
    protected String periodKey = "startperiod";
    
    
    /*查看数据单位*/
    int viewDataunit = 0;

    /**
     * Set on bar_confirm to 10 raised to the data unit, so dataunit 4 gives 10000.0; it stays ONE
     * until a confirm item click happens.
     */
    BigDecimal divisor = BigDecimal.ONE;

    /**
     * Built on bar_confirm as "." followed by one zero per decimal place, so scale 2 gives ".00";
     * it is not rebuilt when scale is 0 or -1.
     */
    String scaleStr = "";

    /**
     * Decimal places for the export: bar_confirm sets it from the scale field when
     * isdealscalegroup is "1", and to -1 otherwise.
     */
    int scale = 2;

	private static final String JOIN_STR = "&";

	/**
	 * Handles what the naming rule dialogs return: closedCallBack passes sheetclick and fileclick
	 * with cache keys sheetrule and filerule, and iniclick with inirule. For the sheet and file
	 * dialogs the result map carries joiner, ruleNumbers, ruleNames and the fixed text txt; these
	 * are spread over several page cache keys that the export run, the plan save and a reopened
	 * dialog each read, and are then persisted with saveFileNameRule. For the INI dialog the
	 * result is a list of rule codes saved for the current scheme.
	 */
	private void setClickLable(ClosedCallBackEvent e, String ctrlKey, String cacheKey) {
		// Closing a dialog without confirming returns null, and every cached value and label then
		// stays as it was.
		if (e.getReturnData() == null) {
			return;
		}
		if ("sheetclick".equals(ctrlKey) || "fileclick".equals(ctrlKey)) {// sheet和文件规则组合设置
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
			String joiner = (String) returnData.get("joiner");
			List<String> ruleNumbers = (List<String>) returnData.get("ruleNumbers");
			List<String> ruleNames = (List<String>) returnData.get("ruleNames");
			String fixvalue = (String) returnData.get("txt");
			// Joined form that the export run reads into fileruleStr or sheetruleStr; joiner "_"
			// with ruleNumbers [yearname, periodname] caches "yearname_periodname".
			getPageCache().put(cacheKey, String.join(joiner, ruleNumbers));
			if ("sheetclick".equals(ctrlKey)) {
				// The serialized list and the joiner are what showFileSheetNameRuleView hands back
				// to the dialog as defaultruleselect and connectstr, so reopening it shows the
				// current choice.
				getPageCache().put("sheetruleselect", toByteSerialized(ruleNumbers));
				getPageCache().put("sheetconnectstr", joiner);
			} else if ("fileclick".equals(ctrlKey)) {
				getPageCache().put("fileruleselect", toByteSerialized(ruleNumbers));
				getPageCache().put("connectstr", joiner);
			}

			// The key becomes fileruletxt or sheetruletxt, the fixed text the export run reads
			// into filetxt or sheettxt.
			getPageCache().put(cacheKey + "txt", fixvalue);
			Label label = (Label) getView().getControl(ctrlKey);
			label.setText(String.join(joiner, ruleNames));

			// Display text cached under the control key; getBatchExportPlanDetail and updatePlan
			// store it as the plan's sheetname or filename.
			getPageCache().put(ctrlKey, String.join(joiner, ruleNames));
			saveFileNameRule(cacheKey, joiner, ruleNumbers, fixvalue, String.join(joiner, ruleNames));
		} else if ("iniclick".equals(ctrlKey)) {
			@SuppressWarnings("unchecked")
			List<String> returnData = (List<String>) e.getReturnData();
			// Stored for the scheme id cached under isschemeid, which getIsSchemeId reports as 0
			// when no scheme has been chosen.
			IntegrationUtil.saveIniRule(returnData, this.getIsSchemeId());
			if (returnData != null) {
				// Codes are translated to names one at a time and joined with "&", so codes [a, b]
				// give "nameA&nameB"; the codes themselves are joined the same way on the next
				// line.
				String ruleNames = returnData.stream().map(r -> RpaIniFileEnum.getNameByCode(r)).collect(Collectors.joining("&"));
				String ruleNumbers = returnData.stream().collect(Collectors.joining("&"));
				Label iniclickLabel = (Label) getView().getControl("iniclick");
				// An empty selection puts the localized default caption on the label instead of
				// leaving it blank.
				iniclickLabel.setText(StringUtils.isEmpty(ruleNames) ? ResManager.loadKDString("INI组织编码规则", "ISDimMemberAndComSettingPlugin_29", "fi-bcm-formplugin", new Object[0]) : ruleNames);
				// Unlike the sheet and file keys, the INI key stores a serialized joined string;
				// both export runs cast it back to String into iniRuleCode, so every writer of
				// this key must keep that form.
				getPageCache().put("iniruleselect", toByteSerialized(ruleNumbers));
			}
		}
	}

	/**
	 * Writes the file or sheet naming choice to the user's bcm_exportfilenamerule record. The
	 * record is found by the cached ruleId when one exists, otherwise by user and plan, where a
	 * missing planDetailId is matched as plan -1. Only the side named by cacheKey is overwritten;
	 * the other side's fields are read back from the record and kept. After saving, the record id
	 * is cached as ruleId so later saves and bindUserSelectData address the same record.
	 */
	private void saveFileNameRule(String cacheKey, String joiner, List<String> ruleNumbers, String fixvalue,
			String clickName) {
		Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
		QFilter filter = new QFilter("user.id", "=", userId);

		String planDetailId = getPageCache().get("planDetailId");
		String ruleId = getPageCache().get("ruleId");
		DynamicObject ruleDy = null;
		// With a plan loaded from the plan list or created by a save, the rule is scoped to that
		// plan; otherwise it is the user's rule without a plan.
		if (planDetailId != null) {
			filter.and(new QFilter("plan", "=", LongUtil.toLong(planDetailId)));
		} else {
			filter.and(new QFilter("plan", "=", Integer.valueOf(-1)));
		}

		if (ruleId == null) {
			ruleDy = BusinessDataServiceHelper.loadSingle("bcm_exportfilenamerule", "user,excelfiletype,filerule,sheetrule,filename,sheetname,fixvalue,sheetfixvalue,connectstr,sheetconnectstr,plan,plan.id", new QFilter[] { filter });
		} else {
			ruleDy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
		}
		// An existing rule is replaced by a new one when it belongs to a different plan than the
		// current planDetailId. With no planDetailId, the plan on the new rule is set to -1, the
		// value the lookups use for "no plan".
		if (ruleDy == null || ((planDetailId != null)
				&& (ruleDy.get("plan") != null && !planDetailId.equals(ruleDy.getString("plan.id"))))) {
			ruleDy = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
			ruleDy.set("user", userId);
			ruleDy.set("plan", planDetailId != null ? LongUtil.toLong(planDetailId) : Long.valueOf(-1L));
		}
		// The naming type always follows the current excelfiletype field, whichever side is being
		// saved.
		ruleDy.set("excelfiletype", getModel().getValue("excelfiletype"));
		// cacheKey "filerule" writes filerule, filename, fixvalue and connectstr; "sheetrule"
		// writes their sheet counterparts; every other field is set to its own current value, so
		// saving the file side leaves the sheet settings intact.
		ruleDy.set("filerule", "filerule".equals(cacheKey) ? toByteSerialized(ruleNumbers)
				: ruleDy.get("filerule"));
		ruleDy.set("sheetrule", "sheetrule".equals(cacheKey) ? toByteSerialized(ruleNumbers)
				: ruleDy.get("sheetrule"));
		ruleDy.set("filename", "filerule".equals(cacheKey) ? clickName : ruleDy.get("filename"));
		ruleDy.set("sheetname", "sheetrule".equals(cacheKey) ? clickName : ruleDy.get("sheetname"));
		ruleDy.set("fixvalue", "filerule".equals(cacheKey) ? fixvalue : ruleDy.get("fixvalue"));
		ruleDy.set("sheetfixvalue", "sheetrule".equals(cacheKey) ? fixvalue : ruleDy.get("sheetfixvalue"));
		ruleDy.set("connectstr", "filerule".equals(cacheKey) ? joiner : ruleDy.get("connectstr"));
		ruleDy.set("sheetconnectstr", "sheetrule".equals(cacheKey) ? joiner : ruleDy.get("sheetconnectstr"));

		DynamicObject[] save = SaveServiceHelper
				.save(new DynamicObject[] { ruleDy });
		// Once cached, ruleId makes the next call load by id and skip the user and plan lookup, so
		// the same record keeps being updated instead of a second one being created.
		getPageCache().put("ruleId", String.valueOf(save[0].getPkValue()));

	}

	/**
	 * 添加和替换多选基础资料字段
	 *
	 * @param e
	 * @param entryGridKey 字段分录Key：orgentry组织，reportentry报表
	 * @param entityForm   分录对应基础资料实体ID
	 * @param baseDataKey          分录基础资料控件
	 */
	private void setEntryGrid(ClosedCallBackEvent e, String entryGridKey, String baseDataKey, String entityForm,String entryFiled) {
		// Runs only when the list F7 returned a selection; a cancelled F7 returns null and the
		// entry is left unchanged.
		if (e.getReturnData() != null) {
			ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();
			DynamicObjectCollection selectedDoc = getModel().getEntryEntity(entryGridKey);

			EntryGrid reportentry = (EntryGrid) getView().getControl(entryGridKey);
			// Ids of the rows already in the entry, read from org_number_id for the org entry and
			// from report_number_id for any other entry.
			Set<Object> idSet = DynamicObjectCollectionUtil.getFieldSet(selectedDoc,
					"orgentry".equals(entryGridKey) ? "org_number_id" : "report_number_id");
			// 所选多选基础资料List过滤key比对已存在实体数据，得相对应的新增List
			Predicate<ListSelectedRow> iscontain = listSelectedRow -> idSet.contains(listSelectedRow.getPrimaryKeyValue());
			// Example: existing ids {1, 2} and selected ids {2, 3} leave only id 3 in the
			// selection, so exactly one row is appended.
			lsc.removeIf(iscontain);
			// 批量插入分录行
			int size = lsc.size();
			// Everything picked was already in the entry, so no rows are created and the currency
			// refresh below is skipped as well.
			if (size == 0) {
				return;
			}
			// Indices of the appended rows; initEntryModel writes the loaded records into exactly
			// these rows, one per map entry in iteration order.
			int[] newRowIndex = reportentry.getModel().batchCreateNewEntryRow(entryGridKey, size);
			//获取加载了所选数据的Map
			Map<Object, DynamicObject> tempMap = getSelectedBaseData(lsc, entityForm,entryFiled);
			//加载Model
			initEntryModel(baseDataKey, reportentry, size, tempMap, newRowIndex);


			if (entryGridKey.equals("orgentry")) {
				// For the org entry the org_ec column is shown and cynumber hidden, then cynumber
				// is refilled on every row, old and new, from the organization's currency number.
				getView().setVisible(Boolean.FALSE, new String[] { "cynumber" });
				getView().setVisible(Boolean.TRUE, new String[] { "org_ec" });

				DynamicObjectCollection doc = this.getModel().getEntryEntity(entryGridKey);
				for (DynamicObject value : doc) {
					// The chain reads the currency number of each row's organization, so it relies
					// on every row having org_number set and that organization having a currency.
					String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency")
							.getString("number");
					value.set("cynumber", cyNumber);
				}
			}
		}
	}

	/**
	 * 加载Model
	 *
	 * @param baseDataKey          分录基础资料控件
	 *
	 * @param reportentry  分录表格
	 * @param size         新增行数
	 * @param tempMap      Map加载了所选数据
	 *
	 * @param newRowIndex  新增行索引
	 */
	private void initEntryModel(String baseDataKey,EntryGrid reportentry,int size,Map<Object, DynamicObject> tempMap,int[] newRowIndex) {
		// Two modes. With newRowIndex, the i-th map entry goes into row newRowIndex[i] and its key
		// is also written to org_number_id or report_number_id. With null, callers have just
		// cleared the entry and created size rows, so entries fill rows 0 to size-1 through the
		// grid's model and only the base data field is set.
		if (newRowIndex != null) {
			int i = 0;
			for (Map.Entry<Object, DynamicObject> objectEntry : tempMap.entrySet()) {
				getModel().setValue(baseDataKey, objectEntry.getValue(), newRowIndex[i]);
				// Any baseDataKey other than "org_number" writes report_number_id; these id
				// columns are what setEntryGrid, showMultiF7 and getOrgList read later.
				getModel().setValue("org_number".equals(baseDataKey) ? "org_number_id" : "report_number_id", objectEntry.getKey(),newRowIndex[i]);
				i++;
			}
		} else {
			int i = 0;
			for (Map.Entry<Object, DynamicObject> objectEntry : tempMap.entrySet()) {
				// Entries beyond size are skipped, so a map larger than the number of created rows
				// never writes past the last row.
				if (i < size) {
					reportentry.getModel().setValue(baseDataKey, objectEntry.getValue(), i);
					i++;
				}
			}
		}
	}

	/**
	 * 获取所选后的情况
	 *
	 * @param lsc
	 * @param entityForm
	 * @param entryFiled
	 * @return
	 */
	private Map<Object, DynamicObject> getSelectedBaseData(ListSelectedRowCollection lsc,String entityForm,String entryFiled) {
		// 按所选行的id过滤，加载对应的实体数据
		List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
		// Loads only the properties named in entryFiled for the selected ids, from the cache, and
		// returns them keyed by id.
		QFBuilder qf = new QFBuilder("id", "in", ids);
		// 加载相对应的实体数据
		return BusinessDataServiceHelper.loadFromCache(entityForm, entryFiled, qf.toArray());
	}

	/**
	 * Only delegates to the base class; no export step is attached to operations here.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}

	/**
	 * Reacts to edits of single fields, chosen by property name; each branch below handles one
	 * field or one group of fields.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if ("excelfiletype".equals(propertyName)) {
			// The new value comes from the first change of the set; the test below reads the same
			// value back from the model.
			String excelfiletype = (String) e.getChangeSet()[0].getNewValue();
			// Naming type "3" makes scheme, organization flow status and file address mandatory
			// and fills the scheme combo with the enabled schemes of product JQ.
			if ("3".equals(this.getModel().getValue("excelfiletype"))) {
				ComboEdit schemeNm = (ComboEdit) this.getControl("schemename");
				ComboEdit entityFlowStatus = (ComboEdit) this.getControl("entityflowstatus");
				TextEdit fileAdrs = (TextEdit) this.getControl("fileaddress");

				schemeNm.setMustInput(true);
				entityFlowStatus.setMustInput(true);
				fileAdrs.setMustInput(true);

				setSchemeComboItem();
			} else {
				// Leaving type "3" clears the chosen scheme.
				getModel().setValue("schemename", null);
			}
			// Order matters: default naming rules are applied and persisted, then the filetype
			// combo is rebuilt, which may move filetype from "4" to "0", and only then are
			// controls shown or hidden from the final filetype.
			setLabelName(excelfiletype);
			loadFileTypeCombo(excelfiletype);
			setControlVisible();

		} else if ("filetype".equals(propertyName)) {
			setControlVisible();
		} else if ("box_unweave".equals(propertyName) || "box_weaving".equals(propertyName)
				|| "box_complete".equals(propertyName) || "box_commit".equals(propertyName)
				|| "box_back".equals(propertyName)) {
			// box_all becomes true only when all five status boxes are ticked; unticking box_back
			// alone makes it false.
			boolean value = ((boolean) getModel().getValue("box_unweave")) && ((boolean) getModel().getValue("box_weaving"))
					&& ((boolean) getModel().getValue("box_complete")) && ((boolean) getModel().getValue("box_commit"))
					&& ((boolean) getModel().getValue("box_back"));

			// Init mode keeps this programmatic change of box_all from being handled as a user
			// change of box_all, which would rewrite all five status boxes.
			getModel().beginInit();
			setCheckbox("box_all", value);
			getModel().endInit();
		} else if ("box_all".equals(propertyName)) {
			boolean value = (boolean) getModel().getValue("box_all");

			getModel().beginInit();
			// Setting every status box under init mode keeps each of those changes from
			// recomputing box_all through the branch above.
			setAllCheckbox(value);
			getModel().endInit();
		} else if ("isdealscalegroup".equals(propertyName)) {
			String excelfiletype = (String) e.getChangeSet()[0].getNewValue();
			// Group value "2" disables the scale field and any other value enables it; isDealScale
			// treats only "1" as scale handling being on.
			getView().setEnable(!"2".equals(excelfiletype), new String[] { "scale" });
		} else if ("pack_download".equals(propertyName)) {
			boolean value = ((boolean) e.getChangeSet()[0].getNewValue());
			// Writes the new value back through setCheckbox, which also refreshes the control.
			setCheckbox("pack_download", value);
		} else if ("schemename".equals(propertyName)) {
			String scheme = (String) e.getChangeSet()[0].getNewValue();
			String fileType = (String) getModel().getValue("filetype");
			// getIsSchemeId parses this key for the INI rule dialog, INI rule saving, the
			// organization coverage check and the JQ export maps.
			getPageCache().put("isschemeid", scheme);
			if (StringUtils.isNotEmpty(scheme)) {
				// Filetype "4" shows only the INI code rule setting; every other file type also
				// shows the create and merge INI boxes.
				if ("4".equals(fileType)) {
					getView().setVisible(true, "inientitycoderule", "iniclick");
					getView().setVisible(false, "createinifile", "mergeinifile");
				} else {
					getView().setVisible(true, "createinifile", "mergeinifile","inientitycoderule", "iniclick");
				}

				QFilter qf = new QFilter("scheme", "=", LongUtil.toLong(scheme));
				DynamicObjectCollection values = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[] { qf });

				// The scheme's stored INI rule codes are shown on the label as names joined with
				// "&".
				String ruleNames = values.stream().map(v -> v.getString("value")).map(r -> RpaIniFileEnum.getNameByCode(r))
						.collect(Collectors.joining("&"));
				String ruleNumbers = values.stream().map(v -> v.getString("value")).collect(Collectors.joining("&"));
				Label iniclickLabel = (Label) getView().getControl("iniclick");
				// A scheme without stored rules falls back to the enterprise code and report type
				// code pair, both in the label text and in the cached codes.
				ruleNames = StringUtils.isEmpty(ruleNames) ? ResManager.loadKDString("本企业代码&报表类型码", "ISDimMemberAndComSettingPlugin_32", "fi-bcm-formplugin", new Object[0]) : ruleNames;
				ruleNumbers = StringUtils.isEmpty(ruleNumbers) ? "enterpriseCode&reportTypeCode" : ruleNumbers;
				iniclickLabel.setText(ruleNames);
				getPageCache().put("iniruleselect", toByteSerialized(ruleNumbers));

				// The scheme's effective, mapped sheet mappings in seqnum order supply the
				// templates for the report entry.
				DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping", "id,template,template.number", new QFilter[] {
						new QFilter("scheme", "=", Long.parseLong(scheme)),
						new QFilter("mappingstatus", "=", "1"),
						new QFilter("effectstatus", "=", "1")}, "seqnum");
				List<Object> templateIds = new ArrayList<>(sheetMappings.size());
				Set<String> numbers = new HashSet<>(16);
				// Keeps the first mapping of each template number; seqnum order T01, T02, T01
				// yields template ids for T01 and T02 only, in that order.
				sheetMappings.forEach(dyn -> {
					if (numbers.contains(dyn.getString("template.number"))) {
						return;
					} else {
						numbers.add(dyn.getString("template.number"));
						templateIds.add(dyn.get("template"));
					}
				});

				// Replaces the report entry with these templates and the org entry with the base
				// member of the first organization passed to the form.
				refreshTempWithJQ(templateIds);
			}
		} else if ("reportdata".equals(propertyName)) {
			String reportDataType = (String) e.getChangeSet()[0].getNewValue();
			// The reportdata value names a report data scheme held in the page cache; its currency
			// and scenario items, when present, replace the form values.
			ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
			Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(reportDataType);
			if (dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()) != null) {
				getModel().setValue("currency", dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()));
			}
			if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
				getModel().setValue("scenario", dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()));
			}
		} else if ("filterdim".equals(propertyName)) {
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			// Clearing the filter text also clears the stored filter JSON on the first selected
			// report row, under init mode so no further change handling runs; a selected row is
			// required here.
			if (StringUtils.isEmpty(newValue)) {
				int[] selectIndexs = ((EntryGrid) getView().getControl("reportentry")).getSelectRows();
				getModel().beginInit();
				getModel().setValue("filterdimdata", null, selectIndexs[0]);
				getModel().endInit();
				this.getView().updateView("filterdimdata",selectIndexs[0]);
			}
		} else if ("createinifile".equals(propertyName) ) {
			Boolean createIniFileStatus = (Boolean)getModel().getValue("createinifile");
			// Unticking createinifile forces mergeinifile off and hides it; ticking it shows
			// mergeinifile again.
			if (!createIniFileStatus) {
				getModel().setValue("mergeinifile", Boolean.FALSE);
				getView().setVisible(Boolean.FALSE,new String[]{"mergeinifile"});
			} else {
				getView().setVisible(Boolean.TRUE,new String[]{"mergeinifile"});
			}
		}
	}

    /**
     * 导出文件格式
     */
    String excelfiletype;

    /**
     * 各年份期间
     **/
    List<FYPeriodPair> fyPeriodPairs;

    /**
     * 审批阶段名称
     **/
    Map<String, DynamicObject> auditMap = new HashMap<>(16);

    /**
     * 流程步骤
     **/
    Map<String, DynamicObject> processMap = new HashMap<>(16);

    /**
     * 报表范围
     **/
    String rptType = null;

    /**
     * 起始年份
     */
    protected DynamicObject startYear;

    /**
     * 结束年份
     */
    protected DynamicObject endYear;

    /**
     * 起始期间
     */
    protected DynamicObject startPeriod;

    /**
     * 结束期间
     */
    protected DynamicObject endPeriod;

    /**
     * 模板分录
     */
    protected DynamicObjectCollection tempDoc;

    /**
     * 组织
     */
    protected DynamicObjectCollection orgDoc;

    /**
     * 样式来源
     */
    protected String sourcestyle = "1";

    /**
     * 浮动控制
     */
    protected String floatdisplay = "0";

    /**
     * 文件类型
     */
    protected String filetype = "3";

    /**
     * Default report data scheme number; initData maps the legacy reportdata codes "0", "1" and
     * "2" to this same value.
     */
    protected static final String defalutDataType="ERpt#ATTotal";
    
    /**
     * Replaced by the reportdata field on each confirm run before the service is built.
     */
    protected String reportDataType = "ERpt#ATTotal";

    /**
     * 水印内容
     */
    protected String watermark;

    /**
     * 是否勾选拆分
     */
    boolean unweave = false;

    private final HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    /**
     * Resolves the audit trail member for the export into the audittrial field. The legacy
     * reportdata codes "0", "1" and "2" select EntityInput, ADJE and ATTotal; any other value,
     * such as a scheme number like "ERpt#ATTotal", falls to ATTotal. Results are cached in map by
     * member number. Afterwards an audit trail item from the selected report data scheme, when the
     * scheme has one, overrides the looked-up member.
     */
    public void initAuditMember(Map<String, DynamicObject> map) {
        String reportdata = (String) this.getModel().getValue("reportdata");
        String number;
        switch (reportdata) {
            case "0":
                number = "EntityInput";
                break;
            case "1":
                number = "ADJE";
                break;
            case "2":
            default:
                number = "ATTotal";
                break;
        }
        DynamicObject dy = map.get(number);
        // First request for this number in the map: the member is loaded when the model has an
        // audit trail dimension, otherwise an unsaved member object carrying only the number is
        // built.
        if (dy == null) {
            boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(this.getModelId());
            if (existAuditTrailDimension) {
                QFilter filter1 = new QFilter("model", "=", this.getModelId());
                QFilter filter2 = new QFilter("number", "=", number);
                DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", new QFilter[]{filter1, filter2});
                // A lookup that finds nothing leaves audittrial null and caches that null under
                // the number.
                audittrial = memDy;
            } else {
                audittrial = BusinessDataServiceHelper.newDynamicObject("bcm_audittrialmembertree");
                audittrial.set("number", number);
            }
            // Cached so that a later confirm run on the same map reuses the member without another
            // query.
            map.put(number, audittrial);
        } else {
            audittrial = dy;
        }
        ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
        Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(this.getModel().getValue("reportdata").toString());
        // A reportdata value with no matching scheme stops the export with a request to choose
        // report data.
        if (dimNum2Items == null) {//取不到该方案时提示选择报表数据
            throw new KDBizException(ResManager.loadKDString("请选择报表数据。", "ReportMultiExportPlugin_50", "fi-bcm-formplugin"));
        }
        // The scheme item wins, while the map still holds the member found by number.
        if (dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null) {
            audittrial = dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber());
        }
    }

    protected List<String> rNumbers = new ArrayList<>(16);

    /**
     * 下载文件
     */
    public void downloadFile(ByteArrayOutputStream oo, FileInfo fileInfo) {
        // Saves the bytes in the temporary file cache as fileName plus ".zip", with 100 as the
        // last argument, and has the client download from the returned URL.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String zipUrl = cache.saveAsUrl(fileInfo.getFileName() + ".zip", oo.toByteArray(), 100);
        getView().getService(IClientViewProxy.class).addAction("download", zipUrl);
    }


    /**
     * 校验财年、期间和币种已填写，返回组织分录
     */
    public DynamicObjectCollection checkCommonFilterNullValue() {

        // Hides the loading mask before each throw so the mask shown by the confirm click does not
        // stay up. Currency is required here too, although the message only names fiscal year and
        // period.
        if (getModel().getValue("startyear") == null || getModel().getValue("endyear") == null
                || getModel().getValue("startperiod") == null || getModel().getValue("endperiod") == null
                || getModel().getValue("currency") == null) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("财年期间不可为空。", "ReportMultiExportPlugin_15", "fi-bcm-formplugin", new Object[0]));
        }

        DynamicObjectCollection orgDoc_entry = getModel().getEntryEntity("orgentry");
        // The returned collection is new, but it holds the same row objects as the form entry.
        DynamicObjectCollection orgDoc = new DynamicObjectCollection();
        for (DynamicObject org : orgDoc_entry) {
            orgDoc.add(org);
        }
        if (orgDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("组织不可为空。", "ReportMultiExportPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
        return orgDoc;

    }

    /**
     * Set on each confirm run: true only when the parent form is bcm_cslreport_list, which makes
     * initProcessMember pick CSTE.
     */
    boolean isCsl = true;

    /**
     * Resolves the process member into the process field: CSTE when isCsl is true, otherwise the
     * number chosen by getRealProcess. Members are cached in map by number, including a null
     * result when the lookup finds nothing.
     */
    public void initProcessMember(Map<String, DynamicObject> map) {
        String number;
        if (isCsl) {
            number = "CSTE";
        } else {
            number = getRealProcess();
        }
        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter("model", "=", this.getModelId());
            QFilter filter2 = new QFilter("number", "=", number);
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", new QFilter[]{filter1, filter2});
            map.put(number, memDy);
            process = memDy;
        } else {
            process = dy;
        }
    }

    /**
     * 币种
     */
    DynamicObject cyObj_view = null;

    /**
     * Maps report type and currency to a process number; rptType holds the reportdata value. Case
     * "0": EC gives EIRpt, DC gives ERpt, any other currency IRpt. Case "1": EC gives ERAdj, DC
     * ERpt, others RAdj. Case "2": EC and DC give ERpt, others Rpt. Any other rptType leaves it
     * null. For example "1" with currency USD gives RAdj. A process item in the report data scheme
     * overrides the result.
     */
    private String getRealProcess() {
        String processNumber = null;
        // cyObj_view must already hold the currency field; both init methods read it before
        // calling initProcessMember.
        String cyNum = cyObj_view.getString("number");  //币种
        switch (rptType) {
            case "0":
                if ("EC".equals(cyNum))
                    processNumber = "EIRpt";
                else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    processNumber = "IRpt";
                }
                break;
            case "1":
                if ("EC".equals(cyNum))
                    processNumber = "ERAdj";
                else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    processNumber = "RAdj";
                }

                break;
            case "2":
                if ("EC".equals(cyNum))
                    processNumber = "ERpt";
                else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else
                    processNumber = "Rpt";
                break;
        }
        ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
        Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(this.getModel().getValue("reportdata").toString());
        if (dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()) != null) {
            return dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()).getString("number");
        }
        return processNumber;
    }

    /**
     * Plain equality of form ids; the first argument is the one dereferenced, so it must not be
     * null.
     */
    public boolean isCsl(String formBcmCslreportList, String parentFormId) {
        return formBcmCslreportList.equals(parentFormId);
    }

    /**
     * Does nothing here; both parameters are ignored.
     */
    public void refreshSpread(String fileName, byte[] bytes) {
    }

    /**
     * 文件规则
     */
    String fileruleStr = null;

    /**
     * sheet规则
     */
    String sheetruleStr = null;

    /**
     * 文件规则名称
     */
    String filetxt = null;

    /**
     * sheet规则名称
     */
    String sheettxt = null;

    /**
     * 场景
     */
    DynamicObject scene_view;

    /**
     * Older export path, chosen when the model parameter isExportV0 is on (itemClick also requires
     * a non-print instance). It runs the same validations and field setup as
     * initAndRefreshSpeadReport but builds a V0 service and dispatches the V0 task. It does not
     * read the watermark, the consolidation scheme or the scheme's formatenum flag, and does not
     * check that the scheme is effective in the start period.
     */
    public void initAndRefreshSpeadReportV0() {

        // Drops the downloaded marker left by an earlier run on this page.
        getPageCache().remove("downloaded");

        // Throws when the period fields, the currency or the organizations are missing.
        orgDoc = checkCommonFilterNullValue();      //获取组织
        filetype = (String) getModel().getValue("filetype");
        // Every year and period pair from start to end; an empty list means the range holds no
        // period of the selected scenario.
        fyPeriodPairs = initAllFYPeriodPair();  //获取该范围内所有的有效的年期间
        if (fyPeriodPairs == null || fyPeriodPairs.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("没有有效财年期间范围。", "ReportMultiExportPlugin_17", "fi-bcm-formplugin", new Object[0]));
        }
        tempDoc = getModel().getEntryEntity("reportentry");    //获取模板

        if (orgDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("组织不可为空。", "ReportMultiExportPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
        if (tempDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("模板不可为空。", "ReportMultiExportPlugin_32", "fi-bcm-formplugin", new Object[0]));
        }
        // Period fields are copied into plugin fields only after validation, for the service
        // builder to read.
        startYear = (DynamicObject) getModel().getValue("startyear");
        endYear = (DynamicObject) getModel().getValue("endyear");
        startPeriod = (DynamicObject) getModel().getValue("startperiod");
        endPeriod = (DynamicObject) getModel().getValue("endperiod");
        excelfiletype = (String) getModel().getValue("excelfiletype");
        reportDataType = (String) getModel().getValue("reportdata");
        // Integration export: only one year and one period can be exported per run.
        if ("3".equals(excelfiletype)) {

            // Compares numbers, so start FY2023 M06 with end FY2023 M07 is rejected.
            if (!startYear.getString("number").equals(endYear.getString("number"))
                    || !startPeriod.getString("number").equals(endPeriod.getString("number"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("暂不支持跨期间导出。", "ReportMultiExportPlugin_45", "fi-bcm-formplugin", new Object[0]));
            }

            if (StringUtils.isEmpty((String) getModel().getValue("schemename"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("请选择集成方案。", "ReportMultiExportPlugin_34", "fi-bcm-formplugin", new Object[0]));
            }

            // The combo value is the scheme id; a scheme whose status is "0" is refused.
            DynamicObject isscheme = BusinessDataServiceHelper.loadSingle(getModel().getValue("schemename"), "bcm_isscheme");

            if ("0".equals(isscheme.getString("status"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("选择的集成方案已经禁用，请检查。", "ReportMultiExportPlugin_46", "fi-bcm-formplugin", new Object[0]));
            }
            entityflowstatus = (String) getModel().getValue("entityflowstatus");
            if (StringUtils.isEmpty(entityflowstatus)) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("请选择组织流程状态。", "ReportMultiExportPlugin_40", "fi-bcm-formplugin", new Object[0]));
            }
            // Throws unless at least one selected organization is both assigned to the scheme and
            // mapped in its single dimension maps.
            checkOrgForJQ(orgDoc);

            isPackDownload = true;

            Long isSchemeId = getIsSchemeId();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(isSchemeId, "bcm_isscheme");
            // CSV export applies only when the form has a filetype control set to "4"; then no
            // file address is needed and isExportXml is set instead.
            boolean isExportCsv = getView().getControl("filetype") == null ? false : "4".equals(getModel().getValue("filetype"));
            //非csv导出时校验保存地址并确定ini选项
            if (!isExportCsv) {
                fileAddress = (String) getModel().getValue("fileaddress");

                // Accepts a drive letter, a colon and backslash-separated folder names without
                // |><?*":/, with no trailing backslash: "D:\RPA" passes, while "D:\RPA\" and "RPA"
                // fail.
                String pattern = "^[A-z]:(\\\\[^|><?*\":\\/]*)*(?<!\\\\)$";

                if (StringUtils.isEmpty(fileAddress)) {
                    getView().hideLoading();
                    throw new KDBizException(ResManager.loadKDString("请输入文件保存地址。", "ReportMultiExportPlugin_35", "fi-bcm-formplugin", new Object[0]));
                }
                if (!fileAddress.matches(pattern)) {
                    getView().hideLoading();
                    throw new KDBizException(String.format(ResManager.loadKDString("文件保存地址格式不正确，可以参照例子，例如：%s。", "ReportMultiExportPlugin_36", "fi-bcm-formplugin", new Object[0]), "D:\\RPA"));
                }

                // INI creation and merging need the scheme's source product number to be "JQ";
                // otherwise both stay false whatever the boxes say.
                isExportINI = "JQ".equals(scheme.get("issrc.number")) && (Boolean) getModel().getValue("createinifile");

                isMergeINI = "JQ".equals(scheme.get("issrc.number")) && (Boolean) getModel().getValue("mergeinifile");
            } else {
                isExportXml = true;
            }

            //构建导出所需数据
            IsRpaSchemeUtil.buildJqExportParamMap(isSchemeId, jqOrgMappingsingleMap, reportData2OrgMap);

        }


        // Currency, scenario and report type must be read before the member lookups below:
        // initSceneDy uses scene_view, and getRealProcess uses cyObj_view and rptType.
        cyObj_view = (DynamicObject) getModel().getValue("currency");
        scene_view = (DynamicObject) getModel().getValue("scenario");

        unweave = (Boolean) getModel().getValue("box_unweave");
        rptType = String.valueOf(getModel().getValue("reportdata"));
        // Decides between CSTE and the currency-based process number in initProcessMember.
        isCsl = isCsl("bcm_cslreport_list", getView().getFormShowParameter().getParentFormId());
        initCurrencyDy();

        initAuditMember(auditMap);
        initSceneDy();

        initProcessMember(processMap);

        //小规则
        fileruleStr = getPageCache().get("filerule");

        //大规则
        sheetruleStr = getPageCache().get("sheetrule");

        filetxt = getPageCache().get("fileruletxt");
        sheettxt = getPageCache().get("sheetruletxt");
        // The INI rule cache holds a serialized string written by the scheme change or by the INI
        // dialog.
        if (getPageCache().get("iniruleselect") != null) {
            iniRuleCode = (String) deSerializedBytes(getPageCache().get("iniruleselect"));
        }

        isPackDownload = (Boolean) getModel().getValue("pack_download");
        floatdisplay = (String) getModel().getValue("floatdisplay");
        sourcestyle = (String) getModel().getValue("stylesource") ;

        // The V0 service is always the plain V0 implementation, with no CSV variant.
        ReportMultiExportServiceV0 service = getTaskComsumerServiceV0();
        service.setKeepSomeSetting(false);      //先不保留导出配置
        // Copies the state prepared above from this plugin into the service.
        ExportServiceConstructor.buildServiceV0(service, this);
        DynamicObjectCollection reportDoc = getModel().getEntryEntity("reportentry");
        // Template numbers of the report entry, in row order.
        service.setrNumbers(reportDoc.stream().map(r -> r.getDynamicObject("report_number").getString("number")).collect(Collectors.toList()));
        boolean canDispatch = true;

        // For integration export, the templates the service will export are compared with the
        // scheme's sheet mappings before anything is dispatched.
        if ("3".equals(excelfiletype)) {
            TempReportInfo tempReportInfo = service.getTempReportInfo(getOrgDoc(), getFyPeriodPairs());
            Map<Object, DynamicObject> templateInfo = tempReportInfo.getAllTemps();
            Set<Long> templateIds = templateInfo.keySet().stream().map(id -> (Long) id).collect(Collectors.toSet());
            // The values of this map are the template ids usable in the start year and period; a
            // template whose id is not among them is treated as unused.
            Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(getModelId(), startYear.getLong("id"), startPeriod.getLong("id"), templateIds);
            Set<String> templates = new HashSet<>(16);
            for (DynamicObject template : templateInfo.values()) {
                String number = template.getString("number");
                templates.add(number);
            }
            Pair<Map<String, List<String>>, Map<String, Set<String>>> pair = queryMapTemplateVersion(templates);

            Map<String, List<String>> templateVersionMap = pair.p1;
            Map<String, Set<String>> sheetTemplate = pair.p2;

            List<String> templateNums = new ArrayList<>(10);
            for (DynamicObject template : templateInfo.values()) {
                String number = template.getString("number");
                String versionNum = template.getString("versionnumber");
                // Templates not usable in this period are removed from every sheet's set, so they
                // neither raise the missing-version message nor count toward a sheet mapped to
                // several templates.
                if (!id2Right.containsValue(template.getLong("id"))) {
                    //无权限
                    sheetTemplate.values().forEach(set -> set.remove(number + versionNum));
                } else {
                    List<String> versions = templateVersionMap.get(number);
                    // The exported version is mapped in the scheme, so the template needs no
                    // warning.
                    if (versions != null && versions.contains(versionNum)) {
                        continue;
                    }
                    templateNums.add(number);
                }
            }

            String message = null;

            // Unmapped template numbers are listed in the message with "、" between them.
            if (!templateNums.isEmpty()) {
                message = String.format(ResManager.loadKDString("当前期间报表模板%s对应版本未在集成方案映射，不能导出，是否继续？", "ReportMultiExportPlugin_48", "fi-bcm-formplugin", new Object[0]), String.join("、", templateNums));
            }

            // A sheet mapped to more than one exported template version replaces the
            // missing-version message; only the first such sheet found is named. Sheet S1 with
            // {"T01v1", "T02v1"} produces the S1 message.
            for (Map.Entry<String, Set<String>> entry : sheetTemplate.entrySet()) {
                if (entry.getValue().size() > 1) {
                    message = String.format(ResManager.loadKDString("当前期间%s sheet页可能映射了不同模板，是否继续？", "ReportMultiExportPlugin_49", "fi-bcm-formplugin", new Object[0]), entry.getKey());
                    break;
                }
            }

            if (StringUtils.isNotEmpty(message)) {
                // The user decides: dispatch waits for confirmCallBack, and the serialized service
                // stays in the page cache until then.
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("templateversion_confirm", this));
                canDispatch = false;
                getPageCache().put("service", toByteSerialized(service));
            }
        }

        // No warnings were raised, so the job starts at once.
        if (canDispatch) {
            dispatchV0(service);
        }
    }

    /**
     * Only a Yes answer to the template version question dispatches the cached service; any other
     * answer leaves it cached until a later run replaces or dispatches it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("templateversion_confirm".equals(callBackId) && MessageBoxResult.Yes == evt.getResult()) {
            dispatchService();
        }
    }

    private void dispatchService() {
        String serviceStr = getPageCache().get("service");
        if (StringUtils.isNotEmpty(serviceStr)) {
            // This reads back the cached service and dispatches it through the task class that
            // matches the path which built it.
            Object cached = ObjectSerialUtil.deSerializedBytes(serviceStr);
            if (cached instanceof ReportMultiExportServiceV0) {
                dispatchV0((ReportMultiExportServiceV0) cached);
            } else {
                dispatch((ReportMultiExportService) cached);
            }
            // Removed after dispatch so a later confirmation cannot send the same service twice.
            getPageCache().remove("service");
        }
    }

    /**
     * Chooses the service from fields set by the init method, so excelfiletype and filetype must
     * be assigned before this call: "3" together with "4" gives the CSV task service, and every
     * other combination the normal service.
     */
    public ReportMultiExportService getTaskComsumerService() {

        // 普通导出
        NewReportMultiExportService service = new NewReportMultiExportService();
        //通用报表异步导出
        if ("3".equals(excelfiletype) && "4".equals(filetype)) {
            return new ReportExportCsvFileTaskService();
        }
        return service;
    }

    public ReportMultiExportServiceV0 getTaskComsumerServiceV0() {

        // 普通导出
        NewReportMultiExportServiceV0 service = new NewReportMultiExportServiceV0();
        return service;
    }

    /**
     * Task class the job runs for services from getTaskComsumerService; dispatchV0 names the V0
     * class instead.
     */
    public String getTaskClassName() {
        return "kd.fi.bcm.formplugin.report.ReportMultiExportTask";
    }

    public String getTaskClassNameV0() {
        return "kd.fi.bcm.formplugin.report.ReportMultiExportTaskV0";
    }

    public String getTaskJobInfoName() {
        return ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Starts the export as a realtime background job for the current app, language and user, under
     * a fresh random job id. The serialized service travels in the job parameters under "service",
     * with "time" set to 100, and closing the progress form reports back through taskcloseback.
     */
    private void dispatch(ReportMultiExportService service) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getTaskJobInfoName());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(getTaskClassName());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        params.put("service", toByteSerialized(service));
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        // close事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, getView(), closeCallBack);
    }

    /**
     * Same job as dispatch but naming the V0 task class, so a V0 service is run by its matching
     * task.
     */
    private void dispatchV0(ReportMultiExportServiceV0 service) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getTaskJobInfoName());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(getTaskClassNameV0());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        params.put("service", toByteSerialized(service));
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        // close事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, getView(), closeCallBack);
    }


    /**
     * Shows the job progress form: it can run in the background and be stopped, its timeout is 60
     * * 240 = 14400, it belongs to this page, and clicks on it are handled by
     * ReportExportTaskClickPlugin.
     */
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setCanStop(true);
        clientJobInfo.setTimeout(60 * 240);
        clientJobInfo.setParentPageId(getView().getPageId());
        clientJobInfo.setClickClassName("kd.fi.bcm.formplugin.report.ReportExportTaskClickPlugin");
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * 对集成方案映射关系做检查
     * 1.选定的组织中存在不在映射中的
     */
    private void checkOrgForJQ(DynamicObjectCollection orgs) {
        // Checks the selection's integration coverage. mappingOrgs holds organizations named in
        // the scheme's single dimension maps, assignIds the organizations covered by the scheme's
        // assignments, and selectOrgs the selection expanded by each row's member range. All three
        // are compared as base member ids.
        Long isSchemeId = getIsSchemeId();

        Set<Long> mappingOrgs = new HashSet<>(10);  // 单维度里面的 targembid
        Set<Long> assignIds = new HashSet<>(10);    // 所有在组织权限里面的
        Set<Long> selectOrgs = new HashSet<>(10);    // 选中的组织

        // 获取单维度上所有的组织
        QueryServiceHelper.query("bcm_issinglemap", "targmembid", new QFilter[]{new QFilter("schemeid", "=", isSchemeId)})
                .forEach(dyn -> mappingOrgs.add(dyn.getLong("targmembid")));

        // Sorted by scheme and then applytype descending, so "0" rows come after rows with a
        // larger code such as "1", and their removals apply to ids already added.
        DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity", "entity.id,entity.number,range,applytype",
                new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("scheme", "=", isSchemeId)}, "scheme, applytype desc");

        for (DynamicObject dyn : assignOrgs) {
            String applytype = dyn.getString("applytype");
            // Expands each assignment by its range; including organization A with its children {A,
            // B, C} and then excluding B leaves {A, C}.
            new MembRangeItem("bcm_entitymembertree", dyn.getLong("entity.id"), dyn.getString("entity.number"), dyn.getInt("range"), false, getModelId())
                    .matchItems(item -> {
                        Long orgId = LongUtil.toLong(item.id);
                        Set<Long> orgIds = new HashSet<>(16);
                        orgIds.add(orgId);
                        // Each matched member becomes its base member id before it is added or
                        // removed.
                        orgIds = getBaseIdSet(orgIds);
                        if ("0".equals(applytype)) {
                            // 不应用当前
                            assignIds.removeAll(orgIds);
                        } else {
                            assignIds.addAll(orgIds);
                        }
                    });
        }

        for (DynamicObject orgentry : orgs) {
            DynamicObject org = orgentry.getDynamicObject("org_number");
            // Each selected row is expanded by its own membrange, so a parent with a descendant
            // range contributes every matching member.
            new MembRangeItem("bcm_entitymembertree", org.getLong("id"), org.getString("number"), orgentry.getInt("membrange"), false, getModelId())
                    .matchItems(item -> selectOrgs.add(LongUtil.toLong(item.id)));
        }

        Set<Long> newSelectOrgs = getBaseIdSet(selectOrgs);

        Set<Long> newMappingOrgs = getBaseIdSet(mappingOrgs);

        // Keeps only selected ids that are both mapped and assigned; selected {A, B}, mapped {A}
        // and assigned {A, B} leave {A}, and the export goes on.
        newSelectOrgs.removeIf(id -> !newMappingOrgs.contains(id) || !assignIds.contains(id));

        // Only a selection with no covered organization at all is refused; a partly covered one
        // passes this check.
        if (newSelectOrgs.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("所选组织全部“未分配集成方案”或者“未在集成方案维度组合映射中维护”，请检查。", "ReportMultiExportPlugin_39", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * Maps member ids to the ids of their base tree nodes within this model; an id whose member
     * lookup returns id -1 is dropped, and an empty input gives an empty set.
     */
    private Set<Long> getBaseIdSet(Set<Long> selectOrgs) {
        String modelCube = MemberReader.findModelNumberById(getModelId());
        Set<Long> newSet = new HashSet<>(10);
        if (selectOrgs.isEmpty()) {
            return newSet;
        }
        for (Long id : selectOrgs) {
            IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
            if (entityMemberById.getId() != -1)
                newSet.add(entityMemberById.getBaseTreeNode().getId());
        }
        return newSet;
    }

    /**
     * 合并方案
     */
    DynamicObject cslScheme_view;
    
    
    
    
    
    /**
     * Year members of the model whose numbers lie between the start and end numbers inclusive,
     * compared as strings; FY2021 to FY2023 takes FY2021, FY2022 and FY2023.
     */
    private List<DynamicObject> getEffectiveYear() {
        String selectProperties = "id,number,name,dimension.membermodel";
        DynamicObject startYear = (DynamicObject) this.getModel().getValue("startyear");
        DynamicObject endYear = (DynamicObject) this.getModel().getValue("endyear");
        QFilter filter3 = new QFilter("model", "=", this.getModelId());
        QFilter filter1 = new QFilter("number", ">=", startYear.getString("number"));
        QFilter filter2 = new QFilter("number", "<=", endYear.getString("number"));
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", selectProperties,
                new QFilter[]{filter3, filter1, filter2});
        return Lists.newArrayList(map.values());
    }


    /**
     * Periods linked to the selected scenario, loaded in dseq order; the scenario field must be
     * filled, since its id selects the periods.
     */
    public List<DynamicObject> getEffectivePeriod() {
        String selectProperties = "id,number,name,dimension.membermodel,effmonth,effday,expmonth,expday";
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(this.getModelId(), scenarioDy.getLong("id"));
        Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
        QFilter filter3 = new QFilter("model", "=", this.getModelId());
        QFilter filter0 = new QFilter("id", "in", periodIds);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", selectProperties,
                new QFilter[]{filter3, filter0}, "dseq");
        return Lists.newArrayList(map.values());
    }

    /**
     * Keeps periods whose number is not below the start period number in string order; with start
     * M10, periods M10, M11 and M12 remain.
     */
    public List<DynamicObject> getLargeEffectivePeriod(Collection<DynamicObject> dys) {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        String startPNumber = startPeriod.getString("number");
        List<DynamicObject> speriods = new ArrayList<>(dys.size());
        for (DynamicObject dy : dys) {
            if (startPNumber.compareTo(dy.getString("number")) <= 0) {
                speriods.add(dy);
            }
        }
        return speriods;
    }

    /**
     * Mirror of getLargeEffectivePeriod: keeps periods whose number is not above the end period
     * number; with end M02, M01 and M02 remain.
     */
    public List<DynamicObject> getLessEffectivePeriod(Collection<DynamicObject> dys) {
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        String endPNumber = endPeriod.getString("number");
        List<DynamicObject> endperiods = new ArrayList<>(dys.size());
        for (DynamicObject dy : dys) {
            if (endPNumber.compareTo(dy.getString("number")) >= 0) {
                endperiods.add(dy);
            }
        }
        return endperiods;
    }
    
    /**
     * Reads the scheme's effective, mapped sheet mappings and returns two maps: template number to
     * every mapped version number, and sheet name to template number plus version strings for
     * templates in exportTemplates. Mappings (S1, T01, v1) and (S1, T02, v1) with both templates
     * exported give S1 -> {"T01v1", "T02v1"}, which the caller reports as one sheet with several
     * templates.
     */
    private Pair<Map<String, List<String>>, Map<String, Set<String>>> queryMapTemplateVersion(Set<String> exportTemplates) {
        QFilter qf = new QFilter("scheme", "=", Long.parseLong(this.getModel().getValue("schemename").toString()));
        qf.and("mappingstatus", "=", "1");
        qf.and("effectstatus", "=", "1");
        DynamicObject[] sheetMapping = BusinessDataServiceHelper.load("bcm_issheetmapping", "id,sheetname,mappingstatus,effectstatus,template,floatmapping", new QFilter[]{qf});
        Map<String, List<String>> sheetMap = new HashMap<>(sheetMapping.length); //报表模版->版本
        Map<String, Set<String>> sheetTemplate = new HashMap<>(16);  //sheet->列表(报表模版+版本)
        for (DynamicObject object : sheetMapping) {
            String templateNum = object.getString("template.number");
            String sheetNum = object.getString("sheetname");
            sheetMap.computeIfAbsent(templateNum, l -> new ArrayList<>());
            List<String> verions = sheetMap.get(templateNum);
            String versionNum = object.getString("template.versionnumber");
            verions.add(versionNum);
            sheetTemplate.computeIfAbsent(sheetNum, s -> new HashSet<>());
            Set<String> templates = sheetTemplate.get(sheetNum);
            // Templates not being exported still list their versions but add nothing to the
            // sheet's set, so such a sheet can end with an empty set.
            if (exportTemplates.contains(templateNum))
                templates.add(templateNum + versionNum);
        }
        return Pair.onePair(sheetMap, sheetTemplate);
    }

    /**
     * 获取报表状态
     */
    public List<String> getReportStatus() {
        // Status codes in the order weaving, complete, commit, back; box_unweave is not read here,
        // and the confirm run keeps it separately in unweave.
        List<String> status = new ArrayList<>(10);
        if ((Boolean) this.getModel().getValue("box_weaving")) {
            status.add(ReportStatusEnum.WEAVING.status());
        }
        if ((Boolean) this.getModel().getValue("box_complete")) {
            status.add(ReportStatusEnum.COMPLETE.status());
        }
        if ((Boolean) this.getModel().getValue("box_commit")) {
            status.add(ReportStatusEnum.COMMIT.status());
        }
        if ((Boolean) this.getModel().getValue("box_back")) {
            status.add(ReportStatusEnum.BACK.status());
        }
        return status;
    }

  
    
    
    /**
     * Lists every year and period pair to export, each keyed "year|period". In the start year,
     * periods from the start period on; in the end year, periods up to the end period; in any year
     * between, every scenario period; within a single year, only periods between start and end.
     * FY2021 M10 to FY2022 M02 with periods M01 to M12 gives FY2021 M10, M11, M12 and FY2022 M01,
     * M02. Pair order follows the order of the year list.
     */
    public List<FYPeriodPair> initAllFYPeriodPair() {
        List<DynamicObject> years = getEffectiveYear();
        List<DynamicObject> periods = getEffectivePeriod();
        DynamicObject startYear = (DynamicObject) this.getModel().getValue("startyear");

        String startYearNumber = startYear.getString("number");
        DynamicObject endYear = (DynamicObject) this.getModel().getValue("endyear");
        String endYearNumber = endYear.getString("number");
        boolean isOneYear = startYearNumber.equals(endYearNumber);

        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        String endPeriodNumber = endPeriod.getString("number");
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        String startPeriodNumber = startPeriod.getString("number");
        List<DynamicObject> lessPs = getLessEffectivePeriod(periods);
        List<DynamicObject> largePs = getLargeEffectivePeriod(periods);

        List<FYPeriodPair> fyPeriodKeys = new ArrayList<>(10);

        for (DynamicObject year : years) {
            String yearStr = year.getString("number");
            if (startYearNumber.equals(yearStr)) {
                for (DynamicObject largeP : largePs) {
                    String periodNumber = largeP.getString("number");
                    // Within one year both bounds apply; across years the start year is open at
                    // the top.
                    if (isOneYear && periodNumber.compareTo(startPeriodNumber) >= 0 && periodNumber.compareTo(endPeriodNumber) <= 0) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + "|" + largeP.getString("number"), year, largeP);
                        fyPeriodKeys.add(fyPeriodPair);
                    } else if (!isOneYear && periodNumber.compareTo(startPeriodNumber) >= 0) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + "|" + largeP.getString("number"), year, largeP);
                        fyPeriodKeys.add(fyPeriodPair);
                    }
                }
            } else if (endYearNumber.equals(yearStr)) {
                for (DynamicObject lessP : lessPs) {
                    String periodNumber = lessP.getString("number");
                    if (periodNumber.compareTo(endPeriodNumber) <= 0) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(endYearNumber + "|" + lessP.getString("number"), year, lessP);
                        fyPeriodKeys.add(fyPeriodPair);
                    }
                }
            } else {
                // Years strictly between start and end take every period of the scenario.
                for (DynamicObject period : periods) {
                    FYPeriodPair fyPeriodPair = new FYPeriodPair(yearStr + "|" + period.getString("number"), year, period);
                    fyPeriodKeys.add(fyPeriodPair);
                }
            }

        }
        return fyPeriodKeys;
    }


    /**
     * Indexes all currency members of the model by number into cyNumber2Dy; an existing entry with
     * the same number is replaced.
     */
    protected void initCurrencyDy() {
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        QFilter f = new QFilter("model", "=", this.getModelId());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", selectProperties, new QFilter[]{f});
        for (DynamicObject value : map.values()) {
            cyNumber2Dy.put(value.getString("number"), value);
        }
    }

    /**
     * Loads the scenario member into scene only while scene is still null, so a later run on the
     * same instance keeps the earlier member. A scenario item in the report data scheme, when
     * present, replaces it.
     */
    protected void initSceneDy() {
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        if (scene == null) {
            scene = BusinessDataServiceHelper.loadSingleFromCache(scene_view.getLong("id"),
                    "bcm_scenemembertree", selectProperties);
        }
        ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
        Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(this.getModel().getValue("reportdata").toString());
        if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
            scene = dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber());
        }
    }


    /**
     * Hides any loading mask still showing before the page is torn down.
     */
    @Override
    public void destory() {
        this.getView().hideLoading();
        super.destory();
    }
    
    
    
    private static final NumberFormat format = NumberFormat.getInstance();


    /**
     * Insertion order "0", "3", "4" fixes the order of the filetype combo items built in
     * loadFileTypeCombo.
     */
    protected static final Map<String, String> fileTypeMap;

    static {
        fileTypeMap = new LinkedHashMap<>(3);
        fileTypeMap.put("0", ResManager.loadKDString("Microsoft Excel 97-2003 工作表 (.xls)", "ReportMultiExportPlugin_42", "fi-bcm-formplugin"));
        fileTypeMap.put("3", ResManager.loadKDString("Microsoft Excel 工作表 (.xlsx)", "ReportMultiExportPlugin_43", "fi-bcm-formplugin"));
        fileTypeMap.put("4", ResManager.loadKDString("文件包 (*.zip)", "ReportMultiExportPlugin_44", "fi-bcm-formplugin"));
        // 设置分组格式
        format.setGroupingUsed(true);
    }

    public String getPeriodKey() {
        return periodKey;
    }

    public DynamicObject getAudittrial() {
        return audittrial;
    }

    public DynamicObject getProcess() {
        return process;
    }

    public DynamicObject getScene() {
        return scene;
    }

    public Map<String, DynamicObject> getCyNumber2Dy() {
        return cyNumber2Dy;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public boolean isSaveByDim() {
        return isSaveByDim;
    }

    public List<String> getSheetDefaultRuleNumbers() {
        return sheetDefaultRuleNumbers;
    }

    public List<String> getFileDefaultRuleNumbers() {
        return fileDefaultRuleNumbers;
    }

    public int getViewDataunit() {
        return viewDataunit;
    }

    public BigDecimal getDivisor() {
        return divisor;
    }

    public String getScaleStr() {
        return scaleStr;
    }

    public int getScale() {
        return scale;
    }

    public boolean isReport() {
        return isReport;
    }

    public String getExcelfiletype() {
        return excelfiletype;
    }

    public List<FYPeriodPair> getFyPeriodPairs() {
        return fyPeriodPairs;
    }

    public Map<String, DynamicObject> getAuditMap() {
        return auditMap;
    }

    public Map<String, DynamicObject> getProcessMap() {
        return processMap;
    }

    public boolean isUnweave() {
        return unweave;
    }

    public HashMap<String, DataTypeAcctCacheInfo> getDataTypeMap() {
        return dataTypeMap;
    }

    public boolean isCsl() {
        return isCsl;
    }

    public DynamicObject getCyObj_view() {
        return cyObj_view;
    }

    public String getRptType() {
        return rptType;
    }

    public String getFileruleStr() {
        return fileruleStr;
    }

    public String getSheetruleStr() {
        return sheetruleStr;
    }

    public String getFiletxt() {
        return filetxt;
    }

    public String getSheettxt() {
        return sheettxt;
    }

    public DynamicObject getScene_view() {
        return scene_view;
    }

    public DynamicObject getStartYear() {
        return startYear;
    }

    public void setStartYear(DynamicObject startYear) {
        this.startYear = startYear;
    }

    public DynamicObject getEndYear() {
        return endYear;
    }

    public void setEndYear(DynamicObject endYear) {
        this.endYear = endYear;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public DynamicObjectCollection getTempDoc() {
        return tempDoc;
    }

    public void setTempDoc(DynamicObjectCollection tempDoc) {
        this.tempDoc = tempDoc;
    }

    public DynamicObjectCollection getOrgDoc() {
        return orgDoc;
    }

    public void setOrgDoc(DynamicObjectCollection orgDoc) {
        this.orgDoc = orgDoc;
    }

    public boolean isPackDownload() {
        return isPackDownload;
    }

    public void setPackDownload(boolean packDownload) {
        isPackDownload = packDownload;
    }

    public boolean isExportINI() {
        return isExportINI;
    }

    public void setExportINI(boolean exportINI) {
        isExportINI = exportINI;
    }

    public boolean isMergeINI() {
        return isMergeINI;
    }

    public void setMergeINI(boolean mergeINI) {
        isMergeINI = mergeINI;
    }

    public boolean isExportXml() {
        return isExportXml;
    }

    public boolean isFormatEnum() {
        return isFormatEnum;
    }

    public Map<String, Set<String>> getReportData2OrgMap() {
        return reportData2OrgMap;
    }

    public Map<String, Map<String, String>> getJqOrgMappingsingleMap() {
        return jqOrgMappingsingleMap;
    }

    public String getSourcestyle() {
        return sourcestyle;
    }

    public String getFloatdisplay() {
        return floatdisplay;
    }

    public String getFileAddress() {
        return fileAddress;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public String getEntityFlowstatus() {
        return entityflowstatus;
    }

    public String getReportDataType() {
        return reportDataType;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getIniRuleCode() {
        return iniRuleCode;
    }

    public void setIniRuleCode(String iniRuleCode) {
        this.iniRuleCode = iniRuleCode;
    }

    public DynamicObject getCslScheme_view() {
        return cslScheme_view;
    }

    public void setCslScheme_view(DynamicObject cslScheme_view) {
        this.cslScheme_view = cslScheme_view;
    }

    /**
     * Returns the name in the currentplan field, which initData and the plan save callback fill
     * from the plan detail.
     */
    public String getSchemeName() {
        return (String) this.getModel().getValue("currentplan");
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    public String getWatermark() {
        return watermark;
    }

    /**
     * 校验过滤条件并发起导出
     **/
    public void initAndRefreshSpeadReport() {
        // Same validations as the V0 path first: periods, currency, organizations and templates.
        // After validation the fields the service builder reads are set, the members are resolved,
        // and the service is built and either dispatched or held back for confirmation.
        getPageCache().remove("downloaded");
        orgDoc = checkCommonFilterNullValue();
        filetype = (String) getModel().getValue("filetype");

        fyPeriodPairs = initAllFYPeriodPair();
        if (fyPeriodPairs == null || fyPeriodPairs.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("没有有效财年期间范围。", "ReportMultiExportPlugin_17", "fi-bcm-formplugin", new Object[0]));
        }

        tempDoc = getModel().getEntryEntity("reportentry");
        if (orgDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("组织不可为空。", "ReportMultiExportPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
        if (tempDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("模板不可为空。", "ReportMultiExportPlugin_32", "fi-bcm-formplugin", new Object[0]));
        }

        startYear = (DynamicObject) getModel().getValue("startyear");
        endYear = (DynamicObject) getModel().getValue("endyear");
        startPeriod = (DynamicObject) getModel().getValue("startperiod");
        endPeriod = (DynamicObject) getModel().getValue("endperiod");
        excelfiletype = (String) getModel().getValue("excelfiletype");
        reportDataType = (String) getModel().getValue("reportdata");
        // Only the print plugin reads the watermark into its field.
        if (this instanceof ReportMultiPrintPlugin) {
            watermark = (String) getModel().getValue("watermark");
        }
        if ("3".equals(excelfiletype)) {//集成导出校验
            if (!startYear.getString("number").equals(endYear.getString("number"))
                    || !startPeriod.getString("number").equals(endPeriod.getString("number"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("暂不支持跨期间导出。", "ReportMultiExportPlugin_45", "fi-bcm-formplugin", new Object[0]));
            }

            if (StringUtils.isEmpty((String) getModel().getValue("schemename"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("请选择集成方案。", "ReportMultiExportPlugin_34", "fi-bcm-formplugin", new Object[0]));
            }
            DynamicObject isscheme = BusinessDataServiceHelper.loadSingle(getModel().getValue("schemename"), "bcm_isscheme");
            if ("0".equals(isscheme.getString("status"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("选择的集成方案已经禁用，请检查。", "ReportMultiExportPlugin_46", "fi-bcm-formplugin", new Object[0]));
            }
            entityflowstatus = (String) getModel().getValue("entityflowstatus");
            if (StringUtils.isEmpty(entityflowstatus)) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("请选择组织流程状态。", "ReportMultiExportPlugin_40", "fi-bcm-formplugin", new Object[0]));
            }
            //集成方案模板起用期间校验
            Date[] dates = PeriodUtils.calcStartAndEndDate(getModelId(), startYear.getString("number"),
                    startPeriod.getString("number"));
            // Start and end dates of the start period; the scheme must be effective within them,
            // checked with the period filter of the start period.
            if (!TemplateStartPeriodUtil.isRangeForStartPeriod(getModelId(), dates[0], dates[1], isscheme, EntityVersioningUtil.getPeriodFilter(startPeriod.getLong("id")), null)) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("当前报表导出期间没有有效集成方案，请检查后再导出。", "ReportMultiExportPlugin_51", "fi-bcm-formplugin", new Object[0]));
            }
            // Read once the scheme has been validated, so the scheme's formatenum flag reaches the
            // service builder.
            isFormatEnum = isscheme.getBoolean("formatenum");

            checkOrgForJQ(orgDoc);
            isPackDownload = true;
            Long isSchemeId = getIsSchemeId();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(isSchemeId, "bcm_isscheme");
            boolean isExportCsv = getView().getControl("filetype") == null ? false : "4".equals(getModel().getValue("filetype"));
            if (!isExportCsv) {
                fileAddress = (String) getModel().getValue("fileaddress");
                String pattern = "^[A-z]:(\\\\[^|><?*\":\\/]*)*(?<!\\\\)$";
                if (StringUtils.isEmpty(fileAddress)) {
                    getView().hideLoading();
                    throw new KDBizException(ResManager.loadKDString("请输入文件保存地址。", "ReportMultiExportPlugin_35",
                            "fi-bcm-formplugin", new Object[0]));
                }
                if (!fileAddress.matches(pattern)) {
                    getView().hideLoading();
                    throw new KDBizException(String
                            .format(ResManager.loadKDString("文件保存地址格式不正确，可以参照例子，例如：%s。",
                                    "ReportMultiExportPlugin_36", "fi-bcm-formplugin", new Object[0]), "D:\\RPA"));
                }
                isExportINI = "JQ".equals(scheme.get("issrc.number")) && (Boolean) getModel().getValue("createinifile");
                isMergeINI = "JQ".equals(scheme.get("issrc.number")) && (Boolean) getModel().getValue("mergeinifile");
            } else {
                isExportXml = true;
            }
            IsRpaSchemeUtil.buildJqExportParamMap(isSchemeId, jqOrgMappingsingleMap, reportData2OrgMap);
        }
        cyObj_view = (DynamicObject) getModel().getValue("currency");
        scene_view = (DynamicObject) getModel().getValue("scenario");
        // The non-V0 path also carries the consolidation scheme field.
        cslScheme_view = (DynamicObject) getModel().getValue("cslscheme");
        unweave = (boolean) getModel().getValue("box_unweave");
        rptType = String.valueOf(getModel().getValue("reportdata"));
        isCsl = isCsl("bcm_cslreport_list", getView().getFormShowParameter().getParentFormId());
        initCurrencyDy();
        // 初始化审批阶段
        initAuditMember(auditMap);
        // 初始化场景
        initSceneDy();
        // 初始化流程阶段
        initProcessMember(processMap);
        // 设置 自定义规则
        fileruleStr = getPageCache().get("filerule");
        // sheet规则
        sheetruleStr = getPageCache().get("sheetrule");
        // 文件规则名称
        filetxt = getPageCache().get("fileruletxt");
        // sheet规则名称
        sheettxt = getPageCache().get("sheetruletxt");
        // INI文件规则
        if (getPageCache().get("iniruleselect") != null) {
            iniRuleCode = (String) deSerializedBytes(getPageCache().get("iniruleselect"));
        }
        isPackDownload = (boolean) getModel().getValue("pack_download");
        floatdisplay = (String) getModel().getValue("floatdisplay");
        sourcestyle = (String) getModel().getValue("stylesource");
        // May be the CSV task service when excelfiletype is "3" and filetype "4"; both fields were
        // assigned above.
        ReportMultiExportService service = getTaskComsumerService();
        service.setKeepSomeSetting(false);
        ExportServiceConstructor.buildService(service, this);
        DynamicObjectCollection reportDoc = getModel().getEntryEntity("reportentry");
        service.setrNumbers(reportDoc.stream().map(r -> r.getDynamicObject("report_number").getString("number")).collect(Collectors.toList()));

        boolean canDispatch = true;
        if ("3".equals(excelfiletype)) {
            TempReportInfo tempReportInfo = service.getTempReportInfo(getOrgDoc(), getFyPeriodPairs());
            Map<Object, DynamicObject> templateInfo = tempReportInfo.getAllTemps();
            Set<Long> templateIds = templateInfo.keySet().stream().map(id -> (Long) id).collect(Collectors.toSet());
            Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(getModelId(), startYear.getLong("id"), startPeriod.getLong("id"), templateIds);
            Set<String> templates = new HashSet<>(16);
            for (DynamicObject template : templateInfo.values()) {
                String number = template.getString("number");
                templates.add(number);
            }
            Pair<Map<String, List<String>>, Map<String, Set<String>>> pair = queryMapTemplateVersion(templates);
            Map<String, List<String>> templateVersionMap = pair.p1;
            Map<String, Set<String>> sheetTemplate = pair.p2;
            List<String> templateNums = new ArrayList<>(10);
            for (DynamicObject template : templateInfo.values()) {
               String number = template.getString("number");
               String versionNum = template.getString("versionnumber");
               if (!id2Right.containsValue(template.getLong("id"))) {
                   sheetTemplate.values().forEach(set -> set.remove(number + versionNum));
                   continue;   //当前期间没有用上模板的版本，无需提示
               }
               List<String> versions = templateVersionMap.get(number);
               if (versions != null && versions.contains(versionNum)) {
                   continue;
               }
               templateNums.add(number);
           }
            String message = null;
            if (!templateNums.isEmpty()) {
                message = String.format(ResManager.loadKDString("当前期间报表模板%s对应版本未在集成方案映射，不能导出，是否继续？", "ReportMultiExportPlugin_48", "fi-bcm-formplugin", new Object[0]), String.join("、", templateNums));
            }
            for (Map.Entry<String, Set<String>> entry : sheetTemplate.entrySet()) {
               if (entry.getValue().size() > 1) {
                   message = String.format(ResManager.loadKDString("当前期间%s sheet页可能映射了不同模板，是否继续？", "ReportMultiExportPlugin_49", "fi-bcm-formplugin", new Object[0]), entry.getKey());
                   break;
               }
            }
            if (StringUtils.isNotEmpty(message)) {
                getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("templateversion_confirm", this));
                canDispatch = false;
                getPageCache().put("service", toByteSerialized(service));
            }
        }
        if (canDispatch) {
            // Starts the non-V0 task; the V0 path uses dispatchV0 instead.
            dispatch(service);
        }
    }

	/**
	 * Rebuilds the display columns of every org entry row. A row with org_number is an
	 * organization: its number, name, base type "0" and currency are shown and its member range is
	 * editable. A row with only definedprop_number is a custom property value: number and name
	 * become "property:value", base type is "1", currency "-", and the range is locked. Changes
	 * run under init mode and the entry is refreshed at the end.
	 */
	private void initShowFiledControl() {
		DynamicObjectCollection doc = this.getModel().getEntryEntity("orgentry");
		int count = this.getModel().getEntryRowCount("orgentry");
		this.getModel().beginInit();

		Map<Long, DynamicObject> id2PropDys = new HashMap<>(16);
		if (count > 0) {
			// Property records are queried in one batch only when the first row carries a property
			// value; otherwise the lookup map stays empty.
			Object pid1 = doc.get(0).getDynamicObject("definedprop_number");
			if (pid1 != null) {
				List<Long> pids = doc.stream().filter(d -> d.getDynamicObject("definedprop_number") != null)
						.map(d -> d.getDynamicObject("definedprop_number").getLong("propertyid_id"))
						.collect(Collectors.toList());
				QFBuilder qfBuilder = new QFBuilder("id", "in", pids);

				DynamicObjectCollection customs = QueryServiceHelper.query("bcm_definedproperty", "id,number,name",
						qfBuilder.toArray());
				for (DynamicObject custom : customs) {
					id2PropDys.put(custom.getLong("id"), custom);
				}
			}
		}

		for (int i = 0; i < count; i++) {
			if (doc.get(i).get("org_number") != null) {
				Object org_number = this.getModel().getValue("org_number", i);
				if (org_number != null) {
					this.getModel().setValue("number", ((DynamicObject) org_number).getString("number"), i);
					this.getModel().setValue("name", ((DynamicObject) org_number).getString("name"), i);
					this.getModel().setValue("basetype", "0", i);
					this.getModel().setValue("cynumber", ((DynamicObject) org_number).getString("currency.number"), i);
					this.getView().setEnable(Boolean.valueOf(true), i, new String[] { "membrange" });
				}
			} else {
				Object definedprop_number = this.getModel().getValue("definedprop_number", i);
				if (definedprop_number != null) {
					DynamicObject definedpropDy = (DynamicObject) definedprop_number;
					DynamicObject propertyidId = id2PropDys.get(definedpropDy.getLong("propertyid_id"));
					// A missing property record leaves an empty prefix, giving ":V1" instead of
					// "P1:V1".
					String propNumber = propertyidId != null ? propertyidId.getString("number") : "";
					String propName = propertyidId != null ? propertyidId.getString("name") : "";
					this.getModel().setValue("number", propNumber + ":" + definedpropDy.getString("number"), i);
					this.getModel().setValue("name", propName + ":" + definedpropDy.getString("name"), i);
					this.getModel().setValue("basetype", "1", i);
					this.getModel().setValue("cynumber", "-", i);
					this.getView().setEnable(Boolean.valueOf(false), i, new String[] { "membrange" });
				}
			}
		}

		this.getModel().endInit();
		this.getView().updateView("orgentry");
	}

	/**
	 * Replaces the org entry with the organizations returned by the member selector, where mid1
	 * holds each id and filltypevalue1 its range. The entry is cleared first even when nothing can
	 * be loaded. Rows are created for every returned id and filled in order for the ids found in
	 * the cache.
	 */
	private void fillBackOrgProp(DynamicObjectCollection newdoc) {
		List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
		// Collectors.toMap throws IllegalStateException when the same mid1 appears twice.
		Map<Long, String> id2Ranges = newdoc.stream()
				.collect(Collectors.toMap(k -> k.getLong("mid1"), v -> v.getString("filltypevalue1")));

		QFBuilder qf = new QFBuilder("id", "in", ids);
		Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
				"number,name,isleaf,currency.number", qf.toArray());

		int newSize = ids.size();
		this.getModel().deleteEntryData("orgentry");
		if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
			int[] rows = this.getModel().batchCreateNewEntryRow("orgentry", newSize);
			this.getModel().beginInit();
			// i advances only for ids that were found, so filled rows are packed from the first
			// created row.
			int i = 0;
			for (Long id : ids) {
				DynamicObject object = id2newDys.get(id);
				if (object != null) {
					this.getModel().setValue("org_number", object, rows[i]);
					this.getModel().setValue("org_number_id", Long.valueOf(object.getLong("id")), rows[i]);
					this.getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
					this.getModel().setValue("cynumber", object.getString("currency.number"), rows[i]);
					i++;
				}
			}
			this.getModel().endInit();
			this.getView().updateView("orgentry");
		}
	}

	/**
	 * Same replacement as fillBackOrgProp, but the mid1 ids are custom property values; rows get
	 * definedprop_number, its id and the range, and no currency.
	 */
	private void fillBackDefinedProp(DynamicObjectCollection newdoc) {
		List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
		Map<Long, String> id2Ranges = newdoc.stream()
				.collect(Collectors.toMap(k -> k.getLong("mid1"), v -> v.getString("filltypevalue1")));
		QFBuilder qf = new QFBuilder("id", "in", ids);
		Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue",
				"id,number,name,propertyid.number,propertyid.name", qf.toArray());

		int newSize = ids.size();

		this.getModel().deleteEntryData("orgentry");
		if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
			int[] rows = this.getModel().batchCreateNewEntryRow("orgentry", newSize);
			this.getModel().beginInit();
			int i = 0;
			for (Long id : ids) {
				DynamicObject object = id2newDys.get(id);
				if (object != null) {
					this.getModel().setValue("definedprop_number", object, rows[i]);
					this.getModel().setValue("definedprop_number_id", Long.valueOf(object.getLong("id")), rows[i]);
					this.getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
					i++;
				}
			}
			this.getModel().endInit();
			this.getView().updateView("orgentry");
		}
	}

    /**
     * 显示所有组织
     */
    private void showSelectOrgView() {
        // Opens the member selector for organizations in a modal window, preloaded with the
        // current org entry as JSON so existing choices and ranges show as selected. The
        // consolidation scheme id is passed when set, and the custom property option is offered
        // only for integration export. Closing returns through selectmember to fillBackOrgEntrys.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_tem");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "DistributionPlugin_15", "fi-bcm-formplugin"));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);
        formShowParameter.setCustomParam("sign", "Entity");
        formShowParameter.setCustomParam("isUpDownBtn", true);
        List<Map<String, String>> orgList = getOrgList();
        if (orgList != null) {
            formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(orgList));
        } else {
            formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(new ArrayList<>(10)));
        }
        Object cslscheme = this.getModel().getValue("cslscheme");
        if (null != cslscheme) {
            formShowParameter.setCustomParam("cslscheme", ((DynamicObject) cslscheme).getLong("id"));
        }
        if (isJQ()) {
            formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", true);
        }
        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 选择模板
     */

    private void showSelectReportView() {
        // Opens the template tree selector for the model; closing returns through reportnewentry
        // to fillBackReportEntrys.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempatetreef7");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        if (isJQ()) {
            formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", true);
        }
        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "reportnewentry");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * True when excelfiletype is "3"; a failure while reading the field is logged and treated as
     * false.
     */
    public boolean isJQ() {
        try {
            String excelfiletype = (String) this.getModel().getValue("excelfiletype");
            return "3".equals(excelfiletype);

        } catch (Exception e) {
            log.error("isSBJQ" + e);
        }
        return false;
    }


    /**
     * 获取组织列表
     */
    private List<Map<String, String>> getOrgList() {
        // Describes the org entry for the member selector as maps with id, scope, number and name.
        // The first row decides the kind for all rows: organization rows, or custom property value
        // rows, which also carry pid, the property id. Returns null for an empty entry or on any
        // failure, and showSelectOrgView then sends an empty list.
        try {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("orgentry");
            if (entryEntity.isEmpty()) {
                return null;
            }
            List<Map<String, String>> maps = new ArrayList<>(entryEntity.size());
            if (entryEntity.get(0).get("org_number") != null) {
                for (DynamicObject object : entryEntity) {
                    Map<String, String> m = new HashMap<>(10);
                    m.put("id", Long.toString(object.getLong("org_number_id")));
                    m.put("scope", object.getString("membrange"));
                    m.put("number", object.getString("org_number.number"));
                    m.put("name", object.getString("org_number.name"));
                    maps.add(m);
                }
            } else {
                for (DynamicObject object : entryEntity) {
                    Map<String, String> m = new HashMap<>(10);
                    m.put("id", Long.toString(object.getLong("definedprop_number_id")));
                    m.put("scope", object.getString("membrange"));
                    m.put("number", object.getString("number"));
                    m.put("name", object.getString("name"));
                    m.put("pid", object.getDynamicObject("definedprop_number").getString("propertyid.id"));
                    maps.add(m);
                }
            }
            return maps;
        } catch (Exception e) {
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            return null;
        }

    }


    /**
     * Opens a modal multi-select list of member tree organizations or of templates, with the
     * current entry ids preselected. Organizations are limited to stored, non-system,
     * non-exchange-rate members; templates to MSN type from a workpaper and to common types
     * otherwise. For users who are not model managers, ids that the permission map lists under "1"
     * are excluded.
     */
    private void showMultiF7(String entityForm, String closeCallbackkey) {

        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(entityForm);
        ListFilterParameter listFilter = new ListFilterParameter();
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("model", "=", getModelId()));
        List<Long> ids = new ArrayList<>(16);
        String key = "";
        DynamicObjectCollection entryEntity;
        if ("bcm_entitymembertree".equals(entityForm)) {
            filters.add(new QFilter("IsSysMember", "!=", 1));
            filters.add(new QFilter("IsExchangeRate", "!=", "1"));
            filters.add(new QFilter("storagetype", "=", StorageTypeEnum.STORAGE.index));
            entryEntity = this.getModel().getEntryEntity("orgentry");
            key = "org_number_id";
        } else {
            filters.add(isFromWorkPaper() ? new QFilter("templatetype", "=", TemplateTypeEnum.MSN.getType() + "") : new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));


            entryEntity = this.getModel().getEntryEntity("reportentry");
            key = "report_number_id";
            if (isFromWorkPaper()) {
                param.setCustomParam("fromworkpaper", true);
            }

        }
        for (DynamicObject object : entryEntity) {
            ids.add(object.getLong(key));
        }
        param.setSelectedRows(ids.toArray());
        //增加权限过滤成员
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        if (!modelManager) {
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityForm, String.valueOf(getModelId()), String.valueOf(getUserId()));
            List<Long> noPermIds = map.get("1");
            if (!CollectionUtils.isEmpty(noPermIds)) {
                filters.add(new QFilter("id", "not in", noPermIds));
            }
        }
        listFilter.setQFilters(filters);
        param.setListFilterParameter(listFilter);
        param.setShowApproved(true);
        param.setShowUsed(true);
        param.setLookUp(true);
        param.setShowFilter(false);
        param.setShowQuickFilter(false);
        param.setShowTitle(false);
        param.setMultiSelect(true);
        param.setCaption(ResManager.loadKDString("", "ReportMultiExportPlugin_5", "fi-bcm-formplugin"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        param.getOpenStyle().setInlineStyleCss(css);
        param.setCloseCallBack(new CloseCallBack(this, closeCallbackkey));
        this.getView().showForm(param);
    }


    /**
     * Routes each dialog's return by its action id; a null return value means the dialog closed
     * without a result, and most branches then do nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionKey = e.getActionId();
        if ("reportnewentry".equals(actionKey)) {
            fillBackReportEntrys(e);
        }
        else if ("orgnewentry".equals(actionKey)) {
            setEntryGrid(e, "orgentry", "org_number", "bcm_entitymembertree", "number,name,isleaf,currency.number");
        } else if ("selectmember".equals(actionKey)) {
            fillBackOrgEntrys(e);
        } else if ("sheetclick".equals(actionKey)) {
            setClickLable(e, "sheetclick", "sheetrule");
        } else if ("fileclick".equals(actionKey)) {
            setClickLable(e, "fileclick", "filerule");
        } else if ("iniclick".equals(actionKey)) {
            setClickLable(e, "iniclick", "inirule");
        } else if ("bar_plansave".equals(actionKey) || "bar_plansaveas".equals(actionKey)) {
            // The detail id was cached before the plan dialog opened; its name is shown as the
            // current plan.
            String planDetailId = getPageCache().get("planDetailId");
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            //取消
            if (returnData == null) {
                return;
            }
            String planId = String.valueOf(returnData.get("planId"));
            if (planId != null) {
                getPageCache().put("planId", planId);
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
            getModel().setValue("currentplan", dynamicObject.getString("name"));
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportMultiExportPlugin_6", "fi-bcm-formplugin"));
        } else if ("bar_planlist".equals(actionKey)) {//批量导出方案设置listdailog callback
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData != null) {
                // Choosing a plan from the list caches its planId and the naming rule bound to its
                // detail, then loads the detail into the form under init mode and refreshes the
                // view.
                Object planDetailId = returnData.get("planDetailId");
                Object planId = returnData.get("planId");
                this.getPageCache().put("planId", String.valueOf(planId));
                if (planId != null) {
                    DynamicObject planFileNameDy = QueryServiceHelper.queryOne("bcm_exportfilenamerule", "id", new QFilter[]{new QFilter("plan", "=", planDetailId)});
                    if (planFileNameDy != null) {
                        getPageCache().put("ruleId", planFileNameDy.getString("id"));
                    }
                }
                this.getModel().beginInit();
                initData(String.valueOf(planDetailId));
                this.getModel().endInit();
                this.getView().updateView();
            }

        } else if ("taskcloseback".equals(actionKey)) {
            taskCompleteCallback(e);
        } else if ("filterdim".equals(actionKey)) {
            // The filter dialog returns a JSON array of dimensions, each with a name and members,
            // turned into text such as "Account:A,B;Entity:E1;". The last character after each
            // dimension, a comma or the colon when it has no members, becomes ";". Text and JSON
            // are written to the first selected report row.
            Object returnData = e.getReturnData();
            if (returnData == null) {
                return;
            }
            JSONArray dims = (JSONArray) JSONObject.parse(String.valueOf(returnData));
            StringBuilder sb = new StringBuilder();
            if (dims != null) {
                for (Object dim : dims) {
                    JSONObject dimObj = (JSONObject) dim;
                    sb.append(dimObj.getString("name"));
                    sb.append(":");
                    JSONArray membs = dimObj.getJSONArray("members");
                    if (membs != null) {
                        for (Object memb : membs) {
                            JSONObject membObj = (JSONObject) memb;
                            sb.append(membObj.getString("name"));
                            sb.append(",");
                        }
                    }
                    sb.setCharAt(sb.length() - 1, ';');

                }
            }
            int[] selectIndexs = ((EntryGrid) this.getView().getControl("reportentry")).getSelectRows();
            getModel().setValue("filterdim", sb.toString(), selectIndexs[0]);
            getModel().setValue("filterdimdata", JSONObject.toJSONString(dims), selectIndexs[0]);

        }

    }

    /**
     * Handles the end of the export job. The result map carries taskinfo as JSON; a finished task
     * whose id has no marker in the page cache is processed once and then marked with "1". Its
     * data JSON supplies "message" for a failure, "data" for file URLs and "noEffOrgs" for skipped
     * organizations. Every other case, including a repeat callback for a task already handled,
     * ends with the tip pointing to the download list.
     */
    public void taskCompleteCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            Object returnData = e.getReturnData();
            Map<String, Object> result = (Map<String, Object>) returnData;
            log.error("taskCompleteCallback" + result.toString());
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotEmpty(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd() && getPageCache().get(taskInfo.getId()) == null) {
                        String data = taskInfo.getData();
                        JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                        JSONArray urls = dataObj.getJSONArray("data");
                        String message = (String) dataObj.get("message");
                        getPageCache().put(taskInfo.getId(), "1");
                        // A message means failure: the log records it, under the workpaper item
                        // for workpaper exports, and the message is shown.
                        if (StringUtils.isNotEmpty(message)) {
                            if (isFromWorkPaper()) {
                                writeLog(OpItemEnum.EXPORT_FROM_WORKPAPER.getName(),
                                        OpItemEnum.EXPORT_FROM_WORKPAPER.getName() + ResultStatusEnum.FAIL.getName());
                            } else {
                                writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName() + ResultStatusEnum.FAIL.getName());
                            }
                            getView().showTipNotification(message);
                        } else {
//                            下载日志
                            if (isFromWorkPaper()) {
                                writeLog(OpItemEnum.EXPORT_FROM_WORKPAPER.getName(),
                                        OpItemEnum.EXPORT_FROM_WORKPAPER.getName() + ResultStatusEnum.SUCCESS.getName());
                            } else {
                                writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName() + ResultStatusEnum.SUCCESS.getName());
                            }
                        }
                        if (urls != null && !urls.isEmpty()) {
                            for (Object o : urls.toArray()) {
                                // Forms that define ispreview and have it ticked open each file as
                                // a PDF preview; all other forms download it.
                                if (getModel().getDataEntityType().getProperties().containsKey("ispreview")) {
//                                   生成pdf预览
                                    if ((Boolean) getModel().getValue("ispreview")) {
                                        previewPDF(o);
                                    } else  {
                                        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                                        proxy.addAction("download", o.toString());
                                    }
                                }else {
                                    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                                    proxy.addAction("download", o.toString());
                                }


                            }
                            // 添加导出结果的错误提示
                            String orgs = (String) dataObj.get("noEffOrgs");
                            // Organizations skipped by the export are listed with detail, and only
                            // when files were produced.
                            if (StringUtils.isNotEmpty(orgs)) {
                                String detail = IsRpaSchemeUtil.getMessageDetail(orgs);
                                this.getView().showMessage(ResManager.loadKDString("执行完毕，部分组织“未分配集成方案”或者“未在集成方案维度组合映射中维护”未导出。",
                                        "ReportMultiExportPlugin_38", "fi-bcm-formplugin"),
                                        detail, MessageTypes.Default);
                            }
                        } else {
                            // No URLs came back, so nothing was exportable.
                            getView().showTipNotification(ResManager.loadKDString("无可导出的内容。",
                                    "ReportMultiExportPlugin_52", "fi-bcm-formplugin"));
                        }
                        return;
                    }
                }
            }
            getView().showTipNotification(ResManager.loadKDString("执行完毕，环境异常无法自动下载文件，请在批量导出-下载列表界面选择对应文件手动下载。",
                    "ReportMultiExportPlugin_54", "fi-bcm-formplugin"));


        }


    }

    /**
     * Copies a file from the temporary cache to the attachment file service under a generated name
     * ending in ".pdf", then opens bcm_printpreview in a new main tab with its preview URL. An I/O
     * failure is only logged; pdfURL then stays null and the preview form still opens.
     */
    private void previewPDF(Object o) {
//    bos动态表单预览pdf
        RequestContext rc = RequestContext.getOrCreate();
        String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(),
                getView().getFormShowParameter().getAppId(),
                getView().getFormShowParameter().getFormId() + UUID.randomUUID().toString(),
                "preview");
        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String pdfURL = null;
        try (InputStream inputStream = cache.getInputStream(o.toString())) {
            pdfURL = service.upload(new FileItem("preview", path + ".pdf", inputStream));
        } catch (IOException e) {
            log.error("previewPDF" + e);
        }
        FormShowParameter showParameter = new FormShowParameter();
        // 设置要打开的表单
        showParameter.setFormId("bcm_printpreview");
        // 设置打开方式为在主页新标签页面打开
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //  设置标题是否显示
        showParameter.setShowTitle(false);
        // 获取预览URL路径
        showParameter.getCustomParams().put("src", UrlService.getAttachmentPreviewUrl(pdfURL));
        // 打开表单弹窗
        this.getView().showForm(showParameter);

    }

    /**
     * Replaces the report entry with the templates chosen in the F7, in id order, keeping
     * filterdim and filterdimdata from old rows whose template has the same number. The entry is
     * cleared before the empty check, so an empty selection leaves it empty.
     */
    public void fillBackReportEntrys(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();
            List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
            QFBuilder qf = new QFBuilder("id", "in", ids);

            Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "name,templatecatalog.name", qf.toArray());
            int newSize = ids.size();
            DynamicObjectCollection doc = getModel().getEntryEntity("reportentry");

            // Keyed by template number; two old rows with the same template number make toMap
            // throw IllegalStateException.
            Map<String, DynamicObject> oldEntry = doc.stream().collect(Collectors.toMap(k -> k.getDynamicObject("report_number").getString("number"), v -> v));
//            清空分录
            getModel().deleteEntryData("reportentry");
            if (newSize <= 0 || id2newDys == null || id2newDys.isEmpty()) {
                return;
            }
            int[] rows = getModel().batchCreateNewEntryRow("reportentry", newSize);
            int i = 0;
            for (Long id : ids) {
                DynamicObject object = id2newDys.get(id);
                if (object != null) {
                    DynamicObject oldObj = oldEntry.get(object.getString("number"));
                    getModel().setValue("report_number", object, rows[i]);
                    if (oldObj != null) {
                        getModel().setValue("filterdim", oldObj.getString("filterdim"), rows[i]);
                        getModel().setValue("filterdimdata", oldObj.getString("filterdimdata"), rows[i]);
                    }
                    i++;
                }
            }

            this.getView().updateView("reportentry");


        }
    }

    /**
     * 维护组织组分录
     */
    public void fillBackOrgEntrys(ClosedCallBackEvent e) {
        // The first returned row decides the kind for all rows: an empty pid1 means organizations,
        // otherwise custom property values. The display columns are then rebuilt for every row.
        if (e.getReturnData() != null) {
            DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
            if (newdoc != null && !newdoc.isEmpty()) {
                Object pid1 = newdoc.get(0).get("pid1");
                if (org.apache.commons.lang3.StringUtils.isEmpty(pid1 == null ? null : pid1.toString())) {
                    fillBackOrgProp(newdoc);
                } else {
                    fillBackDefinedProp(newdoc);
                }
                //刷新字段显示控制
                initShowFiledControl();
            }

        }
    }

    /**
     * Fills both entries from the form's custom parameters: the "selecttemplate" ids become report
     * rows in the given order, and the "org" ids become organization rows with their currency
     * number. Each entry is cleared first. Rows whose organization has no currency keep cynumber
     * unset. Both parameters must be present as JSON arrays.
     */
    public void initEntry() {
        Long[] orgIds = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("org")).toArray(new Long[0]);
        Object[] tempIds = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("selecttemplate")).toArray();
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
        if (map.size() > 0) {
            Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
            // Iterating tempIds keeps the parameter order; an id the helper did not return maps to
            // null and leaves that row's template empty.
            for (Object id:tempIds) {
                sortMap.put(id, map.get(id));
            }
            EntryGrid reportEntryGrid = this.getView().getControl("reportentry");
            reportEntryGrid.getModel().deleteEntryData("reportentry");
            reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
            initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
        }
        if (orgIds != null && orgIds.length > 0) {
            Map<Object, DynamicObject> orgMap = getBaseOrgMap(orgIds);
            this.getView().setVisible(true, new String[]{"cynumber"});
            this.getView().setVisible(true, new String[]{"org_ec"});
            EntryGrid orgEntryGrid = this.getView().getControl("orgentry");
            orgEntryGrid.getModel().deleteEntryData("orgentry");
            orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
            initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);
            initShowFiledControl();
            DynamicObjectCollection doc = this.getModel().getEntryEntity("orgentry");
            for (DynamicObject value : doc) {
                if (value.getDynamicObject("org_number").getDynamicObject("currency") == null) {
                    continue;
                }
                String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
                value.set("cynumber", cyNumber);
            }
            this.getView().updateView("orgentry");
        }
    }

    /**
     * Loads organization members by id with number, name, leaf flag and currency number, keyed by
     * id.
     */
    private Map<Object, DynamicObject> getBaseOrgMap(Object[] orgIds) {
        String selectField = "number,name,isleaf,currency.number";
        return BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", selectField, new QFilter[]{new QFilter("id", "in", orgIds)});
    }

    /**
     * Defaults for a form without a plan: dimensions preset from the custom parameters, every
     * status box and box_all ticked, and pack_download off.
     */
    public void initFilterControl() {
        initDataModel();
        setAllCheckbox(true);
        setCheckbox("box_all", true);
        setCheckbox("pack_download", false);
    }

    /**
     * Remembers which period control is being fetched so that getPeriodLogo reports it.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if ("startperiod".equals(key) || "endperiod".equals(key)) {
            periodKey = key;
        }
        super.onGetControl(e);
    }

    @Override
    public String getPeriodLogo() {
        return periodKey;
    }

    /**
     * Toolbar actions. The five listed items first pass the export function permission check,
     * which is also told whether this is printing and whether it is a workpaper export.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String planDeatilId = "";
        if (Lists.newArrayList("bar_confirm", "bar_plansave", "bar_plansaveas", "bar_planlist", "bar_download").contains(key))
            QueryAnalysisPermHelper.checkModelFunctionPermForExport(getModelId(), getBizAppId(), !(this instanceof ReportMultiPrintPlugin), isFromWorkPaper());
        switch (key) {
            case "bar_confirm":
                // Display unit and scale for the export: dataunit 3 gives divisor 10^3 = 1000.0,
                // and with scale handling on, scale 2 gives scaleStr ".00"; with it off scale
                // becomes -1.
                viewDataunit = Integer.parseInt(getModel().getValue("dataunit").toString());
                boolean isDealScale = isDealScale();
                scale = isDealScale ? ((BigDecimal) getModel().getValue("scale")).intValue() : -1;
                divisor = BigDecimal.valueOf(Math.pow(10, viewDataunit));
                if (scale > 0) {
                    scaleStr = ".";
                    for (int i = 0; i < scale; i++) {
                        scaleStr += "0";
                    }
                }
                // A print plugin always uses the current path; other forms use the V0 path only
                // when the model parameter isExportV0 is on.
                if (this instanceof ReportMultiPrintPlugin){
                    initAndRefreshSpeadReport();
                } else if(!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isExportV0")) {
                    initAndRefreshSpeadReport();
                } else {
                    initAndRefreshSpeadReportV0();
                }
                IFormView parentView = this.getView().getParentView();
                // For multi print opened from a parent view, the success log is written against
                // the parent and the general export log is skipped.
                if (parentView != null && this.getView().getEntityId().equals("bcm_reportlistmultiprint")) {
                    OperationLogUtil.writeOperationLog(parentView, OpItemEnum.MULTIEXPORT.getName(), OpItemEnum.PRINTSUCCESS.getName(), Long.valueOf(getModelId()));
                    break;
                }
                writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName());
                break;
            // Save updates the cached plan detail or, when there is none, creates one, then opens
            // the plan header dialog, which edits the cached plan when it exists.
            case "bar_plansave":
                if (!checkData())
                    return;
                planDeatilId = this.getPageCache().get("planDetailId");
                if (planDeatilId != null) {
                    updatePlan(planDeatilId);
                } else {
                    planDeatilId = getNewPlanDetailId(false);
                }
                openBillShowView("bcm_batchexportplan", "bar_plansave", planDeatilId, true);
                break;
            // Save as always creates a new plan detail and opens the header dialog for a new plan.
            case "bar_plansaveas":
                if (!checkData())
                    return;
                planDeatilId = getNewPlanDetailId(true);
                openBillShowView("bcm_batchexportplan", "bar_plansaveas", planDeatilId, false);
                break;
            case "bar_planlist":
                if (!checkData())
                    return;
                openListShowView("bcm_planlist", "bar_planlist");
                break;
            // Opens the download list of this model's exports created by the current user,
            // filtered by entry source: workpaper or default.
            case "bar_download":
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("bcm_exporturllist");
                OpenStyle openStyle = showParameter.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setWidth("960");
                css.setHeight("580");
                openStyle.setInlineStyleCss(css);
                showParameter.setMultiSelect(true);
                showParameter.setShowTitle(true);
                showParameter.setLookUp(false);
                showParameter.setCustomParam("modelId", getModelId());
                ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", "=", Long.valueOf(getModelId())));
                filters.add(new QFilter("creater", "=", Long.valueOf(getUserId())));//添加只能查看自己的功能
                int type = isFromWorkPaper() ? ExportPageSourceEnum.WORKPAPER.getIndex() : ExportPageSourceEnum.DEFAULT.getIndex();
                filters.add(new QFilter("type", "=", Integer.toString(type)));//添加报表/工作底稿批量导出入口过滤
                showParameter.setCustomParam("ExportPageSource", Integer.toString(type));//区分批量导出与工作底稿导出
                showParameter.getListFilterParameter().setQFilters(filters);
                getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 保存方案
     *
     * @param isSaveOtherNew true表示另存为，false表示保存
     */
    private String getNewPlanDetailId(boolean isSaveOtherNew) {
        // Saves the form as a new plan detail and caches its id as planDetailId. A cached naming
        // rule is then bound to it: save-as copies the rule into a new record for the new plan,
        // while save re-points the existing rule; both drop ruleId. Without a cached rule,
        // setLabelName writes the default rules for the current naming type, and saveFileNameRule
        // stores them for the new plan because planDetailId is already cached.
        String planDetailId;
        planDetailId = savePlan();
        this.getPageCache().put("planDetailId", planDetailId);
        String ruleId = this.getPageCache().get("ruleId");
        if (ruleId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
            if (dynamicObject != null) {
                if (isSaveOtherNew) {
                    //间接另存的逻辑
                    DynamicObject copyNew = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
                    DynamicObjectUtils.copy(dynamicObject, copyNew);
                    copyNew.set("plan", planDetailId);
                    SaveServiceHelper.save(new DynamicObject[]{copyNew});
                    this.getPageCache().remove("ruleId");
                } else {
                    dynamicObject.set("plan", planDetailId);
                    SaveServiceHelper.update(dynamicObject);
                    this.getPageCache().remove("ruleId");
                }
            }
        } else {
            setLabelName((String.valueOf(this.getModel().getValue("excelfiletype"))));//命名
        }
        return planDetailId;
    }

    /**
     * 校验数据
     *
     * @return true:成功 false:失败
     */
    private boolean checkData() {
        // Plan actions need the model field; otherwise an error notification is shown and false is
        // returned.
        boolean result = true;
        DynamicObject obj = ((DynamicObject) this.getModel().getValue("model"));
        if (obj == null) {
            result = false;
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系", "ReportMultiExportPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        return result;
    }

    /**
     * 打开动态表单添加修改方案
     *
     * @param formId
     * @param actionId
     * @param planDeatilId
     * @param isSave       true表示保存，false表示另存为
     */
    private void openBillShowView(String formId, String actionId, String planDeatilId, boolean isSave) {
        // Opens the plan header form modally, passing model, detail id, user, export context,
        // print flag and save flag. For "bar_plansave" it edits the plan cached as planId when
        // that record exists and otherwise adds a new one; "bar_plansaveas" always adds a new one.
        // The close callback uses actionId.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("批量导出方案", "ReportMultiExportPlugin_3", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("planDeatilId", planDeatilId);
        formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
        formShowParameter.setCustomParam("exporttype", isFromWorkPaper() ? "1" : "0");// 区分上下文类型
        formShowParameter.setCustomParam("isPrint", this instanceof ReportMultiPrintPlugin);//是否是多维打印
        formShowParameter.setCustomParam("isSave", isSave ? "1" : "0");
        formShowParameter.setShowTitle(true);
        switch (actionId) {
            case "bar_plansave":
                Object planId = this.getPageCache().get("planId");
                boolean flag = QueryServiceHelper.exists("bcm_batchexportplan", planId);
                if (flag) {
                    formShowParameter.setPkId(planId);
                    formShowParameter.setStatus(OperationStatus.EDIT);
                    formShowParameter.setCustomParam("status", OperationStatus.EDIT);
                } else {
                    formShowParameter.setStatus(OperationStatus.ADDNEW);
                    formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
                }
                break;
            case "bar_plansaveas":
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
                break;
            default:
                break;
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开列表动态显示
     *
     * @param formId
     * @param actionId
     */
    private void openListShowView(String formId, String actionId) {
        // Opens the plan list modally with model, user, current planId, export context and print
        // flag; its return is handled under bar_planlist in closedCallBack.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("方案列表", "ReportMultiExportPlugin_4", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
        formShowParameter.setCustomParam("planId", this.getPageCache().get("planId"));
        formShowParameter.setCustomParam("exporttype", isFromWorkPaper() ? "1" : "0");// 区分上下文类型
        formShowParameter.setCustomParam("isPrint", this instanceof ReportMultiPrintPlugin);//是否是多维打印
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        formShowParameter.setShowTitle(true);
        formShowParameter.setAppId(getBizAppId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds an unsaved plan detail from the form: audit fields, a fixed name, status "A",
     * enabled, every filter and option field, the cached file and sheet naming texts, and copies
     * of both entries. The watermark comes from the form when it has that field, otherwise from
     * the currently cached plan detail, so saving from a form without it keeps the stored
     * watermark.
     */
    private DynamicObject getBatchExportPlanDetail() {
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("name", "kingdee");
        dynamicObject.set("status", "A");
        dynamicObject.set("enable", "1");
        dynamicObject.set("startyear", model.getValue("startyear"));
        dynamicObject.set("startperiod", model.getValue("startperiod"));
        dynamicObject.set("endyear", model.getValue("endyear"));
        dynamicObject.set("endperiod", model.getValue("endperiod"));
        dynamicObject.set("scenario", model.getValue("scenario"));//场景
        dynamicObject.set("cslscheme", model.getValue("cslscheme"));//合并套次
        dynamicObject.set("currency", model.getValue("currency"));//币种
        dynamicObject.set("reportdata", model.getValue("reportdata"));//数据表
        dynamicObject.set("box_all", model.getValue("box_all"));//全部
        dynamicObject.set("box_unweave", model.getValue("box_unweave"));//未编制
        dynamicObject.set("box_weaving", model.getValue("box_weaving"));//编制中
        dynamicObject.set("box_complete", model.getValue("box_complete"));//已编制
        dynamicObject.set("box_commit", model.getValue("box_commit"));//已提交
        dynamicObject.set("box_back", model.getValue("box_back"));//已驳回
        dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));//命名规则
        dynamicObject.set("dataunit", model.getValue("dataunit"));//显示单位
        dynamicObject.set("scale", model.getValue("scale"));//小数位数
        dynamicObject.set("stylesource", model.getValue("stylesource"));//样式
        dynamicObject.set("floatdisplay", model.getValue("floatdisplay"));//浮点显示
        dynamicObject.set("isdealscale", isDealScale());
        dynamicObject.set("pack_download", model.getValue("pack_download"));// 是否打包下载选择
        dynamicObject.set("sheetname", this.getPageCache().get("sheetclick"));//sheet页命名
        dynamicObject.set("filename", this.getPageCache().get("fileclick"));//文件命名
        DynamicObjectCollection reportEntry = model.getEntryEntity("reportentry");
        DynamicObjectCollection orgEntry = model.getEntryEntity("orgentry");
        buildEntry(dynamicObject, reportEntry, "reportentry", "report_number");
        buildEntry(dynamicObject, orgEntry, "orgentry", "org_number");
        if (model.getProperty("watermark") != null) {
            dynamicObject.set("watermark", model.getValue("watermark"));
        } else {
            String planDetailId = this.getPageCache().get("planDetailId");
            if (StringUtils.isNotEmpty(planDetailId)) {
                DynamicObject obj = QueryServiceHelper.queryOne("bcm_batchexportplandetail", "watermark", new QFilter("id", "=", LongUtil.toLong(planDetailId)).toArray());
                if (obj != null)
                    dynamicObject.set("watermark", obj.getString("watermark"));
            }
        }
        return dynamicObject;
    }

    /**
     * Appends one plan row per form row with the numbered field and seq; org rows add membrange
     * and the property value, report rows add the defined number and name and store filterdimdata,
     * the JSON form, in filterdim. bindEntry reverses this mapping.
     */
    private void buildEntry(DynamicObject dynamicObject, DynamicObjectCollection reportEntry, String entryName, String numberName) {
        if (!reportEntry.isEmpty()) {
            DynamicObject reportEntryNew;
            DynamicObjectCollection reportEntryNews = dynamicObject.getDynamicObjectCollection(entryName);
            for (DynamicObject obj : reportEntry) {
                reportEntryNew = new DynamicObject(reportEntryNews.getDynamicObjectType());
                reportEntryNew.set(numberName, obj.get(numberName));
                reportEntryNew.set("seq", obj.get("seq"));
                if ("orgentry".equals(entryName)) {
                    reportEntryNew.set("membrange", obj.get("membrange"));
                    reportEntryNew.set("definedprop_number", obj.get("definedprop_number"));
                } else if ("reportentry".equals(entryName)) {
                    reportEntryNew.set("definednumber", obj.get("definednumber"));
                    reportEntryNew.set("definedname", obj.get("definedname"));
                    reportEntryNew.set("filterdim", obj.get("filterdimdata"));
                }
                reportEntryNews.add(reportEntryNew);
            }
        }
    }

    /**
     * Saves a new detail and returns its id as text, or null when the save returns no object.
     */
    private String savePlan() {
        String id = null;
        DynamicObject obj = getBatchExportPlanDetail();
        DynamicObject[] ids = SaveServiceHelper.save(new DynamicObject[]{obj});
        int len = ids.length;
        if (len > 0) {
            id = String.valueOf(ids[0].getPkValue());
        }
        return id;
    }

    /**
     * Overwrites a saved plan detail with the current form: header fields first, then the stored
     * entry rows are deleted by the ids a query finds, then entries are rebuilt from the form and
     * the detail is saved. The plan name, and the watermark when the form has no watermark field,
     * stay as they were.
     */
    private void updatePlan(String planDetailId) {
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("startyear", model.getValue("startyear"));
        dynamicObject.set("startperiod", model.getValue("startperiod"));
        dynamicObject.set("endyear", model.getValue("endyear"));
        dynamicObject.set("endperiod", model.getValue("endperiod"));
        dynamicObject.set("cslscheme", model.getValue("cslscheme"));//合并套次
        dynamicObject.set("scenario", model.getValue("scenario"));//场景
        dynamicObject.set("currency", model.getValue("currency"));//币种
        dynamicObject.set("reportdata", model.getValue("reportdata"));//数据表
        dynamicObject.set("box_all", model.getValue("box_all"));//全部
        dynamicObject.set("box_unweave", model.getValue("box_unweave"));//未编制
        dynamicObject.set("box_weaving", model.getValue("box_weaving"));//编制中
        dynamicObject.set("box_complete", model.getValue("box_complete"));//已编制
        dynamicObject.set("box_commit", model.getValue("box_commit"));//已提交
        dynamicObject.set("box_back", model.getValue("box_back"));//已驳回
        dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));//命名规则
        dynamicObject.set("dataunit", model.getValue("dataunit"));//显示单位
        dynamicObject.set("scale", model.getValue("scale"));//小数位数
        dynamicObject.set("isdealscale", isDealScale());
        dynamicObject.set("stylesource", model.getValue("stylesource"));//样式
        dynamicObject.set("floatdisplay", model.getValue("floatdisplay"));//浮点显示
        dynamicObject.set("pack_download", model.getValue("pack_download"));// 是否打包下载选择
        if (model.getProperty("watermark") != null) {
            dynamicObject.set("watermark", model.getValue("watermark"));
        }
        dynamicObject.set("sheetname", this.getPageCache().get("sheetclick"));//sheet页命名
        dynamicObject.set("filename", this.getPageCache().get("fileclick"));//文件命名
        DynamicObjectCollection reportEntry = model.getEntryEntity("reportentry");
        DynamicObjectCollection orgEntry = model.getEntryEntity("orgentry");
        //删除分录，在重新写入
        QFilter filters = new QFilter("id", "=", LongUtil.toLong(planDetailId));
        List<Object> entryIds = QueryServiceHelper.query("bcm_batchexportplandetail", "reportentry.id", new QFilter[]{filters}).stream().map(id -> id.get("reportentry.id")).collect(Collectors.toList());
        if (!entryIds.isEmpty()) {
            DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection("reportentry").getDynamicObjectType(), entryIds.toArray());
        }
        buildEntry(dynamicObject, reportEntry, "reportentry", "report_number");
        List<Object> orgEntryIds = QueryServiceHelper.query("bcm_batchexportplandetail", "orgentry.id", new QFilter[]{filters}).stream().map(id -> id.get("orgentry.id")).collect(Collectors.toList());
        if (!orgEntryIds.isEmpty()) {
            DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection("orgentry").getDynamicObjectType(), orgEntryIds.toArray());
        }
        buildEntry(dynamicObject, orgEntry, "orgentry", "org_number");
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (args.getSource() instanceof NewEntry) {
            args.setCancel(true);
            if ("reportnewentry".equals(operateKey)) {
                if (isFromWorkPaper()) {
                    showMultiF7("bcm_templateentity", "reportnewentry");
                } else {
                    showSelectReportView();
                }
            } else if ("orgnewentry".equals(operateKey)) {
                showSelectOrgView();
            }
        }
    }


    /**
     * INI文件规则
     */
    protected String iniRuleCode = "";

    /**
     * Fields registered in initialize as single member F7s limited to leaf members.
     */
    protected static final List<String> dimKeys = Lists.newArrayList(new String[] { "scenario", START_YEAR, "startperiod", END_YEAR, "endperiod", "currency" });

    protected static final String BOX_UNWEAVE = "box_unweave";

    protected static final String BOX_WEAVING = "box_weaving";

    protected static final String BOX_COMPLETE = "box_complete";

    protected static final String BOX_COMMIT = "box_commit";

    protected static final String BOX_BACK = "box_back";

    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    protected static final String MODEL = "model";

    protected static final String NUMBER = "number";

    protected static final String FORMULA = "formula";

    protected static final String VALUE = "value";

    protected static final String ORG_ENTRY = "orgentry";

    protected static final String ORG_NUMBER = "org_number";

    protected static final String SHEET_CLICK = "sheetclick";

    protected static final String FILE_CLICK = "fileclick";

    protected static final String CONNECT_STR = "connectstr";

    public static final String REPORT_ENTRY = "reportentry";

    protected static final String SCHEME_NAME_COMBOITEM = "schemename";

    protected static final String ENTITY_FLOWSTATUS = "entityflowstatus";

    protected static final String CREATEINIFILE = "createinifile";

    protected static final String MERGEINIFILE = "mergeinifile";

    protected static final String INI_ENTITYCODERULE = "inientitycoderule";

    protected static final String INICLICK = "iniclick";

    protected static final String FILE_ADDRESS = "fileaddress";

    protected static final String REPORT_DATA = "reportdata";

    protected static final String FILETYPE = "filetype";

    /*审计追踪*/
    protected DynamicObject audittrial;

    /*流程*/
    protected DynamicObject process;

    /*场景*/
    protected DynamicObject scene;

    // 币种
    protected DynamicObject cyDy;

    // 币种编码 -> 币种
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);

    protected boolean isFloat = false;

    protected boolean isSaveByDim = false;

    /**
     * Default sheet rule used when a stored naming rule has no sheet rule, or when no rule record
     * exists.
     */
    protected List<String> sheetDefaultRuleNumbers = Lists.newArrayList("reportname");

    // 文件默认命名规则
    protected List<String> fileDefaultRuleNumbers = Lists.newArrayList(new String[] { "yearname", "periodname", "orgnumber" });

    protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();

    /**
     * 文件所在地址
     */
    protected String fileAddress;

    /**
     * 组织流程状态
     */
    protected String entityflowstatus;
    
    /**
     * 是否是打包下载
     */
    public boolean isPackDownload = false;

    /**
     * 是否生成集成文件，金桥方案使用
     */
    protected boolean isExportINI = false;

    /**
     * 是否合并集成文件，金桥方案使用
     */
    protected boolean isMergeINI = false;

    /**
     * 导出格式：xml, true是导出为xml,false是excel
     */
    protected boolean isExportXml = false;

    /**
     * 集成方案是否格式化枚举
     */
    protected boolean isFormatEnum = false;

    /**
     * Filled by buildJqExportParamMap during an integration export run and read through
     * getJqOrgMappingsingleMap; reportData2OrgMap below is filled the same way.
     */
    Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);// 金桥 组织映射

    Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16); // 金桥 组织过滤


    /**
     * 获取集成方案数据，设置下拉框。
     */
    private void setSchemeComboItem() {
        // 集成操作来源
        DynamicObject JQSource = QueryServiceHelper.queryOne("bcm_isproduct", "id", new QFilter[]{new QFilter("number", "=", "JQ")});
        // Without the JQ product record the scheme combo is left unchanged.
        if (JQSource == null){
            return;
        }
        long id = JQSource.getLong("id");
        List<ComboItem> comboItems = new ArrayList<>();
        DynamicObjectCollection schemeList = QueryServiceHelper.query("bcm_isscheme", "id,number,name,versionnumber",
                new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("issrc", "=", id),
                        new QFilter("status", "=", "1")});
        for (DynamicObject dynObj : schemeList){
            ComboItem comboItem = new ComboItem();
            // Caption is "number-name-Vversion", for example "S01-Main-V2"; the value is the
            // scheme id, which propertyChanged caches as isschemeid.
            comboItem.setCaption(new LocaleString(dynObj.get("number")+"-"+dynObj.get("name")+"-V"+dynObj.get("versionnumber")));
            comboItem.setValue(dynObj.get("id").toString());
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = this.getControl("schemename");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Rebuilds the filetype combo from fileTypeMap; "4" is offered only for naming type "3", and a
     * current "4" on any other type is reset to "0".
     */
    private void loadFileTypeCombo(String excelFileType) {

        List<ComboItem> comboItems = new ArrayList<>();

        fileTypeMap.forEach((k,v) -> {
            // 非集成类型时不提供文件类型4
            if (!"3".equals(excelFileType) && "4".equals(k)) {
                return;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(v));
            comboItem.setValue(k);
            comboItems.add(comboItem);
        });

        ComboEdit comboEdit = this.getControl("filetype");
        if (comboEdit != null) {
            comboEdit.setComboItems(comboItems);
            // 设置后检测是否仍能回显
            if ("4".equals(this.getModel().getValue("filetype")) && !"3".equals(excelFileType)) {
                this.getModel().setValue("filetype", "0");
            }
        }

    }

    /**
     * Shows or hides controls for the current naming type and file type. Type "3" shows scheme and
     * flow status, hides report data and pack download, and with file type "4" keeps only the INI
     * code rule, hiding the naming rule labels and file address. Other types show naming rules and
     * report data, hide integration settings, and hide pack download on the multi print form.
     */
    private void setControlVisible() {
        String excelFileType = (String) this.getModel().getValue("excelfiletype");
        String fileType = (String) this.getModel().getValue("filetype");
        if ("3".equals(excelFileType)){
            //集成类型：显示集成报表执行方案、流程状态
            this.getView().setVisible(Boolean.TRUE,"schemename","entityflowstatus");
            this.getView().setVisible(Boolean.FALSE,"createinifile","mergeinifile","inientitycoderule","iniclick","reportdata","pack_download");
            // 文件类型4时只显示ini组织编码规则配置
            if ("4".equals(fileType)) {
                this.getView().setVisible(true, "inientitycoderule", "iniclick");
                this.getView().setVisible(false,"createinifile","mergeinifile","labelap21221","fileclick","labelap2122","sheetclick","fileaddress");
            } else {
                this.getView().setVisible(true,"createinifile","mergeinifile","inientitycoderule","iniclick","labelap21221","fileclick","labelap2122","sheetclick","fileaddress");
            }
        } else {
            //非集成类型：显示文件名、sheet名命名规则及报表数据，隐藏集成相关配置
            if (this.getView().getFormShowParameter().getFormId().equals("bcm_reportlistmultiprint")){
                this.getView().setVisible(Boolean.FALSE,"pack_download");
                this.getView().setVisible(Boolean.TRUE,"sheetclick","fileclick","reportdata","labelap2122","labelap21221");
            }else {
                this.getView().setVisible(Boolean.TRUE,"sheetclick","fileclick","reportdata","labelap2122","labelap21221","pack_download");
            }
            this.getView().setVisible(Boolean.FALSE,"schemename","entityflowstatus","createinifile","mergeinifile","inientitycoderule","iniclick","fileaddress");
        }
    }

    /**
     * Like initEntry for the scheme's templates, except that the org entry gets a single row: the
     * base member of the first organization in the "org" parameter.
     */
    private void refreshTempWithJQ(List<Object> tempList) {
        Long[] orgIds = ((JSONArray) getView().getFormShowParameter().getCustomParam("org")).toArray(new Long[]{});
        Object[] tempIds = tempList.toArray();
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
        if (map.size() > 0) {
            Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
            for (Object id : tempIds) {
                sortMap.put(id, map.get(id));
            }
            EntryGrid reportEntryGrid = this.getView().getControl("reportentry");
            reportEntryGrid.getModel().deleteEntryData("reportentry");
            reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
            this.initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
        }
        if (orgIds != null && orgIds.length > 0) {
            // 设置组织分录
            long entityBaseMemberId = TreeStructureServiceHelper.getEntityBaseMemberId(orgIds[0]);
            Map<Object, DynamicObject> orgMap = this.getBaseOrgMap(new Object[]{entityBaseMemberId});
            this.getView().setVisible(Boolean.TRUE, "cynumber");
            this.getView().setVisible(Boolean.TRUE, "org_ec");


            EntryGrid orgEntryGrid = this.getView().getControl("orgentry");
            orgEntryGrid.getModel().deleteEntryData("orgentry");
            orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
            this.initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);
            this.initShowFiledControl();
            DynamicObjectCollection doc = this.getModel().getEntryEntity("orgentry");
            for (DynamicObject value : doc) {
                if(value.getDynamicObject("org_number").getDynamicObject("currency")==null)
                {
                    continue;
                }
                String cyNumber=value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
                value.set("cynumber",cyNumber);
            }
            this.getView().updateView("orgentry");
        }
    }


    /**
     * Sets the "box_" field of every report status; keys the form lacks are skipped by
     * setCheckbox.
     */
    private void setAllCheckbox(boolean value) {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            this.setCheckbox("box_" + reportStatusEnum.number(), value);
        }
    }

    /**
     * Keys that are not properties of this form are ignored without error.
     */
    private void setCheckbox(String key, boolean value) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(key);
        if (iDataEntityProperty != null) {
            this.getModel().setValue(key, value);
            this.getView().updateView(key);
        }
    }

    /**
     * Resets the file and sheet naming rules to the defaults of the naming type and persists both
     * through saveFileNameRule. "0": file yearname_periodname_orgnumber, sheet reportname. "1":
     * file yearname_periodname_reportname, sheet orgnumber. "2": file orgnumber_reportname, sheet
     * yearname and periodname joined with nothing between. "3": file organization name and report
     * data type codes, sheet reportname, plus connectstr "_". Any other value changes nothing.
     */
    private void setLabelName(String excelfiletype) {
        Label sheetclicklabel = this.getView().getControl("sheetclick");
        Label fileclicklabel = this.getView().getControl("fileclick");
        if ("0".equals(excelfiletype)) {

            List<String> sheetRuleNumbers = Lists.newArrayList("reportname");// 默认sheetname
            List<String> fileRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");// 默认文件名
            Map<String, String> caches = new HashMap<>(16);
            caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
            caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));
            // File rule numbers are joined with "_" and sheet rule numbers with no separator, the
            // same joiners passed to saveFileNameRule below.
            caches.put("filerule", String.join("_", fileRuleNumbers));
            caches.put("sheetrule", String.join("", sheetRuleNumbers));
            this.getPageCache().put(caches);

            // 组合显示
            String fileClick = ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", "fi-bcm-formplugin", new Object[0]);
            String sheetClick = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin", new Object[0]);

            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            // 缓存中文
            this.saveFileNameRule("filerule", "_", fileRuleNumbers, "", fileClick);
            this.saveFileNameRule("sheetrule", "", sheetRuleNumbers, "", sheetClick);
        } else if ("1".equals(excelfiletype)) {

            List<String> sheetRuleNumbers = Lists.newArrayList("orgnumber");// 默认sheetname
            List<String> fileRuleNumbers = Lists.newArrayList("yearname", "periodname", "reportname");// 默认文件名
            Map<String, String> caches = new HashMap<>(16);
            caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
            caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));
            caches.put("filerule", String.join("_", fileRuleNumbers));
            caches.put("sheetrule", String.join("", sheetRuleNumbers));
            this.getPageCache().put(caches);

            // 组合显示
            String fileClick = ResManager.loadKDString("财年名称_期间名称_报表名称", "ReportMultiExportPlugin_8", "fi-bcm-formplugin", new Object[0]);
            String sheetClick = ResManager.loadKDString("组织编码", "ReportMultiExportPlugin_9", "fi-bcm-formplugin", new Object[0]);

            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            // 缓存中文
            this.saveFileNameRule("filerule", "_", fileRuleNumbers, "", fileClick);
            this.saveFileNameRule("sheetrule", "", sheetRuleNumbers, "", sheetClick);
        } else if ("2".equals(excelfiletype)) {

            // With the empty sheet joiner, the cached sheet rule here is "yearnameperiodname".
            List<String> sheetRuleNumbers = Lists.newArrayList("yearname", "periodname");// 默认sheetname
            List<String> fileRuleNumbers = Lists.newArrayList("orgnumber", "reportname");// 默认文件名
            Map<String, String> caches = new HashMap<>(16);
            caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
            caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));
            caches.put("filerule", String.join("_", fileRuleNumbers));
            caches.put("sheetrule", String.join("", sheetRuleNumbers));
            this.getPageCache().put(caches);

            // 组合显示
            String fileClick = ResManager.loadKDString("组织编码_报表名称", "ReportMultiExportPlugin_10", "fi-bcm-formplugin", new Object[0]);
            String sheetClick = ResManager.loadKDString("财年名称期间名称", "ReportMultiExportPlugin_11", "fi-bcm-formplugin", new Object[0]);

            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            // 缓存中文
            this.saveFileNameRule("filerule", "_", fileRuleNumbers, "", fileClick);
            this.saveFileNameRule("sheetrule", "", sheetRuleNumbers, "", sheetClick);
        } else if ("3".equals(excelfiletype)) {

            List<String> sheetRuleNumbers = Lists.newArrayList("reportname");// 默认sheetname
            List<String> fileRuleNumbers = Lists.newArrayList(ExportFileRuleEnum.ORG_NAME.getCode(), ExportFileRuleEnum.REPORTDATATYPE.getCode());// 默认文件名
            Map<String, String> caches = new HashMap<>(16);
            caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
            // Only this type also resets the cached file joiner; the other types leave the
            // previous connectstr in place.
            caches.put("connectstr", "_");
            caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));
            caches.put("filerule", String.join("_", fileRuleNumbers));
            caches.put("sheetrule", String.join("", sheetRuleNumbers));
            this.getPageCache().put(caches);

            // 组合显示
            String fileClick = ResManager.loadKDString("组织名称_报表数据", "ReportMultiExportPlugin_41", "fi-bcm-formplugin", new Object[0]);
            String sheetClick = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin", new Object[0]);

            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            // 缓存中文
            this.saveFileNameRule("filerule", "_", fileRuleNumbers, "", fileClick);
            this.saveFileNameRule("sheetrule", "", sheetRuleNumbers, "", sheetClick);
        }
    }

    /**
     * Control clicks. bar_confirm shows the loading mask, runs the export chosen by isExportV0 and
     * hides the mask. filterdim opens the filter dialog for the first selected report row. Every
     * other registered key, schemename included, opens the naming rule dialog.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("bar_confirm".equals(key)) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("导出中", "ReportMultiExportPlugin_7", "fi-bcm-formplugin", new Object[0])));
            if(!ConfigServiceHelper.getBoolParam(getModelId(), "isExportV0")){
                this.initAndRefreshSpeadReport();
            }else{
                this.initAndRefreshSpeadReportV0();
            }
            this.getView().hideLoading();
        } else if ("filterdim".equals(key)){
            int[] selectIndexs = ((EntryGrid) this.getView().getControl("reportentry")).getSelectRows();
            long tempId = this.getModel().getEntryEntity("reportentry").get(selectIndexs[0]).getLong("report_number.id");
            // A template id of 0 means the row's template reference no longer resolves, so the
            // dialog is not opened.
            if (tempId == 0){
                this.getView().showErrorNotification(ResManager.loadKDString("该模板已被删除。", "ReportMultiExportPlugin_53", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String filterdimdata = this.getModel().getEntryEntity("reportentry").get(selectIndexs[0]).getString("filterdimdata");

            FormShowParameter fp = new FormShowParameter();
            fp.setFormId("bcm_rptfilterdimsetting");
            fp.setCustomParam("KEY_MODEL_ID",getModelId());
            fp.setCustomParam("tempid",tempId);
            fp.setCustomParam("filterdimdata",filterdimdata);
            fp.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            fp.setCloseCallBack(closeCallBack);
            // 显示
            this.getView().showForm(fp);
        }
        else {
            showFileSheetNameRuleView(key);
        }
    }

    /**
     * Opens the naming rule dialog with the current choices. File and sheet dialogs get the cached
     * joiner, fixed text and serialized rules; for naming type "3" the file dialog is marked as
     * RPA scheme type. The INI dialog switches form, needs a chosen scheme, and preselects the
     * scheme's stored rule codes in ordernum order, or enterprise code and report type code when
     * none are stored. The close callback uses key, so setClickLable receives the result.
     */
    public void showFileSheetNameRuleView(String key) {
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("bcm_filesheetnamerule");
        fp.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        fp.setCloseCallBack(closeCallBack);
        Map<String, Object> params = new HashMap<>(16);
        params.put("filestyle", this.getModel().getValue("excelfiletype"));

        if (isFromWorkPaper()) {
            params.put("isFromWorkPaper", isFromWorkPaper());
        }

        if ("fileclick".equals(key)) {
            params.put("connectstr", this.getPageCache().get("connectstr"));
            params.put("txt", this.getPageCache().get("fileruletxt"));
            params.put("defaultruleselect", this.getPageCache().get("fileruleselect"));
            params.put("issheetclick", Boolean.FALSE);
            if("3".equals(params.get("filestyle"))){
                params.put("isRpaSchemeType","1");
            }
            fp.setCaption(ResManager.loadKDString("文件命名规则-文件名", "ReportMultiExportPlugin_12", "fi-bcm-formplugin", new Object[0]));
        } else if ("sheetclick".equals(key)) {
            params.put("connectstr", this.getPageCache().get("sheetconnectstr"));
            params.put("txt", this.getPageCache().get("sheetruletxt"));
            params.put("defaultruleselect", this.getPageCache().get("sheetruleselect"));
            params.put("issheetclick", Boolean.TRUE);
            fp.setCaption(ResManager.loadKDString("文件命名规则-文件内sheet工作表名", "ReportMultiExportPlugin_13", "fi-bcm-formplugin", new Object[0]));
        } else if ("iniclick".equals(key)) {
            // ini文件组织编码规则，未配置时取默认规则
            Long schemeid = getIsSchemeId();
            // getIsSchemeId returns 0 when no scheme id is cached.
            if(schemeid == 0){
                throw new KDBizException(ResManager.loadKDString("请选择集成方案。", "ReportMultiExportPlugin_34", "fi-bcm-formplugin", new Object[0]));
            }
            fp.setFormId("bcm_isinienamerule");
            List<String> selectList = new LinkedList<>();
            QFilter pf = new QFilter("scheme", "=", schemeid);
            DynamicObjectCollection datas = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{pf}, "ordernum asc");
            if(!datas.isEmpty()){
                for (DynamicObject data : datas) {
                    selectList.add(data.getString("value"));
                }
            }else{
                selectList.add(RpaIniFileEnum.ENTERPRISECODE.getCode());
                selectList.add(RpaIniFileEnum.REPORTTYPECODE.getCode());
            }
            params.put("defaultruleselect", selectList);
            fp.setCaption(ResManager.loadKDString("久其组织编码规则", "ISDimMemberAndComSettingPlugin_28", "fi-bcm-formplugin", new Object[0]));
        }
        fp.setCustomParams(params);
        // 显示
        this.getView().showForm(fp);
    }

    /**
     * 初始化报表数据选择方案：默认币别取DC，没有时取EC，并加载报表数据下拉项
     */
    public void initDataScheme() {
        // Currency is hidden and preset to the model's DC member, or to EC when there is no DC.
        // The report data combo is then filled from the cached schemes and its first item
        // selected.
        this.getView().setVisible(false,"currency");
        //设置币别
        QFBuilder qfBuilder = new QFBuilder("model","=",getModelId());
        qfBuilder.add("number","=","DC");
        DynamicObject cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
        if(cyDy==null)
        {
            qfBuilder = new QFBuilder("model","=",getModelId());
            qfBuilder.add("number","=","EC");
            cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
        }
        this.getModel().setValue("currency", cyDy);
        // 加载下拉框项点
        ComboEdit combo = (ComboEdit) this.getView().getControl("reportdata");
        List<ComboItem> comboItems = getShortcutSelectItems();
        combo.setComboItems(comboItems);
        this.getView().updateView("reportdata");
        // 没有下拉项时不设置默认值
        if (comboItems.isEmpty()) {
            return;
        }
        //设置默认值
        this.getModel().setValue("reportdata",comboItems.get(0).getValue());
    }

    /**
     * Loads the report data schemes, with "2" as argument, and caches them in the page cache,
     * where propertyChanged, initAuditMember, initSceneDy and getRealProcess look them up by
     * number.
     */
    private List<ComboItem> getShortcutSelectItems() {
        List<ComboItem> list = new ArrayList<>();
        ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()),"2");
        list.addAll(rdss.getExportComboItems());
        rdss.cacheReportDataSelectScheme(this.getPageCache());
        return list;
    }

    public boolean isReport = false;

    private static final String DOWNLOADED = "downloaded";
    
    /**
     * Maps an index to a file suffix: 0 gives "xls", 1 gives "xlsx", and any other index falls
     * back to "xls".
     */
    public enum FileSuffixEnum{
        XLS("xls",0),
        XLSX("xlsx",1),
        ;
        String suffix;
        int index;
        
        FileSuffixEnum(String suffix,int index){
            this.suffix=suffix;
            this.index = index;
        }
        
        public static String getSuffix(int index){
            for (FileSuffixEnum value : FileSuffixEnum.values()) {
                if(value.index == index){
                    return value.suffix;
                }
            }
            return XLS.suffix;
        }
    }

    /**
     * Listens to clicks on the naming rule labels, the confirm button, the filter dimension
     * control and the scheme field, and to item clicks of toolbarap.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] { SHEET_CLICK, FILE_CLICK, INICLICK, "bar_confirm", "filterdim", "schemename" });
        addItemClickListeners(new String[] { "toolbarap" });
    }

    /**
     * Registers the spread data service and limits the scenario, year, period and currency F7s to
     * leaf members.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.getView().addService(ISpreadAction.class, new SpreadDataModel(this));
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * New form setup. The user's default plan for this model and export context is loaded, unless
     * the form was opened with a non-zero first template id. Report data schemes are prepared
     * before either branch. Without a plan, defaults, the passed entries and the naming rules are
     * applied. The defined number and name columns show only on bcm_reportlistmultiexport, and
     * workpaper or RPT exports lose naming type "3".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.FALSE, new String[] { "schemename", "entityflowstatus", "mergeinifile", "createinifile", "inientitycoderule", "iniclick" });
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        this.getModel().setValue("model", getModelId());
        QFilter filter = new QFilter("model", "=", this.getModelId());
        filter.and(new QFilter("user", "=", LongUtil.toLong(RequestContext.get().getUserId())));
        filter.and(new QFilter("isdefaultplan", "=", Boolean.TRUE));
        filter.and(new QFilter("exporttype", "=", isFromWorkPaper() ? "1" : "0")); // 0报表导出方案，1底稿导出方案
        DynamicObject defaultPlan = BusinessDataServiceHelper.loadSingle("bcm_batchexportplan", "id,plan", new QFilter[] { filter });
        // The selecttemplate parameter must be present; passing templates makes the default plan
        // be ignored.
        Object[] tempIds = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("selecttemplate")).toArray();
        if (tempIds != null && tempIds.length > 0 && tempIds[0] != null && !"0".equals(String.valueOf(tempIds[0]))) {
            defaultPlan = null;
        }
        initDataScheme();
        if (defaultPlan != null) {
            getPageCache().put("planId", String.valueOf(defaultPlan.getPkValue()));
            String planDetailId = String.valueOf(defaultPlan.getDynamicObject("plan").getPkValue());
            initData(planDetailId);
            this.getView().updateView();
        } else {
            initFilterControl();
            this.getModel().setValue("dataunit", '1');
            this.getView().setEnable(Boolean.FALSE, new String[] { "scale" });
            initEntry();
            bindUserSelectData();
        }
        if (!this.getView().getFormShowParameter().getFormId().equalsIgnoreCase("bcm_reportlistmultiexport")) {
            this.getView().setVisible(false, new String[] { "definednumber", "definedname" });
        }
        // 底稿/rpt 导出时去掉值为3的文件类型选项
        if (isFromWorkPaper() || isRPT()) {
            // The combo is rebuilt without value "3"; a workpaper export also hides the style and
            // filter related panels.
            ComboEdit comboEdit = getControl("excelfiletype");
            List<ValueMapItem> comboItems = ((ComboProp) comboEdit.getProperty()).getComboItems();
            List<ComboItem> items = new ArrayList<>(comboItems.size());
            for (ValueMapItem item:comboItems) {
                if(!"3".equals(item.getValue())) {
                    items.add(new ComboItem(item.getName(),item.getValue()));
                }
            }
            comboEdit.setComboItems(items);
            this.getView().updateView("excelfiletype");
            if(isFromWorkPaper()){
                this.getView().setVisible(Boolean.FALSE,new String[] { "flexpanelap4", "flexpanelap6", "stylesource", "flexpanelap711", "filterdim" });
            }
        }
    }

    /**
     * True only when the isFromWorkPaper custom parameter equals "1".
     */
    public boolean isFromWorkPaper() {
        return (this.getFormCustomParam("isFromWorkPaper") != null) && "1".equals(this.getFormCustomParam("isFromWorkPaper"));
    }
    
    /**
     * The consolidation scheme id passed by the opener, cast to Long.
     */
    public Long getSchemeId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("cslscheme");
    }

    /**
     * Scheme id cached by the schemename change, or 0 when none is cached.
     */
    public Long getIsSchemeId() {
        return this.getView().getPageCache().get(ISSCHEMEID) == null ? 0L : Long.parseLong(this.getView().getPageCache().get(ISSCHEMEID));
    }
    
    /**
     * Loads a saved plan detail into the form. Preset dimensions are applied first, then the
     * header fields; legacy reportdata codes "0", "1" and "2" become "ERpt#ATTotal". planDetailId
     * is cached before bindUserSelectData so the naming rule of this plan is found. Rows without a
     * template, or without both organization and property value, are removed before the entries
     * are bound.
     */
    private void initData(String planDetailId) {
        initDataModel();
        this.getPageCache().put("planDetailId", planDetailId);
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
        model.setValue("currentplan", dynamicObject.get("name"));
        model.setValue("currency", dynamicObject.get("currency"));
        model.setValue("cslscheme", dynamicObject.get("cslscheme"));
        if ("0".equals(dynamicObject.get(REPORT_DATA)) || "1".equals(dynamicObject.get(REPORT_DATA)) || "2".equals(dynamicObject.get(REPORT_DATA))) {
            model.setValue(REPORT_DATA, "ERpt#ATTotal");
        } else {
            model.setValue(REPORT_DATA, dynamicObject.get(REPORT_DATA));
        }
        model.setValue("box_all", dynamicObject.get("box_all"));
        model.setValue(BOX_UNWEAVE, dynamicObject.get(BOX_UNWEAVE));
        model.setValue(BOX_WEAVING, dynamicObject.get(BOX_WEAVING));
        model.setValue(BOX_COMPLETE, dynamicObject.get(BOX_COMPLETE));
        model.setValue(BOX_COMMIT, dynamicObject.get(BOX_COMMIT));
        model.setValue(BOX_BACK, dynamicObject.get(BOX_BACK));
        model.setValue("excelfiletype", dynamicObject.get("excelfiletype"));
        model.setValue("dataunit", dynamicObject.get("dataunit"));
        model.setValue("scale", dynamicObject.get("scale"));
        // Stored boolean to group value: true gives "1" and false "2", the values isDealScale and
        // the scale branch of propertyChanged test.
        model.setValue("isdealscalegroup", dynamicObject.getBoolean("isdealscale") ? "1" : "2");
        model.setValue("pack_download", dynamicObject.get("pack_download"));
        model.setValue("stylesource", dynamicObject.get("stylesource"));
        model.setValue("floatdisplay", dynamicObject.get("floatdisplay"));
        if (model.getProperty("watermark") != null) {
            model.setValue("watermark", dynamicObject.get("watermark"));
        }

        this.getView().setEnable(Boolean.valueOf(dynamicObject.getBoolean("isdealscale")), new String[] { "scale" });
        bindUserSelectData();
        DynamicObjectCollection reportEntry = dynamicObject.getDynamicObjectCollection("reportentry");
        DynamicObjectCollection orgEntry = dynamicObject.getDynamicObjectCollection("orgentry");
        checkData(reportEntry);
        checkData(orgEntry);

        bindEntry(dynamicObject, reportEntry, "reportentry", "report_number");
        bindEntry(dynamicObject, orgEntry, "orgentry", ORG_NUMBER);
    }

    /**
     * 对实体数据预处理,防止空数据进入表格
     */
    private static void checkData(DynamicObjectCollection reportEntry) {
        // Removes incomplete rows in place: report rows without report_number, and org rows
        // without either org_number or definedprop_number. The kind is recognised by which of
        // these properties the collection's type has; null or empty input is left alone.
        if (reportEntry == null || reportEntry.isEmpty())
            return;
        if (reportEntry.getDynamicObjectType().getProperties().containsKey("report_number")) {
            for (Iterator<DynamicObject> it = reportEntry.iterator(); it.hasNext(); ) {
                DynamicObject dy = it.next();
                if (dy.get("report_number") == null) {
                    it.remove();
                }
            }
        } else if (reportEntry.getDynamicObjectType().getProperties().containsKey(ORG_NUMBER)) {
            for (Iterator<DynamicObject> it = reportEntry.iterator(); it.hasNext(); ) {
                DynamicObject dy = it.next();
                if (dy.get(ORG_NUMBER) == null && dy.get("definedprop_number") == null) {
                    it.remove();
                }
            }
        }

    }

    /**
     * Caches which dimension each year, period, scenario and currency F7 uses, and presets
     * consolidation scheme, scenario, year and period from custom parameters passed as Long; the
     * single year and period fill both start and end.
     */
    private void initDataModel() {
        Map<String, String> f7Key2Dim = new HashMap<>();
        f7Key2Dim.put("startyear", DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put("startperiod", DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put("endyear", DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put("endperiod", DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put("scenario", "scenario");
        f7Key2Dim.put("currency", DimTypesEnum.CURRENCY.getNumber());
        this.getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
        String selectProperties = "id,number,name,dimension.membermodel";
        Object cslSchemeId = this.getView().getFormShowParameter().getCustomParam("cslscheme");
        Object sceneId = this.getView().getFormShowParameter().getCustomParam("scenario");
        Object yearId = this.getView().getFormShowParameter().getCustomParam("year");
        Object periodId = this.getView().getFormShowParameter().getCustomParam("period");
        if (cslSchemeId instanceof Long) {
            DynamicObject cslScheme = BusinessDataServiceHelper.loadSingle(cslSchemeId, "bcm_cslscheme", "id,number,name");
            this.getModel().setValue("cslscheme", cslScheme);
        }
        if (sceneId instanceof Long) {
            DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, "bcm_scenemembertree", selectProperties);
            this.getModel().setValue("scenario", scene);
        }
        if (yearId instanceof Long) {
            DynamicObject year = BusinessDataServiceHelper.loadSingle(yearId, "bcm_fymembertree", selectProperties);
            this.getModel().setValue("startyear", year);
            this.getModel().setValue("endyear", year);
        }
        if (periodId instanceof Long) {
            DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bcm_periodmembertree", selectProperties);
            this.getModel().setValue("startperiod", period);
            this.getModel().setValue("endperiod", period);
        }
    }

    /**
     * True only for group value "1".
     */
    private boolean isDealScale() {
        String key = (String) this.getModel().getValue("isdealscalegroup");
        return "1".equals(key);
    }

    /**
     * Replaces a form entry with the rows of a saved plan, writing into rows 0 to n-1 under init
     * mode. Org rows get the range and property value; report rows get the defined number and
     * name, the filter JSON, and the filter text rebuilt as in the filterdim dialog callback, such
     * as "Account:A,B;". Display columns are then rebuilt.
     */
    private void bindEntry(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, String entryName, String entryNumber) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryNews = dynamicObject.getDynamicObjectCollection(entryName);
        model.deleteEntryData(entryName);
        if (!entryNews.isEmpty()) {
            model.beginInit();
            model.batchCreateNewEntryRow(entryName, entryNews.size());
            for (int j = 0; j < entryNews.size(); j++) {
                model.setValue(entryNumber, entryNews.get(j).get(entryNumber), j);
                if ("orgentry".equals(entryName)) {
                    model.setValue("membrange", entryNews.get(j).get("membrange"), j);
                    model.setValue(DEFINEDPROP_NUMBER, entryNews.get(j).get(DEFINEDPROP_NUMBER), j);
                } else if ("reportentry".equals(entryName)) {
                    model.setValue("definednumber", entryNews.get(j).get("definednumber"), j);
                    model.setValue("definedname", entryNews.get(j).get("definedname"), j);
                    model.setValue("filterdimdata", entryNews.get(j).getString("filterdim"), j);
                    JSONArray dims = (JSONArray)JSONObject.parse(String.valueOf(entryNews.get(j).getString("filterdim")));
                    StringBuilder sb = new StringBuilder();
                    if (dims != null) {
                        for (Object dim : dims) {
                            JSONObject dimObj = (JSONObject)dim;
                            sb.append(dimObj.getString("name"));
                            sb.append(":");
                            JSONArray membs = dimObj.getJSONArray("members");
                            for (Object memb : membs) {
                                JSONObject membObj = (JSONObject)memb;
                                sb.append(membObj.getString("name"));
                                sb.append(",");
                            }
                            sb.setCharAt(sb.length()-1, ';');
                        }
                    }
                    this.getModel().setValue("filterdim", sb.toString(), j);
                }
            }
            model.endInit();
            initShowFiledControl();
            this.getView().updateView(entryName);
        }
    }
    
    /**
     * Loads the naming rule for this user and plan, or the one cached as ruleId, into the page
     * cache keys read by the export run and the naming dialogs, and sets both labels. Empty stored
     * rules fall back to the default lists. Without any rule record, defaults are cached and no
     * joiners are written.
     */
    public void bindUserSelectData() {
        String userId = RequestContext.getOrCreate().getUserId();
        String planDetailId = this.getPageCache().get("planDetailId");
        String ruleId = this.getPageCache().get("ruleId");

        QFilter filter = new QFilter("user", "=", Long.parseLong(userId));
        // 批量导出方案明细 Id
        if (planDetailId != null) {
            filter.and(new QFilter("plan", "=", LongUtil.toLong(planDetailId)));
        } else {
            filter.and(new QFilter("plan", "=", -1));
        }
        DynamicObject dy = null;
        if (ruleId == null) {
            dy = BusinessDataServiceHelper.loadSingle("bcm_exportfilenamerule", "user,excelfiletype,filerule,sheetrule,filename,sheetname,fixvalue,sheetfixvalue,connectstr,sheetconnectstr,plan", new QFilter[] { filter });
        }else {
            dy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
        }
        Label sheetclicklabel = (Label)(Object)this.getView().getControl("sheetclick");
        Label fileclicklabel = (Label)(Object)this.getView().getControl("fileclick");

        if (dy != null) {
            Map<String, String> map = new HashMap<>(16);
            String filerule = dy.getString(FILERULE);
            String sheetrule = dy.getString(SHEETRULE);
            String joiner = dy.getString(CONNECT_STR);
            String sheetjoiner = dy.getString("sheetconnectstr");
            List<String> filerules = StringUtils.isEmpty(filerule) ? fileDefaultRuleNumbers : (List<String>)deSerializedBytes(filerule);
            List<String> sheetrules = StringUtils.isEmpty(sheetrule) ? sheetDefaultRuleNumbers : (List<String>)deSerializedBytes(sheetrule);
            // A stored rule is joined with its own joiner: joiner "-" with [yearname, orgnumber]
            // caches "yearname-orgnumber"; an empty rule gives the default list joined with "_"
            // for files and with nothing for sheets.
            map.put(FILERULE, StringUtils.isEmpty(filerule) ? String.join("_", fileDefaultRuleNumbers) : String.join(joiner, filerules));
            map.put(SHEETRULE, StringUtils.isEmpty(sheetrule) ? String.join("", sheetDefaultRuleNumbers) : String.join(sheetjoiner, sheetrules));
            map.put("fileruletxt", StringUtils.isEmpty(dy.getString("fixvalue")) ? "" : dy.getString("fixvalue"));
            map.put("sheetruletxt", StringUtils.isEmpty(dy.getString("sheetfixvalue")) ? "" : dy.getString("sheetfixvalue"));
            map.put(FILERULESELECT, toByteSerialized(filerules));
            map.put(SHEETRULESELECT, toByteSerialized(sheetrules));
            map.put(CONNECT_STR, joiner);
            map.put("sheetconnectstr", sheetjoiner);
            this.getPageCache().put(map);
            this.getModel().beginInit();
            // Under init mode, restoring the naming type does not rerun setLabelName, which would
            // replace the loaded rules with defaults.
            this.getModel().setValue("excelfiletype", dy.getString("excelfiletype"));
            fileclicklabel.setText(StringUtils.isEmpty(filerule) ? ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]) : dy.getString("filename"));
            sheetclicklabel.setText(StringUtils.isEmpty(sheetrule) ? ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]) : dy.getString("sheetname"));
            // Display texts are also cached under the control keys, where the plan save reads them
            // as sheetname and filename.
            this.getPageCache().put(SHEET_CLICK, StringUtils.isEmpty(sheetrule) ? ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]) : dy.getString("sheetname"));
            this.getPageCache().put(FILE_CLICK, StringUtils.isEmpty(filerule) ? ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]) : dy.getString("filename"));
            this.getModel().endInit();
        } else {
            fileclicklabel.setText(ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
            sheetclicklabel.setText(ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
            this.getPageCache().put(FILERULE, String.join("_", fileDefaultRuleNumbers));
            this.getPageCache().put(SHEETRULE, String.join("", sheetDefaultRuleNumbers));
            this.getPageCache().put("fileruletxt", "");
            this.getPageCache().put("sheetruletxt", "");
            this.getPageCache().put(FILERULESELECT, toByteSerialized(fileDefaultRuleNumbers));
            this.getPageCache().put(SHEETRULESELECT, toByteSerialized(sheetDefaultRuleNumbers));
        }
    }

}
