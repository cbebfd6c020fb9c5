/*
 * Maintains the floating members that a report template's floating areas add under a dimension
 * member, and writes them to the dimension tree, the member table and the OLAP cube. On creation,
 * custom parameters are copied into the page cache, the serialized spread model is parsed into
 * floating areas with their dimensions (analyseSpeadInfo), the area and dimension combos are
 * filled, and the chosen dimension's tree entity, anchor member and position are cached by
 * writeToCache. refreshEntity then lists the existing floating siblings under the resolved parent
 * in the grid. Toolbar actions add rows with generated numbers or remove rows. Save deletes
 * removed members through delDimension and creates new ones, with copies under share nodes,
 * through saveDimension. All state between requests lives in the page cache under the string keys
 * declared below.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.common.LogConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Form plugin for the floating-member grid; it also listens for grid row clicks so the selection
 * survives until a toolbar action or confirm callback reads it.
 */
public class FloatMaintainPlugin extends AbstractTemplateBasePlugin implements RowClickEventListener{


    /**
     * Key of the grid entry that holds one row per floating member; rows carry number, name,
     * creator and date fields and a SAVED flag.
     */
    protected static final String ENTRY_ENTITY = "entryentity";

    //缓存modelid
    private static String modelcache ="modelcache";
    //缓存树形实体名
    protected static String entityname ="entitynamecache";
    //维度名字
    private static String dimensionname ="dimensionname";
    //维度编码
    protected static String dimensionnumber ="dimensionnumber";
    // 选中的成员的id
    protected static String dimenmemberid ="dimenmemberid";
    // 选中的成员的number
    protected static String dimenmembernumber ="dimenmembernumber";
    // 当前浮动成员number基数,自动+1
    protected static String numbercache ="number";
    // 缓存表样模型
    protected static String spreadCache ="spread";
    // 选中的行
    private static String selectrow ="selectrow";
    //创建方式 兄弟 子 0兄弟 1子
    private static String isparent = "isparent";
    // 浮动区域
    private static final String FLOAT_AREA = "floatarea";
    //浮动成员初始行数
    private static String beginsize = "beginsize";
    //非浮动成员的数量
    private static String notfloatnumber = "notfloatnumber";

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String DIMENSION = "dimension";

    private static final String MEMBER = "member";

    private static final String MODEL = "model";

    private static final String LONG_NUMBER = "longnumber";

    private static final String LEVEL = "level";

    private static final String PARENT = "parent";

    private static final String IS_LEAF = "isleaf";

    /**
     * Entry field that marks a row as loaded from or written to the database; the check methods
     * compare its value with the strings "true" and "false".
     */
    private static final String SAVED = "saved";

    private static final String STORAGE_TYPE = "storagetype";

    //是否系统成员 5浮动
    private static final String IS_SYS_MEMBER = "issysmember";

    private static final String CREATOR_FIELD = "createrfield";
    private static final String CREATOR = "creator";

    private static final String CREATE_TIME = "createtime";

    private static final String MODIFIER = "modifier";

    private static final String MODIFY_TIME = "modifytime";

    private static final String TEXT_FIELD = "textfield";

    private static final String SELECT_AREA = "selectarea";

    /**
     * Callback id of the dialog shown after a successful save: Yes closes the form and Cancel
     * reloads the current area.
     */
    private static final String SAVE_CONFIRM = "save_comfirm";

    private static final String CREATE_DATE_FIELD = "createdatefield";

    /**
     * Page cache flag that refreshEntity sets while it rewrites the grid, so propertyChanged
     * ignores the value changes it causes; refreshEntity removes it at the end.
     */
    private static final String IS_CHANGE ="ischange";

    /**
     * Wires the save and cancel buttons to click, the toolbar items to itemClick, and grid row
     * clicks to entryRowClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_cancel","btn_save");

        this.addItemClickListeners("toolbar");

        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // The selected row indices are serialized into the page cache because the plugin instance
        // does not keep fields between requests; deleterow and the delete confirm callback read
        // them back.
        int selected[] = ((EntryGrid)evt.getSource()).getSelectRows();
        this.getPageCache().put(selectrow, ObjectSerialUtil.toByteSerialized(selected));
    }

    /**
     * Order matters: cacheParam must run first because initCombox reads the cached spread and
     * selected area, and initCombox's writeToCache stores the entity name and member id that
     * refreshEntity needs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.cacheParam();
        this.initCombox();
        this.refreshEntity();
    }

    private void cacheParam() {

        // KEY_MODEL_ID must be present, as toString is called on it directly; the spread model
        // string and the selected area are cached for later parsing.
        String defaultModelId = (getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")).toString();
        String spread= (String) getView().getFormShowParameter().getCustomParam("KEY_SPREAD_MODEL");

        String area= (String) getView().getFormShowParameter().getCustomParam(SELECT_AREA);

        getPageCache().put(modelcache,defaultModelId);
        getPageCache().put(spreadCache,spread);
        // The number sequence starts at 1 and beginsize at 0 until refreshEntity counts the rows
        // actually loaded.
        getPageCache().put(numbercache,"1");
        getPageCache().put(beginsize,"0");

        getPageCache().put("selectarea",area);
    }


    /**
     * Fills the area combo from the parsed spread, picks a default area and its first floating
     * dimension, shows the hint text for it, and caches that dimension through writeToCache.
     */
    private void initCombox(){



        ComboEdit areaedit = this.getControl("floatarea");
        ComboEdit dimenedit = this.getControl("dimension");

        Map<String, List<FloatInfo>> map =analyseSpeadInfo();

        List <ComboItem> areas = new ArrayList<>(10);

        String defaultArea = this.getArea(map);

        // When no area contains the selected area, the alphabetically first area becomes the
        // default; for example keys "B1:D5" and "A1:C3" give "A1:C3".
        if (defaultArea == null) {
            List<String> arealist = new ArrayList<>(map.keySet());
            if(!arealist.isEmpty()) {
                Collections.sort(arealist);
                defaultArea = arealist.get(0);
            }
        }

        int location = 0;
        int i = 0;
        // location records where the default area falls in the map's iteration order, which is the
        // order the combo items are added, so areas.get(location) is the default item.
        for(String area : map.keySet()){
            areas.add(new ComboItem(new LocaleString(area),area));
            if(area.equals(defaultArea)) {
                location = i;
            }
            i++;
        }

        areaedit.setComboItems(areas);
        // With no floating area in the spread nothing below runs, so no dimension or member is
        // written to the cache.
        if(!areas.isEmpty()){

            List<FloatInfo>  infos = map.get(areas.get(location).getValue());
            List <ComboItem> dimens = new ArrayList<>(infos.size());
            for(FloatInfo info : infos){
                String dimenname =  info.getDimension().getName();
                String dimNum = info.getDimension().getNumber();
                ComboItem dimen = new ComboItem(new LocaleString(dimenname),dimNum);
                dimens.add(dimen);
            }

            dimenedit.setComboItems(dimens);
            FloatInfo deFloatInfo = infos.get(0);

            String membername = deFloatInfo.getMember().getName();
            // Position 1 reads as "direct child" and any other value as "sibling"; writeToCache
            // stores the same value under isparent, where getParent tests it against "1".
            String position = deFloatInfo.getPosition()== 1?
                    ResManager.loadKDString("直接下级","FloatMaintainPlugin_0",FI_BCM_FORMPLUGIN):ResManager.loadKDString("平级","FloatMaintainPlugin_1",FI_BCM_FORMPLUGIN);

            this.getModel().getDataEntity().set(FLOAT_AREA,areas.get(location).getValue());
            this.getModel().getDataEntity().set(DIMENSION,dimens.get(0).getValue());
            this.getModel().setValue(TEXT_FIELD,String.format(ResManager.loadKDString("新增成员作为\"%1$s\"的%2$s", "FloatMaintainPlugin_2", FI_BCM_FORMPLUGIN), membername, position));


            getPageCache().put(FLOAT_AREA,areas.get(0).getValue());
            this.writeToCache(deFloatInfo);
        }

    }

