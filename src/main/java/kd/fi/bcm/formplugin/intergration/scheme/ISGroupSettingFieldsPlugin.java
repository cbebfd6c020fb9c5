/*
 * Lets the user pick, row by row, which dimensions or extended enum fields a group splits on and
 * which member or enum values each row takes, then hands the result back to the calling form. On
 * new data it caches the model's dimension number-to-name map, fills the group-field combo from
 * the serialized spread manager passed in, and rebuilds rows from a previous setting. Clicking a
 * value cell stores the row index in the page cache and opens a multi-select F7; beforeF7Select
 * preselects the row's saved values and afterSelectValues writes the choice back. The OK button
 * joins all rows into a pair of strings in the same format the rows were rebuilt from.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.SpreadMulItemClassEdit;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 分组页面
 */
public class ISGroupSettingFieldsPlugin extends AbstractBaseFormPlugin {
    private static final String GROUPSCOPE="groupscope";
    private static final String GROUPBY="groupby";

    private static final String GROUPFIELDS="groupfields";
    private static final String GROUPFIELDSVALUE="fieldsvalue";
    private static final String VALUENUMBER="valuenumber";
    private static final String DIMNAME="dimname";

    /**
     * Keys below include page-cache keys: CURRENTROW is written when a value cell is clicked and
     * read by both F7 callbacks, so it must be set before the F7 opens.
     */
    private static final String ENTRYENTITY ="entryentity";
    private static final String BTN_OK ="btnok";
    private static final String F7 ="f7";
    private static final String CURRENTROW ="currentRow";
    private static final String CURRENTDIM ="currentDim";
    private static final String dimNum2NameMap ="dimNum2NameMap";

