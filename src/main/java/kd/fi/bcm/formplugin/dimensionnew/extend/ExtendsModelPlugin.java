package kd.fi.bcm.formplugin.dimensionnew.extend;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 拓展数据模型编辑插件
 *
 * @class: ExtendsModelPlugin
 */
public class ExtendsModelPlugin extends AbstractBaseFormPlugin {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Page-cache key of the serialized working model; read by getExtendsModel, written by
     * updateExtendsModelCache and handed to the field-selection form so it sees the current
     * fields.
     */
    public static final String KEY_EXTENDS_MODEL = "extends_model";
    /**
     * Page-cache key of the snapshot taken when an existing model is opened or after each save;
     * bar_close compares against it and checkSaveStatus uses it as the pre-edit state.
     */
    public static final String KEY_EXTENDS_MODEL_ORIGIN = "extends_model_origin";
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Matches strings made only of digits, e.g. "123" but not "12a"; used to reject all-digit
     * numbers for new models.
     */
    public static final Pattern ONLY_MATH = Pattern.compile("^\\d+$");

    /**
     * Data type indexes counted as numeric; fields of these types, directly or through an enum
     * item, get unique check off by default.
     */
    private static List<String> NUMBER_TYPES = Lists.newArrayList(DataTypeEnum.DEFAULT.getOIndex(),
            DataTypeEnum.UNCURRENCY.getOIndex(),
            DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.PROPORTION.getOIndex());

