/*
 * List page for task templates. It limits the model picker to models the user has permission on,
 * restores a model chosen earlier, and filters the bill list to rows with the selected model and
 * comefrom 0. Toolbar items open new or edit pages, change enable status, refresh, or delete after
 * a confirm box; confirmCallBack and closedCallBack carry those flows on once the box or the child
 * page closes. A new template that comes back with a valid id, and any list hyperlink click, opens
 * the setting page for that template. The page cache key KEY_MODEL_ID holds the current model id
 * as a string and is rewritten on every refresh.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskTemplateHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this plugin to the model
 * field's F7 picker.
 */
public class TaskTemplateListPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener {

    /**
     * 当前体系
     */
    private static final String MODEL = "model";
    /**
     * 列表容器
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * 来源渠道
     */
    private static final String COMEFROM = "comefrom";
    /**
     * These keys are matched against the item key in itemClick, the action id in closedCallBack
     * and the callback id in confirmCallBack.
     */
    private static final String BTN_NEW = "btn_new";
    private static final String BTN_NEW_STANDARD = "btn_new_standard";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_DELETE = "btn_delete";
    public static final String BTN_ENABLE = "btn_enable";
    public static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_BASEINFO = "btn_baseinfo";
    /**
     * String values of the template's enable field, compared in the delete check and in enable.
     */
    public static final String ENABLE = "1";
    public static final String DISABLE = "0";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // After the base registration, the model field gets this plugin as its F7 listener, and
        // list hyperlink clicks are routed to hyperLinkClick.
        super.registerListener(e);

        ((BasedataEdit) getControl(MODEL)).addBeforeF7SelectListener(this);
        ((BillList) getControl(BILLLISTAP)).addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The standard-template button is shown only when isRPT() is false.
        getView().setVisible(!isRPT(), BTN_NEW_STANDARD);
        // 限制体系为被分配了权限的体系
        Set<Long> limitedModelIds = MemberPermHelper.getLimitedModelListByUser();
        ((BasedataEdit) getControl(MODEL)).setQFilter(new QFilter("id", "in", limitedModelIds));
        // 记录选择的体系
        loadByUserSelect(limitedModelIds);
        // Runs after loadByUserSelect so the filter uses the restored model, or 0 when no model
        // was restored.
        refreshBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String keyName = e.getProperty().getName();
        // Only a change to the model field reloads the list; all other fields fall through to
        // default.
        switch (keyName) {
            case MODEL:
                refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);

