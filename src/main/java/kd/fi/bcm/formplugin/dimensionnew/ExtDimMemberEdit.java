/*
 * Runs the edit form for members of a tree stored in bcm_structofextend, where level-2 nodes carry
 * a grouptype and level-3 field members carry a data type and a mapped storage column. itemClick
 * routes each toolbar key. A new member is validated, given a free column of its data kind among
 * its siblings, mirrored as a flat record in bcm_membofextend and saved in one transaction. An
 * edit is applied to the stored member and, for level 3, to every member copied from it. The page
 * cache carries the model and dimension ids, the id of a just-created record, the selected custom
 * property rows (rowidList) and the serialized map from enum combo key to enum item id, which
 * propagate between events. A correction action moves a member whose column prefix does not fit
 * its data kind to a fitting column and, when leaving a text column, migrates the stored values.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DefinedPropertyUtil;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 
 * kd.fi.bcm.formplugin.dimensionnew.ExtDimMemberEdit
 * 扩展维度成员编辑
 *
 */
public class ExtDimMemberEdit extends DimensionMemberBaseEdit implements BeforeF7SelectListener {

    /**
     * Used only to record the exception when a save or correction fails, before that exception is
     * rethrown.
     */
    private static Log LOG = LogFactory.getLog(ExtDimMemberEdit.class);

    // 预映射字段前缀
    private static final String textPrefix = "textext";

    /**
     * The prefixes are joined with a 1-based index to form mapped column names. For example,
     * numPrefix with index 3 gives "numext3". dataTypeCorrectOfMappingError tests the same
     * prefixes with literal strings, so both places must change together.
     */
    private static final String numPrefix = "numext";

    private static final String datePrefix = "dateext";

    private static final String DATATYPE = "datatype";

    /**
     * Page-cache key for the byte-serialized map from combo keys "1", "2", … to enum item ids,
     * written by propertyChanged and initEnumValueCtrl.
     */
    private static final String INDEXTOIDS = "indexToIds";

    private static final String MEMBERKEY = "memberid";

    protected static final String ISEXTDIM = "isExtDim";

    /**
     * Set only by getValueItemIdMap from the page cache. It stays null until that method has run,
     * so each reader reloads it first.
     */
    private Map<String, Long> indexToIds;

   //存储标识
    private static final String EXTFIELD_NUM = "ExtField_Num";
    /**
     * These three keys tell extDimDataCheck which set of data type codes to count and which prefix
     * to use when it names the column.
     */
    private static final String EXTFIELD_TEXT = "ExtField_Text";
    private static final String EXTFIELD_DATE = "ExtField_Date";
    private static Pattern pattern;

