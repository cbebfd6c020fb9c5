/*
 * Backs the dialog that creates or edits a dimension together with its entry rows of custom
 * extension attributes; whether it is adding or editing comes from the show parameter's status.
 * The create-data and bind events seed defaults, build the storage type choices and switch fields
 * on or off, and propertyChanged keeps those choices in step with the dynamic-computing and hide
 * checkboxes. The confirm button works in two passes: beforeClick fills in or checks fields and
 * may cancel, and click acts only if afterDoOperation stored a save success flag in the page
 * cache. When the dialog closes it reads the same cache, and the save_btn key decides whether
 * deleted rows trigger a confirmation.
 */
package kd.fi.bcm.formplugin.selfdefine;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.bcmdimmap.BcmISDimMapUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.UpgradeUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 创建维度扩展属性
 *
 */
public class CreateDynDimensionPlugin extends AbstractBaseBasicPlugIn implements ClickListener {
    /**
     * Resource project name used for the ResManager.loadKDString text lookups.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";
    private static final String STATUS = "status";
    private static final String SUCCESS = "success";
    private static final String BAR_CONFIRM = "bar_confirm";
    private static final String STORAGE_TYPE = "storagetype";
    private static final String ISEXCDYCOMPUTE = "isexcdycompute";
    private static final String ISHIDE = "ishide";
    private static final String ISUSEDDATAPERM = "isuseddataperm";
    private static final String HIDEDEFAULTS = "hidedefaults";
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();

        // Item clicks from both toolbars reach itemClick, which handles the entry row buttons;
        // asstacttype is hidden from the start in every status.
        addItemClickListeners("toolbarap", "advcontoolbarap");
        this.getView().setVisible(false, new String[]{"asstacttype"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the confirm and cancel buttons go to beforeClick and click, but only bar_confirm is
        // acted on there. The hidedefaults F7 listener is added only if that control exists on the
        // form.
        this.addClickListeners(new String[]{BAR_CONFIRM, "bar_cancel"});
        BasedataEdit hideDefaults = (BasedataEdit) getControl(HIDEDEFAULTS);
        if (hideDefaults != null) {
            hideDefaults.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id arrives as a String custom parameter; it fills the model field and dseq
        // here and is parsed to a long for the dynamic-computing check below.
        String mid = (String) this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getModel().setValue("model", mid);
            // A new dimension is placed after the highest existing sequence in the model, e.g. a
            // maximum dseq of 12 gives 13; its status starts as C.
            this.getModel().setValue("dseq", QueryDimensionServiceHelper.getMaxDseq(mid) + 1);
            this.getModel().setValue(STATUS, "C");
        }

        // Runs in every status: when the model does not use dynamic computing the isexcdycompute
        // checkbox is hidden, though afterBindData sets its visibility again for forms that are
        // not new.
        if (!ModelServiceHelper.isDynamicComputing(Long.parseLong(mid))) {
            this.getView().setVisible(false, new String[]{ISEXCDYCOMPUTE});
        }

    }

    /**
     * True only for the period dimension when UpgradeUtil reports period info for the model, and
     * afterBindData then hides isexcdycompute; any other dimension yields false without querying.
     */
    private boolean isPeriodDimDynamicComputingOtherOpen(boolean isPeriodDim, String mid) {
        if (isPeriodDim) {
            return UpgradeUtil.existPeriodInfoForModel(LongUtil.toLong(mid));
        }
        return false;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The storage type combo is rebuilt on every bind from the three fixed items, with DYNAMIC
        // added only when the record already has isexcdycompute set.
        ComboEdit edit = (ComboEdit) this.getControl(STORAGE_TYPE);
        List<ComboItem> items = new ArrayList<>(10);
        this.getStorageTypeItems(items);
        if (this.getModel().getDataEntity().getBoolean(ISEXCDYCOMPUTE)) {
            items.add(new ComboItem(new LocaleString(StorageTypeEnum.DYNAMIC.getName()), StorageTypeEnum.DYNAMIC.getOIndex()));
        }

        edit.setComboItems(items);
        String memberModel = String.valueOf(this.getModel().getValue("membermodel"));
        boolean isHide = this.getModel().getDataEntity().getBoolean(ISHIDE);
        // A new dimension defaults to dynamic computing with DYNAMIC storage, and clearing the
        // changed flag keeps these defaults from counting as user edits; both hide fields stay
        // hidden while adding.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getModel().setValue(ISEXCDYCOMPUTE, true);
            this.getModel().setValue(STORAGE_TYPE, StorageTypeEnum.DYNAMIC.getOIndex());
            this.getModel().setDataChanged(false);
            this.getView().setVisible(false, new String[]{ISHIDE});
            this.getView().setVisible(false, new String[]{HIDEDEFAULTS});
        } else {
            // Only dimensions on the user-defined member tree model show the hide fields; any
            // other member model hides both.
            if (!"bcm_userdefinedmembertree".equals(memberModel)) {
                this.getView().setVisible(false, new String[]{ISHIDE});
                this.getView().setVisible(false, new String[]{HIDEDEFAULTS});
            }

            // The data permission switch stays editable only when the current model id is in the
            // user's limited model set; an empty or null set disables it.
            Set<Long> adminIds = MemberPermHelper.getLimitedModelListByUser();
            if (CollectionUtils.isEmpty(adminIds) || !adminIds.contains(this.getModelId())) {
                this.getView().setEnable(false, new String[]{ISUSEDDATAPERM});
            }
        }