    /**
     * Returns the first area, in map iteration order, that SpreadAreaUtil reports as contained in
     * the selected area, or null when none is; with several matches the result depends on HashMap
     * order.
     */
    private String getArea(Map<String, List<FloatInfo>> map) {
        String select = getPageCache().get(SELECT_AREA);
        for (String area : map.keySet()) {
            List <String> temp = new ArrayList<>();
            temp.add(area);
            if (SpreadAreaUtil.Area_Contains(select, temp)) {
                return area;
            }
        }
        return null;
    }

    /**
     * True only when the grid has exactly beginsize rows and none of them has SAVED equal to
     * "false". Example: beginsize 3 with one row added gives 4 rows and false; one row deleted
     * gives 2 rows and false; an empty grid with beginsize 0 gives true.
     */
    private boolean checkSaved(){
        IDataModel model = this.getModel();

        DynamicObjectCollection rateColl = model.getEntryEntity(ENTRY_ENTITY);
        int size = Integer.parseInt(this.getPageCache().get(beginsize));
        boolean allsaved =true;
        if(rateColl.size()!=size){
            allsaved =false;
        }
        if(!rateColl.isEmpty() && rateColl.size() == size){
            for(DynamicObject row : rateColl){
                if(row.get(SAVED).equals("false")){
                    allsaved =false;
                    break;
                }
            }
        }
        return allsaved;
    }

    /**
     * Reloads the grid from the database: resolves the parent of new members, reads every child of
     * that parent in the cached tree entity, shows those marked with issysmember 5, and recomputes
     * the next sequence number, the count of non-floating siblings and beginsize.
     */
    protected void refreshEntity() {

        this.getPageCache().put(IS_CHANGE,"true");

        IDataModel model = this.getModel();

        model.getDataEntity(true);
        // Existing rows are cleared first, so unsaved added rows are discarded by any refresh.
        model.deleteEntryData(ENTRY_ENTITY);
        String selectid = this.getPageCache().get(dimenmemberid);

        String dimennumber = this.getPageCache().get(dimenmembernumber);

        // The parent is the anchor member itself when the position is "direct child", otherwise
        // the anchor's own parent.
        long parentid = getParent(selectid);

        QFilter qf = new QFilter(PARENT,"=",parentid);
        DynamicObjectCollection dcs = QueryServiceHelper.query("",this.getPageCache().get(entityname),"id,number,name,issysmember,creator,modifier,createtime,modifytime",new QFilter[]{qf},null);

        //序号 下一个可用的数字
        int temp = 1;
        int rowsize=0;

        // Floating members are counted first so that all their rows can be created in one batch
        // and the row index i below lines up with them.
        for(DynamicObject dot : dcs){
            if(dot.getInt(IS_SYS_MEMBER)==5){
                rowsize++;
            }
        }

        if(!dcs.isEmpty()){

            if(rowsize>0){
                this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY,rowsize);
            }

            int i=0;
            for(DynamicObject dot : dcs){
                String number = dot.getString("number");

                // Only members with issysmember 5, the value saveDimension gives every node it
                // creates, become rows; i advances only for them, so row i is the i-th such member
                // in query order.
                if(dot.getInt(IS_SYS_MEMBER)==5){

                    model.setValue("number",number,i);
                    model.setValue("name",dot.getString("name"),i);

                    model.setValue(CREATOR_FIELD,dot.get(CREATOR),i);
                    model.setValue("modifierfield",dot.get(MODIFIER),i);
                    model.setValue(CREATE_DATE_FIELD,dot.get(CREATE_TIME),i);
                    model.setValue("modifydatefield",dot.get(MODIFY_TIME),i);
                    model.setValue("id",dot.get("id"),i);
                    model.setValue(SAVED,true,i);

                    // Names of stored members are locked; addrow enables the name cell for new
                    // rows.
                    this.getView().setEnable(false,i++,"name");
                }

                //序号计算 找出大于当前序号的最大值
                if(number.startsWith(dimennumber)){
                    number = number.substring(dimennumber.length());
                    String reg = "[0-9]{6}";
                    Pattern p = Pattern.compile(reg);
                    Matcher m = p.matcher(number);
                    if(m.matches()){
                        //如果当前序号大

                        int x = Integer.parseInt(number)+1;
                        temp = x>temp?x:temp;

                    }
                }
            }
        }

        // Non-floating siblings are counted so that saveDimension can place new nodes' dseq after
        // them.
        this.getPageCache().put(notfloatnumber,String.valueOf(dcs.size()-rowsize));

