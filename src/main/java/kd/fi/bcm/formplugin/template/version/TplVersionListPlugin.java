/*
 * Shows the list of records whose group equals the "group" custom parameter, and fills a computed
 * start-period column for each row. beforePackageData queries each template's start period once
 * and stores the map in the page cache, and packageData reads it back for every startperiod cell.
 * Toolbar clicks open bcm_tplversionedit as a modal dialog with an action id. closedCallBack uses
 * that id to either pass the new version up to the parent or refresh the list. Opening a template,
 * by toolbar or by opening a row, hands a primary key to the parent view and closes this one.
 */
package kd.fi.bcm.formplugin.template.version;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 模板版本列表插件. <br>
 * 1. 列表按传入参数group过滤出该模板的所有版本. <br>
 * 2. 点击菜单"newversion"，打开"bcm_tplversionedit"页面生成新版本. <br>
 * 3. 点击菜单"btn_modifyinfo"，打开"bcm_tplversionedit"页面修改选中的版本. <br>
 * 4. 双击列表, 或者点菜单"btn_opentpl"，关闭该列表页面，返回版本ID给父页面.
 */
public class TplVersionListPlugin extends AbstractListPlugin implements CreateListDataProviderListener {


    private static final String ctl_billlistap = "billlistap";
    /**
     * Page-cache key shared by two methods: beforePackageData writes the serialized
     * template-id-to-period-name map under it, and packageData reads it back for each cell.
     */
    private static final String CACHE_STARTPERIODS = "cache_startperiods";
    /**
     * Serves as the toolbar item key, as the close-callback action id of the new-version dialog
     * and as the parent page-cache key that is set to "true".
     */
    private static final String btn_newversion = "newversion";
    private static final String btn_delversion = "delversion";
    /**
     * Close-callback action id of the modify dialog; the toolbar item that opens it is
     * btn_modifyinfo.
     */
    private static final String action_modify = "action_modify";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getBillList();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Required so that itemClick receives clicks from the advcontoolbarap toolbar.
        addItemClickListeners(new String[]{"advcontoolbarap"});
        // 获取列表时注册列表数据提供者监听
        final BillList billList = getBillList();
        billList.addCreateListDataProviderListener(this::createListDataProvider);
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection superData = super.getData(start, limit);


