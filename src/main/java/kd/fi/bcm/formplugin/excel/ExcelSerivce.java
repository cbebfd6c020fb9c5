/*
 * Serves as the server-side entry point for a spreadsheet client. Each public method takes a
 * parameter map or id from a client call and does one of two things. It either reads model,
 * dimension, member, permission, status and log data through platform query helpers, or hands the
 * work to an action class. It returns DTOs, plain maps or ExcelApiOutput results. The only field
 * is a static logger, so calls share no per-instance state. Operations that change data (merge,
 * calculate, currency conversion, checks) first test the period status when model parameter CM012
 * is on, then run, then write an operation log. Download methods take a "yyyy-MM-dd HH:mm:ss"
 * modifyTime so the client can fetch only rows changed after it.
 */
package kd.fi.bcm.formplugin.excel;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.member.MemberListUtil;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.excel.action.DataTraceApiHelper;
import kd.fi.bcm.formplugin.excel.action.ExcelAdHocSolutionAction;
import kd.fi.bcm.formplugin.excel.action.ExcelAdjustOffsetAction;
import kd.fi.bcm.formplugin.excel.action.ExcelDataIntegrationAction;
import kd.fi.bcm.formplugin.excel.action.ExcelDimensionManagerAction;
import kd.fi.bcm.formplugin.excel.action.ExcelFormulaDataCollectAction;
import kd.fi.bcm.formplugin.excel.action.ExcelLoadAction;
import kd.fi.bcm.formplugin.excel.action.ExcelSaveAction;
import kd.fi.bcm.formplugin.excel.action.ExcelTemplateAction;
import kd.fi.bcm.formplugin.excel.action.ExcelVersionAction;
import kd.fi.bcm.formplugin.excel.action.ExcelYearCarryAction;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimMember;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimProperty;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimension;
import kd.fi.bcm.formplugin.excel.dto.CalculateMessage;
import kd.fi.bcm.formplugin.excel.dto.CslScheme;
import kd.fi.bcm.formplugin.excel.dto.DataCollectTemplate;
import kd.fi.bcm.formplugin.excel.dto.DataTraceResult;
import kd.fi.bcm.formplugin.excel.dto.DimMember;
import kd.fi.bcm.formplugin.excel.dto.DimMetaField;
import kd.fi.bcm.formplugin.excel.dto.DimProperty;
import kd.fi.bcm.formplugin.excel.dto.Dimension;
import kd.fi.bcm.formplugin.excel.dto.EnumValue;
import kd.fi.bcm.formplugin.excel.dto.EpmClientVersion;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.ExtendMember;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesData;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesResult;
import kd.fi.bcm.formplugin.excel.dto.LinkQueryParam;
import kd.fi.bcm.formplugin.excel.dto.MergeStructModel;
import kd.fi.bcm.formplugin.excel.dto.OrgBizChangeEffEnum;
import kd.fi.bcm.formplugin.excel.dto.OrgBizChangeRecord;
import kd.fi.bcm.formplugin.excel.dto.OrgNameChangeRecord;
import kd.fi.bcm.formplugin.excel.dto.PeriodMemberEx;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.excel.dto.TemplateCatalog;
import kd.fi.bcm.formplugin.excel.dto.UserInfo;
import kd.fi.bcm.formplugin.excel.dto.YearCarryTemplate;
import kd.fi.bcm.formplugin.excel.dto.adhoc.AdHocSolution;
import kd.fi.bcm.formplugin.excel.dto.adhoc.AdHocSolutionDimMember;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustBussinessTypeModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustLogModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustOffsetModel;
import kd.fi.bcm.formplugin.excel.dto.fidm.PermissionClass;
import kd.fi.bcm.formplugin.form.DocumentFileEntityService;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Every public method reads its inputs from its own arguments and the request context, so callers
 * may create one instance and reuse it for any sequence of calls.
 */
public class ExcelSerivce {

	/**
	 * Static and shared by every instance; used to record parse failures, check errors and file
	 * download timings rather than failing the call.
	 */
	private static Log log = LogFactory.getLog(ExcelSerivce.class);

	/**
	 * Builds a new map with three fixed keys on each call, so a caller may change the returned map
	 * freely; the client reads these literals as the server, client and API version markers.
	 */
	public Map<String, String> getEpmServerVersion() {
		Map<String, String> map = new HashMap<>(16);
		map.put("EpmServerVersion", "1.1.1");
		map.put("EpmClientVersion", "1.6.1");
		map.put("EpmApiVersionDate", "2023-11-15");
		return map;
	}