        this.getPageCache().put(numbercache,String.valueOf(temp));
        this.getPageCache().put(beginsize,String.valueOf(rowsize));
        // Removing the flag re-enables propertyChanged for user edits.
        this.getPageCache().remove(IS_CHANGE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Changes made while refreshEntity runs are ignored to avoid recursive refreshes.
        if(this.getPageCache().get(IS_CHANGE)!=null){
            return;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String name = e.getProperty().getName();


        // Changing area or dimension re-parses the spread; if the grid has unsaved work, the
        // refresh is deferred to confirmCallBack under the callback id of the changed field,
        // otherwise it happens at once.
        if(name.equals(FLOAT_AREA) || name.equals(DIMENSION)){
            Map<String, List<FloatInfo>> map = this.analyseSpeadInfo();

            String area = (String) model.getValue(FLOAT_AREA);
            List <FloatInfo> infos = map.get(area);
            // The model already holds the new area when the confirm dialog is shown, so the
            // callback reads the area from the model rather than from this event.
            if(name.equals(FLOAT_AREA)){

                if (!this.checkSaved()){
                    view.showConfirm(ResManager.loadKDString("存在未保存的操作，是否保存？","FloatMaintainPlugin_4",FI_BCM_FORMPLUGIN,new Object[0])
                            , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("change_areacomfirm", this));
                }else{
                    this.refreshAreaInfo(area, infos);
                }

            }
            // The dimension combo value is a dimension number, matched against FloatInfo dimension
            // numbers in refreshDimenInfo.
            if(name.equals(DIMENSION)){
                String dimen = (String) model.getValue(DIMENSION);
                if(!this.checkSaved()){
                    view.showConfirm( ResManager.loadKDString("存在未保存的操作，是否保存？","FloatMaintainPlugin_4",FI_BCM_FORMPLUGIN,new Object[0])
                            , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("change_dimencomfirm", this));
                }else {
                    this.refreshDimenInfo(infos, dimen);
                }
            }

        }

    }

    /**
     * Rebuilds the dimension combo for a newly chosen area, selects its first floating dimension,
     * updates the hint text, resets the sequence, caches area and dimension, and reloads the grid.
     * analyseSpeadInfo drops areas with no floating lines, so an area taken from its map has at
     * least one FloatInfo.
     */
    private void refreshAreaInfo(String area, List<FloatInfo> infos) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        List<ComboItem> dimens = new ArrayList<>(infos.size());

        for(FloatInfo info : infos){
            String dimenname =  info.getDimension().getName();
            String dimNum = info.getDimension().getNumber();
            ComboItem dimenitem = new ComboItem(new LocaleString(dimenname),dimNum);
            dimens.add(dimenitem);
        }

        ComboEdit dimenedit = this.getControl("dimension");
        dimenedit.setComboItems(dimens);

        FloatInfo deFloatInfo = infos.get(0);

        String membername = deFloatInfo.getMember().getName();
        String position = deFloatInfo.getPosition()== 1?
                ResManager.loadKDString("直接下级","FloatMaintainPlugin_0",FI_BCM_FORMPLUGIN):ResManager.loadKDString("平级","FloatMaintainPlugin_1",FI_BCM_FORMPLUGIN);

        // The dimension value is set on the data entity, and updateView below pushes it to the
        // client.
        model.getDataEntity().set(DIMENSION,dimens.get(0).getValue());

        model.setValue(TEXT_FIELD,String.format(ResManager.loadKDString("新增成员作为\"%1$s\"的%2$s", "FloatMaintainPlugin_2", FI_BCM_FORMPLUGIN), membername, position));

        view.updateView(DIMENSION);

        // The sequence restarts at 1; refreshEntity recomputes it from the new parent's children.
        this.getPageCache().put(numbercache,"1");
        this.getPageCache().put(FLOAT_AREA,area);

        this.writeToCache(deFloatInfo);
        this.refreshEntity();
    }

    /**
     * Finds the FloatInfo whose dimension number equals the chosen value, updates the hint text
     * and cache from it, then reloads the grid. If several match, the last one's values stay in
     * the cache; if none matches, the cache keeps the previous dimension.
     */
    protected void refreshDimenInfo(List<FloatInfo> infos, String dimen) {
        IDataModel model = this.getModel();

        for(FloatInfo info : infos){
            String dimenname =  info.getDimension().getNumber();
            if(dimen.equals(dimenname)){

                String membername = info.getMember().getName();
                String position = info.getPosition()== 1?
                        ResManager.loadKDString("直接下级","FloatMaintainPlugin_0",FI_BCM_FORMPLUGIN):ResManager.loadKDString("平级","FloatMaintainPlugin_1",FI_BCM_FORMPLUGIN);


                model.setValue(TEXT_FIELD,String.format(ResManager.loadKDString("新增成员作为\"%1$s\"的%2$s", "FloatMaintainPlugin_2", FI_BCM_FORMPLUGIN), membername, position));

                this.writeToCache(info);
            }
        }
        // The grid is reloaded even when no FloatInfo matched.
        this.refreshEntity();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case "addrow":{

                // createNewEntryRow returns the index of the new row, which every setValue below
                // targets.
                int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                //新增
                Integer.parseInt(this.getPageCache().get(numbercache));

                this.getPageCache().get(dimenmembernumber);

                String uid= RequestContext.getOrCreate().getUserId();
                Date now = TimeServiceHelper.now();
                //创建者：当前用户

                this.getView().setEnable(true,row,"name");

                // The distributed lock is keyed on the anchor member id, so concurrent addrow
                // calls under the same member run createNumber one at a time while it checks the
                // generated number against the tree entity.
                try( final DLock lock = DLock.create("fi/bcm/"+this.getPageCache().get(dimenmemberid)) ){
                    try {
                        lock.lock();

                        String number = this.createNumber();
                        this.getModel().setValue("number",number,row);

                        this.getModel().setValue(CREATOR_FIELD,uid,row);
                        this.getModel().setValue(CREATE_DATE_FIELD,now,row);
                        lock.unlock();
                    } finally {
                        lock.unlock();
                    }
                }

                break;
            }
            case "deleterow":{
                // The selection is the one serialized by entryRowClick; without a prior row click
                // nothing is cached and a tip is shown.
                String select = this.getPageCache().get(selectrow);
                if(StringUtils.isEmpty(select)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。","FloatMaintainPlugin_5",FI_BCM_FORMPLUGIN,new Object[0]));
                    return;
                }

                int selected[] = (int[])(ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectrow)));
                // A first index of -1 is treated as no selection.
                if(selected.length>0 && selected[0]!=-1){

                    // The dimension combo value is the dimension number used for the cube lookups.
                    String entityNum = (String)this.getModel().getValue(DIMENSION);


                    List<String> memberNums =new ArrayList<>(16);
                    for(int i : selected){
                        DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRY_ENTITY);
                        // An index past the end of the grid means the cached selection is stale,
                        // for example after a refresh removed rows, so the user must select again.
                        if(doc.size()-1<i){
                            this.getView().showTipNotification(ResManager.loadKDString("缓存丢失，请重新选择操作数据行。","FloatMaintainPlugin_13",FI_BCM_FORMPLUGIN,new Object[0]));
                            return;
                        }
                        DynamicObject entryentity = doc.get(i);
                        String number =  entryentity.getString("number");

                        memberNums.add(number);
                    }
                    // If any selected member still has cube data, the tip form opens instead of
                    // the delete confirmation, and no row is removed.
                    Boolean isHasData = checkHasDataB4DelMemb(memberNums, entityNum);
                    if (isHasData){
                        this.openTipB4DelMemberForm();
                    }else{
                        // Confirmation only removes grid rows (in confirmCallBack); the database
                        // and cube are changed when the user saves.
                        this.getView().showConfirm(ResManager.loadKDString("是否刪除？","FloatMaintainPlugin_6",FI_BCM_FORMPLUGIN,new Object[0])
                                , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
                    }

                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。","FloatMaintainPlugin_5",FI_BCM_FORMPLUGIN,new Object[0]));
                }