                return superData;
            }
        });
    }

    @Override
    public void beforePackageData(final BeforePackageDataEvent e) {
        // 1.根据group查询该分组下的所有模板id
        final Long group = (Long) getView().getFormShowParameter().getCustomParam("group");
        // Without a group, nothing is queried and the cache is not written; the same holds when
        // the group matches no templates.
        if (group != null) {
            final List<Long> ids = new ArrayList<>(16);
            QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{new QFilter("group", "=", group)})
                    .forEach(t -> ids.add(t.getLong("id")));
            if (!ids.isEmpty()) {
                // 2.查询各模板的起始期间名称
                final Map<Long, String> startPeriodMap = new HashMap<>(16);
                // If a template has several start-period rows, the one read last overwrites the
                // earlier ones in the map.
                QueryServiceHelper.query("bcm_temp_startperiod", "template.id,startperiod.name", new QFilter[]{new QFilter("template", "in", ids)})
                        .forEach(c -> startPeriodMap.put(c.getLong("template.id"), c.getString("startperiod.name")));
                // 3.把结果放入pagecache.
                this.getPageCache().put(CACHE_STARTPERIODS, ObjectSerialUtil.toByteSerialized(startPeriodMap));
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // 这里对列表上的动态字段startperiod进行赋值，赋值的内容是模板的起始期间名称
        if (DynamicTextColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            final String key = ((DynamicTextColumnDesc) e.getSource()).getKey();
            if ("startperiod".equals(key)) {
                // Stays empty unless the cache exists and holds this row's id, so a row with no
                // start-period record shows a blank cell.
                String periodName = "";
                if (getPageCache().get(CACHE_STARTPERIODS) != null) {
                    final Map<Long, String> cacheMap = (Map<Long, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CACHE_STARTPERIODS));
                    // 按当前行的模板id从pagecache中取起始期间名称
                    final long id = e.getRowData().getLong("id");
                    if (cacheMap.get(id) != null) {
                        periodName = cacheMap.get(id);
                    }
                }
                e.setFormatValue(periodName);
            }
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        if (btn_newversion.equals(actionId)) {
            // 生成完新版本的回调返回,需要把数据返回给父页面
            final Object returnData = closedCallBackEvent.getReturnData();
            // A null return value means the dialog closed without producing a version.
            if (returnData != null) {
                final IFormView view = getView();
                final IFormView parentView = view.getParentView();
                if (parentView != null) {
                    // The flag is set in the parent's page cache before the data is returned. With
                    // no parent, neither step happens, but this view still closes.
                    parentView.getPageCache().put(btn_newversion, "true");
                    view.returnDataToParent(returnData);
                }
                view.close();
            } else {
                // 没有返回数据，直接刷新列表
                final BillList billList = getBillList();
                billList.refresh();
            }
        } else if (action_modify.equals(actionId)) {
            // 编辑完版本的回调返回,需要刷新列表
            final BillList billList = getBillList();
            billList.refresh();
        }
    }

    /**
     * Returns the list control. createListDataProvider is registered on it once, in
     * registerListener, not on each call.
     */
    public BillList getBillList() {
        final BillList billList = getControl(ctl_billlistap);
        return billList;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        if (btn_newversion.equals(itemKey)) {
            // 生成新版本，需要新增页面
            final FormShowParameter formShowParameter = getView().getFormShowParameter();
            final Long group = (Long) formShowParameter.getCustomParam("group");
            // With no group parameter, the click does nothing and shows no message.
            if (group != null) {
                final Map<String, Object> cus = Maps.newHashMap();
                cus.put("group", group);
                cus.put("style", "new");
                final String caption = ResManager.loadKDString("生成新版本","TplVersionListPlugin_0","fi-bcm-formplugin", new Object[0]);
                openNewVersionPage(btn_newversion, cus, caption);
            }
        } else if (btn_delversion.equals(itemKey)) {
            // 不做处理

        } else if ("btn_modifyinfo".equals(itemKey)) {
            // 修改版本
           final BillList billList = getBillList();
           final ListSelectedRowCollection selectedRows = billList.getSelectedRows();
           if (selectedRows.isEmpty()) {
               final String tip = ResManager.loadKDString("请选择需要修改的模板。","TplVersionListPlugin_1","fi-bcm-formplugin", new Object[0]);
               getView().showTipNotification(tip);
               return;
           }
           final Map<String, Object> cus = Maps.newHashMap();
           // 传入选中记录的主键
           cus.put("pkId",selectedRows.get(0).getPrimaryKeyValue());
           cus.put("style", "modify");
           final String caption = ResManager.loadKDString("修改版本","TplVersionListPlugin_2","fi-bcm-formplugin", new Object[0]);
            openNewVersionPage(action_modify, cus, caption);
        } else if ("btn_opentpl".equals(itemKey)) {
            final BillList billList = getBillList();
            final ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            final IFormView view = getView();
            if (selectedRows.isEmpty()) {
                final String tip  = ResManager.loadKDString("请选择需要打开的模板。","TplVersionListPlugin_3","fi-bcm-formplugin", new Object[0]);
                view.showTipNotification(tip);
                return;
            }
            final IFormView parentView = view.getParentView();
            if (parentView != null) {
                // The first selected row's primary key goes to the parent, and the view closes
                // whether or not a parent exists.
                view.returnDataToParent(selectedRows.get(0).getPrimaryKeyValue());
            }
            view.close();
        }
    }

    /**
     * The actionId passed to CloseCallBack comes back through getActionId in closedCallBack, which
     * uses it to choose the new-version or modify handling.
     */
    private void openNewVersionPage(String actionId, Map<String, Object> cus, String caption) {
        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tplversionedit");
        formShowParameter.setCustomParams(cus);
        formShowParameter.setCaption(caption);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        getView().showForm(formShowParameter);
    }


    @Override
    public void setFilter(final SetFilterEvent e) {
        // 按传入的group过滤出该模板的所有版本，未传入group时不显示任何数据
        final FormShowParameter formShowParameter = getView().getFormShowParameter();
        final Long group = (Long) formShowParameter.getCustomParam("group");
        if (group == null) {
            // The condition 1 != 1 is never true, so the list stays empty.
            e.addCustomQFilter(QFilter.of("1 != 1"));
        } else {
            // This reads the same group parameter that beforePackageData and the new-version click
            // read.
            e.addCustomQFilter(QFilter.of("group = ?", group));
        }
    }

    /**
     * Opening a row does not show its bill form. Instead, the primary key of the opened row is
     * returned to the parent, similar to btn_opentpl.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        final IFormView view = getView();
        final IFormView parentView = view.getParentView();
        final BillList billList = getBillList();
        final ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (parentView != null) {
            // The key comes from the event's row being opened, not from the current selection.
            view.returnDataToParent(e.getParameter().getPkId());
        }
        view.close();
    }

}