	public Object getModelList(Map<String, Object> param) {
		if (param == null) {
			return null;
		}
		// The user id arrives as a string in the request context; Long.parseLong throws
		// NumberFormatException if it is not numeric, which ends the call before any query runs.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		QFilter qUser = new QFilter("user.id", "=", Long.valueOf(userId));
		Set<Long> ids = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[] { qUser });
		// 根据角色赋予获取模型id
		String reportType = String.valueOf(param.get("reporttype"));
		// String.valueOf turns a missing "reporttype" into the text "null" instead of throwing, so
		// the enum lookup and the CM comparison below always get a non-null string.
		ApplicationTypeEnum applicationType = ApplicationTypeEnum.getEnumByIndex(reportType);
		ids.addAll(BcmFunPermissionHelper.getRoleModel(userId, "bcm_model", applicationType,
				"bcm_report_list", "47150e89000000ac"));
		// Every filter added to this list narrows the final query, so a model must pass the
		// upgrade check, the permission check, the report type check, status "C" and enable "1"
		// all at once.
		List<QFilter> qFilters = new ArrayList<>(2);
		QFilter upgradedid = new QFilter("id", "in",
				UpgradeStatusUtil.getUpgradesModelIds());
		qFilters.add(upgradedid);
		QFilter superid = new QFilter("id", "in",
				MemberPermHelper.getLimitedModelListByUser());
		QFilter haspermid = new QFilter("id", "in", BcmFunPermissionHelper
				.getEffectiveByPermModel("bcm_report_list", ApplicationTypeEnum.CM));
		// A model passes the permission check if any of three sources grants it: the user's
		// limited model list, the ids gathered from role and functional permission above, or the
		// effective report-list permission for the CM application.
		qFilters.add(superid.or(new QFilter("id", "in", ids.toArray())).or(haspermid));
		// compareTo returning 0 means the two strings are equal. A CM request keeps only CM
		// models, while any other type keeps models passing the report-admin filter plus CM
		// models.
		if (ApplicationTypeEnum.CM.getOIndex().compareTo(reportType) == 0) {
			qFilters.add(new QFilter("ReportType", "=", ApplicationTypeEnum.CM.getOIndex()));
		} else {
			QFilter qcf = BcmFunPermissionHelper.getRptAdminModelQFilter();
			qcf.or(new QFilter("ReportType", "=", ApplicationTypeEnum.CM.getOIndex()));
			qFilters.add(qcf);
		}
		qFilters.add(new QFilter("status", "=", "C"));
		qFilters.add(new QFilter("enable", "=", "1"));
		// modifytime is optional. If it is present but not in "yyyy-MM-dd HH:mm:ss" form, the
		// error is logged and the time filter is dropped, so every permitted model is returned
		// instead of an error.
		if (param.containsKey("modifytime")) {
			try {
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				qFilters.add(new QFilter("modifytime", ">=",
						format.parse(param.get("modifytime").toString())));
			} catch (ParseException e) {
				log.error(e);
			}
		}
		DynamicObjectCollection dys = QueryServiceHelper.query("bcm_model", "id,name,number,shownumber",
				qFilters.toArray(new QFilter[0]));
		Map<String, Object> data = null;
		List<Object> modelNameList = new ArrayList<>(16);
		// Each row becomes a small map with the keys the client expects; IsAdmin is computed per
		// model because root permission is granted model by model.
		for (DynamicObject dy : dys) {
			data = new HashMap<>(8);
			data.put("Id", dy.getString("id"));
			data.put("Name", dy.getString("name"));
			data.put("Number", dy.getString("number"));
			data.put("ShowNumber", dy.getString("shownumber"));
			data.put("IsAdmin", MemberPermHelper.ifUserHasRootPermByModel(
					Long.parseLong(RequestContext.get().getUserId()), String.valueOf(dy.getLong("id"))));
			modelNameList.add(data);
		}
		return modelNameList;
	}
	
	public Object saveReport(Map<String, Object> param) {
		// ExcelSaveAction does all the saving work; this method only builds it from the parameter
		// map and returns whatever execute produces.
		return new ExcelSaveAction(param).execute();
	}

	public Object getReportTabInfo(Map<String, Object> param) {
		// Loading tab info and the next two methods each build a fresh ExcelLoadAction from the
		// same parameter map, so they can be called in any order.
		return new ExcelLoadAction(param).execute();
	}
	
	//get report structure info
	public Map<String, Object> getReportDetailInfo(Map<String, Object> param) {
		return new ExcelLoadAction(param).getReportDetailInfo();
	}
	
	public Map<String, Object> getReportFormula(Map<String, Object> param) {
		return new ExcelLoadAction(param).getReportFormulaInfo();
	}

	// 模型场景和期间配置接口
	public Map<String, List<String>> getScenePeriodMap(Long modelid) {
		// Result maps each scene member number to the numbers of the periods attached to it. A
		// scene with no periods still gets an empty list. Two rows with the same scene number add
		// to the same list instead of replacing it.
		Map<String, List<String>> map = new HashMap<>(16);
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelid);
		DynamicObject[] dycol = BusinessDataServiceHelper.load("bcm_scenemembertree",
				"number, sceneperiod.number", qfBuilder.toArray());
		for (DynamicObject dy : dycol) {
			if (map.get(dy.getString("number")) == null) {
				map.put(dy.getString("number"), new ArrayList<>());
			}
			if (dy.getDynamicObjectCollection("sceneperiod") != null) {
				dy.getDynamicObjectCollection("sceneperiod").forEach(e -> {
					// Entries whose base-data reference is null are skipped, so a scene whose
					// period links were removed yields fewer numbers rather than a null element.
					if (e.getDynamicObject("fbasedataid") != null) {
						map.get(dy.getString("number"))
								.add(e.getDynamicObject("fbasedataid").getString("number"));
					}
				});
			}
		}
		return map;
	}

	/**
	 * 获取模型下的合并方案
	 *
	 * @param param 模型id 修改时间
	 * @return 合并方案列表
	 */
	public List<CslScheme> getCslSchemeByModelId(Map<String, Object> param) throws ParseException {
		// Unlike the other download methods, a malformed modifyTime is not caught here: the
		// ParseException propagates to the caller, and a missing modifyTime ends in a
		// NullPointerException.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Long modelId = LongUtil.toLong(param.get("modelId"));
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", "=", modelId));
		qFilters.add(new QFilter("modifytime", ">", format.parse(param.get("modifyTime").toString())));
		DynamicObjectCollection dimData = QueryServiceHelper.query("bcm_cslscheme",
				"id,number,name,parent_id,isleaf,level,modifytime,description,effectivestatus,islegalorgview,isenable,"
						+ "nodetype,longnumber",
				qFilters.toArray(new QFilter[0]), "id desc");
		// Rows are copied into a fresh collection, after refreshing each row's entity state, so
		// the permission helper below works on this copy and not on the query result.
		DynamicObjectCollection filterSchemes = new DynamicObjectCollection();
		for (DynamicObject dyobj : dimData) {
			dyobj.refreshDataEntityState();
			filterSchemes.add(dyobj);
		}
		CslSchemeServiceHelper.filterByPerm(filterSchemes,modelId);
		// The DTO list is built from filterSchemes after CslSchemeServiceHelper.filterByPerm has
		// run, so the result follows whatever that helper leaves in the collection.
		List<CslScheme> schemes = new ArrayList<>(filterSchemes.size());
		for (DynamicObject row : filterSchemes) {
			CslScheme scheme = new CslScheme();
			scheme.setId(row.getLong("id"));
			scheme.setNumber(row.getString("number"));
			scheme.setName(row.getString("name"));
			scheme.setParentId(row.getLong("parent_id"));
			scheme.setLeaf(row.getBoolean("isleaf"));
			scheme.setLevel(row.getInt("level"));
			scheme.setModifyTime(row.getDate("modifytime"));
			scheme.setDescription(row.getString("description"));
			scheme.setEffectiveStatus(row.getBoolean("effectivestatus"));
			scheme.setLegalOrgView(row.getBoolean("islegalorgview"));
			scheme.setEnable(row.getBoolean("isenable"));
			scheme.setNodeType(row.getInt("nodetype"));
			scheme.setLongNumber(row.getString("longnumber"));
			schemes.add(scheme);
		}
		return schemes;
	}

	public Map<String, Object> queryData(Map<String, Object> param) {
		// Cubecatalog names the model cube. Each Filter entry supplies one dimension Key with its
		// member Values, and Selector lists the fields to return; missing Filter or Selector ends
		// in a NullPointerException.
		SQLBuilder sqlBuilder = new SQLBuilder(param.get("Cubecatalog").toString());
		List<String> selectors = (List<String>) param.get("Selector");
		List<Map<String, Object>> filters = (List<Map<String, Object>>) param.get("Filter");
		for (int i = 0; i < filters.size(); i++) {
			String key = (filters.get(i)).get("Key").toString();
			List<String> values = (List<String>) (filters.get(i)).get("Values");
			sqlBuilder.addFilter(key, values.toArray(new String[] { }));
		}
		sqlBuilder.addSelectField(selectors.toArray(new String[] { }));
		List<String> measures = new ArrayList<>(1);
		// Measures holds positions in FacTabFieldDefEnum.values() order. For example, [0, 2]
		// selects the first and third constants, each kept only if checkMeasure accepts it for the
		// model. Without the key, only the money field is queried.
		if (param.containsKey("Measures")) {
			Long modelId = LongUtil.toLong(param.get("ModelId"));
			String modelNumber = MemberReader.findModelNumberById(modelId);
			List<Integer> measuresParams = (List<Integer>) param.get("Measures");
			if (!measuresParams.isEmpty()) {
				Integer cursor = 0;
				for (FacTabFieldDefEnum measure : FacTabFieldDefEnum.values()) {
					if (measuresParams.contains(cursor) && OlapCommandUtil.checkMeasure(modelNumber, measure.getField())) {
						measures.add(measure.getField());
					}
					cursor++;
				}
			}
		} else {
			measures.add(FacTabFieldDefEnum.FIELD_MONEY.getField());
		}
		// If every requested measure is rejected or the list is empty, the OLAP query is skipped
		// and an empty map is returned.
		if (measures.size() == 0) {
			return new HashMap<>(0);
		}
		sqlBuilder.addMeasures(measures.toArray(new String[] { }));
		MDResultSet set = OlapServiceHelper.queryData(sqlBuilder);
		return set.asMap();
	}

	public String queryData1() {
		return "PRJ-00397626";
	}

	/**
	 * 获取当前账套下的维度
	 *
	 * @param param 修改时间和模型id
	 * @return 获取到的维度列表
	 */
	public List<AbstractDimension> getDimensionByModelId(Map<String, Object> param) {
		// modifyTime must be present. Only a parse failure is caught, and in that case the time
		// filter is dropped, so all dimensions of the model come back.
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			qFilters.add(new QFilter("modifytime", ">",
					format.parse(param.get("modifyTime").toString())));
		} catch (ParseException e) {
			log.error(e);
		}
		DynamicObjectCollection dimData = QueryServiceHelper.query("bcm_dimension",
				"id,name,number,shortnumber,dseq,modifytime,issysdimension", qFilters.toArray(new QFilter[0]),
				"id asc");
		List<AbstractDimension> dimensions = new ArrayList<>(dimData.size());
		// Rows are ordered by id ascending. Each becomes a Dimension DTO carrying its display
		// order (dseq) and whether it is a system dimension.
		for (DynamicObject dimRow : dimData) {
			AbstractDimension dim = new Dimension();
			dim.setId(dimRow.getLong("id"));
			dim.setNumber(dimRow.getString("number"));
			dim.setName(dimRow.getString("name"));
			dim.setShortNumber(dimRow.getString("shortnumber"));
			dim.setDseq(dimRow.getInt("dseq"));
			dim.setModifyTime(dimRow.getDate("modifytime"));
			dim.setSysDimension(dimRow.getBoolean("issysdimension"));
			dimensions.add(dim);
		}
		return dimensions;
	}

	/**
	 * 获取当前账套下的所有维度对应的成员
	 *
	 * @param param 所有的维度成员
	 * @return 获取到的维度成员列表
	 */
	public List<AbstractDimMember> getMemberByModelId(Map<String, Object> param) {
		// Each dimension's member rows are counted first. A dimension with more than 5000 matching
		// members is sent through BatchProcessHelper, and smaller ones are read in a single pass.
		// Members of large dimensions come first in the returned list.
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
		if (param.containsKey("dimensionId")) {
			qFilters.add(new QFilter("id", "=", param.get("dimensionId")));
		}
		DynamicObjectCollection dimDatas = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension",
				"id,membermodel,issysdimension", qFilters.toArray(new QFilter[0]), "id asc");
		List<Map<String, Object>> datas = new ArrayList<>(dimDatas.size());
		List<Map<String, Object>> batchdatas = new ArrayList<>(dimDatas.size());
		// The map capacity is the caller's entries plus the three keys added per dimension:
		// membermodel, issysdimension and dimId.
		int size = param.size() + 3;
		for (DynamicObject dimData : dimDatas) {
			Map<String, Object> rowdata = new HashMap<>(size);
			// Each dimension gets its own copy of the request entries plus its member entity name
			// and id, so the count and the member read below see the same filters.
			rowdata.putAll(param);
			rowdata.put("membermodel", dimData.getString("membermodel"));
			rowdata.put("issysdimension", dimData.getBoolean("issysdimension"));
			rowdata.put("dimId", dimData.getLong("id"));
			if (getMemberCountByModelId(rowdata) > 5000) {
				batchdatas.add(rowdata);
				continue;
			}
			datas.add(rowdata);
		}
		List<AbstractDimMember> members = new ArrayList<>();
		if (batchdatas.size() > 0) {
			// Each large dimension is handled by batchDimMembers through the helper's IO scene;
			// the results are appended before the small dimensions are read.
			members.addAll(BatchProcessHelper.batchHandle(batchdatas, 1, 1, this::batchDimMembers, null,
					BatchProcessHelper.Scene.IO));
		}
		if (datas.size() > 0) {
			members.addAll(batchDimMembers(datas));
		}
		return members;
	}

	private int getMemberCountByModelId(Map<String, Object> param) {
		// The filters here must match the ones in batchDimMembers, because this count decides
		// whether a dimension takes the batched path.
		List<QFilter> qMemberFilters = new ArrayList<>();
		qMemberFilters.add(new QFilter("model_id", "=", param.get("modelId")));
		try {
			if (param.containsKey("modifyTime")) {
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				qMemberFilters.add(new QFilter("modifytime", ">",
						format.parse(param.get("modifyTime").toString())));
			}
		} catch (ParseException e) {
			log.error(e);
		}
		// System dimensions have their own member entity (membermodel), so they are counted
		// without a dimension_id filter. Custom dimensions share an entity and must be narrowed by
		// dimId.
		if (!(Boolean) param.get("issysdimension")) {
			qMemberFilters.add(new QFilter("dimension_id", "=", param.get("dimId")));
		}
		String memberModel = param.get("membermodel").toString();
		return ORM.create().count(this.getClass().getName(), memberModel, "id",
				qMemberFilters.toArray(new QFilter[0]));
	}
	
	private List<AbstractDimMember> batchDimMembers(List<Map<String, Object>> rowdatas) {
		// For each prepared row map, this builds a select list suited to that member entity,
		// queries it and appends the converted members. The field choices here must stay in step
		// with the reads in getAbstractDimMembers.
		List<AbstractDimMember> members = new ArrayList<>(rowdatas.size());
		for (Map<String, Object> rowdata : rowdatas) {
			String memberModel = rowdata.get("membermodel").toString();
			// dimId was stored with getLong, so the cast to primitive long unboxes a Long and
			// cannot fail for maps built by getMemberByModelId.
			long dimensionId = (long) rowdata.get("dimId");

			List<QFilter> qMemberFilters = new ArrayList<>();
			qMemberFilters.add(new QFilter("model_id", "=", rowdata.get("modelId")));
			try {
				if (rowdata.containsKey("modifyTime")) {
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					qMemberFilters.add(new QFilter("modifytime", ">",
							format.parse(rowdata.get("modifyTime").toString())));
				}
			} catch (ParseException e) {
				log.error(e);
			}
			boolean hasDataType = false;
			String selectFields = "id,number,name,isleaf,level,parent_id,modifytime,dpropertyid1.id,longnumber"
					+ ",dseq,storagetype";
			// Custom dimensions always carry datatype and enumitem, so hasDataType is set and the
			// member mapping will read both.
			if (!(Boolean) rowdata.get("issysdimension")) {
				qMemberFilters.add(new QFilter("dimension_id", "=", dimensionId));
				hasDataType = true;
				selectFields += ",datatype,enumitem";
			}
			// The entity tree needs cslscheme and currency columns. This assignment replaces the
			// whole field list, so it must stay after the custom-dimension block and before the
			// appends below.
			if (memberModel.equals("bcm_entitymembertree")) {
				selectFields = "id,number,name,isleaf,level,parent_id,modifytime,dpropertyid1.id,longnumber"
						+ ",dseq,cslscheme.id,currency.number,storagetype";
			}
			// Currency and process trees are the only member entities queried without copyfrom.id;
			// getAbstractDimMembers skips reading it under the same condition.
			if (!memberModel.equals("bcm_currencymembertree") && !memberModel.equals("bcm_processmembertree")) {
				selectFields += ",copyfrom.id";
			}
			if (memberModel.equals("bcm_scenemembertree") || memberModel.equals("bcm_accountmembertree")
					|| memberModel.equals("bcm_changetypemembertree")) {
				hasDataType = true;
				selectFields += ",datatype,enumitem";
			}
			// Data-sort members have datatype but no enumitem column, so the mapping reads the
			// type but skips the enum item for this entity.
			if (memberModel.equals("bcm_datasortmembertree")) {
				hasDataType = true;
				selectFields += ",datatype";
			}
			if (memberModel.equals("bcm_audittrialmembertree")) {
				selectFields += ",datasource";
			}
			// Rows come back newest id first, and that order is kept in the result list.
			DynamicObjectCollection memberDatas = QueryServiceHelper.query(memberModel, selectFields,
					qMemberFilters.toArray(new QFilter[0]), "id desc");
			getAbstractDimMembers(members, memberModel, memberDatas, hasDataType, dimensionId);
		}
		return members;
	}

	private void getAbstractDimMembers(List<AbstractDimMember> members, String memberModel,
			DynamicObjectCollection memberDatas, boolean hasDataType, long dimensionId) {
		for (DynamicObject memberRow : memberDatas) {
			AbstractDimMember member = new DimMember();
			member.setId(memberRow.getLong("id"));
			member.setNumber(memberRow.getString("number"));
			member.setName(memberRow.getString("name"));
			member.setIsLeaf(memberRow.getBoolean("isleaf"));
			member.setLevel(memberRow.getInt("level"));
			member.setParentId(memberRow.getLong("parent_id"));
			member.setModifyTime(memberRow.getDate("modifytime"));
			member.setPropertyId(memberRow.getLong("dpropertyid1.id"));
			member.setLongNumber(memberRow.getString("longnumber"));
			member.setStorageType(memberRow.getInt("storagetype"));
			member.setDseq(memberRow.getLong("dseq"));
			// The dimension id comes from the caller, not the row, because system member entities
			// hold no dimension_id column in the select list.
			member.setDimensionId(dimensionId);

			if (memberModel.equals("bcm_entitymembertree")) {
				member.setSchemeId(memberRow.getLong("cslscheme.id"));
				member.setCurrencyNumber(memberRow.getString("currency.number"));
			}

			if (!memberModel.equals("bcm_currencymembertree") && !memberModel.equals("bcm_processmembertree")) {
				member.setCopyFrom(memberRow.getLong("copyfrom.id"));
			}
			// Members without a data type, or with an empty one, get "0", so the client always
			// receives a non-empty type string.
			if (hasDataType) {
				if (!memberModel.equals("bcm_datasortmembertree")) {
					member.setEnumItemId(memberRow.getLong("enumitem"));
				}
				String dataType = memberRow.getString("datatype");
				if (StringUtils.isEmpty(dataType)) {
					member.setDataType("0");
				} else {
					member.setDataType(dataType);
				}
			} else {
				member.setDataType("0");
			}
			// The audit-trail source is set only when the column is non-empty; otherwise the DTO
			// keeps its default.
			if (memberModel.equals("bcm_audittrialmembertree")
					&& !StringUtils.isEmpty(memberRow.getString("datasource"))) {
				member.setAtSourceFrom(memberRow.getString("datasource"));
			}
			members.add(member);
		}
	}

	/**
	 * 获取当前模型下的所有预设的属性
	 *
	 * @param param 模型id 维度id
	 * @return 获取到的维度属性
	 */
	public List<AbstractDimProperty> getPropertyByModelId(Map<String, Object> param) {
		// dimensionId is optional. Without it, every defined property value of the model is
		// returned, ordered by id descending.
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
		if (param.containsKey("dimensionId")) {
			qFilters.add(new QFilter("dimension_id", "=", param.get("dimensionId")));
		}
		DynamicObjectCollection propertyData = QueryServiceHelper.query("bcm_definedpropertyvalue",
				"id,number,name,parentid.id,level,longnumber,dseq,dimension_id", qFilters.toArray(new QFilter[0]),
				"id desc");
		List<AbstractDimProperty> properties = new ArrayList<>(propertyData.size());
		for (DynamicObject propertyRow : propertyData) {
			AbstractDimProperty property = new DimProperty();
			property.setId(propertyRow.getLong("id"));
			property.setNumber(propertyRow.getString("number"));
			property.setName(propertyRow.getString("name"));
			property.setParentId(propertyRow.getLong("parentid.id"));
			property.setLevel(propertyRow.getInt("level"));
			property.setLongNumber(propertyRow.getString("longnumber"));
			property.setDseq(propertyRow.getLong("dseq"));
			property.setDimensionId(propertyRow.getLong("dimension_id"));
			properties.add(property);
		}
		return properties;
	}

	public List<ReportTemplate> getTemplateListByModelId(Map<String, Object> param) {
		List<ReportTemplate> reportTemplatelist = new ArrayList<>(16);

		return reportTemplatelist;
	}
	
	/**
	 * 提交数据
	 *
	 * @param param 模型 维度成员 值
	 * @return 总是返回true
	 */
	public boolean saveOlapData(Map<String, Object> param) {
		// ModelId is cast straight to Long, so the client must send it as a long value; a boxed
		// Integer throws ClassCastException. Only the money measure is written, for exactly one
		// cell.
		SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField() });
		Long modelId = (Long) param.get("ModelId");
		String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
		Map<String, String> dimsInfo = (Map<String, String>) param.get("DimsInfo");
		// When the currency member is "EC", it is replaced by the entity's own currency number,
		// read from the entity tree. This change is written into the caller's DimsInfo map. If the
		// entity or its currency is missing, "EC" stays as it is.
		if ("EC".equals(dimsInfo.get(PresetConstant.CURRENCY_DIM))) {
			String entityMembers = dimsInfo.get(PresetConstant.ENTITY_DIM);
			List<QFilter> qFilters = new ArrayList<>(2);
			qFilters.add(new QFilter("model_id", "=", param.get("ModelId")));
			qFilters.add(new QFilter("number", "=", entityMembers));
			DynamicObject orgCurrency = QueryServiceHelper.queryOne("bcm_entitymembertree",
					"currency.number as currency_number", qFilters.toArray(new QFilter[0]));
			if(orgCurrency != null && orgCurrency.getString("currency_number") != null)
			{
				dimsInfo.put(PresetConstant.CURRENCY_DIM, orgCurrency.getString("currency_number"));
			}
		}
		List<String> dimKeyList = new ArrayList<>(dimsInfo.size());
		List<String> memeberValueList = new ArrayList<>(dimsInfo.size());
		// Keys and values come from one pass over the same entry set, so position i of the
		// dimension array always matches position i of the member array given to the cell set.
		for (Map.Entry<String, String> entry : dimsInfo.entrySet()) {
			dimKeyList.add(entry.getKey());
			memeberValueList.add(entry.getValue());
		}
		String[] dimKey =  dimKeyList.toArray(new String[dimKeyList.size()]);
		info.setDimensions(dimKey);
		CellSet cellSets = new CellSet(
				dimKey
				,new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField() });
		// The cell set is marked as not from a query, so OlapServiceHelper.saveData treats it as
		// new input; the cell key is the member array built above.
		cellSets.setFromQuery(false);
		cellSets.set(memeberValueList.toArray(new String[memeberValueList.size()]),
				FacTabFieldDefEnum.FIELD_MONEY.getField(), param.get("Value"));
		// Adds the E1 source measure to the save command before saving, so the written value is
		// tagged with that source.
		OlapCommandUtil.addSourceMeasure(modelNumber, info, OlapSourceEnum.E1);
		OlapServiceHelper.saveData(info, cellSets, modelNumber);
		String action = ResManager.loadKDString("提交数据",
			"ExcelSerivce_3", "fi-bcm-formplugin");
		String opDescriotion = String.format(
			ResManager.loadKDString("SV公式%1$s%2$s",
				"ExcelSerivce_4", "fi-bcm-formplugin"), action,
			ResultStatusEnum.SUCCESS.getName());
		OperationLogUtil.writeOperationLog(action, opDescriotion, modelId, "");

		return true;
	}

	/**
	 * 报表折算 执行模型数据折算
	 * @param param
	 * @return
	 */
	public Set<String> currencyConvert(Map<String, Object> param) {
		// Each EntityInfo entry is converted independently. Error messages from all entities are
		// merged into one set, so a message repeated by several entities appears once. Per-entity
		// success or failure lines are logged together at the end.
		Set<String> errorMsgs = new HashSet<>(16);
		Long modelid = LongUtil.toLong(param.get("ModelId"));
		// CM012 switches period-status checking on. When it is on, an entity whose data period is
		// not open is skipped, and a failure log and an error message are written.
		boolean isCheckPeriod = ConfigServiceHelper.getBoolParam(modelid, "CM012");
		List<Map<String, Object>> entityPathMap = (List<Map<String, Object>>) param.get("EntityInfo");
		List<String> opDescriptions = new ArrayList<>(2);
		String operateLogResult = ResManager.loadKDString("操作失败",
			"ExcelSerivce_8", "fi-bcm-formplugin");
		String successOperateLogResult = ResManager.loadKDString("操作成功",
			"ExcelSerivce_9", "fi-bcm-formplugin");
		String opName = ResManager.loadKDString("报表折算",
			"ExcelSerivce_10", "fi-bcm-formplugin");
		entityPathMap.forEach(entityMap -> {
			Pair<Long, String> model = Pair.onePair(LongUtil.toLong(param.get("ModelId")),
				(String) param.get("ModelNumber"));
			Pair<Long, String> entity = Pair.onePair(LongUtil.toLong(entityMap.get("EntityMemberId")),
				(String) entityMap.get("EntityMemberNumber"));
			Pair<Long, String> fy = Pair.onePair(LongUtil.toLong(param.get("YearMemberId")),
				(String) param.get("YearMemberNumber"));
			Pair<Long, String> period = Pair.onePair(LongUtil.toLong(param.get("PeriodMemberId")),
				(String) param.get("PeriodMemberNumber"));
			Pair<Long, String> scene = Pair.onePair(LongUtil.toLong(param.get("ScenarioMemberId")),
				(String) param.get("ScenarioMemberNumber"));
			if (isCheckPeriod && !PeriodSettingHelper
				.checkPeriodStatus(model.p1, entity.p2, scene.p1, fy.p1, period.p1, "datastatus")) {
				String errMsg = ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ExcelSerivce_7",
					"fi-bcm-formplugin");
				errorMsgs.add(errMsg);
				OperationLogUtil.writeOperationLog(opName,
					entity.p2 + MemberReader.findEntityMemberByNum(model.p2, entity.p2).getName() + " "
						+ operateLogResult + ":" + errMsg,
					modelid,"bcm_mergecontrollist");
				// return inside forEach only ends this entity's lambda; the loop goes on with the
				// next entity.
				return;
			}
			List<Pair<Long, String>> cvtPaths = new ArrayList<>(10);
			// 获取折算路径
			cvtPaths.add(Pair.onePair(LongUtil.toLong(entityMap.get("CurrentCurrencyId")),
				(String) entityMap.get("CurrentCurrencyNumber")));
			cvtPaths.add(Pair.onePair(LongUtil.toLong(entityMap.get("TargetCurrencyId")),
				(String) entityMap.get("TargetCurrencyNumber")));
			// The path starts as [current currency, target currency] and is replaced by the path
			// the conversion helper resolves for this entity, year and period.
			cvtPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, fy.p1, period.p1);
			// A two-step path whose ends share the same currency number means there is nothing to
			// convert; the entity is skipped without a log line or error.
			if (cvtPaths.size() == 2 && cvtPaths.get(0).p2.equals(cvtPaths.get(1).p2)) {
				return;
			}
			Set<String> errMsg = ConvertServiceHelper.convertByPath(cvtPaths, model, entity, fy, period, scene);
			// A non-empty error set marks this entity as failed in the batch log. Its messages are
			// still added to the returned set.
			if (errMsg.size() > 0) {
				opDescriptions.add(entity.p2 + MemberReader.findEntityMemberByNum(model.p2, entity.p2).getName() + " "
					+ operateLogResult);
			} else {
				opDescriptions.add(entity.p2 + MemberReader.findEntityMemberByNum(model.p2, entity.p2).getName() + " "
					+ successOperateLogResult);
			}
			errorMsgs.addAll(errMsg);
		});
		OperationLogUtil.batchWriteOperationLog(opName, opDescriptions,modelid, "bcm_mergecontrollist");
		return errorMsgs;
	}

	/**
	 * 判断页签是否自动折算
	 * @param param
	 * @return
	 */
	public boolean getTemplateIsAutoConvert(Map<String, Object> param) {
		// The entity id is resolved to its cached tree node, and ExchangeQueryHelper then decides
		// auto-conversion for that entity under the given scene, year and period.
		Long modelId = LongUtil.toLong(param.get("ModelId"));
		Long entityId = LongUtil.toLong(param.get("EntityId"));
		IDNumberTreeNode enode = MemberReader.findEntityMemberById(modelId, entityId);
		return ExchangeQueryHelper.getAutoConvert(modelId,LongUtil.toLong(param.get("SceneId")),
			LongUtil.toLong(param.get("YearId")),LongUtil.toLong(param.get("PeriodId")),
			SimpleVo.newOne(enode));
	}

	public ExcelApiOutput checkData(Map<String, Object> param) {
		// templateIds may hold ids of other models; the model filter below drops those. The entity
		// node is read up front because the success and failure logs both need its name and
		// number.
		List<Long> tempIds = (List<Long>) param.get("templateIds");
		Long modelId = LongUtil.toLong(param.get("modelId"));
		Long entityId = LongUtil.toLong(param.get("entityId"));
		Long scenarioId = LongUtil.toLong(param.get("scenarioId"));
		Long yearId = LongUtil.toLong(param.get("yearId"));
		Long periodId = LongUtil.toLong(param.get("periodId"));
		String entityNumber = param.get("entityNumber").toString();
		IDNumberTreeNode enityNode = MemberReader.findEntityMemberById(modelId, entityId);
		//判断期间是否已经打开？[打开：通过 ；未打开：不通过，提示用户]
		boolean isCheckPeriod = ConfigServiceHelper.getBoolParam(modelId, "CM012");
		if (isCheckPeriod && !PeriodSettingHelper
			.checkPeriodStatus(LongUtil.toLong(param.get("modelId")), entityNumber, LongUtil.toLong(param.get("scenarioId")),
				LongUtil.toLong(param.get("yearId")), LongUtil.toLong(param.get("periodId")),
				"datastatus")) {
			String errMsg = ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ExcelSerivce_7",
				"fi-bcm-formplugin");
			return new ExcelApiOutput(false, errMsg);
		}
		// 判断当前组织流程状态是否为已提交或已归档
		McStatus mcStatus = McStatus.getMcStatus(modelId, entityId, scenarioId, yearId, periodId);
		// A submitted or archived flow status blocks the check before any template is read.
		if (mcStatus.getFlow().isSubmit()) {
			String errMsg = ResManager.loadKDString(
					"当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许勾稽检查。", "CheckUpChkReportPlugin_33",
					"fi-bcm-formplugin");
			return new ExcelApiOutput(false, errMsg);
		}
		QFilter filter2 = new QFilter("model", "=", modelId);
		filter2.and(new QFilter("id", "in", tempIds));
		DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number,name",
			new QFilter[] {filter2 });
		List<String> templateNumbers = templates.stream()
			.map(dy -> dy.getString("number")).collect(Collectors.toList());

		String opName = ResManager.loadKDString("勾稽检查",
			"ExcelSerivce_12", "fi-bcm-formplugin");
		// 记录失败信息
		List<String> errorInfo = new ArrayList<>(16);
		String chkTmpNumber = null;
		try {
			ICalContext ctx = new CalContext(param.get("modelNumber").toString(), param.get("entityNumber").toString(),
				param.get("yearNumber").toString(), param.get("periodNumber").toString(), param.get("scenarioNumber").toString(),
				param.get("currencyNumber").toString());
			ctx.setProperty("originalOrgId", entityId);
			ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
			// With one template, the check runs with that template's number in "temp". With
			// several, each template is wrapped in a new report entity row for this entity, and
			// the batch check runs on the comma-joined numbers.
			if (templates.size() == 1) {
				chkTmpNumber = templates.get(0).getString("number");
				ctx.setProperty("temp", chkTmpNumber);
				ChkCheckServiceHelper.check(ctx);
			} else if (templates.size() > 1) {
				chkTmpNumber = String.join(",", templateNumbers);
				DynamicObjectCollection reportlist = new DynamicObjectCollection();
				// Each new bcm_reportentity object only pairs the entity id with a template row;
				// nothing is saved here.
				templates.forEach(t -> {
					DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
					dyn.set("entity", entityId);
					dyn.set("template", t);
					reportlist.add(dyn);
				});
				ctx.setProperty("selecttemplatelist", reportlist);
				ctx.setProperty("batchChkTmp", chkTmpNumber);
				ctx.setProperty("clickCheck", true);
				ChkCheckServiceHelper.check(ctx, true);
			}
			// 更新操作日志记录 成功/失败
			OperationLogUtil.writeOperationLog(opName,
				String.format(
					ResManager.loadKDString("%1$s %2$s %3$s,勾稽检查成功", "ReportListPlugin_28",
						"fi-bcm-formplugin"),enityNode.getName(),enityNode.getNumber(),chkTmpNumber)
				,modelId,"bcm_mergecontrollist");
		} catch (Exception e) {
			OperationLogUtil.writeOperationLog(opName,
				String.format(
					ResManager.loadKDString("%1$s %2$s %3$s,勾稽检查失败", "ReportListPlugin_27",
						"fi-bcm-formplugin"),enityNode.getName(),enityNode.getNumber(),chkTmpNumber)
				,modelId,"bcm_mergecontrollist");
			errorInfo.add(String.format("org[%s]-template[%s] reportListChk error!", param.get("entityNumber").toString(),
				chkTmpNumber));
			log.error("chk error:" + e);
		}
		if (errorInfo.size() > 0) {
			return new ExcelApiOutput(false, String.join("|", errorInfo));
		}
		return new ExcelApiOutput(true);
	}

	/**
	 * 保存数据单元格
	 * 
	 * @param param
	 * @return
	 */
	public Map<String, Boolean> saveUpdateValues(Map<String, Object> param) {
		// Only the money measure is saved, with source E1. FixedDimensions gives one member per
		// fixed dimension, and CrossDimensions gives the order of the members inside each value
		// key.
		String cubecatalog = param.get("Cubecatalog").toString();
		OlapSaveBuilder olapSaveBuilder = new OlapSaveBuilder(cubecatalog);
		Map<String, String> fixedDimensions = (Map<String, String>) param.get("FixedDimensions");
		for (Map.Entry<String, String> entry : fixedDimensions.entrySet()) {
			olapSaveBuilder.addFixedDimension(entry.getKey(), entry.getValue());
		}
		List<String> crossDimensions = (List<String>) param.get("CrossDimensions");
		olapSaveBuilder.setCrossDimensions(crossDimensions.toArray(new String[crossDimensions.size()]));
		olapSaveBuilder.setMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField() });
		Map<String, Object> values = (Map<String, Object>) param.get("Values");
		Collection<Pair<String[], Object>> cellset = new ArrayList<>(16);
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			// Each key in Values is the "|"-joined member numbers of one cell, in CrossDimensions
			// order. For example, "A001|C1" becomes ["A001","C1"]. split takes a regex, so the
			// pipe must be escaped.
			String[] group = entry.getKey().split("\\|");
			Pair<String[], Object> pair = new Pair<String[], Object>(group, entry.getValue());
			cellset.add(pair);
		}
		olapSaveBuilder.setCellSet(cellset);
		olapSaveBuilder.setSourceEnum(OlapSourceEnum.E1);
		olapSaveBuilder.doSave();
		// The log is written only after doSave returns; the model id is looked up from the cube
		// catalog number.
		OperationLogUtil.writeOperationLog(
			ResManager.loadKDString("保存数据",
				"AnalyticsSolutionDataPlugin_20", "fi-bcm-formplugin"),
			ResManager.loadKDString("保存数据成功", "AnalyticsSolutionDataPlugin_21",
				"fi-bcm-formplugin"),
			MemberReader.findModelIdByNum(cubecatalog), "bcm_analyticssolutiondata");
		return null;
	}

	/**
	 * 获取单元格状态
	 * @param param  维度参数以及cells位置
	 * @return
	 */
	public Map<String, StatusResult> getCellStatus(Map<String, Object> param) {
		// Builds one status query for the given cells. Each cell lists its cross-dimension members
		// in CrossDimensions order. ReportId, TemplateId, QueryTypes and IsparticipMerge are
		// optional.
		QueryStatusCommandInfo comm = new QueryStatusCommandInfo(param.get("Cubecatalog").toString());
		Map<String, String> fixedDimensions = (Map<String, String>) param.get("FixedDimensions");
		for (Map.Entry<String, String> entry : fixedDimensions.entrySet()) {
			comm.addFixDimension(entry.getKey(), entry.getValue());
		}
		if (param.containsKey("TemplateId")) {
			comm.setTemplateId(LongUtil.toLong(param.get("TemplateId")));
		}
		if (param.containsKey("ReportId")) {
			comm.setReportId(LongUtil.toLong(param.get("ReportId")));
		}
		List<String> crossDimensions = (List<String>) param.get("CrossDimensions");
		comm.setCrossDimensions(crossDimensions);
		List<List<String>> cells = (List<List<String>>) param.get("Cells");
		for (List<String> cell : cells) {
			comm.addCrossMembers(cell);
		}
		if (param.containsKey("QueryTypes")) {
			comm.setBizStatusQueryTypes((List) param.get("QueryTypes"));
		} else {
			// Without QueryTypes, the default type list from ExcelFlowControlTypes is queried.
			comm.setBizStatusQueryTypes(ExcelFlowControlTypes.types);
		}
		if (param.containsKey("IsparticipMerge")) {
			comm.setBizGroupInMerge((Boolean) param.get("IsparticipMerge"));
		}
		// The key packer joins a cell's members in cross-dimension order with "|". The returned
		// map therefore uses the same key format the client sends to saveUpdateValues, for example
		// "A001|C1".
		comm.setKeyPacker(membs -> {
			List<String> list = new ArrayList<String>();
			comm.getCrossDimensions().forEach(dim -> list.add(membs.get(dim)));
			return String.join("|", list);
		});
		BizStatusContext ct = new BizStatusContext(comm);
		return BizStatusServer.queryStatus(ct);
	}

	public UserInfo getUserInfo(long modelId) {
		// Returns null when the user service finds no record. Missing attributes become the text
		// "null" through String.valueOf instead of null.
		RequestContext context = RequestContext.get();
		long userId = Long.parseLong(context.getUserId());
		List<Long> userIds = new ArrayList<>(1);
		userIds.add(userId);
		List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
		boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(
			Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
		if (userInfoList != null && userInfoList.size() > 0) {
			Map<String, Object> userinfo = userInfoList.get(0);
			UserInfo user = new UserInfo();
			user.setId(userId);
			user.setNumber(String.valueOf(userinfo.get("number")));
			user.setIsAdmin(adminUserBol);
			user.setName(String.valueOf(userinfo.get("name")));
			user.setUsername(String.valueOf(userinfo.get("username")));
			user.setGender(String.valueOf(userinfo.get("gender")));
			user.setPhone(String.valueOf(userinfo.get("phone")));
			user.setEmail(String.valueOf(userinfo.get("email")));
			user.setAvatar(String.valueOf(userinfo.get("picturefield")));
			// A missing or unparseable birthday is logged and left unset; the rest of the user
			// info is still returned.
			try {
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				user.setBirthday(format.parse(String.valueOf(userinfo.get("birthday"))));
			} catch (ParseException e) {
				log.error(e);
			}
			return user;
		}
		return null;
	}

	/**
	 * 获取计算状态
	 */
	public Map<String, Object> getCalculateStatus(Map<String, Object> params) {
		// The result maps each key from McStatus.batchGetMcStatus4Periods to whether calculation
		// succeeded. The four lists are combined by that helper, and the first value stored for a
		// key is kept.
		Long modelId = LongUtil.toLong(params.get("modelid"));
		Map<String, Object> dimParams = (Map<String, Object>) params.get("dimparams");
		Map<String, Object> mapResult = new HashMap<>();
		List<Long> orgIds = (List<Long>) dimParams.get("entity");
		List<Long> scenarioIds = (List<Long>) dimParams.get("scenario");
		List<Long> yearIds = (List<Long>) dimParams.get("year");
		List<Long> periodIds = (List<Long>) dimParams.get("period");

		Map<String, McStatus> mcStatus = McStatus.batchGetMcStatus4Periods(modelId, orgIds, scenarioIds, yearIds,
				periodIds);
		for (Map.Entry<String, McStatus> entry : mcStatus.entrySet()) {
			if (entry != null) {
				boolean success = entry.getValue().getCalculate().isSuccess();
				if (!mapResult.containsKey(entry.getKey())) {
					mapResult.put(entry.getKey(), success);
				}
			}
		}
		return mapResult;
	}

	/**
	 * 获取流程状态
	 */
	public Map<String, Object> getFlowStatus(Map<String, Object> params) {

		// Same lookup as getCalculateStatus, but each value is the flow-submitted flag, so true
		// means submitted or archived.
		Long modelId = LongUtil.toLong(params.get("modelid"));
		Map<String, Object> dimParams = (Map<String, Object>) params.get("dimparams");
		Map<String, Object> mapResult = new HashMap<>();

		List<Long> orgIds = (List<Long>) dimParams.get("entity");
		List<Long> scenarioIds = (List<Long>) dimParams.get("scenario");
		List<Long> yearIds = (List<Long>) dimParams.get("year");
		List<Long> periodIds = (List<Long>) dimParams.get("period");

		Map<String, McStatus> mcStatus = McStatus.batchGetMcStatus4Periods(modelId, orgIds, scenarioIds, yearIds,
				periodIds);
		for (Map.Entry<String, McStatus> entry : mcStatus.entrySet()) {
			if (entry != null) {
				boolean success = entry.getValue().getFlow().isSubmit();
				if (!mapResult.containsKey(entry.getKey())) {
					mapResult.put(entry.getKey(), success);
				}
			}
		}
		return mapResult;
	}

	/**
	 * EPM查询多维度成员控制权限
	 * 
	 * @param param
	 * @return
	 */
	public Map<String, Object> getUserAllMemberRight(Map<String, Object> param) {
		// isPart depends only on the key being present, not on its value. With isPart, each
		// dimension gets the no-permission and read-permission result; otherwise it gets the full
		// member permission. Both are keyed by dimension number.
		Object modelId = param.get("modelId");
		boolean isPart = param.containsKey("isPart");
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", "=", modelId));
		if (param.containsKey("dimensionNumber")) {
			qFilters.add(new QFilter("number", "=", param.get("dimensionNumber")));
		}
		DynamicObjectCollection dimDatas = QueryServiceHelper.query("bcm_dimension", "id,membermodel,number",
				qFilters.toArray(new QFilter[0]), "id asc");
		Map<String, Object> result = new HashMap<>();
		dimDatas.forEach(dimRow -> {
			String entityName = dimRow.get("membermodel").toString();
			long id = LongUtil.toLong(dimRow.get("id"));
			String number = dimRow.get("number").toString();
			if (isPart) {
				result.put(number, MemberPermHelper.getNoPermAndReadPermission(entityName, id, modelId));
			} else {
				result.put(number, MemberPermHelper.getMemberPermission(entityName, id, modelId));
			}
		});
		return result;
	}

	/**
	 * EPM客户端获取多维度成员查看和编辑权限
	 * 
	 * @param param
	 * @return
	 */
	public Map<String, Map<Integer, Set<Long>>> getDimMemberRights(Map<String, Object> param) {
		// For each dimension of the model (or the one named by dimensionNumber), this maps each
		// permission value to the member id set returned by the permission service. If two
		// packages share a permission value, the later one replaces the earlier.
		long modelId = LongUtil.toLong(param.get("modelId"));
		Map<String, Map<Integer, Set<Long>>> result = new HashMap<String, Map<Integer,Set<Long>>>(6);
		PermissionService permService = PermissionServiceImpl.getInstance(modelId);
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", "=", modelId));
		if (param.containsKey("dimensionNumber")) {
			qFilters.add(new QFilter("number", "=", param.get("dimensionNumber")));
		}
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number",
				qFilters.toArray(new QFilter[0]));
		for (DynamicObject dim : dims) {
			Map<Integer, Set<Long>> memberPerms = new HashMap<Integer, Set<Long>>(2);
			PermPackageList perms = permService.getDimPermSet(dim.getLong("id"));
			perms.getList().forEach(p -> {
				Set set = memberPerms.put(p.getPerm().getValue(), p.getPermSet());
			});
			result.put(dim.getString("number"), memberPerms);
		}
		return result;
	}
	
	/**
	 * 获取公式汇率
	 * @param param
	 * @return
	 */
	public BigDecimal getRate(Map<String, Object> param) {
		// Every parameter is required; a missing key ends in a NullPointerException from toString.
		// ratePreset is passed as the entity of the calculation context as well as inside the
		// formula.
		String modelNumber = param.get("modelNumber").toString();	
		String sourceCurrency = param.get("sourceCurrency").toString();
		String targetCurrency = param.get("targetCurrency").toString();
		String rateType = param.get("rateType").toString();
		String ratePreset = param.get("ratePreset").toString();
		String scenario = param.get("scenario").toString();
		String year = param.get("year").toString();
		String period = param.get("period").toString();
		CalContext calContext = new CalContext(modelNumber, ratePreset, year, period, scenario, targetCurrency);
		CalculateService calculateService = new CalculateService(calContext);
		// The formula text adds a dimension prefix to each argument. For example, preset R1, type
		// AVG, scenario S1, year Y1, period P1, USD to CNY gives
		// excrate("E.R1","A.AVG","S.S1","FY.Y1","P.P1","BP.USD","C.CNY").
		Object result = calculateService.singleCalculate("excrate(\"E." + ratePreset + "\",\"A." + rateType + "\",\"S." + scenario
		+ "\",\"FY." + year + "\",\"P."+ period + "\",\"BP." + sourceCurrency + "\",\"C." + targetCurrency +"\")");
		// singleCalculate returns a failure as an Exception object rather than throwing it, so
		// this method rethrows it wrapped in IllegalStateException; getRate1 reports the same case
		// in its output instead.
		if (result instanceof Exception) {
			throw new IllegalStateException(((Exception) result).getMessage(), (Exception) result);
		}
		return (BigDecimal) result;
	}
	
	/**
	 * 获取股权系统的投资公司对被投资公司的股权占比
	 * @param param
	 * @return
	 */
	public BigDecimal getEsp(Map<String, Object> param) {
		// The context has no entity or currency. Unlike excrate, the esp formula gets its
		// arguments without dimension prefixes, in the order relaType, valType, scenario, year,
		// period, investor, investee.
		String modelNumber = param.get("modelNumber").toString();	
		String relaType = param.get("relaType").toString();
		String valType = param.get("valType").toString();
		String investCmp = param.get("investCmp").toString();
		String investeeCmp = param.get("investeeCmp").toString();
		String scenario = param.get("scenario").toString();
		String year = param.get("year").toString();
		String period = param.get("period").toString();
		CalContext calContext = new CalContext(modelNumber, null, year, period, scenario, null);
		
		CalculateService calculateService = new CalculateService(calContext);
		Object result = calculateService.singleCalculate("esp(\""+relaType+"\",\""+valType+"\",\""+scenario+"\",\""+year+"\",\""+period+"\",\""+investCmp+"\",\""+investeeCmp+"\")");
		if (result instanceof Exception) {
			throw new IllegalStateException(((Exception) result).getMessage(), (Exception) result);
		}
		return (BigDecimal) result;
	}
	
	public ExcelApiOutput getRate1(Map<String, Object> param) {
		// Same formula and context as getRate. A failure comes back as success=false with the
		// exception message, and success carries the raw result as data.
		ExcelApiOutput output = new ExcelApiOutput();
		String modelNumber = param.get("modelNumber").toString();	
		String sourceCurrency = param.get("sourceCurrency").toString();
		String targetCurrency = param.get("targetCurrency").toString();
		String rateType = param.get("rateType").toString();
		String ratePreset = param.get("ratePreset").toString();
		String scenario = param.get("scenario").toString();
		String year = param.get("year").toString();
		String period = param.get("period").toString();
		CalContext calContext = new CalContext(modelNumber, ratePreset, year, period, scenario, targetCurrency);
		CalculateService calculateService = new CalculateService(calContext);
		Object result = calculateService.singleCalculate("excrate(\"E." + ratePreset + "\",\"A." + rateType + "\",\"S." + scenario
		+ "\",\"FY." + year + "\",\"P."+ period + "\",\"BP." + sourceCurrency + "\",\"C." + targetCurrency +"\")");
		if (result instanceof Exception) {
			output.setSuccess(false);
			output.setMessage(((Exception) result).getMessage());
		} else {
			output.setSuccess(true);
			output.setData(result);
		}
		return output;
	}
	
	public ExcelApiOutput getEsp1(Map<String, Object> param) {
		// Same formula and context as getEsp. The result or error is returned in an ExcelApiOutput
		// instead of being thrown.
		ExcelApiOutput output = new ExcelApiOutput();
		String modelNumber = param.get("modelNumber").toString();	
		String relaType = param.get("relaType").toString();
		String valType = param.get("valType").toString();
		String investCmp = param.get("investCmp").toString();
		String investeeCmp = param.get("investeeCmp").toString();
		String scenario = param.get("scenario").toString();
		String year = param.get("year").toString();
		String period = param.get("period").toString();
		CalContext calContext = new CalContext(modelNumber, null, year, period, scenario, null);
		
		CalculateService calculateService = new CalculateService(calContext);
		Object result = calculateService.singleCalculate("esp(\""+relaType+"\",\""+valType+"\",\""+scenario+"\",\""+year+"\",\""+period+"\",\""+investCmp+"\",\""+investeeCmp+"\")");
		if (result instanceof Exception) {
			output.setSuccess(false);
			output.setMessage(((Exception) result).getMessage());
		} else {
			output.setSuccess(true);
			output.setData(result);
		}
		return output;
	}

	/**
	 * 执行合并
	 *
	 * @param param 时间维度 组织维度
	 * @return 是否执行成功 成功则返回合并traceid用于查询进度
	 */
	public ExcelApiOutput mergeReport(Map<String, Object> param) {
		// The entity is also set as the org to merge. A closed period ends the call before any
		// merge starts. On success, the trace id is returned as the message text so the client can
		// poll getMergeProgress.
		FixedItem fixedItem = getFixedItem(param);
		fixedItem.setOrg(fixedItem.getEntity());

		List<Long> orgIds = new ArrayList<>();
		orgIds.add(fixedItem.getEntity().getId());
		String errInfo = this.checkPeriodStatus(orgIds, fixedItem.getModelId(), fixedItem.getScenarioId(),
				fixedItem.getFyId(), fixedItem.getPeriodId());
		if (!StringUtils.isEmpty(errInfo)) {
			return new ExcelApiOutput(false, errInfo);
		}

		ResultBox result = MergeControlHelper.execMerge(fixedItem, null);
		if (result.isNotSuccess()) {
			return new ExcelApiOutput(false, result.getMessageText());
		}
		Long traceId = (Long) result.getData();
		return new ExcelApiOutput(true, String.valueOf(traceId));
	}

	/**
	 * 根据合并条件执行合并
	 *
	 * @param param 合并条件和维度信息
	 * @return 是否执行成功 成功则返回合并traceid用于查询进度
	 */
	public ExcelApiOutput mergeReportByCondition(Map<String, Object> param) {
		// Same as mergeReport, but the client's merge options are passed to execMerge instead of
		// null.
		FixedItem fixedItem = getFixedItem(param);
		fixedItem.setOrg(fixedItem.getEntity());

		// 获取合并条件
		MergeCondition condition = getMergeCondition(param);
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(fixedItem.getEntity().getId());
		String errInfo = this.checkPeriodStatus(orgIds, fixedItem.getModelId(), fixedItem.getScenarioId(),
				fixedItem.getFyId(), fixedItem.getPeriodId());
		if (!StringUtils.isEmpty(errInfo)) {
			return new ExcelApiOutput(false, errInfo);
		}
		ResultBox result = MergeControlHelper.execMerge(fixedItem, condition);
		if (result.isNotSuccess()) {
			return new ExcelApiOutput(false, result.getMessageText());
		}
		Long traceId = (Long) result.getData();
		return new ExcelApiOutput(true, String.valueOf(traceId));
	}

	/**
	 * 执行计算
	 *
	 * @param param 时间维度 组织维度
	 * @return 是否执行成功
	 */
	public ExcelApiOutput calculateReport(Map<String, Object> param) {
		// Calculation runs on a one-entity org list. The period check gets ids taken from that
		// list, so the check and the calculation cover the same org.
		FixedItem fixedItem = getFixedItem(param);
		fixedItem.setOrgList(Collections.singletonList(fixedItem.getEntity()));

		List<Long> orgIds = fixedItem.getOrgList().stream().map(x -> LongUtil.toLong(x.getId()))
				.collect(Collectors.toList());
		String errInfo = this.checkPeriodStatus(orgIds, fixedItem.getModelId(), fixedItem.getScenarioId(),
				fixedItem.getFyId(), fixedItem.getPeriodId());
		if (!StringUtils.isEmpty(errInfo)) {
			return new ExcelApiOutput(false, errInfo);
		}
		ResultBox result = MergeControlHelper.execCalculate(fixedItem, null);
		if (result.isNotSuccess()) {
			return new ExcelApiOutput(false, result.getMessageText());
		}
		return new ExcelApiOutput(true);
	}

	/**
	 * 根据计算范围和计算条件执行计算
	 *
	 * @param param 计算范围 计算条件 维度成员
	 * @return 是否执行成功
	 */
	public ExcelApiOutput calculateReportByCondition(Map<String, Object> param) {
		// Same as calculateReport, but the client's conditions, built by getMergeCondition, are
		// passed to execCalculate.
		FixedItem fixedItem = getFixedItem(param);
		fixedItem.setOrgList(Collections.singletonList(fixedItem.getEntity()));

		MergeCondition condition = getMergeCondition(param);
		List<Long> orgIds = fixedItem.getOrgList().stream().map(x -> LongUtil.toLong(x.getId()))
				.collect(Collectors.toList());
		String errInfo = this.checkPeriodStatus(orgIds, fixedItem.getModelId(), fixedItem.getScenarioId(),
				fixedItem.getFyId(), fixedItem.getPeriodId());
		if (!StringUtils.isEmpty(errInfo)) {
			return new ExcelApiOutput(false, errInfo);
		}
		ResultBox result = MergeControlHelper.execCalculate(fixedItem, condition);
		if (result.isNotSuccess()) {
			return new ExcelApiOutput(false, result.getMessageText());
		}
		return new ExcelApiOutput(true);
	}

	private FixedItem getFixedItem(Map<String, Object> param) {
		// modelId is cast straight to a primitive long, so the client must send a long value.
		// Scenario, year and period are looked up by member number in their member trees.
		long modelId = (long) param.get("modelId");
		// 客户端先用多种维度组合拼接值，然后放入成员编码，服务端需要处理下再进行查询
		String orgNumber = param.get("entity").toString();
		// The client may prefix the entity number with other dimension values joined by "_". Only
		// the text after the last underscore is kept; for example, "S1_Y1_ORG01" becomes "ORG01".
		if (orgNumber.contains("_")) {
			orgNumber = orgNumber.substring(orgNumber.lastIndexOf("_") + 1);
		}
		DynamicObject org = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, orgNumber,
				"bcm_entitymembertree");
		DynamicObject scenario = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId,
				param.get("scenario").toString(), "bcm_scenemembertree");
		DynamicObject year = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("year").toString(),
				"bcm_fymembertree");
		DynamicObject period = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId,
				param.get("period").toString(), "bcm_periodmembertree");
		return FixedItem.newOne(
				SimpleItem.newOne(modelId, MemberReader.findModelNumberById(modelId)),
				SimpleItem.newOne(scenario.getLong("id"),
						scenario.getString("number")),
				SimpleItem.newOne(year.getLong("id"),
						year.getString("number")),
				SimpleItem.newOne(period.getLong("id"),
						period.getString("number")),
				SimpleItem.newOne(org.getLong("id"),
						org.getString("number")));
	}

	private MergeCondition getMergeCondition(Map<String, Object> param) {
		// Merge scope is always 1. The five required options must arrive as Integer values for the
		// int casts to succeed.
		MergeCondition condition = new MergeCondition();
		condition.setMergeScope(1);
		condition.setMergeCondition((int) param.get("mergeCondition"));
		condition.setEcRuleCondition((int) param.get("mergeRuleOnEC"));
		condition.setPcRuleCondition((int) param.get("mergeRuleOnPC"));
		condition.setInterCheckCondition((int) param.get("mergeInterCheck"));
		condition.setInvElimCondition((int) param.get("geninvelim"));
		// The common-paper and intercompany elimination options are applied only when both are
		// present; if either is missing, both keep the MergeCondition defaults.
		if (param.get("commonPaperAdjustCondition") != null && param.get("intrElimCondition") != null) {
			condition.setCommonPaperElimCondition((int) param.get("commonPaperAdjustCondition"));
			condition.setIntrElimCondition((int) param.get("intrElimCondition"));
		}
		return condition;
	}

	private String checkPeriodStatus(Collection<Long> entityIds, long modelId, long scenarioId, long yearId,
			long periodId) {
		// Returns an empty string, meaning the call may go on, when there are no entities or when
		// CM012 is off. Otherwise the text lists the entity numbers whose period is closed or not
		// opened.
		if (CollectionUtils.isEmpty(entityIds)) {
			return "";
		}
		boolean isCheckPeriod = ConfigServiceHelper.getBoolParam(modelId, "CM012");
		if (!isCheckPeriod) {
			return "";
		}
		Map<Long, IDNumberTreeNode> orgNodeMap = MemberReader.getAllNodeFromCache("bcm_entitymembertree",
				MemberReader.findModelNumberById(modelId));
		// A multimap keeps every id under its number. Ids missing from the cache fall under the
		// not-found node's number and are checked like any other number.
		HashMultimap<String, Long> orgNumber2IdMap = HashMultimap.create();
		for (Long entityId : entityIds) {
			orgNumber2IdMap.put(orgNodeMap.getOrDefault(entityId, IDNumberTreeNode.NotFoundTreeNode).getNumber(),
					entityId);
		}
		Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId,
				orgNumber2IdMap.keySet(), scenarioId, yearId, periodId, "datastatus");
		Set<String> periodClosed = new HashSet<>(orgNumber2IdMap.size());
		// Ids of closed orgs are removed from the caller's collection. The message then lists the
		// closed numbers in Set.toString form, for example "[ORG1, ORG2]" before the localized
		// text.
		orgNumber2IdMap.forEach((num, id) -> {
			if (!periodOpenOrgSet.contains(num)) {
				entityIds.remove(id);
				periodClosed.add(num);
			}
		});
		if (periodClosed.size() > 0) {
			return String.format(ResManager.loadKDString("%s数据期间已关闭或未开启，无法进行操作。",
					"Operator_2", "fi-bcm-formplugin",
					new Object[0]),
				periodClosed);
		}
		return "";
	}

	public Integer getMergeProgress(Map<String, Object> param) {
		// traceId is the value mergeReport returned. The status integer of that merge progress row
		// is returned as it is stored.
		long traceId = LongUtil.toLong(param.get("traceId"));
		QFilter qf = QFilter.of("id=?", traceId);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_mergeprogressentity",
				"fstatus", new QFilter[] { qf });
		return dynamicObject.getInt("fstatus");
	}

	public List<Long> getMemberIdsByScopeValue(Map<String, Object> param) {
		// The three casts need exact boxed types: Long for the two ids and Integer for scope.
		// MemberListUtil then expands the scope into member ids.
		long modelId = (long) param.get("modelId");
		long dimensionId = (long) param.get("dimensionId");
		int scope = (int) param.get("scope");
		return MemberListUtil.getMemberList(modelId, dimensionId, scope);
	}

	public Map<String, ExcelApiOutput> upsertRptAdjustOffsetFormula(Map<String, Object> param) {
		// Returns a map of ExcelApiOutput results produced by ExcelAdjustOffsetAction for the
		// adjustment-offset formula upsert.
		return new ExcelAdjustOffsetAction(param).upsertRptAdjustOffsetFormula();
	}

	public Map<String, DynamicObjectCollection> getDocumentFileEntity(long modelId) {
		return DocumentFileEntityService.getDocumentFileEntity(modelId);
	}

	private static DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid,
			int seq) {
		DynamicObject dynaObj = new DynamicObject(objType);
		dynaObj.set("comdimension", dimid);
		dynaObj.set("commembid", membid);
		dynaObj.set("seq", seq);
		return dynaObj;
	}

	private static DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid,
			int seq) {
		DynamicObject dynaObj = new DynamicObject(objType);
		dynaObj.set("spreaddimension", dimid);
		dynaObj.set("spreadmembid", membid);
		dynaObj.set("seq", seq);
		return dynaObj;
	}
	
	// 获取枚举值
	public List<EnumValue> getEnumValueByModelId(Map<String, Object> param) {		
		// dimensionId is optional. Enum values are returned newest id first, each with its
		// dimension, enum item, type, display name and stored value.
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
		if (param.containsKey("dimensionId")) {
			qFilters.add(new QFilter("dimension_id", "=", param.get("dimensionId")));
		}
		
		DynamicObjectCollection enumValueData = QueryServiceHelper.query("bcm_enumvalue",
				"id,dimension_id,enumitemid,datatype,name,enumvalue,dseq", qFilters.toArray(new QFilter[0]),
				"id desc");
		List<EnumValue> enumValues = new ArrayList<>(enumValueData.size());
		for (DynamicObject valueRow : enumValueData) {
			EnumValue enumValue = new EnumValue();
			enumValue.setId(valueRow.getLong("id"));
			enumValue.setDimensionId(valueRow.getLong("dimension_id"));
			enumValue.setEnumItemId(valueRow.getLong("enumitemid"));
			enumValue.setDataType(valueRow.getInt("datatype"));
			enumValue.setName(valueRow.getString("name"));
			enumValue.setValue(valueRow.getString("enumvalue"));
			enumValue.setDseq(valueRow.getInt("dseq"));
			enumValues.add(enumValue);
		}
		return enumValues;
	}

	public LicenseCheckResult checkLicense() {
		// Only the major part of the platform version is checked; for example, "4.2.1" gives 4.
		// Below 4, the default licensed result is returned unchanged. From 4 on, group membership
		// is checked first and the module check runs only if that passes.
		Long groupId = 401L;
		String appId = "<EPM_APP_ID>";
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		LicenseCheckResult result = new LicenseCheckResult(true, "");
		String licenseVersion = LicenseServiceHelper.getProductVersion();
		if (Integer.parseInt(licenseVersion.split("\\.")[0]) >= 4) {
			result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
			if (result.getHasLicense()) {
				result = LicenseServiceHelper.checkLicenseModules(appId);
			}
		}
		return result;
	}

	public LicenseCheckResult checkLicense(String appId) {
		// Same gating as checkLicense(). After the common module passes, a second module check
		// runs only when appId equals the CM, RPT or FIDM index; any other appId keeps the common
		// module result.
		Long groupId = 401L;
		String epmAppId = "<EPM_APP_ID>";
		String cmAppId = "<CM_APP_ID>";
		String rptAppId = "<RPT_APP_ID>";
		String fidmAppId = "<FIDM_APP_ID>";
		Long userId = RequestContext.get().getCurrUserId();
		LicenseCheckResult result = new LicenseCheckResult(true, "");
		String licenseVersion = LicenseServiceHelper.getProductVersion();
		if (Integer.parseInt(licenseVersion.split("\\.")[0]) >= 4) {
			result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
			if (Boolean.TRUE.equals(result.getHasLicense())) {
				result = LicenseServiceHelper.checkLicenseModules(epmAppId);

				if (Boolean.TRUE.equals(result.getHasLicense())) {
					if (ApplicationTypeEnum.CM.getOIndex().equals(appId)) {
						result = LicenseServiceHelper.checkLicenseModules(cmAppId);
					} else if (ApplicationTypeEnum.RPT.getOIndex().equals(appId)) {
						result = LicenseServiceHelper.checkLicenseModules(rptAppId);
					} else if (ApplicationTypeEnum.FIDM.getOIndex().equals(appId)) {
						result = LicenseServiceHelper.checkLicenseModules(fidmAppId);
					}
				}
			}
		}
		return result;
	}

	public Map<String, Integer> getEPMPermMap(Map<String, Object> param) {
		// appId defaults to "cm". Model root-permission holders get 1 for every item without a
		// permission lookup. Empty item names are skipped and get no entry in the result.
		long modelId = (long) param.get("modelId");
		String appId;
		if (param.containsKey("appId")) {
			appId = param.get("appId").toString();
		} else {
			appId = "cm";
		}
		long userId = RequestContext.get().getCurrUserId();
		boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
		// 客户端传入的权限项
		List<String> permItems = (List<String>) param.get("permItems");
		Map<String, Integer> result = new HashMap<>(permItems.size());
		permItems.forEach(item -> {
			if (StringUtils.isNotEmpty(item)) {
				int perm = isAdmin ? 1
						: PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId, appId,
								"bcm_epmclient_info", item);
				result.put(item, perm);
			}
		});
		return result;
	}

	public String getVersion() {
		// Each version whose product number starts with "constellation_" replaces the previous
		// one, so the last match in list order wins; with no match, the default string is
		// returned.
		List<Version> versions = VersionService.getVersionInfos();
		Iterator versionIter = versions.iterator();
		String versionNum = "0.0.000.0";
		while (versionIter.hasNext()) {
			Version version = (Version) versionIter.next();
			if (version.getProductNumber().startsWith("constellation_")) {
				versionNum = version.getVersion();
			}
		}
		return versionNum;
	}

	public Map<String, String> getOrgCurrency(Map<String, Object> param) {
		// Each orgEntry is resolved to a currency number stored under its queryKey. An empty Year
		// or Period means the entity's base currency; otherwise the currency in effect for that
		// year and period is used.
		Map<String, String> result = new HashMap<>();
		long modelId = (long) param.get("modelId");
		List<Map<String, String>> orgEntrys = (List<Map<String, String>>) param.get("orgEntrys");
		for (Map<String, String> orgEntry : orgEntrys) {
			String orgNumber = orgEntry.get("Entity");
			if (orgEntry.get("Year").equals("") || orgEntry.get("Period").equals("")) {
				QFilter[] filters = new QFilter[] { new QFilter("model", "=", modelId),
						new QFilter("number", "=", orgNumber) };
				DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "currency.number", filters);
				// If any base-currency org is not found, the whole call returns null and results
				// already collected for earlier entries are discarded.
				if (org == null) {
					return null;
				}
				// The entity row gives only the currency number, so a second query on the currency
				// tree confirms that member exists in this model before it is returned.
				QFilter[] filters2 = new QFilter[] { new QFilter("model", "=", modelId),
						new QFilter("number", "=", org.getString(0)) };
				DynamicObject orgCurrency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name",
						filters2);
				if (orgCurrency != null) {
					result.put(orgEntry.get("queryKey"), orgCurrency.get("number").toString());
				}
			} else {
				QFilter qf = new QFilter("number", "=", orgNumber);
				QFilter modelQf = new QFilter("model", "=", modelId);
				DynamicObject orgCurrency = OrgCurrencyServiceHelper.getOrgCurrency(new QFilter[] { qf, modelQf },
						modelId,
						orgEntry.get("Year"),
						orgEntry.get("Period"));
				if (orgCurrency != null) {
					result.put(orgEntry.get("queryKey"),
							orgCurrency.get("currency.number").toString());
				}
			}
		}
		return result;
	}


	public DynamicObject getEpmClientLatest() {
		// The query's "version desc" order is a text sort, so the loop compares versions
		// numerically instead. After a leading V is removed, dot-separated parts are compared left
		// to right, and a missing part counts as 0.
		String selectFields = "version,remark,attach.fbasedataid.url url";

		DynamicObjectCollection dimData = QueryServiceHelper.query("bcm_epmclient_info", selectFields, null,
				"version desc");

		if (dimData.size() == 0) {
			return null;
		}

		DynamicObject latest = dimData.get(0);
		String[] current = latest.getString("version").toUpperCase().replace("V", "").split("\\.");

		for (DynamicObject dimRow : dimData) {
			String[] versionStrs = dimRow.getString("version").toUpperCase().replace("V", "").split("\\.");
			int maxLength = Math.max(current.length, versionStrs.length);

			// The first differing part decides. For example, 1.9.5 against 1.10.2 compares 1=1,
			// then 9<10, so 1.10.2 becomes latest. "1.2" and "1.2.0" are equal, and the earlier
			// row stays. A non-numeric part throws NumberFormatException.
			for (int i = 0; i < maxLength; i++) {
				int currentVal = i < current.length ? Integer.parseInt(current[i]) : 0;
				int versionVal = i < versionStrs.length ? Integer.parseInt(versionStrs[i]) : 0;

				if (currentVal < versionVal) {
					latest = dimRow;
					current = versionStrs;
					break;
				} else if (currentVal != versionVal) {
					break;
				}
			}
		}

		return latest;
	}

	public DynamicObjectCollection getEpmClientList() {
		String selectFields = "version,remark,attach.fbasedataid.url url";
		// Returns every client package row with its download url alias, in the query's text order
		// of version.
		return QueryServiceHelper.query("bcm_epmclient_info", selectFields, null, "version desc");
	}

	public byte[] downloadFile(Map<String, Object> param) {
		// Returns null when the file does not exist or reading fails. The file is copied in
		// 1024-byte chunks into memory, so the whole file is held as one byte array.
		String remoteFilePath = param.get("remoteFilePath").toString();
		FileService fs = FileServiceFactory.getAttachmentFileService();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		long tick = System.currentTimeMillis();
		if (!fs.exists(remoteFilePath)) {
			return null;
		}

		try (BufferedInputStream inStream = new BufferedInputStream(fs.getInputStream(remoteFilePath));) {
			byte[] buf = new byte[1024];
			int numBytesRead = 0;
			while ((numBytesRead = inStream.read(buf)) != -1) {
				output.write(buf, 0, numBytesRead);
			}
			return output.toByteArray();
		} catch (IOException e) {
			log.error("download_file failed on URL: " + remoteFilePath, e);
		} finally {
			log.info(String.format("download_file with targetURL: %s, cost: %s", remoteFilePath,
					(System.currentTimeMillis() - tick)));
			if (output.size() == 0) {
				try {
					output.close();
				} catch (IOException e) {
					log.error("download_file failed on URL: " + remoteFilePath, e);
				}
			}
		}
		return null;
	}

	public String getCellLockMsg(Map<String, Object> param) {
		// Builds the same status command as getCellStatus, without ReportId or IsparticipMerge,
		// and asks the status server for the lock message of the given StatusCode.
		QueryStatusCommandInfo comm = new QueryStatusCommandInfo(param.get("Cubecatalog").toString());
		Map<String, String> fixedDimensions = (Map<String, String>) param.get("FixedDimensions");
		for (Map.Entry<String, String> entry : fixedDimensions.entrySet()) {
			comm.addFixDimension(entry.getKey(), entry.getValue());
		}
		if (param.containsKey("TemplateId")) {
			comm.setTemplateId(LongUtil.toLong(param.get("TemplateId")));
		}
		List<String> crossDimensions = (List<String>) param.get("CrossDimensions");
		comm.setCrossDimensions(crossDimensions);
		List<List<String>> cells = (List<List<String>>) param.get("Cells");
		for (List<String> cell : cells) {
			comm.addCrossMembers(cell);
		}
		if (param.containsKey("QueryTypes")) {
			comm.setBizStatusQueryTypes((List) param.get("QueryTypes"));
		} else {
			comm.setBizStatusQueryTypes(ExcelFlowControlTypes.types);
		}
		comm.setKeyPacker(membs -> {
			List<String> list = new ArrayList<String>();
			comm.getCrossDimensions().forEach(dim -> list.add(membs.get(dim)));
			return String.join("|", list);
		});
		BizStatusContext ct = new BizStatusContext(comm);
		// StatusCode must be an Integer for the int cast; it selects which status's lock message
		// is returned.
		int code = (int) param.get("StatusCode");
		return BizStatusServer.getLockMsg(ct, code);
	}

	public Map<String, Object> getAcct(Map<String, Object> param) {
		// periodNumber must be a number. The result map has a single key: "true" with the value,
		// or "false" with the error message from singleCalculate.
		String year = param.get("yearNumber").toString();
		Integer period = Integer.parseInt(param.get("periodNumber").toString());
		String entity = param.get("entityNumber").toString();
		String currency = param.get("currencyNumber").toString();
		String accounBookType = param.get("accounBookType").toString();
		String account = param.get("account").toString();
		String valType = param.get("valType").toString();
		String reclassification = "";
		if (param.containsKey("reclassification")) {
			reclassification = param.get("reclassification").toString();
		}
		// The context uses member numbers built from plain numbers: period 3 becomes "M_M03" and
		// the year gets an "FY" prefix. The formula itself receives the plain year and period.
		String periodNumber = "M_M" + String.format("%02d", period);
		Map<String, Object> result = new HashMap<>(4);
		CalContext calContext = new CalContext("", entity, "FY" + year, periodNumber, "", currency);
		CalculateService calculateService = new CalculateService(calContext);
		Object val;
		// Without reclassification, the ACCT formula gets seven arguments. With it, an eighth is
		// added, and a ninth (accountOffset) only when that key is present and non-empty.
		if (StringUtil.isEmptyString(reclassification)) {
			val = calculateService.singleCalculate("ACCT(\"" + entity + "\",\"" + accounBookType + "\",\"" + account + "\",\"" + valType
				+ "\",\"" + year + "\",\"" + period + "\",\"" + currency + "\")");
		} else {
			if (param.containsKey("accountOffset") && !StringUtil.isEmptyString(param.get("accountOffset").toString())) {
				val = calculateService.singleCalculate(
					"ACCT(\"" + entity + "\",\"" + accounBookType + "\",\"" + account + "\",\"" + valType + "\",\"" + year
						+ "\",\"" + period + "\",\"" + currency + "\",\"" + reclassification + "\",\"" + param.get("accountOffset")
						.toString() + "\")");
			} else {
				val = calculateService.singleCalculate(
					"ACCT(\"" + entity + "\",\"" + accounBookType + "\",\"" + account + "\",\"" + valType + "\",\"" + year
						+ "\",\"" + period + "\",\"" + currency + "\",\"" + reclassification + "\")");
			}
		}
		if (val instanceof Exception) {
			result.put("false", ((Exception) val).getMessage());
		} else {
			result.put("true", val);
		}
		return result;
	}

	public Map<String, Object> getAcctcf(Map<String, Object> param) {
		// Same context building as getAcct. The ACCTCF formula always gets "0" for its year and
		// period arguments; the given period only shapes the context.
		String year = param.get("yearNumber").toString();
		Integer period = Integer.parseInt(param.get("periodNumber").toString());
		String entity = param.get("entityNumber").toString();
		String currency = param.get("currencyNumber").toString();
		String accounBookType = param.get("accounBookType").toString();
		String account = param.get("account").toString();
		String valType = param.get("valType").toString();
		String periodNumber = "M_M" + String.format("%02d", period);
		Map<String, Object> result = new HashMap<>(4);
		CalContext calContext = new CalContext("", entity, "FY" + year, periodNumber, "", currency);
		CalculateService calculateService = new CalculateService(calContext);
		Object val = calculateService.singleCalculate("ACCTCF(\"" + entity + "\",\"" + accounBookType + "\",\"" + account + "\",\""
			+ valType + "\",\"0\",\"0\",\"" + currency + "\")");
		if (val instanceof Exception) {
			result.put("false", ((Exception) val).getMessage());
		} else {
			result.put("true", val);
		}
		return result;
	}

	public List<DimMetaField> getDimProperties(Map<String, Object> param) {
		// ExcelDimensionManagerAction does the work here and in getMemberDataByFieldLazy below;
		// each call builds a new action from the same parameter map.
		return new ExcelDimensionManagerAction(param).getDimProperties();
	}

	public List<Map<String, Object>> getMemberDataByFieldLazy(Map<String, Object> param) {
		return new ExcelDimensionManagerAction(param).getMemberDataByFieldLazy();
	}

	public List<CalculateMessage> getCalculateMessages(Map<String, Object> param) {
		// All six ids are required and combined, so only the collection-log rows of one template
		// for one entity, scenario, year and period come back, each mapped to a CalculateMessage.
		long modelId = LongUtil.toLong(param.get("modelId"));
		long yearId = LongUtil.toLong(param.get("yearId"));
		long periodId = LongUtil.toLong(param.get("periodId"));
		long scenarioId = LongUtil.toLong(param.get("scenarioId"));
		long entityId = LongUtil.toLong(param.get("entityId"));
		long templateId = LongUtil.toLong(param.get("templateId"));
		List<QFilter> qFilters = new ArrayList<>(10);
		qFilters.add(new QFilter("model_id", "=", modelId));
		qFilters.add(new QFilter("fy_id", "=", yearId));
		qFilters.add(new QFilter("period_id", "=", periodId));
		qFilters.add(new QFilter("scenario_id", "=", scenarioId));
		qFilters.add(new QFilter("template_id", "=", templateId));
		qFilters.add(new QFilter("org_id", "=", entityId));

		DynamicObjectCollection memberData = QueryServiceHelper.query("bcm_datacollectlog",
			"org.name,template.name,template.number,dims,template.templatecatalog"
				+ ".name,datafrom,error,collector.name,collecttime", qFilters.toArray(new QFilter[0]));
		List<CalculateMessage> result = new ArrayList<>(memberData.size());
		for (DynamicObject dyObj : memberData) {
			CalculateMessage message = new CalculateMessage();
			message.setEntityName(dyObj.getString("org.name"));
			message.setTemplateName(dyObj.getString("template.name"));
			message.setTemplateCode(dyObj.getString("template.number"));
			message.setTemplateClassify(dyObj.getString("template.templatecatalog.name"));
			message.setCellPostion(dyObj.getString("dims"));
			message.setFailedMessage(dyObj.getString("error"));
			message.setFormula(dyObj.getString("datafrom"));
			message.setExcuteTime(dyObj.getString("collecttime"));
			message.setExcuteUser(dyObj.getString("collector.name"));
			result.add(message);
		}

		return result;
	}

	public List<CalculateMessage> getCalculateMessagesBatch(Map<String, Object> param) {
		// Same mapping as getCalculateMessages, but filtered only by model, year, period and
		// scenario, so rows of every entity and template are returned.
		long modelId = LongUtil.toLong(param.get("modelId"));
		long yearId = LongUtil.toLong(param.get("yearId"));
		long periodId = LongUtil.toLong(param.get("periodId"));
		long scenarioId = LongUtil.toLong(param.get("scenarioId"));
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model_id", "=", modelId));
		builder.add(new QFilter("fy_id", "=", yearId));
		builder.add(new QFilter("period_id", "=", periodId));
		builder.add(new QFilter("scenario_id", "=", scenarioId));
		DynamicObjectCollection memberData = QueryServiceHelper.query("bcm_datacollectlog",
			"org.name,template.name,template.number,template.templatecatalog.name,dims,datafrom,error,"
				+ "collector.name,collecttime", builder.toArray());
		List<CalculateMessage> result = new ArrayList<>(memberData.size());
		for (DynamicObject dyObj : memberData) {
			CalculateMessage message = new CalculateMessage();
			message.setEntityName(dyObj.getString("org.name"));
			message.setTemplateName(dyObj.getString("template.name"));
			message.setTemplateCode(dyObj.getString("template.number"));
			message.setTemplateClassify(dyObj.getString("template.templatecatalog.name"));
			message.setCellPostion(dyObj.getString("dims"));
			message.setFailedMessage(dyObj.getString("error"));
			message.setFormula(dyObj.getString("datafrom"));
			message.setExcuteTime(dyObj.getString("collecttime"));
			message.setExcuteUser(dyObj.getString("collector.name"));
			result.add(message);
		}

		return result;
	}

	/**
	 * 获取公式数据采集模版
	 * 
	 * @param param
	 * @return
	 */
	public List<DataCollectTemplate> getFormulaDataCollectTemplate(Map<String, Object> param) {
		// This method and the next two hand the work to a new ExcelFormulaDataCollectAction built
		// from the parameter map.
		return new ExcelFormulaDataCollectAction(param).getDataCollectTemplate();
	}

	/**
	 * 页签批量执行数据收集接口
	 */
	public ExcelApiOutput batchExcuteFormulaDataCollect(Map<String, Object> param) {
		return new ExcelFormulaDataCollectAction(param).batchExcuteDataCollect();
	}

	/**
	 * 页签数据收集状态获取
	 */
	public Map<String, Integer> getFormulaDataCollectStatus(Map<String, Object> param) {
		return new ExcelFormulaDataCollectAction(param).getTemplateExcuteStatus();
	}

	/**
	 * 根据模型和页签id查询页签分组，再查询分组下是否存在数据采集顺序
	 * 
	 * @param param
	 * @return
	 */
	public boolean getModelTemplateIsSorted(Map<String, Object> param) {
		// Returns true when any data-collect order row exists for a group that holds at least one
		// of the given templates in this model; templates outside the model add no group.
		long modelId = LongUtil.toLong(param.get("modelId"));
		List<Long> templates = (List<Long>) param.get("templates");
		QFilter modelQFilter = new QFilter("model", "=", modelId);
		QFilter idQFilters = new QFilter("id", "in", templates);
		String selectFields = "id,group";
		DynamicObjectCollection groupQueryResult = QueryServiceHelper.query("bcm_templateentity", selectFields,
				new QFilter[] { modelQFilter, idQFilters }, null);
		Set<Long> groupIds = Sets.newHashSet();
		groupQueryResult.forEach(c -> {
			Long groupId = c.getLong("group");
			groupIds.add(groupId);
		});
		QFilter groupQFilter = new QFilter("group", "in", groupIds);
		DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_datacollectorder", "id,setorder",
				new QFilter[] { modelQFilter, groupQFilter }, null);
		return queryResult.size() > 0;
	}

	public ExcelApiOutput saveTemplatePageDimension(Map<String, Object> param) {
		// Saves page dimensions through a new ExcelFormulaDataCollectAction built from the
		// parameter map.
		return new ExcelFormulaDataCollectAction(param).savePageDimension();
	}

	public List<ISSchemesData> getISSchemes(Map<String, Object> param) {
		// The three integration methods below each build their own ExcelDataIntegrationAction, so
		// scheme listing, collection and result reads share no state here.
		return new ExcelDataIntegrationAction(param).getISSchemes();
	}

	public ExcelApiOutput collectISSchemeData(Map<String, Object> param) {
		return new ExcelDataIntegrationAction(param).collectISSchemeData();
	}

	public List<ISSchemesResult> getDataCollectResult(Map<String, Object> params) {
		return new ExcelDataIntegrationAction(params).getDataCollectResult();
	}

	/**
	 * 获取GL账套取数公式的查询参数
	 *
	 * @param params
	 * @return
	 */
	public List<LinkQueryParam> getGlPageParamByFormulas(Map<String, Object> params) {
		// CommParam is changed in place: when modelId is present, its long value is stored under
		// "model" before the link helper reads the map.
		Map<String, Object> commonParam = (Map<String, Object>) params.get("CommParam");
		List<String> formulas = (List<String>) params.get("Formulas");
		if (params.containsKey("modelId")) {
			commonParam.put("model", LongUtil.toLong(params.get("modelId")));
		}
		Map<String, PairList<String, Long>> formulaGroup = new HashMap<>();
		// Formulas are grouped by the text before the first "("; for example, "ACCT(...)" and
		// "ACCT(..,..)" share the "ACCT" group. Each group is resolved once by LinkFormulaUtil.
		for (String formula : formulas) {
			String[] strs = formula.split("\\(");
			if (strs.length > 0) {
				String type = strs[0];
				if (!formulaGroup.containsKey(type)) {
					formulaGroup.put(type, new PairList<>());
				}
				formulaGroup.get(type).addPair(formula, null);
			}
		}
		List<LinkQueryParam> result = new ArrayList<>();
		formulaGroup.forEach((k, v) -> {
			List<?> parameters = LinkFormulaUtil.getLinkPageParam(k, v, commonParam);
			// Only results that are FormShowParameter are kept; each gives its form id and its
			// "reportQueryParam" custom parameter.
			parameters.forEach(p -> {
				if (p instanceof FormShowParameter) {
					LinkQueryParam paramLink = new LinkQueryParam();
					paramLink.setFormId(((FormShowParameter) p).getFormId());
					paramLink.setReportQueryParam((String) ((FormShowParameter) p).getCustomParam("reportQueryParam"));
					result.add(paramLink);
				}
			});
		});
		return result;
	}
	/**
	 * 获取下层数据
	 * @param params
	 * @return
	 */
	public List<Map<String, Object>> getDataTraceChilds(Map<String, Object> params) {
		// unfoldAllRow and isContainSon must be present. BooleanUtils.toBoolean turns "true",
		// "yes" or "on" into true, ignoring case, and any other text into false.
		long modelId = LongUtil.toLong(params.get("modelId"));
		String clickDimNumber = params.get("selectField").toString();
		Object fMoney = params.get("fMoney");
		boolean unfoldAllRow = BooleanUtils.toBoolean(params.get("unfoldAllRow").toString());
		boolean isContainSon = BooleanUtils.toBoolean(params.get("isContainSon").toString());
		// 其余参数作为维度成员
		Map<String, Object> memberMap = new HashMap<String, Object>(16);

		// Every key other than the five control keys, matched ignoring case, is passed to
		// DataTraceApiHelper as a dimension-to-member entry.
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if ("modelId".equalsIgnoreCase(entry.getKey())
				|| "isContainSon".equalsIgnoreCase(entry.getKey())
				|| "fMoney".equalsIgnoreCase(entry.getKey())
				|| "unfoldAllRow".equalsIgnoreCase(entry.getKey())
				|| "selectField".equalsIgnoreCase(entry.getKey())) {
				continue;
			}
			memberMap.put(entry.getKey(), entry.getValue());
		}

		return new DataTraceApiHelper().getDataTraceChilds(modelId, clickDimNumber, memberMap, fMoney, isContainSon,
				unfoldAllRow);
	}

	/**
	 * 获取公式穿透数据
	 *
	 * @param params
	 * @return
	 */
	public ExcelApiOutput getLinkData(Map<String, Object> params) {
		// Every key except modelId, matched ignoring case, is sent as a dimension member with its
		// value converted by toString; a null value throws.
		long modelId = LongUtil.toLong(params.get("modelId").toString());
		MemberReader.findModelNumberById(modelId);
		Map<String, String> memberMap = new HashMap<>(16);

		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// 排除modelId
			if ("modelId".equalsIgnoreCase(entry.getKey())) {
				continue;
			}
			memberMap.put(entry.getKey(), entry.getValue().toString());
		}
		// The trace service is built with 0L as its second argument. When it finds a trace source,
		// the trace number, info and source list are wrapped in the output; otherwise a localized
		// not-found failure is returned.
		DataTrace2FromService service = new DataTrace2FromService(modelId, 0L);
		DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
		if (dtf != null) {
			DataTraceResult result = new DataTraceResult();
			result.setTraceNum(dtf.getM());
			result.setTractInfo(dtf.getD());
			result.setDataTraceFromList(dtf.getDf());
			return new ExcelApiOutput(result);
		}
		return new ExcelApiOutput(false, ResManager.loadKDString("当前数据不存在追溯信息。",
			"DataTracePlugin_14", "fi-bcm-formplugin"));
	}

	public List<TemplateCatalog> getTemplateWithCatalog(Map<String, Object> params) {
		// ExcelTemplateAction answers this call and getReportGjStatus below.
		return new ExcelTemplateAction(params).getTemplateWithCatalog();
	}

	public List<YearCarryTemplate> getYearCarryDataCollectTemplate(Map<String, Object> param) {
		// The three year-carry calls each build a new ExcelYearCarryAction from their parameter
		// map.
		return new ExcelYearCarryAction(param).getYearCarryDataCollectTemplate();
	}

	public ExcelApiOutput getYearCarryPerformDataCollect(Map<String, Object> param) {
		return new ExcelYearCarryAction(param).yearCarryPerform();
	}

	public ExcelApiOutput yearCarryConfirmOperation(Map<String, Object> param) {
		return new ExcelYearCarryAction(param).yearCarryConfirmOperation();
	}

	public EpmClientVersion getEpmClientPackageInfoByVersion(Map<String, Object> param) {
		// ExcelVersionAction handles package lookup statically, so no action instance is created.
		return ExcelVersionAction.getEpmClientPackageInfoByVersion(param);
	}

	public Map<Long, Integer> getReportGjStatus(Map<String, Object> param) {
		return new ExcelTemplateAction(param).getReportGjStatus();
	}

	public List<OrgBizChangeRecord> downloadEntityBizChangeRecord(Map<String, Object> param) {
		// Reads every business-status change row for the model's entities with one SQL join. Each
		// row gets an effect type and a change direction from its change-type settings; rows whose
		// change type is unknown are dropped.
		Long modelId = LongUtil.toLong(param.get("modelId"));
		DBRoute dbRoute = new DBRoute("bcm");
		String bizSql = "select x.fid ,t.fentityid,t.feffdate ,t.fexpdate ,t.fseq ,t.fchangetype from "
				+ " t_bcm_structofent x join t_bcm_entitybizrecord t on  x.fid =t.fid "
				+ " where x.fmodelid =?";
		// The DataSet is closed when the try block ends, so it must be fully iterated inside this
		// block, which the loop below does.
		try (DataSet bizDataSet = DB.queryDataSet("getOrgBizChangeRecord", dbRoute, bizSql, new Object[] { modelId })) {


		Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
		/**
		 * 组织业务状态类别，包括组织业务状态类别的属性change、是否是默认业务状态类别isdefault、对应的模型modelId
		 */
		Map<String, Map<String, Object>> BizChangeTypeMap = invChangetypeModel.values().stream()
				.collect(Collectors.toMap(x -> x.number(), x -> {
					Map<String, Object> map = new HashMap<>();
					map.put("change", Integer.parseInt(x.change()));
					map.put("isdefault", x.isdefault());
					map.put("modelId", modelId);
					return map;
				}, (v1, v2) -> {
					return ((Long) v1.get("modelId")).longValue() != 0L ? v1 : v2;
				}));

		/**
		 * 缺少停用业务状态类别时补充默认配置
		 */
		if (!BizChangeTypeMap.containsKey(OrgBizChangeTypeEnum.disable.getValue())) {
			Map<String, Object> DisableMap = new HashMap<>();
			// The supplied disable type counts as a default type with change 2; as a default type,
			// it is then handled by the code switch below, not by this change value.
			DisableMap.put("change", 2);
			// 是否是默认业务状态类别
			DisableMap.put("isdefault", true);
			BizChangeTypeMap.put(OrgBizChangeTypeEnum.disable.getValue(), DisableMap);
		}

		List<OrgBizChangeRecord> result = new ArrayList<>(16);
		// Rows whose change type is neither configured nor the supplied disable entry are skipped,
		// so the client never gets a record without a direction.
		for (Row row : bizDataSet) {
			String changeType = row.getString("fchangetype");
			if (!BizChangeTypeMap.containsKey(changeType)) {
				// 跳过不存在的业务状态类别
				continue;
			}
			OrgBizChangeRecord record = new OrgBizChangeRecord();
			record.setEffdate(row.getDate("feffdate"));
			record.setExpdate(row.getDate("fexpdate"));
			record.setChangeType(changeType);
			record.setSeq(row.getInteger("fseq"));
			/**
			 * 默认业务状态类别按编码确定生效类型和变化方向，其他按属性change确定
			 */
			boolean isDefault = (boolean)BizChangeTypeMap.get(changeType).get("isdefault");
			// Default types take fixed values by code. BD000, BD005, BD006 and BD009 have
			// direction 2, and the others listed have direction 1. The effect is the current
			// month, the next year (BD005, BD006) or the next month (BD009). Any other code keeps
			// the DTO defaults.
			if (isDefault) {
				switch (changeType) {
				case "BD000":
					record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal());
					record.setChangeDirect(2);
					break;
				case "BD001":
				case "BD002":
				case "BD003":
				case "BD004":
				case "BD007":
				case "BD008":
					record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal());
					record.setChangeDirect(1);
					break;
				case "BD005":
				case "BD006":
					record.setEffType(OrgBizChangeEffEnum.NextYear.ordinal());
					record.setChangeDirect(2);
					break;
				case "BD009":
					record.setEffType(OrgBizChangeEffEnum.NextMonth.ordinal());
					record.setChangeDirect(2);
					break;
				default:
					break;
				}
			} else {
				// For custom types, change 1 gives current-month effect and change 2 next-year
				// effect. Any other value sets the direction but leaves the effect type unset.
				Integer changeDirect = (Integer)BizChangeTypeMap.get(changeType).get("change");
				if (changeDirect == 1) {
					record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal());
				} else if (changeDirect == 2) {
					record.setEffType(OrgBizChangeEffEnum.NextYear.ordinal());
				}
				record.setChangeDirect(changeDirect);
			}
			record.setEntryId(row.getLong("fentityid"));
			record.setOrgId(row.getLong("fid"));
			record.setModelId(modelId);
			result.add(record);
		}
		return result;
		}
	}

	/**
	 * 获取组织中简称和名称变更信息
	 * 
	 * @param param
	 * @return
	 */
	public List<OrgNameChangeRecord> downloadEntityizNameChangeRecord(Map<String, Object> param) {
		// Reads every name and short-name change row for the model's entities. The model's begin
		// date is read once, to drop rows that only repeat the initial name.
		Long modelId = LongUtil.toLong(param.get("modelId"));
		Date beginDate = EntityVersioningUtil.getModelBeginDate(modelId);
		DBRoute dbRoute = new DBRoute("bcm");
		String bizSql = "select x.fid,t.fentityid ,t.fname ,t.fsimplename ,t.feffdate ,t.fexpdate,t.fseq"
				+ " from t_bcm_structofent x join t_bcm_entitynamerecord t on x.fid =t.fid "
				+ " where x.fmodelid =? ";
		try (DataSet bizDataSet = DB.queryDataSet("getOrgNameChangeRecord", dbRoute, bizSql, new Object[] { modelId })) {
		List<OrgNameChangeRecord> result = new ArrayList<>(16);
		// Dates are compared as yyyyMMdd text, so a row whose effective date falls on the model
		// begin day with no expiry date is skipped whatever its time of day.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		for (Row row : bizDataSet) {
			// 过滤掉生效日期为空，或生效日期等于模型启用日期且失效日期为空的数据
			if (null == row.getDate("feffdate")
					|| (fmt.format(beginDate).equals(fmt.format(row.getDate("feffdate"))) && null == row.get("fexpdate"))) {
				continue;
			}
			OrgNameChangeRecord record = new OrgNameChangeRecord();
			record.setEffdate(row.getDate("feffdate"));
			record.setExpdate(row.getDate("fexpdate"));
			record.setName(row.getString("fname"));
			record.setSimpleName(row.getString("fsimplename"));
			record.setSeq(row.getInteger("fseq"));
			record.setEntryId(row.getLong("fentityid"));
			record.setOrgId(row.getLong("fid"));
			record.setModelId(modelId);
			result.add(record);
		}
		return result;
		}
	}
	
	// 获取会计期间维度
	public List<PeriodMemberEx>downloadPeriodMemberEx(Map<String, Object> param){
		// modifyTime is required; a parse failure is logged and all period members of the model
		// are returned instead. Each member gives its effective and expiry month and day.
		Long modelId = LongUtil.toLong(param.get("modelId"));
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model", "=", modelId));
		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			qFilters.add(new QFilter("modifytime", ">",
					format.parse(param.get("modifyTime").toString())));
		} catch (ParseException e) {
			log.error(e);
		}

		DynamicObjectCollection PeriodDatas = QueryServiceHelper.query(this.getClass().getName(),
				"bcm_periodmembertree", "id, effmonth, effday, expmonth, expday,modifytime",
				qFilters.toArray(new QFilter[0]), "id asc");

		List<PeriodMemberEx> result = new ArrayList<>(16);
		for(DynamicObject obj: PeriodDatas) {
			PeriodMemberEx item = new PeriodMemberEx();
			item.setEffday(obj.getInt("effday"));
			item.setEffmonth(obj.getInt("effmonth"));
			item.setExpmonth(obj.getInt("expmonth"));
			item.setExpday(obj.getInt("expday"));
			item.setModelId(modelId);
			item.setId(obj.getLong("id"));
			item.setModifytime(obj.getDate("modifytime"));
			result.add(item);
		}
		return result;
	}
	
	// 获取合并内容信息
	public Map<String, Object> downloadMergeStructInfo(Map<String, Object> param) {
		// The result always has "isopenmerge". When that flag is off, "records" is an empty list
		// and "shownomergeorg" is missing. When it is on, both keys are filled.
		Map<String, Object> result = new HashMap<>(3);
		Long modelId = LongUtil.toLong(param.get("modelId"));
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model", "=", modelId));
		// The Boolean is unboxed by the if below, so the config helper must return a non-null
		// value.
		Boolean isOpenMerge = ConfigServiceHelper.getBoolParam(modelId, "isMergeInfoStruct");
		result.put("isopenmerge", isOpenMerge);
		if(!isOpenMerge) {
			result.put("records", new ArrayList<>());
			return result;
		}
		DynamicObjectCollection MergeStructInfoDatas = QueryServiceHelper.query(this.getClass().getName(),
				"bcm_mergestructinfo", "id, orgnumber, orglnumber, ismerge, model_id,scenario_id,year_id,period_id,orgname",
				qFilters.toArray(new QFilter[0]), null);

		List<MergeStructModel> records = new ArrayList<>(16);
		for (DynamicObject obj : MergeStructInfoDatas) {
			MergeStructModel model = new MergeStructModel();
			model.setId(obj.getLong("id"));
			model.setOrglNumber(obj.getString("orglnumber"));
			model.setModelId(obj.getLong("model_id"));
			model.setMerge(obj.getBoolean("ismerge"));
			model.setOrgNumber(obj.getString("orgnumber"));
			model.setPeriodId(obj.getLong("period_id"));
			model.setYearId(obj.getLong("year_id"));
			model.setOrgName(obj.getString("orgname"));
			model.setScenarioId(obj.getLong("scenario_id"));
			records.add(model);
		}
		result.put("records", records);
		boolean showNoMergeOrg = ConfigServiceHelper.getBoolParam(modelId, "CM030");
		result.put("shownomergeorg", showNoMergeOrg);
		return result;
	}

	/**
	 * 获取当前账套下的扩展维度
	 *
	 * @param param 模型id
	 * @return 获取到的维度列表
	 */
	public List<AbstractDimension> getDimensionExtendByModelId(Map<String, Object> param) {
		// Extension dimensions come from their own entity and are always marked as non-system, so
		// the client treats them as custom dimensions.
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension_ext",
				"id,number,shortnumber,name,dseq,modifytime",
				qFilters.toArray(new QFilter[0]),
				"id asc");
		List<AbstractDimension> dimensions = new ArrayList<>(dims.size());
		for (DynamicObject dimRow : dims) {
			AbstractDimension dim = new Dimension();
			dim.setId(dimRow.getLong("id"));
			dim.setNumber(dimRow.getString("number"));
			dim.setName(dimRow.getString("name"));
			dim.setShortNumber(dimRow.getString("shortnumber"));
			dim.setDseq(dimRow.getInt("dseq"));
			dim.setModifyTime(dimRow.getDate("modifytime"));
			// 标记自定义维度
			dim.setSysDimension(false);
			dimensions.add(dim);
		}
		return dimensions;
	}

	/**
	 * 获取扩展维度下的所有成员
	 *
	 * @param param 模型id 维度id 修改时间
	 * @return 获取到的所有维度成员
	 */
	public List<ExtendMember> getDimExtendMembersByModelId(Map<String, Object> param) {
		// dimensionId and modifyTime are both optional. A malformed modifyTime is logged and
		// ignored, which returns every member rather than only the changed ones.
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
		if (param.containsKey("dimensionId")) {
			qFilters.add(new QFilter("dimension_id", "=", param.get("dimensionId")));
		}

		try {
			if (param.containsKey("modifyTime")) {
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				qFilters.add(new QFilter("modifytime", ">",
					format.parse(param.get("modifyTime").toString())));
			}
		} catch (ParseException e) {
			log.error(e);
		}

		String selectFields = "id,number,longnumber,name,level,isleaf,parent_id,"
			+ "dimension_id,storagetype,datatype,enumitem,grouptype,dseq,modifytime,isparticipmerge";

		DynamicObjectCollection dimMembers = QueryServiceHelper.query(this.getClass().getName(),
			"bcm_structofextend", selectFields, qFilters.toArray(new QFilter[0]), "id asc");

		List<ExtendMember> members = new ArrayList<>(dimMembers.size());
		for (DynamicObject memRow : dimMembers) {
			ExtendMember member = new ExtendMember();
			member.setId(memRow.getLong("id"));
			member.setNumber(memRow.getString("number"));
			member.setLongNumber(memRow.getString("longnumber"));
			member.setName(memRow.getString("name"));
			member.setLevel(memRow.getInt("level"));
			member.setIsLeaf(memRow.getBoolean("isleaf"));
			member.setParentId(memRow.getLong("parent_id"));
			member.setDimensionId(memRow.getLong("dimension_id"));
			member.setStorageType(memRow.getInt("storagetype"));
			member.setDataType(memRow.getInt("datatype"));
			member.setEnumItemId(memRow.getLong("enumitem"));
			member.setGrouptype(memRow.getInt("grouptype"));
			member.setDseq(memRow.getInt("dseq"));
			member.setModifyTime(memRow.getDate("modifytime"));
			member.setIsparticipmerge(memRow.getBoolean("isparticipmerge"));
			members.add(member);
		}

		return members;
	}

	/**
	 * 更新报表状态
	 * @param param
	 * @return
	 */
	public Map<String, Object> updateReportStatus(Map<String, Object> param) {
		// Unlike the other save calls, the action is built with no arguments and the parameter map
		// is passed to updateReportStatus.
		return new ExcelSaveAction().updateReportStatus(param);
	}

	/**
	 * 获取分析方案列表
	 * @param param
	 * @return
	 */
	public List<AdHocSolution> getSolutionList(Map<String, Object> param) {
		// The five ad-hoc solution calls go to static methods of ExcelAdHocSolutionAction, so they
		// create no action instance.
		return ExcelAdHocSolutionAction.getSolutionList(param);
	}

	/**
	 * 获取分析方案信息
	 * @param param
	 * @return
	 */
	public AdHocSolution getSolution(Map<String, Object> param) {
		return ExcelAdHocSolutionAction.getSolution(param);
	}

	/**
	 * 获取分析方案所有维度和成员
	 * @param param
	 * @return
	 */
	public List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param){
		return ExcelAdHocSolutionAction.getSolutionDimMembers(param);
	}

	/**
	 * 保存分析方案
	 * @param solution
	 * @return
	 */
	public ExcelApiOutput saveSolution(Map<String, Object> solution) {
		return ExcelAdHocSolutionAction.saveSolution(solution);
	}

	/**
	 * 删除分析方案
	 * @param param
	 * @return
	 */
	public ExcelApiOutput deleteSolution(Map<String, Object> param){
		return ExcelAdHocSolutionAction.deleteSolution(param);
	}

	public Map<Long, List<Long>> getDeleteMemberByModelId(Map<String, Object> param) {
		// Without modifyTime, an empty map is returned instead of the full delete history.
		// Otherwise, delete and shared-delete log rows created after that time are grouped into
		// dimension id → distinct member ids.
		Map<Long, List<Long>> map = new HashMap<>(16);
		if (!param.containsKey("modifyTime")) {
			return map;
		}
		List<QFilter> qFilters = new ArrayList<>(3);

		qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
		qFilters.add(new QFilter("operatenumber", "=", DimMemberOperateTypeEnum.DELETE.getValue())
			.or("operatenumber", "=", DimMemberOperateTypeEnum.DELETE_SHARE.getValue()));

		if (param.containsKey("dimensionId")) {
			qFilters.add(new QFilter("dimension.id", "=", param.get("dimensionId")));
		}

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			qFilters.add(new QFilter("createtime", ">",
				format.parse(param.get("modifyTime").toString())));
		} catch (ParseException e) {
			log.error(e);
		}

		// Rows are sorted by dimension id, so the distinct list below yields dimension ids in
		// ascending order.
		DynamicObjectCollection logs = QueryServiceHelper.query(this.getClass().getName(),
			"bcm_dimensionmodifylog", "id,dimension.id,memberid", qFilters.toArray(new QFilter[0]),
			"dimension.id asc");

		List<Long> dimIds = logs.stream().map(log -> log.getLong("dimension.id")).distinct().collect(Collectors.toList());

		// Each dimension re-scans all log rows; comparing a primitive long with the Long dimId
		// unboxes it, so equal ids match by value.
		for (Long dimId : dimIds) {
			List<Long> memberIds = logs.stream()
				.filter(log -> log.getLong("dimension.id") == dimId)
				.map(log -> log.getLong("memberid"))
				.distinct()
				.collect(Collectors.toList());
			map.put(dimId, memberIds);
		}

		return map;
	}

	/**
	 * 获取调整分录信息列表
	 * @param param
	 * @return
	 */
	public List<AdjustOffsetModel> getRptAdjustOffsetList(Map<String, Object> param){
		// The adjustment-offset calls below each build a fresh ExcelAdjustOffsetAction from their
		// parameter map, so list, detail, delete, upsert and status calls share no state here.
		return new ExcelAdjustOffsetAction(param).getRptAdjustOffsetList();
	}

	/**
	 * 分页获取调整分录信息列表
	 * @param param
	 * @return
	 */
	public List<AdjustOffsetModel> getRptAdjustOffsetListPage(Map<String, Object> param){
		return new ExcelAdjustOffsetAction(param).getRptAdjustOffsetListPage();
	}

	/**
	 * 获取调整分录ID列表
	 * @param param
	 * @return
	 */
	public List<Long> getOffsetListIds(Map<String, Object> param){
		return new ExcelAdjustOffsetAction(param).getOffsetListIds();
	}

	/**
	 * 获取报表调整分类
	 *
	 * @param param
	 * @return
	 */
	public List<TemplateCatalog> getRptAdjustCatalog(Map<String, Object> param){
		return new ExcelAdjustOffsetAction(param).getRptAdjustCatalog();
	}

	/**
	 * 获取调整日志信息
	 * @param param
	 * @return
	 */
	public ExcelApiOutput getAdjustLogInfo(Map<String, Object> param){
		return new ExcelAdjustOffsetAction(param).getAdjustLogInfo();
	}

	/**
	 * 获取调整日志列表
	 * @param param
	 * @return
	 */
	public List<AdjustLogModel> getAdjustLogList(Map<String, Object> param){
		return new ExcelAdjustOffsetAction(param).getAdjustLogList();
	}

	/**
	 * 删除调整分录信息
	 * @param param
	 * @return
	 */
	public ExcelApiOutput deleteRptAdjustOffsets(Map<String, Object> param){
		return new ExcelAdjustOffsetAction(param).deleteRptAdjustOffsets();
	}

	/**
	 * 获取调整分录信息
	 * @param param
	 * @return
	 */
	public List<AdjustOffsetModel> getRptAdjustOffsetDetails(Map<String, Object> param){
		return new ExcelAdjustOffsetAction(param).getRptAdjustOffsetDetails();
	}

	/**
	 * 保存调整分录信息
	 * @param param
	 * @return
	 */
	public List<ExcelApiOutput> upsertRptAdjustOffset(Map<String, Object> param){
		// Returns one ExcelApiOutput per entry, as produced by the action's upsert, so the client
		// can see which entries succeeded.
		return new ExcelAdjustOffsetAction(param).upsertRptAdjustOffset();
	}

	/**
	 * 获取业务类型
	 * @param param
	 * @return
	 */
	public List<AdjustBussinessTypeModel> getBussinessTypeModels(Map<String, Object> param){
		return new ExcelAdjustOffsetAction(param).getBussinessTypeModels();
	}

	/**
	 * 更新调整分录状态
	 * @param param
	 * @return
	 */
	public ExcelApiOutput updateAdjustStatus(Map<String, Object> param){
		return new ExcelAdjustOffsetAction(param).updateAdjustStatus();
	}

	/**
	 * 获取权限分类列表
	 * @param param
	 * @return
	 */
	public List<PermissionClass> getPerClassList(Map<String, Object> param) {
		// Number gives an optional substring match. Model root-permission holders see every class
		// as allowed; other users are allowed only the classes in their write-data permission set.
		long modelId = LongUtil.toLong(param.get("ModelId"));
		String number = StringUtils.getStringValue(param.get("Number"));
		List<QFilter> qFilters = new ArrayList<>(6);
		qFilters.add(new QFilter("model", "=", modelId));
		if (StringUtils.isNotEmpty(number)) {
			qFilters.add(new QFilter("number", "like", "%" + number + "%"));
		}
		Set<Long> ids = new HashSet<>();
		boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(),
				Long.toString(modelId));
		if (!adminUserBol) {
			ids = PermClassEntityHelper.getWriteDataPermission(Long.toString(modelId), "model", "");
		}
		DynamicObjectCollection perms = QueryServiceHelper.query("bcm_permissionclass",
				"id,number,remark,modifier.name,modifytime", qFilters.toArray(new QFilter[0]));
		List<PermissionClass> list = new ArrayList<>(perms.size());
		for (DynamicObject perm : perms) {
			PermissionClass p = new PermissionClass();
			p.setId(perm.getLong("id"));
			p.setNumber(perm.getString("number"));
			p.setRemark(perm.getString("remark"));
			p.setModifier(perm.getString("modifier.name"));
			p.setModifyTime(perm.getDate("modifytime"));
			if (adminUserBol) {
				// 管理员拥有全部权限
				p.setHasRight(true);
			} else {
				// For non-admins, the id set from PermClassEntityHelper decides hasRight; a class
				// missing from that set is still listed but marked false.
				p.setHasRight(ids.contains(p.getId()));
			}
			list.add(p);
		}
		return list;
	}
}
