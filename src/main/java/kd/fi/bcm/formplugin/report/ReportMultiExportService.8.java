package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;

@SuppressWarnings({ "unchecked", "deprecation" })
public class ReportMultiExportService implements Serializable {

	protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);


	protected DynamicObject process;

	protected DynamicObject scene_view;

	protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<String, DynamicObject>(16);


	protected List<String> mcStatus;

	protected DynamicObjectCollection tempDoc;

	protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();
	
	protected String excelfiletype;

	/**
	 * 导出申请的时段维list
	 */
	protected List<FYPeriodPair> fyPeriodPairs;

	protected List<Long> unExportOrgs = new ArrayList<>(10);

	protected boolean isJQExport = false;
	protected Long isSchemeId = 0L;

	protected Set<String> noEffectiveOrg = new HashSet<>(16);

	long modelId = 0L;

	DynamicObject cyObj_view = null;

	public List<ReportExportInfo.FilterDomainAnalyier> getFilterAnalyier() {
		List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = new ArrayList<>(16);

		for (DynamicObject temp : tempDoc) {

			// All rows share one entity type, so if the field is absent on the first row it is
			// absent on all and the loop stops.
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
						if (membs != null) {
							List<JSONObject> membls = membs.toJavaList(JSONObject.class);
							for (JSONObject jsonObject : membls) {
								// Each member carries its own dimension object so a combination
								// row can be read without the dimension list.
								jsonObject.put("dim", dimObj);
							}
							dims_Membs.add(membls);
						}
					}
					// Builds every combination of one member per dimension; e.g. 2 members by 3
					// members gives 6 filter rows.
					CartesianUtil.descarteObjs(dims_Membs, result, 0, new ArrayList<>(16));

				}
				filterAnalyiers.add(new ReportExportInfo.FilterDomainAnalyier(temp.getLong("report_number.id"), temp.getString("report_number.number"), result));
			}
		}
		return filterAnalyiers;
	}
	
	
	// Does nothing unless isJQExport is set; otherwise it narrows sourceOrgs and ypoOrgIds in
	// place by scheme assignment, mapping, exclusion list and status.
	public void JQExport(List<Long> sourceOrgs, List<String> ypoOrgIds, List<Long> storageOrgIds) {
		if (isJQExport){
			log.info("JQExport start ids: " + sourceOrgs);
			List<Long> mapOrgIds = new ArrayList<>(16);
			QueryServiceHelper
				.query("bcm_issinglemap", "targmembid",
						new QFilter[] {new QFilter("schemeid", "=", isSchemeId)})
				.forEach(dyn1 -> mapOrgIds.add(dyn1.getLong("targmembid")));
			//剔除不在范围之内的
			DynamicObjectCollection assignOrgs =
				QueryServiceHelper.query("bcm_isschemeassignentity",
						"entity.id,entity.number,range,applytype",
						new QFilter[] {new QFilter("model", "=", modelId), new QFilter("scheme", "=", isSchemeId)}, "scheme, applytype desc");
			Set<Long> assignIds = new HashSet<>(10);
			//除了排除不是维度内成员的，还要根据指派的范围来筛选，在范围内会有依次排除
			for (DynamicObject dyn : assignOrgs) {
				String applytype = dyn.getString("applytype");
				new MembRangeItem("bcm_entitymembertree", dyn.getLong("entity.id"), dyn.getString("entity.number"),
			        dyn.getInt("range"), false, modelId).matchItems(item -> {
		            	Long orgId = LongUtil.toLong(item.id);
		    			Set<Long> orgIdSet = new HashSet<>(16);
		    			orgIdSet.add(orgId);
		    			// Ids are compared in base-tree form, as are the mapped and storage ids
		    			// below.
		    			orgIdSet = getBaseIdSet(orgIdSet);
		    			// Assignments are read in descending applytype order, so additions run
		    			// before applytype "0" removals and the removals win.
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
			List<Long> newIdls = getBaseIdList(storageOrgIds);
			Iterator<Long> it = newIdls.iterator();
			while (it.hasNext()){
				Long id = it.next();
				// An org is kept only if it is both inside an assigned range and a target of the
				// scheme mapping; dropped ones are recorded by name in noEffectiveOrg.
				if (!assignIds.contains(id) || !newMapOrgIds.contains(id)){
					it.remove();
					noEffOrgIds.add(id);
				}
			}
			if (!noEffOrgIds.isEmpty()){
				DynamicObjectCollection noEffOrgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name",
						new QFilter[] {new QFilter("id", "in", noEffOrgIds)});
				noEffOrgs.forEach(dyn1 -> noEffectiveOrg.add(dyn1.getString("name")));
			}

			// ypoOrgIds holds the same orgs as strings; each must parse as a long or this throws
			// NumberFormatException.
			ypoOrgIds.removeIf(id -> !assignIds.contains(Long.parseLong(id)) || !newMapOrgIds.contains(Long.parseLong(id)));
			sourceOrgs.removeIf(id -> !assignIds.contains(id) || !newMapOrgIds.contains(id));
			log.info("JQExport afterRemoveAssign ids: " + sourceOrgs);
			//剔除不导出的
			if (unExportOrgs != null && !unExportOrgs.isEmpty()){
				ypoOrgIds.removeIf(id -> unExportOrgs.contains(Long.parseLong(id)));
				sourceOrgs.removeIf(id -> unExportOrgs.contains(id));

			}
			log.info("JQExport afterUnExportOrg ids: " + sourceOrgs);
			// Only the first year/period pair is used to read the status of every org.
			if (mcStatus != null && !mcStatus.isEmpty()) {
				FYPeriodPair pair = fyPeriodPairs.get(0);
				Map<Long, McStatus> orgStatus = McStatus.batchGetMcStatus(modelId, sourceOrgs,
					scene_view.getLong("id"),pair.getFy().getLong("id"),pair.getPeriod().getLong("id"));
				Map<String, String> statusLog = new HashMap<>(16);
				orgStatus.forEach((k, v) -> {
					statusLog.put(String.valueOf(k), v.toString());
					// An org survives if any selected status letter matches; it is removed only
					// when none does.
					if (mcStatus.contains("B") && v.getFlow().isNeeded())
						return;
					if (mcStatus.contains("C") && v.getFlow().isSubmit())
						return;
					if (mcStatus.contains("D") && v.getArchive().isArchive())
						return;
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

	private List<Long> getBaseIdList(List<Long> mapOrgIds) {
		String modelCube = MemberReader.findModelNumberById(getModelId());
		List<Long> newList = new ArrayList<>(10);
		if (mapOrgIds.isEmpty())
			return newList;
		for (Long id : mapOrgIds) {
			// Assumes every id resolves to a member; unlike getBaseIdSet there is no check for the
			// -1 not-found node.
			newList.add(MemberReader.findEntityMemberById(modelCube, id).getBaseTreeNode().getId());
		}
		return newList;
	}

	private Set<Long> getBaseIdSet(Set<Long> selectOrgs) {
		String modelCube = MemberReader.findModelNumberById(getModelId());
		Set<Long> newSet = new HashSet<>(10);
		if (selectOrgs.isEmpty())
			return newSet;
		for (Long id : selectOrgs) {
			IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
			// Ids with no member in the model come back as id -1 and are dropped, so the result
			// may be smaller than the input.
			if (entityMemberById.getId() != -1L){
				newSet.add(entityMemberById.getBaseTreeNode().getId());
			}
		}
		return newSet;
	}

	// Maps the given organisations to their storage organisations and rewrites the org part of the year|period|org keys
	private OrgInfo transStorageOrg(List<Long> idls, Set<String> effectiveYPOSets) {
		DynamicObjectCollection memID2Dys = QueryServiceHelper.query("bcm_entitymembertree", "id,number,copyfrom.id",
				new QFilter[] {new QFilter("id", "in", idls)});
		Map<String, String> sourceID2storageIds = memID2Dys.stream()
				.collect(Collectors.toMap(k -> k.getString("id"), v -> v.getString("copyfrom.id")));
		Map<Long, Long> storageIds2sID = memID2Dys.stream().collect(Collectors.toMap(k -> {
			// A null or 0 copyfrom means the org is its own storage org, so its own id is the key.
			if (k.get("copyfrom.id") != null && k.getLong("copyfrom.id") != 0L) {
				return k.getLong("copyfrom.id");
			}
			return k.getLong("id");
		}, v -> v.getLong("id"), (k1, k2) -> k1));
		// For workpaper exports every org maps to itself, and the effective keys are left
		// unchanged.
		if (ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()) {
			Map<Long, Long> wpstorageIds2sID = memID2Dys.stream()
					.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("id"), (k1, k2) -> k1));
			return new OrgInfo(wpstorageIds2sID, memID2Dys);
		}
		Set<String> newEffectiveYPOSets = new HashSet<>(16);
		for (String effectiveYPO : effectiveYPOSets) {
			// Keys are "year|period|org"; a key with fewer than three segments throws
			// ArrayIndexOutOfBoundsException here.
			String key = effectiveYPO.split("\\|")[2];
			if (sourceID2storageIds.containsKey(key) && !"0".equals(sourceID2storageIds.get(key))) {
				// Rewrites the first occurrence of the org id text anywhere in the key, not only
				// the third segment, so a year or period number equal to that id text would be
				// changed too.
				effectiveYPO = effectiveYPO.replace(key, sourceID2storageIds.get(key));
			}
			newEffectiveYPOSets.add(effectiveYPO);
		}
		// The caller's set is updated in place, so callers see storage-org keys after this
		// returns.
		effectiveYPOSets.clear();
		effectiveYPOSets.addAll(newEffectiveYPOSets);
		List<String> number = memID2Dys.stream().map(m -> m.getString("number")).collect(Collectors.toList());
		QFilter numFilter = new QFilter("number", "in", number);
		QFilter sTypeF = new QFilter("storagetype", "!=", "3");
		// For the DIF process only non-leaf members are looked up.
		if (process.getString("number").equals("DIF")) {
			sTypeF.and(new QFilter("isleaf", "=", "0"));
		}
		QFilter modelFilter = new QFilter("model", "=", modelId);
		DynamicObjectCollection sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom.id",
				new QFilter[] {numFilter, sTypeF, modelFilter});
		return new OrgInfo(storageIds2sID, sOrgDys);
	}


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
	
	public Map<String,DynamicObject> getExitReportMap(Map<Long,DynamicObject> id2OrgDys, List<DynamicObject> exitReports,
		OrgInfo orgInfo) {
		Map<String, DynamicObject> key2Reports = new HashMap<String, DynamicObject>(16);
		String cyNumberStr = cyObj_view.getString("number");
		
		long currencyId = cyObj_view.getLong("id");
		for (DynamicObject exitReport : exitReports) {
			// For EC and DC the currency differs per org, so it is resolved from the org's source
			// id; other currencies use the view's currency for all reports.
			if("EC".equals(cyNumberStr)||"DC".equals(cyNumberStr)) {
				String cynumber = (String) TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgInfo.storageIds2sID.get(exitReport.getLong("entity.id")), process.getString("number"), cyObj_view.getString("number"), 0L, 0L).p2;
				// Throws NullPointerException if the resolved currency number is not in
				// cyNumber2Dy.
				long cyId = cyNumber2Dy.get(cynumber).getLong("id");
				if (exitReport.getLong("currency.id") == cyId) {
					// Key is "year|period|org|template", the same shape getAllReportKey builds, so
					// the two can be subtracted.
					String key = exitReport.getString("fyear.number") + "|" + exitReport.getString("period.number") + "|"
							+ exitReport.getString("entity.id") + "|" + exitReport.getString("template.id");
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
	
	public List<String> getAllReportKey(Map<Object, DynamicObject> temps, List<FYPeriodPair> fyPeriodPairs, List<String> orgIds) {
		List<String> keys = new ArrayList<String>(16);
		for (FYPeriodPair pair : fyPeriodPairs) {
			for (String orgId : orgIds) {
				for (Object o : temps.keySet()) {
					// Only templates with a mapped id for this year/period produce a key; the key
					// uses the mapped id, not the source id.
					if (srcTmp2RightId.get(pair.getKey(), o) != null) {
						String key =pair.getKey()+"|" + orgId + "|" + srcTmp2RightId.get(pair.getKey(), o);
						// List contains keeps the first-seen order but costs a linear scan per
						// key.
						if (!keys.contains(key))
							keys.add(key);
					} 
				}
			}
		}
		return keys;
	}
	
	public List<String> getNotExitReportKey(Map<String, DynamicObject> exitReports, Map<Object, DynamicObject> temps, List<FYPeriodPair> fyPeriodPairs, List<String> orgIds) {
		List<String> allKeys = getAllReportKey(temps, fyPeriodPairs, orgIds);
		allKeys.removeAll(exitReports.keySet());
		return allKeys;
	}
	
	public Map<Object, DynamicObject> getAllTemplate() {
		Long[] tempIds = DynamicObjectCollectionUtil.getFieldPKArray(tempDoc, "report_number");
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,group",
				new QFilter[] { new QFilter("id", "in", tempIds) });
		Set<Long> groupids = doc.stream().map(d -> d.getLong("group")).collect(Collectors.toSet());
		
		QFilter allFilter = new QFilter("id", "in", tempIds);
		// Outside workpaper exports, every template sharing a group with a selected one is also
		// exported.
		if(!(ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex())) {
			QFilter groupFilter = new QFilter("group", "in", groupids);
			allFilter.or(groupFilter);
		}
		DynamicObjectCollection dys = QueryServiceHelper
				.query("bcm_templateentity",
						"id,number,name,templatecatalog.name,versionnumber,usage,templatetype,sequence,effectivedate,status,issavebydim",
						new QFilter[] { allFilter });
		
		if (dys != null && !dys.isEmpty()) {
			// Rows are keyed by the raw id object, so lookups must use the same boxed type the
			// query returns.
			return Lists.newArrayList(dys).stream().collect(Collectors.toMap(k -> k.get("id"), v -> v));
		}	
		return new HashMap<Object, DynamicObject>();
	}
	
	@SuppressWarnings("null")
	public List<ReportExportInfo> classifySheet2JsonObject(List<FYPeriodPair> fyPeriodPairs,List<String> notExitReports,Map<String,DynamicObject> exitReports, Map<Long,DynamicObject> id2OrgDys ) {
		List<ReportExportInfo> reInfos = new ArrayList<ReportExportInfo>(10);
		List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = getFilterAnalyier();
		// Type "0" gives one sheet set per year/period and org, "1" one per year/period and
		// template, and any other value one per org and template.
		if ("0".equals(excelfiletype)) {
			for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
				for (Long aLong : id2OrgDys.keySet()) {
					// IdentityHashMap only affects later key lookups; each composed key string is
					// a distinct object, so entries never collapse.
					Map<String,DynamicObject> map = new IdentityHashMap<String,DynamicObject>(exitReports.size());
					for (Entry<String,DynamicObject> entry: exitReports.entrySet())
					{
						String[] strs = entry.getKey().split("\\|");
						if ((strs[0]+"|"+strs[1]+"|"+strs[2]).equals(fyPeriodPair.getKey()+"|"+aLong)) {
							map.put(entry.getKey(), entry.getValue());
						}
					}
					List<String> notExitReportKeys = new ArrayList<String>(notExitReports.size());
					// Missing reports are included only when isUnweave() is true; otherwise each
					// info holds existing reports only.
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
					// Groups that have missing keys are emitted first and removed, so the loop
					// below emits only groups with existing reports alone.
					maps.remove(entry.getKey());
					reInfos.add(exportInfo);
				}
				
				for(Entry<String, Map<String, DynamicObject>> mapEntry: maps.entrySet()) {
					ReportExportInfo exportInfo = new ReportExportInfo(Lists.newArrayList(),mapEntry.getValue(),filterAnalyiers);
					reInfos.add(exportInfo);
				}
			}

		} else {
			Set<String> exitReportIds = Sets.newHashSetWithExpectedSize(exitReports.size());
			for (Entry<String,DynamicObject> entry: exitReports.entrySet()) {
				String[] strs = entry.getKey().split("\\|");
				exitReportIds.add(strs[3]);
			}

			Set<String> notExitReportIds = Sets.newHashSetWithExpectedSize(notExitReports.size());
			// Unlike the other branches, template ids are collected here regardless of
			// isUnweave(), though they are used only when it is true.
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
	

}
