/*
 * Edits the activities of one task template: the template, read by the id passed in the form's
 * custom parameters, is held as a TaskTemplateModel in a field and as a serialized copy in the
 * page cache, and each edit changes that model and re-caches it. An entry grid lists the
 * activities by id and name, and a settings panel shows the selected activity, whose id is kept in
 * the page cache; add, delete and move keep grid row i equal to list index i. Panel changes are
 * copied into the selected activity and raise an is_modify flag that guards refresh, exit and
 * enable. Saving validates, then rewrites the template and its activity rows in one new
 * transaction and reloads.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskTemplateHelper;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActMsgEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActTplEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.notice.TaskNoticeContentHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Registers itself as the cell click listener of the activity grid, so grid clicks arrive in
 * cellClick; double clicks are ignored.
 */
public class TaskTemplateConfigPlugin extends AbstractBaseFormPlugin implements CellClickListener {

    /**
     * Custom form parameter holding the template id; every reload reads the template from the
     * database by this id, and it is passed on to the base info editor.
     */
    private static final String PARAM_TASKTEMPLATEID = "taskTemplateId";
    private static final String ENTRYENTITY_ACT = "entryentity_act";
    /**
     * Page cache key for the id of the activity shown in the settings panel; a missing value reads
     * as 0, and refreshActBaseinfoNull stores "0" when no activity is left.
     */
    private static final String KEY_ACTIVITY_ID = "KEY_ACTIVITY_ID";
    /**
     * Page cache key for the serialized TaskTemplateModel; getTaskTemplateModel restores the model
     * from it whenever the field is null.
     */
    private static final String KEY_TASKTEMPLATE_MODEL = "KEY_TASKTEMPLATE_MODEL";
    /**
     * Page cache key for the unsaved-changes flag, stored as "true" or "false"; a missing value
     * counts as not modified.
     */
    private static final String IS_MODIFY = "is_modify";
    private static final String ENTRYENTITY_ACTID = "entryentity_actid";
    private static final String ENTRYENTITY_ACTNAME = "entryentity_actname";

    private static final String TOOLBAR_AP = "toolbarap";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_BASEINFO = "btn_baseinfo";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_EXIT = "exit";

    private static final String BTN_ADDNEW = "btn_addnew";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_UP = "btn_up";
    private static final String BTN_DOWN = "btn_down";
    private static final String BTN_TEMPLATELIST = "btn_templatelist";
    private static final String BTN_REPORTTEMPLATE = "btn_reporttemplate";
    /**
     * Panel holding the report template button; it is shown only while the selected activity is a
     * report activity.
     */
    private static final String BTN_REPORTTEMPLATE_PLAN = "tpldisflex";
    private static final String BTN_USETOALLACT = "btn_usetoallact";
    private static final String BTN_BACKTOLIST = "btn_backtolist";

    private static final String SETTINGPANEL = "settingpanel";
    private static final String ACTNAME = "actname";
    private static final String DESCRIPTION = "description";
    private static final String ACTTYPE = "acttype";
    private static final String ISAPPLYDETAIL = "isapplydetail";
    private static final String ISAPPLYMERGE = "isapplymerge";
    private static final String ISDEPENDLAST = "isdependlast";
    private static final String RELEVANTOP = "relevantop";
    /**
     * Container of the relevant operation combo; it is hidden when the combo offers fewer than two
     * choices.
     */
    private static final String RELEVANTOP_FLEX = "relevantopflex";
    private static final String PARAMLOCK = "paramlock";
    private static final String ISNOTICE = "isnotice";
    private static final String NOTICEDISMODE = "noticedismode";
    private static final String MESSAGECHANNEL = "messagechannel";
    private static final String NOTICECONTENT = "noticecontent";
    private static final String PARSEDIM = "parsedim";
    private static final String MSGUSER = "msguser";
    private static final String MSGUSERGROUP = "msgusergroup";


    /**
     * Settings panel fields: a change to any of them is routed to setActProperty, setViewEnable
     * enables or disables them together, and refreshActBaseinfoNull clears them all. PARSEDIM is
     * included although it is not stored on the activity; picking a value appends it to the notice
     * content.
     */
    private static final List<String> PROPERTY_KEYSET = Arrays.asList(ACTNAME, DESCRIPTION, ACTTYPE, ISAPPLYDETAIL, ISAPPLYMERGE, ISDEPENDLAST,
            RELEVANTOP, PARAMLOCK, ISNOTICE, NOTICEDISMODE, MESSAGECHANNEL, NOTICECONTENT, MSGUSER, MSGUSERGROUP, PARSEDIM);

