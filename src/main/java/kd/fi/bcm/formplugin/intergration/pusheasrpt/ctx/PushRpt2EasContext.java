/*
 * Collects everything a push-report run needs from the caller's param map. It first copies the
 * screen settings, then resolves the model by show number and the enabled scheme. Through the
 * scheme's dimension mappings it then resolves the year, period, currency, scenario and entity
 * members. All resolution happens in the constructor in a fixed order, because later steps read
 * earlier results such as dimsMap and the year and period ids. A missing model, scheme, mapping or
 * template aborts construction with a KDBizException. Callers afterwards only read the results
 * through getters, including the IntegrateContext that is built last from the resolved pairs.
 */
package kd.fi.bcm.formplugin.intergration.pusheasrpt.ctx;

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
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class PushRpt2EasContext {
    /**
     * 方案
     */
    private Pair<Long, String> scheme;

    /**
     * 体系
     */
    private Pair<Long, String> model;

    /**
     * 场景
     */
    private Pair<Long, String> scene;

    /**
     * 币种
     */
    private Pair<Long, String> currency;

    /**
     * 目标年
     */
    private Pair<Long, String> year;
    /**
     * 目标期间
     * ID为期间成员ID
     * 名称为期间成员编码
     */
    private Pair<Long, String> period;

    /**
     * 实体映射
     * key：目标成员编码
     * value:源成员编码
     */
    private Map<String, String> entityMapping;

    /**
     * 编制模板模型们
     */
    private List<TemplateModel> templateModels;
    /**
     * 集成上下文
     */
    private IIntegrateContext inteCtx;
    /**
     * Maps each dimension number to its dimension id for the model. It is filled by initDims and
     * supplies the dimension id for every mapping lookup.
     */
    private Map<String, Long> dimsMap;
    /**
     * 维度定义
     */
    private List<String> dimensions;
    /**
     * 单元格设置信息
     */
    private Map<String, Map<String, String>> cellParams;
    /**
     * True when the model's dimension number list contains the MYCOMPANY preset dimension.
     */
    private boolean isContainMyCompany;

    /**
     * Dimension number of a non-leaf sequence member tree in the model, or null when the model has
     * none.
     */
    private String seqDimNum = null;

    /*********************************界面配置的信息************************************/
    /**
     * 目标报表类型
     */
    private String tarRptType;
    /**
     * 目标期间类型
     */
    private String tarPeriodType;
    /**
     * 目标年
     */
    private String tarYear;
    /**
     * 目标期间
     */
    private String tarPeriod;
    /**
     * 目标公司
     */
    private List<String> tarCompanyNumbers;
    /**
     * 目标币种
     */
    private List<String> tarCurrencyNumbers;
    /**
     * 方案存放参数
     */
    private List<Map<String, String>> tarIndexParams;
    /**
     * 星瀚模板编码
     */
    private String tarTempNumber;
    private String tarInteMappingId;
    private String tarScheme;
    /**
     * 是否是内部替换
     */
    private boolean isInterExch;
    /**
     * Maps the dimension numbers Reportperiod and ReportType to the screen's period type and
     * report type.
     */
    private Map<String, String> dim2ParamMap;
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * Reads the screen settings first because initModel and initCQ filter on them. The casts
     * expect strings and string lists under these keys, and a value of another type fails with
     * ClassCastException.
     */
    public PushRpt2EasContext(Map<String, Object> param) {
        // 1.解析配置参数
        this.tarRptType = (String) param.get("rptType");
        this.tarPeriodType = (String) param.get("periodType");
        this.tarYear = (String) param.get("year");
        this.tarPeriod = (String) param.get("period");
        this.tarCompanyNumbers = (List<String>) param.get("companyNumbers");
        this.tarCurrencyNumbers = (List<String>) param.get("currencyNumbers");
        this.tarInteMappingId = (String) param.get("inteMappingId");
        this.tarScheme = (String) param.get("scheme");
        // Only a value whose text is "1" turns internal exchange on; a missing key becomes "null"
        // and so gives false.
        this.isInterExch = "1".equals(String.valueOf(param.get("isInterExch")));
        this.tarTempNumber = (String) param.get("tempNumber");
        this.tarIndexParams = (List<Map<String, String>>) param.get("indexParams");
        // Indexes each index-param map by its "cp" entry. Two maps with the same "cp" value make
        // Collectors.toMap throw IllegalStateException.
        this.cellParams = tarIndexParams.stream().collect(Collectors.toMap(p -> p.get("cp"), p -> p));
        // The anonymous subclass's initializer reads tarPeriodType and tarRptType, so both must
        // already be assigned above.
        this.dim2ParamMap = new HashMap<String, String>() {
            {
                put("Reportperiod", tarPeriodType);
                put("ReportType", tarRptType);
            }
        };

        // 2.计算基础数据
        String modelShowNum = (String) param.get("modelNum");
        // The model must be resolved before initCQ, which filters the scheme and every mapping
        // query by model.p1.
        initModel(modelShowNum);// 2.1.体系
        initCQ();
    }

    /**
     * 初始化模型信息
     *
     * @param modelShowNum 体系显示编码
     */
    private void initModel(String modelShowNum) {
        // Looks up bcm_model by show number but keeps the model's id and internal number, not the
        // show number.
        DynamicObject modelDyn = BusinessDataServiceHelper.loadSingle("bcm_model",
                "id,number,shownumber,name",
                new QFilter[]{new QFilter("shownumber", "=", modelShowNum)});

        if (modelDyn == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u4f53\u7cfb%s\u4e0d\u5b58\u5728\u3002", "PushRpt2EasContext_0", FI_BCM_FORMPLUGIN, new Object[0]), modelShowNum));
        } else {
            this.model = Pair.onePair(modelDyn.getLong("id"), modelDyn.getString("number"));
        }
    }

    /**
     * 初始化方案及各维度信息
     */
    private void initCQ() {
        // Only an enabled scheme with the given number in this model qualifies; otherwise
        // construction stops with a message formatted with tarScheme.
        DynamicObject schemeDyn = BusinessDataServiceHelper
                .loadSingle("bcm_isscheme", "id,number,model", new QFilter[]{
                        new QFilter("number", "=", tarScheme),
                        new QFilter("model", "=", model.p1),
                        new QFilter("status", "=", true)
                });
        if (schemeDyn == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u65b9\u6848%s\u4e0d\u5b58\u5728\uff0c\u6216\u8005\u65b9\u6848\u672a\u542f\u7528\u3002", "PushRpt2EasContext_1", FI_BCM_FORMPLUGIN, new Object[0]), tarScheme));
        } else {
            this.scheme = Pair.onePair(schemeDyn.getLong("id"), schemeDyn.getString("number"));
        }

        // The order matters. initDims fills dimsMap for every later mapping lookup, and initYear
        // and initPeriod supply the ids that initTemplateModels needs to pick template versions.
        // initDimensions must run before initIsContainMyCompany.
        this.initDims();
        this.initYear();
        this.initPeriod();
        this.initCurrency();
        this.initScene();
        this.initEntityMapping();
        this.initTemplateModels();
        this.initDimensions();
        this.initIsContainMyCompany();
        this.initSeqDim();

        // Built last so every pair is already resolved; the extra pair is (0L, "") and the final
        // argument is null.
        this.inteCtx = new IntegrateContext(model,scheme,currency,scene,year,period,Pair.onePair(0L,""),null);
    }

    private void initIsContainMyCompany() {
        this.isContainMyCompany = dimensions.contains(PresetConstant.MYCOMPANY_DIM);
    }

    private void initDimensions() {
        this.dimensions = DimensionServiceHelper.getDimensionNumListByModel(model.p1);
    }

    /**
     * Queries all dimensions of the model; if two rows share a number, the later row replaces the
     * earlier one in the map.
     */
    private void initDims() {
        QFBuilder qfb = new QFBuilder();
        qfb.add("model", "=", model.p1);

        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number", qfb.toArray());
        this.dimsMap = new HashMap(16);
        dims.forEach(d -> {
            Long l = this.dimsMap.put(d.getString("number"), d.getLong("id"));
        });
    }

    /**
     * Prefers a target-default mapping for the scenario dimension, taking the first default value
     * of the first entry whose target dimension is the scenario. If no entry matches, the method
     * returns and scene stays unset. Without such a mapping it falls back to the single-member
     * mapping whose source number equals the screen's period type.
     */
    private void initScene() {
        QFBuilder qfb = new QFBuilder();
        qfb.add("scheme", "=", scheme.p1);
        qfb.add("mappedtype", "=", DimMappTypeEnum.TARGET_DEFAULT.getCode());
        qfb.add("isdimmaptargentry.tagdimension", "=", dimsMap.get(PresetConstant.SCENE_DIM));

        DynamicObject memb = BusinessDataServiceHelper.loadSingle("bcm_isdimmap",
                "id,targetmemnum,tagmemb,tagdimension", qfb.toArray());

        if (memb != null) {
            for (DynamicObject dyn : memb.getDynamicObjectCollection("isdimmaptargentry")) {
                if (dimsMap.get(PresetConstant.SCENE_DIM) == dyn.getLong("tagdimension_id")) {
                    DynamicObjectCollection defval = dyn.getDynamicObjectCollection("isdimmaptargdefval");
                    // 默认映射单值
                    this.scene = Pair.onePair(defval.get(0).getLong("tagmemb"), defval.get(0).getString("targetmemnum"));
                    return;
                }
            }
        } else {
            DynamicObject[] dyn = querySingleMapMems(scheme.p1, dimsMap.get(PresetConstant.SCENE_DIM), tarPeriodType);
            check(PresetConstant.SCENE_DIM, dyn);

            // Takes the first mapped row and ignores any further matches; the same rule holds for
            // year, period and currency.
            this.scene = Pair.onePair(dyn[0].getLong("targmembid"), dyn[0].getString("targmembnumber"));
        }
    }

    private void initYear() {
        DynamicObject[] dyn = querySingleMapMems(scheme.p1, dimsMap.get(PresetConstant.FY_DIM), tarYear);
        check(PresetConstant.FY_DIM, dyn);

        this.year = Pair.onePair(dyn[0].getLong("targmembid"), dyn[0].getString("targmembnumber"));
    }

    private void initPeriod() {
        DynamicObject[] dyn = querySingleMapMems(scheme.p1, dimsMap.get(PresetConstant.PERIOD_DIM), tarPeriod);
        check(PresetConstant.PERIOD_DIM, dyn);

        this.period = Pair.onePair(dyn[0].getLong("targmembid"), dyn[0].getString("targmembnumber"));
    }

    private void initCurrency() {
        // Only the first requested currency number is mapped, and an empty currency list throws
        // IndexOutOfBoundsException.
        DynamicObject[] dyn = querySingleMapMems(scheme.p1, dimsMap.get(PresetConstant.CURRENCY_DIM), tarCurrencyNumbers.get(0));
        check(PresetConstant.CURRENCY_DIM, dyn);

        this.currency = Pair.onePair(dyn[0].getLong("targmembid"), dyn[0].getString("targmembnumber"));
    }

    private void initEntityMapping() {
        // Maps every requested company number in one query. check fails only when none of them
        // maps, so companies without a mapping are simply absent from the result.
        DynamicObject[] dyn = querySingleMapMems(scheme.p1, dimsMap.get(PresetConstant.ENTITY_DIM), this.tarCompanyNumbers.toArray(new String[0]));
        check(PresetConstant.ENTITY_DIM, dyn);

        Map<String, String> map = new HashMap(dyn.length);
        Arrays.stream(dyn).forEach(d -> {
            // Keyed by target member number, so when two source members map to the same target,
            // the row iterated later wins.
            String s = map.put(d.getString("targmembnumber"), d.getString("srcmembnumber"));
        });
        this.entityMapping = map;
    }

    /**
     * Loads the fixed and dynamic templates with the configured number in this model.
     * TemplateUtils then picks the version valid for the resolved year and period, and one
     * TemplateModel is built per chosen id. An empty result throws, so getTemplateModels is never
     * empty after construction.
     */
    private void initTemplateModels() {
        QFBuilder filters = new QFBuilder("model", "=", model.p1);
        filters.add("number", "=", tarTempNumber);
        filters.add("templatetype", "in",
                new String[]{String.valueOf(TemplateTypeEnum.FIX.getType()),
                        String.valueOf(TemplateTypeEnum.DYNA.getType())});
        DynamicObject[] tmpls = BusinessDataServiceHelper.load("bcm_templateentity",
                "id", filters.toArray());

        Set<Long> idsMap = Arrays.stream(tmpls).map(t -> t.getLong("id")).collect(Collectors.toSet());
        Map<Long, Long> rightTmplIds = TemplateUtils.getRightTplIdByVersioned(this.model.p1, this.year.p1, this.period.p1, idsMap);

        List<TemplateModel> models = new ArrayList(10);
        rightTmplIds.values().forEach(e -> {
            models.add(TemplateServiceHelper.getTemplateModelById(e));
        });

        if (models.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u627e\u4e0d\u5230%s\u5bf9\u5e94\u7684\u661f\u701a\u6a21\u677f\u3002", "PushRpt2EasContext_3", FI_BCM_FORMPLUGIN, new Object[0]), tarTempNumber));
        }
        this.templateModels = models;
    }

    private void initSeqDim() {
        // Takes a single non-leaf member tree flagged as a sequence in the model and keeps the
        // number of its dimension.
        DynamicObject sequenceDim = BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree",
                "dimension.number,number",
                new QFBuilder()
                        .add("model", "=", model.p1)
                        .add("isleaf", "=", false)
                        .add("isseq", "=", true)
                        .toArray());
        this.seqDimNum = sequenceDim == null ? null : sequenceDim.getString("dimension.number");
    }

    /**
     * Works as a two-step lookup: it first finds the scheme's dimension map whose target entries
     * include dimId, then loads that map's single-member rows whose source number is among
     * srcMembs. For example, srcMembs C01 and C02 with only C01 mapped return one row.
     */
    private DynamicObject[] querySingleMapMems(Long schemeId, Long dimId, String... srcMembs) {
        QFBuilder qfb = new QFBuilder();
        qfb.add("scheme", "=", schemeId);
        qfb.add("isdimmaptargentry.tagdimension", "=", dimId);
        DynamicObject dimmap = BusinessDataServiceHelper.loadSingle("bcm_isdimmap", "id", qfb.toArray());
        // 维度未配置映射时按缺少成员映射处理
        if (dimmap == null) {
            return new DynamicObject[0];
        }

        // Clearing the builder drops the first query's conditions before the second query's
        // conditions are added.
        qfb.clear();
        qfb.add("schemeid", "=", schemeId);
        qfb.add("dimmapid", "=", (Long) dimmap.getLong("id"));
        qfb.add("srcmembnumber", "in", srcMembs);

        DynamicObject[] dyn = BusinessDataServiceHelper
                .load("bcm_issinglemap", "srcmembnumber,targmembnumber,targmembid", qfb.toArray());

        return dyn;
    }

    /**
     * Throws only for an empty result, so a partial match passes.
     */
    private void check(String dimNum, DynamicObject[] dyn) {
        if (dyn.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u5f53\u524d\u7ef4\u5ea6%s\u7f3a\u5c11\u6210\u5458\u6620\u5c04\u3002", "PushRpt2EasContext_2", FI_BCM_FORMPLUGIN, new Object[0]), dimNum));
        }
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

    public IIntegrateContext getInteCtx() {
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
        return seqDimNum;
    }

    public Map<String, String> getDim2ParamMap() {
        return dim2ParamMap;
    }
}