        beforeF7SelectEvent.getProperty().getName();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_NEW:
            case BTN_NEW_STANDARD:
                openNew(itemKey);
                break;
            case BTN_BASEINFO:
                openEdit(itemKey);
                break;
            case BTN_ENABLE:
            case BTN_DISABLE:
                enable(itemKey);
                // Refreshes even when enable returned early because nothing was selected.
                refreshBillList();
                break;
            case BTN_REFRESH:
                refreshBillList();
                break;
            case BTN_DELETE:
                // With no selected rows, isSelect has already shown a tip.
                if (!isSelect()) {
                    return;
                }
                DynamicObjectCollection list = getDynBySelectIds();
                // If even one selected template has enable "1", the whole delete is refused; the
                // first enabled row is enough to block it.
                DynamicObject dyn = list.stream()
                        .filter(e -> Objects.equals(ENABLE, e.getString("enable")))
                        .findFirst()
                        .orElseGet(() -> null);
                if (Objects.nonNull(dyn)) {
                    getView().showTipNotification(ResManager.loadKDString("选择的模板包含处于启用状态下的模板，不可删除。", "TaskTemplateListPlugin_11", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                String msg = ResManager.loadKDString("确认要删除选中的模板吗？", "TaskTemplateListPlugin_3", "fi-bcm-formplugin", new Object[]{});
                // The callback id BTN_DELETE makes confirmCallBack run the delete.
                getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELETE, this));
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();
        // 判断点击结果
        if (!MessageBoxResult.Yes.equals(evt.getResult())) {
            return;
        }
        switch (callBackId) {
            case BTN_DELETE:
                delete();
                refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        switch (actionId) {
            case BTN_NEW:
            case BTN_NEW_STANDARD:
            case BTN_BASEINFO:
                // If the child page did not return a valid long id, the list is not refreshed and
                // no further page opens.
                if (!LongUtil.isvalidLong(e.getReturnData())) {
                    return;
                }
                refreshBillList();
                // Editing base info only shows a success tip; the two new actions go on to open
                // the setting page for the returned template id.
                if (Objects.equals(BTN_BASEINFO, actionId)) {
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskTemplateListPlugin_4", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                Long taskTemplateId = (Long) e.getReturnData();
                TaskCommonHelper.openSettingPage(this.getView(), getModelId(), taskTemplateId, getTaskTemplateName(taskTemplateId));
                break;
            default:
                break;
        }
    }

    /**
     * 列表超链接点击事件
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The clicked row's primary key is the template id, which is also used to look up the name
        // passed to the setting page.
        Long taskTemplateId = (Long) ((BillListHyperLinkClickEvent) e).getCurrentRow().getPrimaryKeyValue();
        TaskCommonHelper.openSettingPage(this.getView(), getModelId(), taskTemplateId, getTaskTemplateName(taskTemplateId));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the list's built-in hyperlink handling, so the click only opens the setting page
        // through hyperLinkClick.
        args.setCancel(true);
    }

    /**
     * 初始化记录当前选择的体系
     */
    protected void loadByUserSelect(Set<Long> limitedModelIds) {

        // 优先取其他单据传参值
        Long modelIdFromConfigPage = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        String modelId;
        // A model id passed in by the calling page wins over the model cached from the user's last
        // choice.
        if (null != modelIdFromConfigPage) {
            modelId = String.valueOf(modelIdFromConfigPage);
        } else {
            // 获取缓存中的体系
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        }

        // The model is set only when an id was found and it is among the permitted models;
        // otherwise the field stays empty and the list is filtered by model 0.
        if (StringUtils.isNotEmpty(modelId)
                && limitedModelIds.contains(Long.valueOf(modelId))) {
            this.setValue(MODEL, modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId);
        }
    }

    /**
     * 加载数据
     */
    private void refreshBillList() {
        // 0L stands in when no model is selected, so the query then matches only rows whose model
        // is 0.
        Long modelId = 0L;
        if (null != getValue(MODEL)) {
            modelId = this.getModelId();
        }

        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        FilterParameter fp = new FilterParameter();

        fp.getQFilters().add(new QFilter(MODEL, "=", modelId));
        // Only templates with comefrom 0 are listed.
        fp.getQFilters().add(new QFilter(COMEFROM, "=", 0L));

        BillList billList = (BillList) this.getControl(BILLLISTAP);
        // 清空选择行
        billList.clearSelection();
        billList.setQueryFilterParameter(fp);
        setColumnDimName();
        billList.refresh();
    }

    /**
     * 验证体系是否选择
     */
    private boolean validateModel() {
        if (Objects.isNull(getValue(MODEL))) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“体系”。", "TaskTemplateListPlugin_0", "fi-bcm-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    /**
     * 判断是否选择数据
     */
    private boolean isSelect() {
        // Returns true when at least one row is selected; with none it shows a tip and returns
        // false.
        boolean isSelect = ((BillList) getControl(BILLLISTAP)).getSelectedRows().size() > 0;
        if (!isSelect) {
            getView().showTipNotification(ResManager.loadKDString("请先选择记录。", "TaskTemplateListPlugin_5", "fi-bcm-formplugin", new Object[]{}));
        }
        return isSelect;
    }

    /**
     * 判断是否选择多条数据
     */
    private boolean isSelectMulti() {
        // Returns true, with a tip, when more than one row is selected. openEdit goes on only when
        // isSelect is true and this is false, so exactly one row must be selected.
        boolean isSelect = ((BillList) getControl(BILLLISTAP)).getSelectedRows().size() > 1;
        if (isSelect) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "TaskTemplateListPlugin_6", "fi-bcm-formplugin", new Object[]{}));
        }
        return isSelect;
    }