        // hidedefaults is editable only while ishide is set; propertyChanged keeps this in step
        // afterwards.
        if (!isHide) {
            this.getView().setEnable(false, new String[]{HIDEDEFAULTS});
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String number = this.getModel().getValue("number").toString();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (!OperationStatus.ADDNEW.equals(status)) {
            // An existing dimension keeps its number and short number fixed.
            this.getView().setEnable(false, new String[]{NUMBER, "shortnumber"});
            // canDy is false only when isCM() holds and this is the entity dimension.
            // isexcdycompute is shown only if model parameter CM006 is on, canDy holds and the
            // period check is false; e.g. the period dimension of a model that has period info
            // stays hidden even with CM006 on.
            boolean canDy = !isCM() || !DimTypesEnum.ENTITY.getNumber().equals(number);
            boolean isPeriodDim = DimTypesEnum.PERIOD.getNumber().equals(number);
            this.getView().setVisible(ConfigServiceHelper.getBoolParam(this.getModelId(), "CM006") && canDy && !this.isPeriodDimDynamicComputingOtherOpen(isPeriodDim, String.valueOf(this.getModelId())), new String[]{ISEXCDYCOMPUTE});
        }

        // The advconap area is kept only for the entity dimension.
        if (!DimTypesEnum.ENTITY.getNumber().equals(number)) {
            this.getView().setVisible(false, new String[]{"advconap"});
        }
        this.setStatusOfEntryNumber();
    }


    /**
     * Disables the entrynumber cell of each row present at bind time; rows added later through
     * addrow are not disabled here, so only newly added attributes keep an editable code.
     */
    private void setStatusOfEntryNumber() {
        int rowCount = this.getModel().getEntryEntity("entryentity").getRowCount();

        for (int i = 0; i < rowCount; ++i) {
            this.getView().setEnable(false, i, new String[]{"entrynumber"});
        }

    }