    static {
        // matches() needs the whole number to fit: the first character must be a letter or digit
        // and the rest only letters, digits and underscores. "A_1" passes, while "_A" and "A-1"
        // fail.
        pattern = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9_]*");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar keys are handled here. Keys not listed fall through to the base class.
        String key = evt.getItemKey();
        FormShowParameter formShowParameter =	getView().getFormShowParameter();
        Long modelId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        if("bar_save".equals(key)){
            // On a new form, the first save inserts the record and caches its id as newID. Later
            // saves on the same page put that id into the "id" custom param and take the edit
            // path, so a second click does not insert a duplicate.
            if("ADDNEW".equals(getView().getFormShowParameter().getStatus().toString())){
                //如果是新增，先保存再关闭
                if(StringUtils.isEmpty(getPageCache().get("newID"))){
                    DynamicObject dynamicObject = saveNewMemberData();
                    if (dynamicObject != null) {
                        getPageCache().put("newID",dynamicObject.get("id").toString());
                        adjustViewControlStatus(dynamicObject);
                        // Member caches are cleared only when the insert returned a record. A
                        // failed validation returns null and skips this.
                        MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(modelId), "bcm_structofextend");
                    }
                }else{
                    getView().getFormShowParameter().setCustomParam("id",getPageCache().get("newID"));
                    saveEditMemberData();
                }
            }else if("EDIT".equals(formShowParameter.getStatus().toString())){
                //如果是编辑 则保存后关闭
                saveEditMemberData();
            }
        }else if("baritemaddlevel".equals(key)){
            Long userId = LongUtil.toLong(RequestContext.get().getCurrUserId());
            String bizAppId = this.getBizAppId();
            // Permission on the member tree function is checked before the dirty check or any
            // navigation.
            BcmFunPermissionHelper.checkPerm(key, "bcm_dimensionmembertree",
                    modelId, userId, bizAppId);
            
        	// The confirm box appears only when the model holds changed fields. The user's answer
        	// comes back under the callback id "chengepage".
        	if(getModel().getDataChanged()&&!getModel().getDataEntity().getLastDirty().isEmpty()) {
    			getView().showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u6539\u53d8\uff0c\u662f\u5426\u8df3\u8f6c\u81f3\u65b0\u9875\u9762\uff1f", "DimensionMemberBaseEdit_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
    					  new ConfirmCallBackListener("chengepage", this));
        	}else {
        		openNewPage(key);
			}
        } else if("bar_close".equals(key)){
            //判断修改了已选属性值
            List<String> oldIds = new ArrayList<String>(16);
            // Closing compares the custom property values stored on the member with the rows
            // currently selected in rowidList.
            DynamicObjectCollection docs = queryProperty((String)getView().getFormShowParameter().getCustomParam("id"));
            if (docs.size() > 0) {
                // Reads the first getDefinedProperty().size() columns of the first row by
                // position. Empty values and "0" count as unset and are skipped.
                for (int i = 0; i < getDefinedProperty().size(); i++) {
                    String property = docs.get(0).getString(i);
                    if(StringUtils.isNotEmpty(property) && !"0".equals(property)){
                        oldIds.add(property);
                    }
                }
            }
            String rowidList = getPageCache().get("rowidList");
            if(StringUtils.isNotEmpty(rowidList)){
                // Each rowidList entry has "rowid" shaped as "value,propertyField" and a display
                // "text". Only the part before the comma is compared with the stored values.
                List<Map<String, String>> newIds = (List<Map<String, String>>) SerializationUtils.fromJsonString(rowidList, List.class);
                //属性值取消关联属性，同时没有点击保存按钮
                if(oldIds.size()!=newIds.size()){
                    getView().showConfirm(ResManager.loadKDString("\u5df2\u9009\u81ea\u5b9a\u4e49\u5c5e\u6027\u503c\u4fee\u6539\u540e\u672a\u4fdd\u5b58\uff0c\u662f\u5426\u7ee7\u7eed\u9000\u51fa\uff1f", "DimensionMemberBaseEdit_5", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("save_comfirm", this));
                    return ;
                }else{
                    for (Map<String, String> map : newIds) {
                        if(!oldIds.contains(map.get("rowid").split(",")[0])){
                            getView().showConfirm(ResManager.loadKDString("\u5df2\u9009\u81ea\u5b9a\u4e49\u5c5e\u6027\u503c\u4fee\u6539\u540e\u672a\u4fdd\u5b58\uff0c\u662f\u5426\u7ee7\u7eed\u9000\u51fa\uff1f", "DimensionMemberBaseEdit_5", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                                    new ConfirmCallBackListener("save_comfirm",this));
                            return ;
                        }
                    }
                }
            }
            // Reached when no rowidList is cached or every selected value matches a stored one.
            getView().close();
        } else if("datatypecorrect".equals(key)) {
            dataTypeCorrectOfMappingError();
        } else {
            super.itemClick(evt);
        }
    }

    /**
     * Called after the first save of a new member. It locks the fields that must not change once
     * the record exists. Level 2 locks parent, storage type, data type and grouptype. Level 3
     * locks number, storage, parent and grouptype, and for data type "6" also the enum value.
     */
    private void adjustViewControlStatus(DynamicObject dynamicObject) {
        int level = dynamicObject.getInt("level");
        String datatype = dynamicObject.getString("datatype");
        if(level == 2){
            getView().setEnable(false,"parentname","storagetype","datatype","grouptype");
        }

        if(level == 3){
            getView().setEnable(false,"number","storagetype","parentname","grouptype");
            if("6".equals(datatype)){
                getView().setEnable(false,"value");
            }
        }

    }

        /**
        * 名称 : 扩展维度成员复制到通用维度表<br>
        * 描述 : 扩展维度成员复制到通用维度表<br>
        * @return 保存结果
        */
		private DynamicObject[] saveInExtDimMemb() {
		
    		// Builds a flat record in bcm_membofextend from the same name, number and simple name.
    		// saveNewMemberData calls this inside its transaction and stores the returned record's
    		// id in the tree record's "member" field. The dimension id comes from a string custom
    		// param, so a missing param fails in parseLong.
    		DynamicObject extDimMemb = BusinessDataServiceHelper.newDynamicObject("bcm_membofextend");
    		extDimMemb.set("name", getModel().getValue("name"));
    		extDimMemb.set("number", getModel().getValue("number"));
    		extDimMemb.set("simplename", getModel().getValue("simplename"));
    		
    		extDimMemb.set("dimension", Long.parseLong((String)getView().getFormShowParameter().getCustomParam("dimensionID")));
    		extDimMemb.set("model", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            // 默认
            long currUserId = RequestContext.get().getCurrUserId();
            Date date = new Date();
            extDimMemb.set("creator", currUserId);
            extDimMemb.set("createtime", date);
            extDimMemb.set("modifier", currUserId);
            extDimMemb.set("modifytime", date);
            extDimMemb.set("status", "C");
            extDimMemb.set("enable", "1");
        return SaveServiceHelper.save(new DynamicObject[] {extDimMemb});
	}

	@Override
    protected String getTreeModelType() {

		// Names the tree entity that the base class works on for this form.
		return "bcm_structofextend";
	}

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the model from the custom params passed by the opening page. ADDNEW sets defaults
        // per level, while EDIT copies the stored values and sets visibility per level. The
        // "level" param must be present, because level.equals is called on it directly.
        FormShowParameter formShowParameter =	getView().getFormShowParameter();
        String level = (String)formShowParameter.getCustomParam("level");
        String parName = getParentName(formShowParameter);
        // These cache entries are read later by afterBindData, extDimDataCheck, searchProperty and
        // dataTypeCorrectOfMappingError.
        getPageCache().put(dimensionKey, (String)formShowParameter.getCustomParam("dimensionID"));
        getPageCache().put(MEMBERKEY, (String)formShowParameter.getCustomParam("id"));
        getPageCache().put("KEY_MODEL_ID", (String)formShowParameter.getCustomParam("KEY_MODEL_ID"));
        getModel().setValue("dimension", formShowParameter.getCustomParam("dimensionID"));
        getModel().setValue("model", formShowParameter.getCustomParam("KEY_MODEL_ID"));
        getModel().setValue("id", formShowParameter.getCustomParam("id"));
        getModel().setValue("member", formShowParameter.getCustomParam("member"));
        if("ADDNEW".equals(getView().getFormShowParameter().getStatus().toString())){
            // A new level-2 node always gets storage type LABEL and data type TXT with those
            // fields locked. grouptype is copied only when the opener passed one.
            if(level.equals("2")){
                getView().setVisible(false, "exchange", "entryrate", "value");
                getView().setEnable(false, "datatype", "storagetype", "parentname", "baritemaddlevel", "isaccountoffset");
                getModel().setValue("parentname", parName);
                getModel().setValue("storagetype",StorageTypeEnum.LABEL.getOIndex());//存储类型
                getModel().setValue("datatype", DataTypeEnum.TXT.getOIndex());
                Object grouptype = formShowParameter.getCustomParam("grouptype");
                if (!Objects.isNull(grouptype)) {
                    getModel().setValue("grouptype", grouptype);
                }
            }
            // A new level-3 member gets storage type STORAGE and inherits the grouptype passed by
            // the opener.
            if(level.equals("3")){
                getView().setVisible(false, "isparticipmerge", "isaccountoffset", "grouptype", "value");
                getView().setEnable(false,"storagetype","parentname","baritemaddlevel");
                getModel().setValue("parentname", parName);
                getModel().setValue("storagetype",StorageTypeEnum.STORAGE.getOIndex());
                getModel().setValue("grouptype", formShowParameter.getCustomParam("grouptype"));
            }
            // Builds the custom property tree from the dimension cached above, so the cache writes
            // must come first.
            searchProperty();
            refreshMembers();
        }

        if("EDIT".equals(getView().getFormShowParameter().getStatus().toString())){
            getModel().setValue("name", formShowParameter.getCustomParam("name"));
            getModel().setValue("number", formShowParameter.getCustomParam("number"));
            getModel().setValue("simplename", formShowParameter.getCustomParam("simplename"));
            getModel().setValue("description", formShowParameter.getCustomParam("description"));
            getModel().setValue("datatype", formShowParameter.getCustomParam("datatype"));
            getModel().setValue("storagetype", formShowParameter.getCustomParam("storagetype"));
            getModel().setValue("parentname", parName);

            if(level.equals("2")){
                // Level 2 edits show the merge flags and hide the field-member controls.
                // isaccountoffset is locked when the member does not take part in merge, which
                // matches the rule enforced in propertyChanged.
                Boolean isparticipmerge = (Boolean)formShowParameter.getCustomParam("isparticipmerge");
                getModel().setValue("grouptype", formShowParameter.getCustomParam("grouptype"));
                getModel().setValue("isparticipmerge",formShowParameter.getCustomParam("isparticipmerge"));
                getModel().setValue("isaccountoffset", formShowParameter.getCustomParam("isaccountoffset"));
                getView().setVisible(true, "isparticipmerge", "isaccountoffset", "grouptype");
                getView().setVisible(false, "exchange", "entryrate", "fieldmapped", "value");
                getView().setEnable(false, "parentname", "storagetype", "datatype", "grouptype");
                if (!isparticipmerge) {
                    getView().setEnable(false, "isaccountoffset");
                }
            }
            if(level.equals("3")){
                getModel().setValue("entryrate", formShowParameter.getCustomParam("entryrate"));
                getModel().setValue("fieldmapped", formShowParameter.getCustomParam("fieldmapped"));
                getModel().setValue("enumitem", formShowParameter.getCustomParam("enumitem"));
                getModel().setValue("grouptype", formShowParameter.getCustomParam("grouptype"));
                getView().setVisible(true, "exchange", "entryrate","fieldmapped");
                // For data type "6", the enum combo is filled first. setValueItem can then turn
                // the stored enum item id (the "value" param, unboxed to long) into the matching
                // combo key.
                if("6".equals(formShowParameter.getCustomParam("datatype"))) {
                    initEnumValueCtrl();
                    setValueItem((Long)getView().getFormShowParameter().getCustomParam("value"));//设置成员枚举值
                    getView().setVisible(false, "isparticipmerge", "isaccountoffset", "grouptype");
                    getView().setEnable(false, "storagetype", "parentname", "grouptype");
                }else {
                    getView().setVisible(false, "isparticipmerge", "isaccountoffset", "grouptype", "value");
                    getView().setEnable(false,"storagetype","parentname","grouptype", "value");
                }
                String number = (String)formShowParameter.getCustomParam("number");
                // Members numbered INTR_000 and INTR_001 keep their data type and enum value
                // locked.
                if ("INTR_000".equals(number) || "INTR_001".equals(number)) {
                    getView().setEnable(false, "datatype", "value");
                }
                String datatype = (String)formShowParameter.getCustomParam("datatype");
                String exchange = (String)formShowParameter.getCustomParam("exchange");
                // Text, date and proportion members are forced to exchange "0" with the control
                // disabled. Every other type shows the stored exchange and can change it.
                if(DataTypeEnum.TXT.getOIndex().equals(datatype) || DataTypeEnum.DATETP.getOIndex().equals(datatype) ||
                        DataTypeEnum.PROPORTION.getOIndex().equals(datatype)) {
                    getView().setEnable(false, "exchange");
                    getModel().setValue("exchange", "0");
                }else {
                    getView().setEnable(true, "exchange");
                    getModel().setValue("exchange", exchange);
                }
            }

            initDproperty();

            //共享成员 不能编辑自定义属性
            if(StorageTypeEnum.SHARE.getOIndex().equals(formShowParameter.getCustomParam("storagetype"))){
                getView().setEnable(false, "fs_baseinfo");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // The model id comes from the page cache written in afterCreateNewData. The
        // datatypecorrect button stays visible only when the model parameter isOpenExtDtCorrect is
        // on.
        Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
        if(!ConfigServiceHelper.getBoolParam(modelId,"isOpenExtDtCorrect")) {
            getView().setVisible(false, "datatypecorrect");
        }
        initExchangeCombs();

    }

    /**
    * @Description: 初始化币种下拉, 根据币种数量和币种类型
    * @Return: void
    */
    private void initExchangeCombs() {
        // Items are added in a fixed order: terminal, average, then one item per rate returned by
        // getRateOfExtend (label is its name, key is its number), then none and one. With no
        // rates, only the four fixed items appear.
        ComboEdit exchangeCombs = (ComboEdit) this.getControl("exchange");
        List<ComboItem> items = new ArrayList<>(10);
        items.add(new ComboItem(new LocaleString(ExchangeEnum.TERMINAL.getName()), ExchangeEnum.TERMINAL.index));
        items.add(new ComboItem(new LocaleString(ExchangeEnum.AVERAGE.getName()), ExchangeEnum.AVERAGE.index));
        DynamicObjectCollection rateOfExtend = getRateOfExtend();
        if(CollectionUtils.isNotEmpty(rateOfExtend)) {
            for (DynamicObject account : rateOfExtend) {
                items.add(new ComboItem(new LocaleString(account.getString("name")), account.getString("number")));
            }
        }
        items.add(new ComboItem(new LocaleString(ExchangeEnum.NONE.getName()), ExchangeEnum.NONE.index));
        items.add(new ComboItem(new LocaleString(ExchangeEnum.ONE.getName()), ExchangeEnum.ONE.index));
        exchangeCombs.setComboItems(items);
    }

    /**
     * Looks up the parent node's name by the "parent" custom param. Returns an empty string when
     * no parent was passed.
     */
    private String getParentName(FormShowParameter formShowParameter){
		Object parent = formShowParameter.getCustomParam("parent");
		if(parent != null){
			QFilter qFilter = new QFilter("id", "=", parent);
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_structofextend", "name,number", new QFilter[]{qFilter});
			return dynamicObject.getString("name");
		}
		return "";
	}

    /**
    * 名称 : 维度成员引用数据检查<br>
    * 描述 : 维度成员引用数据检查<br>
    * @return 未达到上限时为 true
    */
    private boolean extDimDataCheck(final List<String> dataFieldArray, final DynamicObject extDimMemb, final String type, final int maxNum) {

        // Counts the level-3 siblings of the same storage kind under the same parent, model and
        // dimension, plus enum siblings whose linked enum item has a type of that kind. It returns
        // false when the count reaches maxNum. Otherwise it writes into fieldmapped the first
        // candidate column that none of those siblings uses. The member is changed in place, so
        // callers read fieldmapped from it afterwards.
        String fieldmapped = "fieldmapped";
        QFilter qf = new QFilter("level", QCP.equals, 3);

        qf.and(new QFilter("model", QCP.equals, Long.valueOf(getPageCache().get("KEY_MODEL_ID"))));
        qf.and(new QFilter("dimension", QCP.equals, Long.valueOf(getPageCache().get(dimensionKey))));

        // 同级维度下不能字段预映射重复
        Long parentId = 0L;
        // An unsaved new object (id 0) holds the raw parent id under "parent". A loaded record
        // holds a reference, so its id is read through "parent.id". That is why an ADDNEW form
        // that already saved once uses the second path.
        if ("ADDNEW".equals(getView().getFormShowParameter().getStatus().toString())) {
            // 新增
            if (0L == extDimMemb.getLong("id")) {
                parentId = extDimMemb.getLong("parent");
            }
            else {
                parentId = extDimMemb.getLong("parent.id");
            }
        }
        else {
            parentId = extDimMemb.getLong("parent.id");
        }
        qf.and(new QFilter("parent", QCP.equals, parentId));

        List<String> dataTypeEnums = new ArrayList<>(16);
        // An unknown type leaves the code list empty, so the "in" filter below matches nothing.
        switch (type) {
            case EXTFIELD_TEXT:
                dataTypeEnums.add(DataTypeEnum.TXT.getOIndex());
                break;
            case EXTFIELD_NUM:
                dataTypeEnums.addAll(Arrays.asList(DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(),
                        DataTypeEnum.PROPORTION.getOIndex(), DataTypeEnum.DEFAULT.getOIndex()));
                break;
            case EXTFIELD_DATE:
                dataTypeEnums.add(DataTypeEnum.DATETP.getOIndex());
                break;
            default:
                break;
        }
        qf.and(new QFilter(DATATYPE, QCP.in, dataTypeEnums));
        DynamicObjectCollection results = QueryServiceHelper.query("bcm_structofextend", fieldmapped, qf.toArray());

        // 找到所有的枚举类型
        DynamicObjectCollection dynamicObjects = calcEnumDatatypeAmount(parentId, dataTypeEnums);
        List<String> fieldmapped2 = results.stream().map(x -> (String) x.get(fieldmapped)).collect(Collectors.toList());
        int sum = results.size();

        // 计算枚举总数量
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            sum += dynamicObjects.size();
            fieldmapped2.addAll(dynamicObjects.stream().map(x -> (String) x.get(fieldmapped)).collect(Collectors.toList()));
        }

        // 达到上限,不允许再添加
        if (sum >= maxNum) {
            return false;
        }

        // 设置字段预映射
        if (EXTFIELD_TEXT.equals(type)) {
            // The written name is rebuilt as prefix + i rather than taken from the list. It names
            // the free slot only when entry i-1 equals prefix + i. Example: used {textext1,
            // textext2} with list [textext1, textext2, textext3] stops at i = 3 and writes
            // textext3.
            for (int i = 1; i <= dataFieldArray.size(); i++) {
                if (!fieldmapped2.contains(dataFieldArray.get(i - 1))) {
                    extDimMemb.set("fieldmapped", textPrefix + i);

                    return true;
                }
            }

            // When every listed column is taken but the count is still below maxNum, the result is
            // true and fieldmapped keeps its earlier value.
            return true;
        }
        else if (EXTFIELD_NUM.equals(type)) {
            for (int i = 1; i <= dataFieldArray.size(); i++) {
                if (!fieldmapped2.contains(dataFieldArray.get(i - 1))) {
                    extDimMemb.set("fieldmapped", numPrefix + i);

                    return true;
                }
            }

            return true;
        }
        else {
            // The date branch breaks out of the loop and reaches the final return true, which has
            // the same effect as the early returns in the other branches.
            for (int i = 1; i <= dataFieldArray.size(); i++) {
                if (!fieldmapped2.contains(dataFieldArray.get(i - 1))) {
                    extDimMemb.set("fieldmapped", datePrefix + i);

                    break;
                }
            }
        }

        return true;
    }

    /**
    * 名称 : 计算枚举总数量<br>
    * 描述 : 计算枚举总数量<br>
    * @return 同级枚举类型字段成员
    */
    private DynamicObjectCollection calcEnumDatatypeAmount(Long parentId, List<String> dataTypeEnums) {
        // Finds siblings whose own data type is "6" and whose linked enum item's data type is in
        // the given list. Their mapped columns count against the same limit as plain members of
        // that kind.
        QFilter qf = new QFilter("parent", QCP.equals, parentId);
        qf.and(new QFilter(DATATYPE, QCP.equals, "6"));
        qf.and(new QFilter("enumitem.datatype", QCP.in, dataTypeEnums));
        return QueryServiceHelper.query("bcm_structofextend", "fieldmapped", qf.toArray());
    }

    /**
     * Returns a localized message for the first failed check, or null when all pass. The number
     * checks (present, matching formatYes, unused in both bcm_structofextend and bcm_dimension for
     * this model) run only when isCheckNum is true, which only the new-member save passes. The
     * name is always required in the current locale.
     */
    private String checkMember(final String modelId, boolean isCheckNum) {

    	if (isCheckNum) {
    		String number = (String) this.getModel().getValue("number");//编码
            if (null == number || "".equals(number)) {
                return ResManager.loadKDString("\u8bf7\u8f93\u5165\u7f16\u7801\u3002", "ExtDimEditPlugin_18", "fi-bcm-formplugin", new Object[0]);
            }else if(!formatYes(number)){
                return ResManager.loadKDString("\u7f16\u7801\u4e0d\u53ef\u5305\u542b\u534a\u89d2\u6570\u5b57\u3001\u534a\u89d2\u5b57\u6bcd\u548c\u4e0b\u5212\u7ebf\u4ee5\u5916\u7684\u5b57\u7b26\uff0c\u4e0d\u53ef\u4ee5\u4e0b\u5212\u7ebf\u5f00\u5934\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u8bd5\u3002", "ExtDimEditPlugin_33", "fi-bcm-formplugin", new Object[0]);
            }
        	
        	// The same filter array is used for both entities, so a number that already exists as
        	// a dimension number is also rejected.
        	QFilter qf = new QFilter("model", "=", Long.valueOf(modelId));
        	qf.and(new QFilter("number", "=", number));// 查出本模型下的编码
        	if (QueryServiceHelper.exists("bcm_structofextend", qf.toArray()) || QueryServiceHelper.exists("bcm_dimension", qf.toArray())) {
        		 return ResManager.loadKDString("\u7f16\u7801\u91cd\u590d", "ExtDimEditPlugin_19", "fi-bcm-formplugin", new Object[0]);
        	}
        	
		}
        
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");// 名称
        if (StringUtils.isEmpty(name.getLocaleValue())) {
        	return ResManager.loadKDString("\u8bf7\u8f93\u5165\u540d\u79f0", "ExtDimEditPlugin_20", "fi-bcm-formplugin", new Object[0]);
        }
        
        return null;
    }

    /**
     * 属性改变事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        
        // The data type is read before branching, because the "6" branch needs the new value
        // whatever property fired.
        String property = e.getProperty().getName();
        String value = (String) getModel().getValue(DATATYPE);
        if(DATATYPE.equals(property)){
            // Switching to "6" loads the model's enum items in dseq order. The query is also
            // restricted to this dimension unless the model parameter isOpenNewEnum is on.
            if("6".equals(value)){
            	
            	QFilter filter = new QFilter("model", QCP.equals, getModelId());
            	if (!ConfigServiceHelper.getBoolParam(getModelId(), "isOpenNewEnum")) {
            		String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionID");
                	filter.and(new QFilter("dimension", QCP.equals, ConvertUtil.convertStrToLong(dimensionId)));
				}
            	
                DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem_new","id,name",filter.toArray(),"dseq");
                Map<String,Long> indexToIds = new HashMap<>();
                // With no enum items, a tip is shown and the data type is set back to its old
                // value. The resetdatatype flag is written to the cache before each reset call.
                if(dcs == null || dcs.size() <= 0){
                	
                    getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7ef4\u5ea6\u4e0d\u5b58\u5728\u4efb\u4f55\u679a\u4e3e\uff0c\u8bf7\u5148\u7ef4\u62a4\u679a\u4e3e\u3002", "ExtDimEditPlugin_32", "fi-bcm-formplugin", new Object[0]), 3000);
                    
                    //如回滚修改（当前页面不关闭，并且字段再次检验数据时，会导致死循环）
                    ChangeData[] dataArray = e.getChangeSet();
                    for (ChangeData changeData : dataArray) {
                        getPageCache().put("resetdatatype", "true");
                    	getModel().setValue(DATATYPE, changeData.getOldValue());
                    }
                    
                    return;
                }
                // Combo keys are 1-based positions in query order, and indexToIds maps each key to
                // its enum id. Example: items A (id 101) and B (id 205) give keys "1" and "2" and
                // the map {"1": 101, "2": 205}.
                int i = 1;
                ComboEdit comboEdit = (ComboEdit) this.getControl("value");
                List<ComboItem> items = new ArrayList<ComboItem>();
                for(DynamicObject dynamicObject:dcs){
                    String name = dynamicObject.get("name").toString();
                    items.add(new ComboItem(new LocaleString(name),String.valueOf(i)));
                    //循环总是从1开始
                    indexToIds.put(String.valueOf(i),dynamicObject.getLong("id"));
                    i++;
                }
                comboEdit.setComboItems(items);
                // The map is stored in the page cache so that the "value" branch, setValueItem and
                // later events can reload it through getValueItemIdMap.
                getPageCache().put(INDEXTOIDS,ObjectSerialUtil.toByteSerialized(indexToIds));
                getView().setEnable(Boolean.TRUE, "value");
                getView().setVisible(Boolean.TRUE, "value");
                getValueItemIdMap();
                // The field is reloaded from the cache just written, so key "1" gives the first
                // enum id. The member then defaults to the first item, and setting "value" raises
                // its own change, which resolves enumitem again.
                getModel().setValue("enumitem",this.indexToIds.get("1"));
                getModel().setValue("value","1");
            }else{
                // Inside beginInit/endInit, value and enumitem are cleared without raising change
                // events, so the "value" branch is not run with an empty key.
                getModel().beginInit();
                getModel().setValue("value","");
                getModel().setValue("enumitem", "");
                getModel().endInit();
                getView().setEnable(Boolean.FALSE, "value");
            }
        }else if("value".equals(property)){
            // The selected key is turned into an enum id through the cached map and stored in
            // enumitem (set twice with the same id). The enum item's own data type is then read
            // from bcm_enumitem and passed to setExchangeStyle.
            if(getModel().getValue("value") != null) {
                getValueItemIdMap();
                getModel().setValue("enumitem",indexToIds.get(getModel().getValue("value")));
                Long id = indexToIds.get(getModel().getValue("value"));
                getModel().setValue("enumitem",id);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", new QFilter[] {new QFilter("id", "=", id)});
                String datatype = dynamicObject.getString("datatype");
                setExchangeStyle(datatype, false);
            }
        } else if ("isparticipmerge".equals(property)) {
            // Turning off merge participation forces isaccountoffset to false and locks it.
            // Turning it on only unlocks it.
            Boolean isparticipmerge = (Boolean) getModel().getValue("isparticipmerge");
            if (!isparticipmerge) {
                getModel().setValue("isaccountoffset", false);
                getView().setEnable(false, "isaccountoffset");
            } else {
                getView().setEnable(true, "isaccountoffset");
            }
        }
    }

    /**
     * Leaves the field unchanged when nothing is cached under INDEXTOIDS.
     */
    private void getValueItemIdMap() {
        if(getPageCache().get(INDEXTOIDS) != null) {
            indexToIds = (Map) ObjectSerialUtil.deSerializedBytes(getPageCache().get(INDEXTOIDS));
        }
    }

    /**
     * Builds a tree under a node with id "root", with one child per custom property of the cached
     * dimension. It focuses the first child and caches its id under definedpropertyKey. The label
     * shows the texts of the selected rows, each followed by ';', for example "Red;Large;". With
     * no properties, the label shows a hint message instead.
     */
    private void searchProperty() {
        String dimensionID = getPageCache().get(dimensionKey);
        DynamicObjectCollection dcs = getProperty(dimensionID);
        if (dcs != null && dcs.size() > 0) {
            TreeView tree = (TreeView)getView().getControl("treeviewap");
            TreeNode root = new TreeNode();
            root.setId("root");
            for (DynamicObject task : dcs) {
                TreeNode definedpropertyNode = new TreeNode();
                definedpropertyNode.setId(task.getString("id"));
                definedpropertyNode.setText((String)task.get("name"));
                // TODO 属性值只有内码，后期自由扩展属性类型时，其值会显示混乱，暂时不处理
                definedpropertyNode.setData(task);
                root.addChild(definedpropertyNode);
            }
            tree.addNode(root);
            tree.expand("root");
            tree.focusNode(root.getChildren().get(0));
            getPageCache().put(definedpropertyKey, root.getChildren().get(0).getId());//默认选中第一行数据
            Label label = (Label)getControl("labelap");
            label.setText("");
            if(getPageCache().get("rowidList")!= null){
                List<Map<String, String>> rowidList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("rowidList"), List.class);
                if(rowidList !=null) {
                    StringBuilder sb = new StringBuilder();
                    for (Map<String, String> maplist : rowidList) {
                        sb.append(maplist.get("text")).append(';');
                    }
                    label.setText(sb.toString());
                }
            }
        }else{
            Label label = (Label)getControl("labelap");
            label.setText(ResManager.loadKDString("\u5f53\u524d\u7ef4\u5ea6\u4e0d\u5b58\u5728\u4efb\u4f55\u81ea\u5b9a\u4e49\u5c5e\u6027\uff0c\u8bf7\u5148\u7ef4\u62a4\u81ea\u5b9a\u4e49\u5c5e\u6027\u3002", "DimensionMemberBaseEdit_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void openNewPage(String key) {
    	// Copies every property of the current data entity into teMap by name. The map is passed
    	// Base64-serialized as the "map" param, so the new page receives the values typed here.
    	DataEntityPropertyCollection procol = getModel().getDataEntityType().getProperties();
    	DynamicObject dot = this.getModel().getDataEntity();
    	// 遍历定义
    	Map<String, Object> teMap = new HashMap<>(procol.size());
    	for (int i = 0; i < procol.size(); i++) {
    		teMap.put(procol.get(i).getName(), dot.get(procol.get(i).getName()));
		}
        
        // Nothing happens when the dimension id is not found in bcm_dimension_ext, and the current
        // page then stays open.
        String dimensionid = (String) getView().getFormShowParameter().getCustomParam("dimensionID");
        String selectFields = "name,number,model";
        QFilter fdimenId = new QFilter("id", QCP.equals, LongUtil.toLong(dimensionid));
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObject dcs = QueryServiceHelper.queryOne("bcm_dimension_ext", selectFields, filters);
        if(dcs != null){
            String dimensionName = dcs.getString("name");
            String entityId = "bcm_structofextend";
            String modelId = dcs.getString("model");
            //通过number去查找相同的扩展维度
            QFilter numberQf =  new QFilter("number", QCP.equals, getModel().getValue("number"));
            QFilter modelQf = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
            QFilter qFilterDimId = new QFilter("dimension", QCP.equals, LongUtil.toLong(dimensionid));
            // The stored member is found by the number currently in the form within this model and
            // dimension. Its id is an empty string when no member has that number.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{modelQf,qFilterDimId,numberQf});
            String id = dynamicObject != null ? dynamicObject.getString("id") :"";
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(entityId);
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("id", id);
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("entityId", entityId);
            showParameter.setCustomParam("nodeId", getView().getFormShowParameter().getCustomParam("nodeId"));
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);
            showParameter.setCustomParam("actionName", key);
            showParameter.setCustomParam("dimensionID", dimensionid);
            showParameter.setCustomParam("lastNumber", getPageCache().get("lastNumber"));
            showParameter.setCustomParam("map", SerializationUtils.serializeToBase64(teMap));
			showParameter.setCustomParam(ISEXTDIM, Boolean.TRUE.toString());
			showParameter.setCustomParam("parent", getView().getFormShowParameter().getCustomParam("parent"));
            //获取成员树的层级和分组类型
            selectFields = "level,number,issysmember,grouptype,parent.grouptype";
            fdimenId = new QFilter("id", QCP.equals, LongUtil.toLong(id));
            filters = new QFilter[]{fdimenId};
            // The level of the found member decides where grouptype comes from: a level-2 node
            // passes its own, a level-3 member passes its parent's. Each level also gets its own
            // caption.
            dcs = QueryServiceHelper.queryOne(entityId, selectFields, filters);
            if(dcs != null){
                int level = dcs.getInt("level");
                if(2 ==level){
					showParameter.setCustomParam("grouptype", dcs.getString("grouptype"));
					showParameter.setCaption(ResManager.loadKDString("\u62d3\u5c55\u7ef4\u4e1a\u52a1\u5206\u7ec4\u6210\u5458", "ExtDimEditPlugin_16", "fi-bcm-formplugin", new Object[0]));
				}else if( 3 == level){
					showParameter.setCustomParam("grouptype", dcs.getString("parent.grouptype"));
					showParameter.setCaption(ResManager.loadKDString("\u62d3\u5c55\u7ef4\u5b57\u6bb5\u6210\u5458", "ExtDimEditPlugin_17", "fi-bcm-formplugin", new Object[0]));
				}
                showParameter.setCustomParam("level",String.valueOf(level));
            }
            // The new page opens as a main new tab in "_submaintab_", and this page closes right
            // after showForm.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            getView().showForm(showParameter);
            getView().close();
        }
    }

    /**
     * Maps a stored enum item id back to its combo key by scanning indexToIds. A value of 0 means
     * no enum item, and the value control is locked instead. The combo is rebuilt here even when
     * the caller has just built it.
     */
    private void setValueItem(long value) {
        if(value != 0L){
            initEnumValueCtrl();
            getValueItemIdMap();
            //from数据库value值 to对应的index
            for(Map.Entry<String, Long> entry : indexToIds.entrySet()){
                // entry.getValue() is unboxed, so this compares numbers. Example: a stored value
                // of 205 with the map {"1": 101, "2": 205} selects "2".
                if(value == entry.getValue()){
                    getModel().setValue("value", entry.getKey());
                }
            }
        } else {
            getView().setEnable(false, "value");
        }
    }

    /**
     * Runs the same enum query as propertyChanged, marks the value combo as mandatory and fills it
     * with 1-based keys. The map is cached even when empty, so an empty map replaces any older
     * one.
     */
    private void initEnumValueCtrl() {
        getView().setEnable(true, "value");
        // 设置显隐
        getView().setVisible(true, "value");
        
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
    	if (!ConfigServiceHelper.getBoolParam(getModelId(), "isOpenNewEnum")) {
    		String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionID");
        	filter.and(new QFilter("dimension", QCP.equals, ConvertUtil.convertStrToLong(dimensionId)));
		}
        
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem_new","id,name",filter.toArray(),"dseq");
        Map<String,Long> indexToIds = new HashMap<>();
        if(dcs != null && dcs.size() > 0){
            int i = 1;
            ComboEdit comboEdit = (ComboEdit) this.getControl("value");
            comboEdit.setMustInput(true);
            List<ComboItem> items = new ArrayList<ComboItem>();
            for(DynamicObject dy:dcs){
                String name = dy.get("name").toString();
                items.add(new ComboItem(new LocaleString(name), String.valueOf(i)));
                indexToIds.put(String.valueOf(i),dy.getLong("id"));
                i++;
            }
            comboEdit.setComboItems(items);
        }
        getPageCache().put(INDEXTOIDS,ObjectSerialUtil.toByteSerialized(indexToIds));
    }

    /**
     * Returns the saved tree record, or null after showing a tip when a check fails. The order
     * matters: validation, building the record, column assignment for level 3, then one
     * transaction that saves the log, the mirror record, the parent's leaf flag and the member.
     */
    private DynamicObject saveNewMemberData(){
    	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    	String modelId = (String)formShowParameter.getCustomParam("KEY_MODEL_ID");
    	String message = checkMember(modelId, true);
		if(StringUtils.isNotEmpty(message)){
			this.getView().showTipNotification(message);
			return null;
		}
        // "level" must be a numeric string custom param, since parseInt fails on null.
        int level = Integer.parseInt((String)formShowParameter.getCustomParam("level"));
		DynamicObject extDimMemb = BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
		long currUserId = RequestContext.get().getCurrUserId();
		Date date = new Date();
        extDimMemb.set("name", getModel().getValue("name"));
        extDimMemb.set("number", getModel().getValue("number"));
        // 设置长编码
        setLongNumber((Long) formShowParameter.getCustomParam("parent"), extDimMemb, (String) getModel().getValue("number"));

        extDimMemb.set("level", level);
        extDimMemb.set("simplename", getModel().getValue("simplename"));
        
		extDimMemb.set("parent", formShowParameter.getCustomParam("parent"));
        extDimMemb.set("description", getModel().getValue("description"));
        extDimMemb.set("model", Long.valueOf(modelId));
        extDimMemb.set("issysmember", 0);
		// The model's enumitem is either a reference object or empty. It is stored as the
		// referenced id, or 0 when none is set.
		Object enumitem = getModel().getValue("enumitem");
		if(enumitem == null || "".equals(enumitem)){
			extDimMemb.set("enumitem", 0L);
		}else{
			extDimMemb.set("enumitem", ((DynamicObject)enumitem).getLong("id"));
		}
		extDimMemb.set("dimension", Long.parseLong((String)getView().getFormShowParameter().getCustomParam("dimensionID")));

        // 默认
		extDimMemb.set("creator", currUserId);
		extDimMemb.set("createtime", date);
		extDimMemb.set("modifier", currUserId);
		extDimMemb.set("modifytime", date);
		extDimMemb.set("status", "C");
		extDimMemb.set("enable", "1");
		extDimMemb.set("isleaf", "1");
        // 对同级别成员排序
        List<DynamicObject> t = Lists.newArrayList();
        // setSeqValue is given an empty list to fill alongside the new member.
        ExtDimensionHelper.setSeqValue(extDimMemb, t);
        
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_structofextend");
        // The parent is loaded by the id set just above. Its grouptype decides the column limits,
        // and its leaf flag is updated later.
        DynamicObject dynamicObject = BusinessDataReader.loadSingle(extDimMemb.getString("parent"), dataEntityType);
        Object grouptype = null;
        // addtext records which toolbar action opened this form: adding a level or adding a child.
        if ("baritemaddlevel".equals(formShowParameter.getCustomParam("actionName"))) {
        	extDimMemb.set("addtext","baritemaddlevel");
        }else{
            extDimMemb.set("addtext","baritemaddsub");
        }


        grouptype = getModel().getValue("grouptype");
        if (level == 2){
            extDimMemb.set("grouptype", grouptype);
            extDimMemb.set("storagetype", StorageTypeEnum.LABEL.getOIndex());
            extDimMemb.set("isparticipmerge", getModel().getValue("isparticipmerge"));
            extDimMemb.set("isaccountoffset", getModel().getValue("isaccountoffset"));
        }else if (level == 3) {
            extDimMemb.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());
            extDimMemb.set("exchange", getModel().getValue("exchange"));
            extDimMemb.set("entryrate", getModel().getValue("entryrate"));
        }
        String datatype = (String) getModel().getValue("datatype");
        // For data type "6", the column kind follows the linked enum item's data type, read from
        // bcm_enumitem by the id stored above.
        if("6".equals(datatype)){
            QFilter qFilter = new QFilter("id", "=", extDimMemb.get("enumitem"));
            datatype = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", new QFilter[] {qFilter}).getString("datatype");
        }
		boolean flag = false;
        if(level == 3){
            // grouptype here is the form's value, while the limits below come from the parent's
            // grouptype. Members in grouptype "3" get an empty fieldmapped and skip the limit
            // checks.
            if(!"3".equals(grouptype)){
                Integer numMax = 0;
                Integer textMax = 0;
                Integer dateMax = 0;
                // The three zero arguments are only inputs. The limits actually used are read back
                // from the tuple as numeric, text and date counts for the parent's grouptype.
                Tuple<Integer, Integer, Integer> tuple = ExtDimensionHelper.getTypeDataByGroupType( numMax, textMax, dateMax, dynamicObject.getString("grouptype"));
                numMax = tuple.p1;
                textMax = tuple.p2;
                dateMax = tuple.p3;
                // Example: data type TXT with textMax 20 checks the 20 text candidate columns
                // against a limit of 20.
                if (datatype.equals(DataTypeEnum.TXT.getOIndex())) {
                	flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax), extDimMemb, EXTFIELD_TEXT, textMax);
                }
                else if (datatype.equals(DataTypeEnum.CURRENCY.getOIndex()) || datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
                		|| datatype.equals(DataTypeEnum.PROPORTION.getOIndex()) || datatype.equals(DataTypeEnum.DEFAULT.getOIndex()) ) {
                	flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax), extDimMemb, EXTFIELD_NUM, numMax);
                }
                else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
                	flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax), extDimMemb, EXTFIELD_DATE, dateMax);
                }
                // flag stays false when the resolved type fits none of the three kinds, so such a
                // member is rejected with the same limit message.
                if(!flag) {
                    getView().showTipNotification(ResManager.loadKDString("\u8be5\u6570\u636e\u7c7b\u578b\u5b57\u6bb5\u6210\u5458\u5df2\u8fbe\u5230\u4e0a\u9650\u3002","ExtDimEditPlugin_9","fi-bcm-formplugin", new Object[0]));
                    return null;
                }
                //检查同一模型同一数据表下，预映射字段是否存在数据表
                if(!ExtDimensionHelper.checkIsExistOfField(extDimMemb.getString("fieldmapped"), dynamicObject.getString("grouptype"))) {
                    getView().showTipNotification(ResManager.loadKDString("\u9884\u6620\u5c04\u5b57\u6bb5\u5728\u5bf9\u5e94\u6570\u636e\u8868\u4e2d\u4e0d\u5b58\u5728\u3002","ExtDimEditPlugin_205","fi-bcm-formplugin", new Object[0]));
                    return null;
                }
            }else {
                //交易类型更新预映字段为空
                extDimMemb.set("fieldmapped", "");
            }
			// The stored data type is the form's value, so enum members keep "6" and not the
			// resolved type.
			extDimMemb.set("datatype",getModel().getValue("datatype"));
        } else if (level == 2) {
            extDimMemb.set("datatype", getModel().getValue("datatype"));
        }

        // Everything inside this block shares one transaction. Any exception marks it for rollback
        // and is rethrown as a KDBizException carrying the original message.
        TXHandle tx = TX.required();
        try {
            SaveDimMemberHelper.saveLog(extDimMemb);
            DynamicObject[] dynamicObjects = saveInExtDimMemb();
            // The mirror record must be saved first, because its generated id becomes the tree
            // record's "member" link.
            extDimMemb.set("member", dynamicObjects[0].getLong("id"));
            // Copies the selected custom property values into the model's property fields. The ten
            // dpropertyid fields are then copied onto the new record.
            addValueOfCustomProperty();
            for (int i = 1; i < 11; i++) {
            	extDimMemb.set("dpropertyid" + i,  getModel().getValue("dpropertyid" + i));
            }
            // Adding a field member under a group turns the group into a non-leaf.
            if (level == 3) {
                changeIsLeafStatus(dynamicObject);
            }
            DynamicObject[] results = SaveServiceHelper.save(new DynamicObject[]{extDimMemb});
            // A level-2 node with grouptype "2" also gets its pre-shared members created in the
            // same transaction.
            if("2".equals(extDimMemb.getString("grouptype")) && level == 2){
                ExtDimensionHelper.savePreSharedMembers(Lists.newArrayList(extDimMemb));   
            }
            // Clearing the dirty flag keeps the add-level button from asking about unsaved changes
            // right after this save.
            getModel().setDataChanged(false);
            getView().setEnable(Boolean.TRUE, "baritemaddlevel");
            getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f", "ExtDimEditPlugin_11", "fi-bcm-formplugin", new Object[0]));
            return results[0];
        }catch (Exception e){
            LOG.error("ext_preset_dim_save, error:" + e.getMessage(), e);
            tx.markRollback();
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode("Failed to save data: " + e.getMessage()));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Loads the stored member and applies the form's edits to it. For a level-3 member, it also
     * applies them to every member whose copyfrom points to it. A data type change is blocked when
     * stored data already exists. All records are saved together, and member and group caches are
     * cleared afterwards. Number and level are never changed here.
     */
    private void saveEditMemberData() {
    	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId  = Long.parseLong((String)formShowParameter.getCustomParam("KEY_MODEL_ID"));
        Long id = Long.parseLong((String)formShowParameter.getCustomParam("id"));
        String message = checkMember(String.valueOf(modelId), false);
        if (StringUtils.isNotEmpty(message)) {
            this.getView().showTipNotification(message);
        	return;
		}
        
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_structofextend");
        DynamicObject load = BusinessDataServiceHelper.loadSingle(id, dataEntityType);
        DynamicObject[] allMemTrees = null;
        // 判断是否为共享成员  是则将相关的也一并修改
        if ("3".equals(load.getString("level"))) {
            DynamicObjectCollection shareMems = QueryServiceHelper.query("bcm_structofextend", "id", new QFilter[] {new QFilter("copyfrom", QCP.equals, id)});
            Set<Long> copyIds = shareMems.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] copyMems = BusinessDataServiceHelper.load(copyIds.toArray(), dataEntityType);
            // Slot 0 holds the original and slots 1..n hold the copies, which is the layout
            // copyArrays fills.
            allMemTrees = new DynamicObject[copyMems.length + 1];
            copyArrays(copyMems, allMemTrees);
            allMemTrees[0] = load;
		} else {
			allMemTrees = new DynamicObject[] {load};
		}
        // Only the original's parent is loaded here. Its grouptype drives the existing-data check
        // for all entries, copies included.
        DynamicObject parent = BusinessDataReader.loadSingle(load.getLong("parent.id"), dataEntityType);
        String level = (String)formShowParameter.getCustomParam("level");
        String datatype = (String) this.getModel().getValue("datatype");
        // 查询当前维度、当前数据类型的成员是不是在使用
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        Object enumitem = this.getModel().getValue("enumitem");
        Long enumitemId = 0L;
        // enumitemId stays 0 unless the data type is "6" and an enum item is chosen. So a member
        // switched away from enum gets 0.
        if (!(enumitem == null || "".equals(enumitem)) && "6".equals(datatype)) {
        	enumitemId = ((DynamicObject) enumitem).getLong("id");
		}
		for (DynamicObject memTree : allMemTrees) {
			memTree.set("name", this.getModel().getValue("name"));
			memTree.set("simplename", this.getModel().getValue("simplename"));
			memTree.set("description", this.getModel().getValue("description"));
			if("2".equals(level)){
				memTree.set("isparticipmerge", this.getModel().getValue("isparticipmerge"));
				memTree.set("isaccountoffset", this.getModel().getValue("isaccountoffset"));
			}else if("3".equals(level)){
				memTree.set("exchange", this.getModel().getValue("exchange"));
				memTree.set("entryrate", this.getModel().getValue("entryrate"));
			}
			String grouptype = parent.getString("grouptype");
			// A change is detected when the data type differs, or when it stays "6" but the chosen
			// enum item's type differs from the stored one.
			if (!datatype.equals(memTree.getString("datatype"))
					|| ("6".equals(datatype) && "6".equals(memTree.getString("datatype")) && enumitem != null
							&& !((DynamicObject) enumitem).getString("datatype").equals(memTree.getString("enumitem.datatype")))) {
				// For grouptype "1" or "2", existing data under the original id blocks the change.
				// For grouptype "3", the check goes by member number. Either block returns before
				// the save, so no entry is written.
				if (Arrays.asList("1", "2").contains(grouptype) && ExtDataServiceHelper.isExistDataOfExt(modelShowNumber, Collections.singletonList(Long.valueOf((String) formShowParameter.getCustomParam("id"))), parent)) {
					getView().showTipNotification(ResManager.loadKDString("\u8be5\u5b57\u6bb5\u6210\u5458\u6216\u5176\u5171\u4eab\u6210\u5458\u5df2\u6709\u6570\u636e\uff0c\u4e0d\u80fd\u4fee\u6539\u6570\u636e\u7c7b\u578b\u3002", "ExtDimEditPlugin_72", "fi-bcm-formplugin", new Object[0]));
					return;
				}else if ("3".equals(grouptype) && ExtDataServiceHelper.isExistDataOfInvestExtMem(modelShowNumber, "", Collections.singletonList(load.getString("number")))) {
				    getView().showTipNotification(ResManager.loadKDString("\u8be5\u5b57\u6bb5\u6210\u5458\u6216\u5176\u5171\u4eab\u6210\u5458\u5df2\u6709\u6570\u636e\uff0c\u4e0d\u80fd\u4fee\u6539\u6570\u636e\u7c7b\u578b\u3002", "ExtDimEditPlugin_72", "fi-bcm-formplugin", new Object[0]));
					return;
				}
            // May assign a new column of the new kind. A false result has already shown a tip and
            // aborts the whole save.
            if(!updateDatetypeOrEnum(memTree, datatype, level,enumitemId)) {
                return;
            }
            }
             memTree.set("enumitem", enumitemId);
             memTree.set("modifier", currUserId);
             memTree.set("modifytime", date);
             // Called once per entry, it sets the same model values each time, so each entry
             // receives the same property values.
             addValueOfCustomProperty();
              for (int i = 1; i < 11; i++) {
            	  memTree.set("dpropertyid" + i,  getModel().getValue("dpropertyid" + i));
              }
            }
			// The log and the save of every entry share one transaction, so the original and its
			// copies change together or not at all.
			TXHandle tx = TX.required();
			try {
				SaveDimMemberHelper.batchSaveLog(allMemTrees, DimMemberOperateTypeEnum.EDIT);
				SaveServiceHelper.save(allMemTrees);
			} catch (Exception e) {
				LOG.error("ext_preset_dim_save, error:" + e.getMessage(), e);
				tx.markRollback();
				throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode("Failed to save data: " + e.getMessage()));
			} finally {
				if (tx != null)
					tx.close();
			}
			getModel().setDataChanged(false);
			getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f", "ExtDimEditPlugin_11", "fi-bcm-formplugin", new Object[0]));
			// Cache clearing runs only after the transaction closed without an exception.
			MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(modelId), "bcm_structofextend");
			ExtConvertServiceHelper.clearExtGroupCache(modelId, parent.getLong("id"));
    }

	/**
	 * Fills slots 1..n of the target and leaves slot 0 for the caller.
	 */
	private void copyArrays(DynamicObject[] copyMems, DynamicObject[] allMemTrees) {
		for (int i = 0; i < copyMems.length; i++) {
			allMemTrees[i + 1] = copyMems[i];
		}
	}

	/**
	 * For level-3 members outside grouptype "3", a change that crosses kinds (see
	 * judgeIsChangeType) assigns a free column of the new kind under the member's own parent. The
	 * form's data type is then written. Other levels return true without touching the data type.
	 * Example: text "3" to currency crosses into the numeric kind and gets a numext column.
	 */
	private boolean updateDatetypeOrEnum(DynamicObject load, String datatype, String level, Long enumitemId) {
		if ("6".equals(datatype)) {
				QFilter qFilter = new QFilter("id", "=", enumitemId);
			// For enum members, the kind follows the enum item's own data type.
			datatype = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", new QFilter[]{qFilter}).getString("datatype");
		}
		boolean flag = false;
		if ("3".equals(level)) {
			// Uses this entry's own parent, so each shared copy is checked against the limits and
			// columns of its own group.
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_structofextend", "grouptype", new QFilter("id", "=", load.getLong("parent.id")).toArray());
			String grouptype = dynamicObject.getString("grouptype");
			Integer numMax = 0;
			Integer textMax = 0;
			Integer dateMax = 0;
			Tuple<Integer, Integer, Integer> tuple = ExtDimensionHelper.getTypeDataByGroupType(numMax, textMax, dateMax, grouptype);
			numMax = tuple.p1;
			textMax = tuple.p2;
			dateMax = tuple.p3;
			if(!"3".equals(grouptype)){
				if (judgeIsChangeType(load, datatype)) {
					if (datatype.equals(DataTypeEnum.TXT.getOIndex())) {
						flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax), load, EXTFIELD_TEXT, textMax);
					} else if (datatype.equals(DataTypeEnum.CURRENCY.getOIndex()) || datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
							|| datatype.equals(DataTypeEnum.PROPORTION.getOIndex()) || datatype.equals(DataTypeEnum.DEFAULT.getOIndex())) {
						flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax), load, EXTFIELD_NUM, numMax);
					} else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
						flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax), load, EXTFIELD_DATE, dateMax);
					}
					if (!flag) {
						getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4e1a\u52a1\u5206\u7ec4\u6216\u5171\u4eab\u6210\u5458\u7684\u4e1a\u52a1\u5206\u7ec4\u4e2d\uff0c\u8be5\u6570\u636e\u7c7b\u578b\u5b57\u6bb5\u6210\u5458\u5df2\u8fbe\u5230\u4e0a\u9650\u3002", "ExtDimEditPlugin_207", "fi-bcm-formplugin", new Object[0]));
						return false;
					}
					//检查同一模型同一数据表下，预映射字段是否存在数据表
					if(!ExtDimensionHelper.checkIsExistOfField(load.getString("fieldmapped"), dynamicObject.getString("grouptype"))) {
						getView().showTipNotification(ResManager.loadKDString("\u9884\u6620\u5c04\u5b57\u6bb5\u5728\u5bf9\u5e94\u6570\u636e\u8868\u4e2d\u4e0d\u5b58\u5728\u3002","ExtDimEditPlugin_205","fi-bcm-formplugin", new Object[0]));
						return false;
					}
					// The stored code is the form's value ("6" for enum), while fieldmapped has
					// already been updated in place by extDimDataCheck.
					load.set("datatype", getModel().getValue("datatype"));
					return true;
				} else {
					// Within the same kind, the existing column stays and only the data type code
					// changes.
					load.set("datatype", getModel().getValue("datatype"));
					return true;
				}
			} else {
				load.set("datatype", getModel().getValue("datatype"));
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns true when the old and new types fall into different kinds: text {3}, numeric {0, 1,
	 * 2, 5} or date {4}. The old type of an enum member is resolved through its linked enum item.
	 * Examples: "1" to "5" gives false, and "3" to "4" gives true. A code in no list always gives
	 * true.
	 */
	private boolean judgeIsChangeType(DynamicObject load, String datatype) {
		List<String> textList = Collections.singletonList("3");// 文本
		List<String> numList = Arrays.asList("0", "1", "2", "5");// 数字
		List<String> dateList = Collections.singletonList("4");// 时间类型
		boolean result = false;
		String dt = load.getString("datatype");
        if ("6".equals(dt)) {
            // The loaded member holds enumitem as a reference, so its id is read from that object.
            QFilter qFilter = new QFilter("id", "=", ((DynamicObject) load.get("enumitem")).getLong("id"));
            dt = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", new QFilter[]{qFilter}).getString("datatype");
        }
		if (textList.contains(dt) && textList.contains(datatype)) {// 文本不需要处理
			result = false;
		} else if (numList.contains(dt) && numList.contains(datatype)) {// 数字不需要处理
			result = false;
		} else if (dateList.contains(dt) && dateList.contains(datatype)) {// 时间不需要处理
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Each selected row's "rowid" is "value,field", and the value is written into that model
	 * field. Every other defined property field of the dimension is then set to null. Example: one
	 * row "88,dpropertyid2" sets dpropertyid2 to "88" and clears the rest. Without a cached
	 * rowidList, nothing changes.
	 */
	private void addValueOfCustomProperty() {
        if(getPageCache().get("rowidList")!= null){
            List<Map<String, String>> rowidList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("rowidList"), List.class);
            if(rowidList !=null) {
            	Set<String> set = new HashSet<String>(rowidList.size());
            	for (Map<String, String> map : rowidList) {
            		String rowid[] = map.get("rowid").split(",");
            		getModel().setValue(rowid[1], rowid[0]);
            		set.add(rowid[1]);
            	}
            	// 未选中的自定义属性清空
            	Long dimId = MemberReader.getDimensionIdByNum(getModelId(), DimEntityNumEnum.EXTENDS.getNumber());
            	for (String s : DefinedPropertyUtil.getDefinedProperty(dimId)) {
            		// set.add returns true only for names not selected above, so only those fields
            		// are cleared.
            		if (set.add(s)) {
                		getModel().setValue(s, null);
					}
                }
			}
        }
    }

    /**
     * Saves the parent right away, inside the caller's open transaction, only when it is still
     * marked as a leaf.
     */
    private void changeIsLeafStatus(DynamicObject dynamicObject) {
        //如果此节点原对应值是叶子节点，修改状态
        if(dynamicObject.getBoolean("isleaf")) {
            dynamicObject.set("isleaf", "0");
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }
    /**
     * Builds the long number as the parent's long number, '!' and the new number. Example: parent
     * "G01" and number "F01" give "G01!F01".
     */
    private void setLongNumber(Long parentId, DynamicObject extDimMemb, String number) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_structofextend");
        DynamicObject dynamicObject = BusinessDataReader.loadSingle(parentId, dataEntityType);
        if(dynamicObject != null) {
            extDimMemb.set("longnumber", dynamicObject.getString("longnumber") + '!' + number);
        }else{
            throw new KDBizException(ResManager.loadKDString("\u8bbe\u7f6e\u957f\u7f16\u7801\u51fa\u9519\u3002", "ExtDimEditPlugin_67", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 判断输入是否合规
     *
     * @param number
     * @return flag
     */
    private boolean formatYes(String number) {
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return false;
        }
        if(number.contains("..") || number.startsWith(".")){
            return false;
        }
        return true;
    }

	/**
	 * Repairs a member whose column prefix does not fit its data kind. Groups with grouptype "3"
	 * are skipped. The repair is refused when a sibling shares the same column. A new column is
	 * picked through judgeAndSetValue. Moving out of a text column converts the stored values into
	 * the new column and blanks the old one. Other mismatches only change the mapping.
	 */
	private void dataTypeCorrectOfMappingError(){
    	Long id = (Long)getModel().getValue("id");
    	// The parent id comes from the custom param. The member itself comes from the form's id.
    	Long pId = (Long)getView().getFormShowParameter().getCustomParam("parent");
    	Long modelId = Long.valueOf(this.getPageCache().get("KEY_MODEL_ID"));
    	String modelNumber = MemberReader.findModelSNumberById(modelId);
    	// 目前唯一的验证就是,业务分组与共享成员分组类型不为3(投资公司业务分组类型)
		QFilter qfGroup = new QFilter("id",QCP.equals, pId);
    	DynamicObject groupDy = QueryServiceHelper.queryOne("bcm_structofextend", "id, number, grouptype", qfGroup.toArray());
    	String grouptype = groupDy.getString("grouptype");
		// 投资公司业务分组类型
		if("3".equals(grouptype)){
			return;
		}
		QFilter qf=new QFilter("id",QCP.equals, id);
		DynamicObject extMem = BusinessDataServiceHelper.loadSingle("bcm_structofextend", "id, datatype, fieldmapped, enumitem, parent", qf.toArray());
		String fieldmapped = extMem.getString("fieldmapped");
		QFilter qf1=new QFilter("parent", QCP.equals, pId);
		qf1.and(new QFilter("fieldmapped", QCP.equals, fieldmapped));
		DynamicObject[] sameMppedMems = BusinessDataServiceHelper.load("bcm_structofextend", "id, datatype, fieldmapped, enumitem.datatype, parent", qf1.toArray());
		// 同级预映射重复,不允许修正
		if(sameMppedMems.length>1){
			getView().showTipNotification(ResManager.loadKDString("\u6210\u5458\u6620\u5c04\u91cd\u590d\uff0c\u65e0\u6cd5\u77eb\u6b63\u3002", "ExtDimMemberEdit_04", "fi-bcm-formplugin",new Object[0]));
			return;
		}
		// 枚举数据类型
		String datatype = extMem.getString("datatype");
		if ("6".equals(datatype)) {
			datatype = extMem.getString("enumitem.datatype");
		}
		List<String> textList = Collections.singletonList("3");// 文本
		List<String> numList = Arrays.asList("0", "1", "2", "5");// 数字
		List<String> dateList = Collections.singletonList("4");// 时间类型
		boolean ifText = textList.contains(datatype);
		boolean ifNum = numList.contains(datatype);
		boolean ifDate = dateList.contains(datatype);
		// A numeric or date member sitting in a text column needs its values moved. This is the
		// only case that rewrites data rows.
		if ((ifNum||ifDate) && fieldmapped.startsWith("textext")) {
			// On success, fieldmapped on extMem already holds the new column, read on the next
			// line.
			String msg = judgeAndSetValue(extMem, grouptype);
			if(StringUtils.isNotEmpty(msg)){
				getView().showErrorNotification(msg);
				return;
			}
			// 判断成员下是否已经有值了
			String newFieldMapped = extMem.getString("fieldmapped");
			// Data rows are looked up by the old and new column names for the group.
			DynamicObject [] extDatas = ExtDataServiceHelper.queryDataOfMem(modelNumber, fieldmapped, groupDy , newFieldMapped);
			// 有数据时修改映射字段与数据类型,并保存.
			if(extDatas !=null && extDatas.length>0){
				for (DynamicObject extData : extDatas) {
					if(ifNum){
						String data = extData.getString(fieldmapped);
						// Blank text becomes null, and anything else is parsed after trimming. For
						// example, " 12.50 " becomes 12.50. A non-numeric value throws here,
						// outside any catch, so nothing is saved.
						extData.set(newFieldMapped, (data == null || data.trim().isEmpty()) ? null : new BigDecimal(data.trim()));
					}else {
						try {
							String dateStr = extData.getString(fieldmapped);
							if (dateStr != null) {
								// Three date formats are tried in order. The finally block writes
								// whatever date was reached. If the third parse also fails, the
								// outer catch rethrows and nothing is saved.
								Date date = null;
								try {
									date = DateTimeUtils.parseStrDate(dateStr);
								} catch (ParseException ex) {
									try {
										date = DateTimeUtils.parseStrDate2(dateStr);
									}catch (ParseException ex2) {
										date = DateTimeUtils.parseStrDate3(dateStr);
									}
								} finally {
									extData.set(newFieldMapped, date);
								}
							}
						} catch (Exception e) {
							throw new KDBizException(e, new ErrorCode("", ""), new Object[] {e.getMessage()});
						}
					}
					// The old text column is blanked on each migrated row.
					extData.set(fieldmapped, "");
				}

				// 保存
				saveMemAndData(extMem, extDatas);
			}else {
				// 无数据 仅保存
				saveMemAndData(extMem, null);
			}
			getView().showSuccessNotification(ResManager.loadKDString("\u77eb\u6b63\u6210\u529f\u3002", "ExtDimMemberEdit_01", "fi-bcm-formplugin",new Object[0]));
		} else if (((ifText||ifDate) && fieldmapped.startsWith("numext"))
				|| ((ifText||ifNum) && fieldmapped.startsWith("dateext"))) {
			String msg = judgeAndSetValue(extMem, grouptype);
			if(StringUtils.isNotEmpty(msg)){
				getView().showErrorNotification(msg);
				return;
			}
			// 仅保存成员的映射字段
			saveMemAndData(extMem, null);
			getView().showSuccessNotification(ResManager.loadKDString("\u77eb\u6b63\u6210\u529f\u3002", "ExtDimMemberEdit_01", "fi-bcm-formplugin",new Object[0]));
		}else {
			getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u7c7b\u578b\u6b63\u786e\uff0c\u4e0d\u9700\u8981\u77eb\u6b63\u3002", "ExtDimMemberEdit_03", "fi-bcm-formplugin",new Object[0]));
		}
	}

	/**
	 * Saves the member and then its data rows in one transaction named "saveMemAndData". A failure
	 * rolls back both and is rethrown. A null extDatas saves only the member.
	 */
	private void saveMemAndData(DynamicObject extMem, DynamicObject[] extDatas) {
		TXHandle tx = TX.required("saveMemAndData");
		try {
			SaveServiceHelper.save(new DynamicObject[] {extMem});
			if (extDatas != null)
				SaveServiceHelper.save(extDatas);
		} catch (Exception e) {
			tx.markRollback();
			LOG.error(e.getMessage(), e);
			throw new KDBizException(e, new ErrorCode("", ""), new Object[] {e.getMessage()});
		} finally {
			if (tx != null)
				tx.close();
		}
	}

	/**
	 * Resolves the member's data kind (through the enum item for "6") and reads the column limits
	 * for grouptype. It then lets extDimDataCheck pick a column into fieldmapped and confirms that
	 * column exists in the group's table. Returns "" on success, or the localized message of the
	 * failed check.
	 */
	private String judgeAndSetValue(DynamicObject dy, String grouptype) {
		String sameDatatype = dy.getString("datatype");
		if ("6".equals(sameDatatype)) {
			sameDatatype = dy.getString("enumitem.datatype");
		}
		boolean flag = false;
		Integer numMax = 0;
		Integer textMax = 0;
		Integer dateMax = 0;
		Tuple<Integer, Integer, Integer> tuple = ExtDimensionHelper.getTypeDataByGroupType(numMax, textMax, dateMax, grouptype);
		numMax = tuple.p1;
		textMax = tuple.p2;
		dateMax = tuple.p3;
		// The member's own data type is in the counted set, so it is counted among its siblings
		// when the limit is checked.
		if (sameDatatype.equals(DataTypeEnum.TXT.getOIndex())) {
			flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax), dy, EXTFIELD_TEXT, textMax);
		}
		else if (sameDatatype.equals(DataTypeEnum.CURRENCY.getOIndex()) || sameDatatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
				|| sameDatatype.equals(DataTypeEnum.PROPORTION.getOIndex()) || sameDatatype.equals(DataTypeEnum.DEFAULT.getOIndex()) ) {
			flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax), dy, EXTFIELD_NUM, numMax);
		}
		else if (sameDatatype.equals(DataTypeEnum.DATETP.getOIndex()) ) {
			flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax), dy, EXTFIELD_DATE, dateMax);
		}
		if(!flag) {
			return ResManager.loadKDString("\u8be5\u6570\u636e\u7c7b\u578b\u5b57\u6bb5\u6210\u5458\u5df2\u8fbe\u5230\u4e0a\u9650\u3002","ExtDimEditPlugin_9","fi-bcm-formplugin", new Object[0]);
		}
		//检查同一模型同一数据表下，预映射字段是否存在数据表
		if(!ExtDimensionHelper.checkIsExistOfField(dy.getString("fieldmapped"), grouptype)) {
			return ResManager.loadKDString("\u9884\u6620\u5c04\u5b57\u6bb5\u5728\u5bf9\u5e94\u6570\u636e\u8868\u4e2d\u4e0d\u5b58\u5728\u3002","ExtDimEditPlugin_205","fi-bcm-formplugin", new Object[0]);
		}
		return "";
	}


    /**
     * Reads the form's model reference and returns the rates from ExportUtil for its id. Returns
     * null when no model is set, and initExchangeCombs then adds only its fixed items.
     */
    private DynamicObjectCollection getRateOfExtend() {
        Object model = this.getModel().getValue("model");
        if (model != null) {
            String modelId = ((DynamicObject)model).getString("id");
            if (modelId != null) {
                return ExportUtil.getAllRatesOfExtend(Long.parseLong(modelId));
            }
        }
        return null;
    }

}
