/*
 * Drives a sub-page where the user picks the dimensions a conversion-difference setting applies
 * to, and then picks a member range for each of them. Choosing dimensions rebuilds a panel of text
 * boxes, one per dimension, in the area signed mapdim. Clicking a text box opens a modal member
 * picker. Its result is shown as text and is also cached as JSON in the page cache under the box's
 * key. That cache is what save later reads to build the dimrange JSON and its text summary. The
 * page trades CommandParam messages with the formula page and the main page. It keeps the text
 * summary as olddimrangetxt, so that adding a level or closing can detect unsaved edits.
 */
package kd.fi.bcm.formplugin.convertdifference;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.PageManageUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * desc : 抵消差异转换- 适用维度
 *
 */
public class ConvertDiffRangePlugin extends AbstractBaseFormPlugin implements SubPage,DynamicPage {
	/**
	 * This value is both the user-defined sign of the panel area and the prefix of every dimension
	 * text box key; buildF7Sign joins and lowercases them, so "mapdim" plus "ABC" gives
	 * "mapdimabc".
	 */
	private static final String MAPDIM = "mapdim"; //适用维度

    @Override
    public void initialize() {
        super.initialize();
        // Binds the controls of the page stored for this view, so that dynamically added text
        // boxes map to real controls; until setPage has stored a page there is nothing to bind.
        if (null != getPage(getView()))
            getPage(getView()).bindCtrlMapping(getView());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes the items of the dimtool toolbar to itemClick.
        addItemClickListeners("dimtool");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the panel and, when editing or copying, fills it from the stored record.
        super.afterCreateNewData(e);
        //构建节点页面
        buildPage();
    }

