/*
 * Keeps a model's report data-selection schemes: named sets of dimension members, grouped by
 * scheme type, for one application menu (the type field) and one template, stored as
 * bcm_reportdata_custseting rows. The constructor runs three steps in order: initModel sets the CM
 * flag and prunes system dimensions, updateOldDate seeds the preset schemes and migrates old rows,
 * then the stored rows are loaded into the shared RDataSelectSchemes map. Combo builders, the
 * search methods and filterByTemplate read or trim that map in place, and SaveRDataSelectSchemes
 * deletes the matching rows and rewrites them from it. The whole instance can be serialized into a
 * page cache and read back.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.ReportDataScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.model.DimMember;

/**
 * Serializable so that cacheReportDataSelectScheme can store the whole instance, with its scheme
 * map and context, as one page-cache entry.
 */
public class ReportDataSelectScheme implements Serializable {

    private static final String NUMBER = "number";
    private static final String SCHEME_TYPE = "schemetype";
    /**
     * The only scheme type that getSchemeType returns; preset schemes are created with it, and
     * updateOldDate moves custom rows to it.
     */
    public static final String latestType = "all0310";
    public static final String custom = "custom";
    public static final String REPORT_PREPARE =  "1"; // 报表填报
    public static final String REPORT_SEARCH =  "2"; // 报表查询
    public static final String REPORT_ADJUST =  "3"; // 表式调整
    /**
     * Supplies the model id, model number, template id and dimension list; initModel removes some
     * system dimensions from it.
     */
    private SchemeContext schemeContext;

    /**
     * When non-empty, the constructor loads only this type, the save deletes only this type, and
     * both search methods look only in this list.
     */
    private String schemetype;

    /**
     * Scheme number to display name, kept in insertion order; preset names stay here even after
     * the scheme map is cleared.
     */
    private Map<String, String> names = new LinkedHashMap<>(16);
    /**
     * Scheme type to an ordered list; list order is the display order, and a scheme's seq is its
     * index when it was added.
     */
    private Map<String, List<AbstractScheme>> RDataSelectSchemes;

    /**
     * Value of the applymenu field: it filters every query and delete here and is written on each
     * saved row.
     */
    private String type = REPORT_PREPARE;
    // 合并应用下预置合并录入方案
    private boolean isCm;

    /**
     * While ThreadCache holds any value under this key, matchScheme no longer accepts a PC
     * currency as a match for the IRpt#EntityInput scheme.
     */
    public static final String MATCHPCSCHEME = "matchpcscheme";
    public static final String SHORTCUTSELECTCALLCLEAN = "shortcut_select_callclean";
    private static final String CACHE_RDSS = "cache_rdss";

    public static String getCurrentSchemeNum(){
        // Returns the thread-cached value under SHORTCUTSELECTCALLCLEAN as a string, or null when
        // none is set in this thread.
        return ThreadCache.get(SHORTCUTSELECTCALLCLEAN) == null ? null : ThreadCache.get(SHORTCUTSELECTCALLCLEAN).toString();
    }

    /**
     * Must run before updateOldDate, which reads the context, the model and isCm and clears and
     * refills the map.
     */
    private void initModel(SchemeContext schemeContext, String schemetype) {
        this.schemeContext = schemeContext;
        // The report type is cached in ThreadCache under a key per model.
        String reporttype = ThreadCache.get("ReportDataSelectScheme.rt" + schemeContext.getModel(), () -> {
            return QueryServiceHelper.queryOne("bcm_model",
                    "reporttype", new QFilter("id", QCP.equals, schemeContext.getModel()).toArray()).getString("reporttype");
        });
        // isCm is only ever set to true here; it adds the CSTE#EntityInput preset and keeps that
        // row in updateOldDate.
        if (ApplicationTypeEnum.CM.index.equals(reporttype)) {
            isCm = true;
        }
        List<String> dimNums = TemplateUtil.getReportDataDimNums(schemeContext.getModel());
        // Mutates the caller's SchemeContext: system dimensions absent from the model's report
        // data dimensions are dropped, so the schemes built later carry none of them.
        schemeContext.removeIf(d -> d.isIssys() && !dimNums.contains(d.getNumber()));
        this.schemetype = schemetype;
        // A new empty map, so nothing from an earlier initialisation survives.
        this.RDataSelectSchemes = new HashMap(16);
    }

    /**
     * Both flags are ignored; every caller gets latestType.
     */
    public static String getSchemeType(boolean isleaf, boolean isCvt) {
        return latestType;
    }

    public void addRDataSelectScheme(String schemeType, AbstractScheme CS) {
        // Lists are created lazily, so a type has an entry only once a scheme of that type has
        // been added.
        if (RDataSelectSchemes.get(schemeType) == null) {
            RDataSelectSchemes.put(schemeType, new ArrayList<>(10));
        }
        RDataSelectSchemes.get(schemeType).add(CS);
    }

