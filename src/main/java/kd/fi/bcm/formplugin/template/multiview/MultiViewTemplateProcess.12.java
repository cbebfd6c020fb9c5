package kd.fi.bcm.formplugin.template.multiview;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.fs.util.StringUtils;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);


    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        // Only the "bcm_" dimension pickers get a basedata control here; keys ending in "_id" are
        // skipped.
        if (!ctrlKey.startsWith("bcm_") || ctrlKey.endsWith("_id")) {
            return;
        }

        // Page dimensions and page properties take several members, so they get a multi-select
        // picker; every other key gets a single-select one.
        if (isMultiF7(ctrlKey)) {
            MulBasedataEdit bsEdit = new MulBasedataEdit();
            bsEdit.setKey(ctrlKey);
            bsEdit.setModel(getModel());
            bsEdit.setView(getView());
            bsEdit.setQFilter(getQFilterByModelID());
            bsEdit.setFieldKey(ctrlKey);
            bsEdit.setDisplayProp("name");
            e.setControl(bsEdit);
        } else {
            BasedataEdit bsEdit = new BasedataEdit();
            bsEdit.setKey(ctrlKey);
            bsEdit.setModel(getModel());
            bsEdit.setView(getView());
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(getQFilterByModelID());
            // The "4formula" picker added beside the scenario field is limited to the scenario
            // members already chosen in the view point and page entries.
            if (ctrlKey.endsWith("4formula")) {
                // 公式编辑中以查看点和页面的方式来过滤
                List<Object> ids = new ArrayList<>();
                getTemplateModel().getViewPointDimensionEntries().forEach(m -> {
                    if (DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())) {
                        ids.add(Long.valueOf(m.getMember().getId()));
                    }
                });
                getTemplateModel().getPageDimensionEntries().forEach(m -> {
                    if (DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())) {
                        m.getMembers().forEach(n -> ids.add(Long.valueOf(n.getId())));
                    }
                });
                QFilter qFilter = new QFilter("id", "in", ids);
                qFilters.add(qFilter);
            }
            bsEdit.setQFilters(qFilters);
            bsEdit.setFieldKey(ctrlKey);
            bsEdit.setDisplayProp("name");
            e.setControl(bsEdit);
        }
    }

    private boolean isMultiF7(String ctrlKey) {
        // The match is on the exact key, so the "4formula" key never counts as multi-select even
        // though its scenario is a page dimension.
        return getTemplateModel().getPageDimensionEntries().stream().
                anyMatch(p -> sugarKey(p.getDimension().getNumber()).equals(ctrlKey))
                ||
                getTemplateModel().getPagePropEntries().stream().
                        anyMatch(p -> sugarKey(p.getDimension().getNumber()).equals(ctrlKey));
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The original entity type is cloned so that fields added for this page do not change the
        // shared type. Its properties are cached in serialized form under "mainProp".
        MainEntityType copy = null;
        try {
            copy = (MainEntityType) e.getOriginalEntityType().clone();
            e.setNewEntityType(copy);
            getPageCache().put(
                    "mainProp",
                    ObjectSerialUtil.toByteSerialized(copy.getProperties()));
        } catch (CloneNotSupportedException ex) {
            // The unchecked exception is needed because this override cannot declare
            // CloneNotSupportedException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Locked entries get a single-select field and the rest a multi-select one. Every field is
     * locked in the new, edit and view states, so members are set by the page, not typed in.
     */
    private void addF7Items(ContainerAp<Container> pageviewpanel, List<? extends BaseEntry> entries, boolean locked) {
        for (BaseEntry e : entries) {
            // The intercompany field is left out when the model has no intercompany entity.
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !needDisplayIcF7()) {
                continue;
            }
            EntryFieldAp f7Field = new EntryFieldAp();
            if (locked) {
                BasedataField basedata = new BasedataField();
                basedata.setViewDetail(false);
                f7Field.setField((Field) basedata);
            } else {
                MulBasedataField basedata = new MulBasedataField();
                f7Field.setField((Field) basedata);
            }
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            f7Field.setKey(sugarKey(e.getDimension().getNumber()));
            f7Field.setFieldTextAlign("center");
            f7Field.setTextAlign("right");
            f7Field.setAlignSelf("center");
            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("1px");
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            f7Field.setLabelDirection("h");

            f7Field.setLock("new,edit,view");
            pageviewpanel.getItems().add(f7Field);
            // 为公式编辑增加场景f7
            if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                EntryFieldAp f7Field4Formula = new EntryFieldAp();
                f7Field4Formula.setName(new LocaleString(e.getDimension().getName()));
                f7Field4Formula.setKey(sugarKey(e.getDimension().getNumber()) + "4formula");
                getPageCache().put("scenariof7key", sugarKey(e.getDimension().getNumber()));
                f7Field4Formula.setFieldTextAlign("center");
                f7Field4Formula.setTextAlign("right");
                f7Field4Formula.setAlignSelf("center");
                f7Field4Formula.setStyle(style);
                f7Field4Formula.setLabelDirection("h");
                BasedataField field4Formula = new BasedataField();
                field4Formula.setViewDetail(false);
                f7Field4Formula.setField((Field) field4Formula);
                pageviewpanel.getItems().add(f7Field4Formula);
            }
        }
    }


    private boolean hasInitIcEnt = false;
    private boolean needDisplayIcF7 = true;

    /**
     * The intercompany check is run at most once for each plugin instance, and the result is
     * reused after that.
     */
    private boolean needDisplayIcF7() {
        if (!hasInitIcEnt) {
            needDisplayIcF7 = QueryDimensionServiceHelper.checkIcEnt(getModelId());
            hasInitIcEnt = true;
        }
        return needDisplayIcF7;
    }


    /**
     * The "pageId" stored by openFloat is needed to find the floating form. Without it, or without
     * a main view, nothing is sent.
     */
    private void sendMsg() {
        String pageId = getPageCache().get("pageId");
        if (pageId == null) {
            return;
        }
        String area = getSpreadSelector().getRect();
        IFormView mainPageView = getView().getMainView();
        if (mainPageView == null) {
            return;
        }
        IFormView childFormView = mainPageView.getView(pageId);
        IDataModel imodel = childFormView.getModel();
        // On the sequence setting form the area goes into the first row of "entryentity", and only
        // when that entry has rows. Other forms take it as a header field.
        if (imodel.getDataEntityType().getName().equals("bcm_template_seqsetting")) {
            DynamicObjectCollection entryentity = imodel.getEntryEntity("entryentity");
            if (!entryentity.isEmpty()) {
                imodel.setValue("area", area, 0);
            }
        } else {
            imodel.setValue("area", area);
        }
        // The changed child model is only shown to the user once the form action has been sent.
        getView().sendFormAction(childFormView);
    }


    private boolean isFromChangeArea = false;
    // 用于判断切换单元格范围事件, 用于呼起成员设置界面

    @Override
    public boolean communicateMsg() {
        String area = (String) this.getFormCustomParam("area");
        // An extend-area request opens its own settings page before any check of the area.
        if (getFormCustomParam("extenddatamodel") != null) {
            // 打开扩展区域行设置界面
            openFormPage("bcm_extarea_newrs", "callBack4ExtendMembSetting");
            getPageCache().put("areasetting", "true");
            return true;
        }
        if (!checkCell(area)) {
            return false;
        }
        // The flag is set before handleAreaSettingEvent runs so that the event can tell it came
        // from a change of area.
        isFromChangeArea = true;
        // 处理区域设置事件
        handleAreaSettingEvent();
        // 打开行设置界面
        openFormPage("bcm_template_ranksetting", "callBack4MembSetting");
        getPageCache().put("areasetting", "true");
        return true;
    }


    private boolean checkCell(String area) {
        String msg = "";
        if (kd.bos.util.StringUtils.isEmpty(area)) {
            msg = ResManager.loadKDString("区域不能为空。", "MultiViewTemplateProcess_59", "fi-bcm-formplugin", new Object[0]);
        } else if (area.indexOf(':') == -1) {
            msg = ResManager.loadKDString("请输入正确的单元格范围。", "MultiViewTemplateProcess_60", "fi-bcm-formplugin", new Object[0]);
        }
        if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            getPageCache().put("areasetting", "false");
            return false;
        }
        try {
            // Both ends are read as [column, row]. For "B2:D5", cc = 3 and rc = 4 whatever the
            // index base, because both ends use the same base.
            int[] rangeSxy = ExcelUtils.pos2XY(area.split(":")[0]);
            int[] rangeExy = ExcelUtils.pos2XY(area.split(":")[1]);
            int c = rangeSxy[0];
            int r = rangeSxy[1];
            int cc = rangeExy[0] - rangeSxy[0] + 1;
            int rc = rangeExy[1] - rangeSxy[1] + 1;
            // A zero width or height is treated as a malformed range.
            if (cc == 0 || rc == 0) {
                throw new NumberFormatException();
            }
            Map<String, Object> params = new HashMap<>();
            params.put(SpreadProperties.FieldInsertMethod.R.k(), r);
            params.put(SpreadProperties.FieldInsertMethod.C.k(), c);
            params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
            params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
            // 通知前端跳转到对应的单元格
            SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), "template_spread", params);

            // The selector takes its arguments as start row, start column, end row, end column.
            SpreadSelector selector = new SpreadSelector(rangeSxy[1], rangeSxy[0], rangeExy[1], rangeExy[0]);
            this.setSelector(selector);
            getPageCache().put("spread_selector", ObjectSerialUtil.toByteSerialized(selector));
            return true;
        } catch (IllegalArgumentException iae) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入正确的单元格范围。", "MultiViewTemplateProcess_60", "fi-bcm-formplugin", new Object[0]));
            getPageCache().put("areasetting", "false");
            return false;
        }
    }

    /**
     * These buttons are disabled while the floating area form is open. Circular templates show
     * circular setting in place of delete area and never get the extend buttons.
     */
    private String[] getVisibleCtrlKeys() {

        if (this.getTemplateModel().getIsCircularDefine()) {
            return new String[]{
                    "btn_dimsetting", "btn_areasetting", "btn_membsetting",
                    "btn_floatsetting", "btn_seqsetting", "btn_circularsetting",
                    "btn_save", "btn_close", "btn_component"};
        }

        List<String> list = Lists.newArrayList("btn_dimsetting", "btn_areasetting", "btn_membsetting",
                "btn_floatsetting", "btn_seqsetting", "btn_deletearea",
                "btn_save", "btn_close", "btn_component");

        if (isCM()) {
            list.add("btn_extendareasetting");
            list.add("btn_extdatasetting");
            list.add("btn_extdatacalsetting");
        }
        return list.toArray(new String[0]);
    }

    private void openFloat(String pageType) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_template_areasetting");
        formShowParameter.setCustomParam("type", pageType);
        formShowParameter.setCustomParam("area", getSpreadSelector().getRect());
        formShowParameter.setCustomParam(KEY_SPREAD_MODEL, getSpreadModelSerial());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(this, "areafloat");
        formShowParameter.setCloseCallBack(closeCallBack);
        // The page id is cached so that sendMsg can reach this floating form later.
        getPageCache().put("pageId", formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
        getView().setEnable(false, getVisibleCtrlKeys());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (getFormCustomParam("read") != null) {
            return;
        }
        // Because && binds tighter than ||, the prompt needs this page to hold the lock. It also
        // needs one of these: an unsaved spread change without the "close_window" flag, a formula
        // edit, or the "isModified" mark.
        if (getPageCache().get("pageCache_oldMutexKey") != null && (getSpreadModel().hasModified(false)
                        && !isTrueFlagInCache("close_window")
                        || getPageCache().get("formulaedit") != null
                        || getPageCache().get("isModified") != null)) {
            this.getView().showConfirm(
                    ResManager.loadKDString("模板发生了变化，是否进行保存？", "MultiViewTemplateProcess_61", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
            // The close is cancelled here and continues in the "save_comfirm" confirm callback.
            e.setCancel(true);
        } else {
            String listPageID = (String) getFormCustomParam("listPageID");
            if (kd.bos.util.StringUtils.isNotEmpty(listPageID)) {
                IFormView view = getView();
                if (view == null) {
                    log.info("View is null.");
                    return;
                }
                if (view.getMainView() == null) {
                    log.info("MainView is null.");
                    return;
                }
                IFormView listView = view.getMainView().getView(listPageID);
                if (listView != null) {
                    FormViewPluginProxy pluginProxy = (FormViewPluginProxy) listView
                            .getService(FormViewPluginProxy.class);
                    // Every plugin on the list page that implements IRefreshList is refreshed, and
                    // the list view is then pushed to the client.
                    pluginProxy.getPlugIns().forEach(p -> {
                        if (IRefreshList.class.isAssignableFrom(p.getClass())) {
                            IRefreshList.class.cast(p).refreshList();
                        }
                    });
                    getView().sendFormAction(listView);
                }
            }
        }
    }

    /**
     * With global parameter P001 off, the cache is filled with "P001" as the holder. No lock is
     * requested and editing stays enabled.
     */
    public void mutexControl() {
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            getPageCache().put("pageCache_oldMutexKey", "P001");
        }
        String locked = getPageCache().get("pageCache_locked");
        String mutexKey = getPageCache().get("pageCache_oldMutexKey");
        boolean success;
        // A lock is requested only on the first call. After that the cached state decides: holding
        // a key means success, and a cached "locked" means failure.
        if (locked == null && mutexKey == null) {
            success = requestMutex();
        } else {
            success = mutexKey != null;
        }
        // Without the lock, the page is made read-only: the form buttons, the spread toolbar and
        // every cell are locked.
        if (!success) {
            lockToolbar(false);
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), "template_spread", true);
            lockSheet();
        }
    }

    private boolean requestMutex() {
        String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
        String mutexKey = getMutexKey();
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_templateentity", opDesc);
        // 判断互斥是否占用并提示
        if (!mutex) {
            // The "locked" mark stops later calls from asking for the lock again.
            getPageCache().put("pageCache_locked", "true");
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_templateentity", opDesc);
            if (lockInfo != null) {
                String tips = String.format(
                        ResManager.loadKDString("已被 %s 锁定，只能查看", "MultiViewTemplateProcess_63", "fi-bcm-formplugin", new Object[0]),
                        UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                getView().showTipNotification(tips, Integer.valueOf(3000));
            }
        } else {
            // The page id is stored as the holder, and beforeClosed and releaseOldMutexLock test
            // for it.
            getPageCache().put("pageCache_oldMutexKey", getView().getPageId());
        }
        return mutex;
    }

    public String getMutexKey() {
        // The lock is held for each template id, so every page editing the same template competes
        // for it.
        return getTemplateModel().getId() + "";
    }

    private void lockSheet() {
        Sheet sheet = getEffectiveSheet();
        // The whole sheet, from cell (0, 0) up to its maximum row and column counts, is locked.
        new SpreadEasyInvoker(getClientViewProxy(), "template_spread").lockCell(0, 0, sheet.getMaxRowCount(),
                sheet.getMaxColumnCount());
    }

    /**
     * Passing false disables all editing buttons.
     */
    private void lockToolbar(boolean success) {
        getView().setEnable(success,
                new String[]{"btn_save", "btn_baseinfo", "btn_rptparam", "btn_weaveexplain", "btn_weaveinfo",
                        "btn_dimsetting", "btn_areasetting", "btn_deletearea", "btn_membsetting", "btn_floatsetting",
                        "btn_circularsetting", "btn_clearcross", "btn_restorecross", "btn_modifycross",
                        "btn_clearformula", "btn_restoreformula", "btn_modifyformula", "btn_yearvar", "btn_stylefill",
                        "bar_formulaview",
                        "btn_restacctformula",
                        "btn_extdatacalsetting",
                        "btn_extendareasetting",
                        "btn_more",
                        "btn_seqsetting"});
    }

    private void releaseOldMutexLock() {
        String mutexHolder = getPageCache().get("pageCache_oldMutexKey");
        // The lock is released only when this page recorded itself as holder.
        if (mutexHolder != null) {
            String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
            MutexServiceHelper.release(getMutexKey(), "bcm_templateentity", opDesc);
        }
    }


    @Override
    public void pageRelease(EventObject e) {
        // The lock is released when the page is released.
        releaseOldMutexLock();
    }

    @Override
    public IClientViewProxy getClientViewProxy() {
        return (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
    }
}
