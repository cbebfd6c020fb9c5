/*
 * Shows a history list of adjustment records for one model, organization, scenario and currency.
 * All inputs come from the opener's custom parameters. These are the selected members, a
 * serialized field list that adds one column per field, and serialized query rows that become
 * alternative match conditions in setFilter. initialize reads the field list once and shares it
 * between the column listener and a map keyed by bound field. The package-data listener uses that
 * map to turn stored member numbers into display text. The toolbar items close the page or refresh
 * the list.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * @descripition:历史记录查看列表
 */
public class IntrHistoryPlugin extends AbstractBaseListPlugin {
    private final static String CTL_BILLSTAP = "billlistap";

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Scenario, year, period and currency pickers offer leaf members only, while entity uses
        // the common picker.
        asMapF7toType(Arrays.asList("scenario", "year", "period", "currency"), SingleF7TypeEnum.LEAF, map);
        map.put("entity", SingleF7TypeEnum.COMMON);
        this.initSingleMemberF7(map);

        // Read during initialize, so a form opened without the "fields" parameter fails with a
        // business error before any column is added.
        List<IntrField> fieldList = getIntrFields();
        BillList billList = getView().getControl(CTL_BILLSTAP);
        billList.addSetFilterListener(this::setFilter);

        billList.addCreateListColumnsListener(e -> {
            // 获取模型id
            getFormCustomParam("KEY_MODEL_ID");

            // New columns are numbered after the existing ones. With 4 existing columns and 3
            // fields, their sequences are 4, 5 and 6.
            List<IListColumn> cols = e.getListColumns();
            int size = cols.size();
            for ( int i = 0; i < fieldList.size(); i++ ) {
                cols.add(createListColumn(fieldList.get(i), i + size));
            }
        });
        // Resolved once here and captured by the listener below for every member lookup.
        String modelNumber = MemberReader.findModelNumberById(getFormCustomParam("KEY_MODEL_ID"));