    @Override
    public void afterLoadData(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Toggling dynamic computing rebuilds the storage choices. Turning it on adds DYNAMIC and
        // selects it; turning it off leaves DYNAMIC out of the list and, if DYNAMIC was selected,
        // switches the value to STORAGE.
        if (propName.equals(ISEXCDYCOMPUTE)) {
            ComboEdit edit = (ComboEdit) this.getControl(STORAGE_TYPE);
            List<ComboItem> items = new ArrayList<>();
            this.getStorageTypeItems(items);

            Object storagetype;
            if (this.getModel().getDataEntity().getBoolean(ISEXCDYCOMPUTE)) {
                items.add(new ComboItem(new LocaleString(StorageTypeEnum.DYNAMIC.getName()), StorageTypeEnum.DYNAMIC.getOIndex()));
                this.getModel().setValue(STORAGE_TYPE, StorageTypeEnum.DYNAMIC.getOIndex());
            } else {
                storagetype = this.getModel().getValue(STORAGE_TYPE);
                if (storagetype != null && storagetype.toString().equals(StorageTypeEnum.DYNAMIC.getOIndex())) {
                    this.getModel().setValue(STORAGE_TYPE, StorageTypeEnum.STORAGE.getOIndex());
                }
            }

            edit.setComboItems(items);
        } else if (propName.equals(ISHIDE)) {
            if (this.getModel().getDataEntity().getBoolean(ISHIDE)) {
                //控制hidedefaults字段是否可编辑 可编辑
                this.getView().setEnable(true, new String[]{HIDEDEFAULTS});
            } else {
                //控制hidedefaults字段是否可编辑 不可编辑
                this.getView().setEnable(false, new String[]{HIDEDEFAULTS});
                // Turning hide off also clears the default member; beforeClick checks for that
                // member only while hide is on.
                this.getModel().setValue(HIDEDEFAULTS, "");
            }
        }

    }

