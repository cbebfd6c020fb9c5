/*
 * Resolves the parameters of a BI data fetch into member ids checked against one model, and
 * exposes them through the IBIFetchContext getters. The constructor loads the model, validates the
 * entity, scenario, year and period members, checks entity permission, picks the process and
 * resolves the currency, in that order, before storing pairs and extra dimension filters. For the
 * process, entities in models with a DC currency member and leaf entities get IRpt, and only
 * non-leaf entities in other models get CS. Missing parameters, unknown members or a denied entity
 * abort construction with a KDBizException.
 */
package kd.fi.bcm.formplugin.intergration.bifetch.ctx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 取数时上下文V2
 */
public class BIFetchContextV2 implements IBIFetchContext, Cloneable{
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(BIFetchContext.class);

    // 基础维度
    private Pair<Long, String> model;
    /**
     * Each pair holds the member id and the number as received; org keeps its full number, suffix
     * included.
     */
    private Pair<Long, String> scene;
    private Pair<Long, String> currency;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> org;
    // 业务数据
    private List<String> processList;
    /**
     * Required template numbers, kept by reference; an empty list is accepted.
     */
    private List<String> tmplList;
    /**
     * Filters for non-system dimensions, dimension number to List of member numbers; empty when
     * scope is absent.
     */
    private Map<String, Object> scope = new HashMap<>();

    // 传入的EC/DC币种与组织实际币种的对应
    private Pair<String, String> EC2RealCurrency;