    /**
     * In-memory model of the template being edited. When null, getTaskTemplateModel restores it
     * from the page cache, or reloads it from the database if the cache is empty; after any change
     * cacheTaskTemplateModel must be called so the cached copy matches.
     */
    private TaskTemplateModel taskTemplateModel;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items are handled in beforeItemClick and itemClick, the buttons below in
        // beforeClick and click.
        this.addItemClickListeners(TOOLBAR_AP);
        this.addClickListeners(BTN_ADDNEW, BTN_DELETE, BTN_UP, BTN_DOWN, BTN_TEMPLATELIST, BTN_REPORTTEMPLATE, BTN_USETOALLACT);
        ((EntryGrid) this.getControl(ENTRYENTITY_ACT)).addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The model id comes from the KEY_MODEL_ID custom parameter and is stored in the "model"
        // field so getModelId can use it later.
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        this.setValue("model", modelId);
        // The template must be loaded and cached before addTempAct, which checks whether the
        // loaded model has any activities.
        loadTaskTemplateModel();
        initNoticeDim(modelId);
        getView().setVisible(false, BTN_BACKTOLIST);
        addTempAct();
    }

    private void initNoticeDim(Long modelId) {
        // 初始化业务维度
        Pair<List<ComboItem>, String> noticeDim = TaskNoticeContentHelper.getNoticeDim(modelId, true);
        // The pair's p1 holds the dimension choices and p2 a text shown as a tip on the dimension
        // field.
        ComboEdit comboEdit = (ComboEdit) getControl(PARSEDIM);
        comboEdit.setComboItems(noticeDim.p1);
        comboEdit.addTips(new Tips("text", null, new LocaleString(noticeDim.p2), false, null));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // After binding, the first activity row is highlighted when the grid has any rows.
        if (this.getModel().getEntryRowCount(ENTRYENTITY_ACT) > 0) {
            ((EntryGrid) this.getControl(ENTRYENTITY_ACT)).selectRows(0);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_SAVE:
                saveTaskTemplate();
                break;
            case BTN_BASEINFO:
                TaskCommonHelper.openEdit(this, itemKey, getFormCustomParam(PARAM_TASKTEMPLATEID), getModelId());
                break;
            case BTN_REFRESH:
                // Only reached when nothing is modified, because beforeItemClick cancels the click
                // otherwise; the reload discards nothing, and addTempAct adds a default activity
                // if the reloaded template has none.
                loadTaskTemplateModel();
                addTempAct();
                break;
            case BTN_BACKTOLIST:
                TaskCommonHelper.openList(this.getView(), getModelId());
                break;
            case "btn_enable":
            case "btn_disable":
                // Writes the new status, then reloads so setViewEnable switches which controls are
                // editable; btn_disable is not checked in beforeItemClick, so disabling goes ahead
                // even with unsaved edits.
                enable(itemKey);
                loadTaskTemplateModel();
                break;
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Refresh, exit and enable are cancelled while edits are unsaved; refresh and exit then
        // ask for confirmation, and enable only asks the user to save first.
        switch (itemKey) {
            case BTN_REFRESH:
            case BTN_EXIT:
            case "btn_enable":
                if (checkIsModified(itemKey)) {
                    evt.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eKey = ((Control) evt.getSource()).getKey();
        switch (eKey) {
            case BTN_REPORTTEMPLATE:
                openReportTemplate(eKey);
                break;
            case BTN_USETOALLACT:
                useToAllAct();
                break;
            case BTN_ADDNEW:
                addActivity();
                break;
            case BTN_DELETE:
                deleteActivity();
                break;
            case BTN_UP:
            case BTN_DOWN:
                moveUpAndDown(eKey);
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String eKey = ((Control) evt.getSource()).getKey();
        switch (eKey) {
            case BTN_REPORTTEMPLATE:
            case BTN_USETOALLACT:
                // Both buttons act on the selected activity, so with none selected the click is
                // cancelled and a tip is shown.
                if (currentActNull(this.getActivityModel())) {
                    evt.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Any result other than Yes leaves the form as it is.
        if (!MessageBoxResult.Yes.equals(evt.getResult())) {
            return;
        }
        switch (callBackId) {
            case BTN_REFRESH:
                // Confirmed refresh reloads the model and clears the modified flag; unlike a
                // direct refresh, it does not call addTempAct.
                loadTaskTemplateModel();
                break;
            case BTN_EXIT:
                this.getView().close();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case BTN_BASEINFO:
                // The base info editor returns the template id once it has saved; only then is the
                // header reloaded, keeping the unsaved activity edits.
                if (LongUtil.isvalidLong(e.getReturnData())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskTemplateConfigPlugin_2", "fi-bcm-formplugin"));
                    reloadTaskTemplateModelExcludeAct();
                }
                break;
            case BTN_REPORTTEMPLATE:
                // The picker returns a list of maps, one per chosen template; a null return, such
                // as on cancel, is ignored inside setReportTemplate.
                setReportTemplate(e.getReturnData());
                break;
        }
    }

    @Override
    public void cellClick(CellClickEvent event) {
        // Only clicks on the activity grid change the panel; other grids are ignored.
        if (event.getSource() instanceof EntryGrid) {
            String eKey = ((EntryGrid) event.getSource()).getKey();
            switch (eKey) {
                case ENTRYENTITY_ACT:
                    cellClickByAct();
                    break;
            }
        }

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // Only panel fields are copied into the activity; changes to other fields are left to the
        // base class.
        if (PROPERTY_KEYSET.contains(keyName)) {
            setActProperty(e);
        }
    }

    private void initTemplateName(TaskTemplateModel taskTemplate) {
        // Builds the header text as number and name joined by an underscore, e.g. number T01 and
        // name Monthly give "T01_Monthly".
        String templateView = taskTemplate.getNumber() + "_" + taskTemplate.getName();
        ((Label) this.getControl("templateview")).setText(templateView);
    }

    /**
     * 重新加载任务模板模型（包含活动）
     */
    private void loadTaskTemplateModel() {
        // The order matters: a fresh model from the database, then enablement from its status,
        // then cache, grid and combos, then the modified flag is cleared because the view now
        // matches the stored data.
        taskTemplateDynToModel();
        setViewEnable();
        initData();
        setModify(false);
    }

    private void setViewEnable() {
        // disable is true when the template is not enabled, and that value enables the editing
        // buttons and fields and shows save and enable; an enabled template is read-only, with
        // only the disable button shown.
        boolean disable = !this.isEnable();
        this.getView().setEnable(disable, BTN_ADDNEW, BTN_DELETE, BTN_UP, BTN_DOWN, BTN_USETOALLACT);
        this.getView().setEnable(disable, PROPERTY_KEYSET.toArray(new String[0]));
        this.getView().setVisible(disable, BTN_SAVE, "btn_enable");
        this.getView().setVisible(!disable, "btn_disable");
    }

    /**
     * 重新加载任务模板模型（不包含活动）
     */
    private void reloadTaskTemplateModelExcludeAct() {
        // Keeps the current activity list and puts it onto the freshly loaded model, so base info
        // saved in the other form shows while unsaved activity edits remain; the modified flag is
        // not touched.
        List<TaskTemplateActModel> actCache = this.getTaskTemplateModel().getTaskTemplateAct();
        taskTemplateDynToModel();
        this.getTaskTemplateModel().setTaskTemplateAct(actCache);
        initData();
    }

    private void taskTemplateDynToModel() {
        // Replaces the field with a model read from the database, so the page cache copy stays
        // stale until cacheTaskTemplateModel is called.
        this.taskTemplateModel = TaskTemplateModel.dynToModel((Long) getFormCustomParam(PARAM_TASKTEMPLATEID));
    }

    /**
     * 模板、活动及活动属性初始化
     */
    private void initData() {
        // Caching comes first, so any later read that finds the field null gets this model.
        cacheTaskTemplateModel(this.getTaskTemplateModel());
        initTemplateName(this.getTaskTemplateModel());
        initActivityList(this.getTaskTemplateModel());
        initComboItem();
    }

    public void cacheTaskTemplateModel(TaskTemplateModel model) {
        // Stored as a serialized string; getTaskTemplateModel falls back to this copy whenever the
        // field is null.
        this.getPageCache().put(KEY_TASKTEMPLATE_MODEL, toByteSerialized(model));
    }

    private TaskTemplateModel getTaskTemplateModel() {
        // Lookup order is the field, then the page cache copy, then the database, in which case
        // the new model is cached at once.
        if (null != this.taskTemplateModel) {
            return this.taskTemplateModel;
        }
        String serial = this.getPageCache().get(KEY_TASKTEMPLATE_MODEL);
        if (StringUtils.isNotEmpty(serial)) {
            this.taskTemplateModel = deSerializedBytes(serial);
        } else {
            taskTemplateDynToModel();
            cacheTaskTemplateModel(this.taskTemplateModel);
        }
        return this.taskTemplateModel;
    }

    private boolean isEnable() {
        return this.getTaskTemplateModel().isEnable();
    }

    private boolean isReportTask() {
        return this.getTaskTemplateModel().isReportTask();
    }

    private Long getActivityId() {
        String serial = this.getPageCache().get(KEY_ACTIVITY_ID);
        // A missing cache entry gives 0, the same value refreshActBaseinfoNull stores when no
        // activity is selected.
        return StringUtils.isNotEmpty(serial) ? Long.parseLong(serial) : 0L;
    }

    private TaskTemplateActModel getActivityModel() {
        return this.getActivityModel(getActivityId());
    }

    private TaskTemplateActModel getActivityModel(Long activityId) {
        // An id rejected by LongUtil.isvalidLong yields null, which callers turn into the "create
        // an activity first" tip.
        if (!LongUtil.isvalidLong(activityId)) {
            return null;
        }
        List<TaskTemplateActModel> list = this.getTaskTemplateModel().getTaskTemplateAct();
        // Linear search of the model's activity list by id; the first match or null.
        return list.stream().filter(e -> Objects.equals(activityId, e.getId()))
                .findFirst().orElseGet(() -> null);
    }

    private void initActivityList(TaskTemplateModel taskTemplate) {
        // 记录当前光标指向的位置，最后需要刷新到该行
        int currRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);

        // 先清空，再填充
        this.getModel().deleteEntryData(ENTRYENTITY_ACT);

        // After the grid is cleared, an empty activity list leaves the grid empty and the panel
        // untouched.
        List<TaskTemplateActModel> list = taskTemplate.getTaskTemplateAct();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Rows are created in bulk and then filled by index, so grid row i always shows activity i
        // of the model list; addActivity, deleteActivity and moveUpAndDown rely on this.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY_ACT, list.size());
        for (int i = 0; i < list.size(); i++) {
            TaskTemplateActModel act = list.get(i);
            setActEntry(i, act.getId(), act.getActName());
        }

        // 光标指向处理
        // 使光标复位需要防止越界
        currRow = currRow >= 0 && currRow < list.size() ? currRow : 0;
        // If the cursor was on row 5 and the reloaded list has 3 activities, the check above
        // resets it to 0, so activity 1 is selected and shown; -1, meaning no current row, also
        // becomes 0.
        refreshActBaseInfo(list.get(currRow), currRow);
    }

    private void setActEntry(int row, Long actId, Object actName) {
        // Only non-null parts are written, so callers pass a null id to rename a row without
        // touching its id; the name must be an OrmLocaleValue and the grid shows its
        // current-locale text.
        if (LongUtil.isvalidLong(actId)) {
            this.getModel().setValue(ENTRYENTITY_ACTID, actId, row);
        }
        if (Objects.nonNull(actName)) {
            this.getModel().setValue(ENTRYENTITY_ACTNAME, ((OrmLocaleValue) actName).getLocaleValue(), row);
        }
    }

    private void initComboItem() {
        List<ComboItem> list = new ArrayList<>(TaskActivityTypeEnum.values().length);
        // When isRPT() is true only the types from getRptEnum are offered; otherwise every
        // activity type is.
        List<TaskActivityTypeEnum> enumList = this.isRPT() ? TaskActivityTypeEnum.getRptEnum() : Arrays.asList(TaskActivityTypeEnum.values());
        for (TaskActivityTypeEnum type : enumList) {
            list.add(new ComboItem(new LocaleString(type.getName()), type.getType()));
        }
        ((ComboEdit) this.getControl(ACTTYPE)).setComboItems(list);
    }


    private void initComboItemRelevantop(TaskTemplateActModel act) {
        List<ComboItem> list = new ArrayList<>(TaskRelaOperEnum.values().length);
        // The relevant operations allowed depend on the activity type, so this combo is rebuilt
        // each time an activity is shown or its type changes.
        List<TaskRelaOperEnum> operEnumList = TaskActivityTypeEnum.getRelaOper(act.getActType());
        // 报表提报任务模板下，非报表类型不需要以下下拉框的数据
        boolean isReportTaskAndNotReportAct = isReportTask() && act.getActType() != TaskActivityTypeEnum.Report;
        // In a report task a non-report activity keeps only NULL, e.g. [NULL, A, B] becomes
        // [NULL], so the combo container below is hidden because the size is 1.
        operEnumList.removeIf(e -> isReportTaskAndNotReportAct && e != TaskRelaOperEnum.NULL);

        for (TaskRelaOperEnum type : operEnumList) {
            list.add(new ComboItem(new LocaleString(type.getName()), type.getCode()));
        }
        ((ComboEdit) this.getControl(RELEVANTOP)).setComboItems(list);
        // 控制下拉框显示与否
        this.getView().setVisible(operEnumList.size() > 1, RELEVANTOP_FLEX);
    }


    private void initComboItemParamlock(TaskTemplateActModel act) {
        // pageF7Map gives, per activity type, the parameter keys that can be locked; a type with
        // no entry gets an empty combo, and each key is titled through getDimTitle for this model.
        Pair<List<String>, String> pair = TaskOpenMenuHelper.pageF7Map.get(act.getActType());
        List<ComboItem> list;
        if (null == pair) {
            list = Collections.emptyList();
        } else {
            list = new ArrayList<>(pair.p1.size());
            Long modelId = getModelId();
            for (String param : pair.p1) {
                list.add(new ComboItem(new LocaleString(TaskCardHelper.getDimTitle(modelId, param)), param));
            }

        }
        ((MulComboEdit) this.getControl(PARAMLOCK)).setComboItems(list);
    }

    private void refreshActBaseInfo(TaskTemplateActModel act, int row) {
        // With no activity to show, the panel keeps its previous values.
        if (null == act) {
            return;
        }
        // 新建活动时，光标指向新行
        if (row >= 0) {
            ((EntryGrid) this.getControl(ENTRYENTITY_ACT)).selectRows(row);
        }
        // The selected id is recorded first; setActProperty and the buttons find the activity
        // through it.
        this.getPageCache().put(KEY_ACTIVITY_ID, String.valueOf(act.getId()));

        // Each activity property is copied into its field between beginInit and endInit; enum
        // values are written as their type or code strings.
        this.getModel().beginInit();
        this.setValue(ACTNAME, act.getActName());
        this.setValue(DESCRIPTION, act.getDescription());
        this.setValue(ACTTYPE, act.getActType().getType());
        this.setValue(ISAPPLYDETAIL, act.isApplydetail());
        this.setValue(ISAPPLYMERGE, act.isApplymerge());
        this.setValue(ISDEPENDLAST, act.getIsdependlast());
        this.setValue(RELEVANTOP, act.getRelevantop().getCode());
        this.setValue(PARAMLOCK, act.getParamlock());
        this.setValue(ISNOTICE, act.isNotice());
        this.setValue(NOTICEDISMODE, act.getNoticedismode().getCode());
        this.setValue(MESSAGECHANNEL, act.getMessagechannel());
        this.setValue(NOTICECONTENT, act.getNoticecontent());
        // Message users and groups are kept in one entry list; each field gets only the ids of its
        // own user type.
        this.setValue(MSGUSER, act.getMsguserId(TaskTemplateModel.UserTypeEnum.USER).toArray());
        this.setValue(MSGUSERGROUP, act.getMsguserId(TaskTemplateModel.UserTypeEnum.GROUP).toArray());
        setMsguserEnable(act);

        this.getModel().endInit();
        this.getView().updateView(SETTINGPANEL);

        // The report template button is shown only for report activities.
        this.getView().setVisible(act.isReport(), BTN_REPORTTEMPLATE_PLAN);
        // While the template is editable, notice mode and channel can be changed only when notice
        // is on; for an enabled template setViewEnable has already disabled them.
        if (!isEnable()) {
            this.getView().setEnable(act.isNotice(), NOTICEDISMODE, MESSAGECHANNEL);
        }
        // Both combos depend on the activity type, so they are rebuilt for each activity shown.
        initComboItemRelevantop(act);
        initComboItemParamlock(act);
    }

    private void refreshActBaseinfoNull() {
        // Clears every panel field and stores id 0, used when the last activity has been deleted.
        this.getModel().beginInit();
        for (String e : PROPERTY_KEYSET) {
            this.setValue(e, null);
        }
        this.getModel().endInit();
        this.getView().updateView(SETTINGPANEL);
        this.getPageCache().put(KEY_ACTIVITY_ID, "0");
    }

    private void showSettingPanel(boolean isShow) {
        this.getView().setVisible(isShow, SETTINGPANEL);
    }

    private void cellClickByAct() {
        // The activity is found through the id column of the clicked row; -1 is passed because the
        // click has already selected the row.
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY_ACT, row);
        Long activityId = rowEntity.getLong(ENTRYENTITY_ACTID);
        TaskTemplateActModel act = this.getActivityModel(activityId);
        refreshActBaseInfo(act, -1);
    }

    private void setModify(boolean isModify) {
        this.getPageCache().put(IS_MODIFY, String.valueOf(isModify));
    }

    /**
     * Any value other than "true" counts as not modified, and so does a missing one.
     */
    private boolean isModified() {
        String serial = this.getPageCache().get(IS_MODIFY);
        if (StringUtils.isNotEmpty(serial)) {
            return Boolean.parseBoolean(serial);
        } else {
            return false;
        }
    }

    /**
     * Returns true whenever edits are unsaved, whatever the key, so the caller cancels the action;
     * an unlisted key is cancelled without any message.
     */
    private boolean checkIsModified(String operateKey) {
        if (isModified()) {
            switch (operateKey) {
                case BTN_REFRESH:
                    this.getView().showConfirm(ResManager.loadKDString("数据已修改，刷新会丢失修改的内容，是否确认刷新？", "TaskTemplateConfigPlugin_0", "fi-bcm-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
                    break;
                case BTN_EXIT:
                    this.getView().showConfirm(ResManager.loadKDString("数据已修改，退出会丢失修改的内容，是否确认退出？", "TaskTemplateConfigPlugin_1", "fi-bcm-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
                    break;
                case "btn_enable":
                    this.getView().showTipNotification(ResManager.loadKDString("数据已修改，请先保存。", "TaskTemplateConfigPlugin_14", "fi-bcm-formplugin"));
                    break;
                default:
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a tip and returns true when no activity is selected; callers then stop.
     */
    private boolean currentActNull(TaskTemplateActModel act) {
        if (null == act) {
            this.getView().showTipNotification(ResManager.loadKDString("请先创建活动。", "TaskTemplateConfigPlugin_3", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    private void setActProperty(PropertyChangedArgs e) {
        String keyName = e.getProperty().getName();
        // Each change is applied to the activity object held in the model's list, so the model
        // itself changes; with no activity selected, a tip is shown and nothing is stored.
        TaskTemplateActModel act = getActivityModel();
        if (currentActNull(act)) {
            return;
        }
        switch (keyName) {
            case ACTNAME:
                // Renaming also writes the new name into the current grid row, so the list and the
                // panel agree.
                int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
                act.setActName(this.getValue(ACTNAME));
                setActEntry(row, null, act.getActName());
                break;
            case DESCRIPTION:
                act.setDescription(this.getValue(DESCRIPTION));
                break;
            case ACTTYPE:
                // 清空活动类型相关属性
                String actType = (String) this.getValue(ACTTYPE);
                // A non-report type drops its report template list; the relevant operation is
                // reset to NULL and the parameter lock is cleared, because both sets of choices
                // depend on the type.
                act.setActType(actType);
                this.getView().setVisible(act.isReport(), BTN_REPORTTEMPLATE_PLAN);
                if (!act.isReport()) {
                    act.getTaskTemplateActTpl().clear();
                }
                initComboItemRelevantop(act);
                this.setValue(RELEVANTOP, TaskRelaOperEnum.NULL.getCode());
                initComboItemParamlock(act);
                this.setValue(PARAMLOCK, null);
                break;
            case ISAPPLYDETAIL:
                act.setIsApplydetail(this.getValue(ISAPPLYDETAIL));
                break;
            case ISAPPLYMERGE:
                act.setIsApplymerge(this.getValue(ISAPPLYMERGE));
                break;
            case ISDEPENDLAST:
                act.setIsdependlast(this.getValue(ISDEPENDLAST));
                break;
            case RELEVANTOP:
                // 报表提报任务下会被过滤为null，在这里复原
                if (StringUtils.isEmpty(this.getValue(RELEVANTOP))) {
                    // An empty value is replaced by the NULL code before it is stored, so the
                    // activity always holds a valid operation.
                    this.setValue(RELEVANTOP, TaskRelaOperEnum.NULL.getCode());
                }
                act.setRelevantop(this.getValue(RELEVANTOP));
                break;
            case PARAMLOCK:
                act.setParamlock(this.getValue(PARAMLOCK));
                break;
            case ISNOTICE:
                // Turning notice on or off changes whether mode and channel can be edited, and
                // setMsguserEnable recomputes the user and group fields.
                act.setIsNotice(this.getValue(ISNOTICE));
                this.getView().setEnable(act.isNotice(), NOTICEDISMODE, MESSAGECHANNEL);
                this.getModel().beginInit();
                setMsguserEnable(act);
                this.getModel().endInit();
                this.getView().updateView(SETTINGPANEL);
                break;
            case NOTICEDISMODE:
                // The mode decides whether users and groups can be picked, since only ASSIGN
                // allows them.
                act.setNoticedismode((String) this.getValue(NOTICEDISMODE));
                this.getModel().beginInit();
                setMsguserEnable(act);
                this.getModel().endInit();
                this.getView().updateView(SETTINGPANEL);
                break;
            case MESSAGECHANNEL:
                act.setMessagechannel(this.getValue(MESSAGECHANNEL));
                break;
            case NOTICECONTENT:
                act.setNoticecontent(this.getValue(NOTICECONTENT));
                break;
            case MSGUSER:
            case MSGUSERGROUP:
                setMsguser(act, keyName);
                break;
            case PARSEDIM:
                // The picked dimension is appended to the current-locale notice text, e.g. content
                // "Due " and pick "Entity" give "Due Entity"; when the content is not a
                // multilingual map, nothing is appended.
                Object content = this.getValue(NOTICECONTENT);
                if (content instanceof Map) {
                    LocaleString tem = LocaleString.fromMap((Map<String, String>) content);
                    tem.setLocaleValue(tem.getLocaleValue() + e.getChangeSet()[0].getNewValue());
                    this.getModel().setValue(NOTICECONTENT, tem.getLocaleValue());
                }
                break;
        }
        // Each handled change marks the form modified and re-caches the model.
        setModify(true);
        cacheTaskTemplateModel(getTaskTemplateModel());
    }

    private void setMsguserEnable(TaskTemplateActModel act) {
        // User and group fields are editable only when notice is on and the mode is ASSIGN; for an
        // enabled template their state is left as setViewEnable set it.
        boolean enable = act.isNotice() && act.getNoticedismode() == TaskTemplateModel.DismodeEnum.ASSIGN;
        if (!isEnable()) {
            this.getView().setEnable(enable, MSGUSER, MSGUSERGROUP);
        }
    }

    /**
     * 保存模板下的报表模板数据
     */
    private void setReportTemplate(Object returnData) {
        // Each returned map must carry id, number and iscycletable; entries get seq numbers from 1
        // in the order returned.
        if (null == returnData) {
            return;
        }
        TaskTemplateActModel act = getActivityModel();
        if (null == act) {
            return;
        }

        List<TaskTemplateActTplEntry> newTplEntry = new ArrayList<>(((List<?>) returnData).size());
        int seq = 1;
        for (Map e : ((List<Map>) returnData)) {
            TaskTemplateActTplEntry subEntry = new TaskTemplateActTplEntry(null);
            subEntry.setSeq(seq++);
            subEntry.setTemplateid((Long) e.get("id"));
            subEntry.setTemplatenumber((String) e.get("number"));
            subEntry.setIsCycletable((Boolean) e.get("iscycletable"));
            newTplEntry.add(subEntry);
        }

        // The activity's templates are replaced only when none overlaps another report submit
        // activity; on overlap isRepeatTemplate shows a tip and the old list stays.
        if (!isRepeatTemplate(act, newTplEntry)) {
            act.getTaskTemplateActTpl().clear();
            act.getTaskTemplateActTpl().addAll(newTplEntry);
            setModify(true);
            cacheTaskTemplateModel(getTaskTemplateModel());
        }
    }


    /**
     * 设置消息用户/用户组
     */
    private void setMsguser(TaskTemplateActModel act, String keyName) {
        // The field key decides which user type is rebuilt; the other type's entries are left in
        // place.
        TaskTemplateModel.UserTypeEnum userType = Objects.equals(MSGUSER, keyName)
                ? TaskTemplateModel.UserTypeEnum.USER : TaskTemplateModel.UserTypeEnum.GROUP;
        DynamicObjectCollection list = (DynamicObjectCollection) this.getValue(keyName);
        // 先清空消息用户实体中的用户or用户组
        act.getTaskTemplateActMsg().removeIf(e -> e.getUsertype() == userType);
        // Each selected base data row gives one entry whose user id is read from fbasedataid_id,
        // so the entries of this type end up matching the field.
        for (DynamicObject dyn : list) {
            TaskTemplateActMsgEntry subEntry = new TaskTemplateActMsgEntry(null);
            subEntry.setUsertype(userType.getCode());
            subEntry.setUser(dyn.getLong("fbasedataid_id"));
            act.getTaskTemplateActMsg().add(subEntry);
        }
    }

    /**
     * Numbers of the selected activity's report templates in list order; an empty list when no
     * activity is selected.
     */
    private List<String> getTemplateNumbers() {
        TaskTemplateActModel act = getActivityModel();
        if (null == act) {
            return Collections.emptyList();
        }
        return act.getTaskTemplateActTpl().stream()
                .map(e -> e.getTemplatenumber())
                .collect(Collectors.toList());
    }

    private void saveTaskTemplate() {

        // 校验
        // 1、名称：必填
        // 2、配置项：据类型而定
        if (!validateActType()) {
            return;
        }
        int row = 1;
        for (TaskTemplateActModel act : this.getTaskTemplateModel().getTaskTemplateAct()) {
            if (!validateAct(act, row++)) {
                return;
            }
        }


        TaskTemplateModel model = this.getTaskTemplateModel();
        // Modifier and time are set before the data objects are generated from the model.
        model.setModifierId(this.getUserId());
        model.setModifyTime(TimeServiceHelper.now());
        DynamicObject t = model.genDynamicObject();
        List<DynamicObject> actList = model.genActDynamicObject();
        // Runs in a new transaction: the template's activity rows are deleted by template id and
        // saved again, then the template row is deleted and saved. Any failure rolls back and is
        // rethrown as KDBizException, so the log, notification and reload below are skipped.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                BusinessDataWriter.delete("bcm_tasktplactivity",
                        new QFilter("tasktemplate", "=", t.getPkValue()).toArray());
                // With no activities nothing is saved, so the template is stored with none; the
                // first object supplies the entity type for the batch.
                if (CollectionUtils.isNotEmpty(actList)) {
                    BusinessDataWriter.save(actList.get(0).getDataEntityType(), actList.toArray());
                }
                BusinessDataWriter.delete(t.getDataEntityType(), new Object[]{t.getPkValue()});
                BusinessDataWriter.save(t.getDataEntityType(), new Object[]{t});
            } catch (Throwable e1) {
                tx.markRollback();
                throw new KDBizException(e1, new ErrorCode("", e1.getMessage()));
            }
        }
        // After commit the save is logged and the form reloaded, which clears the modified flag.
        writeOperationLog(OpItemEnum.SAVE.getName(), model.getNumber(), model.getName(), ResultStatusEnum.SUCCESS.getName());
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskTemplateConfigPlugin_2", "fi-bcm-formplugin"));
        loadTaskTemplateModel();
    }

    private void addActivity() {
        // 在当前行插入新行
        int row = this.getModel().appendEntryRow(ENTRYENTITY_ACT, this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT), 1)[0];
        // The new activity is built from the template model it belongs to.
        TaskTemplateActModel act = new TaskTemplateActModel(this.getTaskTemplateModel());
        this.getTaskTemplateModel().getTaskTemplateAct().add(row, act);
        setActEntry(row, act.getId(), act.getActName());

        // Cached before the panel is refreshed, so the new activity can be found by its id.
        cacheTaskTemplateModel(this.getTaskTemplateModel());
        refreshActBaseInfo(act, row);
        setModify(true);

        // The panel may have been hidden after the last activity was deleted.
        showSettingPanel(true);
    }

    /**
     * 打开页面默认添加一个活动
     */
    private void addTempAct() {
        // Acts only when the template has no activities: adds one with a default name and then
        // clears the modified flag, so an untouched default activity does not trigger the
        // unsaved-changes prompts.
        TaskTemplateModel taskTemplateModel = getTaskTemplateModel();
        if (taskTemplateModel.getTaskTemplateAct().isEmpty()) {
            addActivity();
            this.setValue(ACTNAME, new LocaleString(ResManager.loadKDString("活动1", "PaperTemplateListPlugin_41", "fi-bcm-formplugin")));

            int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
            // Shows the panel when the grid turns out to have no rows.
            if (this.getModel().getEntryRowCount(ENTRYENTITY_ACT) == 0) {
                showSettingPanel(true);
            }
            // The name is written into the grid row and the activity directly, without relying on
            // a change event.
            setActEntry(row, null, this.getValue(ACTNAME));
            TaskTemplateActModel act = getActivityModel();
            if (act == null) {
                return;
            }
            act.setActName(this.getValue(ACTNAME));
            cacheTaskTemplateModel(this.getTaskTemplateModel());
            setModify(false);
        }
    }

    private void deleteActivity() {
        if (currentActNull(this.getActivityModel())) {
            return;
        }
        // 删除当前活动行
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
        // The activity is removed from the model by the id of the current row, then the row
        // itself; the model list and grid stay aligned.
        Long actId = (Long) this.getModel().getValue(ENTRYENTITY_ACTID, row);
        this.getTaskTemplateModel().getTaskTemplateAct().removeIf(e -> Objects.equals(actId, e.getId()));
        cacheTaskTemplateModel(this.getTaskTemplateModel());
        this.getModel().deleteEntryRow(ENTRYENTITY_ACT, row);
        setModify(true);
        // 前光标调整
        int newRow = row - 1;
        // 已经是第一行还继续删除
        if (newRow < 0) {
            // 删除后无数据
            if (this.getModel().getEntryRowCount(ENTRYENTITY_ACT) <= 0) {
                this.refreshActBaseinfoNull();
                showSettingPanel(false);
                return;
            }
            // 删除后将第一行作为当前行
            newRow = 0;
        }
        // The activity for the new current row is found by its id, as in getActivityModel.
        Long newActId = (Long) this.getModel().getValue(ENTRYENTITY_ACTID, newRow);
        TaskTemplateActModel newAct = this.getTaskTemplateModel().getTaskTemplateAct()
                .stream().filter(e -> Objects.equals(newActId, e.getId()))
                .findFirst().orElseGet(() -> null);

        if (null != newAct) {
            refreshActBaseInfo(newAct, newRow);
        }
    }

    private void moveUpAndDown(String eKey) {
        if (currentActNull(this.getActivityModel())) {
            return;
        }
        // 当前行、新行
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
        // Up and down move the grid row and swap the same two list entries, keeping row i equal to
        // list index i.
        int newRow = row;
        // 第一行、最后一行
        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY_ACT);

        if (Objects.equals(BTN_UP, eKey)) {
            // The first row cannot move up and the last row cannot move down; a tip is shown and
            // nothing changes.
            if (row == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("该行已经是第一行，不能上移。", "TaskTemplateConfigPlugin_4", "fi-bcm-formplugin"));
                return;
            }
            this.getModel().moveEntryRowUp(ENTRYENTITY_ACT, row);
            newRow = row - 1;
        } else {
            if (row == rowCount - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("该行已经是最后一行，不能下移。", "TaskTemplateConfigPlugin_5", "fi-bcm-formplugin"));
                return;
            }
            this.getModel().moveEntryRowDown(ENTRYENTITY_ACT, row);
            newRow = row + 1;
        }
        // 更新当前行和新行
        Collections.swap(this.getTaskTemplateModel().getTaskTemplateAct(), row, newRow);
        // Example: moving row 2 up swaps grid rows 2 and 1 and list entries 2 and 1, then row 1 is
        // selected.
        cacheTaskTemplateModel(this.getTaskTemplateModel());
        // The grid is redrawn before the moved row is selected again.
        this.getView().updateView(ENTRYENTITY_ACT);
        ((EntryGrid) this.getControl(ENTRYENTITY_ACT)).selectRows(newRow);
        setModify(true);
    }

    /**
     * Checks in order: name, channel when notice is on, users or groups when the mode is ASSIGN,
     * notice content, then repeated report templates; the first failure shows a tip with the
     * activity's position and stops the save.
     */
    private boolean validateAct(TaskTemplateActModel act, int row) {
        if (null == act.getActName() || StringUtils.isEmpty(act.getActName().getLocaleValue())) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 个活动请录入“名称”。", "TaskTemplateConfigPlugin_6", "fi-bcm-formplugin"), row));
            return false;
        }
        if (act.isNotice() && StringUtils.isEmpty(act.getMessagechannel())) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 个活动请录入“消息渠道”。", "TaskTemplateConfigPlugin_7", "fi-bcm-formplugin"), row));
            return false;
        }
        // 选了分配，是否没有注册分配用户，未注册则提醒
        if (act.isNotice() && act.getNoticedismode() == TaskTemplateModel.DismodeEnum.ASSIGN
                && CollectionUtils.isEmpty(act.getTaskTemplateActMsg())) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 个活动请录入“用户/用户组”。", "TaskTemplateConfigPlugin_8", "fi-bcm-formplugin"), row));
            return false;
        }
        // 如果选了通知，是否为空
        if (act.isNotice() && (null == act.getNoticecontent() || StringUtils.isEmpty(act.getNoticecontent().getLocaleValue()))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 个活动请录入“通知内容”。", "TaskTemplateConfigPlugin_12", "fi-bcm-formplugin"), row));
            return false;
        }
        // 校验报表提报活动关联模板重复性
        return !isRepeatTemplate(act, act.getTaskTemplateActTpl());
    }


    private boolean validateActType() {
        // 报表提报任务不需要走以下校验
        if (this.isReportTask()) {
            return true;
        }
        boolean flag = true;
        List<TaskTemplateActModel> list = this.getTaskTemplateModel().getTaskTemplateAct();
        Map<String, Integer> map = new HashMap<>(list.size());

        for (int i = 0; i < list.size(); i++) {
            TaskTemplateActModel act = list.get(i);
            // 不校验关联操作为空、报表提报的活动
            if (act.getRelevantop() == TaskRelaOperEnum.NULL
                    || act.getRelevantop() == TaskRelaOperEnum.ReportSubmit) {
                continue;
            }
            // The key joins type and operation code; the map keeps the 1-based position of the
            // first activity with each key.
            String key = act.getActType().getType() + "_" + act.getRelevantop().getCode();
            if (map.containsKey(key)) {
                // Example: activities 2 and 4 share type and operation, so the message shows "2,4"
                // and the save stops.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 个活动存在相同活动类型、关联操作的活动，请重新设置。", "TaskTemplateConfigPlugin_11", "fi-bcm-formplugin"), map.get(key) + "," + (i + 1)));
                flag = false;
                break;
            } else {
                map.put(key, i + 1);
            }
        }
        return flag;
    }

    /**
     * Copies notice on/off, mode, channel, content and message users of the selected activity to
     * every other activity; name, type and templates are unchanged.
     */
    private void useToAllAct() {
        TaskTemplateActModel act = getActivityModel();
        if (currentActNull(act)) {
            return;
        }
        // 更新其他活动
        for (TaskTemplateActModel other : this.getTaskTemplateModel().getTaskTemplateAct()) {
            // The selected activity is skipped by comparing ids.
            if (other.getId() == act.getId()) {
                continue;
            }
            other.setIsNotice(act.isNotice());
            other.setNoticedismode(act.getNoticedismode().getCode());
            other.setMessagechannel(act.getMessagechannel());
            other.setNoticecontent(act.getNoticecontent());

            // 消息用户
            other.getTaskTemplateActMsg().clear();
            // New entries are built with the same user type and user, so the other activities do
            // not share entry objects with the source.
            for (TaskTemplateActMsgEntry msg : act.getTaskTemplateActMsg()) {
                TaskTemplateActMsgEntry subEntry = new TaskTemplateActMsgEntry(null);
                subEntry.setUsertype(msg.getUsertype().getCode());
                subEntry.setUser(msg.getUser());
                other.getTaskTemplateActMsg().add(subEntry);
            }
        }

        cacheTaskTemplateModel(this.getTaskTemplateModel());
        setModify(true);
        this.getView().showSuccessNotification(ResManager.loadKDString("已应用至所有活动。", "TaskTemplateConfigPlugin_9", "fi-bcm-formplugin"));
    }

    private void openReportTemplate(String eKey) {
        // The template's scene ids are passed to the picker together with the current selection.
        List<Long> sceneIds = this.getTaskTemplateModel().getTaskTemplateScene()
                .stream().map(e -> e.getBasedataid()).collect(Collectors.toList());
        TaskTemplateActModel act = getActivityModel();
        if (currentActNull(act)) {
            return;
        }
        // For a cycle-table activity the numbers come from TaskReportHelper by template ids;
        // otherwise they are the stored template numbers.
        List<TaskTemplateActTplEntry> tplList = act.getTaskTemplateActTpl();
        // 取已经配置的模板，若配置了周期性报表模板，则需反查出其下的所有代表性子表
        List<String> templateNumbers = !act.isCycletable() ?
                this.getTemplateNumbers() :
                TaskReportHelper.getTemplateNumbersByCycletable(getModelId(),
                        tplList.stream().map(e -> e.getTemplateid()).collect(Collectors.toList()));
        // The picker is opened under the button key, so its result comes back in closedCallBack as
        // BTN_REPORTTEMPLATE.
        TaskCommonHelper.openReportTemplate(this, eKey, getModelId(), templateNumbers, sceneIds, act.isCycletable(), this.isEnable(), null);
    }

    /**
     * 校验模板重复性，若要新增的模板与其他报表提报活动模板重复，提示“与已存在的活动报表重复”，避免报表提报重复
     */
    private boolean isRepeatTemplate(TaskTemplateActModel act, List<TaskTemplateActTplEntry> currentActTpls) {
        // Only a ReportSubmit activity with at least one template is checked; all others return
        // false. Whether the list is cycle-table based is taken from its first entry.
        if (act.getRelevantop() == TaskRelaOperEnum.ReportSubmit
                && !CollectionUtils.isEmpty(currentActTpls)) {
            boolean isRepeat = false;
            Map<Long, Set<Long>> allTemplates = getAllTemplateByReportSubmit();
            boolean isCycletable = currentActTpls.get(0).isCycletable();
            // 获取当前活动所有模板（考虑了周期性报表）
            Map<Long, Set<Long>> cycleMap = isCycletable ?
                    CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(),
                            currentActTpls.stream().map(e -> e.getTemplateid()).collect(Collectors.toSet()))
                    : null;

            // 1、排除当前报表提报活动；2、若选了周期性报表，校验是否有交集
            Set<Map.Entry<Long, Set<Long>>> allTemplatesNoCurrent = allTemplates.entrySet().stream()
                    .filter(e -> !Objects.equals(act.getId(), e.getKey()))
                    .collect(Collectors.toSet());
            // Non-cycle example: another activity holds {11, 12} and the current one picks 12,
            // giving a repeat. Cycle example: template 5 expands to {21, 22} and another activity
            // holds {22}, which intersects, also giving a repeat.
            for (TaskTemplateActTplEntry tpl : currentActTpls) {
                Map.Entry<Long, Set<Long>> exist = null;
                Long tplId = tpl.getTemplateid();
                // A template missing from the cycle map gets an empty set, so it cannot intersect
                // anything.
                Set<Long> tplByCycle = null != cycleMap && cycleMap.containsKey(tplId) ?
                        cycleMap.get(tplId) : Collections.emptySet();
                if (isCycletable) {
                    for (Map.Entry<Long, Set<Long>> e : allTemplatesNoCurrent) {
                        Set<Long> temp = new HashSet<>(tplByCycle);
                        temp.retainAll(e.getValue());
                        if (CollectionUtils.isNotEmpty(temp)) {
                            exist = e;
                            break;
                        }
                    }
                } else {
                    // Without cycle tables a plain membership test against each other activity's
                    // set is enough.
                    exist = allTemplatesNoCurrent.stream()
                            .filter(e -> e.getValue().contains(tplId))
                            .findFirst().orElseGet(() -> null);
                }
                // The first conflict shows one tip and ends the loop.
                if (null != exist) {
                    isRepeat = true;
                    this.getView().showTipNotification(ResManager.loadKDString("与已存在的活动报表重复，请检查。", "TaskTemplateConfigPlugin_13", "fi-bcm-formplugin"));
                    break;
                }
            }

            return isRepeat;
        }
        return false;
    }

    /**
     * 获取所有报表提报活动及对应的模板、周期性报表对应的子表
     */
    private Map<Long, Set<Long>> getAllTemplateByReportSubmit() {
        // Maps each Report activity with ReportSubmit operation to the template ids it covers; the
        // caller drops the activity being checked by id. The map is built inside ThreadCache.get
        // under a fixed key.
        return ThreadCache.get("getAllTemplateByReportSubmit", () -> {

            // 所有报表提报活动
            List<TaskTemplateActModel> reportSubmitAct = this.getTaskTemplateModel().getTaskTemplateAct().stream()
                    .filter(e -> e.getActType() == TaskActivityTypeEnum.Report
                            && e.getRelevantop() == TaskRelaOperEnum.ReportSubmit)
                    .collect(Collectors.toList());

            Map<Long, Set<Long>> allTemplatesMap = new HashMap<>(reportSubmitAct.size());

            for (TaskTemplateActModel act : reportSubmitAct) {
                Set<Long> allTemplates = new HashSet<>(act.getTaskTemplateActTpl().size());
                Set<Long> tplByAct = act.getTaskTemplateActTpl().stream()
                        .map(e -> e.getTemplateid())
                        .collect(Collectors.toSet());
                // A non-cycle activity covers its template ids; a cycle-table one covers the
                // sub-table ids of all its templates, flattened into one set.
                if (!act.isCycletable()) {
                    allTemplates.addAll(tplByAct);
                } else {
                    // 获取周期性报表模板下的所有子表
                    Map<Long, Set<Long>> cycleMap = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), tplByAct);
                    // A null cycle map adds nothing, but the activity is still put with an empty
                    // set.
                    if (null != cycleMap) {
                        allTemplates.addAll(cycleMap.entrySet().stream()
                                .flatMap(e -> e.getValue().stream())
                                .collect(Collectors.toSet()));
                    }
                }
                allTemplatesMap.put(act.getId(), allTemplates);
            }
            return allTemplatesMap;
        });
    }

    private void enable(String itemKey) {
        // btn_enable sets status "1", any other key "0"; the operation name is used in both the
        // log and the notification.
        boolean isEnable = Objects.equals("btn_enable", itemKey);
        String updateEnable = isEnable ? "1" : "0";
        // 操作名称
        String opName = isEnable ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName();

        List<Object> ids = Lists.newArrayList(new Object[]{this.getTaskTemplateModel().getId()});
        // Only this template's id is updated; itemClick reloads the model afterwards so the view
        // reflects the new status.
        TaskTemplateHelper.updateStatus(ids, isEnable, updateEnable);

        String objNumber = this.getTaskTemplateModel().getNumber();
        writeSuccessLog(opName, objNumber);
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "TaskTemplateListPlugin_13", "fi-bcm-formplugin"), opName));
    }
}
