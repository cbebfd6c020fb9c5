/*
 * Edits a list of export group settings, one entry row per area of a report template: a group
 * scope (a floating or extended area range), a group-by item (number plus display name) and group
 * fields (value plus display text). On new data it reads the template, fills the scope combo,
 * caches the serialized spread manager under "sm" and rebuilds rows from the parent's serialized
 * settings. Clicks on the name or fields columns open modal child forms, with the row index kept
 * in the page cache under "currentRow", and closedCallBack writes the chosen pair back to that
 * row. propertyChanged clears columns that depend on a changed one, and the OK button validates
 * the rows and returns them to the parent as triples.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Row columns form a chain: scope, then group-by number and name, then group fields, and each
 * later column only makes sense for the values before it.
 */
public class ISGroupSetting4ExportPlugin  extends AbstractBaseFormPlugin {
    private  static final  String GROUPSCOPE="groupscope";
    private  static final  String GROUPBY="groupby";
    private  static final  String GROUPBYNAME="groupbyname";
    private  static final  String GROUPFIELDS="groupfields";
    private  static final  String GROUPFIELDSNUM="groupfieldsnum";
    private  static final  String ENTRYENTITY="entryentity";
    private  static final  String BTN_OK="btnok";
    /**
     * Data type indexes allowed for extend structure fields in setExtItems; fields of other types
     * are never offered as group-by items.
     */
    private String[] datatype={DataTypeEnum.TXT.index,DataTypeEnum.ENUMTP.index};




