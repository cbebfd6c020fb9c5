/*
 * Adds or edits a single bcm_enumvalue record that belongs to one enum item, depending on the form
 * status read in initialize. When a new record opens, afterCreateNewData fills the item name, data
 * type and a generated master number from custom params. When an existing record opens,
 * afterBindData locks those fields and loads the stored value into the input control for its type.
 * The page cache key "enumvalue" holds the key of the active input control; changeType writes it
 * and getEnumValue reads it, so it must be set before bar_add is clicked. bar_add checks that the
 * value is non-empty and unique within the enum item, saves, writes an operation log and closes;
 * bar_cancel closes without a changed-data prompt.
 */
package kd.fi.bcm.formplugin.dimension;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 编辑/新增枚举取值页面插件
 */
public class EnumValueEdit extends AbstractFormPlugin implements ClickListener {

    /**
     * Only used when a stored date fails to parse in setEnumValue.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(EnumValueEdit.class);

    /**
     * Captured once in initialize; ADDNEW and EDIT choose the click branch, and any other status
     * makes bar_add do nothing.
     */
    private OperationStatus status = null;
    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance; the same pattern
     * turns date input into stored text and parses stored text back.
     */
    private static final ThreadLocal<DateFormat> threadLocalFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    private static final String NAME = "name";

    private static final String MODEL = "model";

    private static final String ID = "id";

