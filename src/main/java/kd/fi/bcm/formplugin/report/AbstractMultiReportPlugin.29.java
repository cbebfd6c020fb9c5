package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.record.MultiRecordImpl;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
                BeforeF7SelectListener {


    private String filterDimensinInfo = null;

    /**
     * Default dimension info, parsed lazily from the common filter JSON.
     */
    private JSONObject defaultDimInfo = null;

    /**
     * When true, currency filter values are used as given.
     */
    private boolean isForConvert = false;

    protected DynamicObject queryReportRecord(Map<String, Long> filterMap, String select) {

        // This returns null when no tab is selected or there is no entity, so callers must handle
        // null.
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null || noEntity()) {
            return null;
        }
        // During conversion the currency filter is used as given, without mapping EC or DC to the
        // org's member.
        if (!isForConvert) {
            Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            Object process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            // 本币或原币时，把币种过滤值替换为组织对应的币种成员
            if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {
                // 如果不是多币种模板  就走成员方式 获取本币
                if (!getTemplateModel().isSaveByDim()) {
                    // For templates not saved by dimension, DC is looked up as EC, so both resolve
                    // to the org's own currency member.
                    currency = CurrencyEnum.EC.getNumber();
                }
                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                Object orgId = ids.get(DimTypesEnum.ENTITY);
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(this.getModelId(), (Long) orgId, (String) process, (String) currency, 0L, 0L);
                QFilter numberFilter = new QFilter("number", QCP.equals, pair.p2);
                QFilter modelFilter = new QFilter("model.id", QCP.equals, this.getModelId());
                DynamicObject currencyDynaObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[]{numberFilter, modelFilter});
                // This overwrites the caller's currency entry with the member resolved for the
                // org. It runs before the cache key below is built, so the key carries the
                // resolved id, not the original EC or DC id.
                filterMap.put("bcm_currencymembertree", currencyDynaObj.getLong("id"));
            }
        }
        // 相同的查询 则返回相同的 reportEntity 避免多次数据库查询
        return ThreadCache.get("queryReportRecord" + filterMap.toString() + select, () -> {
            // Identical filter maps and select strings within one thread reuse one query result.
            // The key is built from filterMap.toString(), so it depends on the map's entry order.
            QFBuilder qf = new QFBuilder();
            filterMap.entrySet().forEach(e -> {
                // 组织按基础成员查询
                if ("bcm_entitymembertree".equals(e.getKey())) {
                    boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", this.getTemplateModel());
                    if (isInner) {
                        qf.add(this.getPropertyName(e.getKey()), QCP.equals, this.getEntityBaseMemberId(filterMap.get("bcm_entitymembertree")));
                    } else {
                        qf.add(this.getPropertyName(e.getKey()), QCP.equals, this.getEntityBaseMemberId(this.getFilterVal(e.getKey(), filterMap)));
                    }
                } else {
                    qf.add(this.getPropertyName(e.getKey()), QCP.equals, this.getFilterVal(e.getKey(), filterMap));
                }
            });
            // When the current tab carries its own entity, this adds a second equals condition on
            // the entity property. It uses the tab's id mapped to its base member, after the loop
            // has already added the common one.
            handleEntityFilter().ifPresent(e -> qf.add(this.getPropertyName("bcm_entitymembertree"), QCP.equals, this.getEntityBaseMemberId(e.getValue())));
            qf.add("template.number", QCP.equals, this.getCurrentTabModel().getTemplateModel().getNumber());
            qf.add("model", QCP.equals, this.getModelId());
            qf.add(MultiRecordImpl.getReportTypeFilter(getSpreadModel()));
            // An empty select falls back to the default field list.
            return QueryServiceHelper.queryOne("bcm_reportentity", StringUtils.isEmpty(
                                select) ? "id,creator,createtime,reportstatus,template,spreadjson,currency.id" : select,
                    qf.toArray());
        });
    }

    /**
     * 按给定的字段获取公共维度信息，组织取名称时按年度期间取有效名称，取编码时可取父子编码
     */
    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField, boolean isParentSon) {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<DimTypesEnum, Object> commonParam = new HashMap<>(3);
        Supplier<String> fieldSupplier = () -> {
            return filtField;
        };
        filterMap.entrySet().forEach(e -> {
            // Keys outside the six mapped entity numbers all map to a null key, so they overwrite
            // each other.
            commonParam.put(getDimTypesEnumByPropKey(e.getKey()),
                    getDimNumberFromDynamic(e.getKey(), fieldSupplier));
        });
        // The tab's entity overrides the common one only when the entity dimension is on the page
        // or view point.
        if (isCommonFilterInPV("bcm_entitymembertree")
                && getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map =
                    getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY, map.get(fieldSupplier.get()));
        }
        // The entity id for the name lookup always comes from the common filter map, even when the
        // tab's entity replaced the value above. Year and period prefer the tab's values.
        if (commonParam.containsKey(DimTypesEnum.ENTITY)) {
            Long orgId = filterMap.get("bcm_entitymembertree");
            if ("name".equals(filtField)) {
                Long yearId = getYearOrPeriodBySign("bcm_fymembertree", filterMap);
                Long periodId = getYearOrPeriodBySign("bcm_periodmembertree", filterMap);
                String orgName = EntityVersioningUtil.getEffOrgNameByOrgId(orgId, this.getModelId(), yearId, periodId);
                commonParam.put(DimTypesEnum.ENTITY, orgName);
            } else if ("number".equals(filtField) && isParentSon) {
                IDNumberTreeNode node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(this.getModelId()),
                        PresetConstant.ENTITY_DIM, orgId);
                // The parent-son number replaces the plain number only when the node exists and
                // has one. Otherwise the number taken above is kept.
                if (node != IDNumberTreeNode.NotFoundTreeNode && StringUtils.isNotEmpty(node.getParent_SonNumber())) {
                    commonParam.put(DimTypesEnum.ENTITY, node.getParent_SonNumber());
                }
            }
        }
        return commonParam;
    }

    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField) {
        return getCurrentReportCommonParam(filtField, false);
    }

    /**
     * The tab's own year or period wins; otherwise the value falls back to the common filter map.
     * Either may be null.
     */
    private Long getYearOrPeriodBySign(String sign, Map<String, Long> parentCommonFilterMap) {
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (tabInfo == null) {
            return parentCommonFilterMap.get(sign);
        }
        Map<String, Object> filterVal = tabInfo.getFilterVal(sign);
        if (filterVal == null) {
            return parentCommonFilterMap.get(sign);
        }
        return (Long) filterVal.get("id");
    }

    /**
     * 按给定的字段获取公共维度信息，键为维度编码
     */
    protected Map<String, Object> getCurrentReportCommonParam4StringKey(String filtField) {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<String, Object> commonParam = new HashMap<>(3);
        Supplier<String> fieldSupplier = () -> {
            return filtField;
        };
        filterMap.entrySet().forEach(e -> {
            // Every key in the common filter map must be one of the six mapped entity numbers,
            // since getNumber() is called on the result.
            commonParam.put(getDimTypesEnumByPropKey(e.getKey()).getNumber(),
                    getDimNumberFromDynamic(e.getKey(), fieldSupplier));
        });

        // Unlike the id/number variant, this applies the tab's entity without checking that the
        // entity is on the page or view point.
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() != null
                && getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map =
                    getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY.getNumber(), map.get(fieldSupplier.get()));
        }
        return commonParam;
    }

    /**
     * 获取公共维度的id和编码，键为维度编码
     */
    protected Map<String, Pair<Long, String>> getCurrentReportCommonParam4Pair() {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<String, Pair<Long, String>> commonParam = new HashMap<>(3);
        filterMap.entrySet().forEach(e -> {
            commonParam.put(getDimTypesEnumByPropKey(e.getKey()).getNumber(),
                    Pair.onePair((Long) getDimNumberFromDynamic(e.getKey(), () -> "id"),
                            (String) getDimNumberFromDynamic(e.getKey(), () -> "number")));
        });
        // This assumes a tab is selected. There is no null check, unlike the string-key variant.
        if (getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().
                    getFilterVal("bcm_entitymembertree");

            commonParam.put(DimTypesEnum.ENTITY.getNumber(),
                    Pair.onePair((Long) map.get("id"), (String) map.get("number")));
        }
        return commonParam;
    }

    /**
     * 需要传入控件的标识 不一定是实体的标识
     */
    private Object getDimNumberFromDynamic(String ctrlKey, Supplier<String> s) {
        boolean isCommonFilterInPV = isCommonFilterInPV(ctrlKey);
        // The form's own value is used only if the property exists, is set, and the dimension is
        // on the page or view point. Otherwise the member is looked up by the "_id" field, and
        // failing that taken from the default dimension JSON.
        Object val = getModel().getDataEntityType().getProperties().containsKey(ctrlKey)
                && getModel().getDataEntity().get(ctrlKey) != null && isCommonFilterInPV
                ? getModel().getDataEntity().getDynamicObject(ctrlKey).get(s.get()) : null;
        // 取不到值时，按 _id 字段查询成员或取默认值
        if (val == null) {
            if (isCommonFilterInPV && getModel().getDataEntityType().getProperties().containsKey(ctrlKey + "_id")) {
                DynamicObject obj = queryDynamic(ctrlKey,
                        getModel().getDataEntity().get(ctrlKey + "_" + "id"));
                if (obj != null) {
                    val = obj.get(s.get());
                } else {
                    val = getDefaultDimInfoProp(ctrlKey, s);
                }
            } else {
                val = getDefaultDimInfoProp(ctrlKey, s);
            }
        }
        return val;
    }


    /**
     * 判断该维度是否在页面维度或视图点上
     */
    protected boolean isCommonFilterInPV(String ctrlKey) {
        // This is true if the dimension is found on the page dimensions or on the view point. It
        // is false when the spread has no filter.
        String dimNum = DimEntityNumEnum.getNumberByEntieyNum(ctrlKey);
        FilterView filter = this.getSpreadModel().getFilter();
        boolean isCommonFilterInPV = false;
        if (filter != null) {
            PageDimDomain pageDomain = filter.getPageDomain();
            ViewPointDimDomain viewPointDomain = filter.getViewPointDomain();
            // 先查页面维度
            if (pageDomain != null) {
                for (IDimension dimension : pageDomain.getDimensions()) {
                    if (dimNum.equals(dimension.getNumber())) {
                        isCommonFilterInPV = true;
                        break;
                    }
                }
            }
            // 页面维度上不存在时再查视图点
            if (!isCommonFilterInPV && viewPointDomain != null) {
                for (IDimension dimension : viewPointDomain.getDimensions()) {
                    if (dimNum.equals(dimension.getNumber())) {
                        isCommonFilterInPV = true;
                        break;
                    }
                }
            }
        }
        return isCommonFilterInPV;
    }

    private Object getDefaultDimInfoProp(String ctrlKey, Supplier<String> s) {
        JSONObject defaultDimInfo = getDefaultDimJsonObject();
        if (defaultDimInfo == null) {
            return null;
        }
        for (Map.Entry<String, Object> entry : defaultDimInfo.entrySet()) {
            String entityNum = entry.getKey();
            if (entityNum.equals(ctrlKey)) {
                JSONObject item = (JSONObject) entry.getValue();
                // When the default entry lacks the requested field, it is read from the member
                // table by the entry's id.
                if (item.get(s.get()) == null) {
                    return QueryServiceHelper.queryOne(ctrlKey, s.get(),
                            new QFilter[]{new QFilter("id", QCP.equals, item.get("id"))}).get(s.get());
                }
                return item.get(s.get());
            }
        }
        return null;
    }

    /**
     * The result is parsed once per plugin instance and then reused. If the info is empty it stays
     * null, and every call retries.
     */
    private JSONObject getDefaultDimJsonObject() {
        if (defaultDimInfo == null) {
            String filterDimensinInfo = this.getCommonFilterDimensionInfo();
            if (StringUtils.isNotEmpty(filterDimensinInfo)) {
                defaultDimInfo = JSONObject.parseObject(filterDimensinInfo);
            }
        }
        return defaultDimInfo;
    }

    /**
     * Other keys give null.
     */
    private DimTypesEnum getDimTypesEnumByPropKey(String key) {
        DimTypesEnum type = null;
        switch (key) {
            case "bcm_entitymembertree":
                type = DimTypesEnum.ENTITY;
                break;
            case "bcm_fymembertree":
                type = DimTypesEnum.YEAR;
                break;
            case "bcm_periodmembertree":
                type = DimTypesEnum.PERIOD;
                break;
            case "bcm_scenemembertree":
                type = DimTypesEnum.SCENARIO;
                break;
            case "bcm_currencymembertree":
                type = DimTypesEnum.CURRENCY;
                break;
            case "bcm_eb_versionmembertree":
                type = DimTypesEnum.VERSION;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * The result is empty unless the entity is on the page or view point and the current tab has
     * its own entity filter.
     */
    private Optional<QFilter> handleEntityFilter() {
        QFilter entityFilter = null;

        if (this.isCommonFilterInPV("bcm_entitymembertree")
                && getReportTabInfoManager().getCurrSelectReportTabInfo() != null
                && getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map =
                    getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            entityFilter = new QFilter(this.getPropertyName("bcm_entitymembertree"), QCP.equals, map.get("id"));
        }
        return Optional.ofNullable(entityFilter);
    }

    protected Object getFilterVal(String key, Map<String, Long> filterMap) {
        // 币种过滤值：本币、原币时换成对应的币种成员id
        if ("bcm_currencymembertree".equals(key)) {
            // 折算时直接取过滤值
            if (isForConvert) {
                // During conversion the currency filter value is passed through unchanged.
                return filterMap.get(key);
            } else {
                Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
                // EC resolves to the currency member of the selected org. The year and period
                // passed here are not used by getCurrencyDynaObjByOrgId.
                if (CurrencyEnum.EC.getNumber().equals(currency)) {
                    Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                    Object orgId = ids.get(DimTypesEnum.ENTITY);
                    DynamicObject currencyDynaObj =
                            this.getCurrencyDynaObjByOrgId((Long) orgId, Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
                                    Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                    return currencyDynaObj.getLong("id");
                }
                // 如果是原币  则找到对应原币的member
                String process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
                // With a process on the filter, DC resolves through the process translation.
                // Without one, it uses the entity member's own currency.
                if (CurrencyEnum.DC.getNumber().equals(currency)) {
                    if (process != null) {
                        //目标原币
                        String cuDim =
                                TransMemberUtil.transOrgAndCurbyOrgId(this.getModelNumber(), getRealOrgInfo().p1, process,
                                        CurrencyEnum.DC.getNumber(), 0L, 0L).p2;
                        //按编码取币种成员id
                        long curId = MemberReader.findCurrencyMemberByNum(this.getModelNumber(), cuDim).getId();
                        return curId;

                    } else {
                        return MemberReader.findCurrencyMemberByNum(this.getModelNumber(),
                                MemberReader.findEntityMemberById(this.getModelNumber(),
                                        getRealOrgInfo().p1).getCurrency()).getId();
                    }
                }
            }
        }
        // Other keys, and currencies other than EC or DC, take the form's "_id" value when the
        // dimension is on the page or view point. Otherwise they use the filter map value.
        return getModel().getDataEntityType().getProperties().containsKey(key) && isCommonFilterInPV(key)
                ? getModel().getDataEntity().get(key + "_id") :
                filterMap.get(key);
    }

    private Map<String, QFilter> getCommondQFilter() {
        Map<String, Long> filterMap = commonFilterMap();
        Map<String, QFilter> filters = new HashMap<String, QFilter>(filterMap.size());
        filterMap.entrySet()
                .forEach(e -> filters.put(e.getKey(), new QFilter(this.getPropertyName(e.getKey()),
                        QCP.equals, this.getFilterVal(e.getKey(), filterMap))));

        return filters;
    }

    /**
     * This maps a member entity number to its property on the report entity. Other keys give null.
     */
    private String getPropertyName(String key) {
        String propName = null;
        switch (key) {
            case "bcm_entitymembertree":
                propName = "entity";
                break;
            case "bcm_fymembertree":
                propName = "fyear";
                break;
            case "bcm_periodmembertree":
                propName = "period";
                break;
            case "bcm_scenemembertree":
                propName = "scene";
                break;
            case "bcm_currencymembertree":
                propName = "currency";
                break;
            case "bcm_eb_versionmembertree":
                propName = "version";
                break;
            default:
                break;
        }
        return propName;
    }

    /**
     * 获取公共过滤器
     */
    public Map<String, Long> commonFilterMap() {
        // The JSON is parsed again on each call rather than taken from defaultDimInfo.
        String filterDimensinInfo = this.getCommonFilterDimensionInfo();
        Map<String, Long> filterMap = new HashMap<>(3);
        String currencyNumber = "";
        if (StringUtils.isNotEmpty(filterDimensinInfo)) {
            JSONObject dims = JSONObject.parseObject(filterDimensinInfo);
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                String entityNum = entry.getKey();
                JSONObject item = (JSONObject) entry.getValue();
                filterMap.put(entityNum, item.getLong("id"));
                if ("bcm_currencymembertree".equals(entityNum)) {
                    currencyNumber = item.getString("number");
                }
            }
        }
        // 处理原币情况
        if (CurrencyEnum.DC.getNumber().equals(currencyNumber)) {
            Long orgId = filterMap.get("bcm_entitymembertree");
            // A Recorder holds the value because the lambda cannot assign orgId. The tab's entity
            // id, when present, wins over the common one.
            Recorder<Object> r = new Recorder(null);
            handleEntityFilter().ifPresent(f -> r.setRecord(f.getValue()));
            // orgId can still be null here if the common filter has no entity and the tab gives
            // none.
            orgId = r.getRecord() == null ? orgId : (Long) r.getRecord();
            DynamicObject currencyDynaObj =
                    this.getCurrencyDynaObjByOrgId(orgId, filterMap.get("bcm_fymembertree"),
                            filterMap.get("bcm_periodmembertree"));
            if (currencyDynaObj != null) {
                filterMap.put("bcm_currencymembertree", currencyDynaObj.getLong("id"));
            }
        }
        return filterMap;
    }


    @Override
    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long yearId, Long periodId) {
        // The thread cache key holds only the org id, so yearId and periodId do not affect the
        // result. Within one thread, a second call for the same org returns the first lookup even
        // if the year or period differ.
        return ThreadCache.get("amrp.getCurrencyDynaObjByOrgId" + orgId, () -> {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(Long.valueOf(this.getModelId()), Long.valueOf(orgId));
            QFilter modelFilter = new QFilter("model", "=", this.getModelId());
            QFilter numberFilter = new QFilter("number", "=", org.getCurrency());
            DynamicObject currencyDynaObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
                    "id, name, number", new QFilter[]{modelFilter, numberFilter});
            return currencyDynaObj;
        });
    }

}