    @Override
    public String getPermEntityId() {
        return "bcm_convertdiffmainpage";
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The bar_save permission is checked before every toolbar item, including delete.
        checkPerm("bar_save");
        String key = evt.getItemKey();
        switch (key) {
            case "bar_adddim":
                MulBasedataEdit bs = getControl("dimension");
                // Limits the picker to dimensions of the current model, with currency, scenario,
                // year and period left out.
                QFilter model = new QFilter("model","=",getModelId());
                //去除币种 情景 年 期间 维度
                QFilter number = new QFilter("number","not in",new String[]{DimTypesEnum.CURRENCY.getNumber() , DimTypesEnum.SCENARIO.getNumber() ,DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber()});
                bs.setQFilter(model.and(number));
                // Opens the multi-select picker; the chosen rows come back through propertyChanged
                // on "dimension".
                bs.click();
                break;
            case "bar_deldim":
                // Delete drops only the last selected dimension; with one row left, the field is
                // cleared with null instead of being set to an empty collection.
                DynamicObjectCollection doc = (DynamicObjectCollection) getModel().getValue("dimension");
                if (doc == null || doc.isEmpty()) return;
                if (doc.size() == 1) {
                    getModel().setValue("dimension", null);
                } else {
                    doc.remove(doc.size() - 1);
                    getModel().setValue("dimension", doc);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //选择维度后
        if ("dimension".equals(e.getProperty().getName())) {
            // The new value is the whole selection, not just the added row, so addDims rebuilds
            // the panel in the order of the selection, taking each name and number from the row's
            // fbasedataid base data.
            DynamicObjectCollection doc = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            ArrayList<JSONObject> dimNameNumber=new ArrayList<>();
            for (DynamicObject obj : doc) {
                JSONObject j=new JSONObject();
                String number = obj.getDynamicObject("fbasedataid").getString("number");
                String name = obj.getDynamicObject("fbasedataid").getString("name");
                j.put("name",name);
                j.put("number",number);
                dimNameNumber.add(j);
            }
            addDims(dimNameNumber);
        }

        // Dimension text boxes are the only fields whose keys start with mapdim.
        if (e.getProperty().getName().startsWith(MAPDIM)) { //适用维度文本框

            // Clearing a box overwrites the member list cached under the same key with null, so
            // save no longer sees members for that dimension.
            if(e.getChangeSet()[0].getNewValue() == null || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())){ //清空时移除缓存成员
                getPageCache().put(e.getProperty().getName(),null);
            }
        }
    }

    /**
     * 新增维度成员
     */
    private void addDims(ArrayList<JSONObject> dimNameNumber) {
        // Rebuilds the panel and keeps the cache for dimensions that stay. For example, old boxes
        // [A,B] and new dims [B,C] keep B's cache, remove A's cache and give C a blank value. It
        // then sends the name/number list to the formula page under the operation "cacheMap".
        List<Map<String,String>> mapList = new ArrayList<Map<String,String>>(10);
        //增加指定维度框
        Page page = getPage(getView());
        Area area = PageManageUtil.findAreaByUserDefindSign(page, MAPDIM);
        List<String> olddimsign = new ArrayList<>(); //旧的维度
        List<String> newdimsign = new ArrayList<>(); //新的维度
        for (Element ele : area.getElementListList()) {
            if(TextEditElement.class.isAssignableFrom(ele.getClass())){
            	String number = ((TextEditElement)ele).getNumber();
                olddimsign.add(number);
            }
        }
        // Emptying the area and pushing the page to the view before re-adding makes the boxes of
        // dropped dimensions disappear.
        area.getElementListList().clear();
        setPage(getView(), page);
        page.updatePage(this.getView());
        for (JSONObject jsonObject : dimNameNumber) { //循环增加新的维度文本框
           String name = jsonObject.getString("name"); //维度名
           String number = jsonObject.getString("number");  //维度编号
           Map<String, String> map = new HashMap<>();
           map.put("name", name);  map.put("number", number);
           mapList.add(map);
           addDimToPanel(name, number);
           // remove returns true when the number was already shown; it removes one occurrence, so
           // a number still left in olddimsign afterwards belongs to a dimension that was dropped.
           if(! olddimsign.remove(number)){ //旧维度里没有，则为新添维度
               newdimsign.add(number);
           }
        }
        for (String ent : olddimsign) {/** 删除原维度*/
            String sign = buildF7Sign(MAPDIM,ent);
            getPageCache().remove(sign);
        }
        for (String ent : newdimsign) { /**给新维度赋空值*/
            String sign = buildF7Sign(MAPDIM,ent);
            // New boxes get a single space, the same blank value closedCallBack writes for an
            // empty selection.
            getModel().setValue(sign, " ");
        }
        CommandParam com1= new CommandParam("bcm_convertdiffrange","bcm_convertdiffformula","cacheMap",mapList);
        sendMsg(getView(),com1);
    }

    /**增加控件*/
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The view asks for each control by key. Text box elements get a fresh TextEdit bound to
        // this model and view, with this plugin as the click listener so that a click opens the
        // member picker; any other element builds its own control.
        super.onGetControl(e);

        if (null != getPage(getView())) {
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (null != c && TextEditElement.class.isAssignableFrom(c.getClass())) {
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                edit.addClickListener(this);
                e.setControl(edit);
            } else { //其他属性控件创建
                if (c != null) {
                    e.setControl(c.getControl(this.getView()));
                }
            }
        }
    }

