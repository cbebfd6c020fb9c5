/*
 * Runs one or more business rules, passed in by id, against dimension members the user picks on
 * this form: entity, scenario, year, period, currency and process. It also checks that the
 * combination is allowed first. initialize and registerListener set up the member pickers and the
 * process picker filter. afterCreateNewData prefills the fields from the user's last saved picks
 * and from the passed process ids. On the OK button, click gathers the picks through getParams
 * and, for each rule id, checks the rule text and then runs a chain of checks (invest-only,
 * process/org, period, flow, currency, scenario lock) before calling BizRuleExecStarter; only
 * after every rule has run does it save the picks, return "OK" to the parent and close.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * Implements the single-member picker handle so that SingleMemberF7Util can call back
 * beforeSingleMemberF7Select for the member fields cached in initialize.
 */
public class BizRuleExecutePlugin extends AbstractBaseFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle {

    /**
     * Field keys of the five member pickers. The same list drives picker caching in initialize and
     * restoring saved picks in afterCreateNewData, where each key is also read as a column of
     * bcm_userselect.
     */
    private static final List<String> keys = Lists.newArrayList("currency", "entity", "period", "scenario", "year");

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners("bar_ok");
        List<String> dims = Lists.newArrayList(DimTypesEnum.ENTITY.getNumber(),
                DimTypesEnum.SCENARIO.getNumber(),
                DimTypesEnum.YEAR.getNumber(),
                DimTypesEnum.PERIOD.getNumber(),
                DimTypesEnum.CURRENCY.getNumber());
        // KEY_MODEL_ID arrives as a string and is parsed to a long; a missing or non-numeric value
        // throws here, before any picker is set up.
        String modelId = (String) getFormCustomParam("KEY_MODEL_ID");
        QFilter filter1 = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter filter2 = new QFilter("number", "in", dims.toArray());
        // Looks up the dimension records of the five dimensions in this model, ordered by number,
        // and collects their ids for the picker cache.
        DynamicObjectCollection dimObjs = QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter[]{filter1, filter2}, "number");
        List<Long> dimIds = new ArrayList<>();
        dimObjs.forEach(e -> dimIds.add(e.getLong("id")));
        // Binds each key field to a single-member picker over those dimension ids, with this form
        // as the callback handle.
        SingleMemberF7Util.cacheSingleMemberF7ByModelId(this.getView(), this.getModel(), Long.parseLong(modelId), dimIds, keys, this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the process field gets the plain list-filter hook; the member fields in keys are
        // narrowed through beforeSingleMemberF7Select instead.
        BasedataEdit process = this.getControl("process");
        process.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("process".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String alloprocess = (String) getFormCustomParam("alloprocessid");
            // When the opener passes alloprocessid, a comma-separated id list, the picker shows
            // exactly those processes; for example "101,205" becomes an id filter over 101 and
            // 205.
            if(StringUtils.isNotEmpty(alloprocess)){
                String[] processsids = alloprocess.split(",");
                QFilter filter = new QFilter("id", "in", Arrays.stream(processsids).map(LongUtil::toLong).collect(Collectors.toList()));
                showParameter.getListFilterParameter().setFilter(filter);
            }else {
                // Otherwise the picker lists leaf processes of the current model, leaving out
                // BPNone, TCF and any member whose long number contains "TCF!".
                QFilter filter = new QFilter("model", "=", getModelId());
                filter.and("number", "not in", Lists.newArrayList("BPNone", "TCF"));
                filter.and("longnumber", "not like", "%" + "TCF!" + "%");
                filter.and("isleaf", "=", Boolean.TRUE);
                showParameter.getListFilterParameter().setFilter(filter);
            }
        }
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
        Object source = event.getSource();
        // Only period-tree and fiscal-year-tree pickers are narrowed; other single-member pickers
        // open unchanged.
        if (source instanceof BasedataEditSingleMemberF7) {
            BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
            String dimNum = f7.getEntity();
            if ("bcm_periodmembertree".equals(dimNum)) {
                FormShowParameter formShowParameter = event.getFormShowParameter();
                // The period picker depends on the chosen scenario, read from the data model first
                // and through getValue as a fallback.
                DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
                if (scenarioDy == null) {
                    scenarioDy = (DynamicObject) getValue("scenario");
                }
                DimensionServiceHelper.checkSPConfig(true, scenarioDy, getModelId(), getPlugin().getView().getModel(), getPeriodLogo());
                // The period filter is built from the model id and scenario id, and the picker's
                // own QFilter is narrowed with the model view filter for the same pair.
                DimensionServiceHelper.buildPeriodFilter(getModelId(), scenarioDy.getLong("id"), formShowParameter);
                // 模型视图的过滤
                f7.getQFilter().and(DimensionServiceHelper.getFilter(getModelId(), scenarioDy.getLong("id")));
            } else if ("bcm_fymembertree".equals(dimNum)) {
                QFilter filter = new QFilter("number", "not in", new String[]{"CurrentYear", "LastYear", "Year"}); // 过滤CurrentYear、LastYear、Year
                f7.getQFilter().and(filter);
            }
        }
    }

    @Override
    public String getBizEntityNumber() {
        // Names bcm_bizruleentity, the same entity click loads per rule to read its debug text.
        return "bcm_bizruleentity";
    }

    private void checkParams(String content) {
        // Rule text is scanned as plain text: a reference to Year.CurrentYear or Year.LastYear
        // needs a year pick, otherwise a KDBizException stops the whole run.
        boolean isIncludeCurrentYear = (content.contains("Year.CurrentYear") || content.contains("Year.LastYear")) && getModel().getValue("year") == null;
        if (isIncludeCurrentYear) {
            throw new KDBizException(ResManager.loadKDString("\u4e1a\u52a1\u89c4\u5219\u4e2d\u5305\u542b\u672c\u5e74\u6216\u4e0a\u5e74\uff0c\u8bf7\u9009\u62e9\u8d22\u5e74\u7684\u6210\u5458\u3002", "BizRuleExecutePlugin_0", "fi-bcm-formplugin"));
        }
        // The same rule applies to Period.CurrentPeriod or Period.LastPeriod, which need a period
        // pick.
        boolean isIncludeCurrentPeriod = (content.contains("Period.CurrentPeriod") || content.contains("Period.LastPeriod")) && getModel().getValue("period") == null;
        if (isIncludeCurrentPeriod) {
            throw new KDBizException(ResManager.loadKDString("\u4e1a\u52a1\u89c4\u5219\u4e2d\u5305\u542b\u672c\u671f\u6216\u4e0a\u671f\uff0c\u8bf7\u9009\u62e9\u671f\u95f4\u7684\u6210\u5458\u3002", "BizRuleExecutePlugin_1", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only bar_ok, registered in initialize, does any work here.
        String key = ((Control) evt.getSource()).getKey();
        if ("bar_ok".equals(key)) {
            // select_ids is the list of rule ids to run, in the order given. executeType is a code
            // mapped to BizRuleExecuteTypeEnum for each rule.
            List<Long> bizRuleIds = (List<Long>) getFormCustomParam("select_ids");
            String executeType = (String)getFormCustomParam("executeType");
            // Every key is always present in this map; an empty field gives (null, 0L), so the
            // checks below test p1 (the number) rather than the pair itself.
            Map<String, Pair<String, Long>> map = getParams();
            // The model is loaded once for its number, which names the model in the member cache
            // lookups and in the exec params.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(getModelId(), "bcm_model", "id,number");
            //获取entity编码
            DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
            // The member numbered "Entity" is refused: the field is cleared, a tip is shown and
            // nothing runs.
            if (entity != null && "Entity".equals(entity.getString("number"))) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5176\u4ed6\u7ec4\u7ec7", "BizRuleExecutePlugin_2", "fi-bcm-formplugin"));
                this.getModel().setValue("entity", null);
                return;
            }
            Map<Long, String> csMap = Maps.newHashMap();
            if (this.getModel().getValue("entity") != null) {
                csMap.put(entity.getLong("id"), entity.getString("number"));
            }
            // These four values are set inside the loop, mostly in the currency block, and feed
            // the checks. Without a currency pick they keep "", 0L and false, and orgNumber holds
            // the entity number if one was picked, so the parent flow check is skipped and the org
            // counts as non-leaf.
            String ecCurrency = "";
            Long orgParent = 0L;
            String orgNumber = "";
            boolean isLeaf = false;
            // Each rule gets its own BizRuleExecParam and goes through every check. A check that
            // fails shows a tip and returns, so rules earlier in the list stay executed while the
            // picks are not saved and the form stays open.
            for (Long bizRuleId : bizRuleIds) {
                // Only number, catalog and debug are loaded; the debug column holds the rule text
                // that checkParams scans.
                DynamicObject bizRuleObj = BusinessDataServiceHelper.loadSingle(bizRuleId, "bcm_bizruleentity", "number, catalog, debug");
                String content = bizRuleObj.getString("debug");
                checkParams(content);
                BizRuleExecParam param = new BizRuleExecParam(object.getString("number"));
                param.setExecuteType(BizRuleExecuteTypeEnum.getEnumByCode(executeType));
                // The pair order flips here: getParams gives (number, id), while
                // addCommonParamPair takes the id and then the number. That is why the check
                // methods read param pairs as Pair<Long, String>, with p1 the id and p2 the
                // number.
                if (map.get("entity").p1 != null) { //组织
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.ENTITY.getNumber(), map.get("entity").p2, map.get("entity").p1);
                    orgNumber = map.get("entity").p1;
                }
                if (map.get("year").p1 != null) { //财年
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.YEAR.getNumber(), map.get("year").p2, map.get("year").p1);
                }
                if (map.get("period").p1 != null) { //期间
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.PERIOD.getNumber(), map.get("period").p2, map.get("period").p1);
                }
                boolean isECOrDC = false;
                if (map.get("currency").p1 != null) { //币别
                    String currencyNumber = map.get("currency").p1;
                    // The entity id is looked up in the member cache to get the org node, which
                    // drives currency translation and gives the parent and leaf status.
                    IDNumberTreeNode org = MemberReader.findEntityMemberById(object.getString("number"), map.get("entity").p2);

                    // The picked currency is resolved for this org and process, and the second
                    // item of the returned pair replaces the picked currency number from here on.
                    Pair<String, String> orgCurrencyPair = TransMemberUtil.getTransOrgAndCurbyOrgId(org, getModelId(), map.get("process").p1, currencyNumber);
                    currencyNumber = orgCurrencyPair.p2;
                    Long currencyId = MemberReader.findCurrencyMemberByNum(object.getString("number"), currencyNumber).getId();
                    // An id of -1 from the member cache marks an unknown currency; the run stops
                    // with a tip.
                    if (currencyNumber == null || currencyId == -1) {
                        getView().showTipNotification(ResManager.loadKDString("\u5bf9\u5e94\u5e01\u522b\u4e0d\u5b58\u5728\uff0c\u8bf7\u5230\u7ef4\u5ea6\u7ba1\u7406\u68c0\u67e5\u8be5\u7ec4\u7ec7\u7684\u5e01\u522b\u53d8\u66f4\u8bb0\u5f55\u3002", "BizRuleExecutePlugin_10", "fi-bcm-formplugin"));
                        return;
                    }
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.CURRENCY.getNumber(), currencyId, currencyNumber);
                    // ecCurrency is the reference value for checkProcessAndCurrency. For a pick of
                    // DC or EC it is that number itself; otherwise it is what the same helper
                    // returns for "EC" on this org and process.
                    if ("DC".equals(currencyNumber) || "EC".equals(currencyNumber)) {
                        isECOrDC = true;
                        ecCurrency = currencyNumber;
                    } else {
                        ecCurrency = TransMemberUtil.getTransOrgAndCurbyOrgId(org, getModelId(), map.get("process").p1, "EC").p2;
                    }
                    // These override the outer values; orgNumber now comes from the org node
                    // rather than from the entity pick.
                    orgParent = org.getParent().getId();
                    isLeaf = org.isLeaf();
                    orgNumber = org.getNumber();
                }
                if (map.get("scenario").p1 != null) { //情景
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.SCENARIO.getNumber(), map.get("scenario").p2, map.get("scenario").p1);
                }
                if(map.get("process").p1 != null){
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.PROCESS.getNumber(), map.get("process").p2, map.get("process").p1);
                }
                // The current rule id is put in the thread cache under exclude_rule_id just before
                // this rule's checks and run.
                ThreadCache.put("exclude_rule_id", bizRuleId);
                // The process pair is added again here without the null test above.
                param.getCommonParam().addCommonParamPair(DimTypesEnum.PROCESS.getNumber(), map.get("process").p2, map.get("process").p1); //过程
                // Invest-only rules get the extra check; isLeaf and isECOrDC come from the
                // currency block above.
                if (param.getExecuteType() == BizRuleExecuteTypeEnum.INVEST_ONLY && !checkInvestOnlyCanRun(param, isLeaf, isECOrDC)) {
                    return;
                }
                if (!checkProcessAndOrg(param, isLeaf)) {
                    return;
                }
                if (!checkPeriodStatus(param, orgNumber)) {
                    return;
                }
                
                // 流程状态校验
                if (!checkFlowStatus(param, orgParent)) {
                    return;
                }
                // 过程币别校验
                if (!checkProcessAndCurrency(param, ecCurrency)) {
                    return;
                }

                // 校验情景版本是否被锁定
                if (MergeControlHelper.isQuoteLocked(getModelId(), map.get("scenario").p2, map.get("year").p2, map.get("period").p2, map.get("entity").p2)) {
                    throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
                }
                boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess(map.get("process").p1);
                // For a relation process, an entity number without "_" is swapped for its virtual
                // entity: the entity pair keeps the same id but now carries the virtual entity's
                // number.
                if (isRelaProcess && !map.get("entity").p1.contains("_")) {
                    String virtualEntity = MemberReader.findEntityMemberById(getModelId(), map.get("entity").p2).getVirtualEntity();
                    param.getCommonParam().getDimMemberPair(DimTypesEnum.ENTITY.getNumber());
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.ENTITY.getNumber(), map.get("entity").p2, virtualEntity);
                }
                // Runs just this rule id with the assembled params, a blank paper template number
                // and calc way "2".
                param.setPaperTemplateNumber("");
                param.setCalcTypeWay("2");
                BizRuleExecStarter.execBizRule(Lists.newArrayList(bizRuleId), param, true, true);
            }
            // Reached only when no rule failed a check; saving here means the next open prefills
            // the picks used in this run.
            saveUserSelect();
            this.getView().returnDataToParent("OK");
            this.getView().close();
        }
    }

    /**
     * 校验“仅股权重算”执行类型的规则能否执行：体系需允许规则写入股权数据，
     * 过程须为EIRpt，组织须为合并组织，币别须为DC、EC或合并组织的本位币别。
     */
    private boolean checkInvestOnlyCanRun(BizRuleExecParam param, boolean isLeaf, boolean isECOrDC){
        // The model's invest relation setting decides first: a missing record, or supportruleexc
        // set to false, rejects the run.
        DynamicObject query = QueryServiceHelper.queryOne("bcm_invrelationset", "supportruleexc",
                new QFilter("model", "=", getModelId()).toArray());
        if(!Objects.isNull(query) && query.getBoolean("supportruleexc")){
            Pair<Long, String> process = (Pair<Long, String>)param.getCommonParam().getParams().get(DimTypesEnum.PROCESS.getNumber());
            // The process number, p2 of the param pair, must be exactly EIRpt.
            if(!"EIRpt".equals(process.p2)){
                getView().showTipNotification(ResManager.loadKDString("\u201c\u4ec5\u80a1\u6743\u91cd\u7b97\u201d\u6267\u884c\u7c7b\u578b\u7684\u89c4\u5219\u53ea\u5141\u8bb8\u5b9a\u4e49\u5728EIRpt\u8fc7\u7a0b\u4e0a\u3002",
                        "BizRuleExecutePlugin_12", "fi-bcm-formplugin"));
                return false;
            }

            // isLeaf can only be true when a currency was picked, since click sets it in its
            // currency block; with no currency pick this test passes.
            if(isLeaf){
                getView().showTipNotification(ResManager.loadKDString("\u201c\u4ec5\u80a1\u6743\u91cd\u7b97\u201d\u6267\u884c\u7c7b\u578b\u7684\u89c4\u5219\uff0c\u53ea\u5141\u8bb8\u9009\u62e9\u5408\u5e76\u7ec4\u7ec7\u8c03\u8bd5\u3002",
                        "BizRuleExecutePlugin_13", "fi-bcm-formplugin"));
                return false;
            }

            // Unless the currency is DC or EC, the currency number on the param must equal the
            // entity node's own currency; the node is found by model number and entity number.
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(param.getModelNum(), param.getEntityNumber());
            if (!isECOrDC && !param.getCurrencyNumber().equals(entityNode.getCurrency())) {
                getView().showTipNotification(ResManager.loadKDString("\u201c\u4ec5\u80a1\u6743\u91cd\u7b97\u201d\u6267\u884c\u7c7b\u578b\u7684\u89c4\u5219\uff0c\u5e01\u522b\u53ea\u53ef\u9009DC\u3001EC\u6216\u5408\u5e76\u7ec4\u7ec7\u7684\u672c\u4f4d\u5e01\u522b\u3002",
                        "BizRuleExecutePlugin_14", "fi-bcm-formplugin"));
                return false;
            }
        }else {
            getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4f53\u7cfb\u7684\u80a1\u6743\u6570\u636e\u4e0d\u5141\u8bb8\u89c4\u5219\u5199\u5165\uff0c\u8bf7\u5230\u5408\u5e76\u6240\u6709\u6743\u8bbe\u7f6e\u9875\u9762\u4fee\u6539\u80a1\u6743\u67e5\u8be2\u53c2\u6570\u914d\u7f6e\u3002",
                    "BizRuleExecutePlugin_15", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    private boolean checkProcessAndOrg(BizRuleExecParam param, boolean isLeaf) {
        Pair<Long, String> process = (Pair<Long, String>) param.getCommonParam().getParams().get(DimTypesEnum.PROCESS.getNumber());
        // Processes in ONLY_EXECUTE_PROCESS_IN_MERGE_ORG are refused on leaf orgs; every other
        // process passes.
        if (BizRuleConstant.ONLY_EXECUTE_PROCESS_IN_MERGE_ORG.contains(process.p2)) {
            if (isLeaf) {
                getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u8fc7\u7a0b\u53ea\u5bf9\u5408\u5e76\u7ec4\u7ec7\u6709\u6548\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                        "BizRuleExecutePlugin_8", "fi-bcm-formplugin"));
                return false;
            }
        }
        return true;
    }

    private boolean checkPeriodStatus(BizRuleExecParam param, String orgNumber) {
        Pair<Long, String> scene = (Pair<Long, String>) param.getCommonParam().getParams().get(DimTypesEnum.SCENARIO.getNumber());
        Pair<Long, String> year = (Pair<Long, String>) param.getCommonParam().getParams().get(DimTypesEnum.YEAR.getNumber());
        Pair<Long, String> period = (Pair<Long, String>) param.getCommonParam().getParams().get(DimTypesEnum.PERIOD.getNumber());
        // Period status is checked only when model config CM012 is on. The check uses the
        // scenario, year and period ids (p1 of the param pairs) and the org number, under the
        // status type "datastatus".
        if (ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM012.getNumber())) {
            boolean checkPeriodStatus = PeriodSettingHelper.checkPeriodStatus(getModelId(), orgNumber, scene.p1, year.p1, period.p1, "datastatus");
            if (!checkPeriodStatus) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7[%s]\u6570\u636e\u671f\u95f4\u5df2\u5173\u95ed\u6216\u672a\u5f00\u542f\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\u3002", "BizRuleExecutePlugin_9", "fi-bcm-formplugin"), orgNumber));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验流程状态
     */
    private boolean checkFlowStatus(BizRuleExecParam param, Long orgParent) {
        Pair<Long, String> entity = (Pair<Long, String>) param.getCommonParam().getParams().get(DimTypesEnum.ENTITY.getNumber());
        Pair<Long, String> process = (Pair<Long, String>) param.getCommonParam().getParams().get(DimTypesEnum.PROCESS.getNumber());
        Pair<Long, String> scene = (Pair<Long, String>) param.getCommonParam().getParams().get(DimTypesEnum.SCENARIO.getNumber());
        Pair<Long, String> year = (Pair<Long, String>) param.getCommonParam().getParams().get(DimTypesEnum.YEAR.getNumber());
        Pair<Long, String> period = (Pair<Long, String>) param.getCommonParam().getParams().get(DimTypesEnum.PERIOD.getNumber());
        //判断ERPt-默认币报表是否提交
        if (BizRuleConstant.ONLY_EXECUTE_PROCESS_IN_EC.contains(process.p2)) {
            // The checks differ by process set. For ONLY_EXECUTE_PROCESS_IN_EC the entity's own
            // flow must not be submitted; for NO_EXECUTE_PROCESS_IN_EC its pc flow must not be; a
            // process in neither set skips both.
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(), Collections.singletonList(entity.p1), scene.p1, year.p1, period.p1);
            McStatus mcStatus = mcStatusMap.get(entity.p1);
            if (mcStatus.getFlow().isSubmit()) {
                getView().showTipNotification(ResManager.loadKDString("ERpt-\u9ed8\u8ba4\u5e01\u62a5\u8868\u201c\u5df2\u63d0\u4ea4\u201d\u6216\u201c\u5df2\u5f52\u6863\u201d\uff0c\u4e0d\u5141\u8bb8\u6267\u884c\u4e1a\u52a1\u89c4\u5219\u8c03\u8bd5\u3002", "BizRuleExecutePlugin_4", "fi-bcm-formplugin"));
                return false;
            }
        }
        //判断Rpt-折算币报表是否提交
        if(BizRuleConstant.NO_EXECUTE_PROCESS_IN_EC.contains(process.p2)){
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(), Collections.singletonList(entity.p1), scene.p1, year.p1, period.p1);
            McStatus mcStatus = mcStatusMap.get(entity.p1);
            if(mcStatus.getPcFlow().isSubmit()){
                getView().showTipNotification(ResManager.loadKDString("Rpt-\u6298\u7b97\u5e01\u62a5\u8868\u201c\u5df2\u63d0\u4ea4\u201d\u6216\u201c\u5df2\u5f52\u6863\u201d\uff0c\u4e0d\u5141\u8bb8\u6267\u884c\u4e1a\u52a1\u89c4\u5219\u8c03\u8bd5\u3002", "BizRuleExecutePlugin_5", "fi-bcm-formplugin"));
                return false;
            }
        }

        //判断上级ERPt-默认币报表是否提交
        if(orgParent != 0L){
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(), Collections.singletonList(orgParent), scene.p1, year.p1, period.p1);
            McStatus mcStatus = mcStatusMap.get(orgParent);
            if(mcStatus.getFlow().isSubmit()){
                getView().showTipNotification(ResManager.loadKDString("\u4e0a\u7ea7ERpt-\u9ed8\u8ba4\u5e01\u62a5\u8868\u201c\u5df2\u63d0\u4ea4\u201d\u6216\u201c\u5df2\u5f52\u6863\u201d\uff0c\u4e0d\u5141\u8bb8\u6267\u884c\u4e1a\u52a1\u89c4\u5219\u8c03\u8bd5\u3002", "BizRuleExecutePlugin_6", "fi-bcm-formplugin"));
                return false;
            }
        }
        return true;
    }

    private boolean checkProcessAndCurrency(BizRuleExecParam param, String ecCurrency) {
        Pair<Long, String> process = (Pair<Long, String>) param.getCommonParam().getParams().get(DimTypesEnum.PROCESS.getNumber());
        Pair<Long, String> currency = (Pair<Long, String>) param.getCommonParam().getParams().get(DimTypesEnum.CURRENCY.getNumber());
        // Both a process and a currency entry must be on the param; without a currency pick this
        // check passes.
        if (process != null && currency != null) {
            if (BizRuleConstant.ONLY_EXECUTE_PROCESS_IN_EC.contains(process.p2)) {
                // Example: ecCurrency "EC" with currency "EC" passes a process in
                // ONLY_EXECUTE_PROCESS_IN_EC, while an empty ecCurrency fails it whatever the
                // currency.
                if (!(StringUtils.isNotEmpty(ecCurrency) && ecCurrency.equals(currency.p2))) {
                    getView().showTipNotification(ResManager.loadKDString("\u672c\u4f4d\u5e01\u8fc7\u7a0b\u4e0d\u5141\u8bb8\u5728\u975e\u672c\u4f4d\u5e01\u5e01\u522b\u4e0a\u6267\u884c\u89c4\u5219\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                            "BizRuleExecutePlugin_3", "fi-bcm-formplugin"));
                    return false;
                }
            }
            // The reverse rule: a process in NO_EXECUTE_PROCESS_IN_EC fails exactly when the
            // currency equals a non-empty ecCurrency.
            if (BizRuleConstant.NO_EXECUTE_PROCESS_IN_EC.contains(process.p2)) {
                if (StringUtils.isNotEmpty(ecCurrency) && ecCurrency.equals(currency.p2)) {
                    getView().showTipNotification(ResManager.loadKDString("\u6298\u7b97\u5e01\u8fc7\u7a0b\u4e0d\u5141\u8bb8\u5728\u672c\u4f4d\u5e01\u5e01\u522b\u4e0a\u6267\u884c\u89c4\u5219\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                            "BizRuleExecutePlugin_7", "fi-bcm-formplugin"));
                    return false;
                }
            }
        }
        return true;
    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only calls the base handler, as propertyChanged below does.
        super.itemClick(evt);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = (String) getFormCustomParam("KEY_MODEL_ID");
        // the page's model is the one it runs the rules of: the currency picker lists that model's currencies
        this.getModel().setValue("model", Long.parseLong(modelId));
        // Prefill reads the current user's last saved picks for this model and form, which are the
        // rows saveUserSelect writes.
        QFilter filter1 = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter filter2 = new QFilter("modifier", "=", Long.parseLong(RequestContext.get().getUserId()));
        QFilter filter3 = new QFilter("formid", "=", "bcm_bizruleexecuteform");
        DynamicObject obj = QueryServiceHelper.queryOne("bcm_userselect", "entity, scenario, year, period, currency", new QFilter[]{filter1, filter2, filter3});
        if (obj != null) {
            for (String key : keys) {
                if("process".equals(key))  continue;
                // The columns hold member ids; 0 means nothing was saved, so that field is left
                // empty.
                if (obj.getLong(key) != 0) {
                    this.getModel().setValue(key, obj.get(key));
                }
            }
        }
        // When process ids were passed, the first one in the list is preselected; for example
        // "101,205" sets process to the string "101".
        String alloprocess = (String) getFormCustomParam("alloprocessid");
        if(StringUtils.isNotEmpty(alloprocess)){
            String[] processsids = alloprocess.split(",");
            this.getModel().setValue("process", processsids[0]);
        }
    }

    private void saveUserSelect() {
        // Stores the picked member ids of the five fields for the current user, under this form id
        // and model, for the CM application and not model-only; afterCreateNewData reads them
        // back.
        UserSelectModel userSelectModel = new UserSelectModel();
        userSelectModel.setOrg(UserSelectUtil.getF7SelectId(getView(), "entity"));
        userSelectModel.setScene(UserSelectUtil.getF7SelectId(getView(), "scenario"));
        userSelectModel.setYear(UserSelectUtil.getF7SelectId(getView(), "year"));
        userSelectModel.setPeriod(UserSelectUtil.getF7SelectId(getView(), "period"));
        userSelectModel.setCurrency(UserSelectUtil.getF7SelectId(getView(), "currency"));
        userSelectModel.setModel((String) getFormCustomParam("KEY_MODEL_ID"));
        userSelectModel.setApplication(ApplicationTypeEnum.CM);
        userSelectModel.setOnlyModel(false);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        userSelectModel.setFormid("bcm_bizruleexecuteform");
        UserSelectUtil.savetUserSelect(userSelectModel);
    }

    private Map<String, Pair<String, Long>> getParams() {
        // Builds a map from field name to the pick's (number, id) for all six fields. Every key is
        // put, so lookups in click never return null.
        Map<String, Pair<String, Long>> map = new HashMap<>();
        //1.获取entity编码
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        map.put("entity", getNullOrNumber(entity));
        //2. 获取scenario编码
        if(ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGM(ModelUtil.queryApp(getView()))){
            map.put("scenario", Pair.onePair("NoScenario", 0L));
        }else {
            DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
            map.put("scenario", getNullOrNumber(scenario));
        }
        //3. 获取year编码
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        map.put("year", getNullOrNumber(year));
        //4. 获取period 编码
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        map.put("period", getNullOrNumber(period));
        //5. 获取currency 编码
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        map.put("currency", getNullOrNumber(currency));
        //6. 获取process 编码
        DynamicObject process = (DynamicObject) this.getModel().getValue("process");
        map.put("process", getNullOrNumber(process));
        return map;
    }

    private Pair<String, Long> getNullOrNumber(DynamicObject object) {
        // A null member becomes (null, 0L), so callers test p1 for null to know whether a field
        // was picked.
        return object == null ? Pair.onePair(null, 0L) : Pair.onePair(object.getString("number"), object.getLong("id"));
    }
}