    @Override
    public void initialize() {
        super.initialize();
        status = this.getView().getFormShowParameter().getStatus();
        addItemClickListeners("toolbarap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click below, by control key.
        this.addClickListeners("bar_cancel", "bar_add");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("bar_add".equals(((Control) evt.getSource()).getKey())) {
            // 父页面维度名称
            String dimensionName = (String) this.getView().getParentView().getFormShowParameter().getCustomParams().get("dimensionName");

            if (OperationStatus.ADDNEW.equals(status)) {
                String datatype = (String) getModel().getValue("datatype");
                // 3-文本
                boolean flag = "3".equals(datatype);

                String fenumvalue = getEnumValue();

                // getEnumValue returns an empty string rather than null for missing input, so trim
                // cannot fail here.
                if (StringUtils.isEmpty(fenumvalue.trim())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按照数据类型，输入枚举值信息。", "EnumValueEdit_0", "fi-bcm-formplugin"));
                    return;
                } else {
                    // 根据枚举项id和枚举值判断数据库中是否有值
                    String enumitemID = getPageCache().get("enumitemID");
                    QFilter q1 = new QFilter("enumitemid", "=", Long.parseLong(enumitemID));
                    // Text values are compared by their current-language text, other types by the
                    // string getEnumValue produced.
                    QFilter q2 = new QFilter("Enumvalue", "=", flag ? ((OrmLocaleValue) getModel().getValue("Enumvalue")).getLocaleValue() : fenumvalue);
                    QFilter[] qfs2 = {q1, q2};
                    DynamicObjectCollection dcs2 = QueryServiceHelper.query(this.getClass().getName(), "bcm_enumvalue", "id", qfs2, null);
                    // 获取枚举项名称
                    String itemName = "";
                    DynamicObject enumItem = BusinessDataServiceHelper.loadSingle("bcm_enumitem", "name", new QFilter[] { new QFilter("id", "=", Long.parseLong(enumitemID)) });
                    if (enumItem != null) {
                        itemName = enumItem.getString("name");
                    }
                    // Any existing row with the same item and value is a duplicate; the page stays
                    // open and a failed-add log entry is written.
                    if (!dcs2.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("在同枚举项内的枚举值不可重复。", "EnumValueEdit_1", "fi-bcm-formplugin"));
                        OperationLogUtil.writeOperationLog(this.getView(),
                                OpItemEnum.ENUM.getName() + "-" + dimensionName + "-" + OpItemEnum.ADD.getName(),
                                OpItemEnum.ENUMITEM.getName() + itemName + " " + OpItemEnum.ENUMVALUE.getName() + fenumvalue + "," + OpItemEnum.ADD.getName() + ResultStatusEnum.FAIL.getName(),
                                Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
                    } else {
                        // 数据保存
                        DynamicObject dddy = ORM.create().newDynamicObject("bcm_enumvalue");
                        // 枚举值
                        dddy.set("Enumvalue", flag ? this.getModel().getValue("Enumvalue") : new LocaleString(fenumvalue));
                        // 名称
                        dddy.set("name", enumItem == null ? "" : enumItem.get("name"));
                        dddy.set("datatype", this.getModel().getValue("datatype"));
                        dddy.set("enumitemid", Long.parseLong(enumitemID)); // 所属枚举项
                        dddy.set("masterid", this.getModel().getValue("masterid"));
                        // Stored as the raw custom param; the success log later reads it back with
                        // getLong.
                        dddy.set(EnumValueEdit.MODEL, this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
                        // 所属维度
                        Long dimensionId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("dimensionID"));
                        dddy.set("dimension", dimensionId);
                        //所属维度dimtype
                        boolean exists = QueryServiceHelper.exists("bcm_dimension_ext", new QFilter[] { new QFilter("id", "=", dimensionId) });
                        if(exists) {
                            dddy.set("dimtype", "bcm_dimension_ext");
                        } else {
                            dddy.set("dimtype", "bcm_dimension");
                        }
                        // 设置顺序
                        DynamicObjectCollection seqEnums = QueryServiceHelper.query("bcm_enumvalue", "id,dseq", q1.toArray(), "dseq desc");
                        // Rows are sorted by dseq descending, so the first row holds the maximum;
                        // e.g. a highest dseq of 4 gives 5, and an item with no values starts at
                        // 1.
                        dddy.set("dseq", CollectionUtils.isEmpty(seqEnums) ? 1 : seqEnums.get(0).getInt("dseq") + 1);
                        BusinessDataWriter.save(dddy.getDynamicObjectType(), new Object[] { dddy });

                        OperationLogUtil.writeOperationLog(this.getView(),
                                OpItemEnum.ENUM.getName() + "-" + dimensionName + "-" + OpItemEnum.ADD.getName(),
                                OpItemEnum.ENUMITEM.getName() + itemName + " " + OpItemEnum.ENUMVALUE.getName() + fenumvalue + "," + OpItemEnum.ADD.getName() + ResultStatusEnum.SUCCESS.getName(),
                                dddy.getLong(EnumValueEdit.MODEL));

                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EnumValueEdit_2", "fi-bcm-formplugin"));
                        // Clearing the changed flag stops close from asking to save unsaved
                        // changes.
                        this.getModel().setDataChanged(false);
                        // 关闭窗口
                        this.getView().close();
                    }
                }
            }
            // A separate if rather than else-if, so it relies on status being exactly one of
            // ADDNEW or EDIT.
            if (OperationStatus.EDIT.equals(status)) {
                String fenumvalue = getEnumValue();
                String datatype = (String) getModel().getValue("datatype");

                // 3-文本
                boolean flag = "3".equals(datatype);

                if (StringUtils.isEmpty(fenumvalue.trim())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按照数据类型，输入枚举值信息。", "EnumValueEdit_0", "fi-bcm-formplugin"));
                    return;
                }
                // id
                String fid = (String) this.getView().getFormShowParameter().getCustomParam("enumvalueID");
                //枚举项id
                String enumitemID = (String) this.getView().getFormShowParameter().getCustomParam("enumitemKeyID");
                // Excluding the record being edited lets it be saved with its unchanged value
                // without counting as a duplicate.
                QFilter qf = new QFilter("id", "!=", LongUtil.toLong(fid));
                QFilter qf1 = new QFilter("enumitemid", "=", Long.parseLong(enumitemID));
                QFilter qf2 = new QFilter("Enumvalue", "=", flag ? ((OrmLocaleValue) this.getModel().getValue("Enumvalue")).getLocaleValue() : fenumvalue);
                QFilter[] qfs = {qf, qf1, qf2};
                // 查询枚举取值是否重复
                DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_enumvalue", "Enumvalue", qfs);
                if (dcs2.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("在枚举项内的枚举值已存在。", "EnumValueEdit_3", "fi-bcm-formplugin"));
                    return;
                }
                //若枚举值是拓展维预置枚举值，则不可以修改
                QFilter qf3 = new QFilter(ID,"=",LongUtil.toLong(fid));
                // The preset check runs after the duplicate check, so a duplicate value is
                // reported first even on a preset record.
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_enumvalue","issysenumvalue",qf3.toArray());
                if(1 == dy.getInt("issysenumvalue")){
                    this.getView().showTipNotification(ResManager.loadKDString("拓展维预置枚举值不能修改。", "EnumItemEdit_5", "fi-bcm-formplugin"));
                    return;
                }
                DynamicObject dddy = ORM.create().newDynamicObject("bcm_enumvalue");
                // An empty object is created only to obtain the bcm_enumvalue type for loadSingle.
                // The log call below reads the model and item name from the loaded record.
                DynamicObject dj = BusinessDataServiceHelper.loadSingle(fid, dddy.getDynamicObjectType());
                // 枚举值 修改
                dj.set("Enumvalue", flag ? this.getModel().getValue("Enumvalue") : new LocaleString(fenumvalue));
                DynamicObject[] djs = { dj };
                // Only Enumvalue is changed; every other column keeps its loaded value.
                SaveServiceHelper.save(djs);

                OperationLogUtil.writeOperationLog(this.getView(),
                        OpItemEnum.ENUM.getName() + "-" + dimensionName + "-" + OpItemEnum.EDIT.getName(),
                        OpItemEnum.ENUMITEM.getName() + dj.getString(EnumValueEdit.NAME) + " " + OpItemEnum.ENUMVALUE.getName() + fenumvalue + "," + OpItemEnum.EDIT.getName() + ResultStatusEnum.SUCCESS.getName(),
                        dj.getLong(EnumValueEdit.MODEL));

                // Tells the parent view the edit succeeded; the add branch returns no data to the
                // parent.
                this.getView().returnDataToParent("ValueEditSuccess");
                this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "EnumValueEdit_4", "fi-bcm-formplugin"));
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        } else if ("bar_cancel".equals(((Control) evt.getSource()).getKey())) {
            // Cancel discards edits without the unsaved-changes prompt.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    /**
     * 新建数据后隐藏数字、日期输入框；新增时初始化枚举项名称、数据类型和主编码
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Both typed controls start hidden; changeType here or setEnumValue in edit mode shows the
        // one matching the data type.
        this.getView().setVisible(false, "enumvalue_double");
        this.getView().setVisible(false, "enumvalue_date");
        if (OperationStatus.ADDNEW.equals(status)) {
            String enumitemId = (String) this.getView().getFormShowParameter().getCustomParam("enumitemKey");

            getPageCache().put("enumitemID", enumitemId);
            String enumitemname = (String) this.getView().getFormShowParameter().getCustomParam("enumitemname");
            this.getModel().setValue(EnumValueEdit.NAME, enumitemname);
            this.getView().setEnable(false, EnumValueEdit.NAME);

            String datatype = (String) this.getView().getFormShowParameter().getCustomParam("datatype");
            this.getModel().setValue("datatype", datatype);
            this.getView().setEnable(false, "datatype");
            String id = String.valueOf(DB.genGlobalLongId());
            // The master number is the generated global id with its first seven characters
            // dropped; e.g. a 19-digit id leaves a 12-digit string.
            String masterNum = id.substring(7, id.length());
            this.getModel().setValue("masterid", masterNum);

            // Must follow setting datatype so the page cache holds the right input control before
            // the first save.
            changeType(datatype);
        }
    }

