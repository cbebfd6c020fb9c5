package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Table;
import com.google.common.collect.TreeMultimap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;

/**
 * description: 报表列表界面插件
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    /**
     * Property name shared by the query filter and the list record's organization reference.
     */
    private static final String entity = "entity";
    private boolean isOpenMultiPeriodReport = false;

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();

        // Filter values are read once here and shared by the convert and merge cases.
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");

        switch (actionId) {
            case "convert_confirm":
                if (data == null) {
                    return;
                }
                ReportConvertParam convertParam = (ReportConvertParam) data;
                List<Pair<Long, String>> cvtPaths = convertParam.getCvtPath();

                DynamicObject selectorg = this.getSelectedEntity();
                if (selectorg == null) {
                    return;
                }

                Long yearId = yearDy.getLong("id"), periodId = periodDy.getLong("id");
                Pair<Long, String> entity = Pair.onePair(selectorg.getLong("id"), selectorg.getString("number"));

                // Narrows the configured conversion paths to those that apply to the selected
                // organization in the current year and period.
                List<Pair<Long, String>> nowPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, yearId, periodId);

                ExecuteContext covertCtx = ReportMergeTaskHelper.getReportCovertContext(Pair.onePair(modelDy.getLong("id"), modelDy.getString("number")),
                        Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number")),
                        Pair.onePair(yearId, yearDy.getString("number")),
                        Pair.onePair(periodId, periodDy.getString("number")), entity);
                covertCtx.setNowPaths(nowPaths);
                covertCtx.setCvtScope(convertParam.getCvtScope());
                if (ConvertServiceHelper.isSingleOrgConvert(convertParam.getCvtScope()) && ConvertUtil.checkFromReportAndNoExchange(covertCtx)) {
                    this.getView().showConfirm(ResManager.loadKDString("没有维护折算前币别到折算币别的汇率，确认继续执行折算(业务规则)？", "ReportConvertPlugin_4", "fi-bcm-formplugin",
                            new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirm_continuebizrule", this));
                    // Task creation is deferred here: the context is serialized into the page
                    // cache under "covertctx", and the dialog answer comes back through the
                    // "confirm_continuebizrule" callback.
                    this.getPageCache().putBigObject("covertctx", ObjectSerialUtil.toByteSerialized(covertCtx));
                    return;
                }
                ReportMergeTaskHelper.createTask(this, covertCtx, "2");
                return;
            case "quit_process":
                if (data == null) {
                    break;
                }
                Map<Long, Map<String, Object>> refleshRecords = (Map<Long, Map<String, Object>>) data;
                Set<Long> ids = new HashSet<>(refleshRecords.size());
                refleshRecords.keySet().forEach(e -> ids.add(e));
                if (!ids.isEmpty()) {
                    try {
                        Long recordId = ids.iterator().next();
                        // Only the first id of the set is checked. When it is 0 the whole list is
                        // reloaded and the returned values are not written.
                        if (recordId == 0) {
                            this.refreshList();
                            break;
                        }
                        Map<Object, DynamicObject> reportlists = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bcm_reportlistentity");
                        // Each loaded record gets the field values that the returned map holds for
                        // its id, keyed by property name, before all of them are saved in one
                        // call.
                        reportlists.entrySet().forEach(e -> refleshRecords.get(e.getKey()).entrySet().forEach(r -> e.getValue().set(r.getKey(), r.getValue())));
                        // This new object is used only for its entity type, which the save call
                        // needs; it is not itself saved.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
                        BusinessDataWriter.save(dynamicObject.getDataEntityType(),reportlists.values().toArray());
                        doRefreshBillList(new QFilter("groupid", "=", gainGroupId()));
                    } catch (Exception e) {
                        this.refreshList();
                    }
                }
                break;
            case "bcm_confirm_copyhis":
                break;
            case "copy_data":
                if (data != null) {
                    this.getView().showSuccessNotification(data.toString(), 3000);
                }
                return;
            case "openMultiPeriodReport":
                if (data != null) {
                    ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
                    // Maps each returned row to a period id of bcm_periodmembertree.
                    List<Long> periods = Lists.transform(rows, (row) -> _lambda$closedCallBack$99((ListSelectedRow) row));
                    openMultiPeriodReport(periods);
                }
                return;
            case "commit_callback":
                if (data != null) {
                    templatesStatusClickEvent("baritemap_submit", (Map<String, String>) data);
                }
                return;
            case "sendback_callback":
                if (data != null) {
                    templatesStatusClickEvent("baritemap_return", (Map<String, String>) data);
                }
                return;
            case "mergeTaskCloseBack":
                if (data != null) {
                    String yearNum = yearDy.getString("number");
                    String periodNum = periodDy.getString("number");
                    // The task result is JSON with a "data" object holding orgName,
                    // isContainNotMergeMember, successTmp, success and, on failure, number (the
                    // templates not merged).
                    String taskInfoJson = (String) ((Map<String, String>) data).get("taskinfo");
                    JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                    String orgName = taskInfo.getJSONObject("data").getString("orgName");
                    /* isContainNotMergeMember 判断报表中是否包含不参与合并的数据 */
                    boolean isContainNotMergeMember = taskInfo.getJSONObject("data").getBoolean("isContainNotMergeMember");
                    JSONArray successTmpArray = taskInfo.getJSONObject("data").getJSONArray("successTmp");
                    // Template numbers are joined with spaces and fill %4$s of the log format.
                    String successTmpNumberJoin = String.join(" ", successTmpArray.toJavaList(String.class));
                    if (taskInfo.getJSONObject("data").getBoolean("success")) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("按报表合并汇总完成。", "ReportListPlugin_106", "fi-bcm-formplugin", new Object[0]));
                        String strFormat = isContainNotMergeMember
                                ? ResManager.loadKDString("%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功, 包含不参与合并的数据。", "ReportListPlugin_167", "fi-bcm-formplugin", new Object[0])
                                : ResManager.loadKDString("%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功。", "ReportListPlugin_128", "fi-bcm-formplugin", new Object[0]);
                        writeLog(ResManager.loadKDString("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", new Object[0]),
                                String.format(strFormat, yearNum, periodNum, orgName, successTmpNumberJoin));
                    } else {
                        JSONArray numberArray = taskInfo.getJSONObject("data").getJSONArray("number");
                        StringBuilder allErrorMsg = new StringBuilder();
                        // One line per unmerged template, as "number:message", separated by CRLF.
                        numberArray.forEach(s -> allErrorMsg.append(s).append(":").append(ResManager
                                .loadKDString("编制状态为“编制完成”或“已上报”，不可合并", "ReportListPlugin_109", "fi-bcm-formplugin",
                                        new Object[0])).append("\r\n"));
                        String msg = ResManager.loadKDString("按报表合并汇总, 存在未汇总的模板详情", "ReportListPlugin_108", "fi-bcm-formplugin",
                                new Object[0]);
                        this.getView().showMessage(msg, allErrorMsg.toString(), MessageTypes.Default);

                        String errorTmpNumberJoin = String.join(" ", numberArray.toJavaList(String.class));
                        String strFormat = isContainNotMergeMember
                                ? ResManager.loadKDString("%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败, 包含不参与合并的数据。", "ReportListPlugin_166", "fi-bcm-formplugin", new Object[0])
                                : ResManager.loadKDString("%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败。", "ReportListPlugin_129", "fi-bcm-formplugin", new Object[0]);
                        writeLog(ResManager.loadKDString("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", new Object[0]),
                                String.format(strFormat, yearNum, periodNum, orgName, errorTmpNumberJoin));
                    }
                }
                return;
            case "calculateTaskCloseBack":
            case "convertTaskCloseBack":
                if (data != null) {
                    // Calculation and conversion share this branch; only the operation name in the
                    // messages differs.
                    String opName = actionId.equals("convertTaskCloseBack") ? ResManager.loadKDString("折算",
                            "ReportListPlugin_65", "fi-bcm-formplugin", new Object[0])
                            : ResManager.loadKDString("计算", "ReportListPlugin_66", "fi-bcm-formplugin", new Object[0]);
                    String taskInfoJson = (String) ((Map<String, String>) data).get("taskinfo");
                    JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);

                    Map<String, String> param = getCurrentFilterParam(Lists.newArrayList("scenario", "year", "period"), "number");
                    String orgNum = "";
                    DynamicObject selectedEntity = this.getSelectedEntity();
                    if (selectedEntity != null) {
                        orgNum = selectedEntity.getString("number");
                    }
                    // Prefix of the tip text, e.g. scenario SC, year FY, period P1, organization
                    // E01 give "SC|FY|P1|E01： ". The organization part is empty when no entity is
                    // selected.
                    StringBuilder tips = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", param.get("scenario"),
                            param.get("year"), param.get("period"), orgNum));
                    if (taskInfo.getJSONObject("data").getBoolean("success")) {
                        tips.append(String.format(ResManager.loadKDString("报表%s成功。", "ReportListPlugin_67", "fi-bcm-formplugin",
                                new Object[0]), opName));
                        this.getView().showSuccessNotification(tips.toString());
                        writeLog(String.format(ResManager.loadKDString("报表%s", "ReportListPlugin_68", "fi-bcm-formplugin",
                                new Object[0]), opName), tips.toString());
                    } else {
                        String msg = taskInfo.getJSONObject("data").getString("msg");
                        this.getView().showMessage(String.format(ResManager.loadKDString("报表%s存在问题", "ReportListPlugin_64", "fi-bcm-formplugin",
                                new Object[0]), opName), msg, MessageTypes.Default);
                        tips.append(String.format(ResManager.loadKDString("报表%s失败。",
                                "ReportListPlugin_69", "fi-bcm-formplugin", new Object[0]), opName));
                        writeLog(String.format(ResManager.loadKDString("报表%s", "ReportListPlugin_68", "fi-bcm-formplugin",
                                new Object[0]), opName), tips.toString());
                    }
                }
                return;
            case "rpaexecuteparam":
                // Only the exact string "Start_RPA_OK" shows the notification; any other return
                // value is ignored.
                if (data != null && "Start_RPA_OK".equals(data)) {
                    this.getView().showSuccessNotification(
                            ResManager
                                    .loadKDString("报表机器人启动成功。", "ISRpaExecuteParamPlugin_9", "fi-bcm-formplugin", new Object[0]));
                }
                return;
            case "mergeByTemplate":
                if (data != null) {
                    execMergeByTemplate((Boolean) data);
                }
                return;
            default:
                return;
        }
        // Only "quit_process" and "bcm_confirm_copyhis" leave the switch with break and reach this
        // call; every other case returns first, so adding a case that breaks also runs
        // callbackCopyHis.
        callbackCopyHis(evt);
    }

    /**
     * 打开多期间报表
     * periods : bcm_periodmembertree 表 id
     */
    private void openMultiPeriodReport(List<Long> periods) {
        // The flag is set before the empty check, so it becomes true even when no period was
        // chosen.
        isOpenMultiPeriodReport = true;
        if (periods == null || periods.isEmpty()) {
            return;
        }
        // 获取 periods 名称
        DynamicObjectCollection periodsObj = QueryServiceHelper.query("bcm_periodmembertree", "name", new QFilter[]{new QFilter("id", "in", periods)}, "number");
        String periodsTemp = "";
        if (periodsObj != null && !periods.isEmpty()) {
            // Period names come from the collection's toString with brackets and the "PlainObject"
            // marker stripped. The text is only used in the log message.
            periodsTemp = periodsObj.toString().replaceAll("(?:\\[|\\]|PlainObject)", "");
        }

        DynamicObject[] templates = getSelectTemplates(true);
        // modelf7id/yearf7id/periodf7id/scenariof7id/currencyf7id
        Map<String, Long> filter = this.getF7id(null);
        List<Long> tmpIds = Arrays.stream(templates).map(t -> t.getLong("template.id"))
                .collect(Collectors.toList());
        // Table of (period id, template id) to a value. A report is opened only when its cell here
        // is non-null.
        Table<Long, Long, Long> result = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVBatchPeriod(getModelId(), filter.get("yearf7id"),
                periods, tmpIds, false);
        DynamicObject periodDyna = (DynamicObject) this.getModel().getValue("period");
        // remove returns whether the current period was among the chosen ones. After this line
        // periods holds only the other periods, the ones queried from bcm_reportentity; the
        // selected rows stand for the current period.
        boolean includeCurrentPeriod = periods.remove(Long.valueOf(periodDyna.getLong("id")));
        boolean tmpTab = this.isSelectEntityTab();
        // TreeMultimap keeps each key's values in a sorted set, so two records that compare equal
        // under this comparator count as one. On the template tab, two reports with the same
        // template number under one key keep only the first one put.
        Comparator<DynamicObject> cp = tmpTab ? ((d1, d2) -> d1.getString("template.number").compareTo(d2.getString("template.number")))
                : ((d1, d2) -> d1.getString("entity.id").compareTo(d2.getString("entity.id")));
        // Keys use natural string order, so periods open in key order and firstEntry below is the
        // lowest key.
        TreeMultimap<String, DynamicObject> period2Templates = TreeMultimap.create(Ordering.natural(), cp);

        /**
         * ============================== 构造选择的模板
         */
        // 视图选择的模板
        Map<String, DynamicObject> templateNumMap = new HashMap<>(templates != null ? templates.length : 10);
        if (templates != null) {
            for (DynamicObject t : templates) {
                templateNumMap.put(t.getString("template.number"), t);
                if (includeCurrentPeriod) {
                    period2Templates.put(packPeriodAndOrgKey(t), t);
                }
            }
        }
        if (!periods.isEmpty()) {
            // 获取组织id
            Set<Long> templateIds = new HashSet<>(10);
            HashMultimap<Long, String> selectOrg2TmplMap = HashMultimap.create();
            Set<Long> selectOrgIds = new HashSet<>(8);
            for (DynamicObject t : templates) {
                selectOrgIds.add(t.getLong("entity.id"));
            }
            // 个别共享组织到基础组织映射
            Map<Long, Long> base2ShareOrgMap = getEntityBaseMemberIds(selectOrgIds);
            // 共享组织到模板映射
            for (DynamicObject t : templates) {
                // Keyed by base organization, so templates of several shared organizations over
                // one base organization are grouped together.
                selectOrg2TmplMap.put(base2ShareOrgMap.get(t.getLong("entity.id")), t.getString("template.number"));
            }
            // 收集模板id
            for (DynamicObject template : templates) {
                templateIds.add(template.getLong("template.id"));
            }
            Map<String, Long> templateNumber2Id = kd.fi.bcm.business.util.TemplateUtil.getTemplateNumbersByIds(templateIds);

            Set<Long> orgrange = new HashSet<>(base2ShareOrgMap.values());
            boolean isEC;
            if (filter != null) {
                Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(filter.get("modelf7id"), orgrange, filter.get("yearf7id"), filter.get("periodf7id"));
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", filter.get("modelf7id"));
                qf.and("fyear", "=", filter.get("yearf7id"));
                qf.and("period", "in", periods);
                qf.and("scene", "=", filter.get("scenariof7id"));
                qf.add("template.number", "in", templateNumber2Id.keySet());
                isEC = this.isSelectEC();
                String selector = this.getRptSelector();
                for (Long org : orgrange) {
                    QFBuilder qftemp = new QFBuilder();
                    qftemp.add(entity, "=", org);
                    // With EC selected, each organization uses its own currency from org_curr;
                    // otherwise every organization uses the currency chosen in the filter.
                    qftemp.and("currency", "=", isEC ? Long.valueOf(org_curr.get(org).getLong("id")) : filter.get("currencyf7id"));
                    qftemp.and(qf);
                    DynamicObjectCollection reportColls = QueryServiceHelper
                            .query(ReportListPlugin.class.getName(), "bcm_reportentity", selector, qftemp.toArray(), null);
                    for (DynamicObject rpt : reportColls) {
                        period2Templates.put(packPeriodAndOrgKey(rpt), trans2ReportListRecord(rpt));
                    }
                }
            }
            // 根据当前期间对齐选中的模板
            aligningTemplate(period2Templates, periods, orgrange, templateNumMap, selectOrg2TmplMap);
            change2OriginalEntity(new ArrayList<>(period2Templates.values()));
        }
        // One multi-tab report page is opened per period key, holding only that key's reports that
        // passed the rule check.
        period2Templates.asMap().values().forEach(e -> {

            List<DynamicObject> fe = new ArrayList<>(e.size());
            for (DynamicObject report : e) {
                if (result.get(report.getLong("period.id"), report.getLong("template.id")) != null) {
                    fe.add(report);
                }
            }
            openMultTabReportProcessPage(fe.toArray(new DynamicObject[0]));
        });
        Collection<DynamicObject> value = period2Templates.asMap().firstEntry().getValue();
        String log = "";
        if (value != null && !value.isEmpty()) {
            for (DynamicObject item : value) {
                log = item.getString("entity.number") + " " +
                        item.getString("entity.name") + " " +
                        item.getString("template.number") + " " +
                        item.getString("template.name") + OpItemEnum.OPEN_MUTI_PERIOD.getName() +
                        periodsTemp + OpItemEnum.REPORT.getName() + ResultStatusEnum.SUCCESS.getName();
                // One log entry is written per report of the first group, and each entry lists all
                // chosen period names.
                writeLog(OpItemEnum.OPEN_MUTI_PERIOD.getName() + OpItemEnum.REPORT.getName(), log);
            }
        }
    }

    /**
     * 将报表数据转换为 DynamicObject --> bcm_reportlistentity
     *
     * @param eachReport 报表数据 bcm_reportentity
     * @return DynamicObject
     */
    private DynamicObject trans2ReportListRecord(DynamicObject eachReport) {
        // Builds a list record in memory with only the referenced ids and numbers filled in;
        // nothing is loaded or saved here.
        DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        this.trans2ObjectByGivenAndSet(reportListObject, "model", PairList.newWithParam("id", eachReport.getLong("model.id")));
        this.trans2ObjectByGivenAndSet(reportListObject, "scene", PairList.newWithParam("id", eachReport.getLong("scene.id")));
        this.trans2ObjectByGivenAndSet(reportListObject, "fyear", PairList.newWithParam("id", eachReport.getLong("fyear.id")));
        this.trans2ObjectByGivenAndSet(reportListObject, "period", PairList.newWithParam("id", eachReport.getLong("period.id")));
        this.trans2ObjectByGivenAndSet(reportListObject, "currency", PairList.newWithParam("id", eachReport.getLong("currency.id")));
        this.trans2ObjectByGivenAndSet(reportListObject, "report", PairList.newWithParam("id", eachReport.getLong("id")));
        // The entity and template references also carry their numbers, which the sorting
        // comparators and the log text read.
        this.trans2ObjectByGivenAndSet(reportListObject, entity,
                PairList.newWithParam("id", eachReport.get("entity.id")).addPair("number", eachReport.get("entity.number")));
        this.trans2ObjectByGivenAndSet(reportListObject, "template", PairList.newWithParam("id", eachReport.get("template.id"))
                .addPair("number", eachReport.get("template.number")).addPair("isfintemplate", eachReport.get("template.isfintemplate")));
        return reportListObject;
    }

    private void trans2ObjectByGivenAndSet(DynamicObject target, String tarPropName, PairList<String, Object> values) {
        // tarPropName must name a base data property of the target entity. The reference object is
        // created from that property's base entity and holds only the given fields.
        String entity = ((BasedataProp) target.getDataEntityType().getProperties().get(tarPropName)).getBaseEntityId();
        DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(v -> dyna.set(v.p1, v.p2));
        target.set(tarPropName, dyna);
    }

}