    /**
     * desc : 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Only keys of text box elements react; a rootid of 0 means showMulTiF7 sets no root node.
        String key = ((Control) evt.getSource()).getKey();
        if (null != getPage(getView())) {
            Element c = getPage(getView()).findElementBySign(key);
            if (null != c && TextEditElement.class.isAssignableFrom(c.getClass())) {
                long rootid = 0l;
                showMulTiF7(key,((TextEditElement) c).getNumber(),rootid);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        // The action id is the text box key given to the CloseCallBack in showMulTiF7, which is
        // how the result finds its box.
        String key = cb.getActionId();
        Element c = getPage(getView()).findElementBySign(key);
        if (null != c && TextEditElement.class.isAssignableFrom(c.getClass())) {
            // Returns without changing anything unless ThreadCache holds a value under "okbtn".
            if (ThreadCache.get("okbtn") == null) return;
            DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
            if (doc != null) {
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(doc.size());
                // Return rows are read by column position: 2 is the number, 3 the name, 4 the id,
                // 5 the range code and 6 the pid.
                for (DynamicObject dyn : doc) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("id",dyn.getString(4));
                    map.put("scope",dyn.getString(5));
                    map.put("number",dyn.getString(2));
                    map.put("name", dyn.getString(3));
                    map.put("pid", dyn.getString(6));
                    // Range 10 shows the bare member name; any other range shows name + "的" + the
                    // range's name, each entry followed by a comma.
                    if (RangeEnum.getRangeByVal(dyn.getInt(5)) ==  RangeEnum.VALUE_10) {
                        sb.append(dyn.getString(3)).append(',');
                    } else {
                        sb.append(dyn.get(3).toString()).append(ResManager.loadKDString("的", "ConvertDiffRangePlugin_0", "fi-bcm-formplugin",
                                new Object[0])).append(RangeEnum.getRangeByVal(dyn.getInt(5)).getName()).append(',');
                    }
                    list.add(map);
                }

                // Drops the trailing comma, so members X and Y with range 10 show as "X,Y".
                if(sb.length() > 0 && ! "null".equals(sb.toString())  && !"".equals(sb.toString())) {
                    getModel().setValue(key, sb.substring(0, sb.length() - 1));
                } else {/**空成员 设为空格*/
                    getModel().setValue(key, " ");
                }
                // This JSON list is what save and loadFrom use as the member list of the
                // dimension.
                getPageCache().put(key,  SerializationUtils.toJsonString(list));
            } else {
                // A null result clears both the text and the cached members.
                getModel().setValue(key, null);
                getPageCache().remove(key);
            }
        }

    }

    @Override
    public void dealMsg(CommandParam com1){
        String operation = com1.getOperation();

        // Saving validates that every box has members (save throws otherwise). It then takes the
        // new text summary as the baseline, puts the JSON into slot 0 of the existing parameter
        // list and forwards the message to the formula page.
        if("saveModel".equals(operation) || "saveModelAndAddLevel".equals(operation)) { //保存或保存并创建新层级时
        	//保存集合到缓存，再获取缓存保存实体
            Page page = getPage(this.getView());
            Area mapdim = PageManageUtil.findAreaByUserDefindSign(page,MAPDIM);
            JSONObject save = save(mapdim,true);
            getPageCache().put("olddimrangetxt", save.getString("dimrangetxt"));

            com1.getParam().set(0,save);
            com1.setReceiver("bcm_convertdiffformula");
            com1.setSender("bcm_convertdiffrange");
            sendMsg(getView(),com1);
        }else if("sureAddLevel".equals(operation)){ //确定创建子层级
        	// Clears the chosen dimensions and resets the baseline to "", which is also the
        	// summary of an empty panel, so a new level counts as unchanged.
        	getModel().setValue("dimension",null);//清空维度分录
            getPageCache().put("olddimrangetxt","");
        }else if("loadformchkup".equals(operation)){ //复制引入维度范围
        	// The first parameter is a long id of a bcm_chkformulasetting record, loaded the same
        	// way as the fromchkupid custom parameter.
        	long fromchkupid = (long) com1.getParam().get(0);
            DynamicObject data =  BusinessDataServiceHelper.loadSingle(fromchkupid, "bcm_chkformulasetting");
            loadFrom(data, false);
        }else if("addLevel".equals(operation) || "closing".equals(operation)){ //新增子层级 或 关闭弹窗
            //获得当前对象值判断是否有改动，提示保存
            Page page = getPage(this.getView());
            Area mapdim = PageManageUtil.findAreaByUserDefindSign(page,MAPDIM);
            // Builds the summary without validation and compares it with the baseline. A
            // difference sends a save prompt to the main page; otherwise an empty message goes on
            // to the formula page.
            JSONObject save = save(mapdim,false);
            String msg = "";
            /**判断是否适用维度集有修改*/
            if(!save.getString("dimrangetxt").equals(getPageCache().get("olddimrangetxt"))){
                msg = ResManager.loadKDString("适用维度有修改，是否需要保存？", "ConvertDiffRangePlugin_12", "fi-bcm-formplugin", new Object[0]);
                com1 = new CommandParam("bcm_convertdiffrange","bcm_convertdiffmainpage",operation, msg);
            }else {  /**没有修改 跳转到公式页*/
                com1 = new CommandParam("bcm_convertdiffrange","bcm_convertdiffformula",operation, msg);
            }
            sendMsg(getView(),com1);
        }
    }

    /**
     * Walks the panel's elements and reads each box's cached member list. The result holds
     * dimrange, an array with one inner array per dimension that has members, and dimrangetxt. For
     * example, dimension D with member a at range 10 and b at range 50 gives "D:a;b所有下级含自己;".
     */
    private JSONObject save(Area mapdim,boolean isSave) {
        List<Element> eles = mapdim.getElementListList();
        JSONArray rangear = new JSONArray();
        StringBuilder sb = new StringBuilder();
        for (Element ele : eles) {
            String sec = getPageCache().get(ele.getSign());
            if (sec != null) { //获取缓存成员（编码，名称，id）
                TextEditElement bs = (TextEditElement)ele;
                String number = bs.getNumber();
                // The dimension's name and id are looked up by the box's number within the current
                // model.
                DynamicObject dimdy = QueryServiceHelper.queryOne("bcm_dimension", "id,name,number,shortnumber",
                        new QFilter[] { new QFilter("model", "=", getModelId()),new QFilter("number", "=", number) });
                sb.append(dimdy.getString("name")).append(':');
                List<Map<String, String>> list =  SerializationUtils.fromJsonString(sec, List.class);
                JSONArray mbr=new JSONArray();
                for (Map<String,String> map : list) {
                	JSONObject member = new JSONObject();
                	String name = map.get("name");
                    // The range code is stored as text in the cache and parsed back here; a
                    // non-numeric value throws NumberFormatException.
                    int scope = Integer.parseInt(map.get("scope"));
                    String propertyid = map.get("pid");
                    sb.append(getMemberRangeStr(name, scope)).append(';');

                    member.put("dimension",dimdy.getLong("id"));
                    member.put("memberid",Long.valueOf(map.get("id")));
                    member.put("membbound",scope);
                    // propertyid is written only when pid is neither empty nor "0"; loadFrom
                    // stores pid as "" for 0.
                    if(!StringUtil.isEmptyString(propertyid) && !"0".equals(propertyid)) {
                    	member.put("propertyid", map.get("id")); //维度集id
                    }
                    member.put("name",name);
                    member.put("number",map.get("number"));
                    mbr.add(member);
                }
                rangear.add(mbr);
            }else{ //如果为保存操作，则文本输入框没有成员时会弹框警告 ，只适用于保存操作
                // Only a real save rejects a box without cached members; change checks just skip
                // it.
                if(isSave && TextEditElement.class.isAssignableFrom(ele.getClass()) ){
                	throw new KDBizException(String.format(ResManager.loadKDString("请选择适用维度%s的成员。", "ConvertDiffRangePlugin_1", "fi-bcm-formplugin",
                            new Object[0]),ele.getName()));
                } else{
                    continue;
                }
            }
        }
        JSONObject j = new JSONObject();
        j.put("dimrange",rangear);
        j.put("dimrangetxt",sb.toString());
        return j;
    }

    /**
     * Turns a range code into display text: 10 and any unknown code give the bare name, and the
     * others append a localized description, e.g. 40 with "A" gives "A所有下级不含自己" (all descendants
     * excluding itself).
     */
    public static String getMemberRangeStr(String memberName,int memberBound){
    	switch (memberBound) {
	        case 10: return memberName;
	        case 20: return String.format(ResManager.loadKDString("%s直接下级不含自己", "ConvertDiffRangePlugin_2", "fi-bcm-formplugin",new Object[0]), memberName);
	        case 30: return String.format(ResManager.loadKDString("%s直接下级含自己", "ConvertDiffRangePlugin_3", "fi-bcm-formplugin",new Object[0]), memberName);
	        case 40: return String.format(ResManager.loadKDString("%s所有下级不含自己", "ConvertDiffRangePlugin_4", "fi-bcm-formplugin",new Object[0]), memberName);
	        case 50: return String.format(ResManager.loadKDString("%s所有下级含自己", "ConvertDiffRangePlugin_5", "fi-bcm-formplugin",new Object[0]), memberName);
	        case 60: return String.format(ResManager.loadKDString("%s所有平级不含自己", "ConvertDiffRangePlugin_6", "fi-bcm-formplugin",new Object[0]), memberName);
	        case 70: return String.format(ResManager.loadKDString("%s所有平级含自己", "ConvertDiffRangePlugin_7", "fi-bcm-formplugin",new Object[0]), memberName);
	        case 90: return String.format(ResManager.loadKDString("%s所有_仅明细成员", "ConvertDiffRangePlugin_8", "fi-bcm-formplugin",new Object[0]), memberName);
	        case 110: return String.format(ResManager.loadKDString("%s所有_仅非明细成员", "ConvertDiffRangePlugin_9", "fi-bcm-formplugin",new Object[0]), memberName);
	        default: return memberName;
    	}
    }

    private void showMulTiF7(String key, String number, long rootid) {
        // The dimension is looked up by number within the current model; its dseq and name feed
        // the picker's parameters and caption.
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), number);
        FormShowParameter para = null;
        para = new FormShowParameter();

        // The intercompany dimension opens its own picker form; every other dimension uses the
        // base member picker.
        if(number.equals(DimTypesEnum.INTERCOMPANY.getNumber())){ //内部单位特殊处理
            para.setFormId("bcm_mulmemberf7_tem_ic");
        }else{
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);

        // Also places the model id in the page cache under KEY_MODEL_ID before the picker opens.
        getPageCache().put("KEY_MODEL_ID",String.valueOf(getModelId()));
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("sign", key);
        para.setCustomParams(params);
        /**指定根节点时传入*/
        if (rootid != 0L) {
            para.setCustomParam("rootid", rootid);
        }

        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "ConvertDiffRangePlugin_11", "fi-bcm-formplugin",
                new Object[0]), dim.getString("name")));
        // Using the text box key as the callback id lets closedCallBack write the result back to
        // the right box.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }

    /**构建页面*/
    protected  void buildPage(){
        // 成员选择框字段值
        Page page = new Page();
        // The page has a single area, signed mapdim, that holds the dimension text boxes.
        Area area3 = new Area("showpanel"); //适用维度成员框面板
        area3.setUserDefindSign(MAPDIM);
        page.addArea(area3);
        page.updatePage(this.getView());
        // The page must be stored before loadData, because loadFrom and addDims fetch it again
        // through getPage.
        setPage(getView(), page);
        loadData();
    }

    @SuppressWarnings("unchecked")
    private void loadData() { //判断是否是编辑状态
        // Custom parameters select the source: fromchkupid takes priority and loads a
        // bcm_chkformulasetting record; otherwise type "edit" with pkid loads a
        // bcm_convertdiffentity record; with neither, the panel stays empty.
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        String type = (String) map.get("type"); //edit
        String pkid = (String) map.get("pkid");
        Object fromchkupid = map.get("fromchkupid");

        if((!StringUtil.isEmptyString(type) && "edit".equals(type)) || fromchkupid != null){
        	if(fromchkupid != null) { //适用维度
        		DynamicObject data =  BusinessDataServiceHelper.loadSingle(fromchkupid, "bcm_chkformulasetting");
        		loadFrom(data, false);
        	}else {
                DynamicObject data =  BusinessDataServiceHelper.loadSingle(pkid, "bcm_convertdiffentity");
                loadFrom(data, true);
			}
        }
        // The baseline is the summary of whatever was loaded, or "" when nothing was, so later
        // change checks compare against it.
        Page page = getPage(this.getView());
        Area mapdim = PageManageUtil.findAreaByUserDefindSign(page,MAPDIM);
        JSONObject save = save(mapdim,false);
        getPageCache().put("olddimrangetxt", save.getString("dimrangetxt"));
    }

	/** 回填维度集成员 isFromCondiff 是否从抵消差异复制*/
	private void loadFrom(DynamicObject data, boolean isFromCondiff) {
	    // Reads the memberrange rows of a formula setting when isFromCondiff is false, and the
	    // entryentity rows of a conversion-difference record when it is true.
	    DynamicObjectCollection dc;
        if (!isFromCondiff)
            dc = data.getDynamicObjectCollection("memberrange"); //取出模型-公式设置分录- 维度集，多行，每行里面是成员集多行
        else
            dc = data.getDynamicObjectCollection("entryentity");

        // rd groups member rows by dimension number, entityName holds each dimension's member
        // entity, and memids holds the ids to look up as ordinary members.
        HashMap<String,ArrayList<HashMap<String,Object>>> rd = new HashMap<String,ArrayList<HashMap<String,Object>>>();
        HashMap<String,String> entityName = new HashMap<String,String>(); //维度编号-实体
        HashMap<String,ArrayList<Object>> memids = new HashMap<String,ArrayList<Object>>(); //维度编号-成员id
        ArrayList<JSONObject> jl=new ArrayList<>(); //维度编号-维度名
        ArrayList<String> dimids = new ArrayList<>();

        if(dc != null){
            for (DynamicObject dynamicObject : dc) {
                // From a formula setting, only rows whose limittype is "3" are used.
                if (!isFromCondiff && !"3".equals(dynamicObject.getString("limittype"))) //非抵消差异来源时只取限定类型为3的行
                    continue;
                DynamicObject d = dynamicObject.getDynamicObject("dimension");
                String number = d.getString("number");
                // Year and period rows are skipped, matching the picker filter in itemClick.
                if( number.equals(DimTypesEnum.YEAR.getNumber()) || number.equals(DimTypesEnum.PERIOD.getNumber()))
                    continue;
                String name = d.getString("name");
                // The containsKey check adds each dimension to jl and dimids once, in order of
                // first appearance.
                if(!rd.containsKey(number)){
                    JSONObject jo=new JSONObject();
                    jo.put("name",name);
                    jo.put("number",number);
                    jl.add(jo);
                    dimids.add(d.getString("id"));
                }
                entityName.put(number,d.getString("membermodel")); //取实体成员名
                ArrayList<HashMap<String,Object>> asd = rd.get(number);
                if(asd == null)
                    asd = new ArrayList<HashMap<String,Object>>();
                ArrayList<Object> m = memids.get(number);
                if(m == null)
                    m = new ArrayList<Object>();
                HashMap<String,Object> mapp = new HashMap<String,Object>();
                mapp.put("id", dynamicObject.get("memberid"));
                mapp.put("membbound",dynamicObject.get("membbound"));
                long pd = dynamicObject.getLong("propertyid_id");
                mapp.put("propertyid", pd);
                // Only rows with propertyid 0 go into the ordinary-member lookup; the rest are
                // resolved later as defined property values.
                if(pd == 0)
                	m.add(dynamicObject.get("memberid"));

                memids.put(number,m);
                asd.add(mapp);
                rd.put(number,asd);
            }
        }
        // Sets the selected dimensions and then calls addDims directly to build their boxes.
        getModel().setValue("dimension",LongUtil.toLongList(dimids).toArray());
        addDims(jl);
        //取出实体的名称和编号
        for (Map.Entry<String, ArrayList<HashMap<String,Object>>> entry : rd.entrySet()) { //key:维度编号  value:成员和成员级次
            String num = entry.getKey();
            List<Map<String,String>> list = new ArrayList<Map<String,String>>();
            ArrayList<HashMap<String,Object>> al = entry.getValue();
            // One query per dimension resolves the names and numbers of its ordinary members.
            HashMap<Long,JSONObject> mennumname = getMbNameNumber(memids.get(num), entityName.get(num)); //根据实体获取成员名称编号
            StringBuilder sb = new StringBuilder();
            for (HashMap<String, Object> mmmm : al) {
                Map<String,String> tmap = new HashMap<String,String>();
                Long id = (Long)mmmm.get("id");
                Integer range = (Integer)mmmm.get("membbound");
                long propertyid = (long)mmmm.get("propertyid");

                JSONObject nj = mennumname.get(id);
                // An id not found among ordinary members is tried as a defined property value;
                // rows that neither lookup resolves are skipped.
                if(nj == null){
                    nj = getZdyNameNumber(id);
                }
                if(nj == null)
                    continue;
                tmap.put("id", id.toString());
                tmap.put("scope", range.toString());
                tmap.put("number", nj.getString("number"));
                tmap.put("name", nj.getString("name"));
                // A property id of 0 is stored as an empty pid.
                tmap.put("pid", propertyid == 0 ?"":String.valueOf(propertyid));

                if (RangeEnum.getRangeByVal((Integer)mmmm.get("membbound")) == RangeEnum.VALUE_10) {
                    sb.append(nj.getString("name")).append(',');
                } else {
                    sb.append(nj.getString("name")).append(ResManager.loadKDString("的", "ConvertDiffRangePlugin_0", "fi-bcm-formplugin",
                            new Object[0])).append(RangeEnum.getRangeByVal(range).getName()).append(',');
                }
                list.add(tmap);
            }
            // Only dimensions with at least one resolved member get display text and a cached
            // list; the others keep the blank value addDims gave them.
            if (sb.length() > 0) {
                getModel().setValue(buildF7Sign(MAPDIM, num),sb.substring(0,sb.length()-1));// 显示字符串
                getPageCache().put(buildF7Sign(MAPDIM, num), SerializationUtils.toJsonString(list));
            }
        }
    }

    /**
     * Looks up the property value by id and then its property. The name comes back as
     * "PropertyName:ValueName" and the number in the same form; the result is null when either
     * record is missing.
     */
    private JSONObject getZdyNameNumber(Long id) {
    	/** 查询自定义属性*/
        DynamicObject d = QueryServiceHelper.queryOne("bcm_definedpropertyvalue","number,name,propertyid",new QFilter("id", "=", id).toArray());
        if (d != null) {
            DynamicObject m = QueryServiceHelper.queryOne("bcm_definedproperty","number,name",new QFilter("id", "=",d.getLong("propertyid")).toArray());

            if (m != null) {
            	JSONObject obj = new JSONObject();
            	obj.put("name", m.getString("name")+":"+d.getString("name"));
            	obj.put("number", m.getString("number")+":"+d.getString("number"));
                return obj;
            }
        }
		return null;
	}

	/** 根据成员id 获取成员名称和编号*/
	private HashMap<Long,JSONObject> getMbNameNumber(ArrayList<Object> arrayList,String entryname) {
        HashMap<Long,JSONObject> menname = new HashMap<Long,JSONObject>();
        // Returns an empty map without querying only when both the id list and the entity name are
        // empty.
        if(arrayList.isEmpty() && StringUtil.isEmptyString(entryname))
        	return menname;
        DynamicObjectCollection men =
                QueryServiceHelper.query(entryname, "id,name,number", new QFilter("id", "in", arrayList).toArray());
        if(men != null){
            for (DynamicObject dynamicObject : men) {
            	JSONObject j =new JSONObject();
                j.put("name", dynamicObject.getString("name"));
                j.put("number", dynamicObject.getString("number"));
                menname.put(dynamicObject.getLong("id"), j);
            }
        }
        return menname;
    }

    private void addDimToPanel(String name, String number) {
        Page page = getPage(getView());
        Area area = PageManageUtil.findAreaByUserDefindSign(page, MAPDIM);
        // The box is labelled with the dimension name, keyed by buildF7Sign, and given the member
        // entity that DimEntityNumEnum returns for the number.
        TextEditElement ele = new TextEditElement(name, buildF7Sign(MAPDIM,number), DimEntityNumEnum.getEntieyNumByNumber(number));
        ele.setNumber(number);
        area.addElement(ele);
        // The area is removed and added again before the page is stored and pushed to the view;
        // each call pushes the page once.
        page.getAreaList().remove(area);
        page.addArea(area);
        setPage(getView(), page);
        page.updatePage(this.getView());
    }

    //拼接维度文本框标识
    private String buildF7Sign(String type, String number) {
        // Locale.ENGLISH keeps lowercasing independent of the default locale, so keys built here
        // always match those in the model and page cache.
        return (type + number).toLowerCase(Locale.ENGLISH);
    }
}
