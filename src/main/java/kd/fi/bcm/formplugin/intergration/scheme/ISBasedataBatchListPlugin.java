/*
 * Backs a modal batch page that offers the items not yet mapped to an integration scheme as locked
 * entry rows, and saves the rows the user selects. When the page is created it reads the scheme id
 * and source code passed by its opener and loads the scheme's existing bcm_isbaseentlist numbers.
 * It then fills rows from assistant accounting types (NGACC) or from the fields of the scheme's
 * middle-library entity (MIDLIB). The ensure button turns each selected row into a new
 * bcm_isbaseentlist record, saves them in one call, writes an operation log, and returns true to
 * the opener before closing.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 基础资料批量新增页插件
 */
public class ISBasedataBatchListPlugin extends AbstractBaseListPlugin {
    /**
     * 操作，新增
     *
     * @return 新增
     */
    public static String operationAdd() {
        // Localized operation label, appended to the log description that is built on ensure.
        return ResManager.loadKDString("新增", "ISBasedataBatchListPlugin_0", "fi-bcm-formplugin");
    }

    /**
     * 操作状态，成功
     *
     * @return 成功
     */
    public static String getOperationStatusSuccess() {
        // Status text, appended last to that same description.
        return ResManager.loadKDString("成功", "ISBasedataBatchListPlugin_1", "fi-bcm-formplugin");
    }

    /**
     * 操作状态，失败
     *
     * @return 失败
     */
    public static String getOperationStatusFail() {
        return ResManager.loadKDString("失败", "ISBasedataBatchListPlugin_2", "fi-bcm-formplugin");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the ensure item so that itemClick receives its clicks.
        addClickListeners("ensure");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // 数据模型
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();

        // 方案id
        Object schemeID = this.getView().getFormShowParameter().getCustomParam("schemeId");
        // 基础资料来源：NGACC 或 MIDLIB
        Object entryName = this.getView().getFormShowParameter().getCustomParam("entryName");

        // Filters for the records already mapped to the scheme. Only their number is loaded,
        // because it is the only field used to exclude existing items.
        QFilter filter = new QFilter("scheme", "=", schemeID);
        DynamicObject[] bcmIsbaseentlist = BusinessDataServiceHelper.load
                ("bcm_isbaseentlist",
                        "number",
                        new QFilter[]{filter});
        // Fixed-size list view over the array; both row builders only read it.
        List<DynamicObject> dataList = Arrays.asList(bcmIsbaseentlist);

        TableValueSetter ts = new TableValueSetter();
        // Only NGACC and MIDLIB build rows; any other source, or none, leaves ts empty, so no row
        // is offered.
        if ("NGACC".equals(entryName)) {
            ts = getNGACCTableValueSetter(schemeID, dataList);
        } else if ("MIDLIB".equals(entryName)) {
            ts = getMidTableValueSetter(schemeID, dataList);
        }

        // 批量新增行,setter:值填充器
        model.batchCreateNewEntryRow("entryentity", ts);

        // 获取分录行数，锁定分录结构,不可编辑
        int rowCount = model.getEntryRowCount("entryentity");
        setEntryGridEnable(rowCount);

    }

    /**
     * 锁定分录结构为不可编辑
     *
     * @param rowCount 计数
     */
    private void setEntryGridEnable(int rowCount) {
        // Disables number, name and entitynumber on every created row, so the offered items can be
        // selected but not edited. The scheme and entityform fields are not in this list.
        for (int i = 0; i < rowCount; i++) {
            this.getView().setEnable(false, i, new String[]{"number", "name", "entitynumber"});
        }
    }