    @Override
    public void initialize() {
        super.initialize();
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        // The F7 field is shared by every row; the row it serves is known only through the
        // CURRENTROW cache entry.
        ItemClassEdit f7 = this.<ItemClassEdit>getControl(F7);
        f7.addAfterF7SelectListener(this::afterSelectValues);
        EntryGrid entry = this.<EntryGrid>getControl(ENTRYENTITY);
        // Single and double clicks both open the value picker, and only for the field-value
        // column.
        entry.addCellClickListener(new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent cellClickEvent) {
                if (cellClickEvent.getFieldKey().equals(GROUPFIELDSVALUE)){
                    fieldValueCLick(cellClickEvent.getRow());
                }
            }

            @Override
            public void cellDoubleClick(CellClickEvent cellClickEvent) {
                if (cellClickEvent.getFieldKey().equals(GROUPFIELDSVALUE)){
                    fieldValueCLick(cellClickEvent.getRow());
                }
            }
        });
    }
    /**
     * Writes the F7 result into the row saved in CURRENTROW: names go to the display column and a
     * "field!v1,v2" string goes to VALUENUMBER.
     */
    private void afterSelectValues(AfterF7SelectEvent evt){
        ListSelectedRowCollection returnData = evt.getListSelectedRowCollection();
        int row = Integer.parseInt(this.getPageCache().get(CURRENTROW));
        // An empty or missing selection clears only the displayed value; VALUENUMBER keeps its
        // previous content.
        if (returnData==null||returnData.isEmpty()){
            this.getModel().setValue(GROUPFIELDSVALUE,null,row);
        }else{
            StringBuilder sbName = new StringBuilder();
            StringBuilder sbNum = new StringBuilder();
            String groupField = (String) this.getModel().getValue(GROUPFIELDS, row);
            // The page cache holds the dimension map as serialized bytes in string form, written
            // by initModelInfo.
            Map<String, String> dimNum2Namemap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(dimNum2NameMap));
            sbNum.append(this.getModel().getValue(GROUPFIELDS, row)).append("!");
            // A group field found in the dimension map stores member numbers, while anything else
            // (an extended enum field) stores primary keys; for dimension "dimA" with members m1
            // and m2 the number string becomes "dimA!m1,m2".
            if (!ObjectUtils.isEmpty(dimNum2Namemap)&&dimNum2Namemap.get(groupField)!=null){
                returnData.forEach(d->{sbName.append(d.getName()).append(",");
                    sbNum.append(d.getNumber()).append(",");});
            }else {
                returnData.forEach(d->{sbName.append(d.getName()).append(",");
                    sbNum.append(d.getPrimaryKeyValue()).append(",");});
            }

            // Drops the trailing comma; empty or null selections are handled above.
            this.getModel().setValue(GROUPFIELDSVALUE,sbName.substring(0,sbName.length()-1),row);
            // Because the selection is non-empty, sbNum always holds at least one value after the
            // "!", so trimming removes a comma and never the separator.
            this.getModel().setValue(VALUENUMBER,sbNum.substring(0,sbNum.length()-1),row);

        }


    }
    /**
     * Stops with a tip when the row has no group field yet, since both the filter and the F7 type
     * depend on it.
     */
    private void fieldValueCLick(int row){
        if (this.getModel().getValue(GROUPFIELDS,row)==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先指定分组字段。", "ISGroupSettingFieldsPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getPageCache().put(CURRENTROW, String.valueOf(row));
        this.getPageCache().put(CURRENTDIM, (String) this.getModel().getValue(GROUPFIELDS, row));
        handleFieldValueClick(row);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initModelInfo();
        this.initData();

    }

    /**
     *
     * 处理模型相关的内容，将维度编码与名称的映射序列化后存入页面缓存
     */
    private void initModelInfo(){
        // The model id comes from the form's custom parameter "modelId" and is cached as a string.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf((Long) this.getFormCustomParam("modelId")));
        // Loads every dimension of that model, reading only number and name.
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", (Long) this.getFormCustomParam("modelId"))};
        DynamicObject[] dims = BusinessDataServiceHelper.load("bcm_dimension", "number,name", filters);

        // Collectors.toMap throws if two dimensions share a number or a name is null.
        this.getPageCache().put(dimNum2NameMap, ObjectSerialUtil.toByteSerialized(Arrays.stream(dims).collect(Collectors.toMap(d->d.getString("number"),d->d.getString("name")))));
    }
    /**
     * 初始化分组字段以及已经指定的字段值
     */
    private void initData() {
        this.buildGroupFieldCombItem();
        this.buildRows();

    }

    /**
     * Rebuilds rows from the "oneGroupSetting" parameter, a serialized pair whose first part is
     * "field!values;..." and second part is "dimName!valueNames;...", the same layout the OK
     * button returns.
     */
    private void buildRows(){
        if (this.getFormCustomParam("oneGroupSetting")!=null){
            Pair<String, String> oneGroupSetting = (Pair<String, String>) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("oneGroupSetting"));
            String[] fieldsNum = oneGroupSetting.p1.split(";");
            if (fieldsNum.length >0){
                // After the batch create, the row at index fieldsNum.length, one past those the
                // loop fills, is removed.
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY,fieldsNum.length);
                this.getModel().getEntryEntity(ENTRYENTITY).remove(fieldsNum.length);
            }
            String[] fieldsName = oneGroupSetting.p2.split(";");
            // Values are set inside beginInit/endInit so propertyChanged does not clear the value
            // columns while GROUPFIELDS is being filled.
            this.getModel().beginInit();
            for (int i = 0; i < fieldsNum.length; i++) {
                // For p1 "dimA!m1,m2" and p2 "Name A!Member 1,Member 2", row i gets field "dimA",
                // display "Member 1,Member 2", number "dimA!m1,m2" and dimension name "Name A";
                // both parts must hold the same number of entries.
                String[] nums = fieldsNum[i].split("!");
                String[] names = fieldsName[i].split("!");
                this.getModel().setValue(GROUPFIELDS,nums[0],i);
                this.getModel().setValue(GROUPFIELDSVALUE,names[1],i);
                this.getModel().setValue(VALUENUMBER,fieldsNum[i],i);
                this.getModel().setValue(DIMNAME,names[0],i);
            }
            this.getModel().endInit();
        }
    }
    /**
     * 构造分组字段选择ComboItem
     */
    private void buildGroupFieldCombItem(){
        // Combo items are built only when a group scope is passed; otherwise the combo keeps its
        // existing items.
        if (StringUtils.isNotEmpty((CharSequence) this.getFormCustomParam(GROUPSCOPE))){

            // HashSet iteration order is unspecified, so the combo's item order is not fixed.
            Set<ComboItem> comboItems = new HashSet<>(16);
            String scope=(String) this.getFormCustomParam(GROUPSCOPE);//检查发生的区域 根据区域确定分组类别
            String groupBy=(String) this.getFormCustomParam(GROUPBY);//分组类别
            SpreadManager spreadManager=(SpreadManager)ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("sm"));

            Set<PositionInfo> positionInfos=spreadManager.getAreaManager().getPostionInfoSet();
            // Searches positions for the first area that matches the scope, either a dynamic base
            // point or an extended area, and stops there.
            positionLoop:
            for (PositionInfo position : positionInfos) {
                for (BasePointInfo basePointInfo : position.getBasePoints()) {
                    if (scope.equals(basePointInfo.getDynaRange())) {
                        basePointInfo.getBasePointInnerLineInfo().forEach(l -> {
                            // The group-by dimension itself is never offered as a group field.
                            if (!groupBy.equals(l.getDimension().getNumber())) {
                                //分组类别默认为排除项
                                ComboItem tempComboIt = new ComboItem();
                                tempComboIt.setCaption(new LocaleString(l.getDimension().getName()));
                                tempComboIt.setValue(l.getDimension().getNumber());
                                comboItems.add(tempComboIt);
                            }
                        });
                        // The labeled break ends the whole position search on the first matching
                        // base point, so extended areas are not checked after a base-point hit.
                        break positionLoop;
                    }
                }
                ExtendInfo extendInfo = position.getExtendInfo();

                    // An extended area matches when its area range equals the scope.
                    if (extendInfo!=null&&scope.equals(position.getAreaRange())) {
                        QFilter modelQf=new QFilter("model","=",this.getModelId());
                        // Only level-3 fields under the area's extension group with the enum data
                        // type qualify.
                        QFilter extQf=new QFilter("level","=",3).and("parent.number","=",extendInfo.getExtGroup()).and("datatype","=",DataTypeEnum.ENUMTP.index);
                        // Extended fields are loaded only when the area lists columns, and only
                        // those listed columns are taken.
                        if (!CollectionUtils.isEmpty(extendInfo.getCols())) {
                            extQf.and("number","in",extendInfo.getCols());
                            DynamicObject[] extFields = BusinessDataServiceHelper.load("bcm_structofextend", "id,number,name,datatype,enumitem", new QFilter[]{modelQf,extQf});
                            Arrays.stream(extFields).forEach(f->{
                                // 取三级枚举字段，但不包含分组类别字段
                                if (!groupBy.equals(f.getString("number"))){
                                    ComboItem tempComboIt = new ComboItem();
                                    tempComboIt.setCaption(new LocaleString(f.getString("name")));
                                    tempComboIt.setValue(f.getString("number"));
                                    comboItems.add(tempComboIt);
                                    // Caches the field's name under its number so propertyChanged
                                    // can find a display name for fields absent from the dimension
                                    // map.
                                    this.getPageCache().put(f.getString("number"),f.getString("name"));
                                }
                            });
                        } if (extendInfo.getFloatdims().size()>0){
                            extendInfo.getFloatdims().forEach(d->{
                                if (!groupBy.equals(d.getDimension().getNumber())){
                                    ComboItem tempComboIt = new ComboItem();
                                    tempComboIt.setCaption(new LocaleString(d.getDimension().getName()));
                                    tempComboIt.setValue(d.getDimension().getNumber());
                                    comboItems.add(tempComboIt);
                                }

                            });
                        }
                        // This break ends the position loop after the first matching extended
                        // area.
                        break;
                    }

            }
            ComboEdit comboEdit =this.getControl(GROUPFIELDS);
            comboEdit.setComboItems(new ArrayList<>(comboItems));
        }
    }
    /**
     * Prepares and opens the shared F7 for the given row.
     */
    private void handleFieldValueClick(int row){
        String groupByFields = (String) this.getModel().getValue(GROUPFIELDS,row);
        DynamicObject dimObj=this.getDimInfo(groupByFields);
        // when no such dim, it will be enumvalue
        this.getModel().setValue("f7type", dimObj == null ? "bcm_enumvalue" : dimObj.get("membermodel"));
        ItemClassEdit bsEdit0 =this.getControl("f7");
        SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
        bsEdit.setQFilter(getQFilterInfo(row));
        // Registers this plugin so beforeF7Select can preselect the row's saved values.
        bsEdit.addBeforeF7SelectListener(this);
        bsEdit.setF7MultipleSelect(true);
        bsEdit.click();
    }
    /**
     * Returns null when the number is not a dimension of the current model.
     */
    private DynamicObject getDimInfo(String dimNumber){
        QFilter modelFilter=new QFilter("model","=",this.getModelId());
        QFilter numberFilter=new QFilter("number","=",dimNumber);
        return BusinessDataServiceHelper.loadSingle("bcm_dimension",
                "id,number,name,dseq,membermodel", new QFilter[]{modelFilter,numberFilter});
    }
    private QFilter getQFilter(long modelid, long dimensionId, List<DynaMembScopeInfo> scope, String dimNumber) {
        return TemplateFloatUtil.getFloatQFilter(modelid, dimensionId, scope, dimNumber);
    }

    /**
     * Finds the level-3 extended field with the given number in the extension group and filters
     * enum values by that field's enum item within the model.
     */
    private QFilter getExtendQFilter(long modelid, String colNumber, String extGroup){
        QFilter modelQf=new QFilter("model","=",modelid);
        QFilter colQf=new QFilter("number","=",colNumber);
        QFilter extQf=new QFilter("level","=",3).and("parent.number","=",extGroup);
        DynamicObject extFields = BusinessDataServiceHelper.loadSingle("bcm_structofextend", "id,number,name,datatype,enumitem", new QFilter[]{modelQf,colQf,extQf});
       // loadSingle returns null when no such field exists, in which case getLong fails.
       return modelQf.and("enumitemid", "=", extFields.getLong("enumitem.id"));
    }

    /**
     * build the member filter of the dimension selected in the given row
     *
     * @return QFilter
     */
    private QFilter getQFilterInfo(int rowIndex) {
        String scope=(String) this.getFormCustomParam(GROUPSCOPE);
        String groupByFields = (String) this.getModel().getValue(GROUPFIELDS, rowIndex);

        SpreadManager spreadManager=(SpreadManager)ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("sm"));
        Set<PositionInfo> positionInfos=spreadManager.getAreaManager().getPostionInfoSet();
        for (PositionInfo position : positionInfos) {

            for (BasePointInfo basePointInfo : position.getBasePoints()) {
                if (scope.equals(basePointInfo.getDynaRange())) {
                    List<BasePointInnerLineInfo> innerInfo = basePointInfo.getBasePointInnerLineInfo().stream().filter(l -> l.getDimension().getNumber().equals(groupByFields)).collect(Collectors.toList());
                    // A base point is used only when exactly one of its inner lines carries the
                    // dimension; otherwise the search moves on.
                    if (innerInfo.size() == 1) {
                        BasePointInnerLineInfo line = innerInfo.get(0);
                        return getQFilter(this.getModelId(), getDimInfo(groupByFields).getLong("id"), line.getDynaMembScopes(), groupByFields);
                    }
                }
            }
            ExtendInfo extendInfo =position.getExtendInfo();
            if (extendInfo!=null&&scope.equals(position.getAreaRange())) {
                // Float dimensions use their own member scope, and listed columns use the
                // enum-item filter.
                if (extendInfo.getFloatDimNums().contains(groupByFields)){
                    return getQFilter(this.getModelId(), getDimInfo(groupByFields).getLong("id"), extendInfo.getFloatMemberScope(groupByFields), groupByFields);
                } else if(extendInfo.getCols().contains(groupByFields)){
                    return getExtendQFilter(this.getModelId(), groupByFields, extendInfo.getExtGroup());
                }
            }
        }
        return null;
    }
    /**
     * Preselects the values already saved on the row by rebuilding the F7's selected rows from
     * VALUENUMBER.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (F7.equals(key)) {
            int rowIndex = Integer.parseInt(this.getPageCache().get(CURRENTROW));
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            String valueNumber = (String) this.getModel().getValue(VALUENUMBER, rowIndex);
            if (StringUtils.isNotEmpty(valueNumber)) {
                String groupField = (String) this.getModel().getValue(GROUPFIELDS, rowIndex);
                DynamicObject dimObj = this.getDimInfo(groupField);
                boolean isDimemsion = dimObj != null;
                QFilter filter = this.getQFilterInfo(rowIndex);
                // The part after "!" holds the values: member numbers for a dimension, enum-value
                // ids otherwise.
                String[] values = valueNumber.split("!")[1].split(",");
                QFilter numFilter = isDimemsion ? new QFilter("number", "in", values) : new QFilter("id", "in", LongUtil.toLongList(Arrays.asList(values)));
                // Dimension members are loaded from the dimension's member entity within the row's
                // filter so their numbers can be mapped to ids.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(isDimemsion ? dimObj.getString("membermodel") : "bcm_enumvalue", isDimemsion ? "id,number" : "id", new QFilter[]{filter, numFilter});
                // If nothing loads, the F7's default selection is left as it is.
                if (ObjectUtils.isEmpty(dynamicObjects)) {
                    return;
                }

                ListSelectedRowCollection listSelectedRowCollection = parameter.getListSelectedRowCollection();
                listSelectedRowCollection.clear();
                for (String value : values) {
                    Long id;
                    if (isDimemsion) {
                        DynamicObject object = Arrays.stream(dynamicObjects).filter(dyn -> value.equals(dyn.getString("number"))).findFirst().orElse(null);
                        // A saved number with no loaded member is preselected with id 0.
                        id = object == null ? 0L : object.getLong("id");
                    } else {
                        id = LongUtil.toLong(value);
                    }
                    ListSelectedRow listSelectedRow = new ListSelectedRow(id, false);
                    listSelectedRowCollection.add(listSelectedRow);

                }
            }


        }
    }
    /**
     * On OK, every row must have values and no group field may appear twice; either failure shows
     * a tip and leaves the form open.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK .equals(key)){
            StringBuilder num = new StringBuilder();
            StringBuilder name = new StringBuilder();
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
            // Holds the group fields seen so far, used for the duplicate check.
            List<String> validateGroupBy=new ArrayList<>(entryentity.size()+1);
            for (DynamicObject dyn : entryentity) {
                if (StringUtils.isEmpty(dyn.getString(VALUENUMBER))){
                    this.getView().showTipNotification(ResManager.loadKDString("存在分组字段值未填，请检查。", "ISGroupSettingFieldsPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (validateGroupBy.contains(dyn.getString(GROUPFIELDS))){
                    this.getView().showTipNotification(ResManager.loadKDString("分组字段不能重复。", "ISGroupSettingFieldsPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                validateGroupBy.add(dyn.getString(GROUPFIELDS));
                // Each row adds "dimName!valueNames;" to the name string and its "field!values"
                // plus ";" to the number string.
                name.append(dyn.getString(DIMNAME)).append("!").append(dyn.getString(GROUPFIELDSVALUE)).append(";");
                num.append(dyn.getString(VALUENUMBER)).append(";");

            }
            // Drops the trailing ";"; an empty entry returns empty strings.
            String returnNum = num.length()>0 ? num.substring(0,num.length()-1):num.toString();
            String returnName =  name.length()>0 ? name.substring(0,name.length()-1):name.toString();
            // Returns the pair (numbers, names) that buildRows can read back as "oneGroupSetting".
            this.getView().returnDataToParent(Pair.onePair(returnNum,returnName));
            this.getView().close();
        }
    }

    /**
     * Changing a row's group field clears its values and looks up the new field's display name.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (GROUPFIELDS.equals(key)) {
            // Only the first entry of the change set is handled.
            int rowIndex= e.getChangeSet()[0].getRowIndex();
            this.getModel().setValue(GROUPFIELDSVALUE,null,rowIndex);
            this.getModel().setValue(VALUENUMBER,null,rowIndex);
            // The name is looked up first in the dimension map, then in the page cache where
            // extended field names were stored.
            String dimName = ((Map<String, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(dimNum2NameMap))).get(e.getChangeSet()[0].getNewValue());
            if (StringUtils.isEmpty(dimName)){
                dimName= this.getPageCache().get((String)e.getChangeSet()[0].getNewValue());
            }
            this.getModel().setValue(DIMNAME,dimName,rowIndex);
        }
    }
}