    /**
     * 统一处理输入枚举值，根据类型不同获取输入的值
     *
     * @return String
     */
    protected String getEnumValue() {
        // Reads whichever control changeType chose for the current data type.
        String enumIdentity = getPageCache().get("enumvalue");
        Object value = this.getModel().getValue(enumIdentity);
        // The text control holds an OrmLocaleValue, so an empty locale map counts as no input and
        // yields an empty string.
        if (value == null || ("enumvalue".equals(enumIdentity) && ((OrmLocaleValue) value).size() <= 0)) {
            value = "";
            return (String) value;
        } else {
            if ("enumvalue".equals(enumIdentity)) {
                value = ((OrmLocaleValue) value).getLocaleValue();
            }
            if ("enumvalue_date".equals(enumIdentity)) {
                // Dates become yyyy-MM-dd text; numeric values pass through String.valueOf
                // unchanged.
                value = threadLocalFormat.get().format(value);
            }
            return String.valueOf(value);
        }
    }

    /**
     * 缓存当前类型对应的输入控件标识并切换其可见性
     *
     * @param dateType
     */
    protected void changeType(String dateType) {
        String enumIdenty = getEnumidenty(dateType);
        getPageCache().remove("enumvalue");
        getPageCache().put("enumvalue", getEnumidenty(dateType));
        // For text type the key is "enumvalue" itself, so it is hidden and then shown again,
        // leaving it visible.
        getView().setVisible(false, "enumvalue");
        getView().setVisible(true, enumIdenty);
    }