    /**
     * 新增
     */
    private void openNew(String actionId) {
        if (!validateModel()) {
            return;
        }
        // The last argument is true only for the standard-template button.
        TaskCommonHelper.openNew(this, actionId, this.getModelId(), Objects.equals(BTN_NEW_STANDARD, actionId));
    }

    /**
     * 编辑
     */
    private void openEdit(String actionId) {
        if (!isSelect() || isSelectMulti()) {
            return;
        }
        Object pkId = ((BillList) getControl(BILLLISTAP)).getSelectedRows().get(0).getPrimaryKeyValue();
        TaskCommonHelper.openEdit(this, actionId, pkId, getModelId());
    }

    /**
     * 删除
     */
    private void delete() {
        List<Object> ids = getSelectIds();
        // Rows are read before the delete so their numbers can still be logged afterwards.
        DynamicObjectCollection list = TaskTemplateHelper.getDynByIds(ids);
        TaskTemplateHelper.delete(ids);
        // Numbers are joined with "|", so templates T01 and T02 are logged as "T01|T02".
        String objNumber = org.apache.commons.lang3.StringUtils.join(list.stream().map(e -> e.getString("number")).collect(Collectors.toList()), "|");
        // 日志写入
        writeSuccessLog(OpItemEnum.DELETE.getName(), objNumber);
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TaskTemplateListPlugin_2", "fi-bcm-formplugin", new Object[]{}));
    }

    /**
     * 获取选中行的主键
     */
    private List<Object> getSelectIds() {
        return ((BillList) getControl(BILLLISTAP)).getSelectedRows().stream()
                .map(e -> e.getPrimaryKeyValue()).collect(Collectors.toList());
    }

    private DynamicObjectCollection getDynBySelectIds() {
        return TaskTemplateHelper.getDynByIds(getSelectIds());
    }

    /**
     * 获取模板名称
     */
    private String getTaskTemplateName(Long templateId) {
        // Looks up a single id; returns an empty string when no row is found.
        List<Object> ids = new ArrayList<>(1);
        ids.add(templateId);
        DynamicObjectCollection list = TaskTemplateHelper.getDynByIds(ids);
        return CollectionUtils.isNotEmpty(list) ? list.get(0).getString("name") : "";
    }

    /**
     * 启用/禁用
     */
    private void enable(String itemKey) {
        if (!isSelect()) {
            return;
        }
        // The clicked button decides both the target enable value and the operation name used in
        // the log and in the tip.
        boolean isEnable = Objects.equals(BTN_ENABLE, itemKey);
        String updateEnable = isEnable ? ENABLE : DISABLE;
        String opName = isEnable ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName();
        List<Object> ids = getSelectIds();
        DynamicObjectCollection list = TaskTemplateHelper.getDynByIds(ids);
        // Collects the selected templates that are already in the target state.
        List<DynamicObject> hasDyn = list.stream().filter(e -> Objects.equals(updateEnable, e.getString("enable"))).collect(Collectors.toList());
        List<Long> hasIds = hasDyn.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // Those templates are dropped from the update. For example, when A is enabled and B is
        // disabled and Enable is clicked, hasIds holds A and only B is passed to updateStatus.
        ids.removeAll(hasIds);
        // 启用/禁用任务
        TaskTemplateHelper.updateStatus(ids, isEnable, updateEnable);
        // The log lists the numbers of all selected templates, including those skipped because
        // they were already in the target state.
        String objNumber = org.apache.commons.lang3.StringUtils.join(list.stream().map(e -> e.getString("number")).collect(Collectors.toList()), "|");
        // 日志写入
        writeSuccessLog(opName, objNumber);
        // The operation name fills the %s in the localized success text.
        getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "TaskTemplateListPlugin_13", "fi-bcm-formplugin", new Object[]{}), opName));
    }


    /**
     * 设置维度列名称
     */
    private void setColumnDimName() {
        // Column titles depend on the current model, so this runs on each refresh before
        // billList.refresh().
        TaskCommonHelper.setColumnDimName(this.getView(), getModelId(), "scene.name", "scenario");
    }
}
