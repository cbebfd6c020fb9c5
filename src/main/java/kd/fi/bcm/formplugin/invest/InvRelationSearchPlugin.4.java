package kd.fi.bcm.formplugin.invest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.service.InvShareholdingValidator;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener,
        TabSelectListener, TreeNodeClickListener,IRefreshList, RowClickEventListener
        ,EntryGridBindDataListener {

    private DynamicObject copyRowDataToDyn(DynamicObject row,DynamicObject oldDyn,int seq,
                                           List<Long> tempIds,
                                           List<Consumer<Map<Object,DynamicObject>>> fillRowActions,
                                           List<Long> tempNewIds,
                                           List<BiConsumer<Map<Object,DynamicObject>,Map<Object,DynamicObject>>> fillRowNewActions) {
        DynamicObject newDynObject = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
        DynamicObjectUtils.copy(oldDyn, newDynObject);
        // Copying the id keeps oldDyn's primary key, so the result stands for the same record
        // rather than a new one.
        newDynObject.set("id", oldDyn.getLong("id"));
        String selectedNodeId = getPageCache().get("nodeSelected");

        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        // The node id from the page cache is mapped to its base entity member before it is stored
        // as "merge".
        selectedOrgId = getEntityBaseMemberId(selectedOrgId);

        IDataModel dataModel = getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");
        Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        Date now = TimeServiceHelper.now();

        newDynObject.set("model", model.getLong("id"));
        newDynObject.set("scenario", scenario.getLong("id"));
        newDynObject.set("year", year.getLong("id"));
        newDynObject.set("scenario", scenario.getLong("id"));
        newDynObject.set("period", period.getLong("id"));

        newDynObject.set("merge", selectedOrgId);
        newDynObject.set("shareholder", row.getLong("shareholder100.id"));
        newDynObject.set("investeecompany", row.getLong("investeecompany100.id"));
        newDynObject.set("invchangetype", row.getLong("changetype.id"));

        BigDecimal confirmopenscale = row.getBigDecimal("confirmopenscale");
        BigDecimal confirmchangescale = row.getBigDecimal("confirmchangescale");
        BigDecimal confirmsharescale = row.getBigDecimal("confirmsharescale");

        newDynObject.set("confirmopenscale", confirmopenscale);
        newDynObject.set("confirmsharescale", confirmsharescale);
        newDynObject.set("confirmchangescale", confirmchangescale);
        newDynObject.set("modifierid", userId);
        newDynObject.set("modifytime", now);
        newDynObject.set("status","0");
        newDynObject.set("level",2);
        newDynObject.set("seqnum",seq);
        // 如果确认快照的值和快照已取的值不一致,说明突变了,需要清除合理性说明
        if(oldDyn.getBigDecimal("openscale").compareTo(confirmopenscale)!=0||
                oldDyn.getBigDecimal("changescale").compareTo(confirmchangescale)!=0){
            newDynObject.set("sharecase",null);
        }
        // Both template collections are emptied and then refilled only from this row's
        // link-template settings. The id and action lists passed in are appended to, so one set
        // can gather entries across many rows.
        DynamicObjectCollection oldTemp = newDynObject.getDynamicObjectCollection("invelimtemplate");
        oldTemp.clear();
        DynamicObjectCollection effectTemp = newDynObject.getDynamicObjectCollection("effecttemp");
        effectTemp.clear();
        String tmpConfig  =row.getString("linktempid100");
        InvRelationSearchHelper.collectTempAndFillRowAction(tmpConfig, effectTemp, tempIds, fillRowActions);
        String tmpNewConfig  =row.getString("linktempnewid100");
        InvRelationSearchHelper.collectTempNewAndFillRowAction(tmpNewConfig, effectTemp, tempNewIds, fillRowNewActions);
        return newDynObject;
    }

    /**
     * Builds the key "shareholder&investee&changetype" from numbers, for example "A&B&C". Grid
     * rows use the "100"-suffixed fields and stored records use the plain ones, so the same
     * combination gives the same key either way.
     */
    private String generateKey(DynamicObject e, boolean isRowData) {
        if(isRowData){
            return String.join("&", e.getString("shareholder100.number"),
                    e.getString("investeecompany100.number"),
                    e.getString("changetype.number"));
        }else{
            return String.join("&", e.getString("shareholder.number"),
                    e.getString("investeecompany.number"),
                    e.getString("invchangetype.number"));
        }
    }


    /**
     * 校验动态股比的规则。
     *
     * @return errorMsg 全部校验提示信息
     */
    private List<String> validateDynamicStockRadio(){
        String selectedNodeId = getPageCache().get("nodeSelected");
        if(StringUtil.isEmptyString(selectedNodeId)||!checkValue()){
            return Collections.emptyList();
        }

        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        String message = checkF7(selectedOrgId);
        if(message != null){
            return Collections.emptyList();
        }

        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity100");
        long modelId = getModelId();
        // "%1$s" in this head is filled with the 1-based row number when the head is built.
        String msgHead = ResManager.loadKDString("动态股比第%1$s条数据 ", "InvRelationSearchPlugin_5", "fi-bcm-formplugin");

        return validateBeforeSave(selectedOrgId, rows, modelId, msgHead);
    }

    /**
     * Returns null only when model, year, scenario and period are all set and the org id is not 0.
     * Otherwise it returns the prompt text.
     */
    private String checkF7(Long selectedOrgId){
        IDataModel dataModel = getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");
        if(model != null && year != null && scenario != null && period != null && selectedOrgId != 0L){
            return null;
        }
        return ResManager.loadKDString("请正确选择体系情景财年期间合并节点。", "InvRelationSearchPlugin_9", "fi-bcm-formplugin");
    }

    /**
     * Rules apply per row of entryentity100. The last rule allows only one row for each change
     * type within a shareholder and investee pair. Each error row is reselected in the grid, and
     * earlier selections are cleared.
     */
    private List<String> validateBeforeSave(Long selectedOrgId, Collection<DynamicObject> rows, long modelId, String msgHead){
        AtomicInteger atomicInteger = new AtomicInteger(0);
        InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);
        String shareholderPropName = ResManager.loadKDString("投资单位", "InvRelationSearchPlugin_101", "fi-bcm-formplugin");
        String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationSearchPlugin_102", "fi-bcm-formplugin");
        InvValidateHelper<DynamicObject> validate = new InvValidateHelper<>(validator)
                .add(() -> validator.notNull("shareholder100", shareholderPropName))
                .add(() -> validator.notNull("investeecompany100", investedCompanyPropName))
                .add(() -> validator.notNull("changetype", ResManager.loadKDString("变动类型", "InvRelationSearchPlugin_103", "fi-bcm-formplugin")))
                .add(() -> validator.notNull("confirmopenscale", ResManager.loadKDString("确认期初持股比例", "InvRelationSearchPlugin_104", "fi-bcm-formplugin")))
                .add(() -> validator.notNull("confirmsharescale", ResManager.loadKDString("确认期末持股比例", "InvRelationSearchPlugin_105", "fi-bcm-formplugin")))
                .add(() -> validator.notNull("confirmchangescale", ResManager.loadKDString("确认变动持股比例", "InvRelationSearchPlugin_106", "fi-bcm-formplugin")))

                .add(() -> validator.ratioBetween0To100("confirmopenscale", ResManager.loadKDString("确认期初持股比例", "InvRelationSearchPlugin_104", "fi-bcm-formplugin")))
                .add(() -> validator.ratioBetween0To100("confirmsharescale", ResManager.loadKDString("确认期末持股比例", "InvRelationSearchPlugin_105", "fi-bcm-formplugin")))

                .add(() -> validator.independentOrg("shareholder100.number", shareholderPropName))
                .add(() -> validator.independentOrg("investeecompany100.number", investedCompanyPropName))
                .add(() -> validator.notEquals("shareholder100.number", "investeecompany100.number"))
                .add(() -> validator.uniqueComboByKey("changetype.number", new String[]{"shareholder100.number", "investeecompany100.number"}));
        List<Integer> errorRows = new ArrayList<>(16);
        // 计数器记录当前行号，出错行同时记入待勾选的行
        List<String> collect = rows.stream().map(validate::doValidate).filter(list -> {
            atomicInteger.getAndIncrement();
            return !list.isEmpty();
        }).flatMap(list -> {
            int i = atomicInteger.get();
            errorRows.add(i - 1);
            String head = Optional.ofNullable(msgHead).map(h -> {
                if(h.contains("%1$s")){
                    return String.format(h, i);
                }
                return h;
            }).orElse("");
            return list.parallelStream().map(msg -> head + msg);
        }).collect(Collectors.toList());
        selectRows("entryentity100", errorRows);
        return collect;
    }

    private List<String> validateStaticStockRadio(){
        List<String> rs = new ArrayList<>(16);
        long modelId = getModelId();
        String selectedNodeId = getPageCache().get("nodeSelected");
        if(StringUtil.isEmptyString(selectedNodeId)||!checkValue()){
            return Collections.emptyList();
        }

        Map<String, String> number2NameMap = new HashMap<>(16);
        List<String> checkDirectRs = new ArrayList<>(16);
        InvRelationTypeHelper.consumeStaticRelationsType(modelId,
                (TripleConsumer) (number, name, isUse) -> _lambda$validateStaticStockRadio$43(number2NameMap,
                        (String) number, (ILocaleString) name, (Boolean) isUse));
        // Static relations use 25 grids, "entryentity1" to "entryentity25". The grid's type number
        // is i + 1, which is also the key into number2NameMap and getInvValidateHelper's field
        // suffix.
        for (int i = 0; i < 25; i++) {
            InvValidateHelper<DynamicObject> validate = getInvValidateHelper(i);
            int type = i + 1;
            String entity = "entryentity" + type;
            String relationType = number2NameMap.get(String.valueOf(type));
            String msgHead = ResManager.loadKDString("%1$s第%2$s条数据 ", "InvRelationSearchPlugin_107", "fi-bcm-formplugin");
            AtomicInteger atomicInteger = new AtomicInteger(0);
            DynamicObjectCollection rows = getModel().getEntryEntity(entity);
            List<Integer> errorRows = new ArrayList<>(16);
            // This works like the dynamic-ratio check: the counter gives the 1-based row number,
            // and the 0-based index is recorded for selection as the head is built.
            rs.addAll(rows.stream().map(validate::doValidate).filter(list -> {
                atomicInteger.incrementAndGet();
                return !list.isEmpty();
            }).flatMap(list -> {
                String head = Optional.ofNullable(msgHead).map(h -> {
                    int rowNumber = atomicInteger.get();
                    errorRows.add(rowNumber - 1);
                    return String.format(h, relationType, rowNumber);
                }).orElse("");
                return list.parallelStream().map(msg -> head + msg);
            }).collect(Collectors.toList()));
            selectRows(entity, errorRows);
            // checkDirectRs is replaced, not appended, and only for the type that matches the
            // direct relation type.
            if(InvRelaTypeEnum.DirectRelaType.getType().equals(String.valueOf(type))){
                checkDirectRs = checkDirectRelas(rows, String.valueOf(type));
            }
        }
        // If the only problems come from the direct-relation check, they are shown here as a tip
        // and not returned, so the caller gets an empty list. If other rules also failed, they are
        // returned together.
        if(!checkDirectRs.isEmpty() && rs.isEmpty()){
            getView().showTipNotification(String.join("\n", checkDirectRs));
        }else{
            rs.addAll(checkDirectRs);
        }
        return rs;
    }

    private void selectRows(String entity, List<Integer> errorRows){
        // 先清除已勾选的行，再勾选校验出错的行
        EntryGrid entryGrid = this.getView().getControl(entity);
        entryGrid.selectRows(-1);
        if(!errorRows.isEmpty()){
            int[] rowNumbers = new int[errorRows.size()];
            for (int j = 0; j < errorRows.size(); j++) {
                rowNumbers[j] = errorRows.get(j);
            }
            // The last error row is passed as the focused row.
            entryGrid.selectRows(rowNumbers, (rowNumbers[rowNumbers.length -1]));
        }
    }

    private InvValidateHelper<DynamicObject> getInvValidateHelper(int i) {
        int type = i + 1; //建立关系的序号
        String relaType = String.valueOf(type); // 组合需要的参数

        String shareholder = "shareholder" + type;
        String investedCompany = "investeecompany" + type;
        String shareholderNumber = "shareholder" + type + ".number";
        String investedCompanyNumber = "investeecompany" + type + ".number";

        String minConfirmScale = "minconfirmscale" + type;
        String rowPkKey = "invrelation" + type + "_id"; //关系表行标识

        InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(getModelId());
        String shareholderPropName = ResManager.loadKDString("投资单位", "InvRelationSearchPlugin_101", "fi-bcm-formplugin");
        String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationSearchPlugin_102", "fi-bcm-formplugin");
        InvValidateHelper<DynamicObject> validate = new InvValidateHelper<>(validator)
                .add(() -> validator.nonEmptyAndUndeletedDependentSource("bcm_invrelation", rowPkKey, shareholder, "shareholder", shareholderPropName))
                .add(() -> validator.nonEmptyAndUndeletedDependentSource("bcm_invrelation", rowPkKey, investedCompany, "investeecompany" , investedCompanyPropName))

                .add(() -> validator.independentOrg(shareholderNumber, shareholderPropName))
                .add(() -> validator.independentOrg(investedCompanyNumber, investedCompanyPropName))

                .add(() -> validator.uniqueCombo(relaType, new String[]{shareholderNumber, investedCompanyNumber})); //单层下的A单位对B单位的投资只能有一条记录
        //前三种关系的校验需要“确认”字段
        if(i<3){
            String confirmScale = "confirmscale" + type;
            return validate.add(() -> validator.stockRadioSumLessThen100(  ResManager.loadKDString("确认持股比例+少数持股比例", "InvRelationSearchPlugin_108", "fi-bcm-formplugin"), new String[]{confirmScale, minConfirmScale, }));
        }else{
            return validate.add(() -> validator.stockRadioSumLessThen100(  ResManager.loadKDString("持股比例", "InvRelationSearchPlugin_109", "fi-bcm-formplugin"), new String[]{minConfirmScale}));

        }
    }

    /**
     * Nothing is shown for no messages. One message becomes a tip, and several are joined by
     * newlines in a confirm box.
     */
    private void showValidateMsg(IFormView view, List<String> result){
        if(result.isEmpty()){
            return;
        }
        if(result.size()==1){
            view.showTipNotification(result.get(0));
        }else{
            view.showConfirm(ResManager.loadKDString("校验不通过！", "InvRelationSearchPlugin_110", "fi-bcm-formplugin"),
                    String.join("\n",result), MessageBoxOptions.OK, ConfirmTypes.Default, null);
        }
    }

    /**
     * Returns true when a tip has been shown and the merge structure change must be stopped, and
     * false when it may go ahead.
     */
    private boolean validateMergeStruct(){
        DynamicObjectCollection entryColl = getModel().getEntryEntity("mergestruct");
        // 检查组织编码NULL
        long numberBlankCount = entryColl.stream().map(en -> en.get("mergeorgnumber")).filter(StringUtils::isBlank).count();
        if(numberBlankCount>0L){
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("合并架构信息设置组织编码不能为空，%1$s条数据存在编码为空。", "MergeDataSetListPlugin_12", "fi-bcm-formplugin"),
                            numberBlankCount));
            return Boolean.TRUE;
        }
        // 检查组织编码唯一
        Map<String, Long> number2Count = entryColl.stream().collect(Collectors.groupingBy(en-> en.getString("mergeorgnumber"), Collectors.counting()));
        Set<String> repNumbers = number2Count.entrySet().stream().filter(en-> en.getValue()>1L).map(Map.Entry::getKey).collect(Collectors.toSet());
        if(!repNumbers.isEmpty()){
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("合并架构信息设置组织编码不能重复，%1$s存在重复。", "MergeDataSetListPlugin_13", "fi-bcm-formplugin"),
                            String.join(",", repNumbers)));
            return Boolean.TRUE;
        }
        IPageCache pageCache = this.getPageCache();
        String selectedNodeId = pageCache.get("nodeSelected");
        boolean structNotCheckSubmitStatus = ConfigServiceHelper.getBoolParam(getModelId(), "isStructNotCheckSubmitStatus");

        // The submit/archive status check is skipped if the model sets
        // "isStructNotCheckSubmitStatus", if no node is selected, or if checkValue fails.
        if(!checkValue()||StringUtil.isEmptyString(selectedNodeId)||structNotCheckSubmitStatus){
            return Boolean.FALSE;
        }

        Pair<Boolean, List<DynamicObject>> booleanListPair = isMergeStructChanged(selectedNodeId);
        // Blocking needs both conditions: the structure must differ from what is stored, and the
        // merge node status check must hold.
        if(booleanListPair.p1 && this.checkMergeNodeStatus()){
            this.getView().showTipNotification(ResManager.loadKDString("该组织的默认币已提交或已归档，不能修改合并架构信息。", "InvRelationSearchPlugin_117", "fi-bcm-formplugin"));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Builds one "bcm_mergestructinfo" object per grid row, with the selected node's number as
     * parent. It returns the changed flag together with that list. Model, scenario, year and
     * period must all be selected, and the node must resolve in MemberReader.
     */
    private Pair<Boolean, List<DynamicObject>> isMergeStructChanged(String selectedNodeId) {
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        long scenarioId = scenario.getLong("id");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        long fyId = year.getLong("id");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        long periodId = period.getLong("id");
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        long modelId = model.getLong("id");

        Long orgId  = LongUtil.toLong(selectedNodeId);
        IDNumberTreeNode selectedNode = MemberReader.findEntityMemberById(modelId, orgId);
        String parentNumber = selectedNode.getNumber();

        List<DynamicObject> list = new ArrayList<>(10);
        Date now = new Date();
        Long modifier = UserUtils.getUserId();
        // 设置更新后数据
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("mergestruct");
        for (DynamicObject en : entryColl) {
            DynamicObject msi = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_mergestructinfo"));
            msi.set("orgnumber", en.get("mergeorgnumber"));
            msi.set("orgpnumber", parentNumber);
            msi.set("ismerge", en.get("ismerge"));
            msi.set("mergemethod", en.get("mergemethod"));
            msi.set("userdefined1", en.get("userdefined1"));
            msi.set("userdefined2", en.get("userdefined2"));
            msi.set("userdefined3", en.get("userdefined3"));

            msi.set("modifier", modifier);
            msi.set("modifytime", now);

            msi.set("model", model);
            msi.set("scenario", scenario);
            msi.set("year", year);
            msi.set("period", period);
            list.add(msi);
        }

        return Pair.onePair(InvestServiceHelper.checkMergeStructChanged(modelId, scenarioId, fyId, periodId, orgId, list), list);
    }

}