    /**
     * Values must be Strings for the number keys and List<String> for the two list keys, or a
     * ClassCastException is thrown before validation.
     */
    public BIFetchContextV2(Map<String, Object> param) {
        String modelNum = (String) param.get("model");
        String orgNum = (String) param.get("entity");
        String sceneNum = (String) param.get("scene");
        String yearNum = (String) param.get("year");
        String periodNum = (String) param.get("period");
        // An empty currency defaults to the EC code, which is resolved to the entity's actual
        // currency.
        String currencyNum = ObjectUtils.isEmpty(param.get("currency")) ? CurrencyEnum.EC.getNumber() : (String) param.get("currency");
        // An empty processList is replaced by a new ArrayList so the chosen process can be
        // appended.
        List<String> processList = ObjectUtils.isEmpty(param.get("processList")) ? new ArrayList<>() : (List<String>) param.get("processList");
        List<String> tmplList = (List<String>) param.get("tmplList");

        // Only parameters without a default are required; currency and processList were defaulted
        // above.
        if (modelNum == null || orgNum == null || sceneNum == null || yearNum == null || periodNum == null || tmplList == null) {
            throw new KDBizException(ResManager.loadKDString("缺失必要参数。","BIFetchContext_0","fi-bcm-formplugin",new Object[0]));
        }

        // 校验模型信息
        DynamicObject model = BusinessDataServiceHelper.loadSingle(
                "bcm_model",
                "id,number",
                new QFilter[] {
                        new QFilter("number", "=", modelNum)
                }
        );
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("传入的体系不存在。","BIFetchContext_3","fi-bcm-formplugin",new Object[0]));
        }
        // Assigned before the other steps because handleProcess and initScope read model.p1.
        this.model = Pair.onePair(model.getLong("id"), modelNum);
        QFilter modelQFilter = new QFilter("model", "=", model.getLong("id"));
        // 校验各维度成员信息
        String orgNum4Check = orgNum;
        // Lookup uses the text before the first underscore: "E1_2" is queried as "E1" but stored
        // as "E1_2".
        if (orgNum.contains("_")) {
            orgNum4Check = orgNum4Check.split("_")[0];
        }
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number", new QFilter[] {
                modelQFilter,
                new QFilter("number", "=", orgNum4Check)
        });

        DynamicObject scene = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", new QFilter[] {
                modelQFilter,
                new QFilter("number", "=", sceneNum)
        });
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "id", new QFilter[] {
                modelQFilter,
                new QFilter("number", "=", yearNum)
        });
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter[] {
                modelQFilter,
                new QFilter("number", "=", periodNum)
        });
        // Each lookup is checked separately, so the error names the dimension whose number was not
        // found.
        validateParam(org, DimTypesEnum.ENTITY);
        validateParam(scene, DimTypesEnum.SCENARIO);
        validateParam(year, DimTypesEnum.YEAR);
        validateParam(period, DimTypesEnum.PERIOD);

        // 权限校验
        checkPerm(model, org);

        // 处理流程
        handleProcess(org, processList, modelQFilter);

        // 处理币种
        handleCurrency(org, year, period, currencyNum, modelQFilter);

        // 业务数据
        this.org = Pair.onePair(org.getLong("id"), orgNum);
        this.scene = Pair.onePair(scene.getLong("id"), sceneNum);
        this.year = Pair.onePair(year.getLong("id"), yearNum);
        this.period = Pair.onePair(period.getLong("id"), periodNum);
        this.tmplList = tmplList;

        // 特殊维度
        initScope(param.get("scope"));
    }

    /**
     * Formats the dimension's name into the localized "not found" message.
     */
    private void validateParam(DynamicObject dyn, DimTypesEnum dim) {
        if (dyn == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("传入的%s不存在。","BIFetchContext_4","fi-bcm-formplugin",new Object[0]), dim.getName()));
        }
    }

    /**
     * Writes the chosen process into processList in place, so a list given by the caller is
     * modified.
     */
    private void handleProcess(DynamicObject org, List<String> processList, QFilter modelQFilter) {
        // 是否新体系
        boolean isNewModel = QueryServiceHelper.exists("bcm_currencymembertree", new QFilter[] {
                modelQFilter,
                new QFilter("number", "=", CurrencyEnum.DC.getNumber())
        });
        // With a DC member in the model's currency tree the entity's leaf status does not change
        // the result, since both paths yield IRpt.
        boolean isLeaf = TreeStructureServiceHelper.isLeafMembNode("bcm_entitymembertree", org.getString("number"), model.p1);

        // 新体系取IRpt；老体系叶子组织取IRpt，非叶子组织取CS
        String process = isNewModel ? "IRpt" : isLeaf ? "IRpt" : "CS";

        // An empty list gets just the chosen process; otherwise IRpt and CS entries are replaced
        // and others stay. For example, ["CS","Y"] becomes ["IRpt","Y"] for a leaf entity, and
        // ["IRpt","Y"] becomes ["CS","Y"] for a non-leaf entity in a model without DC.
        if (processList.size() == 0) {
            processList.add(process);
        } else {
            for (int i = 0; i < processList.size(); i++) {
                if (processList.get(i).equals("IRpt") || processList.get(i).equals("CS")) {
                    processList.set(i, process);
                }
            }
        }
        this.processList = processList;
    }

    /**
     * EC or DC maps to the entity's currency for this year and period and records the
     * code-to-number pair in EC2RealCurrency. Other codes are looked up as currency members of the
     * model, leaving EC2RealCurrency null.
     */
    private void handleCurrency(DynamicObject org, DynamicObject year, DynamicObject period, String currencyNum, QFilter modelQFilter) {
        // Placeholders only; each branch assigns both before they are stored.
        Long curId = 0l;
        String curNum = "";
        if (CurrencyEnum.EC.getNumber().equals(currencyNum) || CurrencyEnum.DC.getNumber().equals(currencyNum)) {
            DynamicObject orgCurrency = OrgCurrencyServiceHelper.getOrgById(
                    org.getLong("id"),
                    year.getLong("id"),
                    period.getLong("id")
            );
            curId = orgCurrency.getLong("currency.id");
            curNum = orgCurrency.getString("currency.number");
            EC2RealCurrency = Pair.onePair(currencyNum, curNum);
        } else {
            DynamicObject currency = QueryServiceHelper.queryOne(
                    "bcm_currencymembertree",
                    "id, number",
                    new QFilter[] {
                            modelQFilter,
                            new QFilter("number", "=", currencyNum)
                    }
            );
            validateParam(currency, DimTypesEnum.CURRENCY);
            curId = currency.getLong("id");
            curNum = currency.getString("number");
        }
        this.currency = Pair.onePair(curId, curNum);
    }

    /**
     * Skips the entity check when the model id is in MemberPermHelper.getLimitedModelListByUser or
     * the user holds permission on all bcm_model objects. It throws only when the single requested
     * entity has no permission at all.
     */
    private void checkPerm(DynamicObject model, DynamicObject org) {
        log.info(String.format("BIFetchContext userId is %s", LongUtil.toLong(RequestContext.get().getUserId())));
        Set<Long> modelids = MemberPermHelper.getLimitedModelListByUser();
        if (modelids.contains(model.getLong("id"))) {
            return;
        }
        HasPermDimObjResult result = PermissionServiceHelper.getUserHasPermDimObjs(LongUtil.toLong(RequestContext.get().getUserId()), "bcm_model");
        if (result.hasAllDimObjPerm()) {
            return;
        }
        // The permission check is made per dimension, so this model's entity dimension id is
        // passed along with the entity id.
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", model.getLong("id"), DimEntityNumEnum.ENTITY.getNumber());
        Set<Long> orgIds = new HashSet<>(2);
        orgIds.add(org.getLong("id"));
        boolean isAllNoPerm = PermissionServiceImpl.getInstance(model.getLong("id")).isAllNoPerm(orgDimId, "bcm_entitymembertree", orgIds);
        if (isAllNoPerm) {
            throw new KDBizException(ResManager.loadKDString("用户无当前组织数据查询权限。","BIFetchContext_2","fi-bcm-formplugin",new Object[0]));
        }
    }

    /**
     * The six system dimensions set by dedicated parameters, which initScope skips. As an instance
     * field initializer it is filled before the constructor body calls initScope.
     */
    private final Set<String> MUSTDIM = new HashSet<String>() {{
        add(SysDimensionEnum.Entity.getNumber());
        add(SysDimensionEnum.Scenario.getNumber());
        add(SysDimensionEnum.Year.getNumber());
        add(SysDimensionEnum.Period.getNumber());
        add(SysDimensionEnum.Process.getNumber());
        add(SysDimensionEnum.Currency.getNumber());
    }};

    /**
     * Reads scope from a JSON string or a Map and keeps non-null values of non-system dimensions
     * of this model, each split on commas, e.g. "B1,B2" becomes ["B1","B2"].
     */
    private void initScope(Object scope) {
        // Without scope the map stays empty.
        if (scope == null) { return; }

        try {
            Map<String, Object> objectMap;
            if (scope instanceof String) {
                objectMap = (Map<String, Object>) JSONUtils.cast((String)scope, Map.class);
            } else {
                // Any other type fails this cast with ClassCastException.
                objectMap = (Map) scope;
            }

            // 模型下面的维度编码
            List<String> dimensions = DimensionServiceHelper.getDimensionNumListByModel(model.p1);
            // Keys that are not dimension numbers of the model are silently ignored.
            dimensions.forEach(d -> {
                if (!MUSTDIM.contains(d) && objectMap.get(d) != null) {
                    this.scope.put(d, Arrays.asList(objectMap.get(d).toString().split(",")));
                }
            });

        } catch (IOException e) {
            // JSON parse errors surface as a business exception with a message built from the
            // caught exception.
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }


    @Override
    public Pair<Long, String> getCurrency() {
        return currency;
    }

    @Override
    public Pair<Long, String> getYear() {
        return year;
    }

    @Override
    public Pair<Long, String> getPeriod() {
        return period;
    }

    @Override
    public Pair<Long, String> getOrg() {
        // The number includes any underscore suffix, while the id is that of the member found by
        // the prefix.
        return org;
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

    @Override
    public Pair<Long, String> getScene() {
        return scene;
    }

    @Override
    public List<String> getProcessList() {
        // The constructor's list after handleProcess replaced its IRpt and CS entries.
        return processList;
    }

    @Override
    public List<String> getTmplList() {
        return tmplList;
    }

    @Override
    public Map<String, Object> getScope() {
        return scope;
    }

    @Override
    public Pair<String, String> getEC2RealCurrency() {
        // Null unless EC or DC was requested; then p1 is that code and p2 the real currency
        // number.
        return EC2RealCurrency;
    }
}
