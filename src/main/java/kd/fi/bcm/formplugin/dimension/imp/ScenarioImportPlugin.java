/*
 * Shows the preset scenario members as a pick list and imports the selected ones into the current
 * model's scenario dimension. initialize builds defaultValue from ScenarioMemberEnum, and
 * afterCreateNewData copies those maps into entry rows. The btn_ok click, or the confirm callback
 * after a warning about report-type scenarios, runs fillValueOfDys, then saveDatas, then
 * tipExistMems, in that order. The caller creates the lists, fillValueOfDys fills them with
 * unsaved members, tree members, business rule catalogs and logs, and saveDatas saves them in one
 * transaction, linking each stage to the previous stage's saved records by member number.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleCatalogServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 情景系统预置引入插件
 */
public class ScenarioImportPlugin extends AbstractBaseFormPlugin implements ClickListener {
    /**
     * Key of the entry entity; it is used for the grid control, the model's entry collection and
     * the view refresh.
     */
    private final static String entryentity = "entryentity";
    /**
     * One map per ScenarioMemberEnum value, keyed by entry field names; map i fills entry row i in
     * afterCreateNewData.
     */
    private List<Map<String,String>> defaultValue = new ArrayList<>();

    @Override
    public void initialize() {
        // init runs before the listener is registered, so defaultValue is ready before
        // afterCreateNewData reads it.
        super.initialize();
        init();
        this.addClickListeners("btn_ok");

    }

