/*
 * Serves a list of intelligent-schedule log records that is scoped to one model, and exports those
 * records to Excel. The list provider swaps in a virtual showexecutor field and records it in
 * newListFields. beforePackageData then adds that property to each page's row type and fills it
 * with the executor's name. The model field drives the list: changing it refreshes the list and
 * clears the selection, and setFilter limits every query to the current model id. The export
 * button exports the selected rows, or every row of the model when none are selected, through an
 * import template and a browser download.
 */
package kd.fi.bcm.formplugin.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ComboListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DispatchTypeEnum;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

public class IntellScheduleLogListPlugin extends AbstractBaseListPlugin {
    private static final String M_MODEL ="model";
    private static final String EXPORT = "btn_export";
    private static final String BILL_LIST_AP = "billlistap";
    private static final String SHOW_EXECUTOR = "showexecutor";
    private static final String EXECUTOR = "executor";
    private static final String NUMBER = "number";
    /**
     * Shared between the custom provider, which adds to it, and beforePackageData, which reads it;
     * entries are only ever added, never removed.
     */
    private List<ListField> newListFields = new ArrayList<>(10);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Needed so that itemClick receives toolbar clicks, including btn_export.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Copies the model that was passed in by whoever opened this list into the model field.
        this.setValue(M_MODEL,this.getView().getFormShowParameter().getCustomParam(M_MODEL));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        IFormView view = this.getView();
        // An anonymous subclass lets the field list be patched before the base provider stores it.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public void setListFields(List<ListField> listFields) {
                for (ListField listField : listFields) {
                    // showexecutor has no backing property in the entity, so a bare
                    // DynamicProperty with the same name is attached and the column can be filled
                    // later.
                    if (SHOW_EXECUTOR.equals(listField.getFieldName())) {
                        // 显示执行人增加的虚拟字段
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName(SHOW_EXECUTOR);
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    }
                }
                // Called after patching so the base provider keeps the attached virtual property.
                super.setListFields(listFields);
                // 预加载调度类型
                ComboListColumn comboList = (ComboListColumn) view.getControl("combolistcolumnap");
                ComboProp fieldProp = (ComboProp) comboList.getSrcFieldProp();
                // Each DispatchTypeEnum constant becomes one combo item, with getValue as the
                // stored value and getName as the display text. The items replace whatever the
                // column already had.
                List<ValueMapItem> items = Arrays.stream(DispatchTypeEnum.values()).map(dispatchTypeEnum -> new ValueMapItem(null, dispatchTypeEnum.getValue(), new LocaleString(dispatchTypeEnum.getName()))).collect(Collectors.toList());
                fieldProp.setComboItems(items);
            }
        });
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // The page's row type must own the virtual property before the loop below can set
        // showexecutor on each row.
        for (ListField newListField : newListFields) {
            // 显示执行人增加的虚拟字段
            e.getPageData().getDynamicObjectType().addProperty((DynamicProperty)newListField.getFieldProp());
        }
        for (DynamicObject pageDatum : e.getPageData()) {
            // Rows with no executor get an empty string instead of a name.
            pageDatum.set(SHOW_EXECUTOR,setShowType(pageDatum.getDynamicObject(EXECUTOR)));
        }

    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        // Applies only to the execoperation column and only when the app is RPT; every other
        // column keeps its full set of filter choices.
        if ("execoperation".equals(args.getListFieldKey()) && ApplicationTypeEnum.RPT.getAppnum().equals(this.getBizAppId())) {
            List<ValueMapItem> newComItems = new ArrayList<>();
            Iterator<ValueMapItem> iterator = args.getComboItems().iterator();

            while(iterator.hasNext()) {
                ValueMapItem valueMapItem = iterator.next();
                // Keeps the items whose value is 4, 1, 3 or 7, in their original order, and drops
                // all others from the filter.
                if ("4".equals(valueMapItem.getValue()) || "1".equals(valueMapItem.getValue())|| "3".equals(valueMapItem.getValue())|| "7".equals(valueMapItem.getValue())) {
                    newComItems.add(valueMapItem);
                }
            }

            // If no item matches, the filter ends up with an empty choice list.
            args.setComboItems(newComItems);
        }
        super.listColumnCompareTypesSet(args);
    }

    /**
     * Reads the executor's name, or returns an empty string when a row has no executor linked. The caller passes
     * each row's executor without a null check.
     */
    private String setShowType(DynamicObject dy){

        return dy == null ? StringUtils.getEmpty() : dy.getString("name");


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name){
            case M_MODEL:
                // Only the first change entry is checked. Clearing the model is undone by putting
                // the old value back.
                if (e.getChangeSet()[0].getNewValue()==null){
                    this.setValue(M_MODEL,e.getChangeSet()[0].getOldValue());
                }else {
                    BillList billListAp = this.getBillListAp();
                    // Refreshing re-queries with the model filter. Clearing the selection keeps
                    // rows chosen under the previous model out of the next export.
                    billListAp.refresh();
                    billListAp.clearSelection();
                }
                break;
            default: break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case EXPORT:
                ListSelectedRowCollection selectedRows = this.getBillListAp().getSelectedRows();
                QFilter qFilter;
                // With no selection, every log of the current model is exported. Otherwise only
                // the selected ids are exported; for example, selecting rows with keys 101 and 102
                // gives id in [101, 102].
                if (selectedRows.isEmpty()){
                   qFilter = new QFilter(M_MODEL, "=", Long.valueOf(this.getModelId()));
                }else {
                    // Keys go through toString and Long.valueOf, so a key that is not numeric
                    // throws NumberFormatException.
                    List<Long> ids = selectedRows.stream().map(row -> Long.valueOf(row.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                    qFilter = new QFilter("id", "in", ids);
                }
                // An empty template number makes the template lookup go by the business object
                // number instead.
                this.exportLogData("bcm_intelschedule_log", qFilter.toArray(), ResManager.loadKDString("智能调度日志","IntellScheduleLogListPlugin_0","fi-bcm-formplugin",new Object[0]), StringUtils.getEmpty());
                // Runs only after the export returns; if the export throws, no operation log is
                // written.
                this.writeLogWithEntityNumber("bcm_intelschedule_log" , ResManager.loadKDString("导出", "AbstractRptAdjustDraftBasePlugin_27", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("日志导出成功", "IntellScheduleListPlugin_15", "fi-bcm-formplugin", new Object[0]));
                break;
            default: break;
        }
    }

    /**
     * Looks up an export template, loads the matching records, and sends a download action to the
     * client.
     */
    private  void exportLogData(String entityName, QFilter[] qFilters, String filename, String templateNumber) {
        if (qFilters.length == 0) {
            return;
        } else {
            if (StringUtils.isEmpty(filename)) {
                filename = ResManager.loadKDString("导出数据", "BCMBaseFunction_7", "fi-bcm-formplugin");
            }

            String entityNameImp = entityName;
            QFBuilder filters = new QFBuilder();
            // Without a template number, any template bound to the entity is accepted; with one,
            // only that exact template is used.
            if (StringUtil.isEmptyString(templateNumber)) {
                filters.add(new QFilter("bizobject.number", "=", entityNameImp));
            } else {
                filters.add(new QFilter(NUMBER, "=", templateNumber));
            }

            String tempLateType = "templatetype";
            // Accepts templates typed IMPT or ones with no type at all.
            filters.add((new QFilter(tempLateType, "=", "IMPT")).or(new QFilter(tempLateType, "is null", null)));
            // Fetches at most two template keys, and only the first is used.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters.toArray(), StringUtils.getEmpty(), 2);

            try {
                FormView formView = (FormView)this.getView();
                String routeAppId = formView.getFormShowParameter().getServiceAppId();
                // Records come from the cache in the order of the returned map's values.
                DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityName,qFilters).values().toArray(new DynamicObject[0]);
                // If no template was found, get(0) throws inside the try and the user sees the
                // "check the export template" message.
                String url = ExportUtil.export(dys, pkIds.get(0), routeAppId, entityNameImp, filename + ".xlsx");
                // Registers the URL for authorised download under bcm_intelschedulelist before the
                // client is told to fetch it.
                DownFileUtil.authorizedDownLoadFileUrl4CM(url, "bcm_intelschedulelist");
                if (StringUtils.isNotEmpty(url)) {
                    this.getView().getService(IClientViewProxy.class).addAction("download", url);
                }

            } catch (Exception e) {
                // Logs a summary of the cause, then rethrows it as a business exception that
                // carries the template hint.
                watchlogger.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                throw new KDBizException(e, new ErrorCode(StringUtils.getEmpty(), ResManager.loadKDString("请检查导出模板是否存在。", "BCMBaseFunction_8", "fi-bcm-formplugin")), new Object[0]);
            }
        }
    }

    private BillList getBillListAp(){
        return (BillList) this.getView().getControl(BILL_LIST_AP);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Every list query is limited to the current model id, and this filter is added on top of
        // any filters the base class set.
        e.getQFilters().add(new QFilter(M_MODEL, "=", Long.valueOf(this.getModelId())));
    }

    @Override
    public void exportData(String entityName, QFilter[] qFilters, String filename, String templateNumber){
        if (qFilters.length == 0){
            return;
        }
        if (StringUtils.isEmpty(filename)) {
            filename = ResManager.loadKDString("导出数据","AbstractBaseListPlugin_9" , "fi-bcm-formplugin");
        }
        QFBuilder filters = new QFBuilder();
        if (StringUtil.isEmptyString(templateNumber)) {
            filters.add(new QFilter("bizobject.number", "=", entityName));
        } else {
            filters.add(new QFilter(NUMBER, "=", templateNumber));
        }
        filters.add((new QFilter("templatetype", "=", "IMPT")).or(new QFilter("templatetype", "is null", null)));
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate",
                filters.toArray(), "", 2);
        try {
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityName,qFilters).values().toArray(new DynamicObject[0]);
            // No records match, so the user gets a notice instead of an empty workbook.
            if (dys.length ==0){
                this.getView().showTipNotification(ResManager.loadKDString("当前体系没有可导出的智能调度日志。","IntellScheduleLogListPlugin_1","fi-bcm-formplugin",new Object[0]));
                return;
            }
            // If the template list is empty, get(0) throws here and the catch below reports a
            // missing template.
            String url = ExportUtil.export(dys, pkIds.get(0), routeAppId, entityName, filename + ".xlsx");
            if (StringUtils.isNotEmpty(url)) {
                this.getClientViewProxy().addAction("download", url);
            }
        } catch (Exception e) {
            log.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在。","AbstractBaseListPlugin_10","fi-bcm-formplugin")));
        }
    }


}