    private String getEnumidenty(String dateType) {
        String enumvalue = "enumvalue";
        // Types 1, 2 and 5 use the numeric control and 4 the date control; every other type,
        // including 3 for text, uses the multilingual text control. A null type throws in the
        // switch.
        switch (dateType) {
            case "1":
            case "2":
            case "5":
                enumvalue += "_double";
                break;
            case "4":
                enumvalue += "_date";
                break;
            default:
                break;
        }
        return enumvalue;
    }

    /**
     * 根据类型设置枚举值
     */
    private void setEnumValue() {
        this.getView().setVisible(false, "enumvalue_double");
        this.getView().setVisible(false, "enumvalue_date");
        String dateType = (String) this.getModel().getValue("datatype");
        changeType(dateType);
        String value = "";
        OrmLocaleValue enumvalue = (OrmLocaleValue) this.getModel().getValue("enumvalue");
        // Text type keeps the current-language value; other types store one plain string, so the
        // first non-empty of zh_CN, zh_TW and en is taken.
        if ("3".equals(dateType)) {
            value = enumvalue.getLocaleValue();
        } else {
            if (StringUtils.isNotEmpty(enumvalue.getLocaleValue_zh_CN()))
            	value = enumvalue.getLocaleValue_zh_CN();
            else if (StringUtils.isNotEmpty(enumvalue.getLocaleValue_zh_TW()))
            	value = enumvalue.getLocaleValue_zh_TW();
            else
            	value = enumvalue.getLocaleValue_en();
        }

        if(StringUtils.isEmpty(value)){
        	// Falls back to whichever language value the map yields first when the preferred ones
        	// are empty.
        	value = enumvalue.values().iterator().next();
        }
        try {
            // Date text is parsed with the same pattern used for saving; on failure the error is
            // logged and the control stays empty.
            Object param = "4".equals(dateType) ? threadLocalFormat.get().parse(value) : value;
            this.getModel().setValue(getPageCache().get("enumvalue"), param);
        } catch (ParseException e1) {
            log.error("parse error", e1);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only in edit mode, after the stored record is bound, so the loaded value can be moved
        // into the typed control.
        if (OperationStatus.EDIT.equals(status)) {
            // 名称和数据类型禁用
            this.getView().setEnable(false, EnumValueEdit.NAME);
            this.getView().setEnable(false, "datatype");
            this.setEnumValue();
        }
    }
}