                break;
            }
            case "similaritycheck":{
                break;
            }
            default:break;
        }
    }
    /**
     * 打开删除成员前的维度操作提示窗口
     */
    private void openTipB4DelMemberForm() {
        // Opens the dimension operation tip form modally; its close callback id is
        // "dimension_quote_report".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_dimensionoperation");
        parameter.setCaption(ResManager.loadKDString("维度操作提示", "DimensionDisplayList_171", FI_BCM_FORMPLUGIN, new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "dimension_quote_report"));
        this.getView().showForm(parameter);
    }
    /**
     * Drops from memberNums, which is the caller's list, every number the cube reports as absent,
     * returns false when none remain, and otherwise asks the cube whether the remaining members
     * hold data. Example: ["M1","M2"] with M2 absent checks only M1. The model number comes from
     * the "model_number" custom parameter.
     */
    private Boolean checkHasDataB4DelMemb(List<String> memberNums, String dimensionNum) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String modelNum = (String) formShowParameter.getCustomParam("model_number");
        Set<String> notExistMembs = OlapServiceHelper.batCheckMemberIsExistOlap(dimensionNum, memberNums.toArray(new String[0]), modelNum);
        for (Object m:notExistMembs) {
            memberNums.remove(m);
        }
        if (memberNums.isEmpty()){
            return false;
        }
        boolean flag = OlapServiceHelper.hasOlapData(modelNum,memberNums,dimensionNum);
        return flag;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control evtSource = (Control) evt.getSource();
        String key = evtSource.getKey();
        //保存
        if(key.equals("btn_save")){

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            for(DynamicObject dy : entryEntity){
                if(StringUtils.isBlank(dy.getString("name"))){
                    this.getView().showTipNotification(ResManager.loadKDString("浮动成员名称不能为空。","FloatMaintainPlugin_12",FI_BCM_FORMPLUGIN,new Object[0]));
                    return;
                }
            }

            this.save();
        }
        //取消
        else if(key.equals("btn_cancel")){
            // Leaving with unsaved changes needs confirmation; cancel_comfirm closes the form on
            // Yes.
            if (this.checkNeedSave()){

                this.getView().showConfirm(ResManager.loadKDString("存在未保存的操作，是否退出？","FloatMaintainPlugin_7",FI_BCM_FORMPLUGIN,new Object[0])
                        , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("cancel_comfirm", this));
            }else{
                this.getView().close();
            }
        }
    }

    /**
     * Returns false only when no row is unsaved and the number of saved rows still equals
     * beginsize, meaning nothing was added or removed. Example: beginsize 4 with one stored row
     * deleted gives 4-3=1, so true.
     */
    private boolean checkNeedSave() {
        DynamicObjectCollection rateColl = this.getModel().getEntryEntity(ENTRY_ENTITY);
        int saved = 0;
        int notsaved = 0;
        for(DynamicObject row : rateColl){
            if(row.get(SAVED).equals("true")){
                saved++;
            }
            else{
                notsaved++;
            }
        }
        if(notsaved ==0 && Integer.parseInt(this.getPageCache().get(beginsize))-saved==0){
            return false;
        }

        return true;
    }

    /**
     * Removes incomplete rows, detects whether stored rows were deleted or new rows added, deletes
     * the removed members, creates the new ones, then asks whether to exit.
     */
    private void save() {
        DynamicObjectCollection rateColl = this.getModel().getEntryEntity(ENTRY_ENTITY);
        //数据不完整
        List<Integer> todel = new ArrayList<>();
        int i=0;
        for(DynamicObject row : rateColl){
            // A row whose name is exactly one space counts as incomplete and is dropped before
            // saving.
            if(row.get("name").equals(" ")){
                todel.add(i);
            }
            i++;
        }

        int del[] = new int[todel.size()];
        for(int k=0;k<del.length;k++){
            del[k] = todel.get(k);
        }
        // Rows are deleted in one call with the collected indices, which refer to positions before
        // any deletion.
        this.getModel().deleteEntryRows(ENTRY_ENTITY,del);

        int saved = 0;
        DynamicObjectCollection notSaveCol = new DynamicObjectCollection();
        DynamicObjectCollection notDel = new DynamicObjectCollection();

        // The grid is read again because the deletion above shifted rows.
        rateColl = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for(DynamicObject row : rateColl){
            if(row.get(SAVED).equals("true")){
                saved++;
            }
            else{
                notSaveCol.add(row);
            }
        }
        // Nothing to do when no row is new and every stored row is still present.
        if(notSaveCol.isEmpty() && Integer.parseInt(this.getPageCache().get(beginsize))-saved==0){
            this.getView().showErrorNotification(ResManager.loadKDString("没有任何新增/删除数据。","FloatMaintainPlugin_8",FI_BCM_FORMPLUGIN,new Object[0]));
            return;
        }
        String selectid =  this.getPageCache().get(dimenmemberid);
        long parentid = getParent(selectid);
        QFilter qf = new QFilter(PARENT,"=",parentid);

        //判断是否有删除
        if(Integer.parseInt(this.getPageCache().get(beginsize))-saved!=0){
            // The floating members currently under the parent are matched by number against the
            // grid; those not found are the ones to delete.
            QFilter qf1 = new QFilter(IS_SYS_MEMBER,"=",5);
            DynamicObjectCollection dcs = QueryServiceHelper.query("",this.getPageCache().get(entityname),"id,number,name,creator,modifier,createtime,modifytime",new QFilter[]{qf,qf1},null);
            for(DynamicObject dot : dcs){
                for(DynamicObject viewdot : rateColl){
                    if( dot.get("number").equals(viewdot.get("number"))){
                        notDel.add(dot);
                    }
                }
            }
            for(DynamicObject dot : notDel){
                dcs.remove(dot);
            }

            // delDimension receives only the stored floating members missing from the grid.
            this.delDimension(dcs);
        }
        if(!notSaveCol.isEmpty()){

            // The non-floating sibling count and the saved count let saveDimension continue dseq
            // after the existing children.
            this.saveDimension(Integer.parseInt(this.getPageCache().get(notfloatnumber)),saved,notSaveCol,parentid,selectid);
        }

        this.getView().showConfirm(ResManager.loadKDString("保存成功，是否退出？","FloatMaintainPlugin_10",FI_BCM_FORMPLUGIN,new Object[0])
                , MessageBoxOptions.OKCancel, new ConfirmCallBackListener(SAVE_CONFIRM, this));

    }

    /**
     * Deletes the given tree nodes with their descendants from the tree, their member records,
     * their cube members and aggregation factors, and every other tree node that references the
     * same members, all in one transaction; afterwards parents left without children become leaves
     * again.
     */
    private void delDimension(DynamicObjectCollection col) {
        List<String> ls =new ArrayList<>();
        for(DynamicObject dot : col){
            // Each removed node contributes the id set that getpks collects from
            // QueryTreenodeHelper for it.
            ls.addAll(this.getpks(dot.getString("id")));
        }

        List<String> ls2 =new ArrayList<>();

        long modelid = getModelId();
        String dimennumber = getPageCache().get(dimensionnumber);
        QFilter qf2 = new QFilter(MODEL+".id","=",modelid);
        // The dimension id is found by matching the cached dimension number among the model's
        // dimensions; it stays null when none matches.
        DynamicObjectCollection dots = QueryServiceHelper.query("","bcm_dimension","id,number",new QFilter[]{qf2},null);
        String dimensionid = null;
        for(DynamicObject dot : dots){
            if(dot.getString("number").equals(dimennumber)){
                dimensionid= dot.getString("id");
                break;
            }
        }

        QFilter qfilter = new QFilter("id", "=", modelid);
        QFilter[] qfilters = new QFilter[]{qfilter};
        // The model number is needed by the OLAP calls, which identify the model by number.
        DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "number", qfilters);
        String modelNum = modelObj.getString("number");
        List<String>members = new ArrayList<>();
        Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
        //删除成员 事务
        try(TXHandle tx = TX.required()){
            try {
                String entityId = getPageCache().get(entityname);
                String dimNum = getPageCache().get(dimensionnumber);
                String selectFields = "member,storagetype,model,dimension,number,parent.number,aggoprt";
                QFilter fdimenId = new QFilter("id","in", DataTypeConvertUtil.convert(ls));
                DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, selectFields, new QFilter[]{fdimenId}, null);
                Iterator<Row> iter = dSet.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    // Nodes with shared storage are skipped, so member ids, cube members and
                    // aggregation factors come only from non-shared nodes.
                    if(!StorageTypeEnum.SHARE.index.equals(row.getString("storagetype"))) {
                        ls2.add(row.getString("member"));
                        String number = row.getString("number");
                        members.add(number);
                        // Keyed by parent number, each entry holds the child number and its
                        // aggregation operator, which batchDropAggFactor uses to take the child's
                        // factor out of that parent.
                        multimap.put(row.getString("parent.number"), Pair.onePair(number, row.getInteger("aggoprt")));
                    }
                }

                //从父级减去聚合因子
                OlapServiceHelper.batchDropAggFactor(modelNum,dimNum,multimap);
                //删除cube成员
                OlapServiceHelper.batchDropDimensionMembers(modelNum,dimNum, members);
                super.writeSuccessLogWithEntityNumber(entityId, ResManager.loadKDString("删除","FloatMaintainPlugin_11",FI_BCM_FORMPLUGIN,new Object[0]), members.toString());
                String member =getPageCache().get(entityname);

                // The member entity name is derived from the tree entity name: inter-company trees
                // map to a fixed entity; otherwise the last four characters are removed and
                // "member" appended if missing, e.g. "xx_accounttree" becomes "xx_account" and
                // then "xx_accountmember".
                if(member.contains("icmembertree")){
                    member ="bcm_intercompanymember";
                }else {
                    member = member.substring(0, member.length() - 4);
                    if(!member.endsWith("member")){
                        member +="member";
                    }
                }
                BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(member), DataTypeConvertUtil.convert(ls2).toArray());
                Set<String> lstreeparent =new HashSet<>();
                Set<String> deleteTreeMember = new HashSet<>();
                // The full node list of the dimension is loaded once and reused for every
                // descendant lookup below.
                List<Map<String, String>> treelist = QueryTreenodeHelper.getallnode(entityId, dimensionid, String.valueOf(this.getModelId()));
                // A second pass over the member ids finds every tree node pointing at each member,
                // including share nodes elsewhere in the tree, and collects their parents and
                // descendants.
                for(String ssg :ls2){

                    long memberid=Long.parseLong(ssg);
                    String selects ="id,parent";
                    QFilter qff1 = new QFilter("member","=",memberid);
                    QFilter[] filters1 = new QFilter[]{qff1};
                    DynamicObjectCollection dcs1 = QueryServiceHelper.query(this.getPageCache().get(entityname),selects,filters1);

                    if(dcs1!=null && !dcs1.isEmpty()){
                        for(DynamicObject obj: dcs1){
                            String treeid =obj.getString("id");
                            String treeparent =obj.getString("parent");
                            lstreeparent.add(treeparent);
                            Set<String> setchild = QueryTreenodeHelper.queryAllChildNodeSet(treeid, treelist, new HashSet<String>());
                            //求树形结构所有子节点并删除
                            deleteTreeMember.addAll(setchild);
                        }

                    }
                }

                // Tree nodes are deleted through the tree entity's type, built from a new empty
                // object of that entity.
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityId).getDataEntityType(), DataTypeConvertUtil.convert(deleteTreeMember).toArray());

                // Parent leaf flags are checked after the deletion, so updateParentIsLeafByParent
                // sees the remaining children.
                for(String ss :lstreeparent){
                    this.updateParentIsLeafByParent(Long.parseLong(ss),entityId);
                }

            }catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }
    /**
     * Returns the ids QueryTreenodeHelper reports under nodeId within the cached dimension of the
     * current model. The dimension lookup and full node list are loaded again on each call, once
     * per removed row.
     */
    private List<String> getpks(String nodeId ){
        String entityId = getPageCache().get(entityname);
        long modelid = getModelId();
        String dimennumber = getPageCache().get(dimensionnumber);
        QFilter qf2 = new QFilter(MODEL+".id","=",modelid);
        DynamicObjectCollection dots = QueryServiceHelper.query("","bcm_dimension","id,number",new QFilter[]{qf2},null);
        String dimensionid = null;
        for(DynamicObject dot : dots){
            if(dot.getString("number").equals(dimennumber)){
                dimensionid=dot.getString("id");
                break;
            }
        }
        List<Map<String, String>> treelist = QueryTreenodeHelper.getallnode(entityId, dimensionid, String.valueOf(modelid));

        Set<String> list = QueryTreenodeHelper.queryAllChildNodeSet(nodeId,treelist,new HashSet<String>());

        return new ArrayList<>(list);
    }

    //树，在节点中找节点
    public static class TreeNode extends AbstractTreeNode<DynamicObject> {

        private static final long serialVersionUID = 1L;
        /**
         * Id of the node whose children this node's children copy: "0" for the real parent and its
         * new children, the database copyfrom id for share parents, and the matching source child
         * id for copies created under them.
         */
        private String copyfrom;

        /**
         * The id is a tree node id and the name a member number; searchChild matches on that name.
         */
        public TreeNode(String id, String name,String copyfrom) {
            super(id, name);
            this.copyfrom = copyfrom;
        }

        public String getCopyfrom() {
            return copyfrom;
        }
    }

    //保存浮动成员
    private void saveDimension(int notfloat,int saved,DynamicObjectCollection col,long parentid,String selectid) {

        // Builds member records and tree nodes for the unsaved rows under the parent, copies them
        // under every share node of the parent's member, and writes all of it, including cube
        // members, in a new transaction.
        List<DynamicObject> listobj = new ArrayList<DynamicObject>();
        List<DynamicObject> memberlist = new ArrayList<DynamicObject>();
        List<String> derivenumlist = new ArrayList<>();
        List<List<DynamicObject>> sharelist = new ArrayList<List<DynamicObject>>();
        //成员
        DynamicObject type = null;
        //父节点
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentid,getPageCache().get(entityname));
        //克隆
        DynamicObject brother = BusinessDataServiceHelper.loadSingle(selectid,getPageCache().get(entityname));
       //选中节点没有父节点时，取其第一个子节点作为克隆源
        if(brother.get(PARENT) == null){
            // When the selected node has no parent, its first child is the clone source, so such a
            // node must have at least one child.
            QFilter filter = new QFilter("parent.id","=",brother.get("id"));
            DynamicObjectCollection collection = QueryServiceHelper.query(getPageCache().get(entityname),"id",new QFilter[]{filter});
            String id = collection.get(0).getString("id");
            brother = BusinessDataServiceHelper.loadSingle(id,getPageCache().get(entityname));
        }

        //构造树：1.父节点,2.每一个兄弟节点
        List<TreeNode> parentlist = new ArrayList<>(10);
        // The real parent is the root of the copy chain and starts as the only saved node.
        TreeNode parentnode = new TreeNode(parent.getString("id"),"","0");

        String entity = this.getPageCache().get(entityname);

        // Each unsaved row yields one member record and one tree node cloned from the selected
        // node.
        for(DynamicObject dot : col){

            String membertable = null;
            if(entity.contains("icmembertree")){
                membertable="bcm_intercompanymember";
            }else{
                // As in delDimension, "member" is appended when the entity name without its last
                // 4 characters does not already end in it.
                membertable = entity.substring(0,entity.length()-4);
                if(!membertable.endsWith("member")){
                    membertable +="member";
                }
            }
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(membertable);
            Date now = TimeServiceHelper.now();
            // Ids are generated up front because tree nodes and share copies reference them before
            // anything is saved.
            member.set("id", DBServiceHelper.genGlobalLongId());
            member.set("number",dot.get("number"));
            member.set("dimension",parent.get(DIMENSION));
            member.set("model",parent.get(MODEL));

            member.set("status","C");
            member.set("enable",1);
            member.set("modifytime",now);
            // Creation time and creator come from the row, set when addrow created it.
            member.set(CREATE_TIME,dot.get(CREATE_DATE_FIELD));

            // The modifier is an empty user object carrying only the current user's id.
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            RequestContext tx = RequestContext.get();
            user.set("id", tx.getUserId());
            member.set("creator",dot.get("createrfield"));
            member.set("modifier", user);
            type=member;
            memberlist.add(member);

            // Cloning the selected node carries over its other field values; the fields set below
            // override id, member, naming, hierarchy and audit data.
            DynamicObject node = (DynamicObject) OrmUtils.clone(brother, brother.getDataEntityType(),true, true);
            long id = DBServiceHelper.genGlobalLongId();
            node.set("id",id);
            node.set(MEMBER,member);
            node.set("name",dot.get("name"));
            // Long numbers chain the parent's long number and the new number with "!", e.g. parent
            // "ROOT!A100" and number "A100000008" give "ROOT!A100!A100000008".
            node.set(LONG_NUMBER,parent.get(LONG_NUMBER)+"!"+dot.get("number"));
            node.set("number",dot.get("number"));
            node.set(LEVEL,String.valueOf((Integer) parent.get(LEVEL)+1));

            // saved is incremented before use, so with 3 non-floating siblings and 2 stored
            // floating ones the first new node gets dseq 6 and the next 7.
            saved++;
            node.set("dseq",String.valueOf(saved+notfloat));


            // New nodes are stored members aggregated with ADD.
            node.set(STORAGE_TYPE, StorageTypeEnum.STORAGE.getOIndex());
            node.set("aggoprt", AggOprtEnum.ADD.getSign());

            node.set(CREATOR, dot.get("createrfield"));
            node.set(CREATE_TIME, dot.get(CREATE_DATE_FIELD));
            node.set("modifier", user);
            node.set(MODIFY_TIME, now);
            node.set(PARENT, parent);
            node.set(IS_LEAF,true);
            node.set(IS_SYS_MEMBER,5);

            // The addtext marker depends on whether members are added as children ("1") or
            // siblings.
            if("1".equals(this.getPageCache().get(isparent))){
                node.set("addtext","baritemaddsub");
            }else{
                node.set("addtext","");
            }

            // The inter-company tree gets no datatype value.
            if(!"bcm_icmembertree".equalsIgnoreCase(entity)){
                node.set("datatype",DataTypeEnum.DEFAULT.index);
            }

            String deriveNum = node.getString("number");
            derivenumlist.add(deriveNum);
            // The child TreeNode is named by member number so that copies under share nodes can
            // find their source node by number.
            TreeNode childnode = new TreeNode(String.valueOf(id),(String)dot.get("number"),"0");
            childnode.setData(node);
            parentnode.addChild(childnode);

            listobj.add(node);

        }

        // A parent without a member makes the lookup throw; memberid then stays 0 and no share
        // nodes are looked up.
        long memberid = 0;
        try{
            memberid = ((DynamicObject)parent.get(MEMBER)).getLong("id");

        }catch(Exception e){
            memberid = 0;
        }

        long modelid = getModelId();
        String dimennumber = getPageCache().get(dimensionnumber);
        QFilter qf2 = new QFilter(MODEL+".id","=",modelid);
        DynamicObjectCollection dots = QueryServiceHelper.query("","bcm_dimension","id,number",new QFilter[]{qf2},null);
        long dimensionid = 0;

        for(DynamicObject dot : dots){
            if(dot.getString("number").equals(dimennumber)){
                dimensionid= dot.getLong("id");
                break;
            }
        }

        parentlist.add(parentnode);

        // The parent and every share target must stop being leaves and switch to dynamic storage
        // before children are written under them; that is done inside the transaction below.


        //需要共享的节点
        Map<String, String> idCopyfrom = new HashMap<String,String>();

        if(memberid!=0){
            // Share nodes are other nodes of the same member in the same model and dimension; the
            // map goes from each share node id to its copyfrom id.
            idCopyfrom = getallShareCopyNode(getPageCache().get(entityname),modelid,memberid,parentid,dimensionid);
        }

        for(Map.Entry<String,String> entry : idCopyfrom.entrySet()){
            String nodeid = entry.getKey();
            TreeNode parentnodetemp = new TreeNode( nodeid,"",entry.getValue());

            parentlist.add(parentnodetemp);
        }
        // neadsave holds the ids of nodes that already have new children, starting with the real
        // parent.
        Set<String> neadsave = new HashSet<>();
        neadsave.add(parentnode.getId());
        boolean progressed;
        //父节点数据
        do {
            progressed = false;
            for(TreeNode node : parentlist){
                if(neadsave.contains(node.getCopyfrom()) && !neadsave.contains(node.getId())){

                    List<DynamicObject> share  = new ArrayList<>(listobj.size());
                    DynamicObject parenttemp = null;
                    // The share node is loaded so that the copies can take its long number, level
                    // and leaf state.
                    parenttemp= BusinessDataServiceHelper.loadSingle(node.getId(),getPageCache().get(entityname));

                    for(DynamicObject a : listobj){
                        DynamicObject nodetemp = (DynamicObject) OrmUtils.clone(a,a.getDataEntityType(),true, true);
                        nodetemp.set(PARENT,parenttemp);
                        nodetemp.set("id",DBServiceHelper.genGlobalLongId());

                        // If the copy source or its matching child cannot be found, the method
                        // returns before the transaction, so nothing from this save is written.
                        TreeNode copyfrom =search(parentlist,node.getCopyfrom());
                        if(copyfrom==null){
                            return;
                        }

                        TreeNode child = (TreeNode) searchChild(copyfrom,a.getString("number"));

                        if(child==null){
                            return;
                        }
                        // Each copy points to the matching new node under its source parent.
                        nodetemp.set("copyfrom",child.getData());

                        nodetemp.set(LONG_NUMBER,parenttemp.get(LONG_NUMBER)+"!"+a.get("number"));

                        // Under a share node that is still a leaf the copy uses dynamic storage;
                        // otherwise it inherits the share node's storage type.
                        nodetemp.set(STORAGE_TYPE,parenttemp.getBoolean(IS_LEAF) ? StorageTypeEnum.DYNAMIC.index : parenttemp.get(STORAGE_TYPE));
                        nodetemp.set(LEVEL,String.valueOf((Integer) parenttemp.get(LEVEL)+1));
                        nodetemp.set("share",1);
                        nodetemp.set(IS_SYS_MEMBER,5);
                        // Registering the copy under the share node with the source child's id as
                        // copyfrom lets deeper share nodes find their sources by number.
                        TreeNode childnode = new TreeNode(a.getString("id"),a.getString("number"),child.getId() );
                        childnode.setData(nodetemp);
                        node.addChild(childnode);
                        share.add(nodetemp);
                    }

                    neadsave.add(node.getId());
                    sharelist.add(share);
                    progressed = true;
                }
                // The loop stops once every node in parentlist has at least one child, or once a
                // pass saves no further node, as when a share node's copyfrom never becomes saved.
                if (checkFinish(parentlist)) {
                    break;
                }
            }
        } while (!checkFinish(parentlist) && progressed);

        // Dimension and model numbers are looked up because the cube calls take numbers.
        QFilter dimFilterID = new QFilter("id", "=", dimensionid);
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter[]{dimFilterID});

        QFilter modelFilterID = new QFilter("id", "=", Long.valueOf(this.getPageCache().get(modelcache)));
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{modelFilterID});

        new LogConstant();
        // requiresNew runs the writes in their own transaction; any exception marks rollback and
        // is rethrown as a KDBizException with its message.
        try(TXHandle th = TX.requiresNew()){
            try {
                // The parent and each share node are turned into non-leaf, dynamically stored
                // nodes before children are written under them; alterIsleaf leaves non-leaf nodes
                // unchanged.
                this.alterIsleaf(parentid,getPageCache().get(entityname));
                for(String nodeid : idCopyfrom.keySet()){
                    this.alterIsleaf(Long.parseLong(nodeid),getPageCache().get(entityname));
                }
                // type is set once at least one row was converted, and all member records share
                // its type.
                if(type!=null){
                    BusinessDataWriter.save(type.getDynamicObjectType(), memberlist.toArray());
                }
                BusinessDataWriter.save(parent.getDynamicObjectType(), listobj.toArray());

                List<Tuple<String,Integer,String>> list = new ArrayList<>(listobj.size());
                for(DynamicObject treeMember : listobj) {
                    // Each cube member is described by its number, aggregation operator and the
                    // member number of its tree parent.
                    list.add(Tuple.create(treeMember.getString("number"), treeMember.getInt("aggoprt"), DimensionServiceHelper.getMemberNumber(DimEntityNumEnum.getEntieyNumByNumber(dimension.getString("number")), treeMember.get("parent.id"))));
                }

                if(!derivenumlist.isEmpty()){
                    OlapServiceHelper.batchCreateDimensionMembers(model.getString("number"),dimension.getString("number"),list);
                }
                // Share copies are written after the real nodes and cube members.
                for(List<DynamicObject> share : sharelist) {
                    BusinessDataWriter.save(parent.getDynamicObjectType(),share.toArray());
                }

                // beginsize becomes the number of floating rows after this save, so later checks
                // compare against it.
                this.getPageCache().put(beginsize,String.valueOf(saved));

                this.getModel().setValue(SAVED,"true");
                // refreshEntity reloads the grid from the database inside the transaction.
                this.refreshEntity();
            } catch (Exception e) {
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // Logging of the new members happens after the transaction block completes.
        SaveDimMemberHelper.saveLog(listobj, DimMemberOperateTypeEnum.NEW);
    }

    /**
     * 获取所有设置共享视图时的copyfrom节点id
     */
    private static Map<String, String> getallShareCopyNode(String entityname, long modelid, long memberid, long selectid, long dimensionid) {
        // The filters select the share nodes (share = 1) of the given member in the given model
        // and dimension, excluding the node passed as selectid.
        QFilter qf2 = new QFilter(MODEL+".id", "=", modelid);
        QFilter qf1 = new QFilter(DIMENSION+".id", "=", dimensionid);
        QFilter qf3 = new QFilter(MEMBER + ".id", "=", memberid);
        QFilter qf4 = new QFilter("id", "!=", selectid);
        QFilter qf5 = new QFilter("share", "=", 1);
        QFilter[] qfs = new QFilter[]{qf1, qf2, qf3, qf4, qf5};
        DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "id,copyfrom.id", qfs, null);
        Map<String, String> map = new HashMap<>();
        for (DynamicObject a : dcs) {
            // String concatenation turns each value into text, so a null copyfrom id appears as
            // "null" and matches no id in saveDimension.
            map.put(a.get(0) + "", a.get(1) + "");
        }
        return map;
    }

    /**
     * 父节点下已没有子节点时，将其置为叶子节点
     * @param parentId
     */
    private void updateParentIsLeafByParent(long parentId, String entityName) {
        // The parent is marked as a leaf only when no node names it as parent; if it cannot be
        // loaded, nothing is changed.
        QFilter filter = new QFilter("parent", "=", parentId);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(entityName, "number", filters);
        if (dcs == null || dcs.isEmpty()) {
            DynamicObject dynamicObject = null;
            try {
                dynamicObject = BusinessDataServiceHelper.loadSingle(parentId, entityName);
            } catch (Exception e) {
                return;
            }
            dynamicObject.set(IS_LEAF, 1);
            BusinessDataWriter.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
        }
    }


    /**
     * Linear search by id; returns the first match or null.
     */
    private FloatMaintainPlugin.TreeNode search(List<FloatMaintainPlugin.TreeNode> list, String copyfrom) {
        for (FloatMaintainPlugin.TreeNode node : list) {
            if (node.getId().equals(copyfrom)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Matches children by name, which for the TreeNodes built in saveDimension is the member
     * number.
     */
    private ITreeNode<DynamicObject> searchChild(FloatMaintainPlugin.TreeNode root, String name) {
        List<ITreeNode<DynamicObject>> children = root.getChildren();
        for (ITreeNode<DynamicObject> child : children) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    //检查结束
    private boolean checkFinish(List<FloatMaintainPlugin.TreeNode> list) {

        // True only when every node in the list has at least one child; an empty list gives true.
        int x = 0;
        for (FloatMaintainPlugin.TreeNode node : list) {
            if (node.getChildren().isEmpty()) {
                x++;
            }
        }
        return x == 0;
    }


    //取新增成员的父节点id
    protected long getParent(String selectid) {

        // "1" means new members are direct children of the selected member; any other value makes
        // them siblings, so the selected member's parent is loaded and used.
        String position = this.getPageCache().get(isparent);
        if(position.equals("1")){
            return Long.parseLong(selectid);
        }
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(selectid,getPageCache().get(entityname));

        return dot.getDynamicObject(PARENT).getLong("id");
    }

    //修改父节点的isleaf字段
    private void alterIsleaf(long parentselectid,String entityname) {

        // Only a leaf is changed: it becomes a non-leaf with dynamic storage so that it can hold
        // the new children.
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(parentselectid,entityname);

        boolean isleaf = dot.getBoolean("isleaf");
        if(isleaf){
            dot.set("isleaf","0");
            dot.set("storagetype", StorageTypeEnum.DYNAMIC.index);
            BusinessDataWriter.save(dot.getDataEntityType(),new Object[]{dot});
        }
    }

    //解析
    protected Map<String, List<FloatInfo>> analyseSpeadInfo() {

        // Parses the cached spread model into a map from floating range to the floating lines that
        // declare an add position, naming each line's dimension from the model's dimension table.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        DataSet ds = QueryServiceHelper.queryDataSet(this.getPluginName(), "bcm_dimension", "name,number", new QFilter[]{qFilter}, null);

        Map<String,String> dims = new HashMap<>(16);

        // Dimension names are keyed by number so that spread dimensions, which carry numbers, can
        // be given their display names.
        while(ds.hasNext()){
            Row row = ds.next();
            dims.put(row.getString("number"),row.getString("name"));
        }

        Map<String, List<FloatInfo>> map = new HashMap<>();
        SpreadManager spreadManager = getSpreadModelFromSerial(this.getPageCache().get(spreadCache));

        MultiAreaPositionsManager pm = spreadManager.getAreaManager();

        Set<PositionInfo> pSet =pm.getPostionInfoSet();

        for(PositionInfo info : pSet){

            List<BasePointInfo> basePointInfos = info.getBasePoints();
            for(BasePointInfo bInfo : basePointInfos){
                List<BasePointInnerLineInfo> bininfo = bInfo.getBasePointInnerLineInfo();

                String area = bInfo.getDynaRange();
                List<FloatInfo> infolist = new ArrayList<>();

                for(BasePointInnerLineInfo lineInfo : bininfo){
                    if(lineInfo.isFloated() && lineInfo.getAddPositionEnum()!=null){
                        int position = lineInfo.getAddPositionEnum().getVal();
                        String number = lineInfo.getDimension().getNumber();
                        // The name is written onto the dimension object taken from the spread
                        // model.
                        lineInfo.getDimension().setName(dims.get(number));
                        infolist.add(new FloatInfo(position,lineInfo.getDimension(),(DimMember)lineInfo.getMemberAddOf()));

                    }
                }

                // A range that appears under several base points keeps only the list from the last
                // one processed.
                map.put(area, infolist);
            }
        }
        // Ranges without any floating line are dropped, so every remaining list is non-empty.
        Iterator<String> iterator = map.keySet().iterator();
        while(iterator.hasNext()){
            if(map.get(iterator.next()).isEmpty())
                iterator.remove();
        }
        return map;
    }


    private void writeToCache(FloatInfo info){

        // The dimension's uqCode is used as the tree entity name in every query of this class.
        this.getPageCache().put(entityname,info.getDimension().getUqCode());
        this.getPageCache().put(dimenmemberid,String.valueOf(info.getMember().getId()));
        this.getPageCache().put(isparent,String.valueOf(info.getPosition()));
        this.getPageCache().put(dimenmembernumber,info.getMember().getNumber());
        this.getPageCache().put(dimensionname,info.getDimension().getName());
        this.getPageCache().put(dimensionnumber,info.getDimension().getNumber());
    }

    /**
     * Pairs a floating dimension with the member new rows are added relative to and the add
     * position value, where 1 means direct child.
     */
    public static class FloatInfo{

        private IDimension dimension;

        private int position;

        private DimMember member;

        public FloatInfo(int position,IDimension dimension,DimMember member){
            this.position =position;
            this.dimension=dimension;
            this.member =member;
        }

        public IDimension getDimension() {
            return dimension;
        }

        public int getPosition() {
            return position;
        }

        public DimMember getMember() {
            return member;
        }
    }


    /**
     * Asks the code rule for one number under the anchor member and repeats until no node in the
     * tree entity has that number, then advances the cached sequence. The loop relies on the code
     * rule yielding a different number on each call.
     */
    protected String createNumber(){

        DynamicObject member = BusinessDataServiceHelper.loadSingle(this.getPageCache().get(dimenmemberid),getPageCache().get(entityname));

        String [] numbers = CodeRuleUtil.getDimensionNumber(getPageCache().get(entityname),member, 1);
        String number = numbers[0];
        QFilter qf = new QFilter("number","=",number);
        DynamicObjectCollection dcs = QueryServiceHelper.query("",getPageCache().get(entityname),"number",new QFilter[]{qf},null);
        while(!dcs.isEmpty()) {
            number = CodeRuleUtil.getDimensionNumber(getPageCache().get(entityname),member, 1)[0];
            qf = new QFilter("number","=",number);
            dcs = QueryServiceHelper.query("",getPageCache().get(entityname),"number",new QFilter[]{qf},null);
        }

        // The cached sequence is incremented but not used in the returned number.
        int temp = Integer.parseInt(this.getPageCache().get(numbercache));
        this.getPageCache().put(numbercache,String.valueOf(++temp));

        return  number;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Only Yes counts as consent; closing the dialog any other way leaves flag false.
        boolean flag = MessageBoxResult.Yes == mbce.getResult();

        // Deletion removes grid rows only; the stored members are removed when the user saves.
        if (callBackId.equals("delete_comfirm") && flag) {
            int selected[] = (int[]) (ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectrow)));
            this.getModel().deleteEntryRows(ENTRY_ENTITY, selected);
            this.getPageCache().remove(selectrow);
        }

        // On Yes the pending work is saved first; with either answer the grid is then refreshed
        // for the new area or dimension, which discards unsaved rows when the user declined.
        if (callBackId.equals("change_areacomfirm") || callBackId.equals("change_dimencomfirm")) {

            if(flag){
                this.save();
            }
            IDataModel model = this.getModel();

            Map<String, List<FloatInfo>> map = this.analyseSpeadInfo();

            String area = (String) model.getValue(FLOAT_AREA);
            List<FloatInfo> infos = map.get(area);

            if (callBackId.equals("change_areacomfirm")) {
                this.refreshAreaInfo(area, infos);
            } else {
                String dimen = (String) model.getValue(DIMENSION);
                this.refreshDimenInfo(infos, dimen);
            }
        }

        if (callBackId.equals(SAVE_CONFIRM)&&flag) {
            this.getView().close();
        }else if (callBackId.equals(SAVE_CONFIRM)&& MessageBoxResult.Cancel == mbce.getResult()){
            IDataModel model = this.getModel();

            Map<String, List<FloatInfo>> map = this.analyseSpeadInfo();

            String area = (String) model.getValue(FLOAT_AREA);
            List<FloatInfo> infos = map.get(area);
            this.refreshAreaInfo(area, infos);
        }


        // Closing without saving happens only when the user confirms.
        if (callBackId.equals("cancel_comfirm") && flag) {
            this.getView().close();
        }

    }
}