    /**
     * The default list is cleared before it is rebuilt, so repeated initialize calls do not
     * add duplicate rows.
     */
    public void init() {
        defaultValue.clear();
        ScenarioMemberEnum[] scenarios = ScenarioMemberEnum.values();

        // Each map key must match an entry field name because afterCreateNewData sets fields by
        // key; the values are display texts (storage type name, aggregation description, localized
        // yes), not the index and sign codes the tree member stores later.
        for(int i=0;i<scenarios.length;i++){
            Map<String,String> map = new HashMap<>();
            map.put("number",scenarios[i].number);
            map.put("name",scenarios[i].getName());
            map.put("storagetype",StorageTypeEnum.STORAGE.getName());
            map.put("aggoprt", AggOprtEnum.SKIP.getDescription());
            map.put("enablehisrec", ResManager.loadKDString("是","ScenarioImportPlugin_0", "fi-bcm-formplugin"));
            defaultValue.add(map);

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        int size = defaultValue.size();
        // Exactly size rows are created, so dys.get(i) lines up with defaultValue.get(i); e.g. an
        // enum with 6 values gives rows 0..5.
        this.getModel().batchCreateNewEntryRow(entryentity, size);
        DynamicObjectCollection dys = this.getModel().getEntryEntity(entryentity);
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = dys.get(i);
            Map<String, String> map = defaultValue.get(i);
            map.entrySet().forEach(m -> dynamicObject.set(m.getKey(), m.getValue()));
        }
        // Refreshes the grid so the values set directly on the row objects are displayed.
        this.getView().updateView(entryentity);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast relies on btn_ok being the only control registered with this listener.
        Button btn = (Button) evt.getSource();
        String opkey = btn.getKey();
        if ("btn_ok".equals(opkey)) { //引入
            EntryGrid entry = this.getControl(entryentity);
            // Indexes of the selected grid rows; with none selected the user gets a tip and the
            // view stays open.
            int[] sels = entry.getSelectRows();
            if(sels.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要引入的情景成员。", "ScenarioImportPlugin_1", "fi-bcm-formplugin"));
                return ;
            }


            // Report-type scenario numbers. If any selected number is in this list, the import
            // waits for the confirm dialog and confirmCallBack re-reads the selection; e.g.
            // selecting QRPT plus any other row shows the dialog, while a selection with none of
            // these imports at once.
            List<String> sceneStrs = Arrays.asList(ScenarioMemberEnum.YDRPT.number, ScenarioMemberEnum.MRPT.number, ScenarioMemberEnum.QRPT.number, ScenarioMemberEnum.SRPT.number, ScenarioMemberEnum.ARPT.number);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentity);
            List<DynamicObject> selectRows = new ArrayList<>(6);
            for (int i=0;i<sels.length;i++) {
                selectRows.add(entryEntity.get(sels[i]));
            }
            Set<String> sceneNums = selectRows.stream().map( x -> x.getString("number")).collect(Collectors.toSet());
            // disjoint is false when the two collections share at least one number.
            if (!Collections.disjoint(sceneStrs,sceneNums)) {
                this.getView().showConfirm(ResManager.loadKDString("如需要同步创建期间成员，请在“应用体系下”预置期间中完成启用该情景操作，是否继续导入情景？", "ScenarioImportPlugin_5",
                                "fi-bcm-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_ok_comfirm", this));
                return;
            }

            int length = sels.length;
            List<String> opDescriotions = new ArrayList<>(length);
            List<DynamicObject> noSavedMems = new ArrayList<>(length);
            List<DynamicObject> noSavedMemTrees = new ArrayList<>(length);
            List<DynamicObject> bizrules =new ArrayList<>(length);
            List<DynamicObject> logs = new ArrayList<>(length);
            List<DynamicObject> existMems = new ArrayList<>(length);

            // Filling must come before saving, and tipExistMems comes last because it closes the
            // view.
            fillValueOfDys(opDescriotions, noSavedMems, noSavedMemTrees, bizrules, logs, existMems);
            saveDatas(noSavedMems, noSavedMemTrees, bizrules, opDescriotions, logs);

            tipExistMems(existMems);
        }

    }

    /**
     * 若存在已存在成员 进行提示
     * @param existMems 已存在成员
     */
    private void tipExistMems(List<DynamicObject> existMems) {
        // Numbers are joined as 【A,B】 and shown on the parent view because this view is closed
        // right after; the view is closed even when nothing was already present.
        if (existMems.size() > 0) {
            //若存在已存在成员 进行提示
            StringBuilder sb = new StringBuilder(8);
            sb.append("【");
            for (int i = 0; i < existMems.size(); i++) {
                sb.append(existMems.get(i).getString("number"));
                if( i != existMems.size()-1){
                    sb.append(",");
                }
            }
            sb.append("】");
            this.getView().getParentView().showTipNotification(String.format(ResManager.loadKDString("部分成员“%s”已存在，请知悉。","ScenarioImportPlugin_4","fi-bcm-formplugin",new Object[0]), sb));
        }
        this.getView().close();
    }

    /**
     * 填充Datas
     */
    private void fillValueOfDys(List<String> opDescriotions, List<DynamicObject> noSavedMems,
                                List<DynamicObject> noSavedMemTrees, List<DynamicObject> bizrules, List<DynamicObject> logs, List<DynamicObject> existMems) {
        EntryGrid entry = this.getControl(entryentity);
        // The selection is read again from the grid, so both the click path and the confirm path
        // work from the rows selected at that moment.
        int[] sels = entry.getSelectRows();
        // The model id arrives as a string custom parameter and is parsed to Long; dimensionId
        // stays a string and is set as is.
        Long modelId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");

        // The parent tree id and the starting sequence are read once; seq is then incremented per
        // new member, so members get consecutive dseq values, e.g. a start of 5 with two new
        // members gives 5 and 6.
        long parentTreeid = QueryDimensionServiceHelper.getParentId(modelId, "bcm_scenemembertree", PresetConstant.SCENE_DIM, this.getClass().getName());
        int seq = DimensionServiceHelper.getDSeq(parentTreeid, "bcm_scenemembertree", this.getClass().getName());

        for (int i=0;i<sels.length;i++) {
            DynamicObject sel = this.getModel().getEntryEntity(entryentity).get(sels[i]);
            String number = sel.getString("number");
            // MRPT is always routed to existMems, whatever the database holds; any other number is
            // existing when a scenario tree row with the same model and number is found. Existing
            // rows are added to none of the other lists.
            if(ScenarioMemberEnum.MRPT.number.equals(number) || QueryServiceHelper.exists("bcm_scenemembertree", new QFBuilder("model", "=", modelId).add("number", "=", number).toArray())){
               existMems.add(sel);
               continue;
            }
            String name = sel.getString("name");

            //baseData
            DynamicObject basemem = BusinessDataServiceHelper.newDynamicObject("bcm_scenemember");
            basemem.set("model", modelId);
            basemem.set("dimension",dimensionId);
            basemem.set("number",number);
            basemem.set("name",name);
            DimensionServiceHelper.initDimensionDyObjectWithOrg(basemem);
            // The base member is saved before the tree member, which later references it through
            // the member field.
            noSavedMems.add(basemem);

            //treeMember
            DynamicObject treeMem = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
            DimensionServiceHelper.initDimensionDyObjectWithOrg(treeMem);
            treeMem.set("model", modelId);
            treeMem.set("dimension",dimensionId);
            treeMem.set("number",number);
            treeMem.set("name",name);
            treeMem.set("isleaf", true);
            // Each new tree member is a leaf at level 2 whose long number is the scenario
            // dimension number, '!', then the member number.
            treeMem.set("level", "2");
            treeMem.set("storagetype", StorageTypeEnum.STORAGE.index);
            treeMem.set("aggoprt", AggOprtEnum.SKIP.sign);
            treeMem.set("issysmember", 2);
            treeMem.set("longnumber", PresetConstant.SCENE_DIM + '!' + number);
            treeMem.set("parent", parentTreeid);
            treeMem.set("dseq", seq++);
            treeMem.set("datatype", DataTypeEnum.DEFAULT.index);
            treeMem.set("dchangetype","0");

            // 查询方案并设置到情景成员，仅CM应用需要
            if(ApplicationTypeEnum.CM.getAppnum().equals(getBizAppId())){
                initSCConfig(treeMem);
            }
            noSavedMemTrees.add(treeMem);

            //业务规则目录
            DynamicObject dy = BizRuleCatalogServiceHelper.getNewBizRuleSCatalog(treeMem.getString("number"),treeMem.getString("name"), treeMem.getLong("model"),treeMem.getLong("id"));
            bizrules.add(dy);


            //日志
            opDescriotions.add(number + "  " + name);
            // The modify log takes the model id from getModelId(), not the local modelId; the
            // operator and IP come from the current request context.
            DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(getModelId(), Long.parseLong(dimensionId), null,
                    number, name, DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(),
                    null, null, RequestContext.get().getCurrUserId(), 1,
                    RequestContext.get().getLoginIP());
            logs.add(modifyLog);
        }
    }

    /**
     * 为情景成员添加方案
     * 注意若无方案，则跳过
     */
    private void initSCConfig(DynamicObject treeMem) {
        long modelId = treeMem.getLong("model");
        QFilter qf = new QFilter("model","=",modelId);
        QFilter qfCsl1 = new QFilter("number", "!=", "DefaultRateScheme");
        QFilter qfCsl2 = new QFilter("nodetype", "=", "1");
        // Ids of the model's consolidation schemes, excluding DefaultRateScheme and keeping
        // nodetype 1; with none found the tree member keeps its scenecslscheme unchanged.
        DynamicObjectCollection csls = QueryServiceHelper.query("bcm_cslscheme", "id", new QFilter[]{qf, qfCsl1, qfCsl2});
        if(CollectionUtils.isEmpty(csls)){
            return;
        }
        DynamicObjectCollection scDys = new DynamicObjectCollection();
        DynamicObjectType dynamicObjectType = treeMem.getDynamicObjectCollection("scenecslscheme").getDynamicObjectType();
        // Each scheme id becomes a new row of the scenecslscheme collection type under
        // fbasedataid, and the whole collection is then replaced.
        csls.forEach(ele->{
            DynamicObject dy = new DynamicObject(dynamicObjectType);
            dy.set("fbasedataid", ele.getLong("id"));
            scDys.add(dy);
        });
        treeMem.set("scenecslscheme",scDys);
    }

    /**
     * 保存数据
     */
    private void saveDatas(List<DynamicObject> noSavedMems, List<DynamicObject> noSavedMemTrees,
                           List<DynamicObject> bizrules, List<String> opDescriotions, List<DynamicObject> logs) {
        // With nothing new to save there is no transaction, no modify log and no operation log.
        if (noSavedMems.size() == 0) {
            return;
        }
        Long modelId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        // The model row supplies the number used for OLAP member creation and the two flags read
        // by saveSPConfig.
        DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "id, number, isdetailtoqrt, isdetailtohalfyear",
                new QFBuilder("id","=",modelId).toArray());
        // The database saves below run in one transaction; any exception marks it for rollback and
        // is rethrown as a KDBizException carrying the original message.
        try (TXHandle tx = TX.required("ScenarioImportPlugin_save")) {
            try {
                DynamicObject[] save = SaveServiceHelper.save(noSavedMems.toArray(new DynamicObject[0]));
                for (DynamicObject noSavedMemTree : noSavedMemTrees) {
                    // Each tree member is given the saved base member with the same number; with
                    // no match the member field is left unset.
                    List<DynamicObject> member = Arrays.stream(save).filter(x -> noSavedMemTree.getString("number").equals(x.getString("number"))).collect(Collectors.toList());
                    if(member != null && member.size() > 0 ){
                        noSavedMemTree.set("member",member.get(0));
                    }
                }
                DynamicObject[] treeSave = SaveServiceHelper.save(noSavedMemTrees.toArray(new DynamicObject[0]));
                for (DynamicObject bizrule : bizrules) {
                    // Each catalog is linked to the saved tree member with the same number, so it
                    // points at a persisted row.
                    List<DynamicObject> member = Arrays.stream(treeSave).filter(x -> bizrule.getString("number").equals(x.getString("number"))).collect(Collectors.toList());
                    if(member != null && member.size() > 0){
                        bizrule.set("scene",member.get(0));
                    }
                }
                SaveServiceHelper.save(bizrules.toArray(new DynamicObject[0]));

                //保存季度、半年情景的期间配置
                Set<String> numbers = noSavedMems.stream().filter(x -> ScenarioMemberEnum.QRPT.number.equals(x.getString("number")) || ScenarioMemberEnum.SRPT.number.equals(x.getString("number"))).map(y -> y.getString("number")).collect(Collectors.toSet());
                saveSPConfig(modelObj,numbers);

                // 在多维库中创建维度成员
                Set<String> allNums = noSavedMems.stream().map(x-> x.getString("number")).collect(Collectors.toSet());
                // Every newly saved number is created as a scenario member in the multidimensional
                // store of the model's number.
                OlapServiceHelper.batchCreateDimensionMembers(modelObj.getString("number"), DimTypesEnum.SCENARIO.getNumber(),allNums.toArray(new String[0]));


            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()), new Object[]{e.getMessage()});
            }
        }
        // Modify logs are written after the transaction; a failure here is only logged and does
        // not undo the import.
        if (logs.size() > 0) {
            try {
                SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
            } catch (Exception e) {
                log.error("system_import:" + e.getMessage());
            }
        }
        //操作日志
        if (opDescriotions.size() > 0) {
            OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("系统引入成功", "ScenarioImportPlugin_3", "fi-bcm-formplugin"),
                    ResManager.loadKDString("系统引入成功", "ScenarioImportPlugin_3", "fi-bcm-formplugin"),
                    modelObj.getLong("id"));
        }
    }

    /**
     *  添加季度和半年情景的期间配置
     */
    private void saveSPConfig(DynamicObject modelObj,Set<String> numbers) {
        if(numbers == null || numbers.size() == 0){
            return;
        }
        DynamicObjectCollection qRptColls = new DynamicObjectCollection();
        DynamicObjectCollection sRptColls = new DynamicObjectCollection();

        long modelId = modelObj.getLong("id");
        QFilter qfPeriod = null;
        // Quarter periods matching Q_Q% are used only when QRPT is imported and the model's
        // isdetailtoqrt flag is set; half-year periods matching HF_HF% need SRPT and
        // isdetailtohalfyear; when both apply the two filters are joined with OR.
        if(numbers.contains(ScenarioMemberEnum.QRPT.number) && modelObj.getBoolean("isdetailtoqrt")){
            qfPeriod = new QFilter("model", "=", modelId);
            qfPeriod.and("number","like","Q_Q%");
        }
        if(numbers.contains(ScenarioMemberEnum.SRPT.number) && modelObj.getBoolean("isdetailtohalfyear")){
            QFilter srpt = new QFilter("model", "=", modelId).and("number", "like", "HF_HF%");
            qfPeriod = qfPeriod != null ? qfPeriod.or(srpt) : srpt;
        }

        // Reloads the tree members saved earlier in the same transaction so their sceneperiod
        // collections can be filled.
        DynamicObject[] scenarios = BusinessDataServiceHelper.load("bcm_scenemembertree",
                String.format("id,number,%s","sceneperiod"),
                new QFBuilder("model","=",modelId).add("number","in", numbers).toArray());

        DynamicObjectType type = scenarios[0].getDynamicObjectCollection("sceneperiod").getDynamicObjectType();

        DynamicObjectCollection periods = null;
        if(qfPeriod != null){
            periods = QueryServiceHelper.query("bcm_periodmembertree", "id, number", qfPeriod.toArray(),"number");
        }
        // When neither flag applies, or no period matches, no scenario gets period settings.
        if(periods == null || periods.size() == 0){
            return;
        }
        periods.forEach(p->{
            DynamicObject dy = new DynamicObject(type);
            dy.set("fbasedataid",p.getLong("id"));
            // Periods are split by whether their number contains Q_Q; all others go to the
            // half-year list.
            if(p.getString("number").contains("Q_Q")){
                qRptColls.add(dy);
            }else{
                sRptColls.add(dy);
            }
        });

        // QRPT gets the quarter list and every other loaded scenario, here SRPT, gets the
        // half-year list.
        for(DynamicObject scenario : scenarios){
            if(ScenarioMemberEnum.QRPT.number.equals(scenario.getString("number"))){
                scenario.set("sceneperiod",qRptColls);
            }else{
                scenario.set("sceneperiod",sRptColls);
            }
        }
        SaveServiceHelper.save(scenarios);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String actionId = evt.getCallBackId();
        // Runs only for the confirm dialog opened in click and only on a Yes result; it repeats
        // the import sequence without the report-scenario check.
        if ("btn_ok_comfirm".equals(actionId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            EntryGrid entry = this.getControl(entryentity);
            int[] sels = entry.getSelectRows();
            int length = sels.length;
            List<String> opDescriotions = new ArrayList<>(length);
            List<DynamicObject> noSavedMems = new ArrayList<>(length);
            List<DynamicObject> noSavedMemTrees = new ArrayList<>(length);
            List<DynamicObject> bizrules =new ArrayList<>(length);
            List<DynamicObject> logs = new ArrayList<>(length);
            List<DynamicObject> existMems = new ArrayList<>(length);

            fillValueOfDys(opDescriotions, noSavedMems, noSavedMemTrees, bizrules, logs, existMems);
            saveDatas(noSavedMems, noSavedMemTrees, bizrules, opDescriotions, logs);
            tipExistMems(existMems);
        }

    }


}
