/*
 * Builds, from a flat parameter map, every value needed to push consolidation report data out: the
 * model, an enabled integration scheme, mapped year, period, currency and scene members, a
 * target-to-source entity mapping and the matching templates. The constructor does all the work at
 * once. It copies the raw parameters, resolves the model by its show number, then runs a fixed
 * chain of initializers that read the database and member cache and throw a business exception as
 * soon as a scheme, mapping or template is missing. Most member lookups share one two-step query
 * over dimension maps and group maps, which falls back to an inherited scheme. The fields have no
 * setters and are read through getters after construction.
 */
package kd.fi.bcm.formplugin.intergration.di.pusheasrpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.ctx.DIIntegrateContext;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class DIPushRpt2EasContext {

    /**
     * model :Pair<Long, String>
     */
    private Pair<Long,String> scheme, model, scene, currency, year, period;
    /**
     * 单位成员映射，目标单位：源单位
     */
    private Map<String,String> entityMapping;
    /**
     * 多模板汇总
     */
    private List<TemplateModel> templateModels;
    /**
     * Built last in initCQ from the resolved pairs, with an empty (0, "") pair and null as its
     * last two arguments.
     */
    private DIIIntegrateContext inteCtx;
    // 维度编码与维度ID
    private Map<String, Long> dimsMap;

    //参数
    private List<String> dimensions;
    /**
     * Index parameters keyed by their "cp" value; the values are the same maps held in
     * tarIndexParams.
     */
    private Map<String, Map<String, String>> cellParams;
    private boolean isContainMyCompany;
    /**
     * Stays null when the model has no sequence member tree node.
     */
    private String seqDimNum = null;

    /**
     * The tar* fields are copied from the caller's parameter map as given, without validation.
     */
    private String tarRptType;
    private String tarPeriodType;
    private String tarYear;
    private String tarPeriod;
    private List<String> tarCompanyNumbers;
    private List<String> tarCurrencyNumbers;
    private List<Map<String,String>> tarIndexParams;
    private String tarTempNumber, tarInteMappingId, tarScheme;
    private boolean isInterExch;
    /**
     * Maps the dimension numbers "Reportperiod" and "ReportType" to the period type and report
     * type parameters.
     */
    private Map<String, String> dim2ParamMap;

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";


    /**
     * "indexParams" and "companyNumbers" must be present and "currencyNumbers" must hold at least
     * one number, otherwise construction fails with a NullPointerException or
     * IndexOutOfBoundsException.
     */
    public DIPushRpt2EasContext(Map<String,Object> param) {
        this.tarRptType = (String) param.get("rptType");
        this.tarPeriodType = (String) param.get("periodType");
        this.tarYear = (String) param.get("year");
        this.tarPeriod = (String) param.get("period");
        this.tarCompanyNumbers = (List<String>) param.get("companyNumbers");
        this.tarCurrencyNumbers = (List<String>) param.get("currencyNumbers");
        this.tarInteMappingId = (String) param.get("inteMappingId");
        this.tarScheme = (String) param.get("scheme");
        // String.valueOf accepts either the string "1" or the number 1; a missing value becomes
        // "null" and gives false.
        this.isInterExch = "1".equals(String.valueOf(param.get("isInterExch")));
        this.tarTempNumber = (String) param.get("tempNumber");
        this.tarIndexParams = (List<Map<String, String>>) param.get("indexParams");
        // Collectors.toMap throws IllegalStateException when two index parameters share the same
        // "cp" value.
        this.cellParams = tarIndexParams.stream().collect(Collectors.toMap(p -> p.get("cp"), p -> p));

        this.dim2ParamMap = new HashMap<String, String>(){{
            put("Reportperiod", tarPeriodType);
            put("ReportType", tarRptType);
        }};

        // initModel must run before initCQ because every query in initCQ filters on model.p1.
        this.initModel((String) param.get("modelNum"));
        this.initCQ();
    }

    /**
     * 初始化模型
     */
    private void initModel(String modelShowNum) {
        // The show number is only the lookup key; the pair keeps the model's internal number.
        DynamicObject modelDyn = BusinessDataServiceHelper.loadSingle("bcm_model", "id,number,shownumber,name", new QFilter[]{new QFilter("shownumber", "=", modelShowNum)});
        if (modelDyn == null){
            throw new KDBizException(String.format(ResManager.loadKDString("\u4f53\u7cfb%s\u4e0d\u5b58\u5728\u3002", "DIPushRpt2EasContext_0", FI_BCM_FORMPLUGIN, new Object[0]), modelShowNum));
        }
        this.model = Pair.onePair(modelDyn.getLong("id"), modelDyn.getString("number"));
    }

    /**
     * init:组装DIIntegrateContext
     */
    private void initCQ(){
        // 初始化方案
        DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id,number,model", new QFilter[]{new QFilter("number", "=", tarScheme), new QFilter("model", "=", model.p1), new QFilter("status", "=", true)});
        // The scheme must belong to this model, match tarScheme and be enabled, otherwise
        // construction stops here.
        if(schemeDyn == null){
            throw new KDBizException(String.format(ResManager.loadKDString("\u65b9\u6848%s\u4e0d\u5b58\u5728\uff0c\u6216\u8005\u65b9\u6848\u672a\u542f\u7528\u3002", "DIPushRpt2EasContext_1", FI_BCM_FORMPLUGIN, new Object[0]), tarScheme));
        }
        // The initializers below depend on each other: initDims fills dimsMap, which every member
        // lookup reads; initTemplateModels reads year.p1 and period.p1; initIsContainMyCompany
        // reads the list from initDimensions. Moving any of them earlier causes a
        // NullPointerException.
        this.scheme = Pair.onePair(schemeDyn.getLong("id"), schemeDyn.getString("number"));

        // 初始化维度
        initDims();
        // 初始化年
        initYear();
        // 初始化期间
        initPeriod();
        // 初始化币种维度
        initCurrency();
        // 初始化场景
        initScene();
        // 初始化单位映射
        initEntityMapping();
        // 初始化星瀚模板
        initTemplateModels();
        // 初始化模型下所有维度
        initDimensions();
        // 初始化我的单位
        initIsContainMyCompany();
        // 初始化序时簿维度
        initSeqDim();
        // 初始化inteCtx
        this.inteCtx = new DIIntegrateContext(model, scheme, currency, scene, year, period, Pair.onePair(0l, ""), null);
    }

    /**
     * 模型维度中是否包含我的单位维度
     */
    private void initIsContainMyCompany() {
        // Relies on initDimensions having already filled the list.
        boolean isContainMyCompany = dimensions.contains(PresetConstant.MYCOMPANY_DIM);
        this.isContainMyCompany = isContainMyCompany;
    }

    /**
     * 初始化当前维度
     */
    private void initDimensions() {
        List<String> dimensions = DimensionServiceHelper.getDimensionNumListByModel(model.p1);
        this.dimensions = dimensions;
    }

    /**
     * 初始化维度
     */
    private void initDims(){
        //初始化维度
        QFBuilder qfb = new QFBuilder();
        qfb.add("model","=",model.p1);
        // All dimensions of the model; the resulting number-to-id map supplies the dimId for every
        // mapping query.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number", qfb.toArray());

        dimsMap = new HashMap<>(16);
        dims.forEach(d -> {
            // If two rows share a number, the later one overwrites the earlier.
            dimsMap.put(d.getString("number"), d.getLong("id"));
        });
    }

    /**
     * 初始化场景：有场景默认值映射时取默认值，否则按成员映射取场景
     */
    private void initScene() {
        // 根据方案和默认类型获取映射关系数据
        QFBuilder qfb = new QFBuilder();
        qfb.add("scheme", "=", scheme.p1);
        // Looks for a dimension map of this scheme whose mapping type is the target default and
        // whose target entries include the scene dimension.
        qfb.add("mappedtype", "=", DimMappTypeEnum.TARGET_DEFAULT.getCode());
        qfb.add("isdimmaptargentry.tagdimension", "=", dimsMap.get(PresetConstant.SCENE_DIM));
        DynamicObject memb = BusinessDataServiceHelper.loadSingle("bcm_isdimmap", "id,targetmemnum,tagmemb,tagdimension", qfb.toArray());
        if (memb != null) {
            // 已设置默认值，取场景维度目标条目中的默认成员
            DynamicObjectCollection col = memb.getDynamicObjectCollection("isdimmaptargentry");
            for (DynamicObject dyn : col) {
                // 限定条件场景维度
                if (dimsMap.get(PresetConstant.SCENE_DIM) != dyn.getLong("tagdimension_id")) continue;
                DynamicObjectCollection defval = dyn.getDynamicObjectCollection("isdimmaptargdefval");
                // Only the first default value of the first scene entry is used, then the loop
                // stops.
                scene = Pair.onePair(defval.get(0).getLong("tagmemb"), defval.get(0).getString("targetmemnum"));
                break;
            }
            // This branch returns even when no scene entry matched, which leaves scene null.
            return;
        }
        // 未设置默认值，查询场景维度的成员映射
        DynamicObject[] dyn = querySingleMapMems(scheme.p1, PresetConstant.SCENE_DIM, dimsMap.get(PresetConstant.SCENE_DIM), tarPeriodType);
        // 检查维度是否存在
        check(PresetConstant.SCENE_DIM, dyn);
        // 取第一个目标成员
        this.scene = this.getDimMemberPair(PresetConstant.SCENE_DIM, dyn[0].getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber"));
    }

    /**
     * 初始化年
     */
    private void initYear() {
        // 查询会计年维度的成员映射
        DynamicObject[] dyn = querySingleMapMems(scheme.p1, PresetConstant.FY_DIM, dimsMap.get(PresetConstant.FY_DIM), tarYear);
        // 检查维度是否存在
        check(PresetConstant.FY_DIM, dyn);
        // 取第一个目标成员
        this.year = this.getDimMemberPair(PresetConstant.FY_DIM, dyn[0].getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber"));
    }

    /**
     * 初始化期间
     */
    private void initPeriod() {
        // 查询会计期间维度的成员映射
        DynamicObject[] dyn = querySingleMapMems(scheme.p1, PresetConstant.PERIOD_DIM, dimsMap.get(PresetConstant.PERIOD_DIM), tarPeriod);
        // 检查维度是否存在
        check(PresetConstant.PERIOD_DIM, dyn);
        // 取第一个目标成员
        this.period = this.getDimMemberPair(PresetConstant.PERIOD_DIM, dyn[0].getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber"));
    }

    /**
     * 初始化币种
     */
    private void initCurrency() {
        // 查询币种维度的成员映射
        DynamicObject[] dyn = querySingleMapMems(scheme.p1, PresetConstant.CURRENCY_DIM, dimsMap.get(PresetConstant.CURRENCY_DIM), this.tarCurrencyNumbers.get(0));
        // 检查维度是否存在
        check(PresetConstant.CURRENCY_DIM, dyn);
        // 取第一个目标成员
        this.currency = this.getDimMemberPair(PresetConstant.CURRENCY_DIM, dyn[0].getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber"));
    }

    /**
     * 初始化单位映射，目标单位：源单位
     */
    private void initEntityMapping() {
        // 查询单位维度的成员映射
        DynamicObject[] dyn = querySingleMapMems(scheme.p1, PresetConstant.ENTITY_DIM, dimsMap.get(PresetConstant.ENTITY_DIM), this.tarCompanyNumbers.toArray(new String[0]));
        // 检查维度是否存在
        check(PresetConstant.ENTITY_DIM, dyn);
        // 获取实体映射，目标实体：源实体
        Map<String, String> map = new HashMap<>(dyn.length);
        // Each group map adds its first target member number as key and its first source member
        // number as value. For example, source C01 mapped to T01 gives T01→C01, and if two maps
        // share target T01, the later one in the array wins.
        Arrays.stream(dyn).forEach(d -> {
            map.put(d.getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber"), d.getDynamicObjectCollection("isgroupsrcmapentry").get(0).getString("srcmembnumber"));
        });
        this.entityMapping = map;
    }

    /**
     * 返回维度成员的id和number
     */
    private Pair<Long,String> getDimMemberPair(String dimNum, String memberNum){
        // The id comes from the member cache keyed by the model number; the returned number is the
        // one passed in, not read back from the cache.
        IDNumberTreeNode member = MemberReader.findMemberByNumber(model.p2, dimNum, memberNum);
        return Pair.onePair(member.getId(), memberNum);
    }

    /**
     * init:查询多模板汇总的星瀚模板
     */
    private void initTemplateModels() {
        QFBuilder filters = new QFBuilder("model", "=", model.p1);
        filters.add("number", "=", this.tarTempNumber);
        // Only fixed and dynamic templates of this model whose number equals tarTempNumber are
        // loaded.
        filters.add("templatetype", "in", new String[] {String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())});
        DynamicObject[] tmpls = BusinessDataServiceHelper.load("bcm_templateentity", "id", filters.toArray());
        Set<Long> idsMap = Arrays.stream(tmpls).map(t -> t.getLong("id")).collect(Collectors.toSet());
        // Picks, for the resolved year and period, the template version that applies; only the
        // resulting ids (the map values) become TemplateModels.
        Map<Long, Long> rightTmplIds = TemplateUtils.getRightTplIdByVersioned(model.p1, year.p1, period.p1, idsMap);
        List<TemplateModel> models = new ArrayList<>(10);
        rightTmplIds.values().forEach(e -> models.add(TemplateServiceHelper.getTemplateModelById(e)));
        // Throws when no template matched or no version applied, so the list is never empty after
        // construction.
        if (models.size() == 0) throw new KDBizException(String.format(ResManager.loadKDString("\u627e\u4e0d\u5230%s\u5bf9\u5e94\u7684\u661f\u701a\u6a21\u677f\u3002", "DIPushRpt2EasContext_2", FI_BCM_FORMPLUGIN, new Object[0]), this.tarTempNumber));
        this.templateModels = models;
    }

    /**
     * 初始化序时簿维度
     */
    private void initSeqDim() {
        //初始化序时簿维度
        DynamicObject sequenceDim = BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree", "dimension.number,number",
                new QFBuilder().add("model", "=", model.p1).add("isleaf","=",Boolean.FALSE)
                        .add("isseq","=",Boolean.TRUE).toArray());
        // Only a non-leaf node flagged as sequence counts; its dimension number is kept, or null
        // when none exists.
        this.seqDimNum = sequenceDim == null ? null : sequenceDim.getString("dimension.number");
    }

    // 按源成员查询方案下该维度的成员映射
    private DynamicObject[] querySingleMapMems(Long schemeId, String dimNum, Long dimId, String... srcMembs){
        /** 1、判断该方案里面是否存在映射关系 */
        QFBuilder qfb = new QFBuilder();
        // Step one finds the scheme's dimension map whose target entries use dimId; without one,
        // construction fails naming dimNum.
        qfb.add("scheme", "=", schemeId);
        qfb.add("isdimmaptargentry.tagdimension", "=", dimId);
        DynamicObject dimmap = BusinessDataServiceHelper.loadSingle("bcm_isdimmap", "id, inheritancescheme.id, number", qfb.toArray());
        if (dimmap == null) throw new KDBizException(String.format(ResManager.loadKDString("\u5f53\u524d\u7ef4\u5ea6%s\u7f3a\u5c11\u7ef4\u5ea6\u6620\u5c04\u3002", "DIPushRpt2EasContext_3", FI_BCM_FORMPLUGIN, new Object[0]), dimNum));
        /** 2、根据方案和映射关系查询成员对应关系 */
        qfb.clear();
        qfb.add("schemeid", "=", schemeId);
        qfb.add("dimmapid", "=", dimmap.getLong("id"));
        // Step two keeps only the group maps whose source member number is one of srcMembs;
        // several source numbers can give several maps, which initEntityMapping relies on.
        qfb.add("isgroupsrcmapentry.srcmembnumber", "in", srcMembs);
        DynamicObject[] groupMaps = BusinessDataServiceHelper.load("bcm_isgroupmap","isgroupsrcmapentry.srcmembnumber,isgrouptargmapentry.tarmembnumber,isgrouptargmapentry.tarmember",qfb.toArray());
        /** 没有成员映射时取继承方案的映射 */
        Long inheritanceschemeId = dimmap.getLong("inheritancescheme.id");
        // The inherited scheme is consulted only when this scheme gave no match and names a
        // non-zero inheritance scheme; own and inherited mappings are never mixed.
        if(groupMaps.length<=0 && inheritanceschemeId!=null && inheritanceschemeId!=0L){
            String number = dimmap.getString("number");
            // The inherited member mappings are narrowed to the requested source members.
            List<String> srcList = Arrays.asList(srcMembs);
            groupMaps = Arrays.stream(addInheritMemerMap(inheritanceschemeId,number))
                    .filter(g -> g.getDynamicObjectCollection("isgroupsrcmapentry").stream()
                            .anyMatch(s -> srcList.contains(s.getString("srcmembnumber"))))
                    .toArray(DynamicObject[]::new);
        }
        // May return an empty array; callers pass it to check, which turns that into a business
        // exception.
        return groupMaps;
    }

    /**
     * 查询继承方案中同编码维度映射下的成员映射
     */
    private static DynamicObject[] addInheritMemerMap(Long schemeId, String number){
        // The inherited scheme's dimension maps are found by the same map number, so no ids from
        // the current scheme are used.
        QFilter schemeQf = new QFilter("scheme","=",schemeId);
        QFilter numberQf = new QFilter("number","=",number);
        DynamicObjectCollection dimMappingInher = QueryServiceHelper.query("bcm_isdimmap", "id, inheritancescheme.id, number",
                new QFilter[]{schemeQf, numberQf});
        if(CollectionUtil.isEmpty(dimMappingInher)){
            return new DynamicObject[0];
        }
        List<Long> ids = dimMappingInher.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // Loads every group map under those dimension maps without a member filter; the caller
        // narrows them to the requested source members.
        return BusinessDataServiceHelper.load("bcm_isgroupmap",
                "isgroupsrcmapentry.srcmembnumber,isgrouptargmapentry.tarmembnumber,isgrouptargmapentry.tarmember",
                new QFilter[]{new QFilter("dimmapid", "in", ids)});
    }

    private void check(String dimNum, DynamicObject[] dyn){
        // Called after each querySingleMapMems so the dyn[0] lookups that follow never hit an
        // empty array.
        if (dyn.length == 0) throw new KDBizException(String.format(ResManager.loadKDString("\u5f53\u524d\u7ef4\u5ea6%s\u7f3a\u5c11\u6210\u5458\u6620\u5c04\u3002", "DIPushRpt2EasContext_4", FI_BCM_FORMPLUGIN, new Object[0]), dimNum));
    }

    public Pair<Long, String> getScheme() {
        return scheme;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Map<String, String> getEntityMapping() {
        return entityMapping;
    }

    public DIIIntegrateContext getInteCtx() {
        // Carries the model, scheme, currency, scene, year and period resolved in the constructor.
        return inteCtx;
    }

    public String getTarRptType() {
        return tarRptType;
    }

    public String getTarPeriodType() {
        return tarPeriodType;
    }

    public String getTarYear() {
        return tarYear;
    }

    public String getTarPeriod() {
        return tarPeriod;
    }

    public List<String> getTarCurrencyNumbers() {
        return tarCurrencyNumbers;
    }

    public List<Map<String, String>> getTarIndexParams() {
        return tarIndexParams;
    }

    public String getTarInteMappingId() {
        return tarInteMappingId;
    }

    public List<TemplateModel> getTemplateModels() {
        return templateModels;
    }

    public boolean isInterExch() {
        // True only when the isInterExch parameter was "1".
        return isInterExch;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public Map<String, Map<String, String>> getCellParams() {
        return cellParams;
    }

    public boolean isContainMyCompany() {
        return isContainMyCompany;
    }

    public Map<String, Long> getDimsMap() {
        return dimsMap;
    }

    public String getSeqDimNum() {
        // Null when the model has no sequence dimension.
        return seqDimNum;
    }

    /**
     * 维度与参数值映射（报告期间、报表类型）
     */
    public Map<String, String> getDim2ParamMap() {
        return dim2ParamMap;
    }
}
