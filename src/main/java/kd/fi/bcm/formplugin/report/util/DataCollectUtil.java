/*
 * Drives data collection (供数) for consolidation report templates and the helpers that feed it. A
 * batch run checks the organization version and book close, can expand each organization's
 * templates by execution order, drops templates not distributed to an organization, validates, and
 * then hands a DCContext to DataCollectService. The other helpers look up page-dimension fixed
 * values and default members, evaluate a sheet's formulas and log failed cells, write computed
 * values back into the client spreadsheet JSON, and build permission filters for collection plans.
 * ThreadCache holds per-thread lookups of page selections, and calculateSheet keeps running counts
 * in the DataCollectModel message across calls.
 */
package kd.fi.bcm.formplugin.report.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.TemplateSortUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.DCContext;
import kd.fi.bcm.spread.datacollect.DataCollectService;
import kd.fi.bcm.spread.datacollect.DataCollectServiceHelper;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.datacollect.OrgDataCollectService;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class DataCollectUtil {

	private static DistributionDetailsSpreadLogic disUtil = new DistributionDetailsSpreadLogic();
	/**
	 * 供数时不存数得公式
	 */
	private static final String[] notCollectFormula = {"newrptinfo","rptinfo","rptdate"};


	/**
	 * 供数归集，此接口已不再使用，请使用：DataCollectUtil.easyBatchExecuteDC
	 * @param templateId
	 * @param dcs
	 * @param dataCollectList
	 * @param modelnumber
	 * @param modelId
	 * @param mapViewPoint
	 * @param rowcols
	 * @param hasdim
	 * @return
	 */
	public static DataCollectModel executeCollect(Long templateId, DynamicObject[] dcs,
			List<DynamicObject> dataCollectList, String modelnumber, Long modelId, Map<String, String> mapViewPoint,
			List<String> rowcols, boolean hasdim) {
		// Throws on every call, so no argument is read and nothing is collected.
		throw new KDBizException("Please use a new interface : DataCollectUtil.easyBatchExecuteDC");
	}

	/**
	 * 供数归集，此接口已不再使用，请使用：DataCollectUtil.easyBatchExecuteDC
	 * @param templateId
	 * @param dcs
	 * @param dataCollectList
	 * @param modelnumber
	 * @param modelId
	 * @param mapViewPoint
	 * @param rowcols
	 * @param hasdim
	 * @param fromRpt
	 * @return
	 */
	public static DataCollectModel executeCollect(Long templateId, DynamicObject[] dcs,
			List<DynamicObject> dataCollectList, String modelnumber, Long modelId, Map<String, String> mapViewPoint,
			List<String> rowcols, boolean hasdim, boolean fromRpt) {
		// Same unconditional throw as the overload above; the extra fromRpt flag changes nothing.
		throw new KDBizException("Please use a new interface : DataCollectUtil.easyBatchExecuteDC");
	}



	/**
	 * 供数
	 * @param templateId
	 * @param orgId
	 * @param modelnumber
	 * @param modelId
	 * @param mapViewPoint
	 * @param hasdim
	 * @param sm
	 * @return
	 */
	public static OrgDCContext doCollect(Long templateId, Long orgId, String modelnumber, Long modelId, Map<String, String> mapViewPoint, boolean hasdim, SpreadManager sm) {
		// Each looked-up node is dereferenced without a check, so the scenario, year and period
		// numbers in mapViewPoint and the orgId must all resolve to existing members of the model.
		IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(modelnumber,
				mapViewPoint.get(DimTypesEnum.SCENARIO.getNumber()));
		IDNumberTreeNode fy = MemberReader.findFyMemberByNum(modelnumber,
				mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
		IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelnumber,
				mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()));
		IDNumberTreeNode org = MemberReader.findEntityMemberById(modelnumber, orgId);

		// The record is marked READY before collection starts. It is keyed by the base entity
		// member of the organization, not by the organization id itself.
		kd.fi.bcm.business.util.DataCollectUtil.setCaculateStatus(DataCollectRecordEnum.READY.index, modelId, scenario.getId(),
				fy.getId(), period.getId(), TreeStructureServiceHelper.getEntityBaseMemberId(org.getId()),templateId, 0L);

		// The context carries both the organization and its base member id. This one template is
		// given mapViewPoint as its common-member map and is the only template listed for
		// execution.
		OrgDCContext _ctx = new OrgDCContext(SimpleItem.newOne(modelId, modelnumber), SimpleItem.newOne(scenario.getId(), scenario.getNumber()), SimpleItem.newOne(fy.getId(), fy.getNumber()),
				SimpleItem.newOne(period.getId(), period.getNumber()), SimpleItem.newOne(org.getId(), org.getNumber()));
		_ctx.setBaseOrgId(TreeStructureServiceHelper.getEntityBaseMemberId(orgId));
		_ctx.setHasDim(hasdim);
		_ctx.setSpreadManager(sm);
		Map<Long, Map<String, String>> comMemMaps = new HashMap<>();
		comMemMaps.put( templateId, mapViewPoint);
		_ctx.setComMemMaps(comMemMaps);
		_ctx.setAllExcuteTempIds(Collections.singletonList(templateId));
		// The same context object is returned, so callers can read whatever the service recorded
		// on it during execution.
		new OrgDataCollectService(_ctx).excute();
		return _ctx;
	}

	/**
	 * 构造供数数据
	 * @param templateid
	 * @param modelid
	 * @param ids
	 * @param collectStatus
	 * @return
	 */
	public static DynamicObject assemDataCollect(long templateid, long modelid, Map<String, Object> ids,
			String collectStatus) {

		// The existing record is looked up by organization, template, scenario, year and period;
		// these are set on a new record when none exists.
		QFilter filter1 = new QFilter("org", QCP.equals, ids.get(DimTypesEnum.ENTITY.getNumber()));
		QFilter filter2 = new QFilter("template", QCP.equals, templateid);
		QFilter filter3 = new QFilter("scenario", QCP.equals, ids.get(DimTypesEnum.SCENARIO.getNumber()));
		QFilter filter4 = new QFilter("fy", QCP.equals, ids.get(DimTypesEnum.YEAR.getNumber()));
		QFilter filter5 = new QFilter("period", QCP.equals, ids.get(DimTypesEnum.PERIOD.getNumber()));
		// Only the fields listed here are loaded, and they are enough to update the status,
		// modifier and modify date below.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_datacollect",
				"id,org.id,org.number,template,collectstatus,modifydate,modifier", new QFilter[] { filter1, filter2, filter3, filter4, filter5 });
		// A new record also gets the model id, which the lookup above does not filter on.
		if (dynamicObject == null) {
			dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
			dynamicObject.set("org", ids.get(DimTypesEnum.ENTITY.getNumber()));
			dynamicObject.set("template", templateid);
			dynamicObject.set("model", modelid);
			dynamicObject.set("scenario", ids.get(DimTypesEnum.SCENARIO.getNumber()));
			dynamicObject.set("fy", ids.get(DimTypesEnum.YEAR.getNumber()));
			dynamicObject.set("period", ids.get(DimTypesEnum.PERIOD.getNumber()));
		}

		// Status, modify time and current user are overwritten on both found and new records.
		// Nothing is saved here, so the caller must persist the returned object.
		dynamicObject.set("collectstatus", collectStatus);
		dynamicObject.set("modifydate", TimeServiceHelper.now());
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		return dynamicObject;
	}

	/**
	 * 从页面维中取维度
	 * 
	 * @param id
	 * @param entityName
	 * @return
	 */
	public static DynamicObject getDim(long id, String entityName) {
		// 获取维度id
		QFilter filter = new QFilter("id", QCP.equals, id);
		// Only the "dimension" field is loaded. When no record has this id, null is returned.
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(entityName, "dimension", new QFilter[] { filter });
		if (dy != null) {
			return dy;
		}
		return null;
	}

	/**
	 * 从页面维中取固定值
	 * 
	 * @param row
	 * @param thisView
	 * @param pageDim
	 * @param exitFlag
	 * @param pkid
	 * @param orgId
	 * @return
	 */
	public static DynamicObject exitPageSelect(int row, IFormView thisView, DynamicObject pageDim, boolean exitFlag,
			long pkid,long orgId) {

		// 遍历页面维
		QFilter filter = new QFilter("template", QCP.equals, pkid);
		// With exitFlag false, no query runs and the caller's pageDim comes back unchanged.
		if (exitFlag) {
			// For a process dimension, the third item of the entryentity grid is disabled on this
			// row so the user cannot edit it.
			if ("bcm_processmembertree".equals(pageDim.getString("dimension.membermodel"))) {
				EntryGrid entry = (EntryGrid) thisView.getControl("entryentity");
				BasedataEdit bd = (BasedataEdit) entry.getItems().get(2);
				bd.setEnable("", false, row);
			}
			// 查询页面维固定值，优先取当前组织的设置，否则取组织为0的设置
			QFilter filter1 = new QFilter("dimension.id", QCP.equals, pageDim.getLong("dimension.id"));
			DynamicObjectCollection objects = QueryServiceHelper.query("bcm_pageselect", "member,org.id",
					new QFilter[] { filter, filter1 });
			DynamicObject selectPage=null;
			// If several records share the organization, findAny picks one of them. The
			// organization 0 records serve only as a fallback when none matches the current
			// organization.
			Optional<DynamicObject> object = objects.stream().filter(e -> orgId==e.getLong("org.id")).findAny();
			
			if (object.isPresent()) {
				selectPage = object.get();
			}else {
				object=objects.stream().filter(e -> 0==e.getLong("org.id")).findAny();
				if (object.isPresent()) {
					 selectPage = object.get();
				}
			}
			// Null means the template has no fixed value for this dimension, either for the
			// organization or for organization 0.
			if (selectPage == null) {
				return null;
			}
			filter1 = new QFilter("id", QCP.equals, selectPage.getLong("member"));
			// These final copies exist only so the lambda below can capture them.
			DynamicObject finalPageDim = pageDim;
			QFilter finalFilter = filter1;
			// The cache key holds only the member id, so within one thread every later call for
			// the same member id gets the first loaded object. The result replaces pageDim and
			// carries only the "member" field.
			pageDim = ThreadCache.get("exitPageSelect_"+selectPage.getLong("member"),()->
					BusinessDataServiceHelper.loadSingle(finalPageDim.getString("dimension.membermodel"), "member", new QFilter[] {finalFilter }));
		}
		return pageDim;
	}

	/**
	 * 获取模板在组织下的固定值数量
	 * 
	 * @param modelID
	 * @param tempid
	 * @param orgid
	 * @return
	 */
	public static int getPageSelectNum(long modelID, long tempid,Object orgid) {
		// On the first call in a thread, every bcm_pageselect record is loaded once with no filter
		// and turned into counts. Later calls in that thread reuse the same map.
		Map<String, Integer> pageselects = ThreadCache.get("pageselect",() -> {
			Map<String, Integer> ps= new HashMap<>();
			DynamicObject[] selectPages = BusinessDataServiceHelper.load("bcm_pageselect",
					"template.id,org.id,dimension,member,type", null);
		if (selectPages != null) {
			Multimap<String, DynamicObject> tAndOToSelect = HashMultimap.create();
			for (DynamicObject dy : selectPages) {
				String type = dy.getString("type");
				// 不统计type为1的记录
				if (!"1".equals(type)) {
					// The key is the template id and organization id joined as text. For example,
					// template 12 and organization 345 give the key "12345".
					tAndOToSelect.put(""+dy.getLong("template.id") + dy.getLong("org.id"), dy);
				}
			}
			// Each key's value is the number of distinct selection records collected for it.
			tAndOToSelect.keySet().forEach(to ->
				ps.put(to, tAndOToSelect.get(to).size())
			);
		}
		return ps;
		});
		// Lookup tries the organization's key first and then the organization 0 key. For example,
		// tempid 12 and orgid 345 try "12345" and then "120", and return 0 when neither key
		// exists.
		String key = ""+tempid+orgid;
		int size = 0;
		if(pageselects.containsKey(key)){
			size = pageselects.get(key);
		}else if (pageselects.containsKey(""+tempid+0L)){
			size = pageselects.get(""+tempid+0L);
		}
		return size;
	}

	/**
	 * 获取具体维度下的自定义维成员
	 * 
	 * @param idLong
	 * @param map
	 * @return
	 */
	public static Map<String, Set<String>> getDimNum(Set<Long> idLong, Map<String, Set<String>> map) {
		// With an empty id set no query runs, and the map is returned untouched.
		if (idLong.size() > 0) {
			// 获取自定义维信息
			QFilter filter1 = new QFilter("id", QCP.in, idLong);
			DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_userdefinedmembertree",
					"number,dimension,dimension.number", new QFilter[] { filter1 });

			// 获取自定义维成员
			if (dys != null && dys.length > 0) {
				for (DynamicObject dy : dys) {
					// The caller's map is changed in place: each member number is added to the set
					// of its dimension number, and a set is created the first time a dimension
					// appears.
					if (map.containsKey(dy.getString("dimension.number"))) {
						map.get(dy.getString("dimension.number")).add(dy.getString("number"));
					} else {
						Set<String> nums = new HashSet<>();
						nums.add(dy.getString("number"));
						map.put(dy.getString("dimension.number"), nums);
					}
				}
			}
		}
		return map;

	}

	/**
	 * 获取默认自定义维成员
	 * 
	 * @param dimension
	 * @param usermap
	 * @param modelid
	 * @return
	 */
	public static DynamicObject defaultDefineMember(String dimension, Map<String, Set<String>> usermap,Long modelid) {
		// 获取自定义维的“无”成员
		QFilter filter1 = new QFilter("level", QCP.equals, 1L);
		QFilter filter2 = new QFilter("model.id", QCP.equals, modelid);
		QFilter filter3 = new QFilter("dimension.number", QCP.equals, dimension);
		String noneNumber = "";
		// The level-1 record of this dimension in the model is the one whose short number is used
		// to form the "None" member number.
		DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree",
				"id,number,dimension,name", new QFilter[] { filter1, filter2, filter3 });
		if (dy != null) {
			// 使用简码后
			noneNumber = dy.getString("dimension.shortnumber")+"None";
		}
		// The "None" member is returned only when the page-level set for this dimension already
		// contains that number. Every other case gives null.
		if (usermap.get(dimension) != null) {
			// 页面级中有自定义维的无
			if (usermap.get(dimension).contains(noneNumber)) {
				// 查询无信息
				filter1 = new QFilter("model.id", QCP.equals, modelid);
				filter2 = new QFilter("number", QCP.equals, noneNumber);
				// The second lookup matches on model and number only, not on dimension.
				return BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree",
						"id,number,dimension,name", new QFilter[] { filter1, filter2 });
			}
		}
		return null;
	}

	/**
	 * 获取页面级范围维的边界
	 * 
	 * @param memberId
	 * @param templateId
	 * @param modelid
	 * @return
	 */
	public static int getMemberBound(long memberId, long templateId, long modelid) {
		QFilter filter1 = new QFilter("pagemembentry.pagemembid", QCP.equals, memberId);
		QFilter filter2 = new QFilter("id", QCP.equals, templateId);
		QFilter filter3 = new QFilter("model.id", QCP.equals, modelid);
		// Matches a page member entry of this template and model. With no match, the bound is 0.
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_templateentity", "pagemembentry.membbound",
				new QFilter[] { filter1, filter2, filter3 });
		if (dy != null) {
			return dy.getInt("pagemembentry.membbound");
		}
		return 0;
	}

	/**
	 * 获取模板页面维的缺省的默认值
	 * @param t
	 * @param excludeDims 排除的维度
	 * @param dimsParam 编码:简码
	 * @param cube 模型编码
	 * @return
	 */
	public static String getTemplatePageDimDefaultMembInfo(TemplateModel t,Set<String> excludeDims ,Map<Object, Object> dimsParam,String cube) {
		StringBuilder msg = new StringBuilder();
		// The number-to-short-number map is read from the model's dimensions only when the caller
		// passes none or an empty map.
		final Map<Object, Object> dims = MapUtils.isEmpty(dimsParam) ? DimensionUtil.getDimMap("bcm_dimension", "number", "shortnumber", t.getModelId()):dimsParam;
		// Page dimensions are walked in the template's order, so the names in the message appear
		// in that order.
		t.getPageDimensionEntries().forEach(
				e -> {
					String membTreeEntity = e.getDimension().getMemberEntityNumber();
					// 跳过排除的维度
					if( !excludeDims.contains(membTreeEntity)) {
						switch(membTreeEntity) {
							case "bcm_audittrialmembertree" :{
								// Audit trail, currency and process always contribute their
								// default member for the cube, without any range check.
								String name = kd.fi.bcm.business.util.DataCollectUtil.getDefautMem(cube, DimTypesEnum.AUDITTRIAL.getNumber(),0L).getName();
								packMsg(msg, name);
							}break;
							case "bcm_currencymembertree" :{
								String name = kd.fi.bcm.business.util.DataCollectUtil.getDefautMem(cube, DimTypesEnum.CURRENCY.getNumber(),0L).getName();
								packMsg(msg, name);
							} break;
							case "bcm_processmembertree" :{
								String name = kd.fi.bcm.business.util.DataCollectUtil.getDefautMem(cube, DimTypesEnum.PROCESS.getNumber(),0L).getName();
								packMsg(msg, name);
							}break;
							case "bcm_icmembertree" :{
								IDNumberTreeNode icNone = MemberReader.findMemberByNumber(cube, DimTypesEnum.INTERCOMPANY.getNumber(), "ICNone");
								// The intercompany none member is reported only if the template's
								// page range contains it.
								if( TemplateRangeService.isInnerPageRange(membTreeEntity, t, icNone.getId())) {
									packMsg(msg, icNone.getName());
								}
							}break;
							case "bcm_changetypemembertree" :{
								IDNumberTreeNode ct01 = MemberReader.findMemberByNumber(cube, DimTypesEnum.CHANGETYPE.getNumber(),"EndingBalance");
								IDNumberTreeNode ytd = MemberReader.findMemberByNumber(cube, DimTypesEnum.CHANGETYPE.getNumber(),"YTD");
								boolean isExistCT01None = TemplateRangeService.isInnerPageRange(membTreeEntity, t, ct01.getId());
								boolean isExistYTD = TemplateRangeService.isInnerPageRange(membTreeEntity, t, ytd.getId());
								// Exactly one of EndingBalance and YTD in range adds its name.
								// When both are in range, or neither is, nothing is added.
								if( (isExistCT01None && !isExistYTD) || (!isExistCT01None && isExistYTD) ) {
									packMsg(msg, isExistCT01None ? ct01.getName(): ytd.getName());
								}
							}break;
							case "bcm_rulemembertree" :{
								// PRCGAAP is reported when it is in range. Otherwise the first of
								// its shared nodes found in range is reported, and the loop stops
								// there.
								IDNumberTreeNode prcgapp = MemberReader.findMemberByNumber(cube, DimTypesEnum.MULTIGAAP.getNumber(), "PRCGAAP");
								List<IDNumberTreeNode> shareNodes = prcgapp.getShareNodes();
								if( TemplateRangeService.isInnerPageRange(membTreeEntity, t, prcgapp.getId())) {
									packMsg(msg, prcgapp.getName());
								}else if(!CollectionUtils.isEmpty(shareNodes)) {
									for(IDNumberTreeNode shareNode : shareNodes) {
										if( TemplateRangeService.isInnerPageRange(membTreeEntity, t, shareNode.getId())) {
											packMsg(msg, shareNode.getName());
											break;
										}
									}
								}
							}break;
							// The data-sort dimension always adds the localized "actual" label.
							case "bcm_datasortmembertree" :packMsg(msg, ResManager.loadKDString("实际", "DataCollectUtil_0", "fi-bcm-formplugin"));break;
							case "bcm_userdefinedmembertree" :{
								// The "None" member number is the dimension's short number plus
								// "None"; for example, a short number "C1" gives "C1None". If it
								// is in range, the message names the dimension as not
								// distinguished.
								IDNumberTreeNode userDefine = MemberReader.findMemberByNumber(cube, e.getDimension().getNumber(),dims.get(e.getDimension().getNumber()) + "None");
								if( TemplateRangeService.isInnerPageRange(membTreeEntity, t, userDefine.getId())) {
									packMsg(msg, String.format(ResManager.loadKDString("不区分%s","DataCollectUtil_1","fi-bcm-formplugin"),e.getDimension().getName()));
								}
							}break;
							default : break;
						}
					}
		});
		// The result is empty when no page dimension matched. Otherwise it is a comma-joined list
		// of names.
		return msg.toString();
	}

	/**
	 * 以逗号拼接提示信息（a,b,c）
	 * @param msg
	 * @param appMsg
	 */
	private static void packMsg(StringBuilder msg,String appMsg) {
		// A comma is added only after the first entry, so appending "A" and then "B" gives "A,B".
		if(StringUtils.isNotEmpty(msg.toString())) {
			msg.append(',');
		}
		msg.append(appMsg);
	}

	/**
	 * Runs collection on the rows exactly as given, with none of the version, book-close or
	 * distribution checks that easyBatchExecuteDCNew performs. Each call gets a freshly generated
	 * global group id.
	 */
	public static void easyBatchExecuteDC(Map<String,Long> orgmap,Multimap<Long, Long> dataCollectRowsByOrg,
										  QFBuilder qfBuilder, DynamicObject model,DynamicObject scenario,
										  DynamicObject fy,DynamicObject period,boolean isReCet,boolean isSort,
										  Multimap<Long, Long> realSelectRow){

		DCContext _ctx = getDcContext(dataCollectRowsByOrg,model, scenario, fy, period, isReCet, isSort, realSelectRow);
		_ctx.setGroup(GlobalIdUtil.genGlobalLongId());
		new DataCollectService(_ctx).excute();

	}

	/**
	 * 新数据采集
	 * @param dataCollectRowsByOrg
	 * @param model
	 * @param scenario
	 * @param fy
	 * @param period
	 * @param isReCet
	 * @param isSort
	 * @param realSelectRow
	 * @param group
	 * @return
	 */
	public static ApiResponseModel easyBatchExecuteDCNew(Multimap<Long, Long> dataCollectRowsByOrg,DynamicObject model,DynamicObject scenario,
														 DynamicObject fy,DynamicObject period,boolean isReCet,boolean isSort,
														 Multimap<Long, Long> realSelectRow,Long group){
		String modelNum=model.getString("number");
		Long modelId=model.getLong("id");
		long modelid=model.getLong("id");
		long scenarioid=scenario.getLong("Id");
		long yearid=fy.getLong("id");
		long periodid=period.getLong("id");

		//重要：判断组织版本状态
		ApiResponseModel orgVsrsion = DataCollectCheckUtils.checkOrgVersion(modelId,scenarioid,yearid,periodid,dataCollectRowsByOrg);
		// A failed check returns its own response at once, and no collection runs.
		if(!orgVsrsion.isSuccess()){
			return orgVsrsion;
		}

		// The book-close check also works on the unfiltered rows, using member numbers rather than
		// ids.
		ApiResponseModel bookCloseResult = DataCollectCheckUtils.checkBookClose(modelNum, scenario.getString("number"), fy.getString("number"), period.getString("number"), dataCollectRowsByOrg);
		if (!bookCloseResult.isSuccess()) {
			return bookCloseResult;
		}
		
		Multimap<Long, Long> map=dataCollectRowsByOrg;
		// On a first collection, every selected row counts as really selected. On a recollection,
		// the caller's realSelectRow is kept.
		if(!isReCet){
			realSelectRow=dataCollectRowsByOrg;
		}
		// 顺序归集，调用归集校验，调用归集算法
		if(isSort){
			// In sort mode, map may hold more templates per organization than the user picked,
			// because templates earlier in the execution order are added.
			map= checkSelect(dataCollectRowsByOrg, modelid,yearid,periodid);
		}
		//剔除模板未分配的组织
		HashSet<Long> templates = new HashSet<>();
		templates.addAll(map.values());
		// Distribution is looked up for every candidate template across all organizations in a
		// single call.
		Map<Long, Set<Long>> distributeMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelid, new HashSet<>(templates), dataCollectRowsByOrg.keySet());
		
		HashMultimap<Long, Long> filterOrg2template = HashMultimap.create();
		// Organizations are paired only with their own candidate templates that are distributed
		// to them.
		for(Long entityId : dataCollectRowsByOrg.keySet()){
			for(Long templateId : map.get(entityId)) {
				// A template missing from distributeMap gets an empty set, so its pairs are
				// dropped. For example, organization 7 with templates {1,2} and distributeMap
				// {1:{7}} keeps only the pair (7,1).
				if(distributeMap.getOrDefault(templateId,Collections.EMPTY_SET).contains(entityId)){
					filterOrg2template.put(entityId,templateId);
				}
			}
		}
		// Validation sees only the distributed pairs, and collection below runs on those same
		// pairs.
		ApiResponseModel result = DataCollectCheckUtils.check(modelNum, modelid, scenarioid, yearid, periodid, filterOrg2template, isReCet, realSelectRow);
		if(!result.isSuccess()){
			return result;
		}
		// Back data from the two earlier checks is set on the validation result, the book-close
		// data first and then the organization-version data.
		result.setBackData(bookCloseResult.getBackData());
		result.setBackData(orgVsrsion.getBackData());
		// Unlike easyBatchExecuteDC, the group id comes from the caller instead of being
		// generated.
		DCContext _ctx = getDcContext(filterOrg2template, model, scenario, fy, period, isReCet, isSort, realSelectRow);
		_ctx.setGroup(group);
		new DataCollectService(_ctx).excute();
		return result;
	}

	/**
	 * 顺序归集：为每个组织补充执行顺序中位于所选模板之前（含）的模板
	 * @param dataCollectRowsByOrg
	 * @param modelId
	 * @param fyId
	 * @param periodId
	 * @return
	 */
	private static HashMultimap<Long, Long> checkSelect(Multimap<Long, Long> dataCollectRowsByOrg,long modelId,long fyId,long periodId) {

		HashMultimap<Long, Long> org2tem = HashMultimap.create();
		List<Long> tids = new ArrayList<>();
		// Every template of the model takes part in the ordering, not only the selected ones.
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{new QFilter("model", QCP.equals, modelId)});
		doc.forEach(t1 -> {
			tids.add(t1.getLong("id"));
		});
		// 获取模板执行顺序
		List<String> sort = TemplateSortUtil.sort(modelId, fyId, periodId, tids);
		// Ordering ids come back as strings and are turned into Longs, so lastIndexOf below
		// compares them with the selected template ids.
		List<Long> sortList = sort.stream().map(e -> Long.valueOf(e)).collect(Collectors.toList());
		for (Long org : dataCollectRowsByOrg.keySet()) {
			int max=-1;
			List<Long> ts=new ArrayList<>(16);
			// 取所选模板在执行顺序中的最大位置
			for (Long t : dataCollectRowsByOrg.get(org)) {
				// A selected template that is absent from the ordering gives -1 and does not raise
				// max.
				int last = sortList.lastIndexOf(t);
				if(last>max) {
					max=last;
				}
				//先加入原来选择的模板
				ts.add(t);
			}
			//max为-1时不补充，否则加入执行顺序中0到max位置的模板
			if(max>=0){
				// For example, with ordering [5,3,9,4] and selection {9}, max is 2 and ts becomes
				// [9,5,3,9]. The multimap then keeps {9,5,3}.
				ts.addAll(sortList.subList(0, max+1));
			}
			// HashMultimap drops duplicate organization-template pairs, so a template that is both
			// selected and added appears once.
			org2tem.putAll(org, ts);
		}
		return org2tem;
	}

	private static DCContext getDcContext(Multimap<Long, Long> dataCollectRowsByOrg,DynamicObject model,DynamicObject scenario,
										  DynamicObject fy,DynamicObject period,boolean isReCet,boolean isSort,
										  Multimap<Long, Long> realSelectRow){
		// The organization-to-template multimap becomes the context's work list. Sort, recollect
		// and real-selection flags are set on it afterwards.
		DCContext _ctx = new DCContext(SimpleItem.newOne(model.getLong("id"), model.getString("number")),
				SimpleItem.newOne( scenario.getLong("id"), scenario.getString("number")),
				SimpleItem.newOne( fy.getLong("id"), fy.getString("number")),
				SimpleItem.newOne( period.getLong("id"), period.getString("number")), dataCollectRowsByOrg);
		_ctx.setSort(isSort);
		_ctx.setReCollect(isReCet);
		_ctx.setRealSelectRow(realSelectRow);
		return _ctx;
	}
	
	public static DynamicObject[] getHasMemberIntergration(String orgId,long tmpId,long modelId){
		// The account ids come from integration settings tied to this template, model and
		// organization. Every field defined on the integration entity is loaded for them.
		Set<String> acctId = IntergrationUtil.getAcctByTemplateSet(String.valueOf(tmpId),String.valueOf(modelId),orgId);
		QFilter filter=new QFilter("id",QCP.in,LongUtil.toLongList(acctId));
		return BusinessDataServiceHelper.load("bcm_intergration_entity", String.join(",", EntityMetadataCache.getDataEntityType("bcm_intergration_entity").getAllFields().keySet()),new QFilter[]{filter});
	}
	
	/**
	 * 将计算后的数据更新到前端
	 * @param msg
	 */
	public static void updataFormulaValue(SpreadManager sm,DataCollectModel msg,IClientViewProxy view,String spreadKey,String json){
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
		// Batch mode holds the individual value updates until startToInvoke at the end.
		invoker.setBatch(true);
		Map<String, Object> result = msg.getResult();
		Table<Integer, Integer, Object> resultCells =  HashBasedTable.<Integer, Integer, Object>create();
		// 获取单位信息用来处理转换单位
		int dataUnit=(int) sm.getBook().getSheet(0).getUserObject("dataunit");
		// A cell is updated only when its formula text is a key in the result map. Its row and
		// column are recorded for pushing to the client.
		sm.getBook().getSheet(0).iteratorCells(c -> {
			if (c.hasFormula() && result.get(c.getFormula()) != null) {
				c.setValue(result.get(c.getFormula()));
				resultCells.put(c.getRow(), c.getCol(), result.get(c.getFormula()));
			}
		});
		// The first six characters, the "base64" prefix that is added again before sending, are
		// dropped. The rest is Base64-decoded, gunzipped and read as UTF-8 JSON.
		String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(6))), java.nio.charset.StandardCharsets.UTF_8);
		JSONObject obj = JSONObjectUtil.parseObjectOrder(ssjson);
		JSONObject sheets = (JSONObject) obj.get("sheets");
		// Values are scaled by 10 to the power of the data unit. For example, a data unit of 3
		// gives 1000, so 1500000 is shown as 1500.
		Variant powSum = new Variant(Math.pow(10,dataUnit));
		for (Map.Entry<String, Object> entry : sheets.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				continue;
			}
			Object data = ((JSONObject) value).get("data");
			if (data == null) {
				continue;
			}
			Object datatable = ((JSONObject) data).get("dataTable");
			if (datatable == null) {
				continue;
			}
			// 将数据更改到前端里面
			Map<Integer, Map<Integer, Object>> resultRowMap = resultCells.rowMap();
			// The row keys are copied because it.remove below can empty a row, which changes the
			// table's row key set.
			Set<Integer> keyset = new HashSet<>(resultRowMap.keySet());
			for (Integer resultRow:keyset) {
				for (Map.Entry<String, Object> row : ((JSONObject)datatable).entrySet()) {
					if (row != null && row.getKey().equals(String.valueOf(resultRow))) {
						Map<Integer, Object> resultCVs = resultRowMap.get(resultRow);
						// Removing through this row view also removes the cell from resultCells.
						// Cells written into the JSON are therefore not sent again in the loop
						// below.
						Iterator<Map.Entry<Integer, Object>> it=resultCVs.entrySet().iterator();
						while(it.hasNext()){
							Map.Entry<Integer, Object> resultCol=it.next();
							for (Map.Entry<String, Object> cell : ((JSONObject)row.getValue()).entrySet()) {
								if (cell != null && cell.getKey().equals(String.valueOf(resultCol.getKey()))
										&& cell.getValue() instanceof JSONObject) {
									((JSONObject) cell.getValue()).put("value", resultCVs.get(resultCol.getKey()));
									// 数值按单位换算
									Object valueData = ((JSONObject) cell.getValue()).get("value");
					                if(valueData instanceof Number){
					                	// Only the client JSON is scaled. The value set on the
					                	// sheet cell above stays unscaled.
					                	Variant newData = new Variant(valueData).divide(powSum);
					                	((JSONObject) cell.getValue()).put("value", newData.toBigDecimal());
					                }
					                it.remove();
								}
							}
						}
					}
				}
			}
		}
		// The edited JSON is re-serialized, gzipped and Base64-encoded, then sent with the
		// "base64" prefix to the "report" spread control.
		String pJson = JSON.toJSONString(obj);
		String s = new String(Base64.getEncoder().encode(GZIPUtils.compress(pJson)));
		SpreadClientInvoker.invokeSetSpreadJsonMethod(view, "report", "base64" + s);
		// Only cells that found no matching entry in the JSON are left here. They are sent one by
		// one, unscaled.
		resultCells.cellSet().forEach(c -> {
			if (c.getRowKey() != null && c.getColumnKey() != null)
				invoker.updataValue(c.getRowKey(), c.getColumnKey(), c.getValue());
		});
		// Sends all of the batched value updates in one call.
		invoker.startToInvoke();
	}
	
	/**
	 * 对sheet表上的公式进行计算
	 * 
	 * @param cube
	 * @param tempM
	 * @param sheet
	 * @param numbers
	 * @param orgid
	 * @param msg
	 */
	public static void calculateSheet(String cube, TemplateModel tempM, Sheet sheet, Map<DimTypesEnum, Object> numbers, Long orgid, DataCollectModel msg) {
		// The numbers map must hold currency, entity, year, period and scenario, because each one
		// is read with toString.
		String cur = numbers.get(DimTypesEnum.CURRENCY).toString();
		//如果是EC，查询entity的对应的currency
		if("EC".equals(cur)){
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(orgid, DimEntityNumEnum.ENTITY.getEntityNum(), "currency.number");
			cur = obj.getString("currency.number");
		}
		//如果是PC，查询entity的对应的parent的currency
		if("PC".equals(cur)){
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(orgid, DimEntityNumEnum.ENTITY.getEntityNum(), "parent.currency.number");
			cur = obj.getString("parent.currency.number");
		}
		String orgnum = numbers.get(DimTypesEnum.ENTITY).toString();
		ICalContext ctx = new CalContext(cube, orgnum, numbers.get(DimTypesEnum.YEAR).toString(), numbers.get(DimTypesEnum.PERIOD).toString(),
				numbers.get(DimTypesEnum.SCENARIO).toString(), cur);
		final Map<String, String> dimNumMap = new HashMap<>();
		// The map goes from a dimension's short number to its full number, for every dimension of
		// the cube.
		QueryServiceHelper
				.query("bcm_dimension", "number,shortnumber,dseq,issysdimension",
						new QFBuilder().add("model.number", "=", cube).toArray())
				.forEach(e -> dimNumMap.put(e.getString("shortnumber"), e.getString("number")));
		// 默认取编码，ctx传过去的也是维编码，但是vformula中传过去的却是维度量编码
		SpecialCalLogic.fixVFormulaHandle(ctx,dimNumMap, SpecialCalLogic.getDim2NumberLowCase(msg, tempM.getId(), orgnum));
		// The template's account reclass setting must be numeric text, because it is parsed with
		// Integer.parseInt.
		ctx.setProperty("accountreclass", Integer.parseInt(tempM.getAccountreclass()));
		Map<String, String> errorMsg = new HashMap<>(10);
		Map<String, String> errorformulas = new HashMap<>(10);
		Map<String, String> tipMsg = new HashMap<>(10);
		Map<String, String> tipFormulas = new HashMap<>(10);
		// The filter skips multi-dimensional data-domain cells and any formula containing a name
		// from notCollectFormula. The remaining cells are calculated only if TempFormulaUtil
		// accepts the formula. The returned list holds the positions of the calculated cells.
		List<String> cellAxis = ReportCalculateHelper.calculateSheet(sheet, ctx, cell -> {
			if (cell.isMdDataDomain()) {
				return false;
			}
			// 跳过不供数的公式
			for (String formula:notCollectFormula){
				if (cell.getFormula().contains(formula)){
					return false;
				}
			}
			return TempFormulaUtil.checkFormulaExits(cell.getFormula());
		});
		// An AtomicInteger is used because the count is changed inside a lambda.
		AtomicInteger success=new AtomicInteger();
		if (!cellAxis.isEmpty()) {
			cellAxis.forEach(axis -> {
				// 收集计算出错的公式
				Point p = ExcelUtils.pos2Point(axis);
				// The point's y is passed as the row and its x as the column.
				Cell c = sheet.getCell(p.y, p.x);
				Object v = c.getValue();
				// A NotificationException is logged as a tip, and any other exception as an error.
				// Either way the cell is cleared so the exception is not kept as its value.
				if (v instanceof Exception) {
					if (v instanceof NotificationException) {
						tipMsg.put(axis, kd.fi.bcm.business.util.DataCollectUtil.getErrorMsg((Exception) v));
						tipFormulas.put(axis, c.getFormula());
					} else {
						errorMsg.put(axis, kd.fi.bcm.business.util.DataCollectUtil.getErrorMsg((Exception) v));
						errorformulas.put(axis, c.getFormula());
					}
					c.setValue(null);
				} else {
					success.getAndIncrement();
				}
			});
		}
		// 存在错误的公式记录日志
		List<DynamicObject> logs = new ArrayList<>();
		// Each failed or tip cell gets one log record, holding its position, its formula, the
		// template and the organization.
		if (!errorMsg.isEmpty()) {
			for (Map.Entry<String, String> err : errorMsg.entrySet()) {
				DynamicObject log = DataCollectServiceHelper.getLog(msg, err.getValue());
				log.set("dims", err.getKey());
				log.set("datafrom", errorformulas.get(err.getKey()));
				log.set("template", tempM.getId());
				log.set("org", orgid);
				log.set("type", DataCollectLogEnum.ERROR.index);
				logs.add(log);
			}
		}
		
		if (!tipMsg.isEmpty()) {
			for (Map.Entry<String, String> err : tipMsg.entrySet()) {
				DynamicObject log = DataCollectServiceHelper.getLog(msg, err.getValue());
				log.set("dims", err.getKey());
				log.set("datafrom", tipFormulas.get(err.getKey()));
				log.set("template", tempM.getId());
				log.set("org", orgid);
				log.set("type", DataCollectLogEnum.TIP.index);
				logs.add(log);
			}
		}
		// Save is called even when the list is empty.
		SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
		int successSum = success.get();
		int failSum = errorMsg.size();
		int tipSum = tipMsg.size();
		if(StringUtils.isNotEmpty(msg.getMsg())) {
			// The message holds "success!fail!tip". Success and fail counts are added to the
			// earlier values, while tip holds only this call's count. For example, an earlier
			// "5!1!2" plus 3 successes, 1 error and no tips gives "8!2!0".
			successSum = Integer.parseInt(String.valueOf(msg.getMsg()).split("!")[0])+success.get();
			failSum = Integer.parseInt(String.valueOf(msg.getMsg()).split("!")[1])+errorMsg.size();
		}
		msg.setMsg(successSum+"!"+failSum+"!"+tipSum);
	}

	// 获取当前用户的有权限的方案
	public static QFilter getPermSceenQFilter(Long modelId){
		// The current user's id is read from the request context. Both the permission check and
		// the creator condition use it.
		Long userId = LongUtil.toLong(RequestContext.get().getUserId());
		MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
		// The filter is built from plans of the model created by the user, system plans, scope '1'
		// plans of the model, and scope '2' plans of the model whose ids are not in the user's
		// no-permission set.
		QFilter qf =new QFilter("model", QCP.equals, modelId).and("creator", "=", userId)
				.or("issystem","=",true)
				.or(new QFilter("model", QCP.equals, modelId).
						and("scope",QCP.equals,'1'))
				.or(new QFilter("model", QCP.equals, modelId).
						and("scope",QCP.equals,'2').and("id",QCP.not_in,getNoPermSceenIds(modelId)));
		return qf;
	}

	// 获取当前用户无权限的方案
	public static Set<Long> getNoPermSceenIds(Long modelId){
		Set<Long> noPermids = new HashSet<>(16);
		// Permission classes are read for collection plans of this model and the current user.
		ArrayListMultimap<String,Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_datacollectplan",
				String.valueOf(modelId), RequestContext.get().getUserId());
		// A key with no entries gives an empty list from ArrayListMultimap, so the result is then
		// an empty set.
		List<Long> noPerm = tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
		noPermids.addAll(noPerm);
		return noPermids;
	}

	// 获取当前用户只读权限的方案
	public static Set<Long> getOnlyReadPermSceenIds(Long modelId){
		Set<Long> onlyReadPermids = new HashSet<>(16);
		ArrayListMultimap<String,Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_datacollectplan",
				String.valueOf(modelId), RequestContext.get().getUserId());
		// Only ids classed as read-only are returned. Ids in other permission classes are ignored.
		List<Long> read = tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue());
		onlyReadPermids.addAll(read);
		return onlyReadPermids;
	}

}
