/*
 * Edits the member mappings (bcm_membermapentity) of one model, whose id comes from the modelId
 * custom parameter. On a new form every stored mapping of that model is loaded into the entry
 * grid. The dimension F7 offers only the model's Period and Entity dimensions, and the member and
 * assistant-type cells open modal pickers whose results come back through closedCallBack. After a
 * successful donothing operation the grid is compared with the stored rows, which are updated,
 * inserted and deleted in one transaction. The page-cache keys save, ischange and close track
 * unsaved edits, so beforeClosed can ask before changes are lost.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 成员映射单据插件
 *
 */
public class MemberMappingPlugin extends AbstractBaseListPlugin {

    public static final String ENTRYENTITY = "entryentity";
    public static final String BCMMEMBER = "bcmmember";
    public static final String ASSTTYPE = "assttype";
    //辅助成员
    public static final String ASSTMEMBER = "asstmember";
    /**
     * Page-cache key and confirm callback id, set once the user agrees to close without saving.
     */
    private static final String CLOSE = "close";
    /**
     * Page-cache key set when a save starts; it stays after success and is removed on failure,
     * edit or row delete.
     */
    private static final String SAVE = "save";

    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit bcmdim = this.getControl("bcmdim");
        bcmdim.addBeforeF7SelectListener(this);
        // The bcmmember and assttype cells are registered as click controls, so clicking them
        // reaches click.
        addClickListeners("btn_ok", "btn_cancel", BCMMEMBER, ASSTTYPE);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        ListShowParameter parameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listParameter = parameter.getListFilterParameter();
        List<QFilter> qFilters = listParameter.getQFilters();
        long modelId = this.getCustomParamModelId();
        // Without a model the tip is shown and the F7 opens with no added filter.
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "MemberMappingPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        // For bcmdim the current row's assistant type narrows the list: empty allows Period and
        // Entity, the localized period text allows Period only, the localized organization text
        // allows Entity only, and any other text leaves the id list empty.
        if ("bcmdim".equals(beforeF7SelectEvent.getProperty().getName())) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            Object asstType = this.getModel().getValue(ASSTTYPE, currentRowIndex);
            Long periodId = MemberReader.getDimensionIdByNum(modelId, "Period");
            Long entityId = MemberReader.getDimensionIdByNum(modelId, "Entity");
            List<Long> dimIds =new ArrayList<>();
            if(asstType == null || !StringUtils.isNotEmpty(asstType.toString())){
                dimIds.add(periodId);
                dimIds.add(entityId);
            }else{
                if(ResManager.loadKDString("期间", "AccountDimPlugin_1", "fi-bcm-formplugin", new Object[0]).equals(asstType.toString())){
                    dimIds.add(periodId);
                }else if(ResManager.loadKDString("组织", "AccountDimPlugin_2", "fi-bcm-formplugin", new Object[0]).equals(asstType.toString())){
                    dimIds.add(entityId);
                }
            }
            qFilters.add(new QFilter("id", QCP.in, dimIds));
        }
    }

    /**
     * 0 stands for "no model passed"; only beforeF7Select checks for it.
     */
    private Long getCustomParamModelId() {
        Object modelId = this.getView().getFormShowParameter().getCustomParams().get("modelId");
        if (modelId == null) {
            return 0L;
        }
        return LongUtil.toLong(modelId);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildEntrby();
    }

    /**
     * 初始化列表
     */
    private void buildEntrby() {
        IDataModel model = getModel();
        // Loads every stored mapping of the model; each becomes one row in load order and keeps
        // its id, so a later save can tell updates from inserts.
        DynamicObject[] memberDims =
            BusinessDataServiceHelper.load("bcm_membermapentity",
                "id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model",
                new QFilter[] {new QFilter("model", QCP.equals, getCustomParamModelId())});
        if (memberDims.length == 0) {
            return;
        }
        int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, memberDims.length);
        for (int i = 0; i < memberDims.length; i++) {
            int rowNum = rows[i];
            DynamicObject dimMapping = memberDims[i];
            model.setValue("id", dimMapping.get("id"), rowNum);
            // Only the dimension id is written; the model resolves it to the dimension object used
            // in click and in the save.
            model.setValue("bcmdim", dimMapping.getLong("bcmdim.id"), rowNum);
            model.setValue(BCMMEMBER, dimMapping.getString(BCMMEMBER), rowNum);
            model.setValue(ASSTTYPE, dimMapping.getString(ASSTTYPE), rowNum);
            model.setValue(ASSTMEMBER, dimMapping.getString(ASSTMEMBER), rowNum);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        Object bcmdim = this.getModel().getValue("bcmdim", currentRowIndex);
        FormShowParameter formShowParameter = new FormShowParameter();
        switch (key) {
            // The member picker needs a dimension on the row. It gets the dimension's membermodel,
            // id and dseq, and the model id under both modelId and KEY_MODEL_ID. Its result
            // returns with action id bcmmember.
            case BCMMEMBER:
                if (bcmdim == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前行的维度不能为空。", "MemberMappingPlugin_4",
                        "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                formShowParameter.setFormId("bcm_singlemember");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, BCMMEMBER));
                DynamicObject dim = (DynamicObject)this.getModel().getValue("bcmdim", currentRowIndex);
                formShowParameter.setCustomParam("entity", dim.getString("membermodel"));
                formShowParameter.setCustomParam("modelId", getCustomParamModelId());
                formShowParameter.setCustomParam("KEY_MODEL_ID", getCustomParamModelId());
                formShowParameter.setCustomParam("dimId", dim.getLong("id"));
                formShowParameter.setCustomParam("f7Value", dim.getInt("dseq"));
                this.getView().showForm(formShowParameter);
                break;
            // The assistant-type picker opens even with no dimension; the dimension number is
            // passed only when one is set.
            case ASSTTYPE:
                formShowParameter.setFormId("bcm_accountdim");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, ASSTTYPE));
                if (bcmdim != null) {
                    formShowParameter.setCustomParam("dim", ((DynamicObject)bcmdim).getString("number"));
                }
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    private String getOperationMemMapping() {
        return ResManager.loadKDString("公式取数-成员映射", "DimensionMappingPlugin_12", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 操作成员映射
     */
    private void operaMemberMapping() {
        DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRYENTITY);
        List<DynamicObject> mappingDatas = new ArrayList<>(16);
        List<DynamicObject> updateMappings = new ArrayList<>(16);
        List<DynamicObject> addMappings = new ArrayList<>(16);
        Long modelId = getCustomParamModelId();
        DynamicObject[] oldMapping =
            BusinessDataServiceHelper.load("bcm_membermapentity",
                "id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model, model,formula, creator, modifier",
            new QFilter[] {new QFilter("model", QCP.equals, modelId)});
        // Stored mappings keyed by id; whatever is left after the loop is no longer in the grid
        // and gets deleted.
        Map<Long, DynamicObject> oldMemberMap =
            Arrays.stream(oldMapping).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        for (DynamicObject data : datas) {
            // Every row needs a dimension, since its id is read without a null check.
            DynamicObject bcmDim = (DynamicObject)data.get("bcmdim");
            long id = data.getLong("id");
            // A nonzero id marks a row loaded from storage, whose stored object is taken out of
            // oldMemberMap and changed in place. For stored ids 1, 2, 3 and grid rows with ids 1,
            // 3 and 0, rows 1 and 3 are updated, one mapping is added and 2 is deleted.
            if (id != 0) {
                DynamicObject mapping = oldMemberMap.remove(id);
                updateMapping(mapping, bcmDim.getLong("id"), data.getString(BCMMEMBER), data.getString(ASSTTYPE),
                    data.getString(ASSTMEMBER), " ");
                updateMappings.add(mapping);
            } else {
                addMappings
                    .add(genMapping(bcmDim.getLong("id"), data.getString(BCMMEMBER), data.getString(ASSTTYPE),
                        data.getString(ASSTMEMBER), " "));
            }
        }
        // Update, insert and delete run in one transaction; on failure it rolls back, the error is
        // logged and shown, and the save stops there.
        try (TXHandle tx = TX.required()) {
            try {
                if (updateMappings.size() > 0) {
                    SaveServiceHelper.update(updateMappings.toArray(new DynamicObject[mappingDatas.size()]));
                }
                if (addMappings.size() > 0) {
                    SaveServiceHelper.save(addMappings.toArray(new DynamicObject[mappingDatas.size()]));
                }
                if (oldMemberMap.size() > 0) {
                    // Removes, by id, each stored mapping whose row was deleted from the grid.
                    DeleteServiceHelper.delete("bcm_membermapentity",
                        new QFilter("id", QCP.in, oldMemberMap.keySet()).toArray());
                }
            } catch (Exception e1) {
                tx.markRollback();
                log.error(ThrowableHelper.toString(e1));
                // Dropping SAVE makes beforeClosed warn again, since the edits were not stored.
                this.getView().getPageCache().remove(SAVE);
                this.getView().showErrorNotification(
                    ResManager.loadKDString("保存失败。", "MemberMappingPlugin_5", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // The success log and tip follow only when the transaction was not rolled back.
        ThreadCache.put("getModelId", modelId);
        writeLog(getOperationMemMapping(), ResManager.loadKDString("成员映射保存成功", "DimensionMappingPlugin_17",
            "fi-bcm-formplugin", new Object[0]));
        this.getView().showSuccessNotification(
            ResManager.loadKDString("保存成功。", "MemberMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Overwrites every mapped field on a stored mapping, including the model and the fixed formula
     * text acct,acctcf,acctage.
     */
    private DynamicObject updateMapping(DynamicObject dy, long bcmdim, String bcmMember, String assttype,
        String asstmember, String formula) {
        dy.set("bcmdim", bcmdim);
        dy.set("model", getCustomParamModelId());
        dy.set(BCMMEMBER, bcmMember);
        dy.set(ASSTTYPE, assttype);
        dy.set(ASSTMEMBER, asstmember);
        dy.set("formula", "acct,acctcf,acctage");
        // Each save sets the modifier to the current user; an existing creator is kept.
        if (dy.get("creator") == null) {
            dy.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
        }
        dy.set("modifier", LongUtil.toLong(RequestContext.get().getUserId()));
        return dy;
    }

    /**
     * Builds a new, unsaved mapping with the same fields as updateMapping and the current user as
     * both creator and modifier.
     */
    private DynamicObject genMapping(long bcmdim, String bcmMember, String assttype, String asstmember, String formula) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_membermapentity");
        dy.set("bcmdim", bcmdim);
        dy.set("model", getCustomParamModelId());
        dy.set(BCMMEMBER, bcmMember);
        dy.set(ASSTTYPE, assttype);
        dy.set(ASSTMEMBER, asstmember);
        dy.set("formula", "acct,acctcf,acctage");
        dy.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
        dy.set("modifier", LongUtil.toLong(RequestContext.get().getUserId()));
        return dy;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        if (returnData != null) {
            DynamicObject dynamicObject = (DynamicObject)returnData;
            if (BCMMEMBER.equals(actionId)) {
                this.getModel().setValue(BCMMEMBER, dynamicObject.get("number"), currentRowIndex);
            } else if (ASSTTYPE.equals(actionId)) {
                this.getModel().setValue(ASSTTYPE, dynamicObject.get("name"), currentRowIndex);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // The save runs as a donothing operation; SAVE is set before operaMemberMapping so that a
        // failed save can clear it again.
        if ("donothing".equals(key) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().getPageCache().put(SAVE, SAVE);
            operaMemberMapping();
        } else if ("deleteentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.getView().getPageCache().put("ischange", "true");
            this.getView().getPageCache().remove(SAVE);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change marks the form as changed and clears SAVE.
        this.getView().getPageCache().put("ischange", "true");
        this.getView().getPageCache().remove(SAVE);
        // A member chosen for the previous dimension is cleared when the dimension changes.
        if ("bcmdim".equals(e.getProperty().getName())) {
            e.getProperty();
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            this.getModel().setValue(BCMMEMBER, null, currentRowIndex);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing is held back only when there are changes, no save flag and no confirmed discard;
        // a form never edited closes without a prompt.
        if (this.getView().getPageCache().get(SAVE) == null && this.getView().getPageCache().get(CLOSE) == null
            && this.getView().getPageCache().get("ischange") != null) {
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
                "MemberMappingPlugin_2", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(CLOSE, this));
            // The close is cancelled here and done later in confirmCallBack if the user answers
            // Yes.
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CLOSE.equals(callBackId) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
            // Setting CLOSE before close lets the second pass through beforeClosed go ahead
            // without asking again.
            this.getView().getPageCache().put(CLOSE, CLOSE);
            this.getView().close();
        }
    }
}