    /**
     * For each row, builds a scheme whose details hold one node per context dimension whose mapped
     * field is set on the row, looked up by that member's id.
     */
    public void addAllRDataSelectSchemes(DynamicObjectCollection dys){
        dys.stream().forEach(dy -> {
            ReportDataScheme rps = new ReportDataScheme(getModel(), dy.getString("number"), dy.getString("name"), dy.getBoolean("issys"),
                    dy.getString("schemetype"), null);
            Map<String, SimpleIDNumberTreeNode> detailMap = new HashMap<>(16);
            getDimensions().stream().filter(d -> dy.getDynamicObject(d.getFieldmapped()) != null).forEach(f -> {
                SimpleIDNumberTreeNode node = detailMap.put(f.getNumber()
                        , ReportDataScheme.covert2Simple(BcmThreadCache.findNodeById(getModelNum(), f.getNumber(), dy.getDynamicObject(f.getFieldmapped()).getLong("id"))));
            });
            rps.setSchemeDetails(detailMap);
            // seq equals the list size before the add, so it is the new scheme's index; if the
            // type already holds 3 schemes, the new one gets seq 3.
            rps.setSeq(RDataSelectSchemes.get(dy.getString("schemetype")) == null ? 0 : RDataSelectSchemes.get(dy.getString("schemetype")).size());
            addRDataSelectScheme(dy.getString("schemetype"), rps);
        });
    }


    /**
     * The live map: changes callers make to it change this instance, which is how filterByTemplate
     * works.
     */
    public Map<String, List<AbstractScheme>> getRDataSelectSchemes() {
        return RDataSelectSchemes;
    }

    public ReportDataSelectScheme(SchemeContext schemeContext) {
        // Menu "1" (report prepare), with no scheme-type filter.
        this(schemeContext, null,"1");
    }

    public ReportDataSelectScheme(SchemeContext schemeContext,String type) {
        this(schemeContext, null,type);
    }

    /**
     * Leaves schemeContext and the scheme map null, so the setters must populate them before the
     * other methods are used.
     */
    public ReportDataSelectScheme() {

    }

