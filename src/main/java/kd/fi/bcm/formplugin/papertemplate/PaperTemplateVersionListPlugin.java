/*
 * Backs a list of paper template versions that is filtered to the group and model passed in by the
 * opening form. Toolbar clicks open a modal edit form for a new or changed version, and
 * closedCallBack routes its result by action id. A new-version result goes back to the parent, and
 * the list closes; otherwise the list refreshes. Opening a template, by button or by showing a
 * row, returns the row's primary key to the parent and closes the view. getBillList attaches this
 * plugin's data-provider listener on every call, and several lifecycle methods call it just for
 * that.
 */
package kd.fi.bcm.formplugin.papertemplate;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.LongUtil;

public class PaperTemplateVersionListPlugin extends AbstractListPlugin implements CreateListDataProviderListener {

    // 控件
    private static final String ctl_billlistap = "billlistap";

    // 工具按钮
    private static final String btn_newversion = "newversion";
    private static final String btn_delversion = "delversion";

    // action
    private static final String action_modify = "action_modify";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Called only to attach the data-provider listener to the list; the returned control is
        // not used here.
        getBillList();
    }

    /**
     * 控件注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks on the "advcontoolbarap" toolbar items to itemClick below.
        addItemClickListeners("advcontoolbarap");
        getBillList();
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The anonymous provider hands back the base page of data unchanged, so it filters or
        // reshapes nothing.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                return super.getData(start, limit);
            }
        });
    }

    /**
     * 弹框回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 绑定新版本回调
        if (btn_newversion.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Non-null return data means the edit form produced a version, so it goes to the
            // parent and this list closes; a null result, such as a cancel, only refreshes the
            // rows.
            if(returnData != null){
                IFormView view = this.getView();
                IFormView parentView = view.getParentView();
                // The list may be opened with no parent; it still closes, but the data is dropped.
                if (parentView != null) {
                    view.returnDataToParent(returnData);
                }
                view.close();
            }else{
                BillList billList = getBillList();
                billList.refresh();
            }
        }else if(action_modify.equals(actionId)){
            // A modify callback always refreshes, whatever the edit form returned.
            BillList billList = getBillList();
            billList.refresh();
        }
    }

    /**
     * 获取列表控件
     */
    public BillList getBillList(){
        BillList billList = getControl(ctl_billlistap);
        // Each call registers the listener again, so the callers above and below all add one.
        billList.addCreateListDataProviderListener(this::createListDataProvider);
        return billList;
    }


    /**
     * 工具栏按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both params are cast straight to Long, so a param of another boxed type would throw
        // ClassCastException; a missing param gives null and is still put into the map.
        Long group = (Long)formShowParameter.getCustomParam("group");
        Long model = (Long)formShowParameter.getCustomParam("model");
        Map<String,Object> cus = Maps.newHashMap();
        cus.put("group", group);
        cus.put("model", model);
        // 新增版本
        if (btn_newversion.equals(itemKey)) {
            // With no group the new-version click does nothing and shows no message.
            if (group != null) {
                cus.put("style","new");
                String caption = ResManager.loadKDString("生成新版本","TplVersionListPlugin_0",
                    "fi-bcm-formplugin", new Object[0]);
                openNewVersionPage(btn_newversion,cus, caption);
            }
            // 删除版本：此处不做处理
        }else if(btn_delversion.equals(itemKey)){

            // 修改信息
        }else if("btn_modifyinfo".equals(itemKey)){
            BillList billList = getBillList();
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Only the first selected row is edited even when several are selected.
            if (selectedRows.size() <= 0) {
                String tip = ResManager.loadKDString("请选择需要修改的模板。","TplVersionListPlugin_1",
                    "fi-bcm-formplugin", new Object[0]);
                this.getView().showTipNotification(tip);
                return;
            }
            // 获取已选中的数据
            cus.put("pkId",selectedRows.get(0).getPrimaryKeyValue());
            cus.put("style","modify");
            String caption = ResManager.loadKDString("修改版本","TplVersionListPlugin_2",
                "fi-bcm-formplugin", new Object[0]);
            // Uses action_modify, so on close closedCallBack refreshes the list rather than
            // returning data to the parent.
            openNewVersionPage(action_modify,cus,caption);
        }else if("btn_opentpl".equals(itemKey)){
            BillList billList = getBillList();
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            IFormView view = this.getView();

            if(selectedRows.size() <= 0){
                ResManager.loadKDString("请选择需要打开的模板。","TplVersionListPlugin_3",
                    "fi-bcm-formplugin", new Object[0]);
                view.showTipNotification(ResManager.loadKDString("请选择需要打开的模板。","TplVersionListPlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Hands the first selected row's primary key to the parent as the chosen template,
            // then closes the list.
            IFormView parentView = view.getParentView();
            if (parentView != null) {
                view.returnDataToParent(selectedRows.get(0).getPrimaryKeyValue());
            }
            view.close();
        }
    }

    /**
     * 打开生成新版页面
     * @param actionId 回调标识
     * @param cus 自定义参数
     * @param caption 页面标题
     */
    private void openNewVersionPage(String actionId, Map<String, Object> cus, String caption) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(getVersionEditForm());
        formShowParameter.setCustomParams(cus);
        formShowParameter.setCaption(caption);
        // Opens modally, with a callback tagged by actionId; closedCallBack uses that tag to tell
        // a new-version close from a modify close.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(formShowParameter);
    }
    public String getVersionEditForm() {
        // Form id opened by openNewVersionPage for both new and modify.
        return "bcm_papertplversionedit";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // A filter is added only when LongUtil.isvalidLong accepts the param; for example, group
        // 1001 adds group = 1001, and an absent or rejected value leaves that field unfiltered.
        if (LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("group"))){
            Long group = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("group").toString());
            e.addCustomQFilter(new QFilter("group","=",group));
        }
        if (LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("model"))){
            Long model = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("model").toString());
            e.addCustomQFilter(new QFilter("model","=",model));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Showing a row returns the focused row's primary key to the parent and closes this view,
        // as the open-template button does.
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        BillList billList = getBillList();
        Object focusPkId = billList.getFocusRowPkId();
        if (parentView != null) {
            view.returnDataToParent(focusPkId);
        }
        view.close();
    }
}