    @Override
    public void initialize(){
        super.initialize();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        EntryGrid entry=this.getControl(ENTRYENTITY);
        // Single click and double click route the same way; clicks on any other column are
        // ignored.
        entry.addCellClickListener(new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent cellClickEvent) {
                if (cellClickEvent.getFieldKey().equals(GROUPFIELDS)){
                    setGroupFields(cellClickEvent.getRow());
                }else if (cellClickEvent.getFieldKey().equals(GROUPBYNAME)){
                    setGroupby(cellClickEvent.getRow());
                }
            }

            @Override
            public void cellDoubleClick(CellClickEvent cellClickEvent) {
                if (cellClickEvent.getFieldKey().equals(GROUPFIELDS)){
                    setGroupFields(cellClickEvent.getRow());
                }else if (cellClickEvent.getFieldKey().equals(GROUPBYNAME)){
                    setGroupby(cellClickEvent.getRow());
                }
            }
        });
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id is cached before initData so the later reads that use the model id can run.
        this.getPageCache().put("KEY_MODEL_ID",String.valueOf((Long)getFormCustomParam("modelId")));
        // Order matters: buildGroupScopeCombItem caches "sm", which buildRows needs through
        // getGroupByItems.
        this.initData();
    }
    private void initData(){
        this.buildGroupScopeCombItem();
        this.buildRows();
    }

    private void buildRows() {
        // Each setting is a Triple of scope, group-by number and Pair(fields number p1, fields
        // display p2), the same shape the OK button returns.
        if(this.getFormCustomParam("groupSetting")!=null) {
            List<Triple<String, String, Pair<String, String>>> groupSetting =

                    (List<Triple<String, String, Pair<String, String>>>) ObjectSerialUtil.deSerializedBytes(
                            (String) this.getFormCustomParam("groupSetting"));
            if (ObjectUtils.isEmpty(groupSetting)) {
                return;
            }
            // Example: with one row already present and two settings, rows 0 to 2 exist after the
            // batch create, and removing index 2 leaves rows 0 and 1 for the loop.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, groupSetting.size());
            this.getModel().getEntryEntity(ENTRYENTITY).remove(groupSetting.size());
            // Setting the scope makes propertyChanged clear the group-by and fields columns, which
            // are written right after it, so the writes are bracketed by beginInit and endInit.
            getModel().beginInit();
            for (int i = 0; i < groupSetting.size(); i++) {
                getModel().setValue(GROUPSCOPE, groupSetting.get(i).getLeft(), i);
                getModel().setValue(GROUPBY, groupSetting.get(i).getMiddle(), i);
                getModel().setValue(GROUPFIELDS, ((Pair) groupSetting.get(i).getRight()).p2, i);
                getModel().setValue(GROUPFIELDSNUM, ((Pair) groupSetting.get(i).getRight()).p1, i);
                // The display name is looked up among the items of the scope just written to row
                // i; a number not among them gives a null name.
                getModel().setValue(GROUPBYNAME, this.getGroupByItems(i).get(groupSetting.get(i).getMiddle()), i);
            }
            getModel().endInit();
        }
    }

    /**
     * Needs a scope because the candidate items are derived from it; otherwise it shows a tip and
     * opens nothing.
     */
    private void setGroupby(int row) {
        Object scope=this.getModel().getValue(GROUPSCOPE,row);
        if(ObjectUtils.isEmpty(scope)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分组范围。","ISGroupSetting4ExportPlugin_3",
                    "fi-bcm-formplugin",new Object[0]));
            return;
        }

        Map<String ,String> groupByItems=this.getGroupByItems(row);
        // closedCallBack reads this index to know which row the child form's result belongs to.
        this.getPageCache().put("currentRow",row+"");
        FormShowParameter param=new FormShowParameter();
        param.setFormId("bcm_isgroupsettinggroupby");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this,"bcm_isgroupsettinggroupby"));
        param.setCustomParam("modelId",getModelId());
        // Null when the scope is a base point range rather than an extended area, since
        // getExtModelNumberByGroupScope only matches extended areas.
        param.setCustomParam("ExtModelNumber",getExtModelNumberByGroupScope(scope.toString()));
        param.setCustomParam(GROUPSCOPE,scope);
        // The candidate map of dimension number to name is passed serialized, so the child form
        // offers only items valid for this scope.
        param.setCustomParam(GROUPBY, ObjectSerialUtil.toByteSerialized(groupByItems));
        param.setCustomParam("sm", this.getPageCache().get("sm"));
        this.getView().showForm(param);
    }

    /**
     * Deserializes the cached spread manager on each call and returns the extend model number of
     * the first extended position whose area range equals the scope, or null if none matches.
     */
    private String getExtModelNumberByGroupScope(String scope) {
        SpreadManager spreadManager= (SpreadManager) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("sm"));
        Set<PositionInfo> positionInfos=spreadManager.getAreaManager().getPostionInfoSet();
        for  (PositionInfo position : positionInfos){
            ExtendInfo extendInfo=position.getExtendInfo();
            if(extendInfo!=null&&scope.equals(position.getAreaRange())){
                return extendInfo.getExtModelNumber();
            }
        }
        return null;
    }

    /**
     * Group fields depend on the group-by item, so that must be chosen first.
     */
    private void setGroupFields(int row) {

        if(this.getModel().getValue(GROUPBY,row)==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分组依据。","ISGroupSetting4ExportPlugin_0", "fi-bcm-formplugin",new Object[0]));
            return;
        }

        this.getPageCache().put("currentRow",row+"");
        FormShowParameter param=new FormShowParameter();
        param.setFormId("bcm_isgroupsettingfeilds");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this,"bcm_isgroupsettingfeilds"));
        param.setCustomParam("modelId",getModelId());
        param.setCustomParam(GROUPSCOPE,this.getModel().getValue(GROUPSCOPE,row));
        param.setCustomParam(GROUPBY,this.getModel().getValue(GROUPBY,row));
        param.setCustomParam("sm", this.getPageCache().get("sm"));
        // The existing selection is passed only when both the number and the display text are
        // present, so the child form gets either a full pair or nothing.
        if(!ObjectUtils.isEmpty(this.getModel().getValue(GROUPFIELDSNUM,row))
                &&!ObjectUtils.isEmpty(this.getModel().getValue(GROUPFIELDS,row))) {
            param.setCustomParam("oneGroupSetting", ObjectSerialUtil.toByteSerialized(Pair.onePair(this.getModel().getValue(GROUPFIELDSNUM, row),
                    this.getModel().getValue(GROUPFIELDS, row))));
        }
        this.getView().showForm(param);
    }

    /**
     * Runs only when a template id is passed; "sm" and the scope combo items are set only here.
     */
    private void buildGroupScopeCombItem() {
        if (StringUtils.isNotEmpty((String) getFormCustomParam("template_id"))) {
            getPageCache().put("template_id",(String) getFormCustomParam("template_id"));
            Long templateId = LongUtil.toLong(getFormCustomParam("template_id"));
            // rptdata holds the template's spread layout as JSON, turned into a SpreadManager
            // below.
            DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity",
                    "id,rptdata,model.id",
                    new QFilter[]{new QFilter("id", "=", templateId)});
            List<ComboItem> tempComboIts = new ArrayList<>(16);
            SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(temp.getString("rptdata"));
            Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
            this.getPageCache().put("sm",ObjectSerialUtil.toByteSerialized(spreadManager));
            ArrayList<FloatAreaInfo> floatAreaInfos = new ArrayList<>(10);

            // Each base point contributes its dynamic range, and each position with extend info
            // contributes its area range; all of these become scope choices.
            for (PositionInfo position : postionInfoSet) {
                for (BasePointInfo basePointInfo : position.getBasePoints()) {
                    floatAreaInfos.add(new FloatAreaInfo(basePointInfo.getDynaRange(), basePointInfo.getOriginalDynaRange()));
                }
                ExtendInfo extendInfo=position.getExtendInfo();
                if(extendInfo!=null) {
                    floatAreaInfos.add(new FloatAreaInfo(position.getAreaRange(), position.getOriginalAreaRange()));
                }
            }
            // Sorted by FloatAreaInfo's natural order, so the combo lists ranges in that order
            // rather than set iteration order.
            Collections.sort(floatAreaInfos);
            floatAreaInfos.forEach(f -> {
                ComboItem tempComboIt = new ComboItem();
                // Caption and value are both the range string, which is what getGroupByItems and
                // getExtModelNumberByGroupScope compare against.
                tempComboIt.setCaption(new LocaleString(f.getDynRange()));
                tempComboIt.setValue(f.getDynRange());
                tempComboIts.add(tempComboIt);
            });

            ComboEdit tempComboEdit = (ComboEdit) this.getControl("groupscope");
            tempComboEdit.setComboItems(new ArrayList<>(tempComboIts));
        }
    }
     /**
      * Builds a map of dimension number to name for the row's scope; the row's scope must be set.
      * Positions are scanned in set order: a base point whose dynamic range equals the scope
      * returns its inner line dimensions at once; otherwise an extended position whose area range
      * equals the scope adds extend fields and float dimensions and ends the scan. With no match
      * the map is empty.
      */
     private Map<String ,String > getGroupByItems(int row){
         Map<String ,String > byItems=new HashMap<>(16);
         String scope=this.getModel().getValue(GROUPSCOPE,row).toString();
         SpreadManager spreadManager= (SpreadManager) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("sm"));
         Set<PositionInfo> positionInfos=spreadManager.getAreaManager().getPostionInfoSet();
         for  (PositionInfo position : positionInfos){
             for (BasePointInfo basePointInfo : position.getBasePoints()) {
                 if(scope.equals(basePointInfo.getDynaRange())){
                     basePointInfo.getBasePointInnerLineInfo().forEach(l->{
                         // A repeated dimension number keeps the last name written.
                         String s=byItems.put(l.getDimension().getNumber(),l.getDimension().getName());
                     });
                     return byItems;
                 }
             }
             ExtendInfo extendInfo=position.getExtendInfo();
             if(extendInfo!=null&&scope.equals(position.getAreaRange())){
                 // set extend items
                 setExtItems(extendInfo,byItems);
                 break;
             }
         }
         return byItems;
     }

    private void setExtItems(ExtendInfo extendInfo, Map<String, String> byItems) {
        // Extend structure rows are limited to this model and to level-3 entries under the extend
        // group, of text or enum type.
        QFilter modelQf=new QFilter("model","=",Long.valueOf(getModelId()));
        QFilter extQf=new QFilter("level" ,"=",3)
                .and("parent.number","=",extendInfo.getExtGroup())
                .and("datatype","in",this.datatype);
        // Fields are loaded only when the extend info names columns, and then only those columns.
        // Example: columns "a" and "b" where only "a" is text type give one item, "a".
        if(!CollectionUtils.isEmpty(extendInfo.getCols())){
            extQf.and("number","in",extendInfo.getCols());
            DynamicObject[] extFields= BusinessDataServiceHelper.load("bcm_structofextend",
                    "id,number,name,datatype", new QFilter[]{modelQf,extQf});
            Arrays.stream(extFields).forEach(f->{
                String s=byItems.put(f.getString("number"),f.getString("name"));
            });
        }
        // Float dimensions are added after fields, so a float dimension with the same number as a
        // field overwrites the field's name.
        if(extendInfo.getFloatdims().size()>0){
            extendInfo.getFloatdims().forEach(d->{
                String s=byItems.put(d.getDimension().getNumber(),d.getDimension().getName());
            });

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Validation stops at the first failing row with a tip, and nothing is returned or closed
        // until every row passes.
        if(BTN_OK.equals(key)){
            // return data
            List<Triple<String ,String ,Pair<String ,String >>> returnData=new ArrayList<>(10);
            // confirm data rules
            DynamicObjectCollection entryentity=this.getModel().getEntryEntity(ENTRYENTITY);
            List<String> validateGroupBy=new ArrayList<>(entryentity.size()+1);
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject rowData = entryentity.get(i);

                if(StringUtils.isEmpty(rowData.getString(GROUPBY))){
                    this.getView().showTipNotification(ResManager.loadKDString("分组依据为必填项，请检查。","ISGroupSetting4ExportPlugin_1",
                            "fi-bcm-formplugin",new Object[0]));
                    return;
                }
                // Scopes already seen in earlier rows are kept in this list; a repeat rejects the
                // whole set, so each returned scope is unique.
                if(validateGroupBy.contains(rowData.getString(GROUPSCOPE))){
                    this.getView().showTipNotification(ResManager.loadKDString("分组范围不能重复。","ISGroupSetting4ExportPlugin_2",
                            "fi-bcm-formplugin",new Object[0]));
                    return;
                }
                validateGroupBy.add(rowData.getString(GROUPSCOPE));
                returnData.add(Triple.of(rowData.getString(GROUPSCOPE),
                        rowData.getString(GROUPBY),Pair.onePair(rowData.getString(GROUPFIELDSNUM),
                                rowData.getString(GROUPFIELDS))));
            }
            this.getView().returnDataToParent(returnData);
            this.getView().close();

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key=e.getProperty().getName();
        // Only the first change in the change set is handled.
        int rowIndex=e.getChangeSet()[0].getRowIndex();
        if(GROUPSCOPE.equals(key)){
            // A duplicate scope only triggers a warning here; the value stays and the OK check
            // rejects it later.
            if(groupscopeExist(rowIndex,e.getChangeSet()[0].getNewValue())){
                this.getView().showTipNotification(ResManager.loadKDString("分组范围不能重复。","ISGroupSetting4ExportPlugin_2",
                        "fi-bcm-formplugin",new Object[0]));
            }
            // A new scope invalidates every dependent column, so all four are cleared.
            this.getModel().setValue(GROUPBY,null,rowIndex);
            this.getModel().setValue(GROUPBYNAME,null,rowIndex);
            this.getModel().setValue(GROUPFIELDSNUM,null,rowIndex);
            this.getModel().setValue(GROUPFIELDS,null,rowIndex);
        }else if(GROUPBYNAME.equals(key)){
            this.getModel().setValue(GROUPFIELDSNUM,null,rowIndex);
            this.getModel().setValue(GROUPFIELDS,null,rowIndex);
            // if the name is emptied, clear the group-by value too
            if(ObjectUtils.isEmpty(e.getChangeSet()[0].getNewValue())){
                this.getModel().setValue(GROUPBY,null,rowIndex);
            }
        }else if(GROUPFIELDS.equals(key)){
            // Emptying the fields display also clears its number so the two columns stay paired.
            if(ObjectUtils.isEmpty(e.getChangeSet()[0].getNewValue())){
                this.getModel().setValue(GROUPFIELDSNUM,null,rowIndex);
                this.getModel().setValue(GROUPFIELDS,null,rowIndex);
            }

        }
    }

    /**
     * True when another row already holds newValue as its scope; the row itself is skipped, and a
     * null value never counts as a duplicate.
     */
    private boolean groupscopeExist(int rowIndex, Object newValue) {
        DynamicObjectCollection entryentity=this.getModel().getEntryEntity(ENTRYENTITY);
        for (int i = 0; i < entryentity.size(); i++) {
            if(rowIndex!=i&&newValue!=null&&newValue.equals(entryentity.get(i).getString(GROUPSCOPE))){
                return true;
            }
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action=closedCallBackEvent.getActionId();
        if("bcm_isgroupsettingfeilds".equals(action)){
            // A null result, as when the child form is closed without a choice, leaves the row
            // unchanged.
            if(closedCallBackEvent.getReturnData()==null){
                return ;
            }
            Pair<String ,String > returnData=(Pair<String ,String >)closedCallBackEvent.getReturnData();
            this.getPageCache().put("returnData",returnData.toString());
            // The fields pair maps p1 to GROUPFIELDSNUM and p2 to GROUPFIELDS, matching the pair
            // setGroupFields sends out.
            getModel().setValue(GROUPFIELDS,returnData.p2,
                    Integer.parseInt(this.getPageCache().get("currentRow")));
            getModel().setValue(GROUPFIELDSNUM,returnData.p1,
                    Integer.parseInt(this.getPageCache().get("currentRow")));
        }
        if("bcm_isgroupsettinggroupby".equals(action)){
            if(closedCallBackEvent.getReturnData()==null){
                return ;
            }
            Pair<String ,String > returnData=(Pair<String ,String >)closedCallBackEvent.getReturnData();
            this.getPageCache().put("returnData",returnData.toString());
            // GROUPBY is written before GROUPBYNAME; setting the name fires propertyChanged, which
            // clears the fields but keeps GROUPBY since the name is not empty.
            getModel().setValue(GROUPBY,returnData.p1,
                    Integer.parseInt(this.getPageCache().get("currentRow")));
            getModel().setValue(GROUPBYNAME,returnData.p2,
                    Integer.parseInt(this.getPageCache().get("currentRow")));
        }
    }
}