    /**
     * Appends the three fixed storage choices, with values 1, 2 and 4, to the given list. Callers
     * pass a fresh list and add DYNAMIC themselves when dynamic computing is on.
     */
    private void getStorageTypeItems(List<ComboItem> items) {
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("标签", "CreateDynDimensionPlugin_0", FI_BCM_FORMPLUGIN)), "1"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("存储", "CreateDynDimensionPlugin_1", FI_BCM_FORMPLUGIN)), "2"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不共享", "CreateDynDimensionPlugin_2", FI_BCM_FORMPLUGIN)), "4"));
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        String key = ((Control) evt.getSource()).getKey();
        if (BAR_CONFIRM.equals(key)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            Object hideDefaults = this.getModel().getValue(HIDEDEFAULTS);
            boolean isHide = this.getModel().getDataEntity().getBoolean(ISHIDE);
            String number = this.getModel().getDataEntity().getString(NUMBER);
            String membermodel = String.valueOf(this.getModel().getValue("membermodel"));
            if (OperationStatus.ADDNEW.equals(status)) {
                // Every dimension added through this form is given the user-defined member tree
                // model, its structure table and form, and a mapped field obtained from
                // DimensionUtil.getMappedSeq for the model.
                this.getModel().setValue("membermodel", "bcm_userdefinedmembertree");
                this.getModel().setValue("membertable", "t_bcm_structofdefined");
                this.getModel().setValue("memberform", "bcm_userdefinedmembertree");
                String fieldmapped = DimensionUtil.getMappedSeq(this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID").toString());
                this.getModel().setValue("fieldmapped", fieldmapped);
            } else if ("bcm_userdefinedmembertree".equals(membermodel)) {
                // For user-defined dimensions, turning hide on needs a default member: without one
                // a tip is shown and the click is cancelled. Otherwise the hide flag is written
                // through QueryDimensionServiceHelper.updateHide right here, before click checks
                // the save flag.
                if (isHide) {
                    if (hideDefaults == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("当设置维度为隐藏时，需要设置隐藏维度的默认值成员。", "CreateDynDimensionPlugin_6", FI_BCM_FORMPLUGIN), 3000);
                        evt.setCancel(true);
                    } else {
                        QueryDimensionServiceHelper.updateHide(this.getModelId(), number, isHide);
                    }

                } else {
                    QueryDimensionServiceHelper.updateHide(this.getModelId(), number, isHide);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        long currUserId = RequestContext.get().getCurrUserId();
        switch (key) {
            case "addrow":
                // Allows at most 50 attribute rows: with 50 already present the tip is shown and
                // no row is added. Each new row is stamped with the current user as creator and
                // modifier and with one shared timestamp.
                int rowCount = this.getModel().getEntryEntity(ENTRY_ENTITY).getRowCount();
                if (rowCount >= 50) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度自定义基础资料不能超过50个", "CreateDynDimensionPlugin_7", FI_BCM_FORMPLUGIN));
                } else {
                    DynamicObject bizRow = this.getModel().getEntryEntity(ENTRY_ENTITY).addNew();
                    Date now = TimeServiceHelper.now();
                    bizRow.set("cuscreator", currUserId);
                    bizRow.set("cusmodifier", currUserId);
                    bizRow.set("cuscreatetime", now);
                    bizRow.set("cusmodifytime", now);
                    this.getModel().createNewEntryRow(ENTRY_ENTITY, bizRow);
                }
                break;
            case "delrow":
                int[] selectRows = ((EntryGrid) this.getControl(ENTRY_ENTITY)).getSelectRows();
                // With nothing selected there is nothing to check or delete.
                if (selectRows.length == 0) {
                    return;
                }
                //检查扩展属性是否已被成员引用，被引用则不能删除
                String msg = checkIsHaveDataOfCusPro(selectRows);
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                } else {
                    // Deletion clears the changed flag, so the form no longer reports these rows
                    // as unsaved; for entity member trees, beforeClosed catches the loss by
                    // comparing row counts with the stored dimension.
                    this.getModel().deleteEntryRows(ENTRY_ENTITY, selectRows);
                    this.getModel().setDataChanged(false);
                }
                break;
            case "moveup":
                break;
            case "movedown":
                break;
            default:
        }
    }

    /**
     * Returns an error listing the members that still hold a non-empty value for any selected
     * attribute, or an empty string when none do. It gathers the ids of the selected rows and
     * queries bcm_dimcustompro_value for this model and dimension. It then drops blank values and
     * maps the remaining member ids to numbers through the cached member tree of the dimension's
     * member model. E.g. if member 7 (number M1) holds a value for one selected attribute, the
     * message names M1, while rows with only blank values allow deletion.
     */
    private String checkIsHaveDataOfCusPro(int[] selectRows) {
        long modelId = Long.parseLong(this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID").toString());
        long dimensionId = Long.parseLong(this.getModel().getValue("id").toString());
        List<Long> cusIds = new ArrayList<>(10);
        for (int selectRow : selectRows) {
            cusIds.add(getModel().getEntryRowEntity(ENTRY_ENTITY, selectRow).getLong("id"));
        }
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("dimension", "=", dimensionId);
        qf.and("custompro", "in", cusIds);
        DynamicObjectCollection memRefers = QueryServiceHelper.query("bcm_dimcustompro_value", "member, value", qf.toArray());

        List<DynamicObject> memRefersFilter = memRefers.stream().filter(x -> StringUtils.isNotEmpty(x.getString("value"))).collect(Collectors.toList());
        if (memRefersFilter.size() > 0) {
            Set<Long> memIds = memRefersFilter.stream().map(x -> x.getLong("member")).collect(Collectors.toSet());
            Map<Long, IDNumberTreeNode> allMemDys = MemberReader.getAllNodeFromCache(MemberReader.getDimensionDynById(dimensionId).getString("membermodel"), modelId);
            Set<String> members = allMemDys.values().stream().filter(x -> memIds.contains(x.getId())).map(y -> y.getNumber()).collect(Collectors.toSet());
            // Member numbers are joined with commas into the localized message; because they come
            // from a set, each number appears once and in no fixed order.
            return String.format(ResManager.loadKDString("自定义扩展属性已经被【%s】成员引用，不能删除", "CreateDynDimensionPlugin_8", FI_BCM_FORMPLUGIN), String.join(",", members));
        }
        return "";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // Records the save outcome in the page cache for click and beforeClosed. The success flag
        // is stored only when the save succeeded, but save_btn is set after any save, so
        // beforeClosed skips its row check once a save has been attempted.
        if ("save".equals(key)) {
            if (evt.getOperationResult().isSuccess()) {
                getPageCache().put(STATUS, SUCCESS);
            }
            getPageCache().put("save_btn", "save");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BAR_CONFIRM.equals(((Control) evt.getSource()).getKey())) {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            String shortnumber = String.valueOf(this.getModel().getValue("shortnumber"));
            long modelId = Long.parseLong(getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID").toString());
            String membermodel = String.valueOf(this.getModel().getValue("membermodel"));
            // A new dimension closes only after a successful save: a user-defined one first gets
            // its dimension mapping set, then the parent receives addNew. Without the success flag
            // the dialog stays open.
            if (OperationStatus.ADDNEW.equals(status)) {
                if (SUCCESS.equals(getPageCache().get(STATUS))) {
                    if ("bcm_userdefinedmembertree".equals(membermodel)) {
                        this.setUserDimMapTargDef(modelId, membermodel, shortnumber);
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CreateDynDimensionPlugin_4", FI_BCM_FORMPLUGIN));
                    this.getView().returnDataToParent("addNew");
                    getView().close();
                }
            } else if (OperationStatus.EDIT.equals(status) && SUCCESS.equals(getPageCache().get(STATUS))) {
                if ("bcm_userdefinedmembertree".equals(membermodel)) {
                    this.setUserDimMapTargDef(modelId, membermodel, shortnumber);
                }
                String logs = String.format(ResManager.loadKDString("%s 保存成功", "CreateDynDimensionPlugin_11", "fi-bcm-formplugin"), name);
                writeLog(OpItemEnum.SAVE.getName(), logs);
                getView().close();
            }
        }

    }

    /**
     * Looks up, within the given member entity, the member numbered short number plus None in this
     * model and dimension (e.g. short number AB looks for ABNone). It then passes the model, the
     * dimension and that member's id to BcmISDimMapUtil.setDimMapTargDef.
     */
    private void setUserDimMapTargDef(long modelId, String entityNum, String dimShortNum) {
        long dimensionId = Long.parseLong(this.getModel().getValue("id").toString());
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", dimShortNum + "None");
        qFilter.and("dimension", "=", dimensionId);
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(entityNum, "id", new QFilter[]{qFilter});
        BcmISDimMapUtil bcmISDimMapUtil = new BcmISDimMapUtil();
        bcmISDimMapUtil.setDimMapTargDef(modelId, dimensionId, dot.getLong("id"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if ((((BasedataEdit) beforeF7SelectEvent.getSource()).getKey()).equals(HIDEDEFAULTS)) {
            if (StringUtils.isNotEmpty("hidedefaults") && getControl(HIDEDEFAULTS) != null) {
                // Limits the hidedefaults picker to entries of this dimension in the current model
                // by adding that filter to the control's own filters; a null filter list starts
                // out empty.
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(HIDEDEFAULTS)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                }
                Object dimensionId = getModel().getDataEntity().getPkValue();
                QFilter qFilter = new QFilter("dimension", "=", dimensionId);
                qFilter.and("model", "=", getModelId());
                qFilterList.add(qFilter);
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        String confirmButton = getPageCache().get("save_btn");
        String membermodel = String.valueOf(this.getModel().getValue("membermodel"));
        // Applies only to the entity member tree and only when neither a save attempt nor a
        // confirmed cancel has set save_btn. If the form now has fewer attribute rows than the
        // stored dimension, the user is asked to confirm and the close is cancelled until they
        // answer.
        if ("bcm_entitymembertree".equals(membermodel) && StringUtils.isEmpty(confirmButton)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
            QFilter qf = new QFilter("id", "=", this.getModel().getValue("id"));
            DynamicObject dimDy = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,entryentity", qf.toArray());
            DynamicObjectCollection oldCus = dimDy.getDynamicObjectCollection(ENTRY_ENTITY);
            if (oldCus != null && oldCus.size() > 0) {
                if (entryEntity.size() < oldCus.size()) {
                    this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "CreateDynDimensionPlugin_9", FI_BCM_FORMPLUGIN), ResManager.loadKDString("自定义扩展属性行被删除", "CreateDynDimensionPlugin_10", FI_BCM_FORMPLUGIN), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("close_cacel", this));
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Any answer other than Yes leaves the dialog open.
        if (!MessageBoxResult.Yes.equals(evt.getResult())) {
            return;
        }
        if ("close_cacel".equals(callBackId)) {
            // Marking save_btn lets beforeClosed skip its row check, so this close is not stopped
            // again by the same prompt.
            this.getView().getPageCache().put("save_btn", "cancel");
            this.getView().close();
        }
    }
}
