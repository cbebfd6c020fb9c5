/*
 * Shows which member mappings produced one matched data record of one execution. The "exeid" and
 * "matchdataid" form parameters select di_mappingtrace rows. Each row's semicolon-separated
 * mapping ids are collected into one set. Each bcm_isgroupmap record loaded for those ids becomes
 * one entry row: the mapping type as "source dims->target dims", the source member numbers grouped
 * by dimension, and the target member numbers.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.util.DISchemeUtil;

/**
 * 描述：查看维度映射数据详情使用
 */
public class DIMappingDetailPlugin extends AbstractBaseFormPlugin {
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String EXEID = "exeid";
    private static final String MATCHDATAID = "matchdataid";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Tuple<String, String, String>> mappings = new ArrayList<>(8);
        // Both parameters must be passed as strings, or these casts throw ClassCastException.
        String exeid = (String) this.getView().getFormShowParameter().getCustomParam(EXEID);
        String matchdataid = (String) this.getView().getFormShowParameter().getCustomParam(MATCHDATAID);
        Set<Long> mappingIds = getMappingId(LongUtil.toLong(exeid), LongUtil.toLong(matchdataid));
        // The ids come from a HashSet, so the row order does not follow the order of the trace
        // rows.
        mappings.addAll(setCompositeMappingData(mappingIds));
        fillMapping(mappings);
    }

    private void fillMapping(List<Tuple<String, String, String>> mappings) {
        if (mappings.size() > 1) {
            // Relies on the entry already holding one row. For 3 mappings, 2 rows are added and
            // indexes 0, 1 and 2 are filled.
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, mappings.size() - 1);
            for (int i = 0; i < mappings.size(); i++) {
                this.getModel().setValue("mappingtype", mappings.get(i).p1, i);
                this.getModel().setValue("srcnumber", mappings.get(i).p2, i);
                this.getModel().setValue("targnumber", mappings.get(i).p3, i);
            }
        } else if (mappings.size() == 1) {
            this.getModel().setValue("mappingtype", mappings.get(0).p1);
            this.getModel().setValue("srcnumber", mappings.get(0).p2);
            this.getModel().setValue("targnumber", mappings.get(0).p3);
        } else {
            // With no mappings, the existing row shows a "no related mapping data" message in the
            // mapping type column.
            this.getModel().setValue("mappingtype",
                    ResManager.loadKDString("没有查询到关联的映射数据。", "DIMappingDetailPlugin_1", "fi-bcm-formplugin"));
        }
    }

    private List<Tuple<String, String, String>> setCompositeMappingData(Set<Long> mappingIds) {
        List<Tuple<String, String, String>> mappings = new ArrayList<>(8);
        String selectField = "srctype,dseq,computeoprt,templateid,templateid.number,isgrouptargmapentry,"
                + "isgrouptargmapentry.tardimension,isgrouptargmapentry.tarmember,isgrouptargmapentry.tarmembnumber,"
                + "isgroupsrcmapentry,isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmember,isgroupsrcmapentry.srcmembnumber,"
                + "isgroupsrcmapentry.scope,isgroupsrcexprentry.expressions,dimmapid";
        QFilter qf = new QFilter("id", "in", mappingIds);
        DynamicObject[] loads = BusinessDataServiceHelper.load("bcm_isgroupmap", selectField, qf.toArray());
        for (DynamicObject load : loads) {
            // Source numbers are grouped by dimension, while target numbers are joined straight
            // from each entry's tarmembnumber.
            String srcNumber = getSrcCompositeNumber((DynamicObjectCollection) load.get("isgroupsrcmapentry"));
            String targNumber = getCompositeNumber((DynamicObjectCollection) load.get("isgrouptargmapentry"), "tarmembnumber");
            String mappingType = getCompositeMappingType(load.getLong("dimmapid"));
            mappings.add(new Tuple<String, String, String>(mappingType, srcNumber, targNumber));
        }
        return mappings;
    }

    private DynamicObject getDimMapDyn(Long id) {
        QFilter[] filters = new QFilter[] {
                new QFilter("id", "=", id)
        };
        return BusinessDataServiceHelper.loadSingle("bcm_isdimmap",
                "id, tagdimension, tagdimtype, tagbyfrom, srcdimension, srcdimtype, srcbyfrom, mappedtype, srcmemname, tagmemname, mappedtype,priority,tagmemb,issys,"
                        + "isdimmapsrcentry,isdimmapsrcentry.srcdimension,isdimmaptargentry,isdimmaptargentry.tagdimension",
                filters);
    }

    private String getCompositeMappingType(Long dimMapId) {
        DynamicObject dyn = getDimMapDyn(dimMapId);
        // Reads the entry collections selected in getDimMapDyn; loadSingle returning
        // null for a missing dimmapid would fail here.
        DynamicObjectCollection srcDyn = dyn.getDynamicObjectCollection("isdimmapsrcentry");
        DynamicObjectCollection tagDyn = dyn.getDynamicObjectCollection("isdimmaptargentry");
        String src = DISchemeUtil.getDimName(srcDyn, "srcdimension", ",");
        String tag = DISchemeUtil.getDimName(tagDyn, "tagdimension", ",");
        // For source dimensions "A,B" and target dimension "C", the label is "A,B->C".
        return src + "->" + tag;
    }

    private String getCompositeNumber(DynamicObjectCollection isgroupsrcmapentry, String type) {
        StringBuilder srcNumber = new StringBuilder();
        if (isgroupsrcmapentry != null && isgroupsrcmapentry.size() > 0) {
            for (DynamicObject scr : isgroupsrcmapentry) {
                srcNumber.append(scr.getString(type)).append(",");
            }
            // Drops the trailing comma, so numbers "1001" and "1002" give "1001,1002". A null or
            // empty collection gives "".
            return srcNumber.substring(0, srcNumber.length() - 1);
        }
        return "";
    }

    private String getSrcCompositeNumber(DynamicObjectCollection srcs) {
        // The LinkedHashMap keeps dimensions in first-seen order and passes each dimension's
        // entries to DISchemeUtil.getSrcNumber together. The collection must not be null.
        Map<Long, List<DynamicObject>> srcMap = new LinkedHashMap<>(16);
        for (DynamicObject src : srcs) {
            long dimensionId = src.getLong("srcdimension");
            srcMap.computeIfAbsent(dimensionId, l -> new ArrayList<>());
            List<DynamicObject> members = srcMap.get(dimensionId);
            members.add(src);
        }

        StringBuilder srcNumber = new StringBuilder();
        srcMap.forEach((dimId, v) -> {
            if (v.isEmpty()) {
                return;
            }
            srcNumber.append(DISchemeUtil.getSrcNumber(v)).append(",");
        });
        // With no source entries nothing was appended, and "" is returned instead of taking a
        // substring of an empty builder.
        if (srcNumber.length() == 0) {
            return "";
        }
        return srcNumber.substring(0, srcNumber.length() - 1);
    }

    private Set<Long> getMappingId(Long exeId, Long matchDataId) {
        Set<Long> memberMappingIds = new HashSet<>(8);
        String selectFilter = "mappingid";
        // The two filters are combined with AND, so a trace must match both the execution and the
        // matched data id.
        QFilter qfExeId = new QFilter(EXEID, "=", exeId);
        QFilter qfMatchDataId = new QFilter(MATCHDATAID, "=", matchDataId);

        DynamicObjectCollection dyn = QueryServiceHelper.query("di_mappingtrace", selectFilter, new QFilter[] {qfExeId, qfMatchDataId});

        for (DynamicObject dynamicObject : dyn) {
            String mappingId = dynamicObject.getString("mappingid");
            if (StringUtils.isNotEmpty(mappingId)) {
                // A value such as "11;12" adds 11 and 12. The set removes ids repeated across
                // traces, and empty values are skipped.
                List<String> strList = Arrays.asList(mappingId.split(";"));
                for (String s : strList) {
                    memberMappingIds.add(LongUtil.toLong(s));
                }
            }
        }
        return memberMappingIds;
    }
}