        // On duplicate bound fields the later field wins.
        Map<String, IntrField> fieldMap = fieldList.stream().collect(Collectors.toMap(IntrField::getBoundField, v -> v, (a, b) -> b));
        billList.addPackageDataListener(e -> {
            // Only cells whose source is a column description are reformatted. Year and period
            // show the member's name, F7 fields show number and name, and every other column keeps
            // its stored value.
            if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
                IDNumberTreeNode node = null;
                IntrDimDisplayModeEnum displayMode = IntrDimDisplayModeEnum.NAME;
                String fieldKey = ((ColumnDesc) e.getSource()).getKey();
                if (PresetConstant.FY_DIM.equalsIgnoreCase(fieldKey)) {
                    node = MemberReader.findMemberByNumber(modelNumber, PresetConstant.FY_DIM, e.getRowData().getString(fieldKey));
                } else if (PresetConstant.PERIOD_DIM.equalsIgnoreCase(fieldKey)) {
                    node = MemberReader.findMemberByNumber(modelNumber, PresetConstant.PERIOD_DIM, e.getRowData().getString(fieldKey));
                } else {
                    // The column key equals the field's bound field, set in createListColumn,
                    // which is why the map is keyed by bound field. Non-F7 fields are left as
                    // stored.
                    IntrField field = fieldMap.get(fieldKey);
                    if (field != null && "F7".equals(field.getShowType())) {
                        // The dimension number comes from the field number via IntrReportHelper,
                        // and the member number comes from the row's value under the bound field.
                        node = MemberReader.findMemberByNumber(modelNumber, IntrReportHelper.getDimNumber(field.getNumber()), e.getRowData().getString(field.getBoundField()));
                        displayMode = IntrDimDisplayModeEnum.NUMBERANDNAME;
                    }
                }
                // When no member matches, the raw stored value is shown unchanged.
                if (node != null) {
                    e.setFormatValue(IntrReportHelper.getDisplayName(node.getNumber(), node.getName(), displayMode));
                }
            }

        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //参数初始化
        IDataModel dataModel = getModel();
        // Copies the opener's selections into the header fields that setFilter reads on every list
        // load.
        dataModel.setValue("model", getFormCustomParam("KEY_MODEL_ID"));
        dataModel.setValue("entity", getFormCustomParam("entity"));
        dataModel.setValue("scenario", getFormCustomParam("scenario"));
        dataModel.setValue("year", getFormCustomParam("year"));
        dataModel.setValue("period", getFormCustomParam("period"));
        dataModel.setValue("currency", getFormCustomParam("currency"));
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch ( key ) {
            case "close":
                //关闭页面
                getView().close();
                break;
            case "refresh":
                //刷新列表
                BillList billList = getControl(CTL_BILLSTAP);
                billList.refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 模型
        DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
        // 组织
        DynamicObject entityDy = (DynamicObject) getModel().getValue("entity");
        // 场景
        DynamicObject sceneDy = (DynamicObject) getModel().getValue("scenario");
        // 币别
        DynamicObject currencyDy = (DynamicObject) getModel().getValue("currency");
        QFBuilder qb = new QFBuilder();
        // The model is matched by its show number, while organization, scenario and currency are
        // matched by their member numbers.
        qb.add("modelnumber", "=", modelDy.getString("shownumber"));
        qb.add("datamodel", "=", getFormCustomParam("datamodel"));
        qb.add("org", "=", entityDy.getString("number"));
        qb.add("scenario", "=", sceneDy.getString("number"));
        qb.add("currency", "=", currencyDy.getString("number"));
        String extModelNum = (String) getFormCustomParam("datamodel");
        // The extension group number is looked up from the model id and the "datamodel" parameter.
        qb.add("extendsgroup", "=", IntrReportHelper.getGroupNumByModelNum(modelDy.getLong("id"),extModelNum));
        // Only records from the ADJ process with the EntityInput audit trail are listed.
        qb.add("process", "=", "ADJ");
        qb.add("audittrail", "=", "EntityInput");

        List<Map<String, Object>> rowData = getQueryData();
        QFilter orqb = null;
        // Each row's entries are ANDed and the rows are ORed. For example, rows [{a:1,b:2},{a:3}]
        // give (a=1 and b=2) or (a=3).
        for (  Map<String, Object> item : rowData ) {
            QFilter itemQf =  null;
            for ( Map.Entry<String,Object> kv : item.entrySet() ) {
                if ( itemQf == null ) {
                    itemQf = new QFilter(kv.getKey(), "=", kv.getValue());
                } else {
                    itemQf.and( kv.getKey(), "=", kv.getValue());
                }
            }
            if (orqb == null) {
                orqb = itemQf;
            } else {
                orqb.or(itemQf);
            }
        }
        // The row alternatives are ANDed onto the fixed conditions, and results are sorted by
        // year, then period.
        e.getQFilters().addAll(qb.and(orqb).toList());
        e.setOrderBy("year asc,period asc");
    }

    private List<Map<String, Object>> getQueryData() {
        Object queryData = getFormCustomParam("queryData");
        // A missing "queryData" parameter stops with a business error rather than listing
        // unfiltered data.
        if (queryData == null) {
            throw new KDBizException(ResManager.loadKDString("找不到查询数据信息，请检查数据。", "IntrHistoryPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        return (List<Map<String, Object>>) deSerializedBytes(queryData.toString());
    }

    /**
     * 获取当前报表的字段信息
     *
     * @return 返回fields
     */
    private List<IntrField> getIntrFields() {
        Object fields = getFormCustomParam("fields");
        if (fields == null) {
            throw new KDBizException(ResManager.loadKDString("找不到字段信息，请检查数据。", "IntrHistoryPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        return (List<IntrField>) deSerializedBytes(fields.toString());
    }

    /**
     * 创建列表列
     *
     * @return ListColumn
     */
    private ListColumn createListColumn(IntrField field, int colIndex) {
        ListColumn col = null;
        // Numeric types get a decimal column that shows zero values with at most two decimals, and
        // proportions use a percent format instead. Any other type becomes a centered text column.
        if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {//数值类型
            col = new DecimalListColumn();
            ((DecimalListColumn) col).setNoDisplayScaleZero(false);
            ((DecimalListColumn) col).setZeroShow(true);
            ((DecimalListColumn) col).setDisplayFormatString("#.##");
            if (DataTypeEnum.PROPORTION.getOIndex().equals(field.getDataType())) {
                ((DecimalListColumn) col).setDisplayFormatString("#.##%");
            }
        } else {// 字符串类
            col = new ListColumn();
            col.setTextAlign("center");
        }

        col.setCaption(new LocaleString(field.getName()));
        // Key, list field key and field name all use the bound field, so the row value and the
        // package-data lookup both find it by that name.
        col.setKey(field.getBoundField());
        col.setListFieldKey(field.getBoundField());
        col.setFieldName(field.getBoundField());
        col.setSeq(colIndex);
        col.setVisible(11);
        return col;
    }
}
