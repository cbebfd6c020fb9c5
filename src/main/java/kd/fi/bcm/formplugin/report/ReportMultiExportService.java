/*
 * Builds multi-report spreadsheet exports. It expands the chosen organisations, year-period pairs
 * and templates into report keys of the form fyear|period|orgId|templateId, groups those keys into
 * one ReportExportInfo per output file, then renders each key as a sheet: a spreadsheet model is
 * filled with OLAP values, and the values are merged into the sheet JSON passed to the writeJson
 * hook. initService must run before doMultiExport, because it fills srcTmp2RightId and
 * tempReportInfo, which every later step reads. Per-sheet state lives in mutable fields that each
 * sheet overwrites before use, including process, scene, the fileContext flags, tmpDataunit,
 * divisor and hasTopSort. Subclasses supply writeJson and the Excel, INI, XML and zip variants,
 * which here do nothing or return empty results.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.BuildSheetContext;
import kd.fi.bcm.formplugin.report.export.ExportGCExcelCache;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.access.NoPermAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.rptformula.RptFormulaContext;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgECTranSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.report.export.FixRangeAdjustService;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.report.util.ReportAdapter;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.workingpaper.util.WorkPaperQueryHelper;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;
import org.apache.commons.collections.MapUtils;

/**
 * RPT多表导出服务类
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class ReportMultiExportService implements Serializable {    /**
     * Zero until set; getReportQFilter filters by this model id, so an unset value matches model
     * 0.
     */
    long modelId = 0L;

    // Swaps rows and columns of a dataTable (row key → column key → cell becomes column key → row
    // key → cell) when the first float area floats by column, and otherwise returns the input
    // untouched. The swapped result is written back into the same dataTable object, which is also
    // returned, so callers holding that reference see the change. Swapping twice restores the
    // original layout. floatSpreadJson relies on this: it swaps once to work in row terms, then
    // swaps back. Example: {"0":{"3":a}} becomes {"3":{"0":a}}.
    private JSONObject transposeTable(JSONObject dataTable, List<AutoFloatLogicImpl.FloatArea> floatAreas) {
        // Only the first float area decides the orientation. A null or empty list means there is
        // nothing to swap.
        if (floatAreas == null || floatAreas.isEmpty() || !floatAreas.get(0).isCol()) return dataTable;
        JSONObject transPoseTable = new JSONObject(new LinkedHashMap(2000));
        for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
            for (Map.Entry<String, Object> colEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                // Each row's cells are scattered into per-column maps, created on first sight. A
                // LinkedHashMap keeps the order in which the row keys arrive.
                Object o = transPoseTable.get(colEntry.getKey());
                if (o != null) {
                    ((JSONObject) o).put(rowEntry.getKey(), colEntry.getValue());
                } else {
                    JSONObject transPoseRowTable = new JSONObject(new LinkedHashMap(2000));
                    transPoseRowTable.put(rowEntry.getKey(), colEntry.getValue());
                    transPoseTable.put(colEntry.getKey(), transPoseRowTable);
                }
            }
        }

        ArrayList<String> keys = new ArrayList<String>(16);
        keys.addAll(transPoseTable.keySet());
        // Keys are numeric strings, so they are sorted by Integer value. This puts "2" before
        // "10", which a plain string sort would not do. A key that is not a number would throw
        // NumberFormatException.
        keys.sort(Comparator.comparing(Integer::valueOf));
        // The true flag makes this JSONObject keep insertion order, so the numeric order survives
        // into the output.
        JSONObject sortdataTable = new JSONObject(true);
        for (String key : keys) {
            sortdataTable.put(key, transPoseTable.get(key));
        }
        // 将转置表格置为新转置表
        dataTable.clear();
        dataTable.putAll(sortdataTable);
        return dataTable;
    }

    /**
     * json写到流中
     */
    protected void writeJson(JSONObject allSheetObj, OutputStream out, int index) throws IOException {
        //hook method
    }

    // Sets the process field for the sheet about to be built. Consolidation exports (isCsl) always
    // use the process member numbered CSTE; other exports keep the number the current process
    // already has. Each number is looked up once in the model's process tree and stored in the
    // caller's map, so later sheets reuse the loaded member.
    public void initProcessMember(DynamicObject org, Map<String, DynamicObject> map) {
        String number;
        if (isCsl) {
            number = "CSTE";
        } else {
            // getRealProcess reads this.process, so when isCsl is false a process must already be
            // set before the first call.
            number = getRealProcess();
        }
        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter("model", "=", modelId);
            QFilter filter2 = new QFilter("number", "=", number);
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree",
                    new QFilter[]{filter1, filter2});
            map.put(number, memDy);
            process = memDy;
        } else {
            process = dy;
        }
    }

    // 币别
    DynamicObject cyObj_view = null;

	// Turns each selected template's filterdimdata JSON (an array of dimensions, each with a
	// members array) into every combination of one member per dimension. It returns one
	// FilterDomainAnalyier per template whose data is non-empty. Example: dimensions A{a1,a2} and
	// B{b1} give the combinations [a1,b1] and [a2,b1]. The init*Report methods then export one
	// sheet per combination.
	public List<ReportExportInfo.FilterDomainAnalyier> getFilterAnalyier() {
		List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = new ArrayList<>(16);

		for (DynamicObject temp : tempDoc) {

			// Every row shares one entity type, so if the first row has no filterdimdata property,
			// none has. The loop therefore stops instead of checking the remaining rows.
			if (!temp.getDataEntityType().getProperties().containsKey("filterdimdata")) {
				break;
			}
			String filterDimData = temp.getString("filterdimdata");
			if (!StringUtils.isEmpty(filterDimData)) {

				List<List<JSONObject>> result = new LinkedList<>();

				JSONArray dims = (JSONArray) JSONObject.parse(filterDimData);
				if (dims != null) {
					List<List<JSONObject>> dims_Membs = new ArrayList<>(16);
					for (Object dim : dims) {
						JSONObject dimObj = (JSONObject) dim;
						JSONArray membs = dimObj.getJSONArray(("members"));
						// A dimension without a members array is left out of the product, instead
						// of contributing an empty factor that would cancel all combinations.
						if (membs != null) {
							List<JSONObject> membls = membs.toJavaList(JSONObject.class);
							for (JSONObject jsonObject : membls) {
								// Each member gets a "dim" back-reference, so later code can
								// rebuild the filter dimension from the member alone.
								jsonObject.put("dim", dimObj);
							}
							dims_Membs.add(membls);
						}
					}
					// result is filled in place with the combinations, starting from depth 0 and
					// an empty partial list.
					CartesianUtil.descarteObjs(dims_Membs, result, 0, new ArrayList<>(16));

				}
				// The template id and number are both kept, so the report methods can match a
				// template by either one.
				filterAnalyiers.add(new ReportExportInfo.FilterDomainAnalyier(temp.getLong("report_number.id"), temp.getString("report_number.number"), result));
			}
		}
		return filterAnalyiers;
	}
	
	
	// Applies the JQ-export restrictions, and does so only when isJQExport is set. It removes ids
	// in place from sourceOrgs and from ypoOrgIds, which holds the same orgs as strings. An org
	// survives only if all of these hold: it is in the scheme's assigned range, it is a mapped
	// target in bcm_issinglemap, it is not in unExportOrgs, and, when mcStatus is given, its
	// consolidation status matches a chosen flag. The names of storage orgs that fail the first
	// two tests are collected in noEffectiveOrg for reporting.
	public void JQExport(List<Long> sourceOrgs, List<String> ypoOrgIds, List<Long> storageOrgIds) {
		if (isJQExport){
			log.info("JQExport start ids: " + sourceOrgs);
			List<Long> mapOrgIds = new ArrayList<>(16);
			// Collects the target members mapped for scheme isSchemeId. They are compared only
			// after conversion to base-tree ids.
			QueryServiceHelper
				.query("bcm_issinglemap", "targmembid",
						new QFilter[] {new QFilter("schemeid", "=", isSchemeId)})
				.forEach(dyn1 -> mapOrgIds.add(dyn1.getLong("targmembid")));
			//剔除不在范围之内的
			DynamicObjectCollection assignOrgs =
				QueryServiceHelper.query("bcm_isschemeassignentity",
						"entity.id,entity.number,range,applytype",
						new QFilter[] {new QFilter("model", "=", modelId), new QFilter("scheme", "=", isSchemeId)}, "scheme, applytype desc");
			// Assignments arrive ordered by scheme, then by applytype descending. Each
			// assignment's member range is expanded, converted to base ids, then removed when
			// applytype is "0" and added otherwise. Because the rows are applied in order, a later
			// row overrides an earlier one for the same org.
			Set<Long> assignIds = new HashSet<>(10);
			//除了排除不是维度内成员的，还要根据指派的范围来筛选，在范围内会有依次排除
			for (DynamicObject dyn : assignOrgs) {
				String applytype = dyn.getString("applytype");
				new MembRangeItem("bcm_entitymembertree", dyn.getLong("entity.id"), dyn.getString("entity.number"),
			        dyn.getInt("range"), false, modelId).matchItems(item -> {
		            	Long orgId = LongUtil.toLong(item.id);
		    			Set<Long> orgIdSet = new HashSet<>(16);
		    			orgIdSet.add(orgId);
		    			// Range items are converted to base-tree ids, so they compare with
		    			// newMapOrgIds and with the base copy of the storage ids.
		    			orgIdSet = getBaseIdSet(orgIdSet);
		    			if ("0".equals(applytype)){
		    				assignIds.removeAll(orgIdSet);
		    			}
		    			else {
		    				assignIds.addAll(orgIdSet);
		    			}
			        });
			}
			Set<Long> noEffOrgIds = new HashSet<>(10);
			//将组织转换成基础版才能比较
			List<Long> newMapOrgIds = getBaseIdList(mapOrgIds);
			// Works on a base-id copy, so the caller's storageOrgIds list itself stays unchanged.
			List<Long> newIdls = getBaseIdList(storageOrgIds);
			// A storage org is kept only when it is both assigned and mapped. Failures are
			// remembered so their names can be shown to the user.
			Iterator<Long> it = newIdls.iterator();
			while (it.hasNext()){
				Long id = it.next();
				if (!assignIds.contains(id) || !newMapOrgIds.contains(id)){
					it.remove();
					noEffOrgIds.add(id);
				}
			}
			// The query runs only when something failed, and it loads names for the failed base
			// ids.
			if (!noEffOrgIds.isEmpty()){
				DynamicObjectCollection noEffOrgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name",
						new QFilter[] {new QFilter("id", "in", noEffOrgIds)});
				noEffOrgs.forEach(dyn1 -> noEffectiveOrg.add(dyn1.getString("name")));
			}

			// Applies the same two tests to the lists that getTempReportInfo later treats as the
			// exported orgs.
			ypoOrgIds.removeIf(id -> !assignIds.contains(Long.parseLong(id)) || !newMapOrgIds.contains(Long.parseLong(id)));
			sourceOrgs.removeIf(id -> !assignIds.contains(id) || !newMapOrgIds.contains(id));
			log.info("JQExport afterRemoveAssign ids: " + sourceOrgs);
			//剔除不导出的
			if (unExportOrgs != null && !unExportOrgs.isEmpty()){
				// ypoOrgIds holds string ids and is parsed before comparison; sourceOrgs holds
				// Long ids and is compared directly.
				ypoOrgIds.removeIf(id -> unExportOrgs.contains(Long.parseLong(id)));
				sourceOrgs.removeIf(id -> unExportOrgs.contains(id));

			}
			log.info("JQExport afterUnExportOrg ids: " + sourceOrgs);
			// The status check uses only the first year-period pair. Flag "B" keeps orgs whose
			// flow is needed, "C" keeps submitted ones and "D" keeps archived ones. An org that
			// matches none of the chosen flags is removed. Orgs absent from the returned status
			// map are kept.
			if (mcStatus != null && !mcStatus.isEmpty()) {
				// fyPeriodPairs must be non-empty here; it is read without a size check.
				FYPeriodPair pair = fyPeriodPairs.get(0);
				Map<Long, McStatus> orgStatus = McStatus.batchGetMcStatus(modelId, sourceOrgs,
					scene_view.getLong("id"),pair.getFy().getLong("id"),pair.getPeriod().getLong("id"));
				Map<String, String> statusLog = new HashMap<>(16);
				orgStatus.forEach((k, v) -> {
					statusLog.put(String.valueOf(k), v.toString());
					if (mcStatus.contains("B") && v.getFlow().isNeeded())
						return;
					if (mcStatus.contains("C") && v.getFlow().isSubmit())
						return;
					if (mcStatus.contains("D") && v.getArchive().isArchive())
						return;
					// k is a boxed Long, so List.remove(Object) runs and removes by value, not by
					// index.
					sourceOrgs.remove(k);
					ypoOrgIds.remove(String.valueOf(k));
				});
				log.info("JQExport orgStatus: " + JSONObject.toJSONString(statusLog)+":modelId:"+ modelId+":ids:"+ sourceOrgs
				+":scene_view:"+ scene_view.getLong("id")
						+":getFy:"+ pair.getFy().getLong("id")
						+":getPeriod:"+ pair.getPeriod().getLong("id"));
				log.info("JQExport afterMcStatus ids: " + sourceOrgs);
			}
		}
	}

	// Maps each entity id to the id of its base tree node in the model's cube, keeping order and
	// duplicates. An empty input returns an empty list without touching the reader.
	private List<Long> getBaseIdList(List<Long> mapOrgIds) {
		String modelCube = MemberReader.findModelNumberById(getModelId());
		List<Long> newList = new ArrayList<>(10);
		if (mapOrgIds.isEmpty())
			return newList;
		for (Long id : mapOrgIds) {
			newList.add(MemberReader.findEntityMemberById(modelCube, id).getBaseTreeNode().getId());
		}
		return newList;
	}

	// Same mapping as getBaseIdList but into a set. It skips any id whose reader node has id -1,
	// so those ids drop out silently.
	private Set<Long> getBaseIdSet(Set<Long> selectOrgs) {
		String modelCube = MemberReader.findModelNumberById(getModelId());
		Set<Long> newSet = new HashSet<>(10);
		if (selectOrgs.isEmpty())
			return newSet;
		for (Long id : selectOrgs) {
			IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
			if (entityMemberById.getId() != -1L){
				newSet.add(entityMemberById.getBaseTreeNode().getId());
			}
		}
		return newSet;
	}

	// Maps the given organisations to their storage organisations and rewrites the org part of the year|period|org keys
	private OrgInfo transStorageOrg(List<Long> idls, Set<String> effectiveYPOSets) {
		// For normal exports, returns a map from storage id to source id, plus the storage-side
		// orgs carrying the same numbers in this model. The storage id is copyfrom.id, or the
		// org's own id when copyfrom is empty or 0. For workpaper exports, returns an identity id
		// map and the queried orgs, and leaves the keys unchanged.
		DynamicObjectCollection memID2Dys = QueryServiceHelper.query("bcm_entitymembertree", "id,number,copyfrom.id",
				new QFilter[] {new QFilter("id", "in", idls)});
		Map<String, String> sourceID2storageIds = memID2Dys.stream()
				.collect(Collectors.toMap(k -> k.getString("id"), v -> v.getString("copyfrom.id")));
		// When two sources share a storage id, the merge function keeps the first source id.
		Map<Long, Long> storageIds2sID = memID2Dys.stream().collect(Collectors.toMap(k -> {
			if (k.get("copyfrom.id") != null && k.getLong("copyfrom.id") != 0L) {
				return k.getLong("copyfrom.id");
			}
			return k.getLong("id");
		}, v -> v.getLong("id"), (k1, k2) -> k1));
		// Workpaper exports use the selected orgs as they are, so the keys are not rewritten and
		// no storage lookup happens.
		if (ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()) {
			Map<Long, Long> wpstorageIds2sID = memID2Dys.stream()
					.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("id"), (k1, k2) -> k1));
			return new OrgInfo(wpstorageIds2sID, memID2Dys);
		}
		// Rewritten keys are gathered in a new set because the set being iterated cannot change
		// during the loop.
		Set<String> newEffectiveYPOSets = new HashSet<>(16);
		for (String effectiveYPO : effectiveYPOSets) {
			// Index 2 of fyear|period|orgId is the org id. Example: key "Y|P|100", with org 100
			// copied from 55, becomes "Y|P|55".
			String key = effectiveYPO.split("\\|")[2];
			// Orgs whose copyfrom is "0" are their own storage org and keep their id.
			if (sourceID2storageIds.containsKey(key) && !"0".equals(sourceID2storageIds.get(key))) {
				effectiveYPO = effectiveYPO.replace(key, sourceID2storageIds.get(key));
			}
			newEffectiveYPOSets.add(effectiveYPO);
		}
		// The caller's set is refilled in place, so getTempReportInfo compares against storage ids
		// from here on.
		effectiveYPOSets.clear();
		effectiveYPOSets.addAll(newEffectiveYPOSets);
		List<String> number = memID2Dys.stream().map(m -> m.getString("number")).collect(Collectors.toList());
		QFilter numFilter = new QFilter("number", "in", number);
		// Storage type "3" is excluded. For the process numbered DIF, only non-leaf orgs are kept.
		// This reads process, so process must be set before getTempReportInfo runs.
		QFilter sTypeF = new QFilter("storagetype", "!=", "3");
		if (process.getString("number").equals("DIF")) {
			sTypeF.and(new QFilter("isleaf", "=", "0"));
		}
		QFilter modelFilter = new QFilter("model", "=", modelId);
		DynamicObjectCollection sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom.id",
				new QFilter[] {numFilter, sTypeF, modelFilter});
		return new OrgInfo(storageIds2sID, sOrgDys);
	}

    private String getModelNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }

    // Picks the spreadsheet model for one sheet. If a saved report has data, that data is
    // deserialized and scanned for top-N sort settings. When there are none and floatdispay is
    // "3", the saved layout is kept: its filter is rebuilt from the template and isReport is set.
    // In every other case, including no saved data, a fresh model is built from the template.
    protected SpreadManager getSpreadManager(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report) {
        // Removes the thread-cache entry under this key, so state from the previous sheet's
        // deserialization does not carry over.
        ThreadCache.remove("alreadydeserperiodsupplier");
        SpreadManager spreadModel = null;
        if (report != null && StringUtils.isNotEmpty(report.getString("data"))) {
            spreadModel = JsonSerializerUtil.toSpreadManager(report.getString("data"));
            for (PositionInfo ps : spreadModel.getAreaManager().getPostionInfoSet()) {
                for (BasePointInfo basePoint : ps.getBasePoints()) {
                    // hasTopSort is only ever set to true here. The break leaves only the inner
                    // loop, which is harmless because the flag cannot be reset inside this method.
                    // Callers reset it after each saved report.
                    if (!basePoint.getTopSettingOrder().isEmpty()) {
                        hasTopSort = true;
                        break;
                    }
                }
            }
            if (!hasTopSort && "3".equals(floatdispay)) {
                isReport = true;
                // Dropping the saved filter makes initSpreadFilter take its build-from-template
                // branch, rather than only patching the audit trail and process members.
                spreadModel.setFilter(null);
                initSpreadFilter(spreadModel, temp, currentOrg, currenctfp);
            } else {
                spreadModel = getSpreadModel(temp, currentOrg, currenctfp);
            }
        } else {
            // No saved data means the sheet is template-based, so template-only rules such as
            // dropping zero Integers apply later.
            isReport = false;
            spreadModel = getSpreadModel(temp, currentOrg, currenctfp);
        }
        return spreadModel;
    }

    /**
     * CM015-净额为零的单元格导出时清空
     *
     * @param effectiveSheet
     */
    private void clearZeroValue_CM015(Sheet effectiveSheet) {
        // Runs only when the model's CM015 parameter is on. BigDecimal values equal to zero by
        // compareTo are cleared, so both 0 and 0.00 go. Zero Integers and strings are left as they
        // are.
        if (ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber())) {
            effectiveSheet.iteratorCells(cell -> {
                Variant v = cell.getVariant();
                if (v.getValue() instanceof BigDecimal && ((BigDecimal) v.getValue()).compareTo(BigDecimal.ZERO) == 0) {
                    cell.setValue(null);
                }
            });
        }
    }

    // Records the current and original range of every float area under "orgNumber|sheetName" in
    // nexusMap. There is one entry per extended area and, for other areas, one per base point,
    // sorted by FloatAreaInfo's natural order. getOlapValue calls this once per org and sheet for
    // JQ INI exports.
    private void addNexusData(String orgNumber, String sheetName, SpreadManager spreadModel) {
        Set<PositionInfo> postionInfoSet = spreadModel.getAreaManager().getPostionInfoSet();
        List<FloatAreaInfo> floatAreaInfos = new ArrayList<>();
        for (PositionInfo positionInfo : postionInfoSet) {
            // Extended areas float as a whole, so their area range is used. Other areas float per
            // base point, so each base point's dynamic range is used.
            if (positionInfo.getExtendInfo() != null) {
                String dynaRange = positionInfo.getAreaRange();
                String originalDynaRange = positionInfo.getOriginalAreaRange();
                floatAreaInfos.add(new FloatAreaInfo(dynaRange, originalDynaRange));
            } else {
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    String dynaRange = basePointInfo.getDynaRange();
                    String originalDynaRange = basePointInfo.getOriginalDynaRange();
                    floatAreaInfos.add(new FloatAreaInfo(dynaRange, originalDynaRange));
                }
            }
        }
        Collections.sort(floatAreaInfos);
        nexusMap.put(orgNumber + "|" + sheetName, floatAreaInfos);
    }

    // Only the DEFAULT and CURRENCY data types are divided by the export unit. Text, dates, enums
    // and UNCURRENCY are not.
    private boolean isChangeUnitType(SpreadManager spreadModel, DataTypeEnum dataType) {
        if (DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType) {
            return true;
        }
        return false;
    }

    // Returns the "row@col" keys of cells whose numbers must be divided by the export unit, and
    // converts date cells in place as a side effect. A model cell qualifies when its own data
    // type, or that of its XSUM unit cell, is DEFAULT or CURRENCY. A non-model cell qualifies when
    // its formula starts with xgetcolsum. Cells inside extended areas are then added by a separate
    // rule.
    public Set<String> getNeedChangeUnitCells(SpreadManager spreadModel, Sheet effectiveSheet) {

        //需要按单位转换的行列号，文本、日期不需要单位转换
        Set<String> needChangeUnitCells = new HashSet<>(16);

        effectiveSheet.iteratorCells(cell -> {
            // Any cell can have an XSUM unit cell. When that cell needs rescaling, this cell is
            // rescaled too, even outside model areas.
            Cell xSumcell = EDFormulaUtil.getXSumCellUnitCell(spreadModel, cell);
            boolean isXSumChange = false;
            if (xSumcell != null) {
                DataTypeEnum xdataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, xSumcell, spreadModel, dataTypeMap);
                isXSumChange = isChangeUnitType(spreadModel, xdataType);
            }
            // Data types are looked up through a thread cache backed by dataTypeMap, so repeated
            // dimension combinations are resolved once.
            if (cell.isMdDataDomain() || isXSumChange) {
                DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap);
                if (isChangeUnitType(spreadModel, dataType) || isXSumChange) {
                    needChangeUnitCells.add(cell.getRow() + "@" + cell.getCol());
                } else if (DataTypeEnum.DATETP == dataType && cell.getValue() != null) {
                    try {
                        cell.setValue(DateTimeUtils.parseStrDate(cell.getValue().toString()));
                    } catch (ParseException e1) {
                        log.error(e1);
                    }
                }
            } else if (StringUtils.isNotEmpty(cell.getFormula()) && cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("xgetcolsum")) {
                // Column-sum formulas produce amounts, so they follow the export unit even though
                // the cell is not in a model area.
                needChangeUnitCells.add(cell.getRow() + "@" + cell.getCol());
            }
        });

        //序时簿区域的单元格按导出单位转换
        for (PositionInfo posinfo : spreadModel.getAreaManager().getPostionInfoSet()) {
            // Extended areas are scanned row by row over their whole vertical range, including
            // every cell in those rows.
            if (posinfo.getExtendInfo() != null) {
                RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
                int startRowIndex = rangeModel.getY_start();
                int endRowIndex = rangeModel.getY_end();
                for (int i = startRowIndex; i <= endRowIndex; i++) {
                    for (Cell cell : effectiveSheet.getRow(i)) {
                        Variant value = cell.getVariant();
                        DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap);
                        // Precedence reads as (numeric and DEFAULT) or CURRENCY, so CURRENCY cells
                        // are added whether or not the value is numeric.
                        if (value.isNumeric() && DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType) {
                            needChangeUnitCells.add(cell.getRow() + "@" + cell.getCol());
                        } else if (DataTypeEnum.DATETP == dataType && cell.getValue() != null) {
                            try {
                                // Date values in extended areas are converted with
                                // DateTimeUtils.convertToOADate. Failures, including a value that
                                // is not a Date, are logged and the value is left unchanged.
                                cell.setValue(DateTimeUtils.convertToOADate((Date) cell.getValue()));
                            } catch (Exception e) {
                                log.error(e);
                            }
                        }
                    }
                }
            }
        }
        // Clears the thread-cache entry that the data-type lookups above may fill, so the next
        // sheet resolves filter dimensions afresh.
        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
        return needChangeUnitCells;
    }

    // Maps "row@col" of model cells to the decimal places set for their account member. First it
    // records each cell and account-number pair, with a placeholder -1, in a table. Then it asks
    // CurrencyScaleHandler for the scale of every distinct account number. Finally it copies each
    // non-null scale to every cell of that account. Example: cells 3@4 and 5@4 on account A with
    // scale 2 give {3@4:2, 5@4:2}. Accounts with a null scale are absent from the result.
    public Map<String, Integer> getNeedAccountChangeUnitCells(Sheet effectiveSheet) {

        //按科目小数位转换的行列号
        Table<String, String, Integer> rc2Num2Scales = HashBasedTable.create();

        effectiveSheet.iteratorCells(cell -> {
            if (cell.isMdDataDomain() && cell.getMemberFromUserObject() != null) {
                for (IDimMember member : cell.getMemberFromUserObject()) {
                    // A cell can carry several members; only members of the account dimension are
                    // recorded. If a cell has two account members, both pairs are kept.
                    if (member.getDimension().getNumber().equals(DimTypesEnum.ACCOUNT.getNumber()))
                        rc2Num2Scales.put(cell.getRow() + "@" + cell.getCol(), member.getNumber(), -1);
                }
            }
        });

        // columnKeySet holds the distinct account numbers, so each account's scale is fetched
        // once.
        Map<String, Integer> account2Scales = CurrencyScaleHandler.getAccountScale(modelId, rc2Num2Scales.columnKeySet());
        Map<String, Integer> rc2Scales = new HashMap<String, Integer>(16);
        // column(account) returns every cell recorded for that account, so one scale fans out to
        // all of them.
        for (Map.Entry<String, Integer> entry : account2Scales.entrySet()) {
            if (entry.getValue() != null) {
                Map<String, Integer> columns = rc2Num2Scales.column(entry.getKey());
                for (Map.Entry<String, Integer> colEntry : columns.entrySet()) {
                    rc2Scales.put(colEntry.getKey(), entry.getValue());
                }
            }
        }
        return rc2Scales;
    }

    String rptType = null;

    // Number of the current process member; process must be non-null.
    private String getRealProcess() {
        return this.process.getString("number");
    }

    // Computes the sheet's target index and its unique name within the current file. The first
    // sheet of a file also fixes the file name. For excelfiletype "2" the index is the running
    // sheet count. For "1" it is the org's position in orgIds plus the sheets already written for
    // this group number. Otherwise it is the template's position in numSeqList plus that count.
    // For JQ exports it also records "orgId@fyNumber@periodNumber@reportDataType" → file name.
    public SheetInfo getSheetInfo(TempReportInfo tempReportInfo, FileInfo fileInfo, BuildSheetContext buildSheetContext) {
        Pair<String, String> p = getFileSheetName(getSheetKey(buildSheetContext.getTemp(), buildSheetContext.getCurrenctfp(), buildSheetContext.getCurrentOrg()), fileInfo.getReportDataType());
        // Only the first sheet names the file, so all sheets of a group share the first sheet's
        // file name.
        if (fileInfo.getSheetIndex() == 0) {
            fileInfo.setFileName(p.p1);
        }

        int index1 = 0;
        int index2 = 0;
        if ("2".equals(this.excelfiletype)) {
            index1 = fileInfo.getSheetIndex();
        } else if ("1".equals(this.excelfiletype)) {
            index2 = tempReportInfo.getOrgIds().indexOf(buildSheetContext.getCurrentOrg().getString("id"));
            // num2IndexCounts must already contain this group number. getFyPeriodPair puts 0 for
            // it before this runs, so intValue() never sees null.
            index1 = index2 + fileInfo.getNum2IndexCounts().get(buildSheetContext.getNumber()).intValue();
        } else {
            index2 = fileInfo.getNumSeqList().indexOf(buildSheetContext.getTemp().getString("number"));
            index1 = index2 + fileInfo.getNum2IndexCounts().get(buildSheetContext.getNumber()).intValue();
        }
        // Counts how often each base name has occurred in this file. The first use gets 0, later
        // uses get 1, 2 and so on.
        if (fileInfo.getSheetNameMap().containsKey(p.p2)) {
            fileInfo.getSheetNameMap().put(p.p2, fileInfo.getSheetNameMap().get(p.p2).intValue() + 1);
        } else {
            fileInfo.getSheetNameMap().put(p.p2, 0);
        }
        // Repeated names get a counter suffix, so a file holds "Cash", "Cash(1)" and "Cash(2)"
        // rather than duplicates.
        String sheetName = p.p2
                + ((fileInfo.getSheetNameMap().get(p.p2).intValue() == 0) ? ""
                : ("(" + fileInfo.getSheetNameMap().get(p.p2) + ")"));
        // Only JQ exports record this map, and only once a file name exists.
        if (fileInfo.getFileName() != null && isJQExport) {
            fileNm2OrgMap.put(
                    buildSheetContext.getCurrentOrg().getLong("id") + "@"
                            + buildSheetContext.getCurrenctfp().getFy().getString("number") + "@"
                            + buildSheetContext.getCurrenctfp().getPeriod().getString("number") + "@"
                            + fileInfo.getReportDataType(),
                    fileInfo.getFileName());
        }
        return new SheetInfo(index1, sheetName, fileInfo.getFileName());
    }

    // Rule strings containing ExportFileRuleEnum codes. When one is empty, getFileSheetName uses
    // fixed naming chosen by excelfiletype.
    String fileruleStr = null;

    String sheetruleStr = null;

    String filetxt = null;

    // Free text that replaces the TXT code in sheet names. Null or empty inserts nothing.
    String sheettxt = null;

    String schemeName = "";


    // Builds the file and sheet names from a getSheetKey key. Its fields are: 0 template number, 1
    // template name, 2 org number, 3 org name, 4 org code, 5 org short name, 6 year number, 7 year
    // name, 8 period number, 9 period name, 10 template catalog name. Without a rule, fixed
    // patterns are chosen by excelfiletype. With a rule, each ExportFileRuleEnum code in it is
    // replaced by the matching field, today's date as yyyyMMdd, the view currency, the free text,
    // the scheme name and, for mapped JQ orgs, the enterprise values.
    public Pair<String,String> getFileSheetName(String key,String reportDataType){
        String sheetName="";
        String fileName="";
        // The pipe must be escaped because split takes a regular expression and | is a
        // metacharacter.
        String[] keys = key.split("\\|");
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
        // The date format is created per call; it is used only for the SYSTEM_TIME code.
        if(StringUtils.isEmpty(fileruleStr)) {
            // Fixed file names: type "2" gives orgNumber_templateName, type "1" gives
            // yearName_periodName_templateName, and any other type gives
            // yearName_periodName_orgNumber. Example: type "1" with year name Y, period name P and
            // template name T gives "Y_P_T".
            if ("2".equals(excelfiletype)) {//年度|财年
                fileName = keys[2] + "_" + keys[1];
            } else if ("1".equals(excelfiletype)){//期间|单组织
                fileName = keys[7] + "_" + keys[9] + "_" + keys[1];
            }else{//单组织|期间
                fileName = keys[7] + "_" + keys[9] + "_" + keys[2];
            }
        }else{
            // A user-defined report number or name, when non-empty, overrides the template's own.
            // initService fills rptNum2Defined and rptName2Defined from tempDoc keyed by template
            // number.
            fileName = fileruleStr.replace(ExportFileRuleEnum.REPORT_NUMBER.getCode(),rptNum2Defined.get(keys[0]).isEmpty()?keys[0]:rptNum2Defined.get(keys[0]));
            fileName = fileName.replace(ExportFileRuleEnum.REPORT_NAME.getCode(),rptName2Defined.get(keys[0]).isEmpty()?keys[1]:rptName2Defined.get(keys[0]));
            fileName = fileName.replace(ExportFileRuleEnum.ORG_NUMBER.getCode(),keys[2]);
            fileName = fileName.replace(ExportFileRuleEnum.ORG_NAME.getCode(),keys[3]);
            fileName = fileName.replace(ExportFileRuleEnum.ORG_CODE.getCode(),keys[4]);
            fileName = fileName.replace(ExportFileRuleEnum.ORG_SIMPLENAME.getCode(),keys[5]);
            fileName = fileName.replace(ExportFileRuleEnum.YEAR_NUMBER.getCode(),keys[6]);
            fileName = fileName.replace(ExportFileRuleEnum.YEAR_NAME.getCode(),keys[7]);
            fileName = fileName.replace(ExportFileRuleEnum.PERIOD_NUMBER.getCode(),keys[8]);
            fileName = fileName.replace(ExportFileRuleEnum.PERIOD_NAME.getCode(),keys[9]);
            fileName = fileName.replace(ExportFileRuleEnum.SYSTEM_TIME.getCode(),sdf.format(new Date()));
            // Needs cyObj_view to be set; both its number and its name are read.
            fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(),cyObj_view.getString("number"));
            fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(),cyObj_view.getString("name"));
            fileName = fileName.replace(ExportFileRuleEnum.TXT.getCode(),StringUtils.isEmpty(filetxt)?"":filetxt);
            fileName = fileName.replace(ExportFileRuleEnum.TEMPCATALOG.getCode(),keys[10]);
            fileName = fileName.replace(ExportFileRuleEnum.SCHEMENAME.getCode(),schemeName);
            // The mapping is looked up by "orgNumber@reportDataType". Orgs without a mapping leave
            // these four codes as literal text in the name.
            if(MapUtils.isNotEmpty(jqOrgMappingsingleMap)){
                String orgNumber = keys[2];
                Map<String,String> map = jqOrgMappingsingleMap.get(orgNumber+"@"+reportDataType);
                if(map != null) {
                    fileName = fileName.replace(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()));
                    fileName = fileName.replace(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.get(ExportFileRuleEnum.COMPANY_NAME.getCode()));
                    fileName = fileName.replace(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()));
                    fileName = fileName.replace(ExportFileRuleEnum.REPORTDATATYPE.getCode(), map.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
                }
            }
        }
        // Fixed sheet names: type "2" gives year name plus period name, type "1" gives the org
        // number, and any other type gives the defined or template name.
        if(StringUtils.isEmpty(sheetruleStr)){
            if ("2".equals(excelfiletype)) {//年度|财年
                sheetName = keys[7]+keys[9];
            } else if ("1".equals(excelfiletype)){//期间|单组织
                sheetName = keys[2];
            }else{//单组织|期间
                sheetName = rptName2Defined.get(keys[0]).isEmpty()?keys[1]:rptName2Defined.get(keys[0]);
            }
        }else{
            // Applies the same substitutions as the file rule, except that SCHEMENAME is not
            // replaced in sheet names.
            sheetName = sheetruleStr.replace(ExportFileRuleEnum.REPORT_NUMBER.getCode(),rptNum2Defined.get(keys[0]).isEmpty()?keys[0]:rptNum2Defined.get(keys[0]));
            sheetName = sheetName.replace(ExportFileRuleEnum.REPORT_NAME.getCode(),rptName2Defined.get(keys[0]).isEmpty()?keys[1]:rptName2Defined.get(keys[0]));
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_NUMBER.getCode(),keys[2]);
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_NAME.getCode(),keys[3]);
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_CODE.getCode(),keys[4]);
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_SIMPLENAME.getCode(),keys[5]);
            sheetName = sheetName.replace(ExportFileRuleEnum.YEAR_NUMBER.getCode(),keys[6]);
            sheetName = sheetName.replace(ExportFileRuleEnum.YEAR_NAME.getCode(),keys[7]);
            sheetName = sheetName.replace(ExportFileRuleEnum.PERIOD_NUMBER.getCode(),keys[8]);
            sheetName = sheetName.replace(ExportFileRuleEnum.PERIOD_NAME.getCode(),keys[9]);
            sheetName = sheetName.replace(ExportFileRuleEnum.SYSTEM_TIME.getCode(),sdf.format(new Date()));
            sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(),cyObj_view.getString("number"));
            sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(),cyObj_view.getString("name"));
            sheetName = sheetName.replace(ExportFileRuleEnum.TXT.getCode(),StringUtils.isEmpty(sheettxt)?"":sheettxt);
            sheetName = sheetName.replace(ExportFileRuleEnum.TEMPCATALOG.getCode(),keys[10]);
            if(MapUtils.isNotEmpty(jqOrgMappingsingleMap)){
                String orgNumber = keys[2];
                Map<String,String> map = jqOrgMappingsingleMap.get(orgNumber+"@"+reportDataType);
                if(map != null) {
                    sheetName = sheetName.replace(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()));
                    sheetName = sheetName.replace(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.get(ExportFileRuleEnum.COMPANY_NAME.getCode()));
                    sheetName = sheetName.replace(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()));
                    sheetName = sheetName.replace(ExportFileRuleEnum.REPORTDATATYPE.getCode(), map.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
                }
            }
        }
        return Pair.onePair(fileName,sheetName);
    }

    // Produces eleven pipe-separated fields that getFileSheetName reads by position. Adding or
    // reordering a field must be mirrored there.
    protected String getSheetKey(DynamicObject temp,FYPeriodPair currenctfp,DynamicObject currentOrg) {

        return temp.getString("number") + "|"
                + temp.getString("name") + "|"
                + currentOrg.getString("number") + "|"
                + currentOrg.getString("name") + "|"
                + currentOrg.getString("orgcode") + "|"
                + currentOrg.getString("simplename") + "|"
                + currenctfp.getFy().getString("number") + "|"
                + currenctfp.getFy().getString("name") + "|"
                + currenctfp.getPeriod().getString("number") + "|"
                + currenctfp.getPeriod().getString("name") + "|"+temp.getString("templatecatalog.name");
    }

    // Decodes spreadjson (Base64 of gzip of UTF-8 JSON) and moves each sheet in it to sheetInfo's
    // index plus the sheet's own index. Each sheet is renamed, gets its values through
    // setSheetValue, and the whole object is passed to writeJson. Any exception is logged and
    // swallowed, so callers still count the sheet as done. The workbook is returned as it came in.
    public SXSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo,
                                               String spreadjson, Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair, OutputStream out,
                                               SXSSFWorkbook workbook) {

        try {
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)), StandardCharsets.UTF_8);
            // OrderedField keeps JSON key order, so rows and cells stay in sheet order when
            // written back.
            JSONObject obj = JSONObject.parseObject(ssjson, Feature.OrderedField);
            JSONObject sheets = (JSONObject) obj.get("sheets");

            for (Map.Entry<String, Object> k : sheets.entrySet()) {
                JSONObject sheet = (JSONObject) k.getValue();
                // Example: sheetInfo index 4 and a template sheet index of 0 give final index 4.
                sheet.put("index", sheetInfo.getIndex() + sheet.getIntValue("index"));
                sheet.put("name", sheetInfo.getSheetName());
                // 设置值
                setSheetValue(sheet,pair);
            }
            // writeJson is a hook; this class writes nothing, and subclasses append to out.
            writeJson(obj,out,sheetInfo.getIndex());

        }catch (Exception e){
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
        return workbook;
    }

    // Writes the two value lists into a sheet's dataTable. p.p1 only updates cells that already
    // exist; p.p2 creates missing rows and cells first. For float sheets the table is first
    // rebuilt by floatSpreadJson. When that reports deleted rows or columns, every value in the
    // table is stripped before the lists are applied, so only freshly written values remain.
    // Afterwards it removes formulas that mention a registered formula number, and drops zero
    // Integer values when the layout is a template rather than a saved report.
    private void setSheetValue(JSONObject sheet, Pair<List<Map<String, Object>>, List<Map<String, Object>>> p) {

        // Assumes the sheet has a data object; only a missing dataTable is tolerated.
        JSONObject data = sheet.getJSONObject("data");
        JSONObject dataTable = data.getJSONObject("dataTable");
        //dataTable为空时返回
        if (dataTable==null){
            return;
        }
        // Float handling must come first because it renumbers rows and columns, and the value
        // lists use the new positions.
        if (fileContext.isFloat) {
        	Map<String, List<String>> deleteData = floatSpreadJson(dataTable,sheet);
            if(deleteData != null && !deleteData.isEmpty()){
                for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                    for (Map.Entry<String, Object> cellEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                        ((JSONObject) cellEntry.getValue()).remove("value");
                    }
                }
            }
        }

        // audittrial must be set. For ADJE, saved-by-dim sheets write even an absent "v", as null,
        // which clears the cell.
        boolean isADJE = audittrial.getString("number").equals("ADJE");

        // 直接取值的单元格
        for (Map<String, Object> val : p.p1) {
            // Each entry carries r, c and usually v. Entries without a matching row or cell are
            // skipped.
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            String rowKey = String.valueOf(rowIndex);
            // 根据行取数据
            JSONObject row = dataTable.getJSONObject(rowKey);
            if (row == null) {
                continue;
            }
            String colKey = String.valueOf(colIndex);

            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) {
                continue;
            }
            // For saved-by-dim templates outside ADJE, an entry with no "v" key keeps the template
            // value. Other templates always write, including null.
            if (fileContext.isSaveByDim) {
                if(isADJE){
                    cell.put("value", val.get("v"));
                }else{
                    if(val.containsKey("v")){
                        cell.put("value", val.get("v"));
                    }
                }
            }else{
                cell.put("value", val.get("v"));
            }
        }
        // 单元格不存在时补建后写值
        for (Map<String, Object> val : p.p2) {
            // Unlike p1, entries here build any missing row and cell JSON before writing.
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            String rowKey = String.valueOf(rowIndex);
            // 根据行取数据
            JSONObject row = dataTable.getJSONObject(rowKey);
            // New rows are inserted at the end of the row map; their order is not renumbered.
            if (row == null) {
                row = new JSONObject();
                dataTable.put(rowKey,row);
            }
            String colKey = String.valueOf(colIndex);

            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) {
                cell = new JSONObject();
                row.put(colKey,cell);
            }
            // When the cell already holds the same text after trimming, the write is skipped and
            // the existing value stays untouched.
            if(val.get("v") != null && cell.get("value") instanceof String && val.get("v") instanceof String){
                if(cell.get("value").toString().trim().equals(val.get("v").toString().trim())){
                    continue;
                }
            }
            // Saved-by-dim writes nulls too; otherwise a null "v" keeps what the template has.
            if (fileContext.isSaveByDim) {
                cell.put("value", val.get("v"));
            } else {
                if (val.get("v") !=null ) {
                    cell.put("value", val.get("v"));
                }
            }
        }

        // Loaded once per sheet; used only by the predicate below.
        Set<String> numbers = FormulaConfig.getInstance().getFormulaNumberSet();
        // Matches the lower-cased formula text against each registered formula number by
        // substring. Cells that match keep their value but lose the formula in the exported file.
        Predicate<String> testIsFormula = s-> {
            for (String n : numbers) {
                if (s.contains(n)) {
                    return true;
                }
            }
            return false;
        };

        dataTable.forEach((r,p1)-> {
            if(p1 != null) {
                ((JSONObject) p1).forEach((c, v) -> {
                    if (v != null) {

                        Object formula = ((JSONObject) v).get("formula");
                        Object value = ((JSONObject) v).get("value");

                        if(formula!=null && testIsFormula.test(formula.toString().toLowerCase(Locale.ENGLISH))){
                            ((JSONObject) v).remove("formula");
                        }
                        // isReport marks a saved report layout. For template layouts, Integer
                        // zeros are dropped, while BigDecimal zeros and other types stay.
                        if (!fileContext.isReport &&  value instanceof Integer && ((Integer) value).intValue()==0 ) {
                            ((JSONObject) v).remove("value");
                        }
                    }
                });
            }
        });

        // dataTable was rebuilt in place, so this put stores the same object back under its key.
        if(fileContext.isFloat) {
            data.put("dataTable", dataTable);
        }
        // Clears the per-sheet float state so the next sheet neither reuses these float areas nor
        // runs float handling by mistake.
        ThreadCache.remove("floatarea");
        fileContext.isFloat = false;
    }

    // Re-lays out dataTable so that each float area's template rows grow or shrink to the number
    // of rows the float produced. Float areas come from the thread cache under "floatarea"; when
    // there are none, nothing changes and an empty map is returned. The areas are sorted by
    // position and processed in order. Rows between areas are copied, shifted by the growth so
    // far. Each area gets getFloatSize rows: its template rows first, then clones of its last
    // template row. Rows after the last area are appended. The returned map holds deleted indexes
    // under "r" or "c".
    protected Map<String, List<String>> floatSpreadJson(JSONObject dataTable,JSONObject sheet) {
        Object serialStr = ThreadCache.get("floatarea");
        Map<String, List<String>> deleteDatas = new HashMap<>(16);
        // The cache holds nothing after the template was restored, or when the sheet has no float,
        // so the layout stays as designed.
        if (serialStr == null) //还原模板后serialStr没数据，或者表内无浮动
            return deleteDatas;
            List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>) serialStr;
            // Row logic only: column floats are transposed here and transposed back at the end.
            dataTable = transposeTable(dataTable, floatAreas);
            JSONObject copydataTable = new JSONObject(new LinkedHashMap<>(2000));
            int anti_lastEndIndex = 0;
            int lastEndIndex = 0;

            int newFloatSize = 0;

            // Orders areas by comparing the next area's start with this area's end, using rows for
            // row floats and columns for column floats, so earlier areas come first. Touching or
            // overlapping areas compare as equal.
            floatAreas.sort((o1, o2)-> {
                RangeModel r1 = new RangeModel(o1.getOriginalDynaRange());
                RangeModel r2 = new RangeModel(o2.getOriginalDynaRange());
                if(o1.isCol()){
                    if(r2.getX_start()-r1.getX_end() > 0)
                        return -1;
                    else if(r2.getX_start()-r1.getX_end()<0){
                        return 1;
                    }else{
                        return 0;
                    }
                }else{
                    if(r2.getY_start()-r1.getY_end() > 0)
                        return -1;
                    else if(r2.getY_start()-r1.getY_end()<0){
                        return 1;
                    }else{
                        return 0;
                    }
                }
            });
            for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
                // An area with removed rows first blanks those rows' values. An area with no rows
                // left (getRowMapSize below 1) is not resized at all.
                if(floatArea.isHasFloat()){
                    List<String> deleteData = new ArrayList<>(16);
                    for (Integer index : floatArea.getDeledata()) {
                        deleteData.add(String.valueOf(index));
                    }
                    String key = floatArea.isCol()? "c":"r";
                    if(deleteDatas.get(key) != null){
                        deleteDatas.get(key).addAll(deleteData);
                    }else{
                        deleteDatas.put(key,deleteData);
                    }
                    // Called with the cumulative map, so rows from earlier areas are blanked
                    // again, which has no further effect.
                    dealDeleteData(dataTable, deleteDatas);
                    
                    //浮动无消除时，不需要调整
            		int needFloatSize = floatArea.getRowMapSize();
            		// Nothing floated here, so the area keeps its template height and the running
            		// offsets stay unchanged.
            		if(needFloatSize < 1)
            			continue;
                }

                // Subtracting newFloatSize, the net rows added by earlier areas, maps these
                // indexes back to dataTable row numbers. Example: an earlier area grew by 3 and
                // this one starts at 20, so its template row read is 17.
                int float_oriendIndex = floatArea.getOriginalendIndex_report();
                int float_oristartIndex = floatArea.getOriginalStartIndex_report();
                // Template height of the area. Example: start 17 and end 19 give 3.
                int rptFloatSize = float_oriendIndex - float_oristartIndex +1;
                // 进位规则，复制最后一行作为基准，一般来说 OriginalEndIndex 应该比 OriginalStartIndex 大，除非为一行
                JSONObject copyRow = dataTable.getJSONObject(String.valueOf(float_oriendIndex - newFloatSize));
                // Falls back to the first row when the last one is absent. If neither exists, the
                // table is transposed back and returned without being rebuilt.
                if (copyRow == null) {
                    copyRow = dataTable.getJSONObject(String.valueOf(float_oristartIndex - newFloatSize));
                    if (copyRow == null) {
                        transposeTable(dataTable, floatAreas);
                        return deleteDatas;
                    }
                }
                // Serialized once, so that each extra row parsed from it is an independent deep
                // copy.
                String copyRowJson = copyRow.toJSONString();
                int fixIndex = 0;
                int lastati_row = 0;
                // Walks the rows in key order. Keys must ascend numerically for the gap arithmetic
                // to hold, which transposeTable and the incoming JSON order provide.
                for (Map.Entry<String, Object> entry : dataTable.entrySet()) {
                    int anti_row = Integer.parseInt(entry.getKey());
                    // diff_sum counts the row keys missing between this row and the previous one,
                    // so sparse rows keep their gaps in the copy. Example: keys 2 then 5 give
                    // diff_sum 2.
                    int diff_sum = anti_row - lastati_row - 1 > 0 ? anti_row - lastati_row - 1 : 0;
                    lastati_row = anti_row;
                    //小于开始的位置i，或行为0时，直接复制行
                    if ((anti_row < float_oristartIndex - newFloatSize && anti_row > anti_lastEndIndex) || ((anti_row == 0) && (anti_lastEndIndex == 0))) {
                        // Rows before this area and after the previous one land at lastEndIndex
                        // plus the rows placed since then.
                        copydataTable.put(String.valueOf(lastEndIndex + fixIndex + diff_sum), entry.getValue());
                        fixIndex += 1 + diff_sum;
                        continue;
                    //进位时，直接复制行
                    } else if (anti_row == float_oristartIndex - newFloatSize) {
                        // At the area's first template row, the output takes getFloatSize rows
                        // from index onward. Template rows are used while they last, then clones
                        // of the copy row. Example: template rows 17–18 and float size 4 give 17,
                        // 18, copy, copy.
                        fixIndex += diff_sum;
                        int index = lastEndIndex + fixIndex;
                        for (int i = 0; i < floatArea.getFloatSize(); i++) {
                            if ((anti_row >= float_oristartIndex - newFloatSize) && (anti_row <= float_oriendIndex - newFloatSize)) {
                                if (dataTable.get(anti_row) == null){
                                    Integer j = anti_row;
                                    // 有行有可能不存在，找之前最后一个存在的行
                                    while (j >= 0){
                                        if (dataTable.get(j) != null){
                                            copydataTable.put(String.valueOf(index), JSONObject.parseObject(dataTable.get(j).toString(), Feature.OrderedField));
                                            break;
                                        }
                                        j--;
                                    }
                                }else{
                                    copydataTable.put(String.valueOf(index), dataTable.get(anti_row));
                                }
                            anti_row++;
                            } else {
                                JSONObject value = JSONObject.parseObject(copyRowJson, Feature.OrderedField);
                                copydataTable.put(String.valueOf(index), value);
                            }
                            index++;
                        }
                    }
                }
                // Adds this area's net growth. Example: float size 4 over 2 template rows adds 2.
                newFloatSize += floatArea.getFloatSize() - rptFloatSize;
                // The area's dynamic end in template coordinates. Later rows must lie beyond it to
                // be copied again.
                anti_lastEndIndex = floatArea.getDynaEndindex() - newFloatSize;
                // Advances by the rows written before the area plus the area's new height.
                lastEndIndex += fixIndex + floatArea.getFloatSize();
            }

            // The sheet's spans are shifted by FixRangeAdjustService for the same float areas, so
            // they follow the moved rows.
            FixRangeAdjustService fservice = new FixRangeAdjustService(floatAreas);
            Object spansObj = sheet.get("spans");
            fservice.doAdjust(spansObj);
            int endFixIndex = 0;
            int lastati_row = 0;
            for (Map.Entry<String, Object> entry : dataTable.entrySet()) {
                int anti_row = Integer.parseInt(entry.getKey());
                int diff_sum = anti_row - lastati_row - 1 > 0 ? anti_row - lastati_row - 1 : 0;
                lastati_row = anti_row;
                // Rows after the last area's end are appended after lastEndIndex, keeping their
                // gaps. The parse gives each copied row its own object.
                if (anti_row > anti_lastEndIndex || anti_lastEndIndex == 0) {
                    copydataTable.put(String.valueOf(lastEndIndex + endFixIndex + diff_sum),
                            JSONObject.parseObject(entry.getValue().toString(), Feature.OrderedField));
                    endFixIndex += 1 + diff_sum;
                }
            }
            // Transposes back for column floats, then swaps the rebuilt content into the caller's
            // dataTable object.
            copydataTable = transposeTable(copydataTable, floatAreas);
            dataTable.clear();
            dataTable.putAll(copydataTable);
        return deleteDatas;
    }

    /**
     * 处理需要消除的数据，将消除区域内的数据清空
     * @param dataTable 取值列表，剔除消除区域
     * @param deleteData 需要消除的数据位置
     */
    private static void dealDeleteData(JSONObject dataTable, Map<String, List<String>> deleteData) {
        // A null or empty map blanks nothing. Only the "value" key is removed, so formats and
        // formulas stay.
        if(deleteData != null && !deleteData.isEmpty()){
            // When the map has "r", any "c" entry is ignored; columns are blanked only when no
            // rows are listed.
            if(deleteData.containsKey("r")){
                for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                    // Indexes are compared as strings, matching how floatSpreadJson stored them
                    // with String.valueOf.
                    if(deleteData.get("r").contains(rowEntry.getKey())){
                        for (Map.Entry<String, Object> cellEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                            ((JSONObject) cellEntry.getValue()).remove("value");
                        }
                    }
                }
            }else if(deleteData.containsKey("c")){
                for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                    for (Map.Entry<String, Object> cellEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                        if(deleteData.get("c").contains(cellEntry.getKey())){
                            ((JSONObject) cellEntry.getValue()).remove("value");
                        }
                    }
                }
            }
        }
    }

    // Export plan built by getTempReportInfo. Its size drives the progress percentage, and its
    // maps supply templates, orgs and distribution.
    protected TempReportInfo tempReportInfo;

    // Maps template id → ids of the orgs the template is distributed to; isAllocaTpl reads this
    // map.
    public static Map<Long, Set<Long>> getAllTemplateIdByModelAndOrg(long modelId, Set<Long> tplIdset) {
        return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, tplIdset);
    }

    // Loads report headers matching the filter. The fyear, period, entity, template and currency
    // fields are what getExitReportMap uses to build keys and check currency.
    public List<DynamicObject> getAllExitReport(QFilter filter) {
        DynamicObjectCollection map = QueryServiceHelper.query("bcm_reportentity", String.format("id,template.id,template.number,template.name,template.templatecatalog.name,reportstatus,reporttype,entity.id,entity.number,scene.id,scene.number,%s.id,%s.number,%s.id,%s.number,currency.id,currency.number",
                "fyear", "fyear", "period", "period"
        ), new QFilter[]{filter});
        return Lists.newArrayList(map);
    }

    // Builds the filter for saved reports. It matches this model and view scene, the given orgs,
    // consolidation or normal report type (or blank), and templates sharing a group with a
    // selected template. The status must be in reportStatus, or, with onlyUnweave, not in it. The
    // year-period window is applied to year and period numbers.
    public QFilter getReportQFilter(boolean onlyUnweave, Set<Long> orgIds) {
        DynamicObjectCollection tempDyDoc = new DynamicObjectCollection();
        for (DynamicObject dy : this.tempDoc) {
            // report_number holds the selected template; its group decides which templates'
            // reports qualify.
            tempDyDoc.add(dy.getDynamicObject("report_number"));
        }
        //获取当前选择的模板组
        Long[] tempIds = DynamicObjectCollectionUtil.getPKArray(tempDyDoc);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter[]{new QFilter("id", "in", tempIds)});
        Set<Object> groupIds = DynamicObjectCollectionUtil.getFieldSet(doc, "group");
        QFilter filter = new QFilter("model", "=", this.getModelId());
        filter.and(new QFilter("scene.id", "=", (scene_view != null ? scene_view.getLong("id") : 0L)));
        filter.and(new QFilter("entity.id", "in", orgIds));
        // The blank string " " is accepted alongside the chosen type.
        filter.and(new QFilter("reporttype", "in", new String[]{isCsl ? ReportType.CSTE.index : ReportType.NORMAL.index, " "}));
        filter.and(new QFilter("template.group", "in", groupIds));
        // getTempReportInfo calls this twice, with false and true, to fetch reports inside and
        // outside the chosen statuses.
        filter.and(new QFilter("reportstatus", onlyUnweave ? "not in" : "in", this.reportStatus));
        QFilter filter11 = new QFilter("fyear.number", "=", this.startYear.getString("number")).and(new QFilter("period.number", ">=", this.startPeriod.getString("number")));
        QFilter filter21 = new QFilter("fyear.number", ">", this.startYear.getString("number")).and(new QFilter("fyear.number", "<", this.endYear.getString("number")));
        QFilter filter31 = new QFilter("fyear.number", "=", this.endYear.getString("number")).and(new QFilter("period.number", "<=", this.endPeriod.getString("number")));

        // Within one year, period must lie between the start and end periods. Across years: the
        // start year from the start period on, any year strictly between, or the end year up to
        // the end period. Example: Y1 P06 to Y2 P03 matches Y1 P09 and Y2 P01 but not Y2 P04.
        if (this.startYear.equals(this.endYear)) {
            filter.and(filter11.and(filter31));
        } else {
            filter.and(filter11.or(filter21).or(filter31));
        }
        return filter;
    }

    // Pre-sizes progress as the number of export groups times the sheet count of the first group;
    // initService later replaces this with the exact sum. There must be at least one export info.
    public ReportMultiExportService(TempReportInfo tempReportInfo) {
        this.tempReportInfo = tempReportInfo;
        int excelSize = this.tempReportInfo.getExportInfos().size();
        // Woven sheets come from saved reports and unwoven sheets from templates.
        int pSheetSize = this.tempReportInfo.getExportInfos().get(0).getWeavingSize() + this.tempReportInfo.getExportInfos().get(0).getUnWeavingSize();
        this.tempReportInfo.setSize(excelSize * pSheetSize);
    }

    public Long schemeId = 0L;//导出页签方案ID

    public ExportPageSourceEnum pageSourceEnum;//导出页签方案枚举

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    // Lazily defaults to DEFAULT, so callers comparing indexes never see null.
    public ExportPageSourceEnum getPageSourceEnum() {
        if (pageSourceEnum == null) {
            pageSourceEnum = ExportPageSourceEnum.DEFAULT;
        }
        return pageSourceEnum;
    }

    public void setPageSourceEnum(ExportPageSourceEnum pageSourceEnum) {
        this.pageSourceEnum = pageSourceEnum;
    }

    public void setrNumbers(List<String> rNumbers) {
        this.rNumbers = rNumbers;
    }

    public List<String> getrNumbers() {
        return rNumbers;
    }

    public AtomicInteger getCompleteSheet() {
        return completeSheet;
    }

    public static WatchLogger getLog() {
        return log;
    }

    public DynamicObject getAudittrial() {
        return audittrial;
    }

    public void setAudittrial(DynamicObject audittrial) {
        this.audittrial = audittrial;
    }

    public DynamicObject getProcess() {
        return process;
    }

    public void setProcess(DynamicObject process) {
        this.process = process;
    }


    public DynamicObject getScene() {
        return scene;
    }

    public void setScene(DynamicObject scene) {
        this.scene = scene;
    }

    public DynamicObject getScene_view() {
        return scene_view;
    }

    public void setScene_view(DynamicObject scene_view) {
        this.scene_view = scene_view;
    }

    public DynamicObject getCslscheme_view() {
        return cslscheme_view;
    }

    public void setCslscheme_view(DynamicObject cslscheme_view) {
        this.cslscheme_view = cslscheme_view;
    }

    public Map<String, DynamicObject> getCyNumber2Dy() {
        return cyNumber2Dy;
    }

    public void setCyNumber2Dy(Map<String, DynamicObject> cyNumber2Dy) {
        this.cyNumber2Dy = cyNumber2Dy;
    }

    // The float, save-by-dim, report and unweave flags live in fileContext, which the report
    // methods reset for each sheet.
    public boolean isFloat() {
        return fileContext.isFloat;
    }

    public void setFloat(boolean aFloat) {
        fileContext.isFloat = aFloat;
    }

    public boolean isSaveByDim() {
        return fileContext.isSaveByDim;
    }

    public void setSaveByDim(boolean saveByDim) {
        fileContext.isSaveByDim = saveByDim;
    }

    public boolean isReport() {
        return fileContext.isReport;
    }

    public void setReport(boolean report) {
        fileContext.isReport = report;
    }

    public String getExcelfiletype() {
        return excelfiletype;
    }

    public void setExcelfiletype(String excelfiletype) {
        this.excelfiletype = excelfiletype;
    }

    // Reads fileContext.unweave, which defaults to true. The unweave field declared on this class
    // is a separate value.
    public boolean isUnweave() {
        return fileContext.unweave;
    }

    public void setUnweave(boolean unweave) {
        fileContext.unweave = unweave;
    }

    public List<FYPeriodPair> getFyPeriodPairs() {
        return fyPeriodPairs;
    }

    public void setFyPeriodPairs(List<FYPeriodPair> fyPeriodPairs) {
        this.fyPeriodPairs = fyPeriodPairs;
    }

    public Map<String, DynamicObject> getAuditMap() {
        return auditMap;
    }

    public void setAuditMap(Map<String, DynamicObject> auditMap) {
        this.auditMap = auditMap;
    }

    public Map<String, DynamicObject> getProcessMap() {
        return processMap;
    }

    public void setProcessMap(Map<String, DynamicObject> processMap) {
        this.processMap = processMap;
    }

    public int getViewDataunit() {
        return viewDataunit;
    }

    public void setViewDataunit(int viewDataunit) {
        this.viewDataunit = viewDataunit;
    }

    public BigDecimal getDivisor() {
        return divisor;
    }

    public void setDivisor(BigDecimal divisor) {
        this.divisor = divisor;
    }

    public String getScaleStr() {
        return scaleStr;
    }

    public void setScaleStr(String scaleStr) {
        this.scaleStr = scaleStr;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public HashMap<String, DataTypeAcctCacheInfo> getDataTypeMap() {
        return dataTypeMap;
    }

    public void setDataTypeMap(HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        this.dataTypeMap = dataTypeMap;
    }

    public boolean isCsl() {
        return isCsl;
    }

    public void setCsl(boolean csl) {
        isCsl = csl;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public DynamicObject getCyObj_view() {
        return cyObj_view;
    }

    public void setCyObj_view(DynamicObject cyObj_view) {
        this.cyObj_view = cyObj_view;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public String getFileruleStr() {
        return fileruleStr;
    }

    public void setFileruleStr(String fileruleStr) {
        this.fileruleStr = fileruleStr;
    }

    public String getSheetruleStr() {
        return sheetruleStr;
    }

    public void setSheetruleStr(String sheetruleStr) {
        this.sheetruleStr = sheetruleStr;
    }

    public String getFiletxt() {
        return filetxt;
    }

    public void setFiletxt(String filetxt) {
        this.filetxt = filetxt;
    }

    public String getSheettxt() {
        return sheettxt;
    }

    public void setSheettxt(String sheettxt) {
        this.sheettxt = sheettxt;
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public void setCompleteSheet(AtomicInteger completeSheet) {
        this.completeSheet = completeSheet;
    }


    public ReportMultiExportService() {
    }

    public void setReportStatus(List<String> reportStatus) {
        this.reportStatus = reportStatus;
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

    public List<String> getReportStatus() {
        return reportStatus;
    }

    public TempReportInfo getTempReportInfo() {
        return tempReportInfo;
    }

    public void setTempReportInfo(TempReportInfo tempReportInfo) {
        this.tempReportInfo = tempReportInfo;
    }

    public boolean isJQExport() {
        return isJQExport;
    }

    public void setJQExport(boolean JQExport) {
        isJQExport = JQExport;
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

    public void setExportXml(boolean exportXml) {
        isExportXml = exportXml;
    }

    public boolean isFormatEnum() {
        return isFormatEnum;
    }

    public void setFormatEnum(boolean formatEnum) {
        isFormatEnum = formatEnum;
    }

    public List<Long> getUnExportOrgs() {
        return unExportOrgs;
    }

    public void setUnExportOrgs(List<Long> unExportOrgs) {
        this.unExportOrgs = unExportOrgs;
    }

    public List<String> getMcStatus() {
        return mcStatus;
    }

    public void setMcStatus(List<String> mcStatus) {
        this.mcStatus = mcStatus;
    }

    public Long getIsSchemeId() {
        return isSchemeId;
    }

    public void setIsSchemeId(Long isSchemeId) {
        this.isSchemeId = isSchemeId;
    }

    public Map<String, String> getFileNm2OrgMap() {
        return fileNm2OrgMap;
    }

    public void setFileNm2OrgMap(Map<String, String> fileNm2OrgMap) {
        this.fileNm2OrgMap = fileNm2OrgMap;
    }

    public HashMap<String, List<FloatAreaInfo>> getNexusMap() {
        return nexusMap;
    }

    public void setNexusMap(HashMap<String, List<FloatAreaInfo>> nexusMap) {
        this.nexusMap = nexusMap;
    }

    public String getFileAddress() {
        return fileAddress;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public List<String> getFileList() {
        return fileList;
    }

    public void setFileList(List<String> fileList) {
        this.fileList = fileList;
    }

    public Set<String> getNoEffectiveOrg() {
        return noEffectiveOrg;
    }

    public void setNoEffectiveOrg(Set<String> noEffectiveOrg) {
        this.noEffectiveOrg = noEffectiveOrg;
    }

    public HashMap<String, String> getFileNm2UrlMap() {
        return fileNm2UrlMap;
    }

    public void setFileNm2UrlMap(HashMap<String, String> fileNm2UrlMap) {
        this.fileNm2UrlMap = fileNm2UrlMap;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    public boolean isPackDownload() {
        return isPackDownload;
    }

    public void setPackDownload(boolean packDownload) {
        isPackDownload = packDownload;
    }

    public String getSourcestyle() {
        return sourcestyle;
    }

    public void setSourcestyle(String sourcestyle) {
        this.sourcestyle = sourcestyle;
    }

    public Map<String, DynamicObject> getDimNum2Items() {
        return dimNum2Items;
    }

    public void setDimNum2Items(Map<String, DynamicObject> dimNum2Items) {
        this.dimNum2Items = dimNum2Items;
    }

    public String getFloatdispay() {
        return floatdispay;
    }

    public void setFloatdispay(String floatdispay) {
        this.floatdispay = floatdispay;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public Table<String, Long, Long> getSrcTmp2RightId() {
        return srcTmp2RightId;
    }

    public ReportExportInfo getCurrentFileInfo() {
        return currentFileInfo;
    }

    public void setCurrentFileInfo(ReportExportInfo currentFileInfo) {
        this.currentFileInfo = currentFileInfo;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getWatermark() {
        return watermark;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    
    
	// Once the filter view exists, applies the first member of every template filter dimension to
	// the sheet model. Non-custom members are resolved by getMember, with entity members replaced
	// by the current org from the cube. Custom members are resolved by their member property,
	// taking the first match. Each choice goes into the filter and into row and column system
	// values through LinkReportUtil.
	private void initDefaultFirstFilterDomain(TemplateModel tmpModel, SpreadManager sm, DynamicObject orgDy) {
        ORM orm = ORM.create();
        // Dimensions without members are skipped and keep whatever the filter already holds.
        for (FilterDimensionEntry e : tmpModel.getFilterDimensionEntries()) {
            if (e.getMembers() == null || e.getMembers().isEmpty()) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            // Only the first configured member is used. The deep copy below lets the code change
            // its id and name without touching the template.
            FilterDimMember srcm = e.getMembers().get(0);
            // 深拷贝成员，避免修改模板中的原对象
            FilterDimMember m =
            (FilterDimMember) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(srcm));
            // Custom members select by property rather than by id, so they take the other branch.
            if (!m.isCustom()) {
            	  // For the entity dimension the filter always shows the current org, whatever
            	  // member the template lists.
            	  if (entityNum.equals("bcm_entitymembertree")) {
                      IDNumberTreeNode node = MemberReader.findEntityMemberById(cube, orgDy.getLong("id"));
                      m.setId(node.getId());
                      m.setName(node.getName());
                      m.setNumber(node.getNumber());
                  }
                // getMember may pick a child, sibling or descendant for a range scope. Its id is
                // then forced back to the filter member's id.
                IDimMember member = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
                member.setId(m.getId());
                long id = member.getId();
                memberDyna.set("id", id);
                memberDyna.set("number", member.getNumber());
                memberDyna.set("name", member.getName());
                IDimension newVal = ReportAdapter.dyMemberToFilterDimHasId(e.getDimension(), memberDyna);
                // Changes the filter first, then the system values that depend on it.
                sm.getFilter().changeFilterDim(newVal, sm);
                LinkReportUtil.changeRCSysValue(newVal, sm);
            } else {
                MembProperty prop = m.getMembProperty();
                // A custom member without a property, or whose property matches nothing, leaves
                // that dimension unchanged.
                if (prop == null) {
                    continue;
                }
                DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils
                        .queryMemberByMembProperty(prop.getCustomProperty(),
                                Lists.newArrayList(prop), m.getDimension());
                // The first matching member is used; the query order decides which one that is.
                if ((null == members) || (members.isEmpty())) {
                    continue;
                }
                entityNum = m.getDimension().getMemberEntityNumber();
                DynamicObjectType entiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                memberDyna = new DynamicObject(entiyType, null);
                memberDyna.set("id", members.get(0).get("id"));
                memberDyna.set("number", members.get(0).get("number"));
                memberDyna.set("name", members.get(0).get("name"));
                sm.getFilter().changeFilterDim(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
                LinkReportUtil.changeRCSysValue(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
            }
        }
    }

	// Resolves a template member with a range scope to one concrete DimMember, checking membCache
	// under "id#scope" first. RangeEnum VALUE_20 or VALUE_40 picks a child, VALUE_60 a sibling,
	// and VALUE_90 or VALUE_110 a descendant or the member itself, leaf for 90 and non-leaf for
	// 110. Any other scope uses the member as given. Returns null when a query finds nothing.
	// Results are not cached here; initSpreadFilter stores them.
	protected IDimMember getMember(Member m, IDimension dim) {
		int scope = m.getScope();
		long memberid = m.getId();
		IDimMember member = null;
		String key = memberid + "#" + scope;
		// The key combines id and scope, because the same member with a different scope resolves
		// differently.
		if (membCache.containsKey(key)) {
			return membCache.get(key);
		}
		// Child lookup by parent id: the first child by level and dseq becomes the member.
		if (scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()) {
			QFilter qf = new QFilter("parent", "=", memberid);
			DynamicObject dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] { qf });
			if (dot != null) {
				member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("name"), dim);
			}
		} else if (scope == RangeEnum.VALUE_60.getValue() ) {
			// Sibling lookup: read the parent, then take the first other child of that parent.
			QFilter qf = new QFilter("id", "=", memberid);
			DynamicObject dot = queryOne(m.getDataEntityNumber(), "parent", new QFilter[] { qf });
			if (dot != null) {
				long parentid = dot.getLong("parent");
				QFilter qf1 = new QFilter("parent", "=", parentid);
				QFilter qf2 = new QFilter("id", "!=", memberid);
				dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] { qf1,qf2});
			}
			if (dot != null) {
				member = new DimMember(dot.getString("name"), dot.getString("number"),dot.getString("simpleName"), dim);
			}
		} else if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) {
			// The member's longnumber is the prefix for a descendant search. Descendants share the
			// prefix followed by "!", and the member itself matches by equality.
			String pLongNum = QueryServiceHelper
					.queryOne(m.getDataEntityNumber(), "longnumber", new QFilter[] { new QFilter("id", "=", m.getId()) })
					.getString("longnumber");
			DynamicObject dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] {
					new QFilter("longnumber", "like", pLongNum + '!' + "%").or(new QFilter("longnumber", "=", pLongNum)),
					new QFilter("model", "=", modelId), new QFilter("isleaf", "=", scope == RangeEnum.VALUE_90.getValue()) });
			List<String> items = new ArrayList<>();
			new MembRangeItem(m.getDataEntityNumber(), m.getId(), m.getNumber(),RangeEnum.getRangeByVal(m.getScope()),false, modelId).matchItems(c->items.add(c.number));
			if (dot != null) {
				member = new DimMember(dot.getString("name"), dot.getString("number"),dot.getString("simpleName"), dim);
			}
		} else {
			// Scopes without expansion keep the member's own name and number; the name also serves
			// as its short name.
			member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
		}
		return member;
	}

	// Returns the first row ordered by level then dseq, limited to one row, or null when nothing
	// matches.
	private DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection list =  QueryServiceHelper.query(this.getClass().getName(), entityName, selectFields, filters, "level, dseq",1);
        return list.isEmpty() ? null : list.get(0);
    }

	// Builds a JSON map from member entity number (dimension.membermodel) to {name, number, id},
	// for scene, year, period, currency and the current org. initSpreadFilter pins page dimensions
	// to these members, and getCommonFilterMap flattens the map for workpapers.
	private JSONObject collectDimensionInfo(DynamicObject orgDy, FYPeriodPair currenctfp, boolean isViewEntity) {
        List<DynamicObject> dims = getCommonFilter(currenctfp, orgDy, isViewEntity);
        JSONObject dimInfoMap = new JSONObject();
        for (DynamicObject dy : dims) {
            Map<String, Object> dimItem = new HashMap<>(16);
            dimItem.put("name", dy.getString("name"));
            dimItem.put("number", dy.getString("number"));
            dimItem.put("id", dy.getLong("id"));
            dimInfoMap.put(dy.getString("dimension.membermodel"), JSONObject.toJSON(dimItem));
        }
        // 组织维度单独加入
        String orgName = orgDy.getString("name");
        String orgNumber = orgDy.getString("number");
        long orgId = orgDy.getLong("id");
        Map<String, Object> dimItem = new HashMap<>(16);
        dimItem.put("name", orgName);
        dimItem.put("number", orgNumber);
        dimItem.put("id", orgId);
        // The org is keyed by its entity number; an earlier entry under the same key would be
        // replaced.
        dimInfoMap.put("bcm_entitymembertree", JSONObject.toJSON(dimItem));
        return dimInfoMap;
    }

	/**
	 * 拿到情景、年和期间,币别
	 */
	private List<DynamicObject> getCommonFilter(FYPeriodPair currenctfp, DynamicObject orgDy, boolean isViewEntity) {
		// Returns the scene, year, period and currency members for a sheet, and stores the
		// currency in cyDy for dealDataUnit. With view currency EC or DC and an entity view, the
		// real currency comes from TransMemberUtil for the org's source id and the current
		// process. Otherwise the view currency member is used as is. Currency members are cached
		// by number in cyNumber2Dy.
		String selectProperties = "id,number,name,dimension,dimension.membermodel,dimension.number";
		initSceneDy();
		DynamicObject currency;
		DynamicObject year = currenctfp.getFy();
		DynamicObject period = currenctfp.getPeriod();
		// EC and DC stand for per-org currencies, so they must be resolved for each org.
		if ((cyObj_view.getString("number").equals("EC") || cyObj_view.getString("number").equals("DC"))) {
			// The org id must be a key of storageIds2sID; transStorageOrg builds that map from the
			// exported orgs.
			long orgId = tempReportInfo.getOrgInfo().storageIds2sID.get(orgDy.getLong("id"));
			String cyNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId,
					process.getString("number"),
					cyObj_view.getString("number"), 0L, 0L).p2;
			// Without the entity dimension in the view or page, the sheet keeps the EC/DC member
			// itself.
			String cyNumber = isViewEntity ? cyNum : cyObj_view.getString("number");
			// Caching by number means later orgs with the same currency skip the load;
			// getExitReportMap also reads this cache.
			if (cyNumber2Dy.get(cyNumber) == null) {
				QFilter f = new QFilter("number", "=", cyNumber);
				f.and(new QFilter("model", "=", modelId));
				currency = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", selectProperties,
						new QFilter[] {f });
				cyNumber2Dy.put(cyNumber, currency);
			}else {
				currency = 	cyNumber2Dy.get(cyNumber);
			}
		} else {
			String cyNumber = cyObj_view.getString("number");
			if (cyNumber2Dy.get(cyNumber) == null) {
				currency = BusinessDataServiceHelper.loadSingle(cyObj_view.getLong("id"), "bcm_currencymembertree",
						selectProperties);
				cyNumber2Dy.put(cyNumber, currency);
			}else {
				currency = 	cyNumber2Dy.get(cyNumber);
			}
		}
		List<DynamicObject> dys = new ArrayList<>(10);
		cyDy = currency;
		dys.add(scene);
		dys.add(year);
		dys.add(period);
		dys.add(currency);
		return dys;
	}

	// True when the view currency is EC or DC, or equals the org's own currency. Any exception is
	// logged and treated as false.
	public boolean isEC(DynamicObject orgdy) {
        try {
        	if (cyObj_view.getString("number").equals("EC") || cyObj_view.getString("number").equals("DC")) {
    			return true;
    		}
    		if (!cyObj_view.getString("number").equals(orgdy.getString("currency.number"))) {
    			return false;
    		}
    		return true;
        }catch(Exception e) {
            log.error(e);
            return false;
        }
		
	}

	// Loads scene from scene_view only once, then lets a configured SCENARIO default in
	// dimNum2Items override it. scene_view must be set while scene is still null.
	protected void initSceneDy() {
		String selectProperties = "id,number,name,dimension,dimension.membermodel";
		DynamicObject sceneDy = scene_view;
		if (scene==null) {
			scene = BusinessDataServiceHelper.loadSingleFromCache(sceneDy.getLong("id"), "bcm_scenemembertree",
					selectProperties);
		}
		// The override runs on every call, so a configured scenario always wins over scene_view.
		if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
			scene = dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber());
		}
	}
	
    /**
     * 获得公共维度的成员编码和id
     */
    public  Map<String, Pair<String,Long>> getCommonFilterMap(DynamicObject orgDy, FYPeriodPair currenctfp) {
        // Flattens collectDimensionInfo, with the currency resolved per org, into entity number →
        // (member number, id). It then adds bcm_model → (model number, model id) for the workpaper
        // helper.
        Map<String,Pair<String,Long>> commonFilterMap = new HashMap<>(16);
        JSONObject dims = collectDimensionInfo(orgDy, currenctfp,true);
        
        for(Map.Entry<String,Object> entry :dims.entrySet()) {
        	JSONObject item = (JSONObject) entry.getValue();
            commonFilterMap.put(entry.getKey(), Pair.onePair(item.getString("number"), item.getLong("id")));
        }
        // 模型编码和内部id
        String modelNumber = MemberReader.findModelNumberById(this.modelId);
        commonFilterMap.put("bcm_model", Pair.onePair(modelNumber,this.modelId));
        return commonFilterMap;
    }

	/**
     * 根据报表模板和维度成员编码获取spread报表对象
     */
    public SpreadManager getSpreadModel(TemplateModel temp, DynamicObject orgDy, FYPeriodPair currenctfp) {
        // Always starts from the template's report data and ignores any saved report;
        // initSpreadFilter then pins its members.
        SpreadManager spm =  JsonSerializerUtil.toSpreadManager(temp.getRptData());
        initSpreadFilter(spm, temp, orgDy,currenctfp);
        return spm;
    }

	// Configures and runs float expansion for one sheet. floatdispay sets the member display: "0"
	// name, "1" number, "2" name and number, "4" short name, any other value none. The org and
	// period suppliers, scene and the org's consolidation scheme are set. With the isextfloatsplit
	// config, extended reports load up front; otherwise the handler is passed to the float
	// implementation. Sets fileContext.isFloat when the sheet has any extended area or base point.
	protected AutoFloatWithoutViewHandle autoFloat(long orgId, String orgNum, SpreadManager sm,
			TemplateModel templateModel,FYPeriodPair currenctfp) {
		ExtReportViewHandle viewHandle = new ExtReportViewHandle();
		String modelShowNumber = MemberReader.findModelSNumberById(this.getModelId());
		// Clears old sequence data before expansion, so sequence columns are rebuilt from scratch.
		AutoFloatUtil.clearOldSeqInfo(sm);

		ExtReportModelHandle modelHandle = new ExtReportModelHandle(this.getModelId(), modelShowNumber, sm,
				templateModel, viewHandle);
		AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(sm, templateModel);

		impl.setModelId(this.modelId);
		// Any extended area marks the sheet as floating; setSheetValue then runs floatSpreadJson.
		for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getExtendInfo() != null) {
				fileContext.isFloat = true;
				break;
			}
		}
		// The handler and the implementation get the same pattern, so both show floated members
		// the same way.
		if ("0".equals(floatdispay)) {
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
		} else if ("1".equals(floatdispay)) {
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
		} else if ("2".equals(floatdispay)) {
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
		} else if ("4".equals(floatdispay)) {
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.SIMPLENAME);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.SIMPLENAME);
		} else {
			impl.setFloatDisplayPattern(null);
			modelHandle.setFloatDisplayPattern(null);
		}
		// The org supplier resolves org-relative members, and the period supplier resolves year-
		// and period-relative ones for the scene.
		impl.setRelaMembSupplier(getOrgRelaMembSupplier(orgId, orgNum));
		impl.setPeriodSupplier(new PeriodRelaMembSupplier(cube, 
				  currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"), scene.getString("number")));
		impl.setSceneNumber(this.getScene_view().getString("number"));
		for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
				continue;
			}
			for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
				fileContext.isFloat = true;
				// Records each base point's direction through the static cacheFloatType, then
				// flags the sheet as floating.
				AutoFloatWithoutViewHandle.cacheFloatType(basePointInfo.isDirectHoriz());
			}
		}
		// The org must be in tempReportInfo's id map, and its cslscheme.id must have been loaded
		// there.
		impl.setOrgSchemeId(tempReportInfo.getId2OrgDys().get(orgId).getLong("cslscheme.id"));
		// With isextfloatsplit on, extended reports load before autoFloat and the handler is not
		// attached.
		if (ConfigServiceHelper.getBoolParam(modelId, "isextfloatsplit")) {
			modelHandle.autoLoadExtReport(sm, getOrgRelaMembSupplier(orgId, orgNum),null );
		} else {
			impl.setExtModelHandle(modelHandle);
		}
		impl.autoFloat(isCsl, orgNum);
		return impl;
	}

	
	// Replaces the placeholder members CurrentPeriod and LastPeriod in every area's row and column
	// dimensions with real period numbers. The previous period is resolved once per thread and
	// falls back to the current period when none exists. Returns true when a LastPeriod
	// placeholder was found while currentPeriod is the first period.
	public Boolean initCellPeriod(final SpreadManager spreadModel, String currentPeriod) {
		// The thread-cache key includes the period, so each distinct period is looked up once per
		// thread.
		String lastPeriod =  ThreadCache.get(currentPeriod + "'s lastperiod", () -> {
			Optional<String> opt = PeriodUtils.getLastPeriod(cube, currentPeriod, false);
			if(opt.isPresent()) {
				return opt.get();
			}else {
				return null;
			}
		});
	    // With no previous period, LastPeriod resolves to the current period.
	    if(lastPeriod== null) {
	    	lastPeriod = currentPeriod;
	    }
		// Stays false unless both conditions meet at least once across all areas.
		Boolean isExistJanLastPeirod = Boolean.FALSE;
		Boolean isFirstPeriod =PeriodUtils.isFirstPeriod(getModelNumber(), currentPeriod);
	    Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = spreadModel.getAreaManager().iterator();
		while(it.hasNext()) {
			Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
			Tuple<RowDimDomain, ColumnDimDomain> value = e.getValue();
			// The tuple holds the row domain in k and the column domain in v; both get identical
			// treatment.
			if(value.v!=null) {
				for(IDimension d:value.v.getDimensions()) {
					if(d.getNumber().equals("Period")) {
						for(IDimMember m:d.getMembers()) {
							if(m!=null && m.getNumber().equals("CurrentPeriod")) {
								m.setNumber(currentPeriod);
							}else if(m!=null && m.getNumber().equals("LastPeriod")) {
								if(!isExistJanLastPeirod  && isFirstPeriod) {
									isExistJanLastPeirod =Boolean.TRUE;
								}
								m.setNumber(lastPeriod);
							}
						}
					}
				}
			}
			// Same replacement for the row domain.
			if(value.k!= null) {
				for(IDimension d:value.k.getDimensions()) {
					if(d.getNumber().equals("Period")) {
						for(IDimMember m:d.getMembers()) {
							if(m!=null && m.getNumber().equals("CurrentPeriod")) {
								m.setNumber(currentPeriod);
							}else if(m!=null && m.getNumber().equals("LastPeriod")) {
								if(!isExistJanLastPeirod && isFirstPeriod) {
									isExistJanLastPeirod =Boolean.TRUE;
								}
								m.setNumber(lastPeriod);
							}
						}
					}
				}
			}
		}
		return isExistJanLastPeirod;
	}

    /**
     * 初始化报表的视图维与页面维过滤
     *
     * @param spm
     * @param temp
     * @param orgDy
     * @param currenctfp
     */
    protected void initSpreadFilter(SpreadManager spm, TemplateModel temp, DynamicObject orgDy, FYPeriodPair currenctfp) {
        // Without a filter, builds the view and page domains from the template. With an existing
        // filter (a saved report), only the audit trail and process page members are replaced with
        // the current ones.
        FilterView spmFilter = spm.getFilter();
        if (spmFilter == null) {
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();
            IDimension dim = null;
            IDimMember member = null;
            // True when any view, page or page-property dimension is the entity dimension.
            // collectDimensionInfo then resolves EC/DC to the org's own currency.
            boolean isViewEntity = false;
            Predicate<String> testEntity = s -> (s.equals("bcm_entitymembertree"));
            for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }
            for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }
            for (PageDimPropEntry v : temp.getPagePropEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }
            // View dimensions take their fixed template members as they are.
            for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                log.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                dim.addMember(member);
                view.addDimension(dim);
            }
            // Collected after isViewEntity is known, because the currency depends on it.
            JSONObject dims = collectDimensionInfo(orgDy, currenctfp, isViewEntity);
            for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                // Page dimensions covered by the common members (scene, year, period, currency,
                // org) take those members, whatever the template lists.
                if (dims.containsKey(entityNumber)) {
                    JSONObject item = (JSONObject) dims.get(entityNumber);
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else {
                    // An entity page dimension with no default member and no common entry stops
                    // the export with a user message.
                    if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)) {
                        throw new KDBizException(ResManager.loadKDString("组织成员默认成员未设置！", "ReportMultiExportService_1", "fi-bcm-formplugin", new Object[0]));
                    }
                    Member vMemb = v.getMembers().get(0);
                    // Process and audit trail resolve the template member for its dimension, then
                    // take the current member's number.
                    if ("bcm_processmembertree".equals(entityNumber)) {
                        Member m = vMemb;
                        member = getMember(m, dim);
                        member.setNumber(process.getString("number"));
                        log.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                    } else if ("bcm_audittrialmembertree".equals(entityNumber)) {
                        Member m = vMemb;
                        member = getMember(m, dim);
                        member.setNumber(audittrial.getString("number"));
                    } else {
                        // Other dimensions use the default from dimNum2Items when one is
                        // configured, and otherwise the template's first member.
                        DynamicObject dataSchemeDy = dimNum2Items.get(v.getDimension().getNumber());
                        if (dataSchemeDy != null) {
                            Member m = new Member();
                            m.setId(dataSchemeDy.getLong("id"));
                            m.setName(dataSchemeDy.getString("name"));
                            m.setNumber(dataSchemeDy.getString("number"));
                            member = getMember(m, dim);
                        } else {
                            Member m = vMemb;
                            member = getMember(m, dim);
                        }
                    }
                    // Caches the resolved member under the template member's id#scope, so later
                    // getMember calls for it return this choice.
                    membCache.put(vMemb.getId() + "#" + vMemb.getScope(), member);
                }
                dim.addMember(member);
                page.addDimension(dim);
            }
            // Property-based page entries use the common member when one exists, and otherwise the
            // first member matching the property codes.
            for (PageDimPropEntry v : temp.getPagePropEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                    JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    // 按指定属性码取成员
                    DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(), v.getAllMembProperties(), v.getDimension());
                    // When no member matches, the dimension is still added to the page, but
                    // without a member.
                    if (members != null && !members.isEmpty()) {
                        Member m = new Member();
                        m.setName(members.get(0).getString("name"));
                        m.setNumber(members.get(0).getString("number"));
                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                page.addDimension(dim);
            }
            // The filter must be in place before initDefaultFirstFilterDomain, which changes its
            // dimensions.
            spm.setFilter(new FilterView(view, page));
            initDefaultFirstFilterDomain(temp, spm, orgDy);
        } else {
            // Saved layouts keep every other page member and only follow the current audit trail
            // and process.
            for (IDimension dimension : spmFilter.getPageDomain().getDimensions()) {
                if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(audittrial.getString("name"), audittrial.getString("number"), null, dimension);
                    dimension.addMember(dimMember);
                } else if (DimTypesEnum.PROCESS.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(process.getString("name"), process.getString("number"), null, dimension);
                    dimension.addMember(dimMember);
                }
            }

        }
    }


    
    // Counts finished sheets; dealProgress reports it as a percentage of tempReportInfo's size.
    protected AtomicInteger completeSheet = new AtomicInteger(0);

    private static final long serialVersionUID = 5837583443464601633L;


    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true,
            ReportMultiExportTask.class);

    protected static final String NUMBER = "number";

    public static final String SPLITSTR = "|";

    protected static final String MODEL = "model";

    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    protected static final String FORMULA = "formula";

    protected static final String VALUE = "value";

    protected static final String ORG_ENTRY = "orgentry";

    protected static final String REPORT_ENTRY = "reportentry";

    protected List<String> rNumbers = new ArrayList<>(16);  // 仅当需要根据数据页签排序导出报表时候


    protected HashMultimap<String, String> sheetName2Name = HashMultimap.create();// sheet页签名称

    protected Set<String> numbers;// 公式编码集合

    /* 报表穿透参数大类信息 */
    protected DynamicObject audittrial;

    protected DynamicObject process; // 当前查询的流程

    protected DynamicObject scene; //当前查询的场景

    protected DynamicObject cslscheme_view; // 合併场景视图

    protected DynamicObject cyDy; //当前的币种

    protected DynamicObject scene_view;

    /**
     * 币别编码-》币别
     */
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);

    protected List<String> reportStatus; // 汇报状态

    protected List<String> mcStatus; // 合并状态

    protected DynamicObject startYear;// 开始年成员

    protected DynamicObject endYear;// 结束年成员

    protected DynamicObject startPeriod;// 开始期间成员

    protected DynamicObject endPeriod;// 结束期间成员

    protected DynamicObjectCollection tempDoc; // 模板

    protected DynamicObjectCollection orgDoc; // 组织

    // Maps year|period → source template id → the template id valid for that period's version.
    // initService also adds rows keyed by a full report key, mapping a saved report's template to
    // itself.
    protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();

    // excel文件名称类型
    protected String excelfiletype;

	/**
	 * 导出申请的时段维list
	 */
	protected List<FYPeriodPair> fyPeriodPairs;

    protected Map<String, DynamicObject> auditMap = new HashMap<>(16); // 状态Map

    protected Map<String, DynamicObject> processMap = new HashMap<>(16);


    //开始的数据准备阶段不导出的组织
    protected List<Long> unExportOrgs = new ArrayList<>(10);

    //是否启用JQ导出
    protected boolean isJQExport = false;

    //是否导出INI文件
    protected boolean isExportINI = false;

    //是否合并INI文件
    protected boolean isMergeINI = false;

    //是否导出XML
    protected boolean isExportXml = false;

    /**
     * 是否格式化枚举值
     */
    protected boolean isFormatEnum = false;

    //方案ID
    protected Long isSchemeId = 0L;

    //文件名字->组织maps
    protected Map<String, String> fileNm2OrgMap = new LinkedHashMap<>(16);

    //文件名字->浮动联动maps
    protected HashMap<String, List<FloatAreaInfo>> nexusMap = new HashMap<>(16);

    //是否为报表 默认不是
    protected boolean isReport = false;

    //导出的时候的文件路径
    protected String fileAddress;

    //文件名称列表
    protected List<String> fileList = new ArrayList<>(16);

    //未生效版本的无法导出的组织
    protected Set<String> noEffectiveOrg = new HashSet<>(16);

    // 文件名称-》URL
    public HashMap<String, String> fileNm2UrlMap = new HashMap<String, String>(16);

    //压缩包名称
    protected String zipFileName = "unname";

    boolean unweave; // 本模板导出是否启用非平铺导出

    //是否打包下载
    protected boolean isPackDownload = false;

    //取数类型
    protected String sourcestyle = "1";

    //浮动区域展示形式
    protected String floatdispay = "1";

    //表样类型
    protected String filetype = "3";

    // When true and a saved report is supplied, getOlapValue takes the data unit from the saved
    // report's layout.
    protected boolean keepSomeSetting;

    // Template number → user-defined number, or name in the next field. An empty value means the
    // template's own is used.
    public Map<String, String> rptNum2Defined = new HashMap<>(16);

    public Map<String, String> rptName2Defined = new HashMap<>(16);

    // 需要进行增值导出的组织
    public Map<String, Map<String, String>> jqOrgMappingsingleMap;

    // 要进行增值导出的每个组织对应的批次编号，对应批次编号有哪些组织
    public Map<String, Set<String>> reportData2OrgMap;

    /**
     * 需要转换金额单位的所有数值单元格
     * 单元格位置信息 row@col
     */
    protected Set<String> dataCells = new HashSet<>(16);

    private Consumer<Integer> taskConsumer;

    public long currentRptId = 0L;

    protected ExportGCExcelCache excelCache;

    // Stores the JQ mapping after replacing each org's report-data-type code with its display name
    // from report data select scheme "2", when such a name exists. The passed maps are changed in
    // place.
    public void setJqOrgMappingsingleMap(Map<String, Map<String, String>> jqOrgMapping) {
        // 将数据类型编码替换为名称
        ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()), "2");
        Map<String, String> nameMap = rdss.getNames();
        jqOrgMapping.forEach((k, v) -> {
            String name = nameMap.get(v.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
            if (StringUtils.isNotEmpty(name)) {
                v.put(ExportFileRuleEnum.REPORTDATATYPE.getCode(), name);
            }
        });
        this.jqOrgMappingsingleMap = jqOrgMapping;
    }

    public void setReportData2OrgMap(Map<String, Set<String>> reportData2OrgMap) {
        this.reportData2OrgMap = reportData2OrgMap;
    }

    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer; // 设置进度条
    }

    public Consumer<Integer> getTaskConsumer() {
        return taskConsumer;
    }

    public String getIniRuleCode() {
        return iniRuleCode;
    }

    public void setIniRuleCode(String iniRuleCode) {
        this.iniRuleCode = iniRuleCode;
    }

    // A value of 1 means the data unit is read from the sheet. Any other value is used directly as
    // tmpDataunit.
    int viewDataunit = 0; // 数据单位

    String iniRuleCode = ""; // 规则编码

    /**
     * 币种精度导出时追加的小数位数
     */
    int tmpDataunit =0 ;

    // Equals 10 to the power tmpDataunit, set in getOlapValue. Example: unit 4 gives 10000, so
    // 50000 exports as 5.
    BigDecimal divisor = BigDecimal.ONE;

    String scaleStr = ""; // 小数位

    String newscaleStr = "";//结果按导出配置的小数位数进行显示

    // Decimal places for unit conversion. The value -1 means currency and account precision are
    // used instead.
    int scale = 2;

    private Map<String, Object> jsonChange = new HashMap<>(16);

    /**
     * 用于数据类型转换的map缓存
     */
    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    /**
     * 维度编码到页面维默认成员数据的映射
     */
    Map<String, DynamicObject> dimNum2Items = new HashMap<>(16);

    /**
     * 文件上下文
     */
    protected FileContext fileContext = new FileContext();

    protected static final String tracer_type = "rpt_export";

    protected static final String audit_name = "rpt_exportCount";

    // Per-sheet flags shared between the export steps. setSheetValue clears isFloat after each
    // sheet, and the report methods set isReport and isSaveByDim for each key.
    public static class FileContext implements Serializable {
        protected boolean isReport = false; // 是单张还是一张表
        protected boolean isFloat = false; // 是否关联报表
        protected boolean isSaveByDim = false; // 是否按照单维度资源表导出
        protected boolean unweave = true;


        public boolean isUnweave() {
            return unweave;
        }

        public void setUnweave(boolean unweave) {
            this.unweave = unweave;
        }

        public boolean isReport() {
            return isReport;
        }

        public boolean isFloat() {
            return isFloat;
        }

        public boolean isSaveByDim() {
            return isSaveByDim;
        }

        public void setReport(boolean report) {
            isReport = report;
        }

        public void setFloat(boolean aFloat) {
            isFloat = aFloat;
        }

        public void setSaveByDim(boolean saveByDim) {
            isSaveByDim = saveByDim;
        }
    }

    public boolean isKeepSomeSetting() {
        return keepSomeSetting;
    }

    public void setKeepSomeSetting(boolean keepSomeSetting) {
        this.keepSomeSetting = keepSomeSetting;
    }

    // Prepares the export. For each year-period pair, it maps every selected template id to the id
    // valid for that version into srcTmp2RightId; workpaper exports map each id to itself. It then
    // builds tempReportInfo, reads the user-defined number and name per template number (first
    // wins on duplicates), and sets the exact sheet total. tempDoc, orgDoc, fyPeriodPairs, scene,
    // the currency view, process and taskConsumer must be set first.
    public void initService() {
        // 初始化rightMap
        Set<Long> tempIds = tempDoc.stream().map(t -> t.getLong("report_number_id")).collect(Collectors.toSet());

        for (FYPeriodPair pair : fyPeriodPairs) {
            Map<Long, Long> source2Rights = new HashMap<>(16);
            // Workpapers are not versioned, so each template maps to itself.
            if (ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()) {
                for (Long id : tempIds) {
                    source2Rights.put(id, id);
                }
            } else {
                source2Rights = TemplateUtils.getRightTplIdByVersioned(modelId, pair.getFy().getLong("id"), pair.getPeriod().getLong("id"), tempIds);
            }
            for (Map.Entry<Long, Long> entry : source2Rights.entrySet()) {
                srcTmp2RightId.put(pair.getKey(), entry.getKey(), entry.getValue());
            }
        }
        tempReportInfo = this.getTempReportInfo(orgDoc, fyPeriodPairs);

        // The merge function keeps the first value when two rows share a template number.
        rptNum2Defined = tempDoc.stream().collect(Collectors.toMap(k -> k.getString("report_number.number"), v -> v.getString("definednumber"), (o1, o2) -> o1));
        rptName2Defined = tempDoc.stream().collect(Collectors.toMap(k -> k.getString("report_number.number"), v -> v.getString("definedname"), (o1, o2) -> o1));

        int pSheetSize = 0;
        // The exact total is the sum of woven and unwoven keys across all groups, replacing the
        // constructor's estimate.
        for (ReportExportInfo exportInfo : tempReportInfo.getExportInfos()) {
            pSheetSize += exportInfo.getWeavingSize() + exportInfo.getUnWeavingSize();
            // 将联动报表的模板也登记到srcTmp2RightId
            for (Map.Entry<String, DynamicObject> entry : exportInfo.getWeavings().entrySet()) {
                // Keyed by the full report key with the report's own template mapped to itself;
                // initWeavingReport checks this row as a fallback.
                srcTmp2RightId.put(entry.getKey(), entry.getValue().getLong("template.id"), entry.getValue().getLong("template.id"));
            }
        }
        tempReportInfo.setSize(pSheetSize);
        // 查询公式编码集合
        numbers = FormulaConfig.getInstance().getFormulaNumberSet();
        // Reports 0 percent, because 0 is a multiple of 5; taskConsumer must therefore be set by
        // now.
        dealProgress(false);
    }

    // Writes every export group as one spreadsheet file into a single in-memory zip and returns
    // its temp-cache URL. For each group it orders templates, then loops over group values,
    // emitting unwoven then woven sheets into out. Groups without sheets are skipped until the
    // last; if nothing was written by then, it throws. The zip is named after the last group's
    // file name.
    public String doMultiExport() {

        ByteArrayOutputStream oo = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(oo);
        SXSSFWorkbook workbook = new SXSSFWorkbook(10000);
        FileInfo fileInfo = null;
        try {

            boolean flag = false;
            int pSize = tempReportInfo.getExportInfos().size();
            int tag = 0;
            for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
                tag += 1;
                fileInfo = new FileInfo(null, 0);

                // Gives the template order for this group; the loop below removes duplicate
                // numbers.
                List<String> numSeqListSort = sortTemplateSeqByNumber(tempReportInfo.getAllTemps(), pair);
                // 按顺序来处理
                for (String str : numSeqListSort) {
                    // Keeps the first template whose number matches and skips numbers already
                    // added, so numSeqList follows the sorted order without repeats.
                    for (DynamicObject obj : tempReportInfo.getAllTemps().values()) {
                        if (obj.getString(NUMBER).equals(str) && !fileInfo.getNumSeqList().contains(str)) {
                            fileInfo.getNumSeqList().add(obj.getString(NUMBER));
                            break;
                        }
                    }
                }

                try {

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // excelfiletype "2" and "1" group sheets by org id; other values group by
                    // template number. getFyPeriodPair matches each key against this value.
                    for (String number : "2".equals(excelfiletype) ? tempReportInfo.getOrgIds() : "1".equals(excelfiletype) ? tempReportInfo.getOrgIds() : fileInfo.getNumSeqList()) {
                        initUnWeavingReport(tempReportInfo, fileInfo, pair, out, number, workbook);
                        initWeavingReport(tempReportInfo, fileInfo, pair, out, number, workbook);
                    }
                    // Files that produced no sheet are skipped while nothing has been written yet, except the
                    // last one, which raises the error below.
                    if (fileInfo.getSheetIndex() == 0 && !flag && tag != pSize) {
                        // TODO 怎么对zip文件进行处理
                        // TODO zip包为空的时候给对应文件提示
                        continue;
                    }
                    // flag records that at least one file reached the zip, which suppresses the
                    // final error.
                    if (fileInfo.getSheetIndex() != 0) {
                        flag = true;
                        // Appends "}}" to out before conversion, closing the JSON that the
                        // writeJson implementations produce.
                        out.write("}}".getBytes(StandardCharsets.UTF_8));
                        refreshSpread(fileInfo.getFileName(), out.toByteArray(), zipOutputStream);
                    } else {
                        // 当前过滤条件实际导出报表数量为0,且为最后一个时候。抛出信息
                        if (!flag && tag == pSize) {
                            throw new KDBizException(ResManager.loadKDString("当前过滤条件无报表导出。", "ReportMultiExportService_0", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                } catch (IOException e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                }
            }
        } finally {
            try {
                if (zipOutputStream != null) {
                    // closeEntry finishes the last entry opened by refreshSpread before the zip is
                    // closed.
                    zipOutputStream.closeEntry();
                    zipOutputStream.close();
                }
                if (oo != null) {
                    oo.close();
                }
            } catch (IOException e) {
                log.error(ThrowableHelper.toString(e));
            }
        }
        // Runs after the finally block, so the zip bytes are complete when they are saved.
        return downloadFile(oo, fileInfo);
    }


    // Returns template numbers for the group. Unwoven templates, included only when unweave is on,
    // and woven templates are sorted by their sequence field. When rNumbers is set, it is returned
    // as is. Numbers may repeat; doMultiExport drops the repeats.
    public List<String> sortTemplateSeqByNumber(Map<Object, DynamicObject> allTemps, ReportExportInfo keys) {

        List<DynamicObject> templs = new ArrayList<>();
        // Template-only keys count only when unweave is enabled, as in initUnWeavingReport.
        if (fileContext.unweave && keys.getUnweavings() != null) {
            for (String notExitReportkey : keys.getUnweavings()) {
                String[] strs = notExitReportkey.split("\\|");
                // Field 3 of fy|period|org|template is the template id.
                String tempid = strs[3];
                DynamicObject temp = allTemps.get(Long.valueOf(tempid));
                templs.add(temp);
            }
        }

        if (keys.getWeavings() != null) {
            for (Map.Entry<String, DynamicObject> entry : keys.getWeavings().entrySet()) {
                String[] strs = entry.getKey().split("\\|");
                String tempid = strs[3];
                DynamicObject temp = allTemps.get(Long.valueOf(tempid));
                templs.add(temp);
            }
        }

        List<String> numSeqList;
        // rNumbers, when given, fixes the order and overrides the sequence field.
        if (rNumbers.isEmpty()) {
            numSeqList = templs.stream().sorted(Comparator.comparing(t -> t.getInt("sequence"))).map(t -> t.getString(NUMBER)).collect(Collectors.toList());
        } else {
            numSeqList = rNumbers;
        }

        return numSeqList;
    }

    // Splits a report key fy|period|orgId|templateId once. getOrgId returns field 2 and getTempId
    // returns field 3.
    public static class KeyParamProvider {
        String key;
        String[] strs;

        public KeyParamProvider(String key) {
            this.key = key;
            this.strs = key.split("\\|");
        }

        public String getKey() {
            return key;
        }

        public String getTempId() {
            return strs[3];
        }

        public String getOrgId() {
            return strs[2];
        }

        public String[] getStrs() {
            return strs;
        }
    }

    String cube = null;


	// storageIds2sID maps storage org id to source org id. sOrgDys holds the storage-side orgs
	// whose ids are exported.
	public static class OrgInfo{

		Map<Long, Long> storageIds2sID;

		DynamicObjectCollection sOrgDys;

		public OrgInfo(
			Map<Long, Long> storageIds2sID,
			DynamicObjectCollection sOrgDys) {
			this.storageIds2sID = storageIds2sID;
			this.sOrgDys = sOrgDys;
		}
	}
	
	// Indexes saved reports by fy|period|entityId|templateId, keeping only reports in the wanted
	// currency. For view currency EC or DC, the wanted currency differs per org: TransMemberUtil
	// gives its number from the org's source id and the current process. Otherwise the report must
	// match the view currency id. A later report with the same key replaces an earlier one.
	public Map<String,DynamicObject> getExitReportMap(Map<Long,DynamicObject> id2OrgDys, List<DynamicObject> exitReports,
		OrgInfo orgInfo) {
		Map<String, DynamicObject> key2Reports = new HashMap<String, DynamicObject>(16);
		String cyNumberStr = cyObj_view.getString("number");
		
		long currencyId = cyObj_view.getLong("id");
		for (DynamicObject exitReport : exitReports) {
			// EC/DC lookups depend on process and on the storage map built by transStorageOrg.
			if("EC".equals(cyNumberStr)||"DC".equals(cyNumberStr)) {
				String cynumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgInfo.storageIds2sID.get(exitReport.getLong("entity.id")), process.getString("number"), cyObj_view.getString("number"), 0L, 0L).p2;
				// cyNumber2Dy must already hold this currency number; getCommonFilter and the
				// caller's setup fill it.
				long cyId = cyNumber2Dy.get(cynumber).getLong("id");
				if (exitReport.getLong("currency.id") == cyId) {
					String key = exitReport.getString("fyear.number") + "|" + exitReport.getString("period.number") + "|"
							+ exitReport.getString("entity.id") + "|" + exitReport.getString("template.id");
					// The key omits currency, so at most one report per org, template and period
					// is kept.
					key2Reports.put(key, exitReport);
				}
			}else {
				if (exitReport.getLong("currency.id") == currencyId) {
					String key = exitReport.getString("fyear.number") + "|" + exitReport.getString("period.number") + "|"
							+ exitReport.getString("entity.id") + "|" + exitReport.getString("template.id");
					key2Reports.put(key, exitReport);
				}	
			}
		}
		return key2Reports;
	}
	
	// Lists every possible key fy|period|orgId|templateId, using the version-correct template id
	// from srcTmp2RightId. Templates with no version for a pair are skipped.
	public List<String> getAllReportKey(Map<Object, DynamicObject> temps, List<FYPeriodPair> fyPeriodPairs, List<String> orgIds) {
		List<String> keys = new ArrayList<String>(16);
		for (FYPeriodPair pair : fyPeriodPairs) {
			for (String orgId : orgIds) {
				for (Object o : temps.keySet()) {
					// The pair key is year|period, so adding orgId and the mapped template
					// completes the four-field key.
					if (srcTmp2RightId.get(pair.getKey(), o) != null) {
						String key =pair.getKey()+"|" + orgId + "|" + srcTmp2RightId.get(pair.getKey(), o);
						// Different source templates can map to the same version template, so the
						// contains check keeps keys unique.
						if (!keys.contains(key))
							keys.add(key);
					} 
				}
			}
		}
		return keys;
	}
	
	// Keys with no saved report in any status become unwoven, template-only sheets.
	public List<String> getNotExitReportKey(Map<String, DynamicObject> exitReports, Map<Object, DynamicObject> temps, List<FYPeriodPair> fyPeriodPairs, List<String> orgIds) {
		List<String> allKeys = getAllReportKey(temps, fyPeriodPairs, orgIds);
		allKeys.removeAll(exitReports.keySet());
		return allKeys;
	}
	
	// Loads the selected templates and, outside workpaper exports, every template in the same
	// groups, keyed by id. Returns an empty map when nothing is found.
	public Map<Object, DynamicObject> getAllTemplate() {
		Long[] tempIds = DynamicObjectCollectionUtil.getFieldPKArray(tempDoc, "report_number");
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,group",
				new QFilter[] { new QFilter("id", "in", tempIds) });
		Set<Long> groupids = doc.stream().map(d -> d.getLong("group")).collect(Collectors.toSet());
		
		QFilter allFilter = new QFilter("id", "in", tempIds);
		// Workpaper exports take only the chosen templates; group siblings are not added.
		if(!(ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex())) {
			QFilter groupFilter = new QFilter("group", "in", groupids);
			allFilter.or(groupFilter);
		}
		DynamicObjectCollection dys = QueryServiceHelper
				.query("bcm_templateentity",
						"id,number,name,templatecatalog.name,versionnumber,usage,templatetype,sequence,effectivedate,status,issavebydim",
						new QFilter[] { allFilter });
		
		if (dys != null && !dys.isEmpty()) {
			// Keys are the id objects from the query and are looked up elsewhere with Long ids.
			return Lists.newArrayList(dys).stream().collect(Collectors.toMap(k -> k.get("id"), v -> v));
		}	
		return new HashMap<Object, DynamicObject>();
	}
	
	// Splits keys into ReportExportInfo groups, one per output file. excelfiletype "0" makes one
	// group per year-period and org, "1" one per year-period and template, and other values one
	// per org and template across periods. Each group carries its unwoven keys (only when unweave
	// is on) and its saved reports. Groups with only unwoven keys get a null saved map; groups
	// with only saved reports get an empty key list.
	@SuppressWarnings("null")
	public List<ReportExportInfo> classifySheet2JsonObject(List<FYPeriodPair> fyPeriodPairs,List<String> notExitReports,Map<String,DynamicObject> exitReports, Map<Long,DynamicObject> id2OrgDys ) {
		List<ReportExportInfo> reInfos = new ArrayList<ReportExportInfo>(10);
		List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = getFilterAnalyier();
		// Every group shares the same filter combinations; the report methods pick them by
		// template.
		if ("0".equals(excelfiletype)) {
			for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
				for (Long aLong : id2OrgDys.keySet()) {
					// Compares keys by reference. Each key string occurs once in exitReports, so
					// no two keys collide.
					Map<String,DynamicObject> map = new IdentityHashMap<String,DynamicObject>(exitReports.size());
					for (Entry<String,DynamicObject> entry: exitReports.entrySet())
					{
						String[] strs = entry.getKey().split("\\|");
						// Matches fy|period|orgId. Example: key Y|P|100|7 joins the group for pair
						// Y|P and org 100.
						if ((strs[0]+"|"+strs[1]+"|"+strs[2]).equals(fyPeriodPair.getKey()+"|"+aLong)) {
							map.put(entry.getKey(), entry.getValue());
						}
					}
					List<String> notExitReportKeys = new ArrayList<String>(notExitReports.size());
					if(isUnweave()) {
						for (String key : notExitReports) {
							String[] strs = key.split("\\|");
							if ((strs[0]+"|"+strs[1]+"|"+strs[2]).equals(fyPeriodPair.getKey()+"|"+aLong)) {
								notExitReportKeys.add(key);
							}
						}
					}
					ReportExportInfo exportInfo = new ReportExportInfo(notExitReportKeys, map,filterAnalyiers);
					reInfos.add(exportInfo);
				}
				
			}

		} else if ("1".equals(excelfiletype)) {
			// Template ids that have saved reports, from field 3 of the keys.
			Set<String> exitReportIds = Sets.newHashSetWithExpectedSize(exitReports.size());
			for (Entry<String,DynamicObject> entry: exitReports.entrySet()) {
				String[] strs = entry.getKey().split("\\|");
				exitReportIds.add(strs[3]);
			}

			Set<String> notExitReportIds = Sets.newHashSetWithExpectedSize(notExitReports.size());
			if(isUnweave()) {
				for (String key : notExitReports) {
					String[] strs = key.split("\\|");
					notExitReportIds.add(strs[3]);
				}
			}

			for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
				Map<String,Map<String,DynamicObject>> maps = new HashMap<String,Map<String,DynamicObject>>(exitReportIds.size());
				for (String reportId : exitReportIds) {
					Map<String,DynamicObject> map = new HashMap<String,DynamicObject>(exitReports.size());
					for (Entry<String,DynamicObject> entry: exitReports.entrySet())
					{
						String[] strs = entry.getKey().split("\\|");
						if ((strs[0]+"|"+strs[1]+"|"+strs[3]).equals(fyPeriodPair.getKey()+"|"+reportId)) {
							map.put(entry.getKey(), entry.getValue());
						}
					}
					// Grouped by pair key plus template id, which matches the template-only
					// grouping below.
					maps.put(fyPeriodPair.getKey()+"|"+reportId, map);
				}
				
				

				Map<String,List<String>> listmaps = new HashMap<String,List<String>>(notExitReportIds.size());
				for(String tempId : notExitReportIds) {
					List<String> notExitReportKeys = new ArrayList<String>(notExitReports.size());
					for (String key : notExitReports) {
						String[] strs = key.split("\\|");
						if ((strs[0]+"|"+strs[1]+"|"+strs[3]).equals(fyPeriodPair.getKey()+"|"+tempId)) {
							notExitReportKeys.add(key);
						}
					}
					listmaps.put(fyPeriodPair.getKey()+"|"+tempId, notExitReportKeys);
				}

				for (Entry<String,List<String>> entry: listmaps.entrySet()) {
					ReportExportInfo exportInfo = new ReportExportInfo(entry.getValue(), maps.get(entry.getKey()),filterAnalyiers);
					// Matched entries are removed, so maps keeps only templates that have saved
					// reports but no template-only keys. Those are handled next.
					maps.remove(entry.getKey());
					reInfos.add(exportInfo);
				}
				
				for(Entry<String, Map<String, DynamicObject>> mapEntry: maps.entrySet()) {
					ReportExportInfo exportInfo = new ReportExportInfo(Lists.newArrayList(),mapEntry.getValue(),filterAnalyiers);
					reInfos.add(exportInfo);
				}
			}

		} else {
			// Same grouping but by org and template, ignoring year and period, so one file spans
			// all periods.
			Set<String> exitReportIds = Sets.newHashSetWithExpectedSize(exitReports.size());
			for (Entry<String,DynamicObject> entry: exitReports.entrySet()) {
				String[] strs = entry.getKey().split("\\|");
				exitReportIds.add(strs[3]);
			}

			Set<String> notExitReportIds = Sets.newHashSetWithExpectedSize(notExitReports.size());
			for (String key : notExitReports) {
				String[] strs = key.split("\\|");
				notExitReportIds.add(strs[3]);
			}


			for (Long aLong : id2OrgDys.keySet()) {
				Map<String,Map<String,DynamicObject>> maps = new HashMap<String,Map<String,DynamicObject>>(exitReportIds.size());
				for (String reportId : exitReportIds) {
					Map<String,DynamicObject> map = new HashMap<String,DynamicObject>(exitReports.size());
					for (Entry<String,DynamicObject> entry: exitReports.entrySet())
					{
						String[] strs = entry.getKey().split("\\|");
						if ((strs[2]+"|"+strs[3]).equals(aLong+"|"+reportId)) {
							map.put(entry.getKey(), entry.getValue());
						}
					}
					maps.put(aLong+"|"+reportId, map);
				}

				Map<String,List<String>> listmaps = new HashMap<String,List<String>>(notExitReportIds.size());

				// Template-only keys are grouped only when unweave is on; otherwise only saved
				// reports form groups.
				if(isUnweave()) {
					for (String notExitReportId : notExitReportIds) {
						List<String> notExitReportKeys = new ArrayList<String>(notExitReports.size());
						for (String key : notExitReports) {
							String[] strs = key.split("\\|");
							if ((strs[2]+"|"+strs[3]).equals(aLong+"|"+notExitReportId)) {
								notExitReportKeys.add(key);
							}
						}
						listmaps.put(aLong+"|"+notExitReportId, notExitReportKeys);
					}
				}

				for (Entry<String,List<String>> entry: listmaps.entrySet()) {
					ReportExportInfo exportInfo = new ReportExportInfo(entry.getValue(), maps.get(entry.getKey()),filterAnalyiers);
					maps.remove(entry.getKey());
					reInfos.add(exportInfo);
				}

				for(Entry<String, Map<String, DynamicObject>> mapEntry: maps.entrySet()) {
					ReportExportInfo exportInfo = new ReportExportInfo(Lists.newArrayList(),mapEntry.getValue(),filterAnalyiers);
					reInfos.add(exportInfo);
				}
			}
		}
		return reInfos;
	}

    // Same placeholder replacement as initCellPeriod, for CurrentYear and LastYear. With no
    // previous year, LastYear becomes the current year. cube must be set.
    public void initCellYear(SpreadManager spreadModel, String currentYear) {
        String lastYear = ThreadCache.get(currentYear + "'s last year", () -> {
            Optional<String> opt = PeriodUtils.getLastYear(cube, currentYear);
            if (opt.isPresent())
                return opt.get();
            return null;
        });
        // The lookup is cached per year in the thread cache, so a null result is also remembered.
        if (lastYear == null) {
            lastYear = currentYear;// 取不到上一年度，则用当前年度
        }
        Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = spreadModel.getAreaManager().iterator();
        while(it.hasNext()) {
            Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
            Tuple<RowDimDomain, ColumnDimDomain> value = e.getValue();
            if (value.k != null) {
                for (IDimension d : value.k.getDimensions()) {
                    if (d.getNumber().equals("Year")) {
                        for (IDimMember m : d.getMembers()) {
                            if (m != null && m.getNumber().equals("CurrentYear")) {
                                m.setNumber(currentYear);
                            } else if (m != null && m.getNumber().equals("LastYear")) {
                                m.setNumber(lastYear);
                            }
                        }
                    }
                }
            }
            if (value.v != null) {
                for (IDimension d : value.v.getDimensions()) {
                    if (d.getNumber().equals("Year")) {
                        for (IDimMember m : d.getMembers()) {
                            if (m != null && m.getNumber().equals("CurrentYear")) {
                                m.setNumber(currentYear);
                            } else if (m != null && m.getNumber().equals("LastYear")) {
                                m.setNumber(lastYear);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * 客户端需要提交到服务器端保存的格式值设定值，根据目前实际情况是找到存有公式和接口数据的单元格即可（减少传递的数据量）
     */
    private Pair<List<Map<String, Object>>, List<Map<String, Object>>>  createClientValuesConfig(TemplateModel tmplModel, SpreadManager spreadModel,
                                                                       DynamicObject year, DynamicObject period, DynamicObject report,
                                                                       DynamicObject currentOrg) {

        // p1 (cellValues) receives values computed here for text formulas. p2 (cellFValues)
        // receives acct and Excel formula cells, carrying their current model value or their
        // formula text.
        final List<Map<String, Object>> cellValues = new ArrayList<>(10);
        final List<Map<String, Object>> cellFValues = new ArrayList<>(10);

        // Float bands: for a horizontal base point, its dynamic columns across the area's rows;
        // otherwise its dynamic rows across the area's columns. Extended areas are not included.
        final List<RangeModel> floatRangeModels = new ArrayList<>(10);
        if (spreadModel.getAreaManager() != null) {
            for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getExtendInfo() == null) {
                    RangeModel posRangeModel = new RangeModel(positionInfo.getAreaRange());
                    for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
                        RangeModel baseRangeModel = new RangeModel(basePoint.getDynaRange());
                        // The band mixes the base point range on the float axis with the full area
                        // range on the other axis.
                        if (basePoint.isDirectHoriz()) {
                            floatRangeModels.add(new RangeModel(baseRangeModel.getX_start(), baseRangeModel.getX_end(), posRangeModel.getY_start(),
                                    posRangeModel.getY_end()));
                        } else {
                            floatRangeModels.add(new RangeModel(posRangeModel.getX_start(), posRangeModel.getX_end(), baseRangeModel.getY_start(),
                                    baseRangeModel.getY_end()));
                        }
                    }
                }
            }
        }

        // True when the cell lies inside any float band; used to decide whether formula text
        // travels with the cell.
        Predicate<Cell> testFloatCell = cell -> {
            for (RangeModel rangeModel : floatRangeModels) {
                if (cell.getRow() >= rangeModel.getY_start() && cell.getRow() <= rangeModel.getY_end() && cell.getCol() >= rangeModel.getX_start()
                        && cell.getCol() <= rangeModel.getX_end()) {
                    return true;
                }
            }
            return false;
        };

        // Only the first sheet is scanned.
        Sheet sheet = spreadModel.getBook().getSheet(0);
        sheet.iteratorCells(cell -> {
            if (cell.getFormula() != null) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                String cellValue = "";
                // Formula prefixes are checked in order, and the first match decides the branch.
                if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt")) {// 报表信息公式直接计算
                    cellValue = dealRPTFormula(tmplModel, year, period, report, currentOrg, cell, cellValue);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                    // substring(5, length-1) drops a five-character prefix and the closing
                    // parenthesis, keeping the argument text, then appends the org name.
                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
                    cellValue = ss + " " + currentOrg.getString("name");
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                    // Same extraction as the unit formula, followed by year name and period name
                    // joined without a space.
                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
                    cellValue = ss + " " + year.getString("name") + period.getString("name");
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                    cellValue = dealCurrencyFormula(year, period, currentOrg, cell);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).contains("acct")) {
                    // 带有接口取值的公式需要在后台计算再回写
                    cellFValues.add(e);
                    // Model cells pass their current value along with the formula entry.
                    if(cell.isMdDataDomain()) {
                        e.put("v", cell.getValue());
                    }
                } else if (TempFormulaUtil.checkIsOnlyExcel(cell.getFormula().toLowerCase(Locale.ENGLISH))) {
                    // excel公式需要在后台处理
                    cellFValues.add(e);
                    // Formula text is kept for cells in float bands, or for any cell of a template
                    // not saved by dimension.
                    if (testFloatCell.test(cell) || !isSaveByDim()) {
                        e.put("f", cell.getFormula());
                    }
                }

                // Only formulas that produced text go into p1; an empty result adds nothing there.
                if (!cellValue.isEmpty()) {
                    e.put("v", cellValue);
                    cellValues.add(e);
                }

            }
            // Cells marked onceuse are written as null, clearing them in the export.
            if (cell.getUserObject("onceuse") != null) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("v", null);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                cellValues.add(e);
            }
        });

        return Pair.onePair(cellValues, cellFValues);

    }

    // Returns the formula argument (the text after a nine-character prefix) followed by the
    // currency name. The default-currency name is replaced by the org's currency for the year and
    // period, and the RMB name by the yuan unit label.
    public String dealCurrencyFormula(DynamicObject year, DynamicObject period, DynamicObject currentOrg, Cell cell) {
        String ss = cell.getFormula().substring(9, cell.getFormula().length() - 1);
        String curname = cyObj_view.getString("name");
        // The name is compared with the localized default-currency label, so this works in the
        // user's language only if labels match.
        if (ResManager.loadKDString("默认币", "ReportMultiExportService_2", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
            DynamicObject cur = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(currentOrg.getLong("id"),
                    year.getString("number"), period.getLong("id"));
            if (cur != null) {
                curname = cur.getString("name");
            }
        }
        // When the org's currency is RMB it is shown as the yuan unit label.
        if (ResManager.loadKDString("人民币", "ReportMultiExportService_3", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
            curname = ResManager.loadKDString("元", "ReportMultiExportService_4", "fi-bcm-formplugin", new Object[0]);
        }
        return ss + " " + curname;
    }

    /**
     * 数据单位
     */
    public String getDataUnitStr() {
        // Maps tmpDataunit 1–10 to the localized label for 10 to the power n, from tens up to ten
        // billions. 0 and any other value give a single space.
        switch (tmpDataunit) {
            case 1:
                return ResManager.loadKDString("十", "ReportMultiExportService_5", "fi-bcm-formplugin", new Object[0]);
            case 2:
                return ResManager.loadKDString("百", "ReportMultiExportService_6", "fi-bcm-formplugin", new Object[0]);

            case 3:
                return ResManager.loadKDString("千", "ReportMultiExportService_7", "fi-bcm-formplugin", new Object[0]);
            case 4:
                return ResManager.loadKDString("万", "ReportMultiExportService_8", "fi-bcm-formplugin", new Object[0]);
            case 5:
                return ResManager.loadKDString("十万", "ReportMultiExportService_9", "fi-bcm-formplugin", new Object[0]);
            case 6:
                return ResManager.loadKDString("百万", "ReportMultiExportService_10", "fi-bcm-formplugin", new Object[0]);
            case 7:
                return ResManager.loadKDString("千万", "ReportMultiExportService_11", "fi-bcm-formplugin", new Object[0]);
            case 8:
                return ResManager.loadKDString("亿", "ReportMultiExportService_12", "fi-bcm-formplugin", new Object[0]);
            case 9:
                return ResManager.loadKDString("十亿", "ReportMultiExportService_13", "fi-bcm-formplugin", new Object[0]);
            case 10:
                return ResManager.loadKDString("百亿", "ReportMultiExportService_14", "fi-bcm-formplugin", new Object[0]);
            default:
                return " ";
        }
    }

    // For rptdate formulas, evaluates through RptFormulaContext and falls back to the current user
    // name for modifier.name when the result is null. For rptinfo("field"), reads the field from
    // the saved report when one exists and the field is not template.data. Otherwise it maps a few
    // fields to the template, currency, year, period, org or user name, and returns cellValue
    // unchanged for the rest.
    public String dealRPTFormula(TemplateModel tmplModel, DynamicObject year, DynamicObject period,
                                 DynamicObject report, DynamicObject currentOrg, Cell cell, String cellValue) {
        if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rptdate")) {
            RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(), year, period, report);
            Object result = fcontext.getResult();
            // The result is cast to String; a null result for other fields passes through as null.
            cellValue = (result == null && cell.getFormula().contains("modifier.name")) ? RequestContext.get().getUserName() : (String) result;
        } else {
            // Example: rptinfo("fyear.name") gives the field fyear.name.
            String field = cell.getFormula().replace("rptinfo(\"", "").replace("\")", "");
            // A saved report answers any header field directly, except template.data.
            if (report != null && !"template.data".equals(field)) {
                cellValue = report.getString(field);
            } else {
                switch (field) {
                    case "template.name":
                        cellValue = tmplModel.getName();
                        break;
                    case "currency.name":
                        cellValue = cyObj_view.getString("name");
                        break;
                    case "fyear.name":
                        cellValue = year.getString("name");
                        break;
                    case "period.name":
                        cellValue = period.getString("name");
                        break;
                    case "entity.name":
                        cellValue = currentOrg.getString("name");
                        break;
                    case "modifier.name":
                        cellValue = RequestContext.get().getUserName();
                        break;
                    case "scene.name":
                    case "template.data":
                    default:
                        break;
                }
            }
        }

        return cellValue;
    }

    /**
     * 子类实现excel多sheet导出
     */
    public List<String> doExport_Excels() {
        return new ArrayList<>(16);
    }

    /**
     * 子类实现压缩
     */
    public List<String> zipFiles(String fileNm) {

        return new ArrayList<>(16);
    }

    // Returns an empty name here; subclasses supply the real packing.
    public String zipFile(String fileNm, HashMap<String, String> fileNmUrlMap) {

        return "";
    }

    /**
     * 子类实现ini多文件导出
     */
    public List<String> doMultiExport_IniFile() throws UnsupportedEncodingException {

        return new ArrayList<>(16);
    }

    /**
     * 子类实现xml导出
     */
    public List<String> doExport_Xml() {

        return new ArrayList<>(16);
    }

    // Resolves the org selection into the export plan. Orgs are sorted by number and expanded by
    // member range or defined property. When a view consolidation scheme is set and this is not a
    // JQ export, they are limited to that scheme. Ids the user may not see are removed unless the
    // user is a model manager. Then, per year-period, orgs are filtered by merge structure,
    // converted to storage orgs, narrowed by JQExport, matched to reports and templates, and
    // grouped into ReportExportInfos kept only for effective keys.
    public TempReportInfo getTempReportInfo(DynamicObjectCollection orgDoc, List<FYPeriodPair> fyPeriodPairs) {
        // 组织id列表
        List<Long> idls = new ArrayList<>(16);
        // 排序orgDoc
        Collections.sort(orgDoc, Comparator.comparing(o -> {
            // Rows without org_number sort by their defined property number instead.
            if (o.getDynamicObject("org_number") == null) {
                return o.getDynamicObject("definedprop_number").getString("number");
            } else {
                return o.getDynamicObject("org_number").getString("number");
            }
        }));
        // A value of 0 means no consolidation scheme filter is applied.
        Long schemeId_view = cslscheme_view == null ? 0 : cslscheme_view.getLong("id");
        for (DynamicObject dy : orgDoc) {
            if (dy.get("org_number") != null) {
                Set<Long> ids = QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree",
                        dy.getDynamicObject("org_number").getLong("id"), dy.getInt("membrange"),
                        String.valueOf(getModelId()), DetailTypeEnum.OTHERS);
                // JQ exports skip the scheme filter and take the whole range.
                if (!isJQExport) {
                    if (schemeId_view == 0) {
                        idls.addAll(ids);
                    } else {
                        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id",
                                new QFilter[]{new QFilter("id", "in", ids)
                                        .and(new QFilter("cslscheme", "=", schemeId_view))});
                        Set<Long> filterIds = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
                        idls.addAll(filterIds);
                    }

                } else {
                    idls.addAll(ids);
                }
            } else {
                // Defined-property rows are expanded by property and range, already limited to the
                // scheme.
                DynamicObject prop = dy.getDynamicObject("definedprop_number");
                // 过滤所选版本下的成员
                Map<Long, Integer> id2Sums = QueryMemberDetailsHelper.getMemberIdsByRange("bcm_entitymembertree",
                        prop.getLong("id"), prop.getString("number"), dy.getInt("membrange"), getModelId(),
                        schemeId_view);
                idls.addAll(id2Sums.keySet());

            }
        }
        // 过滤没有权限的成员
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        // Model managers see every org, so nothing is removed for them.
        if (!modelManager) {
            Set<Long> noPermissionIds = MemberPermHelper.getNoPermissionIds("bcm_entitymembertree",
                    MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber()), getModelId());
            idls.removeAll(noPermissionIds);
        }
        DynamicObjectCollection sOrgDys = null;
        // 主组织id
        sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[]{new QFilter("id", "in", idls)});
        // 所有生效的组织年度期间组合key
        Set<String> effectiveYPOSets = new HashSet<>(10);
        final DynamicObjectCollection finalSOrgDys = sOrgDys;
        // 按合并结构生效的组织id
        List<Long> effIds = new ArrayList<>(16);

        // Each pair filters a fresh copy of the same org list, so an org can be effective in one
        // period and not in another.
        fyPeriodPairs.forEach(p -> {
            DynamicObjectCollection orgTree = new DynamicObjectCollection();
            orgTree.addAll(finalSOrgDys);
            DynamicObject sceneCur = scene_view;
            if (sceneCur == null) {
                sceneCur = scene;
            }
            FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneCur.getLong("id"),
                    p.getFy().getString("number"), p.getPeriod().getLong("id"));
            EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTree);
            orgTree.forEach(org -> {
                effIds.add(org.getLong("id"));
                // Effective keys have the form fy|period|orgId; transStorageOrg later rewrites the
                // org part to storage ids.
                effectiveYPOSets.add(p.getKey() + "|" + org.getString("id"));
            });
        });

        // transStorageOrg reads process, so process must be set before initService.
        OrgInfo orgInfo = transStorageOrg(effIds, effectiveYPOSets);
        // Workpaper exports keep the selected orgs as they are instead of the storage orgs.
        if (ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()) {
            sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id",
                    new QFilter[]{new QFilter("id", "in", idls)});
        } else {
            sOrgDys = orgInfo.sOrgDys;
        }

        List<Long> ids = sOrgDys.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
        List<String> orgIds = sOrgDys.stream().map(m -> m.getString("id")).collect(Collectors.toList());

        // Changes ids and orgIds in place; idls itself stays unchanged.
        JQExport(ids, orgIds, idls);

        Map<Object, DynamicObject> id2Dys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
                "id,number,orgcode,name,isleaf,currency.number,simplename,cslscheme.id",
                new QFilter[]{new QFilter("id", "in", ids)});
        // LinkedHashMap keeps the order in which the cache returned the orgs.
        Map<Long, DynamicObject> id2OrgDys = new LinkedHashMap<>(orgDoc.size());
        for (Map.Entry<Object, DynamicObject> entry : id2Dys.entrySet()) {
            id2OrgDys.put((Long) entry.getKey(), entry.getValue());
        }

        boolean isWorkPaper = ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex();
        // k为组织id_模板id，v为对应的报表
        Map<String, DynamicObject> removeReports = new HashMap<>(16);
        Map<String, DynamicObject> exitReports = new HashMap<>(16);
        if (!isWorkPaper) {
            // 基于组织获取对应各生效的场景已生效的报表
            QFilter exitFilter = getReportQFilter(false, id2OrgDys.keySet());
            List<DynamicObject> exitReportls = getAllExitReport(exitFilter);

            QFilter otherExitFilter = getReportQFilter(true, id2OrgDys.keySet());
            List<DynamicObject> otherExitReports = getAllExitReport(otherExitFilter);
            // 获取导出范围内的已存在报表，供过滤，String  组织id_模板id，DynamicObject  对应报表
            exitReports = getExitReportMap(id2OrgDys, exitReportls, orgInfo);

            Map<String, DynamicObject> otherStatusReports = getExitReportMap(id2OrgDys, otherExitReports, orgInfo);

            // Both status sets count as existing when template-only keys are computed.
            removeReports.putAll(exitReports);
            removeReports.putAll(otherStatusReports);

        }
        Map<Object, DynamicObject> allTemps = getAllTemplate();
        // Keys with no report in any status become template-only candidates.
        List<String> notExitReports = getNotExitReportKey(removeReports, allTemps, fyPeriodPairs, orgIds);
        // 定义最后的数据
        List<ReportExportInfo> reportExportInfos = classifySheet2JsonObject(fyPeriodPairs, notExitReports, exitReports,
                id2OrgDys);
        // 根据合并结构过滤后的报表
        List<ReportExportInfo> effectiveReportExportInfos = new ArrayList<>(10);
        // Each group keeps only keys whose fy|period|org part is effective under the merge
        // structure.
        for (ReportExportInfo re : reportExportInfos) {
            List<String> unweavings = re.getUnweavings();
            // 去掉最后一段后与生效的组合key比较
            List<String> effectiveUnweavings = new ArrayList<>(10);
            unweavings.forEach(unweaving -> {
                // Drops the template id, so that Y|P|100|7 becomes Y|P|100, and tests that against
                // the effective keys.
                String effectiveUnweavingString = unweaving.substring(0, unweaving.lastIndexOf("|"));
                if (effectiveYPOSets.contains(effectiveUnweavingString)) {
                    effectiveUnweavings.add(unweaving);
                }
            });
            Map<String, DynamicObject> weavings = re.getWeavings();
            // 去掉最后一段后与生效的组合key比较
            Map<String, DynamicObject> effectiveWeavings = new HashMap<>(16);
            if (weavings != null) {
                for (Map.Entry<String, DynamicObject> weaving : weavings.entrySet()) {
                    String effectiveWeavingString = weaving.getKey().substring(0, weaving.getKey().lastIndexOf("|"));
                    if (effectiveYPOSets.contains(effectiveWeavingString)) {
                        effectiveWeavings.put(weaving.getKey(), weaving.getValue());
                    }
                }
            }
            re.setWeavings(effectiveWeavings);
            re.setUnweavings(effectiveUnweavings);
            effectiveReportExportInfos.add(re);
        }

        Set<Long> set = new HashSet<>();
        allTemps.keySet().forEach(k -> set.add(Long.valueOf(String.valueOf(k))));
        // Workpaper exports skip distribution; getFyPeriodPair checks distribution only for
        // DEFAULT and RPA sources.
        Map<Long, Set<Long>> allocaMap = isWorkPaper ? new HashMap<>(16) : getAllTemplateIdByModelAndOrg(getModelId(), set);
        TempReportInfo tempReportInfo = new TempReportInfo(effectiveReportExportInfos, allocaMap, allTemps, id2OrgDys,
                orgIds, getPageSourceEnum());
        tempReportInfo.setOrgInfo(orgInfo);

        return tempReportInfo;
    }

    /**
     * 收集枚举类型与数值类型的单元格位置
     *
     * @param spreadModel
     * @param sheet
     * @param enumCells
     * @param dataCells
     */
    protected void buildCellDataTypeSet(SpreadManager spreadModel, Sheet sheet, Set<String> enumCells, Set<String> dataCells) {

        // Model cells of type ENUMTP go to enumCells, and cells of type UNCURRENCY or CURRENCY go
        // to dataCells, keyed by row@col.
        sheet.iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                //数据单元格
                DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap);
                if (DataTypeEnum.ENUMTP == dataType) {
                    enumCells.add(cell.getRow() + "@" + cell.getCol());
                } else if (DataTypeEnum.UNCURRENCY == dataType || DataTypeEnum.CURRENCY == dataType) {
                    dataCells.add(cell.getRow() + "@" + cell.getCol());
                }
            }
        });
        //处理带有扩展字段列的单元格
        for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
            ExtendInfo extendInfo = positionInfo.getExtendInfo();
            RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
            int startRow = rangeModel.getY_start();// 起始行
            int endRow = rangeModel.getY_end();// 结束行
            int startCol = rangeModel.getX_start();// 起始列
            int endCol = rangeModel.getX_end();// 结束列
            //没有扩展列 直接循环
            if (extendInfo == null) {
                // Areas without extension re-scan their rows; the sets absorb cells already added.
                for (int i = startRow; i <= endRow; i++) {
                    for (Cell cell : sheet.getRow(i)) {
                        if (cell.isMdDataDomain()) {
                            //数据单元格
                            DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap);
                            if (DataTypeEnum.ENUMTP == dataType) {
                                enumCells.add(cell.getRow() + "@" + cell.getCol());
                            } else if (DataTypeEnum.UNCURRENCY == dataType || DataTypeEnum.CURRENCY == dataType) {
                                dataCells.add(cell.getRow() + "@" + cell.getCol());
                            }
                        }
                    }
                }
                continue;
            }
            //扩展列，需要获取拓展字段来判断列类型
            String extModelNum = extendInfo.getExtModelNumber();
            // Extended areas have no member per cell, so the extension model's field types decide
            // whole columns. The i-th extension column sits at the area's start column plus i.
            QFBuilder builder = new QFBuilder("model", "=", this.getModelId());
            builder.add("number", "=", extModelNum);
            DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", builder.toArray());
            if (extModel != null) {
                //获取模型下所有的扩展字段：
                List<String> enumCol = new ArrayList<>(10);
                List<String> dataCol = new ArrayList<>(10);
                ExtendsModel extendsModel = new ExtendsModel(extModel.getLong("id"));
                extendsModel.getExtFieldEntry().forEach(e -> {
                    if (DataTypeEnum.ENUMTP.getOIndex().equals(e.getExtField().getDataType())) {
                        enumCol.add(e.getExtField().getNumber());
                    } else if (DataTypeEnum.UNCURRENCY.getOIndex().equals(e.getExtField().getDataType()) || DataTypeEnum.CURRENCY.getOIndex().equals(e.getExtField().getDataType())) {
                        dataCol.add(e.getExtField().getNumber());
                    }
                });
                List<String> colNums = extendInfo.getCols();
                List<Integer> enumIndex = new ArrayList<>(10);
                List<Integer> dataIndex = new ArrayList<>(10);
                for (int i = 0; i < colNums.size(); i++) {
                    if (enumCol.contains(colNums.get(i))) {
                        enumIndex.add(rangeModel.getX_start() + i);
                    } else if (dataCol.contains(colNums.get(i))) {
                        dataIndex.add(rangeModel.getX_start() + i);
                    }
                }
                //按列类型记录整列单元格
                for (int i = startCol; i <= endCol; i++) {
                    // The whole sheet column is marked, including cells outside the area's rows.
                    if (enumIndex.contains(i)) {
                        sheet.getCol(i).forEach(cell -> enumCells.add(cell.getRow() + "@" + cell.getCol()));
                    } else if (dataIndex.contains(i)) {
                        sheet.getCol(i).forEach(cell -> dataCells.add(cell.getRow() + "@" + cell.getCol()));
                    }
                }
            }
        }
        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
    }

    // Evaluates only newrptinfo formulas with the given context, ignoring errors. For those
    // mentioning template.data, it inserts the data unit label right after the first parameter
    // text in the result. Example: first parameter "Unit:" and label L turn "Unit: yuan" into
    // "Unit:L yuan".
    public void initRptInfoFormulaV2Model(Sheet effectiveSheet, ICalContext ctx) {
        // The filter passed to calculateSheet restricts evaluation to newrptinfo formulas, and the
        // empty error handler drops errors.
        ReportCalculateHelper.calculateSheet(effectiveSheet, ctx,cell -> cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo"), error -> {});
        String unitName = getDataUnitStr();
        effectiveSheet.iteratorCells(cell -> {
            String formula = cell.getFormula();
            // Only template.data formulas carry the amount unit text.
            if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") && formula.contains("template.data")) {
                try {
                    FunctionExpr functionExpr = ExcelFormulaPaserHelper.getOuterLastFunction(formula);
                    String s = functionExpr.getParameters().get(0).toString().replaceAll("\"","");
                    String cellValue = (String) cell.getValue();
                    // Only the first occurrence of the parameter text gets the label. A failure,
                    // such as a non-string value, is logged and the cell is left as is.
                    cellValue = cellValue.replaceFirst(s, s + unitName);
                    cell.setValue(cellValue);
                } catch (Exception e) {
                    log.error(ResManager.loadKDString("金额单位解析失败。", "AbstractMultiReportPlugin_840", "fi-bcm-formplugin", new Object[0]));
                }
            }
        });
    }

    /**
     * 格式化枚举单元格的显示值为 编码 | 名称
     * @param cellValues
     * @param enumCells
     */
    protected void dealDataUnit4JQ(List<Map<String, Object>> cellValues, Set<String> enumCells) {
        // Runs only when isFormatEnum is set. String values of enum cells are rewritten around
        // their first |, so "01|Yes" becomes "01 | Yes". Values with | at position 0, or with no
        // |, stay as they are.
        if (!this.isFormatEnum()) {
            return;
        }
        for (Map<String, Object> cell : cellValues) {
            Object value = cell.get("v");
            String key = cell.get("r").toString() + "@" + cell.get("c").toString();
            if (value instanceof String && enumCells.contains(key)) {
                String v = String.valueOf(value);
                int index = v.indexOf("|");
                if (index > 0) {
                    String number = v.substring(0, index).trim();
                    String name = v.substring(index + 1).trim();
                    cell.put("v", number + " | " + name);
                }
            }
        }
    }

    // Divides numeric values of the listed cells by divisor, rounding half-up. With scale -1, the
    // decimal places are the currency scale for scene and cyDy plus tmpDataunit, or 2 when the
    // lookup fails. Otherwise scale places are used and the cell is marked s=1. Example: 123456
    // with unit 3 and scale 2 becomes 123.46.
    public void dealDataUnit(List<Map<String, Object>> cellValues, Set<String> needChangeUnitCells) {
        BigDecimal val;
        // newscaleStr becomes "." followed by scale zeros, for example ".00" for scale 2.
        if(this.scale>0){
            newscaleStr = ".";
            for(int i=0;i<scale;i++){
                newscaleStr+="0";
            }
        }
        int defaultScale = 2;
        //币种精度导出
        if(this.scale==-1){
            // Example: currency scale 2 and unit 3 give 5 places, so 123456 becomes 123.45600 and
            // no digit is lost.
            try{
                defaultScale =CurrencyScaleHandler.getCurrencyScale(scene.getString("number"), cyDy.getString("number"), this.cube);
                defaultScale +=this.tmpDataunit;
            }catch (Exception e) {
                log.error("getSceneCYSacle");
            }
        }
        for (Map<String, Object> cell : cellValues) {
            Object value = cell.get("v");
            String key = cell.get("r").toString() + "@" + cell.get("c").toString();

            // Only numbers in the unit set change; strings, dates and other cells pass through.
            if (value instanceof Number &&  needChangeUnitCells.contains(key) ) {
                val = new BigDecimal(value.toString());
                // Currency-precision results are not marked with s.
                if (this.scale == -1) {
                    BigDecimal newval = val.divide(divisor, defaultScale, RoundingMode.HALF_UP);
                    cell.put("v", newval);
                    continue;
                }
                BigDecimal newval = val.divide(divisor,  this.scale, RoundingMode.HALF_UP);
                cell.put("v", newval);
                cell.put("s", 1);

            }
        }

    }

    /**
     * 处理金额单位因为币种精度导出需要金额单位精度设置
     * @param cellValues
     * @param needChangeUnitCells
     */
    public void dealDataUnit(List<Map<String, Object>> cellValues, Map<String,Integer> needChangeUnitCells) {
        // Applies only when scale is -1: divides account cells by divisor with the account's own
        // scale. Cells whose scale is -1 are left untouched. Any exception is logged and ends the
        // loop early.
        if(this.scale==-1){
            try{
                for (Map<String, Object> cell : cellValues) {
                    Object value = cell.get("v");
                    String key = cell.get("r").toString() + "@" + cell.get("c").toString();
                    if (value instanceof Number   && needChangeUnitCells.containsKey(key)) {
                        BigDecimal val;
                        if (value instanceof BigDecimal) {
                            val = (BigDecimal) value;
                        } else {
                            val = new BigDecimal(value.toString());
                        }
                        // The scale comes from getNeedAccountChangeUnitCells, so -1 marks an
                        // account whose scale was not found.
                        Integer ascale = needChangeUnitCells.get(key);
                        //ascale 科目本身的小数位
                        if (this.scale == -1) {
                            if(ascale!=-1){
                                BigDecimal newval = val.divide(divisor, ascale, RoundingMode.HALF_UP);
                                cell.put("v", newval);
                            }
                        }
                    }

                }
            }catch (Exception e) {
                log.error("setAccountScale");
            }
        }
    }

    /**
     * 给每一个模型单元格赋值让前端清空模型单元格数据
     *
     * @param spreadModel
     */
    private List<Map<String, Object>> clearMdDataDomainValue(SpreadManager spreadModel) {
        // Builds entries (r, c, v=null) that clear cells. For saved-by-dim templates it lists
        // every cell inside each area range and base point range. It then lists every cell of
        // empty rows in the first sheet and each null position within other rows.
        List<Map<String, Object>> eValues = new ArrayList<>(10);

        for (int i = 0; i < spreadModel.getBook().getSheetCount(); i++) {
            // Saved-by-dim templates have values stored in their layout, so the area cells are
            // cleared before fresh values are written.
            if(this.fileContext.isSaveByDim){
                for(PositionInfo pos :spreadModel.getAreaManager().getPostionInfoSet()){
                    RangeModel posRange =new RangeModel(pos.getAreaRange());
                    spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
                        if(posRange.checkIsInArea(cell)){
                            Map<String, Object> e = new HashMap<>(3);
                            e.put("r", cell.getRow());
                            e.put("c", cell.getCol());
                            e.put("v", null);
                            eValues.add(e);
                        }

                    });
                    for(BasePointInfo basePos:pos.getBasePoints()){
                        RangeModel basePosRange =new RangeModel(basePos.getDynaRange());
                        spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
                            if(basePosRange.checkIsInArea(cell)){
                                Map<String, Object> e = new HashMap<>(3);
                                e.put("r", cell.getRow());
                                e.put("c", cell.getCol());
                                e.put("v", null);
                                eValues.add(e);
                            }
                        });
                    }
                }
            }
            // Positions with no cell object in the table also get a clearing entry.
            Sheet sheet = spreadModel.getBook().getSheet(0);
            for(int row = 0;row<sheet.getMaxRowCount();row++){
                List<Cell> tableRow = sheet.getTableRow(row);
                if(tableRow==null||tableRow.isEmpty()){
                    for(int col=0;col<sheet.getMaxColumnCount();col++){
                        Map<String, Object> e = new HashMap<>(3);
                        e.put("r", row);
                        e.put("c", col);
                        e.put("v", null);
                        eValues.add(e);
                    }
                    continue;
                }
                if(tableRow!=null){
                    for(int col=0;col<sheet.getMaxColumnCount();col++){
                        if(tableRow.get(col)==null){
                            Map<String, Object> e = new HashMap<>(3);
                            e.put("r", row);
                            e.put("c", col);
                            e.put("v", null);
                            eValues.add(e);
                        }
                    }
                }
            }
        }
        return eValues;

    }

    /**
     * 组织关联成员提供者
     *
     * @param orgId
     * @param orgNumber
     * @return
     */
    protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier(long orgId, String orgNumber) {
        // Supplies org-relative members for the given org in this model.
        IRelaMembSupplier<String, String> supplier;
        supplier = (IRelaMembSupplier) new OrgRelaMembSupplier(orgId, orgNumber, modelId);
        return supplier;
    }

    /**
     * 组织EC转换成员提供者
     *
     * @return
     */
    protected IRelaMembSupplier<String, String> getOrgTranECSupplier() {
        IRelaMembSupplier<String, String> supplier;
        supplier = (IRelaMembSupplier) new OrgECTranSupplier(modelId);
        return supplier;
    }
	
    // Maps id#scope to the resolved member. initSpreadFilter fills it and getMember reads it.
    // Nothing here clears it, so entries persist across sheets of this instance.
    Map<String, IDimMember> membCache = new HashMap<String, IDimMember>(16);

    protected static final String ORG_NUMBER = "org_number";

    protected static final String DEFINEDPROP_NUMBER = "definedprop_number";

    // Field list of report headers; getAllExitReport builds the same list inline.
    public static final String s_props = "id,template.id,"
            + "template.number,template.name,template.templatecatalog.name,"//所属模板
            + "reportstatus,reporttype,"
            + "entity.id,entity.number,"
            + "scene.id,scene.number,"
            + "fyear.id,fyear.number,"
            + "period.id,period.number,"
            + "currency.id,currency.number";

    public static final String s_tprops = "id,number,name,templatecatalog.name,versionnumber,usage,templatetype,sequence,effectivedate,status,issavebydim";

    // Same fields initWeavingReport requests for the alternate float record.
    public static final String b_props = "id,spreadjson,data,modifytime";

    // Set by getSpreadManager when a saved report has a top-N sort. It forces the template layout
    // and is reset after each saved report.
    protected boolean hasTopSort = false;


    protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapValue(SpreadManager spreadModel, TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report, SheetInfo sheetInfo) {
        return getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, null);
    }

    // Collects unit-converted cell keys across sheets for the print subclass.
    List<String> needChangeUnitCells_print = new ArrayList<>(16);

    // Fills one sheet model with data and returns (entries to clear or overwrite, entries to
    // write). The order matters: data unit, float expansion, clear list, cell filters, data
    // refresh, optional empty row removal, permission masking, newrptinfo formulas, Excel formula
    // copy, sequence regeneration and CM015. Then text formula values and unit conversion run. JQ
    // exports also record nexus data and format enums.
    protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapValue(SpreadManager spreadModel, TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report, SheetInfo sheetInfo, DynamicObject curreport) {
        tmpDataunit = viewDataunit;
        // Unit mode 1 reads the sheet's dataunit. With keepSomeSetting and a saved report, the
        // saved layout's unit wins. Other modes leave divisor as it was, initially 1.
        if (getViewDataunit() == 1) {
            tmpDataunit = (Integer) spreadModel.getBook().getSheet(0).getUserObject("dataunit");
            if (isKeepSomeSetting() && curreport != null) {
                SpreadManager old;
                if (curreport.getString("data").isEmpty()) {
                    old = getSpreadModel(temp, currentOrg, currenctfp);
                } else {
                    old = JsonSerializerUtil.toSpreadManager(curreport.getString("data"));
                }
                tmpDataunit = (Integer) old.getBook().getSheet(0).getUserObject("dataunit");
            }
            divisor = BigDecimal.valueOf(Math.pow(10, tmpDataunit)); // 缩放因子
        }

        // The scene must be resolved before the suppliers and context below read it.
        initSceneDy();
        AutoFloatWithoutViewHandle impl = autoFloat(currentOrg.getLong("id"), currentOrg.getString("number"), spreadModel, temp, currenctfp);
        // Captured right after float expansion, before the refresh writes values, so the list
        // covers the expanded layout.
        List<Map<String, Object>> clearValues = clearMdDataDomainValue(spreadModel);
        CellDimFilterUtil.cellDimFilterBuild(spreadModel);
        // Refreshes the model's data with org-relative and period-relative member suppliers for
        // this org and period.
        new ReportDataRefleshService().reflesh(spreadModel, cube, getOrgRelaMembSupplier(currentOrg.getLong("id"), currentOrg.getString("number")), new PeriodRelaMembSupplier(cube, currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"), scene.getString("number")));
        // Rows and columns without data are removed only when the isClearNoDataRC config is off.
        if (!ConfigServiceHelper.getBoolParam(modelId, "isClearNoDataRC")) {
            impl.clearNoDataRC(spreadModel);
        }
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
        QueryStatusCommandInfo queryInfo = new QueryStatusCommandInfo(cube);
        addCommonDims(queryInfo, currenctfp, currentOrg);
        BizStatusContext bsCTX = new BizStatusContext(queryInfo);
        NoPermAccess noPermAccess = new NoPermAccess(bsCTX);
        // Applies NoPermAccess to the model using the entity, scenario, year and period of this
        // sheet, before any value is collected.
        noPermAccess.encryptedSpreadModel(spreadModel);

        // 币别
        String cyNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, currentOrg.getLong("id"), process.getString("number"), cyObj_view.getString("number"), 0L, 0L).p2;
        // The context uses the org's resolved currency, so newrptinfo formulas see the real
        // currency even for EC or DC views.
        ICalContext ctx = new CalContext(cube, currentOrg.getString("number"), currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"), scene.getString("number"), cyNum);
        ctx.setProperty("templateId", temp.getId());
        initRptInfoFormulaV2Model(effectiveSheet, ctx);
        if (!ConfigServiceHelper.getBoolParam(modelId, "isClearNoDataRC")) {
            TemplateFloatUtil.clearNoDataRC(spreadModel);
        }
        // Copies Excel formulas through ReportFormulaUtil after the data is in place.
        ReportFormulaUtil.copyExcel(spreadModel, null, null);
        // 重新生成序时簿序号
        AutoFloatUtil.reGenerateSeqCol(spreadModel);
        // CM015: 净额为零的单元格清空
        if (this instanceof NewReportMultiExportService) {
            // Only the NewReportMultiExportService subclass clears zero net amounts.
            clearZeroValue_CM015(effectiveSheet);
        }
        // Final size after floats and removals, for later layout use.
        sheetInfo.setMaxRow(effectiveSheet.getMaxRowCount());
        sheetInfo.setMaxCol(effectiveSheet.getMaxColumnCount());

        // 文本成员值设置，构造cellValues
        Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = createClientValuesConfig(temp, spreadModel, currenctfp.getFy(), currenctfp.getPeriod(), report, currentOrg);
        // Computed after all value changes, so date cells are converted in their final state.
        Set<String> needChangeUnitCells = getNeedChangeUnitCells(spreadModel, effectiveSheet);
        List<Map<String, Object>> cellValues;
        // The print subclass passes true to createClientValues_All; the export passes false.
        if (this instanceof NewReportMultiPrintService) {
            cellValues = effectiveSheet.createClientValues_All(true);
        } else {
            cellValues = effectiveSheet.createClientValues_All(false);
        }
        cellValues.addAll(pair.p1);
        // Formula entries join the first list, which setSheetValue applies only to cells that
        // already exist.
        clearValues.addAll(pair.p2);
        //不按币别小数位导出处理
        if (scale == -1) {
            // Account-scaled cells are taken out of the unit set, so each value is divided only
            // once.
            Map<String, Integer> needAccountUnitCells = getNeedAccountChangeUnitCells(effectiveSheet);
            needChangeUnitCells.removeAll(needAccountUnitCells.keySet());
            dealDataUnit(cellValues, needAccountUnitCells);
        }
        dealDataUnit(cellValues, needChangeUnitCells);

        if (this instanceof NewReportMultiPrintService) {
            needChangeUnitCells_print.addAll(needChangeUnitCells);
        }
        //是否是JQ导出
        if (isJQExport) {
            //是否是JQ开天导出
            if (isExportINI && !nexusMap.containsKey(currentOrg.getString("number") + "|" + sheetInfo.getSheetName())) {
                // Recorded once per org and sheet name.
                addNexusData(currentOrg.getString("number"), sheetInfo.getSheetName(), spreadModel);
            }
            Set<String> enumCells = new HashSet<>(16);
            // dataCells is a field, so numeric cells accumulate across sheets.
            buildCellDataTypeSet(spreadModel, effectiveSheet, enumCells, dataCells);
            dealDataUnit4JQ(cellValues, enumCells);

        }
        // The first element clears or overwrites existing cells; the second may create cells, as
        // setSheetValue shows.
        return Pair.onePair(clearValues, cellValues);
    }


    // Adds entity, scenario, year and period for the status query, refreshing the scene first.
    private void addCommonDims(QueryStatusCommandInfo queryInfo, FYPeriodPair currenctfp, DynamicObject currentOrg) {
        queryInfo.addCommonDims(DimTypesEnum.ENTITY.getNumber(), currentOrg.getLong("id"), currentOrg.getString("number"));
        initSceneDy();
        queryInfo.addCommonDims(DimTypesEnum.SCENARIO.getNumber(), scene.getLong("id"), scene.getString("number"));
        queryInfo.addCommonDims(DimTypesEnum.YEAR.getNumber(), currenctfp.getFy().getLong("id"), currenctfp.getFy().getString("number"));
        queryInfo.addCommonDims(DimTypesEnum.PERIOD.getNumber(), currenctfp.getPeriod().getLong("id"), currenctfp.getPeriod().getString("number"));
    }


    // Workpaper path: builds the model from the template, applies the common members, lets
    // WorkPaperQueryHelper rebuild it, keeps its JSON changes in jsonChange, refreshes data and
    // calls handleDebitCreditColum.
    private SpreadManager dealSpreadMangeForWp(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg) {
        SpreadManager spm = JsonSerializerUtil.toSpreadManager(temp.getRptData());
        initSpreadFilter(spm, temp, currentOrg, currenctfp);
        WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(null, null, ModelDataProvider.getTemplateModel(temp.getId()), spm);
        // 初始化各维度
        workPaperQueryHelper.initCommonFilterMap(this.getCommonFilterMap(currentOrg, currenctfp));
        workPaperQueryHelper.initSMForWp();
        spm = workPaperQueryHelper.getSm();
        jsonChange = workPaperQueryHelper.getSpreadJsonChange();
        MDQADataQueryHelper.refreshData(spm, cube, getOrgRelaMembSupplier(currentOrg.getLong("id"), currentOrg.getString("number")));
        workPaperQueryHelper.handleDebitCreditColum();
        return spm;
    }

    /**
     * 获取穿透workPaper公式sheet
     */
    protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getWpOlapValue(TemplateModel temp,
                                                                                        FYPeriodPair currenctfp, DynamicObject currentOrg, SheetInfo sheetInfo) {

        // Unlike getOlapValue, this returns (Excel formulas, cell values). The unit is set after
        // values are read but before they are converted.
        SpreadManager spreadModel = dealSpreadMangeForWp(temp, currenctfp, currentOrg);

        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
        sheetInfo.setMaxRow(effectiveSheet.getMaxRowCount());
        sheetInfo.setMaxCol(effectiveSheet.getMaxColumnCount());
        // 按组织取币种
        String cyNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, currentOrg.getLong("id"),
                process.getString("number"), cyObj_view.getString("number"), 0, 0).p2;
        ICalContext ctx = new CalContext(cube, currentOrg.getString("number"), currenctfp.getFy().getString("number"),
                currenctfp.getPeriod().getString("number"), scene.getString("number"), cyNum);
        this.initRptInfoFormulaV2Model(effectiveSheet, ctx);
        List<Map<String, Object>> cellvalues = effectiveSheet.getCellValuesForWp();
        // Workpaper unit mode 1 takes the unit from the template sheet only, with no saved-report
        // override.
        tmpDataunit = viewDataunit;
        // 1为按指定单位展示
        if (getViewDataunit() == 1) {
            tmpDataunit = (Integer) spreadModel.getBook().getSheet(0).getUserObject("dataunit");
            divisor = BigDecimal.valueOf(Math.pow(10, tmpDataunit));
        }
        //处理数据单位
        Set<String> needChangeUnitCells = getNeedChangeUnitCells(spreadModel, effectiveSheet);
        dealDataUnit(cellvalues, needChangeUnitCells);
        // 获得公式数据
        List<Map<String, Object>> formulalist = getFormulaList(spreadModel);
        return Pair.onePair(formulalist, cellvalues);
    }

    // Lists r, c and formula text for every cell whose formula is plain Excel.
    private List<Map<String, Object>> getFormulaList(SpreadManager spreadModel) {

        List<Map<String, Object>> formulalist = new ArrayList<>(16);
        spreadModel.getBook().getSheet(0).iteratorCells((cell) -> {
            if (cell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(cell.getFormula())) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                e.put("f", cell.getFormula());

                formulalist.add(e);
            }
        });
        return formulalist;
    }

    public SXSSFWorkbook initWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook) {
        return initWeavingReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, new ArrayList<>(20));
    }

    // Exports saved reports of the group that belong to the current group value. The version
    // template falls back to the key's own template id when that id is a value in the pair's row,
    // or in the key's own row from initService. The saved report is used only with sourcestyle
    // "1", and keeps its layout only with floatdispay "3" and no top sort. Each filter combination
    // makes its own sheet. A failure for one key is logged, and the next key continues.
    public SXSSFWorkbook initWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels) {
        dealProgress(false);
        if (reportExportInfo.getWeavings() != null) {
            for (Map.Entry<String, DynamicObject> entry : reportExportInfo.getWeavings().entrySet()) {
                KeyParamProvider keyProvider = new KeyParamProvider(entry.getKey());
                String tempid = keyProvider.getTempId();
                long orgid = Long.parseLong(keyProvider.getOrgId());
                DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
                // Returns null when the key belongs to another group or its template is not
                // distributed to the org.
                FYPeriodPair currenctfp = getFyPeriodPair(this.fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.strs, tempDy);
                if (currenctfp == null) {
                    continue;
                }

                Long l = srcTmp2RightId.get(currenctfp.getKey(), Long.valueOf(tempid));
                if (l == null) {
                    // The template id may already be a version id, so it is accepted when it
                    // appears as a value of the pair's row.
                    if (srcTmp2RightId.row(currenctfp.getKey()).containsValue(Long.valueOf(tempid))) {
                        l = Long.valueOf(tempid);
                    } else if (srcTmp2RightId.row(entry.getKey()).containsValue(Long.valueOf(tempid))) {
                        l = Long.valueOf(tempid);
                    } else {
                        continue;
                    }
                }
                TemplateModel temp = ModelDataProvider.getTemplateModel(l);
                // Loads the report that holds float data for this template, using the b_props
                // fields.
                DynamicObject currentreport = AutoFloatUtil.getAlternateFloatRecord(temp, entry.getValue().getLong("id"), "id,spreadjson,data,modifytime");
                DynamicObject report = currentreport;
                // Other source styles ignore saved data and rebuild every sheet from the template.
                if (!"1".equals(getSourcestyle())) {
                    report = null;
                }
                DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);
                initProcessMember(currentOrg, processMap);
                // Starts true and is reset to false below when the template layout is used, then
                // again after each key.
                fileContext.isReport = true;
                isReport = true;
                // Must be set before getSheetInfo and getOlapValue, which read it through
                // fileContext.
                this.fileContext.isSaveByDim = temp.isSaveByDim();
                BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number, temp.genDynamicObject(), currenctfp, currentOrg);
                SheetInfo sheetInfo = getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);
                try {
                    SpreadManager spreadModel = getSpreadManager(temp, currenctfp, currentOrg, report);

                    // The saved layout is used only if it exists, has no top sort, and floatdispay
                    // is "3".
                    String reportSpreadjson = report != null ? report.getString("spreadjson") : temp.getRptSpreadJson();

                    currentRptId = report != null ? report.getLong("id") : temp.getId();
                    if (StringUtils.isEmpty(reportSpreadjson) || hasTopSort || !"3".equals(floatdispay)) {
                        reportSpreadjson = temp.getRptSpreadJson();
                        currentRptId = temp.getId();
                        fileContext.isReport = false;
                        isReport = false;
                    }

                    // Drops the first six characters of the stored spreadjson before it is
                    // decoded.
                    String spreadjson = reportSpreadjson.substring(6);

                    boolean isFilterTemp = false;
                    for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {
                        // Filters match by template id or number, so they apply to the version
                        // template too.
                        if (filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber())) {
                            for (List<JSONObject> filters : filterAnalyier.fitlers) {
                                // Each combination rebuilds the model, so earlier filter changes
                                // do not carry over.
                                spreadModel = getSpreadManager(temp, currenctfp, currentOrg, report);
                                StringBuilder sb = new StringBuilder();
                                for (JSONObject membObj : filters) {
                                    JSONObject dimObj = membObj.getJSONObject("dim");

                                    sb.append(dimObj.getString("name"));
                                    sb.append(":");
                                    Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString("number"),
                                            "");
                                    DimMember dimMember = new DimMember(membObj.getString("name"), membObj.getString("number"), "",
                                            dim);
                                    dimMember.setId(membObj.getLong("id"));
                                    dim.addMember(dimMember);
                                    sb.append(membObj.getString("name"));
                                    sb.append(";");
                                    // 改变筛选维度
                                    spreadModel.getFilter().changeFilterDim(dim, spreadModel);
                                    LinkReportUtil.changeRCSysValue(dim, spreadModel);
                                }
                                // Replaces the filterdim placeholder in the sheet name with
                                // "dimension:member;" pairs.
                                sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", sb.toString()));
                                Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues;
                                if (isKeepSomeSetting()) {
                                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, currentreport);
                                } else {
                                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo);
                                }
                                isFilterTemp = true;
                                workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                                // Each combination advances the sheet index and both counters, so
                                // combination sheets follow one another.
                                sheetInfo.setIndex(sheetInfo.getIndex() + 1);
                                fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                                fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                            }
                        }
                    }
                    // Clears the placeholder for the single-sheet case.
                    sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", ""));
                    if (!isFilterTemp) {
                        Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues;
                        if (isKeepSomeSetting()) {
                            cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, currentreport);
                        } else {
                            cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo);
                        }
                        workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                        fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                        fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                    }
                    if (spreadModel != null) {
                        spreadModels.add(spreadModel);
                    }
                } catch (Exception e) {
                    log.error(e);
                }
                // Per-key flags are reset, so the next key starts from the template defaults.
                fileContext.isReport = false;
                hasTopSort = false;
                dealProgress(true);
            }
        }
        return workbook;
    }

    // Converts the accumulated sheet JSON to spreadsheet bytes with SpreadUtils.fromJson and adds
    // them to the zip as "<fileName>.xls". The entry stays open until the next putNextEntry or
    // closeEntry.
    public void refreshSpread(String fileName, byte[] bytes, ZipOutputStream zipOutputStream) {
        InputStream excelStream = new ByteArrayInputStream(bytes);
        byte[] excelBytes = SpreadUtils.fromJson(excelStream);
        try {
            ZipEntry z = new ZipEntry(fileName + ".xls");
            zipOutputStream.putNextEntry(z);
            zipOutputStream.write(excelBytes);
        } catch (IOException e) {
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
        } finally {
            try {
                if (excelStream != null) {
                    excelStream.close();
                }
            } catch (IOException e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
    }

    // Saves the zip bytes in the temp file cache as "<fileName>.zip" and returns the download URL.
    // fileInfo must be non-null, so there must be at least one group.
    public String downloadFile(ByteArrayOutputStream oo, FileInfo fileInfo) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        return cache.saveAsUrl(fileInfo.getFileName() + ".zip", oo.toByteArray(), 100);
    }

    // Returns the year-period pair of a key when the key belongs to the current group and may be
    // exported, else null. For DEFAULT and RPA sources, the template must be distributed to the
    // key's org. excelfiletype "0" groups by template number and other values by org id. Also
    // seeds num2IndexCounts with 0 for the group.
    protected FYPeriodPair getFyPeriodPair(List<FYPeriodPair> fyPeriodPairs, TempReportInfo tempReportInfo, FileInfo fileInfo, String number, String[] strs, DynamicObject temp) {
        int index = getPageSourceEnum().getIndex();
        // Field 2 of the key is the org id, checked against the template's distribution.
        if ((index == ExportPageSourceEnum.DEFAULT.getIndex() || index == ExportPageSourceEnum.RPA.getIndex()) && !isAllocaTpl(Long.parseLong(strs[2]), temp.getString("id"), tempReportInfo.getAllocaMap())) {
            return null;
        }

        String tempNum = temp.getString("number");
        // Type "0" files hold one template each, so keys of other templates are skipped.
        if ("0".equals(this.excelfiletype)) {
            if (!tempNum.equals(number)) {
                return null;
            }
        } else if (!String.valueOf(strs[2]).equals(number)) {
            return null;
        }

        // Seeding here lets getSheetInfo and the counters read the group's count without a null
        // check.
        fileInfo.getNum2IndexCounts().putIfAbsent(number, 0);
        FYPeriodPair currenctfp = null;
        for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
            if (fyPeriodPair.getKey().equals(strs[0] + "|" + strs[1])) {
                currenctfp = fyPeriodPair;
                break;
            }
        }
        return currenctfp;
    }

    // True only when the template has a non-empty distribution that contains the org.
    public boolean isAllocaTpl(Long orgId, String tempId, Map<Long, Set<Long>> map) {
        Set<Long> orgIds = map.get(Long.parseLong(tempId));
        if (orgIds == null || orgIds.isEmpty()) {
            return false;
        } else {
            return orgIds.contains(orgId);
        }
    }

    // Defaults to true: reports are filtered by the consolidation type and processes use CSTE.
    boolean isCsl = true;

    /**
     * 导出RPT 报表 （非反向平铺）
     */
    public SXSSFWorkbook initUnWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo keys, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook) {
        // Uses a fresh list, so the collected models are discarded.
        return initUnWeavingReport(tempReportInfo, fileInfo, keys, out, number, workbook, new ArrayList<>(20));
    }

    // Exports template-only sheets for keys without a saved report, and does so only when unweave
    // is on. The version template falls back to the key's template id when that id is a value in
    // the pair's row; otherwise the key is skipped. Non-workpaper sources fill values through
    // getOlapValue, one sheet per filter combination. Workpaper sources use getWpOlapValue.
    public SXSSFWorkbook initUnWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo keys, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels) {
        dealProgress(false);

        if (fileContext.unweave && keys.getUnweavings() != null) {
            for (String notExitReportkey : keys.getUnweavings()) {
                KeyParamProvider keyProvider = new KeyParamProvider(notExitReportkey);
                String tempid = keyProvider.getTempId();
                long orgid = Long.parseLong(keyProvider.getOrgId());
                DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
                FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.strs, tempDy);
                if (currenctfp == null) {
                    continue;
                }

                // 若当前版本没有对应模板是跳过
                Long l = srcTmp2RightId.get(currenctfp.getKey(), Long.valueOf(tempid));
                // Unlike the woven path, there is no fallback to a row keyed by the full report
                // key.
                if (l == null) {
                    if (!srcTmp2RightId.row(currenctfp.getKey()).containsValue(Long.valueOf(tempid))) {
                        continue;
                    }
                    l = Long.valueOf(tempid);
                }
                TemplateModel temp = ModelDataProvider.getTemplateModel(l);

                DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);
                // 初始化流程实例
                initProcessMember(currentOrg, processMap);
                // The template's spreadjson, without its first six characters, is the sheet to
                // fill.
                String spreadjson = temp.getRptSpreadJson().substring(6); //获取单元格内容
                currentRptId = l;

                fileContext.isSaveByDim = temp.isSaveByDim();
                BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number, temp.genAbsoluteDynamicObject(), currenctfp, currentOrg);
                SheetInfo sheetInfo = getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);
                try {

                    Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues = null;
                    // 非工作底稿
                    if (ExportPageSourceEnum.WORKPAPER.getIndex() != getPageSourceEnum().getIndex()) {
                        // No saved report: the model is always built from the template.
                        SpreadManager spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);

                        boolean isFilterTemp = false;

                        // 在核对环节和分录维度导出时。需要根据原始的过滤器分析对应的组合值
                        for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : keys.getFilterAnalyiers()) {
                            if (!(filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber()))) {
                                continue;
                            }
                            // 为空时应该不会出现
                            for (List<JSONObject> filters : filterAnalyier.fitlers) {
                                spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);
                                // Template-only sheets are never treated as saved reports, so zero
                                // Integers are dropped.
                                fileContext.isReport = false;
                                isReport = false;
                                StringBuilder sb = new StringBuilder();
                                for (JSONObject membObj : filters) {
                                    JSONObject dimObj = membObj.getJSONObject("dim");
                                    sb.append(dimObj.getString("name"));
                                    sb.append(":");
                                    // TODO 应该设置到字段而非参数来处理应该
                                    Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString("number"), "");
                                    DimMember dimMember = new DimMember(membObj.getString("name"), membObj.getString("number"), "", dim);
                                    dimMember.setId(membObj.getLong("id"));
                                    dim.addMember(dimMember);
                                    sb.append(membObj.getString("name"));
                                    sb.append(";");
                                    spreadModel.getFilter().changeFilterDim(dim, spreadModel);
                                    LinkReportUtil.changeRCSysValue(dim, spreadModel);
                                }
                                // 重新设置sheet名称
                                sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", sb.toString()));
                                // Passes no saved report, so the data unit always comes from the
                                // template sheet.
                                if (isKeepSomeSetting()) {
                                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo, null);
                                } else {
                                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo);
                                }
                                isFilterTemp = true;
                                workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);

                                sheetInfo.setIndex(sheetInfo.getIndex() + 1);
                                fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                                fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                            }
                        }
                        sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", ""));
                        if (!isFilterTemp) {
                            if (isKeepSomeSetting()) {
                                cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo, null);
                            } else {
                                cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo);
                            }
                            workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                            fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                            fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                        }
                        if (spreadModel != null) {
                            spreadModels.add(spreadModel);
                        }
                    }
                    // 工作底稿
                    else {
                        // Clears changes left by the previous workpaper sheet before this one
                        // fills jsonChange.
                        jsonChange.clear();
                        cellValues = getWpOlapValue(temp, currenctfp, currentOrg, sheetInfo);
                        workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                        fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                        fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                    }
                } catch (Exception e) {
                    log.error(e);
                }
                dealProgress(true);
            }
        }
        return workbook;
    }

    public void dealProgress() {
        dealProgress(true);
    }

    // Counts one finished sheet when isAdd is true. On every multiple of 5, including 0, it
    // reports completed × 100 / size as an integer percentage to taskConsumer. Example: 15 of 40
    // gives 37.
    public void dealProgress(boolean isAdd) {
        if (isAdd) completeSheet.incrementAndGet();
        // Skipped while tempReportInfo is missing or its size is 0, which also avoids dividing by
        // zero.
        if (completeSheet.get() % 5 == 0 && tempReportInfo != null && tempReportInfo.getSize() > 0) {
            taskConsumer.accept(100 * completeSheet.get() / tempReportInfo.getSize()); // 设置进度条
        }
    }

    // Changes produced by WorkPaperQueryHelper for the current workpaper sheet.
    protected Map<String, Object> getJsonChange() {
        return jsonChange;
    }

    // Holds the group being exported when a caller sets it.
    ReportExportInfo currentFileInfo = null;

    //水印文字变量
    protected String watermark;
}