    public ReportDataSelectScheme(SchemeContext schemeContext, String schemetype,String type) {
        // type is set first because updateOldDate, called just below, reads it.
        this.type = type;
        initModel(schemeContext, schemetype);
        updateOldDate();
        // When updateOldDate seeded the presets, it cleared the map at the end, so this load is
        // the single source of the map's contents and presets are not added twice.
        QFilter filter = new QFilter("model", QCP.equals, getModel()).and("applymenu", QCP.equals, type);
        QFilter tempFilter = new QFilter("template", QCP.equals, schemeContext.getTemplateId());
        DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_reportdata_custseting",
                "issystem,schemetype,name,number,detail.dimension,detail.dimensionmember,applymenu,template.id", new QFilter[]{filter,tempFilter}, "sequence");
        // A template with no rows of its own falls back to the rows with no template, template 0
        // or null, still ordered by sequence.
        if (schemes.length == 0) {
            tempFilter = new QFilter("template", QCP.equals, 0L).or(new QFilter("template", QCP.equals, null));
            schemes = BusinessDataServiceHelper.load("bcm_reportdata_custseting",
                    "issystem,schemetype,name,number,detail.dimension,detail.dimensionmember,applymenu,template.id", new QFilter[]{filter,tempFilter}, "sequence");
        }
        // An empty schemetype keeps every row; otherwise the row's type must equal it, ignoring
        // case.
        Arrays.stream(schemes).filter(p -> StringUtils.isEmpty(schemetype) || schemetype.equalsIgnoreCase(p.getString("schemetype")))
                .forEach(scheme -> {
                    String number = scheme.getString("number");
                    // Loaded names overwrite any preset name with the same number.
                    names.put(number, scheme.getString("name"));
                    ReportDataScheme rps = new ReportDataScheme(getModel(), scheme);
                    addRDataSelectScheme(scheme.getString("schemetype"), rps);
                });
    }

    /**
     * Rewrites storage from the map: it deletes every row matching model, menu, optional scheme
     * type and template, then saves the map's schemes. An empty map therefore just removes those
     * rows.
     */
    public final void SaveRDataSelectSchemes() {
        List<DynamicObject> toSaveDatas = new ArrayList(10);
        RDataSelectSchemes.keySet().forEach(schemeType -> {
            RDataSelectSchemes.get(schemeType).forEach(rDataSelectScheme -> toSaveDatas.add(rDataSelectScheme.toDy(schemeContext)));
        });
        QFilter modelfilter = new QFilter("model", QCP.equals, getModel()).and("applymenu",QCP.equals,type);
        if (!StringUtil.isEmptyString(schemetype)) modelfilter.and(SCHEME_TYPE, QCP.equals, schemetype);
        // Template id 0 stands for the template-less set, matched as template 0 or null, as in the
        // constructor's fallback.
        if(schemeContext.getTemplateId()!=0) {
            modelfilter.and("template",QCP.equals,schemeContext.getTemplateId());
        }else{
            QFilter tempFilter = new QFilter("template", QCP.equals, 0L).or(new QFilter("template", QCP.equals, null));
            modelfilter.and(tempFilter);
        }
        DeleteServiceHelper.delete("bcm_reportdata_custseting", modelfilter.toArray());
        if (toSaveDatas.isEmpty()){
            // The cache is cleared on both exits so later readers reload from storage.
            ReportDataSchemeUtil.removeCache(schemeContext.getModel(), schemeContext.getTemplateId());
            return;
        }
        toSaveDatas.forEach(dynamicObject -> {
            dynamicObject.set("applymenu",type);
           // The template field is set only for a real template, so template-less schemes are
           // saved without one.
           if(schemeContext.getTemplateId()!=0) dynamicObject.set("template",schemeContext.getTemplateId());
        });
        SaveServiceHelper.save(toSaveDatas.toArray(new DynamicObject[0]));
        ReportDataSchemeUtil.removeCache(schemeContext.getModel(), schemeContext.getTemplateId());
    }

    public void cacheReportDataSelectScheme(IPageCache pageCache) {
        // Stores the whole object; schemes trimmed or appended to since loading are cached as they
        // are now.
        pageCache.put(CACHE_RDSS, ObjectSerialUtil.toByteSerialized(this));
    }

    /**
     * Returns null when nothing is cached; otherwise a new object is built from the stored bytes,
     * apart from the instance that was cached.
     */
    public static ReportDataSelectScheme getReportDataSelectScheme(IPageCache pageCache) {
        String cache = pageCache.get(CACHE_RDSS);
        if (StringUtil.isEmptyString(cache)) {
            return null;
        } else {
            return (ReportDataSelectScheme) ObjectSerialUtil.deSerializedBytes(cache);
        }
    }

    /**
     * Only the latestType list is read, because getSchemeType ignores its flags.
     */
    public List<ComboItem> getComboItems(boolean isCvt, boolean isleaf, boolean isDC) {
        List<ComboItem> comboItems = new ArrayList<>(10);
        String schemeType = getSchemeType(isleaf, isCvt);
        if (isDC && RDataSelectSchemes.get("dc") == null && RDataSelectSchemes.get(schemeType) == null) {
            return comboItems;
        }
        if (RDataSelectSchemes.get(schemeType) != null) {
            RDataSelectSchemes.get(schemeType).forEach(RDataSelectScheme -> {
                Map<String, SimpleIDNumberTreeNode> schemeDetails = ((ReportDataScheme)RDataSelectScheme).getTreeNodeSchemeDetails();
                // On a leaf, a scheme whose Process member is CSTE is left out; on a non-leaf
                // every scheme is listed. Example: isleaf true with CSTE#EntityInput drops that
                // item.
                boolean isContainsProcess = schemeDetails.containsKey(SysDimensionEnum.Process.getNumber());
                boolean isContainsCSTE = isContainsProcess ? "CSTE".equals(
                        schemeDetails.get(SysDimensionEnum.Process.getNumber()).getNumber()) : false;
                if (!isleaf || !isContainsProcess || !isContainsCSTE) {
                    comboItems.add(new ComboItem(new LocaleString(RDataSelectScheme.getName()), RDataSelectScheme.getNumber()));
                }
            });
        }
        return comboItems;
    }

    // 导出支持的过程
    public static List<String> exportBPs = Lists.newArrayList("Rpt","IRpt","RAdj","ERpt","EIRpt","ERAdj","SRPT","DIF");
    /**
     * Flattens the lists of every type, then keeps a scheme only when it has no Process detail or
     * its Process member is in exportBPs. Example: ERpt#ATTotal is listed, CSTE#EntityInput is
     * not.
     */
    public List<ComboItem> getExportComboItems() {
        List<ComboItem> comboItems = new ArrayList<>(10);
        List<AbstractScheme> rs = new ArrayList<>(10);
        for (Map.Entry<String, List<AbstractScheme>> listEntry : RDataSelectSchemes.entrySet()) {
            rs.addAll(listEntry.getValue());
        }
        if (!rs.isEmpty()) {
            rs.forEach(r -> {
                ReportDataScheme rds = (ReportDataScheme) r;
                for (Object o : rds.getTreeNodeSchemeDetails().entrySet()) {
                    if (((Map.Entry) o).getKey().equals(DimTypesEnum.PROCESS.getNumber())
                            && !exportBPs.contains(((SimpleIDNumberTreeNode) ((Map.Entry) o).getValue()).getNumber())) {
                        // Returning from the lambda skips only this scheme and moves on to the
                        // next.
                        return;
                    }
                }
                comboItems.add(new ComboItem(new LocaleString(r.getName()), r.getNumber()));
            });
        }

        return comboItems;
    }

    public Map<String, SimpleIDNumberTreeNode> searchTreeNodeSchemeByNumber(String number) {
        if (StringUtils.isNotEmpty(schemetype)) {
            // With schemetype set, Optional.get throws NoSuchElementException when no number in
            // that list matches.
            return ((ReportDataScheme) RDataSelectSchemes.get(schemetype).stream().filter(p -> p.getNumber().equalsIgnoreCase(number)).findFirst().get()).getTreeNodeSchemeDetails();
        } else {
            // Without a type, the first case-insensitive match in HashMap iteration order wins;
            // null if there is none.
            for (Entry<String, List<AbstractScheme>> schemeType : RDataSelectSchemes.entrySet()) {
                for (AbstractScheme rds : schemeType.getValue()){
                    if (rds.getNumber().equalsIgnoreCase(number)) return ((ReportDataScheme)rds).getTreeNodeSchemeDetails();
                }
            }
            return null;
        }
    }

    public Map<String, DynamicObject> searchSchemeByNumber(String number) {
        // Same lookup as searchTreeNodeSchemeByNumber, with the nodes turned into DynamicObjects
        // per dimension.
        return ReportDataScheme.convertIDNumberTreeNode2Dyna(searchTreeNodeSchemeByNumber(number));
    }


    public Map<String, String> getNames() {
        return names;
    }

    public List<Dimension> getDimensions() {
        return schemeContext.getDimensions();
    }

    public final long getModel() {
        return schemeContext.getModel();
    }


    /**
     * The user-defined member-tree entity gets "_" plus the lower-case dimension number appended;
     * for example dimension "Ab" gives bcm_userdefinedmembertree_ab. Any other entity is returned
     * unchanged.
     */
    public static String getCtrlKey(String dimNumber) {
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        return "bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? entity + "_" + dimNumber.toLowerCase(Locale.ENGLISH) : entity;
    }
    
    /**
     * Removes from rdss, in place, each scheme that uses a dimension absent from the template or a
     * member outside the template's allowed, permitted members. Either argument being null makes
     * it a no-op.
     */
    public static void filterByTemplate(TemplateModel model, ReportDataSelectScheme rdss) {
    	if (rdss == null || model == null) return;
    	
    	HashMultimap<String, String> scopeMap = HashMultimap.create();
    	// Each viewpoint dimension allows only its single member.
    	model.getViewPointDimensionEntries().forEach(v -> scopeMap.put(v.getDimension().getNumber(), v.getMember().getNumber()));
    	// Each page member is expanded by its scope through MembRangeItem, and every matched
    	// member is added as allowed for that dimension.
    	model.getPageDimensionEntries().forEach(
			p -> p.getMembers().forEach(
				m -> new MembRangeItem(p.getDimension().getMemberEntityNumber(), 
										Long.valueOf(m.getId()), 
										m.getNumber(), 
										RangeEnum.getRangeByVal(m.getScope()), false, Long.valueOf(model.getModelId()))
				.matchItems( c -> scopeMap.put(p.getDimension().getNumber(), c.getNumber()) )
			)
		);
    	// Page properties are expanded the same way, but with MembRangeItem's boolean flag set to
    	// true.
    	model.getPagePropEntries().forEach(
			p -> p.getAllMembProperties().forEach(
				m -> new MembRangeItem(p.getDimension().getMemberEntityNumber(), 
										Long.valueOf(m.getId()), 
										m.getNumber(), 
										RangeEnum.getRangeByVal(m.getScope()), true, Long.valueOf(model.getModelId()))
				.matchItems( c -> scopeMap.put(p.getDimension().getNumber(), c.getNumber()) )
			)
		);
    	// Non-permitted members are collected first and removed in the next loop; removing inside
    	// the loop over keySet could empty a key while that key set is being iterated.
    	Map<String, Set<String>> delMap = new HashMap<>(16);
    	for (String key: scopeMap.keySet()) {
    		// Non-permitted members are cached per thread under the model id, the dimension
    		// number and the sorted member set. A second template in the same thread reuses the
    		// result only when its members for that dimension are the same.
    		Set<String> noPermMemberNums = (Set<String>)ThreadCache.get("filterByTemplate-" + rdss.getModel() + key + new TreeSet<>(scopeMap.get(key)), 
    														()-> DataCollectUtil.getNotPermNumsByNums(rdss.getModel(), key, scopeMap.get(key)));
    		delMap.put(key, noPermMemberNums);
    	}
    	for (Entry<String, Set<String>> entry: delMap.entrySet()) {
    		// Guava drops a key whose values are all removed, so a dimension with no permitted
    		// member fails the containsKey check below and excludes every scheme that uses it.
    		scopeMap.get(entry.getKey()).removeAll(entry.getValue());
    	}
    	
    	for (String key: rdss.getRDataSelectSchemes().keySet()) {
    		List<AbstractScheme> scs = rdss.getRDataSelectSchemes().get(key);
    		// An index loop, because schemes are removed during the walk.
    		for (int i = 0; i < scs.size(); i++) {
    			ReportDataScheme sc = (ReportDataScheme) scs.get(i);
    			boolean inScope = true;
    			for (Object dim: sc.getTreeNodeSchemeDetails().keySet()) {
    				String dimnum = dim.toString();
    				if (!scopeMap.containsKey(dimnum)) {
    					inScope = false;
    					break;
    				}
    				SimpleIDNumberTreeNode object = sc.getTreeNodeSchemeDetails().get(dimnum);
    				// A null detail node excludes nothing; only dimension presence is checked for
    				// it.
    				if (object != null && !scopeMap.get(dimnum).contains(object.getNumber())) {
    					inScope = false;
    					break;
    				}
    			}
    			if (!inScope) {
    				scs.remove(sc);
    				// Moves back one so the element that shifted into slot i is checked next;
    				// removing at i=2 resumes at the old element 3.
    				i--;
    			}
    				
    		}
    	}
    }

    /**
     * Builds the preset schemes, each numbered "Process#AuditTrail" and fixed to currency DC. Menu
     * "1" starts with the default-currency report, menu "2" with the adjusted total plus an extra
     * SRPT scheme at the end, and any other menu gets only the four translated-currency schemes.
     */
    private void preReportDataSelectSchemes(String type) {
        PairList<String, String> schemes = new PairList<String, String>();
        if ("1".equals(type)) {
            schemes.addPair(ResManager.loadKDString("默认币报表", "ReportDataSelectScheme_1", "fi-bcm-formplugin"), "EIRpt#EntityInput");
            schemes.addPair(ResManager.loadKDString("默认币表式调整", "ReportDataSelectScheme_2", "fi-bcm-formplugin"), "ERAdj#CWP");
            if (isCm) {
                schemes.addPair(ResManager.loadKDString("默认币合并录入", "ReportDataSelectScheme_10", "fi-bcm-formplugin"), "CSTE#EntityInput");
            }
            schemes.addPair(ResManager.loadKDString("默认币调整数", "ReportDataSelectScheme_3", "fi-bcm-formplugin"), "ERAdj#ADJE");
            schemes.addPair(ResManager.loadKDString("默认币报表(调整后)", "ReportDataSelectScheme_4", "fi-bcm-formplugin"), "ERpt#ATTotal");
        } else if("2".equals(type)){
            schemes.addPair(ResManager.loadKDString("默认币报表(调整后)", "ReportDataSelectScheme_4", "fi-bcm-formplugin"), "ERpt#ATTotal");
            schemes.addPair(ResManager.loadKDString("默认币报表", "ReportDataSelectScheme_1", "fi-bcm-formplugin"), "EIRpt#EntityInput");
            schemes.addPair(ResManager.loadKDString("默认币表式调整", "ReportDataSelectScheme_2", "fi-bcm-formplugin"), "ERAdj#CWP");
            if (isCm) {
                schemes.addPair(ResManager.loadKDString("默认币合并录入", "ReportDataSelectScheme_10", "fi-bcm-formplugin"), "CSTE#EntityInput");
            }
            schemes.addPair(ResManager.loadKDString("默认币调整数", "ReportDataSelectScheme_3", "fi-bcm-formplugin"), "ERAdj#ADJE");
        }
        // These four translated-currency schemes are added for every menu type.
        schemes.addPair(ResManager.loadKDString("折算币报表", "ReportDataSelectScheme_5", "fi-bcm-formplugin"), "IRpt#EntityInput");
        schemes.addPair(ResManager.loadKDString("报表折算差", "ReportDataSelectScheme_6", "fi-bcm-formplugin"), "IRpt#TraDif");
        schemes.addPair(ResManager.loadKDString("折算币报表调整", "ReportDataSelectScheme_7", "fi-bcm-formplugin"), "RAdj#ADJE");
        schemes.addPair(ResManager.loadKDString("折算币报表(调整后)", "ReportDataSelectScheme_8", "fi-bcm-formplugin"), "Rpt#ATTotal");

        if("2".equals(type)){
            schemes.addPair(ResManager.loadKDString("抵销前报表汇总数", "ReportDataSelectScheme_9", "fi-bcm-formplugin"), "SRPT#ATTotal");
        }

        schemes.forEach(p -> {
            String number = p.p2;
            names.put(number, p.p1);
            // The number is split on "#": "ERAdj#CWP" gives Process ERAdj and AuditTrail CWP, and
            // the currency is always DC.
            String[] pArr = p.p2.split("#");
            ReportDataScheme rps = new ReportDataScheme(getModel(), number, p.p1, true, latestType, null);
            Map<String, SimpleIDNumberTreeNode> detailMap = new HashMap<>(16);
            detailMap.put(DimTypesEnum.PROCESS.getNumber(), ReportDataScheme.covert2Simple(BcmThreadCache.findMemberByNum(getModelNum(), DimTypesEnum.PROCESS.getNumber(), pArr[0])));
            detailMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), ReportDataScheme.covert2Simple(BcmThreadCache.findMemberByNum(getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), pArr[1])));
            detailMap.put(DimTypesEnum.CURRENCY.getNumber(), ReportDataScheme.covert2Simple(BcmThreadCache.findMemberByNum(getModelNum(), DimTypesEnum.CURRENCY.getNumber(), "DC")));
            rps.setSchemeDetails(detailMap);
            // seq runs 0, 1, 2… in the order the pairs were added, which sets the preset display
            // order.
            rps.setSeq(RDataSelectSchemes.get(latestType) == null ? 0 : RDataSelectSchemes.get(latestType).size());
            addRDataSelectScheme(latestType, rps);
        });
    }
    private String getModelNum() {
        // The model number is cached per thread, keyed by the model id.
        return ThreadCache.get(String.join("_", "ReportDataSelectScheme", getModel() + ""), () -> MemberReader.findModelNumberById(getModel()));
    }
    /**
     * 更新老数据方案类型值为all0310，并生成预置方案
     */
    private void updateOldDate(){
        // 表式调整无须更新
        if(type.equals(REPORT_ADJUST)){
            // Menu "3" never seeds or migrates presets.
            return;
        }
        // The marker is written only after seeding, so the path that finds existing rows runs its
        // query again on every construction.
        if(ThreadCache.get(String.join("|", "updateOldDate", schemeContext.getModelNumber(),type)) != null) return;
        QFilter newType = new QFilter("model", QCP.equals, getModel())
                .and(new QFilter(SCHEME_TYPE, QCP.equals, latestType)).and("applymenu",QCP.equals,type);
        // Rows of type all0310 for this model and menu mean the presets already exist.
        boolean exit = QueryServiceHelper.exists("bcm_reportdata_custseting", newType.toArray());

        // 已存在all0310类型方案时不再生成预置方案
        if(exit){
            // 报表查询之外的版本更新预置方案
            if(!type.equals(REPORT_SEARCH) && !type.equals(REPORT_ADJUST)) {
                // updateIRptAdje adds a name condition to newType itself; newType is not used
                // after this call.
                updateIRptAdje(newType);
                if (!isCm) {
                    // For non-CM models, CSTE#EntityInput rows are deleted for the model under
                    // every menu, because this filter has no applymenu condition.
                    DeleteServiceHelper.delete("bcm_reportdata_custseting", new QFilter[]{
                            new QFilter("model", QCP.equals, getModel()),
                            new QFilter(NUMBER, QCP.equals, "CSTE#EntityInput")});
                }
            }
            return;
        }
        // Cleared so the map holds only the presets when they are turned into rows below.
        RDataSelectSchemes.clear();
        // 不存在all0310类型方案就全部生成预置方案
        preReportDataSelectSchemes(type);
        List<DynamicObject> toSaveDatas = new ArrayList(10);
        RDataSelectSchemes.keySet().forEach(schemeType -> {
            RDataSelectSchemes.get(schemeType).forEach(rDataSelectScheme -> toSaveDatas.add(rDataSelectScheme.toDy(schemeContext)));
        });
        QFilter modelfilter = new QFilter("model", QCP.equals, getModel()).and(new QFilter("issystem",QCP.equals,"1").and("applymenu",QCP.equals,type));
        // Only system rows for this model and menu are replaced; custom rows stay and are
        // renumbered below.
        DeleteServiceHelper.delete("bcm_reportdata_custseting", modelfilter.toArray());
        toSaveDatas.forEach(dyo -> dyo.set("applymenu",type));
        SaveServiceHelper.save(toSaveDatas.toArray(new DynamicObject[0]));
        // 自定义方案改为当前方案类型，排在预置方案之后
        QFilter customfilter = new QFilter("model", QCP.equals, getModel()).and(new QFilter("issystem",QCP.equals,"0").and("applymenu",QCP.equals,type));
        // Custom schemes are numbered on from the preset count; for menu "1" on a non-CM model
        // there are 8 presets, so the first custom row gets sequence 8.
        int seq = toSaveDatas.size();
        DynamicObject[] olds = BusinessDataServiceHelper.load("bcm_reportdata_custseting",SCHEME_TYPE + ",sequence,"+"applymenu", customfilter.toArray());
        if (olds != null) {
            for (DynamicObject obj : olds) {
                // Each custom row for this menu is moved to type all0310.
                obj.set(SCHEME_TYPE, latestType);
                obj.set("applymenu",type);
                obj.set("sequence",seq);
                seq++;
            }
            SaveServiceHelper.save(olds);
        }
        // Cleared again so the constructor's load from storage refills the map without holding
        // each preset twice.
        RDataSelectSchemes.clear();
        ThreadCache.put(String.join("|", "updateOldDate", schemeContext.getModelNumber(), type), 1);
    }

    /**
     * 名称为“折算币报表调整”且编码为IRpt#ADJE的方案，方案编码和过程维成员更新为RAdj
     * @param newType 方案过滤条件
     */
    private void updateIRptAdje(QFilter newType){
        // Narrows the filter to rows whose name equals the loaded "折算币报表调整" resource text.
        newType.and(new QFilter("name", QCP.equals, ResManager.loadKDString("折算币报表调整", "ReportDataSelectScheme_7", "fi-bcm-formplugin")));
        String number = "RAdj#ADJE";
        DynamicObject object = BusinessDataServiceHelper.loadSingle("bcm_reportdata_custseting",
                "id,name,number,detail.dimension,detail.dimensionmember", newType.toArray());
        // Only a row still numbered IRpt#ADJE is changed: it is renumbered RAdj#ADJE, and its
        // Process detail is pointed at the RAdj member id.
        if(object != null && object.getString(NUMBER).equals("IRpt#ADJE")){
            object.set(NUMBER, number);
            DynamicObjectCollection detail = object.getDynamicObjectCollection("detail");
            detail.forEach(d -> {
                DynamicObject dimension = d.getDynamicObject("dimension");
                if(dimension != null && DimTypesEnum.PROCESS.getNumber().equals(dimension.getString(NUMBER)) ){
                    d.set("dimensionmember", MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(getModel()), "RAdj").getId());
                }
            });
            // Writes back the loaded row in place; no other row is touched.
            SaveServiceHelper.update(object);
        }
    }

    /**
     * The same lookup as searchTreeNodeSchemeByNumber, but matching by the filter's members; with
     * schemetype set it throws when nothing matches.
     */
    public AbstractScheme searchSchemeByFilter(long orgId, FilterView filter) {
        if (StringUtils.isNotEmpty(schemetype)) {
            return RDataSelectSchemes.get(schemetype).stream().filter(p -> matchScheme(orgId, filter, p)).findFirst().get();
        } else {
            for (Entry<String, List<AbstractScheme>> schemeType : RDataSelectSchemes.entrySet()) {
                for (AbstractScheme rds : schemeType.getValue()){
                    // matchScheme may append a currency detail to the scheme it checks, so a
                    // search can change schemes in the map.
                    if (matchScheme(orgId, filter, rds)) return rds;
                }
            }
            return null;
        }
    }

    /**
     * Collects every member number per dimension from the page and viewpoint, including any
     * original number. A scheme matches only when each of its detail dimensions is present there
     * and contains the scheme's member.
     */
    private boolean matchScheme(long orgId, FilterView filter, AbstractScheme scheme) {
        Multimap<String, String> dim2Mem = HashMultimap.create();
        filter.getPageDomain().getAllMembers().forEach(m -> {
            dim2Mem.put(m.getDimension().getNumber(), m.getNumber());
            if (m instanceof DimMember && ((DimMember) m).getOriNumber() != null) {
                dim2Mem.put(m.getDimension().getNumber(), ((DimMember)m).getOriNumber());
            }
        });
        filter.getViewPointDomain().getAllMembers().forEach(m -> {
            dim2Mem.put(m.getDimension().getNumber(), m.getNumber());
            if (m instanceof DimMember && ((DimMember) m).getOriNumber() != null) {
                dim2Mem.put(m.getDimension().getNumber(), ((DimMember)m).getOriNumber());
            }
        });
        // Adds the DC or PC currency markers before the comparison, so schemes fixed to DC or PC
        // can match concrete currencies.
        checkIsDC(scheme.getModel(), orgId, dim2Mem);
        boolean isMatch = true;
        boolean isPC = "IRpt#EntityInput".equals(scheme.getNumber());
        for (Object dim: ((ReportDataScheme)scheme).getTreeNodeSchemeDetails().keySet()) {
            String dimnum = dim.toString();
            if (!dim2Mem.containsKey(dimnum)) {
                isMatch = false;
                break;
            }
            // 未要求匹配PC时，折算币报表方案的币种维含PC即视为匹配
            if (ThreadCache.get(MATCHPCSCHEME) == null && DimTypesEnum.CURRENCY.getNumber().equals(dimnum)) {
                // For IRpt#EntityInput, a PC currency skips the member check for that dimension.
                if (isPC && dim2Mem.get(dimnum).contains("PC")) {
                    continue;
                }
            }
            SimpleIDNumberTreeNode object = (((ReportDataScheme) scheme).getTreeNodeSchemeDetails().get(dimnum));
            if(!dim2Mem.get(dimnum).contains(object.getNumber())) {
                isMatch = false;
                break;
            }
        }
        // 币种维度存在非DC、EC、PC成员时，追加为方案的币种明细
        if(isMatch && isPC){
            // findAny over a hash set: when several such currencies exist, which one gets appended
            // is not fixed.
            Optional<String> optional = dim2Mem.get(DimTypesEnum.CURRENCY.getNumber()).stream().filter(e -> !Sets.newHashSet("DC","EC","PC").contains(e)).findAny();
            if(optional.isPresent()){
                // Mutates the stored scheme. Example: with currencies {USD, PC}, IRpt#EntityInput
                // matches and gains a USD currency detail.
                scheme.appendSchemeDetail(DimTypesEnum.CURRENCY.getNumber(), BcmThreadCache.findMemberByNum(MemberReader.findModelNumberById(scheme.getModel()),DimTypesEnum.CURRENCY.getNumber(),optional.get()));
            }
        }
        return isMatch;
    }

    /**
     * For each Process member, compares the currency that TransMemberUtil returns for this org and
     * "DC" with the filter's currencies. A hit adds DC; otherwise PC is added when neither DC nor
     * EC is present.
     */
    private void checkIsDC(long modelId, long orgId, Multimap<String, String> dim2Mem) {
        if (dim2Mem.containsKey(DimTypesEnum.PROCESS.getNumber()) && dim2Mem.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
            dim2Mem.get(DimTypesEnum.PROCESS.getNumber()).forEach(p -> {
                String cu = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, p, "DC", 0L, 0L).p2;
                if (dim2Mem.get(DimTypesEnum.CURRENCY.getNumber()).contains(cu)) {
                    dim2Mem.put(DimTypesEnum.CURRENCY.getNumber(), "DC");
                } else if (!Sets.newHashSet("DC", "EC").removeAll(dim2Mem.get(DimTypesEnum.CURRENCY.getNumber()))){
                    dim2Mem.put(DimTypesEnum.CURRENCY.getNumber(), "PC");
                }
            });
        }
    }

    /**
     * Getter method for property <tt>schemeContext</tt>.
     *
     * @return property value of schemeContext
     */
    public SchemeContext getSchemeContext() {
        return schemeContext;
    }

    /**
     * Setter method for property <tt>schemeContext</tt>.
     *
     * @param schemeContext value to be assigned to property schemeContext
     */
    public void setSchemeContext(SchemeContext schemeContext) {
        // Replacing the context does not rerun initModel, so the dimensions are not pruned and
        // isCm is not recomputed.
        this.schemeContext = schemeContext;
    }

    /**
     * Getter method for property <tt>schemetype</tt>.
     *
     * @return property value of schemetype
     */
    public String getSchemetype() {
        return schemetype;
    }

    /**
     * Setter method for property <tt>schemetype</tt>.
     *
     * @param schemetype value to be assigned to property schemetype
     */
    public void setSchemetype(String schemetype) {
        this.schemetype = schemetype;
    }

    /**
     * Setter method for property <tt>names</tt>.
     *
     * @param names value to be assigned to property names
     */
    public void setNames(Map<String, String> names) {
        // Replaces the map instead of copying it, so the caller's map becomes this instance's
        // state.
        this.names = names;
    }

    /**
     * Setter method for property <tt>RDataSelectSchemes</tt>.
     *
     * @param RDataSelectSchemes value to be assigned to property RDataSelectSchemes
     */
    public void setRDataSelectSchemes(Map<String, List<AbstractScheme>> RDataSelectSchemes) {
        // Replaces the live map that the combo, search, save and filter methods all read.
        this.RDataSelectSchemes = RDataSelectSchemes;
    }

    /**
     * Getter method for property <tt>type</tt>.
     *
     * @return property value of type
     */
    public String getType() {
        return type;
    }

    /**
     * Setter method for property <tt>type</tt>.
     *
     * @param type value to be assigned to property type
     */
    public void setType(String type) {
        // Changing the menu after construction reloads nothing; it only affects the filter and
        // applymenu value of later saves.
        this.type = type;
    }

    /**
     * Getter method for property <tt>isCm</tt>.
     *
     * @return property value of isCm
     */
    public boolean isCm() {
        return isCm;
    }

    /**
     * Setter method for property <tt>isCm</tt>.
     *
     * @param isCm value to be assigned to property isCm
     */
    public void setCm(boolean isCm) {
        // In this class isCm is read only while the constructor seeds the presets, so setting it
        // afterwards changes nothing here except what isCm() returns.
        this.isCm = isCm;
    }
}