    /**
     * Working model for the current event; most methods reassign it from getExtendsModel before
     * changing it, and updateExtendsModelCache serializes exactly this field.
     */
    private ExtendsModel extendsModel;
    //内部往来预置模型编码
    private final List<String> INTR = Lists.newArrayList("INTR_SALE", "INTR_PURCHASE", "INTR_CONSOL");

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 注册控件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks from tbmain and tbfield reach itemClick; a click on the field control
        // reaches click, which opens the field selector.
        addItemClickListeners("tbmain", "tbfield");
        addClickListeners("field");
    }

    /**
     * 初始化
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Grid rows and the cached model are both built here, before the form is bound.
        setDefaultValue();
    }

    /**
     * 设置预设好的值
     */
    private void setDefaultValue() {
        // Null means a new model; a value comes either from the page cache after a save or from
        // the opening parameter, see getFocusId.
        Object focusId = getFocusId();
        String grouptype = "";
        if (focusId == null) { // 新增
            // For a new model the group and field list come in as serialized strings in custom
            // params; group must be present, since its grouptype and id are read without a null
            // check.
            DynamicObject group = ObjectSerialUtil.deSerializedBytes((String) getPlugin().getView().getFormShowParameter().getCustomParam("group"));
            // Each row of this collection carries the extension field record as its second
            // property, which is why every read goes through getDynamicObject(1).
            DynamicObjectCollection fields = ObjectSerialUtil.deSerializedBytes((String) getPlugin().getView().getFormShowParameter().getCustomParam("field"));
            setValue("model", getModelId());
            setValue("extendsgroup", group);
            grouptype = group.getString("grouptype");
            // Creates or restores the working model; the group id and each field entry are then
            // added to it so it mirrors the grid rows built below.
            extendsModel = getExtendsModel();
            extendsModel.setExtendsGroup(group.getLong("id"));
            for (DynamicObject field : fields) {
                // The new row index doubles as the entry's seq, so list order and grid order start
                // out aligned.
                int rowIndex = getModel().createNewEntryRow(ENTRYENTITY);
                FieldEntry fieldEntry = new FieldEntry();
                getModel().setValue("field", field.getDynamicObject(1).getString("name"), rowIndex);
                getModel().setValue("fieldnumber", field.getDynamicObject(1).getString("number"), rowIndex);
                String datatype = field.getDynamicObject(1).getString("datatype");
                // Non-numeric fields default to unique check on and numeric ones to off; e.g. a
                // text field gets true, a currency field false, and an enum field is decided by
                // its enum item's data type.
                if (!isNumberTypes(datatype, field.getDynamicObject(1).getLong("id"))) {
                    getModel().setValue("uniquecheck", true, rowIndex);
                    fieldEntry.setUniqueCheck(true);
                } else {
                    getModel().setValue("uniquecheck", false, rowIndex);
                    fieldEntry.setUniqueCheck(false);
                }
                fieldEntry.setName(field.getDynamicObject(1).getString("name"));
                fieldEntry.setNumber(field.getDynamicObject(1).getString("number"));
                fieldEntry.setExtField(new ExtField(field.getDynamicObject(1).getLong("id"), field.getDynamicObject(1).getString("number"), field.getDynamicObject(1).getString("name")));
                fieldEntry.setFieldType(FieldTypeEnum.EXT_FIELD.getType());
                fieldEntry.setSeq(rowIndex);
                fieldEntry.setIsNecessary(false);
                extendsModel.addField(fieldEntry);
                // The group type is stored on the model inside the loop, so with an empty field
                // list it is not stored by this branch at all.
                extendsModel.put("extendsGroupType", grouptype);
                // For group type "3" (the equity extension type in the later comments) the row
                // flags are locked and isconvert is forced off and disabled.
                if ("3".equals(grouptype)) {
                    getView().setEnable(false, rowIndex, "isnecessary", "uniquecheck");
                    getModel().setValue("isconvert", Boolean.FALSE);
                    getView().setEnable(false, "isconvert");
                }
            }
        } else {
            // Edit path: the model is loaded by id and serialized as the origin snapshot before
            // any grid change, giving checkSaveStatus and bar_close a baseline.
            extendsModel = new ExtendsModel((Long) focusId);
            getPageCache().put(KEY_EXTENDS_MODEL_ORIGIN, toSerialExtendsModel(extendsModel));
            setValue("model", extendsModel.getModelId());
            setValue("number", extendsModel.getNumber());
            setValue("name", extendsModel.getName());
            setValue("extendsgroup", extendsModel.getExtendsGroup());
            setValue("description", extendsModel.getDescription());
            setValue("isconvert", extendsModel.getIsConvert());
            grouptype = extendsModel.getExtendsGroupType();
            // For group type "3" dimension entries are removed from the field entry list, so only
            // extension fields are turned into rows below and isconvert is locked.
            if ("3".equals(grouptype)) {
                List<FieldEntry> fieldEntry = extendsModel.getFieldEntry();
                List<FieldEntry> dimFields = fieldEntry.stream().filter(x -> FieldTypeEnum.DIM_FIELD.getType() == x.getFieldType()).collect(Collectors.toList());
                fieldEntry.removeAll(dimFields);
                getView().setEnable(false, "isconvert");
            }
            // Rows are rebuilt in list order, keeping row index equal to list index as the other
            // handlers expect.
            for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
                int rowIndex = getModel().createNewEntryRow(ENTRYENTITY);
                getModel().setValue("field", fieldEntry.getName(), rowIndex);
                getModel().setValue("fieldnumber", fieldEntry.getNumber(), rowIndex);
                getModel().setValue("isnecessary", fieldEntry.getIsNecessary(), rowIndex);
                getModel().setValue("uniquecheck", fieldEntry.getUniqueCheck(), rowIndex);
                if ("3".equals(grouptype)) {
                    getView().setEnable(false, rowIndex, "isnecessary", "uniquecheck");
                }
            }
            // The number cannot change once saved; checkSaveStatus therefore skips the
            // duplicate-number and all-digit checks when editing.
            getView().setEnable(false, "number");
            //预置拓展模型不可修改行
            if (INTR.contains(extendsModel.getNumber())) {
                getView().setEnable(false, "entryentity", "addrow", "deleterow");
            }

        }
        // Both branches end by caching the model; model and group stay read-only in every case.
        updateExtendsModelCache();
        getView().setEnable(false, "model", "extendsgroup");
    }

    /**
     * 是否是数值类型
     *
     * @param datatype
     * @return
     */
    private boolean isNumberTypes(String datatype, long id) {

        // Numeric if the data type is one of NUMBER_TYPES; an enum type is numeric only when its
        // enum item's data type is, found by loading the field from bcm_structofextend and its
        // enum item from bcm_enumitem.
        if (NUMBER_TYPES.contains(datatype)) {
            return true;
        }
        //处理枚举字段类型
        if (DataTypeEnum.ENUMTP.getOIndex().equalsIgnoreCase(datatype)) {

            DynamicObject extDim = BusinessDataServiceHelper.loadSingle(id, "bcm_structofextend");
            DynamicObject enumItem =
                    BusinessDataServiceHelper.loadSingle(extDim.getLong("enumitem.id"), "bcm_enumitem");
            if (NUMBER_TYPES.contains(enumItem.getString("datatype"))) {
                return true;
            }
        }
        return false;
    }


    /**
     * 数据模型编辑界面，按钮事件监听
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // No focus id means the form holds a new model, so save inserts; otherwise the id is
            // the record to overwrite.
            case "bar_save":
                Object view = getFocusId();
                if (null == view) {
                    saveExtendsModel(Boolean.FALSE, null);
                } else {
                    saveExtendsModel(Boolean.TRUE, view);
                }
                break;
            case "bar_close":
                // A prompt only appears when an origin snapshot exists and the current serialized
                // model differs from it; a never-saved new model has no snapshot and closes
                // straight away.
                if (StringUtils.isNotEmpty(getPageCache().get(KEY_EXTENDS_MODEL_ORIGIN))
                        && !getPageCache().get(KEY_EXTENDS_MODEL_ORIGIN).equals(toSerialExtendsModel(getExtendsModel()))) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bar_close", this);
                    getView().showConfirm(ResManager.loadKDString("用户已更改的内容不会保存，是否仍然退出？", "ExtendsModelPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.YesNo, confirmCallBackListener);
                    // The close then happens in confirmCallBack when the user answers Yes to the
                    // bar_close prompt.
                    return;
                } else {
                    getView().close();
                }
                break;
            case "addrow":
                addRow();
                break;
            case "deleterow":
                deleteRow();
                break;
            case "moveup":
                // Moving needs exactly one selected row; checkIfCanMove shows a tip otherwise.
                if (checkIfCanMove()) {
                    move(true);
                }
                break;
            case "movedown":
                if (checkIfCanMove()) {
                    move(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only for a single selected row; zero or several selected rows give a tip and false.
     */
    private boolean checkIfCanMove() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 1) {
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一条记录。", "ExtendsModelPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
    }

    /**
     * Swaps the selected entry with its neighbour in both the model and the grid; moving the first
     * row up or the last row down returns without change, e.g. with 3 rows, index 2 and movedown
     * does nothing.
     */
    private void move(boolean isUp) {
        extendsModel = getExtendsModel();
        int index = getSelectedRowIndex(ENTRYENTITY);
        if ((isUp && index == 0) || (!isUp && index == extendsModel.getFieldEntry().size() - 1)) {
            return;
        }
        // A row added but not yet given a field has an empty name, and any such row blocks moving.
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            if (StringUtils.isEmpty(fieldEntry.getName())) {
                this.getView().showTipNotification(ResManager.loadKDString("存在空行，无法上移下移。", "ExtendsModelPlugin_19", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
        }
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        FieldEntry current = extendsModel.getFieldEntry().get(index);
        // The selected entry's flags are kept here and put back after the grid writes, so current
        // keeps its own isnecessary and uniquecheck whatever those writes trigger.
        boolean currentIsNecessary = current.getIsNecessary();
        boolean currentUniqueCheck = current.getUniqueCheck();
        for (int i = 0; i < extendsModel.getFieldEntry().size(); i++) {
            extendsModel.getFieldEntry().get(i).setSeq(i);
        }
        // All seq values are renumbered by position, the two entries swap places and seq values,
        // the grid rows are rewritten from the swapped entries, and the sort at the end keeps the
        // cached list in seq order.
        if (isUp) {
            // Example: entries [A,B,C], index 2 moved up gives C seq 1 and B seq 2, list [A,C,B],
            // row 1 showing C, row 2 showing B, and row 1 selected.
            FieldEntry upper = extendsModel.getFieldEntry().get(index - 1);
            current.setSeq(index - 1);
            upper.setSeq(index);
            Collections.swap(extendsModel.getFieldEntry(), index, index - 1);
            getModel().setValue("field", current.getName(), index - 1);
            getModel().setValue("fieldnumber", current.getNumber(), index - 1);
            getModel().setValue("isnecessary", current.getIsNecessary(), index - 1);
            getModel().setValue("uniquecheck", current.getUniqueCheck(), index - 1);
            getModel().setValue("field", upper.getName(), index);
            getModel().setValue("fieldnumber", upper.getNumber(), index);
            getModel().setValue("isnecessary", upper.getIsNecessary(), index);
            getModel().setValue("uniquecheck", upper.getUniqueCheck(), index);
            current.setIsNecessary(currentIsNecessary);
            current.setUniqueCheck(currentUniqueCheck);
            entryGrid.selectRows(index - 1);
        } else {
            FieldEntry downner = extendsModel.getFieldEntry().get(index + 1);
            current.setSeq(index + 1);
            downner.setSeq(index);
            Collections.swap(extendsModel.getFieldEntry(), index, index + 1);
            getModel().setValue("field", current.getName(), index + 1);
            getModel().setValue("fieldnumber", current.getNumber(), index + 1);
            getModel().setValue("isnecessary", current.getIsNecessary(), index + 1);
            getModel().setValue("uniquecheck", current.getUniqueCheck(), index + 1);
            getModel().setValue("field", downner.getName(), index);
            getModel().setValue("fieldnumber", downner.getNumber(), index);
            getModel().setValue("isnecessary", downner.getIsNecessary(), index);
            getModel().setValue("uniquecheck", downner.getUniqueCheck(), index);
            current.setIsNecessary(currentIsNecessary);
            current.setUniqueCheck(currentUniqueCheck);
            entryGrid.selectRows(index + 1);
        }
        // After the renumbering no seq is null, so this sort only confirms the swapped order;
        // nullsFirst covers entries with no seq.
        extendsModel.getFieldEntry().sort(Comparator.comparing(FieldEntry::getSeq, Comparator.nullsFirst(Comparator.naturalOrder())));
        updateExtendsModelCache();
    }

    /**
     * A focus id cached after a save takes priority over the opening parameter, so after the first
     * save of a new model later saves follow the edit path.
     */
    private Object getFocusId() {
        String focusIdStr = getPageCache().get("focusId");
        Object focusId;
        if (StringUtils.isNotEmpty(focusIdStr)) {
            focusId = Long.valueOf(focusIdStr);
        } else {
            focusId = getPlugin().getView().getFormShowParameter().getCustomParam("focusId");
        }
        return focusId;
    }

    @Override
    public void click(EventObject evt) {
        // The model is loaded before the base click handling so it is ready when the selector is
        // opened.
        extendsModel = getExtendsModel();
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "field":
                openFieldForm();
                break;
            default:
                break;
        }
    }


    /**
     * 打开选择字段界面
     */
    private void openFieldForm() {
        // Opens the field selector as a modal; it gets the system model id and the serialized
        // working model, and its result returns to closedCallBack under the action id selectField.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_extmodelfieldsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCustomParam("extendsModel", this.getPageCache().get(KEY_EXTENDS_MODEL));
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectField");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * 值改变监听
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only isnecessary and uniquecheck are mirrored into the model; any other property change
        // leaves the entries as they are but still re-caches.
        super.propertyChanged(e);
        extendsModel = getExtendsModel();
        String key = e.getProperty().getName();
        switch (key) {
            case "isnecessary": {
                // The change is applied to the entry at the index of the changed row.
                int index = e.getChangeSet()[0].getRowIndex();
                FieldEntry fieldEntry = extendsModel.getFieldEntry().get(index);
                // The new value is cast to Boolean and stored on the entry at the same list index.
                fieldEntry.setIsNecessary((Boolean) e.getChangeSet()[0].getNewValue());
                break;
            }
            case "uniquecheck": {
                int index = e.getChangeSet()[0].getRowIndex();
                FieldEntry fieldEntry = extendsModel.getFieldEntry().get(index);
                fieldEntry.setUniqueCheck((Boolean) e.getChangeSet()[0].getNewValue());
                break;
            }
            default:
                break;
        }
        // Runs for every property change, so the cache matches the working model after each edit.
        updateExtendsModelCache();
    }


    /**
     * 删除行
     */
    private void deleteRow() {
        // The same index array deletes grid rows and model entries, keeping both aligned; with
        // nothing selected the array is empty.
        extendsModel = getExtendsModel();
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        getModel().deleteEntryRows(ENTRYENTITY, selectRows);
        extendsModel.removeFieldByIndexes(selectRows);
        updateExtendsModelCache();
    }

    /**
     * 添加行
     */
    private void addRow() {
        // Appends an empty placeholder entry next to the new row; its empty name blocks save and
        // move until a field is chosen for it.
        extendsModel = getExtendsModel();
        //新增一行并选中
        int newEntryRow = getModel().createNewEntryRow(ENTRYENTITY);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // Selecting the new row makes it the target of the next field selection, because
        // closedCallBack writes to the first selected row.
        entryGrid.selectRows(newEntryRow);
        extendsModel.addField(new FieldEntry());
        if ("3".equals(extendsModel.getExtendsGroupType())) {
            getView().setEnable(false, newEntryRow, "isnecessary", "uniquecheck");
        }
        updateExtendsModelCache();
    }


    /**
     * 保存拓展数据模型
     *
     * @param isEdit 是否编辑
     */
    private void saveExtendsModel(Boolean isEdit, Object view) {
        // When checkSaveStatus returns false after showing a confirmation, the save is finished
        // later by confirmCallBack with the callback id extendmodel_save.
        if (checkSaveStatus(isEdit)) {
            saveDatasOfExtModel(isEdit, view);
        }
    }

    /**
     * 生成拓展属性组实体字段，维度字段*
     */
    private void generateDimExtEntry() {
        // Splits the field entries by field type into dimension entries and extension entries,
        // copying dimension or extension field, seq, id and both flags; entries of any other type
        // go into neither list. These lists are what validation reads and what the save writes.
        extendsModel = getExtendsModel();
        List<DimFieldEntry> dimFieldEntries = Lists.newArrayListWithExpectedSize(16);
        List<ExtFieldEntry> extFieldEntries = Lists.newArrayListWithExpectedSize(16);
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                DimFieldEntry dimFieldEntry = new DimFieldEntry();
                dimFieldEntry.setDimension(fieldEntry.getDimension());
                dimFieldEntry.setSeq(fieldEntry.getSeq());
                dimFieldEntry.setId(fieldEntry.getId());
                dimFieldEntry.setIsNecessary(fieldEntry.getIsNecessary());
                dimFieldEntry.setUniqueCheck(fieldEntry.getUniqueCheck());
                dimFieldEntries.add(dimFieldEntry);
            } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                ExtFieldEntry extFieldEntry = new ExtFieldEntry();
                extFieldEntry.setExtField(fieldEntry.getExtField());
                extFieldEntry.setSeq(fieldEntry.getSeq());
                extFieldEntry.setId(fieldEntry.getId());
                extFieldEntry.setIsNecessary(fieldEntry.getIsNecessary());
                extFieldEntry.setUniqueCheck(fieldEntry.getUniqueCheck());
                extFieldEntries.add(extFieldEntry);
            }
        }
        extendsModel.setDimFieldEntry(dimFieldEntries);
        extendsModel.setExtFieldEntry(extFieldEntries);
        updateExtendsModelCache();
    }


    /**
     * 保存状态校验
     */
    private boolean checkSaveStatus(Boolean isEdit) {
        // Number rules: the whole value must use letters, digits, dot, underscore or hyphen, must
        // not start with dot or hyphen, must not contain "..", and for a new model must not be all
        // digits.
        String number = (String) getValue("number");
        String regEx = "^[-a-zA-Z0-9._]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        String message = ResManager.loadKDString("拓展模型编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，" +
                "小数点不可连续，不能全为数字，请修改后重试。", "ExtendsModelPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]);
        // Examples: "123" fails for a new model but passes when editing; "a..b" passes the pattern
        // but fails the next check, as do ".ab" and "-ab".
        if (!matcher.matches() || (!isEdit && ONLY_MATH.matcher(number).matches())) {
            getView().showTipNotification(message);
            return false;
        }
        if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            getView().showTipNotification(message);
            return false;
        }
        // Duplicate numbers are only checked for new models, within the same system model.
        QFBuilder qb = new QFBuilder("model", "=", getModelId());
        qb.add(new QFilter("number", "=", number));
        if (!isEdit) {
            if (QueryServiceHelper.exists("bcm_extendsmodel", qb.toArray())) {
                getView().showTipNotification(ResManager.loadKDString("体系下已存在相同模型编码。", "ExtendsModelPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
                return false;
            }
        }
        extendsModel = getExtendsModel();
        // An empty name marks a placeholder row that never got a field.
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            if (StringUtils.isEmpty(fieldEntry.getName())) {
                getView().showTipNotification(ResManager.loadKDString("字段设置缺失内容。", "ExtendsModelPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
                return false;
            }
        }
        // The split must run before the following checks, which read the dimension and extension
        // lists it sets.
        generateDimExtEntry();
        if (extendsModel.getExtFieldEntry() == null || extendsModel.getExtFieldEntry().size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请添加拓展字段成员。", "ExtendsModelPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        // Duplicates are found by comparing list and set sizes of extension field ids; e.g. ids
        // [5,7,5] give 3 against 2 and the save is refused.
        List<Long> extFieldIdList = extendsModel.getExtFieldEntry().stream().map(o -> o.getExtField().getId()).collect(Collectors.toList());
        Set<Long> extFieldIdSet = extendsModel.getExtFieldEntry().stream().map(o -> o.getExtField().getId()).collect(Collectors.toSet());
        if (extFieldIdList.size() != extFieldIdSet.size()) {
            getView().showTipNotification(ResManager.loadKDString("相同拓展字段成员不允许重复添加。", "ExtendsModelPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        // Every dimension field has to be required.
        for (DimFieldEntry dimFieldEntry : extendsModel.getDimFieldEntry()) {
            if (!dimFieldEntry.getIsNecessary()) {
                getView().showTipNotification(ResManager.loadKDString("必录项设置要求包含所有多维字段及至少一个拓展字段。", "ExtendsModelPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]));
                return false;
            }
        }
        // The loop stops at the first required extension field, so count ends as 0 or 1.
        int count = 0;
        for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
            if (extFieldEntry.getIsNecessary()) {
                count++;
                break;
            }
        }
        //权益拓展维度不做校验
        if (count == 0 && !"3".equals(extendsModel.getExtendsGroupType())) {
            getView().showTipNotification(ResManager.loadKDString("必录项设置要求包含所有多维字段及至少一个拓展字段。",
                    "ExtendsModelPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        if (isEdit) {
            // Edit checks compare the working model with the origin snapshot: current and original
            // dimension numbers and extension field ids.
            List<String> dimFieldNum = extendsModel.getDimFieldEntry().stream().map(o -> o.getDimension().getNumber()).collect(Collectors.toList());
            List<Long> extFieldId = extendsModel.getExtFieldEntry().stream().map(o -> o.getExtField().getId()).collect(Collectors.toList());
            ExtendsModel extendsModelOri = getExtendsModelFromSerial(getPageCache().get(KEY_EXTENDS_MODEL_ORIGIN));
            List<Long> oriExtFieldId = extendsModelOri.getExtFieldEntry().stream().map(o -> o.getExtField().getId()).collect(Collectors.toList());
            List<String> oriDimFieldNum = extendsModelOri.getDimFieldEntry().stream().map(o -> o.getDimension().getNumber()).collect(Collectors.toList());
            // Diffs by field number into deleted, added and changed lists; as a side effect it
            // writes the change text to the page cache under editLog.
            Map<String, List<String>> deletedAndAddedMems = getDeletedAndCacheChangeInfo(extendsModel, extendsModelOri);
            List<String> deletedMems = deletedAndAddedMems.get("deleted");
            List<String> addedMems = deletedAndAddedMems.get("added");
            List<String> changedMems = deletedAndAddedMems.get("changed");
            // Changed entries are narrowed to dimension numbers and extension field ids so they
            // can join the removed ones in the data checks below.
            List<String> changeDimFiledNums = extendsModel.getDimFieldEntry().stream()
                    .filter(x -> changedMems.contains(x.getDimension().getNumber()))
                    .map(y -> y.getDimension().getNumber()).collect(Collectors.toList());
            List<Long> changeExtFiledIds = extendsModel.getExtFieldEntry().stream()
                    .filter(x -> changedMems.contains(x.getExtField().getNumber()))
                    .map(y -> y.getExtField().getId()).collect(Collectors.toList());
            QFilter qf = new QFilter("id", "=", extendsModel.getExtendsGroup());
            //获取拓展属性组类型
            String grouptype = QueryServiceHelper.queryOne("bcm_structofextend", "grouptype", qf.toArray()).getString("grouptype");
            //判断拓展是否被启用
            boolean isUsed = getIsUsed();
            // Template checks run only when the model is in use: for group type "3" a removed
            // extension field still used in a paper template layout blocks the save, and for any
            // group a deleted field number referenced by a report template blocks it.
            if (isUsed) {
                //当前拓展模型被启用，判断删除拓占字段，拓展字段是否已在启用的底稿模板内被引用
                if ("3".equals(grouptype) && !checkUserdOfEquityByTemplate(oriExtFieldId, extFieldId)) {
                    getView().showTipNotification(ResManager.loadKDString("当前拓展数据模型删除的字段已被权益抵销底稿模板引用，不能修改字段。",
                            "ExtendsModelPlugin_32", FI_BCM_FORMPLUGIN, new Object[0]));
                    return false;
                }
                if (CollectionUtils.isNotEmpty(deletedMems) && !checkUserdOfNotEquityByTemplate(deletedMems)) {
                    getView().showTipNotification(ResManager.loadKDString("当前拓展数据模型删除的字段已被报表模板引用，不能删除字段。",
                            "ExtendsModelPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
                    return false;
                }
            }
            //判断拓展中已存在数据,拓展字段成员或拓展多维属性成员，则不允许修改
            oriExtFieldId.removeAll(extFieldId);
            // After the removal above the list holds extension fields that were removed; changed
            // ones are added, e.g. original [1,2,3], current [1,3,4], flags changed on 3, gives
            // [2,3] to check for existing data.
            oriExtFieldId.addAll(changeExtFiledIds);
            if (!CollectionUtils.isEmpty(oriExtFieldId) &&
                    ExtDataServiceHelper.isExistDataOfExtMemSpecific(getModelShowNumber(), extendsModel.getNumber(), oriExtFieldId, grouptype)) {
                getView().showTipNotification(ResManager.loadKDString("当前拓展数据模型已有数据，不能删除或修改拓展维字段。",
                        "ExtendsModelPlugin_35", FI_BCM_FORMPLUGIN, new Object[0]));
                return false;
            }
            //权益拓展时无多维拓展字段，不需要判断
            if (!"3".equals(extendsModel.getExtendsGroupType())) {
                // Same for dimension numbers, e.g. original [A,B], current [A] with B absent gives
                // [B]; skipped for group type "3".
                oriDimFieldNum.removeAll(dimFieldNum);
                oriDimFieldNum.addAll(changeDimFiledNums);
                if (!CollectionUtils.isEmpty(oriDimFieldNum) &&
                        ExtDataServiceHelper.isExistDataOfDimMemSpecific(getModelShowNumber(), extendsModel.getNumber(), oriDimFieldNum, grouptype)) {
                    getView().showTipNotification(ResManager.loadKDString("当前拓展数据模型已有数据，不能删除或修改多维字段。",
                            "ExtendsModelPlugin_36", FI_BCM_FORMPLUGIN, new Object[0]));
                    return false;
                }
            }
            // Deleted field numbers are also checked against existing invest extension data.
            if (!CollectionUtils.isEmpty(deletedMems) &&
                    ExtDataServiceHelper.isExistDataOfInvestExtMem(getModelShowNumber(), extendsModel.getNumber(), deletedMems)) {
                getView().showTipNotification(ResManager.loadKDString("当前拓展数据模型已有数据，不能删除字段。",
                        "ExtendsModelPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
                return false;
            }
            // Integration schemes are found by this model's id; status "1" counts as enabled.
            List<DynamicObject> usedIsschemes = getIsUsedByIntergrationScheme(extendsModel);
            if (usedIsschemes != null && usedIsschemes.size() > 0) {
                boolean openStatus = usedIsschemes.stream().anyMatch(x -> "1".equals(x.getString("status")));
                // Only an actual add, delete or flag change matters: an enabled scheme refuses it,
                // otherwise a Yes/No prompt lists the scheme numbers and returns false so the save
                // resumes in confirmCallBack.
                if (!(CollectionUtils.isEmpty(deletedMems) && CollectionUtils.isEmpty(addedMems) && CollectionUtils.isEmpty(changedMems))) {
                    if (openStatus) {
                        getView().showTipNotification(ResManager.loadKDString("引用该模型的集成方案已启用，不允许新增或删除字段。",
                                "ExtendsModelPlugin_33", FI_BCM_FORMPLUGIN, new Object[0]));
                        return false;
                    }
                    Set<String> isschemeNums = usedIsschemes.stream().map(x -> x.getString("number")).collect(Collectors.toSet());
                    String tips = String.format(ResManager.loadKDString("该模型已被集成方案“%s”引用，修改完成后需对应修改集成方案的配置或重建集成方案。请确认是否修改？",
                            "ExtendsModelPlugin_34", FI_BCM_FORMPLUGIN, new Object[0]), String.join(",", isschemeNums));
                    getView().showConfirm(tips, MessageBoxOptions.YesNo, new ConfirmCallBackListener("extendmodel_save", this));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断底稿模板是否使用了拓占字段和拓展字段，如已使用则不让编辑
     *
     * @param oriExtFieldId
     * @param extFieldId
     * @return
     */
    private boolean checkUserdOfEquityByTemplate(List<Long> oriExtFieldId, List<Long> extFieldId) {
        // Returns false only when paper templates pointing to this model have layout rows whose
        // extdimid matches a removed extension field id; e.g. original [1,2], current [1], a
        // layout using 2 gives false. It removes items from oriExtFieldId, the caller's list,
        // leaving it as original minus current.
        boolean flag = true;
        QFilter extQf = new QFilter("extdimid", "=", extendsModel.getId
                ());
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate", "id", extQf.toArray());
        if (templates != null && templates.size() > 0) {
            Set<Long> tmpIds = templates.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            QFilter tmpQf = new QFilter("template", "in", tmpIds);
            DynamicObjectCollection extMems = QueryServiceHelper.query("bcm_invsheetacclayout", "extdimid", tmpQf.toArray());
            if (extMems != null && extMems.size() > 0) {
                Set<Long> extdimids = extMems.stream().map(x -> x.getLong("extdimid")).collect(Collectors.toSet());
                if (!checkCollectionIsContained(oriExtFieldId, extFieldId)) {
                    oriExtFieldId.removeAll(extFieldId);
                    flag = Collections.disjoint(oriExtFieldId, extdimids);
                }
            }
        }
        return flag;
    }

    /**
     * 检查报表模板是否已使用删除的字段
     * 如果使用不让保存
     *
     * @param deletedMems
     * @return
     */
    private boolean checkUserdOfNotEquityByTemplate(List<String> deletedMems) {
        // Gathers every field number that templates reference for this model and returns true when
        // none of the deleted numbers is among them; an empty deleted list gives true.
        boolean flag = true;
        Set<String> quoteFields = Sets.newHashSetWithExpectedSize(16);
        Map<Tuple<String, String, String>, Set<String>> templateRefExtendModelCols = TemplateExtendModelRefUtil.getTemplateRefExtendModelCols(getExtendsModel());
        Iterator<Map.Entry<Tuple<String, String, String>, Set<String>>> iterator = templateRefExtendModelCols.entrySet().iterator();
        while (iterator.hasNext()) {
            quoteFields.addAll(iterator.next().getValue());
        }
        if (CollectionUtils.isNotEmpty(deletedMems)) {
            flag = Collections.disjoint(deletedMems, quoteFields);
        }
        return flag;
    }

    /**
     * Returns id, number, name and status of each integration scheme whose extendsmodel is this
     * model.
     */
    private List<DynamicObject> getIsUsedByIntergrationScheme(ExtendsModel extendsModel) {
        long id = extendsModel.getId();
        QFilter qFilter = new QFilter("extendsmodel", "=", id);
        DynamicObjectCollection isschemes = QueryServiceHelper.query("bcm_isscheme", "id, number, name, status", qFilter.toArray());
        return isschemes;
    }

    /**
     * True only when b is at least as large as a and every element of a is in b; e.g. a [1,2], b
     * [1,2,3] gives true. When b is large enough, a loses the elements it shares with b even if
     * the result is false.
     */
    private boolean checkCollectionIsContained(Collection a, Collection b) {
        if (b.size() >= a.size()) {
            a.removeAll(b);
            if (a.size() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取编辑前编辑后的数据，并将变更内容写日志
     *
     * @param extendsModel
     * @param extendsModelOri
     * @return
     */
    private Map<String, List<String>> getDeletedAndCacheChangeInfo(ExtendsModel extendsModel, ExtendsModel extendsModelOri) {
        // Added means present now but not in the snapshot; changed means present in both with a
        // different required or unique flag; deleted is what remains of the snapshot numbers after
        // removing the current ones.
        List<String> fieldNum = extendsModel.getFieldEntry().stream().map(o3 -> o3.getNumber()).collect(Collectors.toList());
        List<String> oriFieldNum = extendsModelOri.getFieldEntry().stream().map(o3 -> o3.getNumber()).collect(Collectors.toList());
        List<String> addFieldNum = Lists.newArrayListWithExpectedSize(16);
        List<String> changeFieldNum = Lists.newArrayListWithExpectedSize(16);
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            if (!oriFieldNum.contains(fieldEntry.getNumber())) {
                addFieldNum.add(fieldEntry.getNumber());
            } else {
                FieldEntry oriFieldEntry = extendsModelOri.getFieldEntryByNumber(fieldEntry.getNumber());
                if (fieldEntry.getIsNecessary() == oriFieldEntry.getIsNecessary()
                        && fieldEntry.getUniqueCheck() == oriFieldEntry.getUniqueCheck()) {
                    continue;
                } else {
                    changeFieldNum.add(fieldEntry.getNumber());
                }
            }
        }
        oriFieldNum.removeAll(fieldNum);
        StringBuilder sb = new StringBuilder();
        // The log text has a header with name and number, then segments for deleted, added and
        // changed numbers, each joined with "、" and the trailing separator cut; e.g. deleted A and
        // B yield the delete label, "A、B", then the field label. Segments after the first start
        // with "/".
        if (oriFieldNum.size() > 0 || addFieldNum.size() > 0 || changeFieldNum.size() > 0) {
            sb.append(ResManager.loadKDString("拓展数据模型", "ExtendsModelPlugin_30", FI_BCM_FORMPLUGIN, new Object[0]))
                    .append(extendsModel.getName())
                    .append('（').append(extendsModel.getNumber()).append('）');
        }
        if (oriFieldNum.size() > 0) {
            sb.append(ResManager.loadKDString("删除", "ExtendsModelPlugin_25", FI_BCM_FORMPLUGIN, new Object[0]));
            for (String s : oriFieldNum) {
                sb.append(s).append('、');
            }
            sb.deleteCharAt(sb.lastIndexOf("、"));
            sb.append(ResManager.loadKDString("字段", "ExtendsModelPlugin_26", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        if (addFieldNum.size() > 0) {
            sb.append("/");
            sb.append(ResManager.loadKDString("新增", "ExtendsModelPlugin_27", FI_BCM_FORMPLUGIN, new Object[0]));
            for (String s : addFieldNum) {
                sb.append(s).append('、');
            }
            sb.deleteCharAt(sb.lastIndexOf("、"));
            sb.append(ResManager.loadKDString("字段", "ExtendsModelPlugin_26", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        if (changeFieldNum.size() > 0) {
            sb.append("/");
            sb.append(ResManager.loadKDString("修改", "ExtendsModelPlugin_29", FI_BCM_FORMPLUGIN, new Object[0]));
            for (String s : changeFieldNum) {
                sb.append(s).append('、');
            }
            sb.deleteCharAt(sb.lastIndexOf("、"));
            sb.append(ResManager.loadKDString("字段设置", "ExtendsModelPlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        if (sb.length() > 0) {
            // Stored only when something changed; saveDatasOfExtModel reads and removes it after
            // an edit save.
            getPageCache().put("editLog", sb.toString());
        }
        Map<String, List<String>> result = new HashMap<>(2);
        result.put("deleted", oriFieldNum);
        result.put("added", addFieldNum);
        result.put("changed", changeFieldNum);
        return result;
    }

    /**
     * 判断拓展是否被系统/用户使用
     *
     * @return boolean
     * @params []
     */
    private boolean getIsUsed() {
        // Asks whether the current model's id is in use within the current system model.
        return ExtDataServiceHelper.isExtModelUsed(getModelId(), Lists.newArrayList(getExtendsModel().getId()));
    }

    /**
     * 获取当前选中行索引
     *
     * @param entry 表格标识
     * @return int
     * @params [entry]
     */
    private int getSelectedRowIndex(String entry) {
        // Returns the first selected row index; at least one row must be selected, or the array
        // access throws.
        EntryGrid eg = this.getControl(entry);
        return eg.getSelectRows()[0];
    }

    /**
     * 弹窗回调监听
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The selected row is read first for any callback, so a row must be selected whenever this
        // runs.
        int index = getSelectedRowIndex(ENTRYENTITY);
        extendsModel = getExtendsModel();
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("selectField".equalsIgnoreCase(actionId)) {
            // The selector returns a serialized list of field records, each with id, number, name,
            // typecode and datatype.
            List<DynamicObject> fields = deSerializedBytes((String) closedCallBackEvent.getReturnData());
            if (CollectionUtils.isNotEmpty(fields)) {
                // One field fills the selected row; several fill the selected row and then newly
                // appended rows.
                if (fields.size() == 1) {
                    setFieldValue(fields.get(0), index);
                } else {
                    setFieldValueOfMultiline(fields, index);
                }
            }
            updateExtendsModelCache();
        }
    }

    /**
     * 添加在多条字段
     *
     * @param fields
     * @param startInx 开始的位置
     */
    private void setFieldValueOfMultiline(List<DynamicObject> fields, int startInx) {
        // The first field goes to the selected row and field i after it to row newInx + i - 1;
        // e.g. 3 rows, row 1 selected, 3 fields: rows 3 and 4 are created, fields land in rows 1,
        // 3 and 4. A placeholder entry is appended before each later field so updateFieldByIndex
        // finds an entry at that index.
        extendsModel = getExtendsModel();
        int newInx = getModel().getEntryRowCount(ENTRYENTITY);
        //往grid批量插入行
        getModel().batchCreateNewEntryRow(ENTRYENTITY, fields.size() - 1);
        for (int i = 0; i < fields.size(); i++) {
            DynamicObject field = fields.get(i);
            setFieldValue(field, startInx);
            startInx = newInx + i;
            if (i != fields.size() - 1) {
                extendsModel.addField(new FieldEntry());
                if ("3".equals(extendsModel.getExtendsGroupType())) {
                    // startInx here is already the row of the next field, so group type "3" locks
                    // the appended rows.
                    getView().setEnable(false, startInx, "isnecessary", "uniquecheck");
                }
            }
        }
    }

    /**
     * Builds a fresh entry and replaces the one at index in the model; a null field changes
     * nothing. Dimension fields are always required and unique; extension fields start not
     * required, with uniqueness by numeric type as in setDefaultValue. A typecode of neither type
     * stores an entry with only name, number and seq and leaves the grid row untouched.
     */
    private void setFieldValue(DynamicObject field, int index) {
        if (field != null) {
            FieldEntry fieldEntry = new FieldEntry();
            fieldEntry.setName(field.getString("name"));
            fieldEntry.setNumber(field.getString("number"));
            fieldEntry.setSeq(index);
            if (FieldTypeEnum.DIM_FIELD.getType() == field.getInt("typecode")) {
                fieldEntry.setDimension(generateDimension(field.getLong("id"), field.getString("number"), field.getString("name")));
                fieldEntry.setFieldType(FieldTypeEnum.DIM_FIELD.getType());
                fieldEntry.setIsNecessary(Boolean.TRUE);
                fieldEntry.setUniqueCheck(Boolean.TRUE);
                getModel().setValue("field", field.getString("name"), index);
                getModel().setValue("fieldnumber", field.getString("number"), index);
                getModel().setValue("isnecessary", Boolean.TRUE, index);
                getModel().setValue("uniquecheck", Boolean.TRUE, index);
            } else if (FieldTypeEnum.EXT_FIELD.getType() == field.getInt("typecode")) {
                //拓展属性
                ExtField extField = new ExtField();
                extField.setNumber(field.getString("number"));
                extField.setName(field.getString("name"));
                extField.setId(field.getLong("id"));
                fieldEntry.setExtField(extField);
                fieldEntry.setFieldType(FieldTypeEnum.EXT_FIELD
                        .getType());
                fieldEntry.setIsNecessary(false);
                if (!isNumberTypes(field.getString("datatype"), field.getLong("id"))) {
                    fieldEntry.setUniqueCheck(true);
                    getModel().setValue("uniquecheck", true, index);
                } else {
                    fieldEntry.setUniqueCheck(false);
                    getModel().setValue("uniquecheck", false, index);
                }
                getModel().setValue("field", field.getString("name"), index);
                getModel().setValue("fieldnumber", field.getString("number"), index);
                // For group type "3" the isnecessary cell is not written, since those row flags
                // stay locked.
                if (!"3".equals(extendsModel.getExtendsGroupType())) {
                    getModel().setValue("isnecessary", false, index);
                }
            }
            extendsModel.updateFieldByIndex(index, fieldEntry);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        extendsModel = getExtendsModel();
        //权益拓展删除分录后，重新设置各行勾选框不可编辑
        if ("3".equals(extendsModel.getExtendsGroupType())) {
            DynamicObject[] dataEntitys = ((EntryGrid) getControl(ENTRYENTITY)).getEntryData().getDataEntitys();
            if (dataEntitys.length > 0) {
                for (int i = 0; i < dataEntitys.length; i++) {
                    getView().setEnable(false, i, "isnecessary", "uniquecheck");
                }
            }
        }
    }

    /**
     * 消息弹窗回调监听
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only Yes acts; No leaves the form and its data unchanged.
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            if ("bar_close".equals(callBackId)) {
                getView().close();
            } else if ("extendmodel_save".equals(callBackId)) {
                Object view = getFocusId();
                if (null == view) {
                    saveDatasOfExtModel(Boolean.FALSE, null);
                } else {
                    saveDatasOfExtModel(Boolean.TRUE, view);
                }
            }
        }
    }

    /**
     * 生成维度
     *
     * @return Dimension
     * @params [id, number, name]
     */
    private Dimension generateDimension(long id, String number, String name) {
        // The member entity number is looked up from the dimension number; the model id is stored
        // as a string.
        Dimension dimension = new Dimension();
        dimension.setId(id);
        dimension.setModelId(String.valueOf(getModelId()));
        dimension.setNumber(number);
        dimension.setName(name);
        dimension.setMemberEntityNumber(DimEntityNumEnum.getEntieyNumByNumber(number));
        return dimension;
    }


    /**
     * Resolution order: the field if set, then the page cache, then the form custom param, then a
     * new empty model; when the cache was empty the result is written to it so later events find
     * it.
     */
    public ExtendsModel getExtendsModel() {
        if (extendsModel != null) {
            return extendsModel;
        }
        String serial = getPageCache().get(KEY_EXTENDS_MODEL);
        Predicate<String> p = t -> StringUtils.isEmpty(t);
        if (p.test(serial)) {
            serial = (String) getFormCustomParam(KEY_EXTENDS_MODEL);
            if (!p.test(serial)) {
                extendsModel = getExtendsModelFromSerial(serial);
            } else {
                extendsModel = new ExtendsModel();
            }
            getPageCache().put(KEY_EXTENDS_MODEL, toSerialExtendsModel(extendsModel));
        } else {
            extendsModel = getExtendsModelFromSerial(serial);
        }
        return extendsModel;
    }

    /**
     * Models travel as strings through the base class byte serialization, both in the page cache
     * and in form parameters.
     */
    private String toSerialExtendsModel(ExtendsModel extendsModel) {
        return toByteSerialized(extendsModel);
    }

    private ExtendsModel getExtendsModelFromSerial(String serial) {
        return deSerializedBytes(serial);
    }

    /**
     * Serializes the field as it stands, so callers assign extendsModel before calling.
     */
    private void updateExtendsModelCache() {
        getPageCache().put(KEY_EXTENDS_MODEL, toSerialExtendsModel(extendsModel));
    }

    /**
     * Loads the system model to get its shownumber, the key the data-existence checks use.
     */
    private String getModelShowNumber() {
        DynamicObject relaModel = BusinessDataServiceHelper.
                loadSingle(this.getModelId(), "bcm_model");
        return relaModel.getString("shownumber");
    }

    /**
     * 新增/修改保存状态
     *
     * @params [isEdit]
     */
    private void saveDatasOfExtModel(Boolean isEdit, Object view) {
        // One transaction covers child deletes and all writes; any exception marks it for rollback
        // and is rethrown as KDBizException with the same message, and the handle is always
        // closed.
        TXHandle tx = TX.required();
        //获取事务提交
        try {
            DynamicObject extmodel = BusinessDataServiceHelper
                    .newDynamicObject("bcm_extendsmodel");
            //若状态为编辑,则先获取目前数据，如存在删除后重新保存
            if (isEdit) {
                // Edit path: the existing header is loaded by id and all its field and dimension
                // child rows are deleted, then rewritten from the model below with their entry
                // ids.
                extmodel = BusinessDataServiceHelper.loadSingle(view, "bcm_extendsmodel");
                QFBuilder qb = new QFBuilder("extmodelid", "=", view);
                DynamicObjectCollection extmodelfield = QueryServiceHelper.query("bcm_extmodelfield", "id", qb.toArray());
                DynamicObjectCollection extmodeldim = QueryServiceHelper.query("bcm_extmodeldim", "id", qb.toArray());
                if (!CollectionUtils.isEmpty(extmodelfield)) {
                    List<Long> fieldids = extmodelfield.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                    DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelfield");
                    DeleteServiceHelper.delete(dy.getDynamicObjectType(), fieldids.toArray());
                }
                if (!CollectionUtils.isEmpty(extmodeldim)) {
                    List<Long> dimids = extmodeldim.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                    DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_extmodeldim");
                    DeleteServiceHelper.delete(dy.getDynamicObjectType(), dimids.toArray());
                }
            }
            extendsModel = getExtendsModel();
            extmodel.set("model", getModelId());
            extmodel.set("number", getValue("number"));
            extmodel.set("name", getValue("name"));
            extmodel.set("extendsgroup", getValue("extendsgroup"));
            extmodel.set("description", getValue("description"));
            // Status is set to "C"; enable defaults to "1" when empty, and creator and create time
            // are kept from the model when set, otherwise the current user and now.
            extmodel.set("status", "C");
            extmodel.set("enable", StringUtils.isEmpty(extendsModel.getEnable()) ? "1" : extendsModel.getEnable());
            extmodel.set("creator", null == extendsModel.getCreator() ? UserUtils.getUserId() : extendsModel.getCreator());
            extmodel.set("modifier", UserUtils.getUserId());
            extmodel.set("createtime", null == extendsModel.getCreatetime() ? new Date() : extendsModel.getCreatetime());
            extmodel.set("modifytime", new Date());
            extmodel.set("isconvert", getValue("isconvert"));
            // The header is saved first because its generated id is the extmodelid of every child
            // row.
            Object[] result = BusinessDataWriter.save(extmodel.getDynamicObjectType(), new Object[]{extmodel});
            long extmodelid = ((DynamicObject) result[0]).getLong("id");
            List<DynamicObject> extfields = Lists.newArrayListWithExpectedSize(16);
            for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
                DynamicObject dy2 = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelfield");
                dy2.set("extfield", extFieldEntry.getExtField().getId());
                dy2.set("sequence", extFieldEntry.getSeq());
                dy2.set("isnecessary", extFieldEntry.getIsNecessary());
                dy2.set("uniquecheck", extFieldEntry.getUniqueCheck());
                dy2.set("extmodelid", extmodelid);
                dy2.set("id", extFieldEntry.getId());
                extfields.add(dy2);
            }
            // Child rows are saved in one batch per type and skipped when there are none.
            if (!CollectionUtils.isEmpty(extfields)) {
                BusinessDataWriter.save(extfields.get(0).getDynamicObjectType(), extfields.toArray());
            }
            List<DynamicObject> dimensions = Lists.newArrayListWithExpectedSize(16);
            for (DimFieldEntry dimFieldEntry : extendsModel.getDimFieldEntry()) {
                DynamicObject dy2 = BusinessDataServiceHelper.newDynamicObject("bcm_extmodeldim");
                dy2.set("dimension", dimFieldEntry.getDimension().getId());
                dy2.set("sequence", dimFieldEntry.getSeq());
                dy2.set("isnecessary", dimFieldEntry.getIsNecessary());
                dy2.set("uniquecheck", dimFieldEntry.getUniqueCheck());
                dy2.set("extmodelid", extmodelid);
                dy2.set("id", dimFieldEntry.getId());
                dimensions.add(dy2);
            }
            if (!CollectionUtils.isEmpty(dimensions)) {
                BusinessDataWriter.save(dimensions.get(0).getDynamicObjectType(), dimensions.toArray());
            }
            //保存后重新获得对象，更新已存在信息
            getPageCache().put("focusId", String.valueOf(extmodelid));
            extendsModel = new ExtendsModel(extmodelid);
            getPageCache().put(KEY_EXTENDS_MODEL_ORIGIN, toSerialExtendsModel(extendsModel));
            updateExtendsModelCache();
            // Edits log the diff text built during validation and clear the cached extension model
            // for this id; new models log number, name and success.
            if (isEdit) {
                String editLog = getPageCache().get("editLog");
                if (StringUtils.isNotEmpty(editLog)) {
                    writeOperationLog(ResManager.loadKDString("修改保存", "ExtendsModelPlugin_31", FI_BCM_FORMPLUGIN, new Object[0]), editLog);
                    getPageCache().remove("editLog");
                }
                //清除拓展模型缓存
                ExtConvertServiceHelper.clearExtModelCache(extmodelid);
            } else {
                writeOperationLog(ResManager.loadKDString("新增保存", "ExtendsModelPlugin_23", FI_BCM_FORMPLUGIN, new Object[0]),
                        extendsModel.getNumber(), extendsModel.getName(), ResManager.loadKDString("成功", "ExtendsModelPlugin_24", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ExtendsModelPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
        } catch (Exception e) {
            tx.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            tx.close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // After binding, the client method setColEditorProp is called on the grid with the field
        // column and the arguments shown.
        ClientViewProxy clientViewProxy = (ClientViewProxy) getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(ENTRYENTITY, "setColEditorProp", new Object[]{"field", "sx", false});
    }

}
