/*
 * Lets a user replace or extend, in one step, the member range of one dimension on several
 * check-formula setting records picked in the parent form. The value of the batch-edit combo fixes
 * the dimension and whether the range is inside or outside. Clicking the content field opens a
 * modal member selector, and its close callback stores the picked members in the page cache as a
 * JSON list. Pressing OK reads that list and the add-new/overwrite radio value. It then rewrites
 * each record's memberrange entries and its two text expressions, rangetxt and vrangetxt, saves
 * all records in one transaction and returns true to the parent view.
 */
package kd.fi.bcm.formplugin.checkupchk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedSettingUtil;
import kd.fi.bcm.business.chkcheck.util.DimMemberQueryUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.LogConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MemberRangeUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.IOperationLog;

import org.apache.commons.lang3.StringUtils;

/**
 * 成员范围批量编辑表单插件
 */
public class CheckedBatchEditPlugin extends AbstractBaseFormPlugin implements IOperationLog {
    /**
     * Control keys of the form. FIELD_CONTENT is also the page-cache key for the JSON member list
     * and the action id of the selector's close callback, so these three uses must stay in step.
     */
    private static final String BTN_OK = "btn_ok";
    private static final String FIELD_CONTENT = "fieldcontent";
    private static final String FIELD_BATCHEDIT = "batcheditfield";
    private static final String RADIO_GROUP = "radiogroup";
    private static final String RADIO_ADDNEW = "radio_addnew";
    private static final String RADIO_OVERWRITE = "radio_overwrite";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The content field gets a click listener so that clicking it opens the member selector
        // instead of being typed into.
        addClickListeners(FIELD_CONTENT, BTN_OK, RADIO_ADDNEW, RADIO_OVERWRITE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The batch-edit combo decides both dimension and limit type, so any change empties the
        // cached selection, which belonged to the previous dimension.
        if (FIELD_BATCHEDIT.equals(name)) {
            getPageCache().remove(FIELD_CONTENT);
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (!StringUtils.isBlank(newValue)) {
                ComboEdit comboEdit = this.getControl(FIELD_BATCHEDIT);
                ComboProp comboProp = (ComboProp) comboEdit.getProperty();
                LocaleString itemName = new LocaleString();
                // Looks up the display name of the chosen combo item to use as the content field's
                // caption. If no item matches, the caption stays an empty LocaleString.
                for (ValueMapItem item : comboProp.getComboItems()) {
                    if (newValue.equals(item.getValue())) {
                        itemName = item.getName();
                        break;
                    }
                }
                TextEdit fieldContent = this.getControl(FIELD_CONTENT);
                fieldContent.setCaption(itemName);
                this.getModel().setValue(FIELD_CONTENT, null);
                // The content field and both radio buttons are shown only while a batch-edit field
                // is chosen. Clearing the combo hides them again.
                this.getView().setVisible(true, new String[]{FIELD_CONTENT, RADIO_ADDNEW, RADIO_OVERWRITE});
            } else {
                this.getModel().setValue(FIELD_CONTENT, null);
                this.getView().setVisible(false, new String[]{FIELD_CONTENT, RADIO_ADDNEW, RADIO_OVERWRITE});
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form starts with no batch-edit field chosen, so the content field and the radios
        // stay hidden until propertyChanged shows them.
        this.getView().setVisible(false, new String[]{FIELD_CONTENT, RADIO_ADDNEW, RADIO_OVERWRITE});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (FIELD_CONTENT.equals(source.getKey())) {
            // The selector opens for the dimension that getDimNumber maps from the current combo
            // value.
            showMulTiF7(FIELD_CONTENT, getDimNumber());
        }
        if (BTN_OK.equals(source.getKey())) {
            // Holds the JSON list written by closedCallBack. It is blank when nothing was picked
            // or after the combo changed.
            String fieldContent = getPageCache().get(FIELD_CONTENT);
            String radioGroupValue = getRadioGroupValue();
            // 全新增下，未设置批量编辑的内容
            if (StringUtils.isBlank(fieldContent) && RadioEnum.addNew.getRadioValue().equals(radioGroupValue)) {
                getView().getParentView().showSuccessNotification(ResManager.loadKDString(
                        "批量编辑的内容为空，公式无变化。", "CheckedBatchEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
                getView().close();
                return;
            }
            // 全覆盖下，未设置批量编辑的内容，且编辑字段不为"3"
            if (StringUtils.isBlank(fieldContent) && RadioEnum.overWrite.getRadioValue().equals(radioGroupValue) && !"3".equals(getFieldBatcheditValue())) {
                getView().showTipNotification(ResManager.loadKDString("未设置批量编辑的内容。", "CheckedBatchEditPlugin_2", "fi-bcm-formplugin", new Object[0]), 2000);
                return;
            }
            // 内容为空时，不新增成员进入到集合里
            List<Map<String, String>> list = new ArrayList<>(10);
            if (StringUtils.isNotBlank(fieldContent)) {
                list = SerializationUtils.fromJsonString(fieldContent, List.class);
            }
            updateMemberRange(list, radioGroupValue);
        }
    }

    private void updateMemberRange(List<Map<String, String>> list, String updateType) {
        // Ids of the records to edit come from the "selectrow" custom parameter passed in by the
        // parent form.
        List<Long> selectRows = (List<Long>) this.getFormCustomParam("selectrow");
        String dimNumber = getDimNumber();
        int limitType = getLimitType();// 范围内/范围外
        Long dimensionId = MemberReader.getDimensionIdByNum(getModelId(), dimNumber);
        String membeSql =
                "id,number,rangetxt,vrangetxt,modifier,modifytime,memberrange,memberrange.memberid,memberrange.membbound,memberrange.dimension,memberrange.membboundtype,memberrange.limittype,memberrange.propertyid,memberrange.seq";
        // All selected records are loaded at once with their memberrange entries. The new
        // expression texts are built once from the list and then shared by every record.
        QFilter filter = new QFilter("id", "in", selectRows);
        DynamicObject[] memberRanges = BusinessDataServiceHelper.load("bcm_chkformulasetting", membeSql, filter.toArray());
        StringBuilder rangetxtSb = new StringBuilder();
        StringBuilder vrangetxtSb = new StringBuilder();
        buildRangeTxt(list, dimNumber, rangetxtSb, vrangetxtSb, limitType);
        // True when any picked entry carries a non-empty pid, meaning property members rather than
        // plain dimension members are being added.
        boolean isAddCustProp = list.stream().anyMatch(e -> StringUtils.isNotEmpty(e.get("pid")));
        for (DynamicObject dy : memberRanges) {
            // 全新增下，如果所选行次成员类型不一致，以全覆盖处理。
            String realUpdateType = isMembrTypeClash(dy, isAddCustProp, dimensionId, limitType) ? RadioEnum.overWrite.getRadioValue() : updateType;
            dy.set("modifier", RequestContext.get().getUserId());
            dy.set("modifytime", TimeServiceHelper.now());
            DynamicObjectCollection memberRange = dy.getDynamicObjectCollection("memberrange");
            // The mode check sits inside the predicate, so in add-new mode nothing is removed. In
            // overwrite mode only entries of this dimension with the same limit type are dropped;
            // other dimensions and the opposite limit type are kept.
            memberRange.removeIf(m -> RadioEnum.overWrite.getRadioValue().equals(realUpdateType) && dimensionId.equals(m.getLong("dimension.id")) && limitType == m.getInt("limittype"));
            for (int i = 0; i < list.size(); i++) {
                Map<String, String> stringStringMap = list.get(i);
                String memberId = stringStringMap.get("id");
                // 公式里已存在，不允许加入集合
                if (RadioEnum.addNew.getRadioValue().equals(realUpdateType)
                        && memberRange.stream().anyMatch(m -> m.getString("memberid").equals(memberId) && limitType == m.getInt("limittype"))) {
                    String memName = MemberReader.findMemberById(getModelId(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber), LongUtil.toLong(memberId)).getName();
                    throw new KDBizException(FiBcmErrorCode.create("fi.bcm.batchEditMemberDuplicate"), memName);
                }
                DynamicObject dynamicObject = memberRange.addNew();
                dynamicObject.set("memberid", memberId);
                dynamicObject.set("membbound", stringStringMap.get("scope"));
                dynamicObject.set("dimension", dimensionId);
                // No pid marks a dimension member with propertyid 0. A pid marks a property member
                // whose propertyid is the parsed pid.
                dynamicObject.set("membboundtype", StringUtils.isEmpty(stringStringMap.get("pid")) ? ChkMemberTypeEnum.DIMENSION.getMemberType() : ChkMemberTypeEnum.PROPERTY.getMemberType());// 维度成员或属性
                dynamicObject.set("propertyid", StringUtils.isEmpty(stringStringMap.get("pid")) ? Long.valueOf(0L) : LongUtil.toLong(stringStringMap.get("pid")));
                dynamicObject.set("limittype", limitType);
                // seq restarts at 1 for the appended entries, following their order in the list,
                // whatever entries the record already has.
                dynamicObject.set("seq", i + 1);
            }
            // Type 1 rewrites rangetxt, the formula text, and type 2 rewrites vrangetxt, the
            // static text. Each uses the builder built for it above.
            updateRangeTxt(dimNumber, dy, rangetxtSb, limitType, 1, realUpdateType);
            updateRangeTxt(dimNumber, dy, vrangetxtSb, limitType, 2, realUpdateType);
        }
        new LogConstant();
        // Save, success log, returning true to the parent and closing all run inside the
        // transaction. Any exception marks a rollback, shows the failure message and logs a failed
        // operation, and the form stays open.
        try (TXHandle txHandle = TX.required()) {
            try {
                SaveServiceHelper.save(memberRanges);
                this.writeOperationLog(getOperationBatchEdit(), LogConstant.getOperationStatusSuccess());
                this.returnDataToParent(true);
                this.getView().close();
            } catch (Exception e1) {
                txHandle.markRollback();
                this.getView().showErrorNotification(getOperationBatchEditFail());
                this.writeOperationLog(getOperationBatchEdit(), LogConstant.getOperationStatusFail());
            }
        }
    }

    /**
     * 判断所选记录在目标维度上已设置的成员类型，是否与追加的成员类型冲突。
     * 范围外且目标维度未设置时不冲突；否则成员类型不一致视为冲突。
     *
     * @param memberRanges  记录
     * @param isAddCustProp 是否追加自定义属性
     * @param dimensionId   目标维度id
     * @param limitType     范围标记
     * @return 是否成员类型冲突
     */
    private boolean isMembrTypeClash(DynamicObject memberRanges, boolean isAddCustProp, long dimensionId, int limitType) {
        // Outbound ranges with no entry yet for this dimension never clash. Every other case
        // compares member types. For example, adding property members inbound to a record whose
        // inbound entries are all plain members gives true, and that record is overwritten.
        if (limitType == Integer.parseInt(ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType())) {
            // 范围外，目标维度未设置 = 不冲突
            boolean allNotSetting = memberRanges.getDynamicObjectCollection("memberrange").stream().noneMatch(m -> m.getLong("dimension.id") == dimensionId && m.getInt("limittype") == limitType);
            if (allNotSetting) {
                return false;
            }
        }
        // 对应当前维度，是否设置了属性
        boolean selRowHasCustProp = memberRanges.getDynamicObjectCollection("memberrange").stream()
                .anyMatch(m -> m.getLong("dimension.id") == dimensionId && m.getInt("limittype") == limitType && m.getLong("propertyid") != 0L);
        // 成员类型不一致视为冲突
        return isAddCustProp != selRowHasCustProp;
    }

    /**
     * 更新对应字段表达式
     *
     * @param dimNumber 维度号
     * @param dy        表单记录实体
     * @param type      类型 1-公式表达式，2-静态表达式
     * @param limitType 范围标记
     * @param rangetxtSb 成员字符串
     */
    private void updateRangeTxt(String dimNumber, DynamicObject dy, StringBuilder rangetxtSb, int limitType, int type, String updateType) {
        // Expressions are split into segments on ";". A segment that contains ":" starts a
        // dimension, and a segment without one continues the previous dimension's member list.
        String rangetxt = getRangeTxt(dy, type);
        String[] split = rangetxt.split(";");
        // 提出新成员集合
        List<String> newMembrs = Arrays.stream(rangetxtSb.toString().substring(rangetxtSb.indexOf(":") + 1).split(",")).collect(Collectors.toList());
        boolean start = false;
        boolean findDim = false;
        for (int i = 0; i < split.length; i++) {
            String s = split[i].trim();
            if (isStartOfDimInRangeTxt(dimNumber, limitType, s, type)) {
                // 以目标维度/实体标识符开头
                start = true;
                findDim = true;
                if (RadioEnum.overWrite.getRadioValue().equals(updateType)) {
                    // Overwrite swaps the whole target segment for the new text.
                    split[i] = rangetxtSb.toString();
                } else {
                    List<String> origMembrs = Arrays.asList(split[i].substring(split[i].indexOf(":") + 1).split(","));
                    // Add-new appends only the members not already written. For example, segment
                    // "P:a,b" with new members [b,c] becomes "P:a,b,c". The comparison is plain
                    // text against the untrimmed segment.
                    newMembrs.removeIf(origMembrs::contains);
                    if (!newMembrs.isEmpty()) {
                        split[i] += "," + String.join(",", newMembrs);
                    }
                }
            } else if (start) {
                // 目标维度段之后不带标识符的段清空，直到下一个维度/实体标识符开头的段
                if (s.contains(":")) {
                    start = false;
                } else {
                    split[i] = "";
                }
            }
        }
        // findDim false tells processTxt to insert the new text as a segment of its own.
        setRangeTxt(dy, rangetxtSb, type, split, findDim);
    }

    /**
     * 设置表达式的值
     *
     * @param dy          表单记录实体
     * @param rangetxtSb 需要设置的新表达式
     * @param type        类型
     * @param split       原始表达式切割
     * @param findDim     是否包含维度
     */
    private void setRangeTxt(DynamicObject dy, StringBuilder rangetxtSb, int type, String[] split, boolean findDim) {
        if (type == 1) {
            // Only the formula text, type 1, gets a space after each separator and a trailing
            // space.
            dy.set("rangetxt", processTxt(split, findDim, rangetxtSb, true));
        }
        if (type == 2) {
            dy.set("vrangetxt", processTxt(split, findDim, rangetxtSb, false));
        }
    }

    /**
     * 获取字段值
     *
     * @param dy        表单记录实体
     * @param type      类型 1-公式表达式，2-静态表达式
     */
    private String getRangeTxt(DynamicObject dy, int type) {
        if (type == 1) {
            return dy.getString("rangetxt");
        } else if (type == 2) {
            return dy.getString("vrangetxt");
        }
        // Any type other than 1 or 2 gives an empty expression.
        return "";
    }

    /**
     * 判断当前表达式段是否以目标维度开头
     *
     * @param dimNumber 维度号
     * @param limitType 范围标记
     * @param s         当前表达式段
     * @param type      类型
     * @return 是否为目标维度或者实体标识符开头
     */
    private boolean isStartOfDimInRangeTxt(String dimNumber, int limitType, String s, int type) {
        if (type == 1) {
            // Formula segments are matched by the prefix from convertDim2ChkRange for this
            // dimension and limit type, followed by ":".
            return s.startsWith(CheckedSettingUtil.convertDim2ChkRange(dimNumber, limitType) + ":");
        } else if (type == 2) {
            // Static entity segments start with "ValidEntities" for inbound or "InvalidEntities"
            // for outbound. Other dimensions use their short number followed by ":".
            // "InvalidEntities" does not start with "ValidEntities", so the two never match each
            // other.
            return (isInboundEntity(dimNumber, limitType) && s.startsWith("ValidEntities"))
                    || (isOutboundEntity(dimNumber, limitType) && s.startsWith("InvalidEntities"))
                    || (!(DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) && s.startsWith(DimTypesEnum.getShortNumberByNumber(dimNumber) + ":"));
        }
        return s.startsWith(CheckedSettingUtil.convertDim2ChkRange(dimNumber, limitType) + ":");
    }

    private boolean isOutboundEntity(String dimNumber, int limitType) {
        // Compares as strings because the enum stores the limit type as text while this method
        // receives an int.
        return DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals("" + limitType);
    }

    private boolean isInboundEntity(String dimNumber, int limitType) {
        return DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals("" + limitType);
    }

    /**
     * 将改动后的表达式拼接
     *
     * @param split     原始表达式切割
     * @param findDim   是否包含维度
     * @param rangetxtSb 需要设置的新表达式
     * @param needSpace 是否需要加空格
     * @return 拼接结果
     */
    private String processTxt(String[] split, boolean findDim, StringBuilder rangetxtSb, boolean needSpace) {
        // Rejoins the segments, skipping blank ones. Dimension segments after index 0 get a ";"
        // prefix, plus a space when needSpace is set. Segments without ":" are joined to the text
        // before them with ",".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            // 删除空白项
            if (StringUtils.isBlank(s)) {
                continue;
            }
            if (s.contains(":") && i > 0) {
                // 非首段的维度/实体段前加分号
                builder.append(";");
                if (needSpace) {
                    builder.append(" ");
                }
                builder.append(s.trim());
            } else if (s.contains(":")) {
                builder.append(s.trim());
            } else {
                builder.append(",").append(s.trim());
            }
        }
        builder.append(";");
        String newRangeTxt;
        // 未找到目标维度，在第二个分号后插入新表达式
        if (!findDim) {
            // Finds the position after the second ";". For "A:x;B:y;" that is 8, giving
            // "A:x;B:y;NEW;". With only one ";", indexOf returns -1, the index becomes 0, and
            // "A:x;" turns into "NEW;A:x;".
            int index = builder.indexOf(";", builder.indexOf(";") + 1) + 1;
            builder.insert(index, ";");
            if (needSpace) {
                // The space goes in front of the ";" just inserted, and index moves past it. For
                // "A:x; B:y;" the result is "A:x; B:y; NEW;".
                builder.insert(index++, " ");
            }
            newRangeTxt = builder.insert(index, rangetxtSb).toString();
        } else {
            newRangeTxt = builder.toString();
        }
        return needSpace ? (newRangeTxt + " ") : newRangeTxt;
    }

    /**
     * 构建公式表达式和静态表达式
     *
     * @param list       集合
     * @param dimNumber  维度编码
     * @param rgtxtSb   公式表达式
     * @param vrgtxtSb  静态表达式
     * @param limitType  范围标记
     */
    private void buildRangeTxt(List<Map<String, String>> list, String dimNumber, StringBuilder rgtxtSb, StringBuilder vrgtxtSb, int limitType) {
        // With an empty list both builders stay empty. updateRangeTxt and processTxt must cope
        // with empty new text.
        if (list.isEmpty()) {
            return;
        }
        // 上部公式表达式拼接
        StringJoiner rangeTxtBuilder = new StringJoiner(",");
        // The formula text is the dimension prefix from convertDim2ChkRange, then ":", then each
        // member's name rendered with its scope, joined by commas.
        rgtxtSb.append(CheckedSettingUtil.convertDim2ChkRange(dimNumber, limitType)).append(":");
        // 下部静态表达式拼接
        StringJoiner vrangeTxtBuilder = new StringJoiner(",");
        // The static text prefix is ValidEntities or InvalidEntities for entity ranges and the
        // dimension's short number for any other dimension.
        if (isInboundEntity(dimNumber, limitType)) {
            vrgtxtSb.append("ValidEntities");
        } else if (isOutboundEntity(dimNumber, limitType)){
            vrgtxtSb.append("InvalidEntities");
        } else {
            vrgtxtSb.append(DimTypesEnum.getShortNumberByNumber(dimNumber));
        }
        vrgtxtSb.append(":");
        list.forEach(map -> {
            // scope must be a numeric string, since Integer.parseInt throws otherwise. Each static
            // item has the form range-code[number].
            rangeTxtBuilder.add(MemberRangeUtil.getMemberRangeStr(map.get("name"), Integer.parseInt(map.get("scope"))));
            vrangeTxtBuilder.add(String.format("%s[%s]", MemberRangeUtil.getMemberRangeNumber(Integer.parseInt(map.get("scope"))), map.get("number")));
        });
        rgtxtSb.append(rangeTxtBuilder);
        vrgtxtSb.append(vrangeTxtBuilder);
    }

    private String getOperationBatchEdit() {
        return ResManager.loadKDString("批量编辑", "CheckedBatchEditPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationBatchEditFail() {
        return ResManager.loadKDString("保存失败", "CheckedBatchEditPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getRadioGroupValue() {
        return (String) getModel().getValue(RADIO_GROUP);
    }

    private String getFieldBatcheditValue() {
        return (String) getModel().getValue(FIELD_BATCHEDIT);
    }

    /**
     * Maps combo value "1" to scenario and "4" to process. Every other value, including "2", "3"
     * and null, maps to entity.
     */
    private String getDimNumber() {
        String field = getFieldBatcheditValue();
        if ("1".equals(field)) {
            return DimTypesEnum.SCENARIO.getNumber();
        }
        if ("4".equals(field)) {
            return DimTypesEnum.PROCESS.getNumber();
        }
        return DimTypesEnum.ENTITY.getNumber();
    }

    /**
     * Only combo value "3" gives the outbound limit type; every other value gives inbound.
     * Together with getDimNumber, "2" is inbound entity and "3" is outbound entity.
     */
    private int getLimitType() {
        String field = getFieldBatcheditValue();
        if ("3".equals(field)) {
            return Integer.parseInt(ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType());
        }
        return Integer.parseInt(ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
    }

    /**
     * Values of the radio group: "1" appends to the existing range and "2" replaces it.
     */
    enum RadioEnum {
        addNew("1"),
        overWrite("2");

        private String radioValue;

        RadioEnum(String radioValue) {
            this.radioValue = radioValue;
        }

        public String getRadioValue() {
            return radioValue;
        }
    }

    private void showMulTiF7(String key, String number) {
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(this.getModelId(), number);
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // The selector gets the dimension's dseq. The sign is echoed back so the callback knows
        // which field it serves.
        para.setCustomParam("dimension", dim.getString("dseq"));
        para.setCustomParam("sign", key);
        if (DimTypesEnum.PROCESS.getNumber().equals(number)) {
            // Process members are limited through customFilter to the ids that findDimAllSonMembs
            // returns for the two listed member numbers.
            para.setCustomParam("customFilter", (new QFilter("id", "in", DimMemberQueryUtil.findDimAllSonMembs(getModelId(), "bcm_processmembertree", Arrays.asList("CCTotal", "CT")))).toSerializedString());
        }
        if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
            // Entity selection is rooted at the org and consolidation scheme that the parent form
            // passed in as custom parameters.
            para.setCustomParam("rootid", this.getFormCustomParam("org"));
            para.setCustomParam("cslscheme", this.getFormCustomParam("cslscheme"));
        }
        // 单独设置模型id
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "ChechedBasicInfoPlugin_6", "fi-bcm-formplugin", new Object[0]), dim.getString("name")));// 设置弹出页面标题
        // The action id equals key, which lets closedCallBack recognize the content field's
        // selector.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        if (key.equals(FIELD_CONTENT)) {
            String field = getFieldBatcheditValue();
            boolean isEntity = "2".equals(field) || "3".equals(field);
            DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
            // Cancelling the selector returns null and leaves the earlier selection and cached
            // list unchanged.
            if (null != doc) {
                String modelNum = MemberReader.findModelNumberById(getModelId());
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(doc.size());
                for (DynamicObject dynamicObject : doc) {
                    Map<String, String> map = new HashMap<>(16);
                    // Positional columns of each returned row: 2 number, 3 name, 4 id, 5 scope, 6
                    // pid.
                    String id = dynamicObject.get(4).toString();
                    String name = dynamicObject.get(3).toString();
                    if (isEntity) {
                        // 维度成员如果选择的是共享，需要转换为被共享名称和被共享id
                        IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelNum, Long.parseLong(id));
                        // A shared entity member is replaced by the member it was copied from, so
                        // the stored id and name point to that source member.
                        id = entity.getStorageType() == StorageTypeEnum.SHARE ? entity.getCopyfromId().toString() : id;
                        name = entity.getStorageType() == StorageTypeEnum.SHARE ? MemberReader.findEntityMemberById(modelNum, Long.parseLong(id)).getName() : name;
                    }
                    map.put("id", id);
                    map.put("scope", dynamicObject.get(5).toString());// 成员范围
                    map.put("number", dynamicObject.get(2).toString());// 成员编码
                    map.put("name", name);// 成员名称
                    map.put("pid", dynamicObject.get(6).toString());
                    // Builds the display text. It is the plain name for scope VALUE_10, otherwise
                    // the name, "的" and the range name. It always uses the name as returned, even
                    // for shared members.
                    if (RangeEnum.getRangeByVal(dynamicObject.getInt(5)) == RangeEnum.VALUE_10) {
                        sb.append(dynamicObject.get(3).toString()).append(',');
                    } else {
                        sb.append(dynamicObject.get(3).toString()).append(ResManager.loadKDString("的", "ChechedBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(dynamicObject.getInt(5)).getName()).append(',');
                    }
                    list.add(map);
                }
                // An empty collection clears both the field and the cached list. Otherwise the
                // trailing comma is trimmed and the JSON list is cached for the OK click.
                if (StringUtils.isEmpty(sb.toString())) {
                    this.getModel().setValue(key, "");
                    this.getPageCache().put(key, null);
                } else {
                    this.getModel().setValue(key, sb.substring(0, sb.length() - 1));
                    this.getPageCache().put(key, SerializationUtils.toJsonString(list));
                }
            }
        }
    }
}