    /**
     * 当基础资料为真实的基础资料时,展示尚未映射的辅助核算类型
     *
     * @param schemeID   方案id
     * @param dataList 已映射的基础资料集合
     * @return {@link TableValueSetter}
     */
    private TableValueSetter getNGACCTableValueSetter(Object schemeID, List<DynamicObject> dataList) {

        // Loads every assistant accounting type with no filter. Each type's number is compared
        // with the mapped numbers, and its valuesource.number names the form behind its values.
        DynamicObject[] schemeData = BusinessDataServiceHelper.load("bd_asstacttype",
                "name,number,valuesource.number",
                null);
        List<String> filterList = new ArrayList<>(10);
        // 将已同步的基础资料number放入set集合，去信息集里面查询过滤
        Set<String> set = new HashSet<>(16);
        dataList.forEach(dynamicObject -> {
            set.add(dynamicObject.getString("number"));
        });
        // 过滤获取信息集list,用于映射基础表单
        Stream.of(schemeData)
                .filter(dynamicObject -> !set.contains(dynamicObject.getString("number")))
                .forEach(dynamicObject -> {
                    // filterList gets the value sources of types not yet mapped to the scheme, that
                    // is, of the types offered as rows.
                    String entityForm = dynamicObject.getString("valuesource.number");
                    filterList.add(entityForm);
                });

        // Looks up form metadata ids for the collected value-source numbers, so each row can carry
        // its form id.
        DynamicObject[] entryFrom = BusinessDataServiceHelper.load("bos_formmeta", "id,number", new QFilter[]{
                new QFilter("number", "in", filterList)
        });
        // Maps form number to id. Collectors.toMap throws IllegalStateException if two loaded
        // forms share a number.
        Map<String, String> map = Stream.of(entryFrom).collect(Collectors
                .toMap(dynamicObject -> dynamicObject.getString("number"),
                        dynamicObject -> dynamicObject.getString("id")));
        // 表格填值器:定义表格初始化填值器,所有行数据一起填值
        TableValueSetter ts = new TableValueSetter();
        // Row index. It advances only when a row is written, so rows stay contiguous from 0. With
        // types A, B and C where B is mapped, A goes to row 0 and C to row 1.
        int i = 0;
        // 判断number是否已映射,如果没有则加入表格
        for (DynamicObject schemeDatum : schemeData) {
            String number = schemeDatum.getString("number");
            if (!set.contains(number)) {
                String name = schemeDatum.getString("name");
                String entitynumber = schemeDatum.getString("valuesource.number");
                ts.set("number", number, i);
                ts.set("name", name, i);
                ts.set("scheme", schemeID, i);
                ts.set("entitynumber", entitynumber, i);
                // entityform receives the metadata id, or null when no form was found for that
                // value source.
                ts.set("entityform", map.get(entitynumber), i);
                i++;
            }
        }
        return ts;
    }

    /**
     * 非真实的引用基础资料,比如模型、币种等
     *
     * @param schemeID   选择页的方案id
     * @param dataList 已映射的基础资料集合
     * @return {@link TableValueSetter}
     */
    private TableValueSetter getMidTableValueSetter(Object schemeID, List<DynamicObject> dataList) {
        QFilter schemeFilter = new QFilter("id", "=", schemeID);
        DynamicObject schemeData = BusinessDataServiceHelper.loadSingle("bcm_isscheme",
                "id,middlelib",
                schemeFilter.toArray());
        // The scheme's middlelib reference. Its number is the entity name whose fields become
        // candidate rows, and the whole object is stored as each row's entityform rather than an
        // id.
        DynamicObject metadata = schemeData.getDynamicObject("middlelib");
        String middle = metadata.getString("number");
        // 表格填值器:定义表格初始化填值器,所有行数据一起填值
        TableValueSetter ts = new TableValueSetter();
        // 行号计数器
        int i = 0;
        // All fields of the middle-library entity, keyed by field name; each key is checked
        // against the mapped numbers.
        Map<String, IDataEntityProperty> as = EntityMetadataCache.getDataEntityType(middle).getAllFields();
        // 中间库的字段中，未映射过的加入表格
        for (Map.Entry<String, IDataEntityProperty> entry : as.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().getDisplayName().toString();
            // 判断number是否已映射,如果没有则加入表格
            for (DynamicObject dynamicObject : dataList) {
                String number = (String) dynamicObject.get("number");
                if (number.equals(key)) {
                    break;
                }
                if (!number.equals(key) && dataList.size() - 1 ==
                        dataList.indexOf(dynamicObject)) {
                    ts.set("number", key, i);
                    ts.set("name", value, i);
                    ts.set("scheme", schemeID, i);
                    ts.set("entitynumber", middle, i);
                    ts.set("entityform", metadata, i);
                    i++;
                }
            }
            // With no mapped records the inner loop never runs, so this block adds every field
            // instead.
            if (dataList.size() == 0) {
                ts.set("number", key, i);
                ts.set("name", value, i);
                ts.set("scheme", schemeID, i);
                ts.set("entitynumber", middle, i);
                ts.set("entityform", metadata, i);
                i++;
            }
        }
        return ts;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("ensure".equals(itemKey)) {
            EntryGrid teg = this.getControl("entryentity");
            int[] selectedRows = teg.getSelectRows();
            // Stops with an error when nothing is selected, so no empty save and no log happen.
            if (selectedRows.length == 0) {
                getView().showErrorNotification(ResManager.loadKDString("没有选择基础资料，请选择基础资料后重试。", "ISBasedataBatchListPlugin_3", "fi-bcm-formplugin"));
                return;
            }

            // 事件行对应的数据
            DynamicObjectCollection dyncol = this.getModel().getEntryEntity("entryentity");
            List<DynamicObject> dyList = new ArrayList<>(16);
            StringBuilder number = new StringBuilder();
            for (int row : selectedRows) {
                // Selected row indexes are positions in the entry collection.
                DynamicObject obj = dyncol.get(row);
                DynamicObject bcmBaseMapParams = BusinessDataServiceHelper
                        .newDynamicObject("bcm_isbaseentlist");
                bcmBaseMapParams.set("number", obj.get("number"));
                bcmBaseMapParams.set("name", obj.get("name"));
                bcmBaseMapParams.set("scheme", obj.get("scheme"));
                bcmBaseMapParams.set("entityform", obj.get("entityform"));
                bcmBaseMapParams.set("entitynumber", obj.get("entitynumber"));
                dyList.add(bcmBaseMapParams);
                // Collects the selected numbers for the log. Each number is followed by a comma
                // and a space, so the text ends with a separator.
                number.append(obj.get("number"));
                number.append(", ");
            }
            // Saves all new mapping records in one call.
            SaveServiceHelper.save(dyList.toArray(new DynamicObject[]{}));

            // 日志：数据模型、方案、资料编码、操作、成功
            Object schemeid = dyncol.get(0).get("scheme.id");
            // The scheme id is taken from the first entry row, since every row was filled with the
            // same scheme. When that id is absent, no log is written.
            if (Objects.nonNull(schemeid)) {
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "model.number,model.name,number",
                        new QFilter[]{new QFilter("id", "=", schemeid)});
                String modelName = scheme.getString("model.name");
                String schemeNumber = scheme.getString("number");
                StringBuilder result = new StringBuilder();
                // The description lists the model name, scheme number and numbers, then the add
                // label and the success status, joined without a separator.
                result.append("model: ").append(modelName).append(", scheme: ").append(schemeNumber).append(", number: ")
                        .append(number).append(operationAdd());
                writeLog(operationAdd(), result.append(getOperationStatusSuccess()).toString());
            }

            // 关闭界面
            this.getView().returnDataToParent(true);
            // Returning true before closing lets the opener's close callback see non-null return
            // data and show its success message.
            this.getView().close();

        }
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        // Builds the log entry with this page's business entity number and adds it through the
        // platform log service.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // 初始化AppLog信息
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, 0L, this.getBizEntityNumber());
        // 保存操作日志信息
        logService.addLog(logInfo);
    }
}
