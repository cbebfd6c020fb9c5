/*
 * Edits one member of the entity (organisation) dimension tree. It reacts to the form's load,
 * create, bind, property-change, operation and close events, and keeps three change-record tables
 * (name, business and currency) in step with the member's header fields. State shared between
 * events lives in the page cache: a pending-new-row flag for each table, a "datachange" flag that
 * beforeClosed reads, and a serialized snapshot of property rows taken before an operation and
 * compared after a successful save. Saving goes through bar_save, which fills a new member's first
 * change rows and invokes save. afterDoOperation then refreshes the view, locks rows, pushes names
 * to related member trees and clears the independent flag on descendants.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionEditHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * @description 实体成员维护
 */
public class EntityMemberEdit extends DimensionMemberBaseEdit implements BeforeF7SelectListener, TabSelectListener, IOperationLog {

    /**
     * Keys of the change-record tab container and its three tabs. itemClick, confirmCallBack and
     * tabSelected compare the current or selected tab against these values to decide which table
     * an action applies to.
     */
    private static final String change_tab = "changetab";
    private static final String namechangerds_tab = "namechangerdstab";
    private static final String bizchangerds_tab = "bizchangerdstab";
    private static final String currencychangerds_tab = "currencychangerdstab";
    /**
     * Entry keys of the three change-record tables, passed to getEntryEntity, createNewEntryRow,
     * deleteEntryRow and getEntryRowCount.
     */
    private static final String namechangerds = "namechangerds";
    private static final String bizchangerds = "bizchangerds";
    private static final String currencychangerds = "currencychangerds";
    /**
     * Page-cache keys that hold "true" while a row added to the matching table has not been saved
     * yet. setNewRowCache writes the same literal texts, so both routes address the same entries.
     */
    private static final String hasnamerow = "hasnamerow";
    private static final String hasbizrow = "hasbizerow";
    private static final String hascurrencyrow = "hascurrencyrow";
    /**
     * Boolean header fields for inner organisation, outer organisation and independent legal
     * entity. propertyChanged lets inner and outer never be set at the same time. While the member
     * is independent, it keeps at least one of them set.
     */
    private final static String isinnerorg = "isinnerorg";
    private final static String isouterorg = "isouterorg";
    private final static String isindependentorg = "isindependentorg";
    /**
     * Consolidation scheme field. beforeBindData copies it from the show parameter of the same
     * name whenever the form is not opened for editing.
     */
    private static final String cslscheme = "cslscheme";

    /**
     * One second, in milliseconds. validChangeRdPreventDeletion adds it to the current time to
     * build the reference instant for its in-force test.
     */
    private static final int TIME_TOLERANCE = 1000; // 时间容错范围
    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. validChangeRdPreventDeletion
     * subtracts it from the current time in the same test.
     */
    private static final int TIME_TOLDISPARITY = 1000 * 60 * 60 * 24; // 时间差
    /**
     * Page-cache key for the property rows serialized in beforeDoOperation. removeTempDis reads
     * the snapshot back after a successful save to tell whether any property changed.
     */
    private static final String CACHE_DPROPERTYVALUE = "cache_dpropertyvalue";

    /**
     * Localized caption shown on the control-organisation picker. beforeF7Select sets it when that
     * picker opens.
     */
    private static final String getCtrl_org(){
        return ResManager.loadKDString("控股组织", "EntityMemberEdit_0","fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 动态配置基础资料控件的模糊查询字段
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The parent class builds its controls first. Only the executor and owner fields then get
        // a replacement base-data control; every other key keeps the control the parent supplied.
        super.onGetControl(e);
        String key = e.getKey();
        if (key.equals("executor") ||key.equals("owner")) {
            // The anonymous subclass replaces the default fuzzy-search setup. Lookups then match
            // on the number property, on the name property when it differs from number, and on a
            // department field when the referenced type has one.
            BasedataEdit b = new BasedataEdit() {

                @Override
                protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
                    FuzzySearch setting = new FuzzySearch();
                    String number = refBDType.getNumberProperty();
                    String name = refBDType.getNameProperty();
                    String dpt = getDptProperty(refBDType);
                    if (StringUtils.isNotBlank(number)) {
                        ParameterHelper.addItem(setting, number, ResManager.loadKDString("编码", "EntityMemberEdit_6","fi-bcm-formplugin", new Object[0]), 156);
                    }
                    // Name is left out when it is the same property as number, so the search
                    // setting never lists one field twice.
                    if (StringUtils.isNotBlank(name) && !name.equals(number)) {
                        ParameterHelper.addItem(setting, name, ResManager.loadKDString("名称", "EntityMemberEdit_7","fi-bcm-formplugin", new Object[0]), 156);
                    }
                    if (StringUtils.isNotBlank(dpt)) {
                        ParameterHelper.addItem(setting, dpt, ResManager.loadKDString("部门或公司", "EntityMemberEdit_8","fi-bcm-formplugin", new Object[0]), 156);
                    }
                    return setting;
                }

            };
            // The replacement control is bound to this form's view and model and shows the
            // referenced record's name. Placing it on the event makes the form use it for this
            // key.
            b.setFieldKey(key);
            b.setKey(key);
            b.setDisplayProp("name");
            b.setView(this.getView());
            b.setModel(this.getModel());
            e.setControl(b);
        }
    }

    /**
     * 获取基础资料中部门字段的属性名，没有则返回null
     */
    public String getDptProperty(BasedataEntityType refBDType) {
        // Scans every field of the referenced type and takes the first one whose display name
        // equals the localized word for department and that has a parent. For example, a header
        // field "dept" gives "dept.name", and the same field under entryentity gives
        // "entryentity.dept.name".
        String dptPropName = null;
        // 循环查看基础资料所有字段，如果有部门字段，就获取
        Map<String, IDataEntityProperty> fields = refBDType.getAllFields();
        IDataEntityProperty fieldProp = null;
        for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
            fieldProp = entry.getValue();
            String displayName = fieldProp.getDisplayName().toString();
            // The match compares display text in the current language, so a department field
            // captioned any other way is not found.
            if (displayName.equals(ResManager.loadKDString("部门", "EntityMemberEdit_9","fi-bcm-formplugin", new Object[0]))) {
                // A field with the right caption but no parent is passed over, and the loop keeps
                // searching the remaining fields.
                if (fieldProp.getParent()!=null) {
                    String prantName = fieldProp.getParent().getName();
                    // 判断该属性，在分录还是单据头，分录前面需要加全字段名称
                    if(prantName.equals("entryentity")) {
                        // A department field in the entry is prefixed with its entry path; a
                        // header field uses its own name.
                        dptPropName = "entryentity" + "." + fieldProp.getName() + ".name";
                    } else {
                        dptPropName = fieldProp.getName() + ".name";
                    }
                    break;
                }
            }
        }
        return dptPropName;
    }

    @Override
    public void initialize() {
        // The parent's initialization runs first. Clicks on the change-record toolbar are then
        // routed to itemClick, which is how addrow, deleterow and bar_save reach this class.
        super.initialize();
        // 监听变更记录工具栏
        addItemClickListeners("orgchangetoolbarap");
        // F7 opening of the control-organisation field is handled by this class, so beforeF7Select
        // can narrow the list to independent descendants.
        BasedataEdit ctrlOrg = this.getControl("ctrlorg");
        ctrlOrg.addBeforeF7SelectListener(this);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Tab switches go to tabSelected, which enables, disables, shows or hides addrow and
        // deleterow depending on the tab and the storage type.
        Tab bizTab = this.getControl(change_tab);
        bizTab.addTabSelectListener(this);
        BasedataEdit curEdit = this.getControl("currency");
        // The member currency picker excludes the currency numbered DC and any currency not
        // enabled. The filter object is built once here and added on every opening of the picker.
        final QFilter cFilter = new QFilter("number", "!=", "DC");
        cFilter.and(new QFilter("enable", "=", "1"));
        curEdit.addBeforeF7SelectListener(v ->
                v.getCustomQFilters().add(cFilter)
        );
        // The currency picker inside the currency change table goes through beforeF7Select, which
        // limits it to currencies that are members of this model.
        BasedataEdit currencyrds = this.getControl("currencyrds");
        currencyrds.addBeforeF7SelectListener(this);

        //注册权限指派组监听事件
        String modelId=(String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // The permission class picker is filtered by the model id the caller passed as
        // KEY_MODEL_ID.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit)this.getControl("permclass"),modelId);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The parent handles the click first. The tab in focus then decides which change table an
        // addrow or deleterow click acts on.
        super.itemClick(evt);
        IPageCache pageCache = this.getPageCache() ;
        String key = evt.getItemKey();
        String currentTab = ((Tab)this.getControl(change_tab)).getCurrentTab();

        // Each table accepts only one unsaved new row. The flag set here is cleared by
        // setNewRowCache after a successful save, or by confirmCallBack when the last row is
        // deleted. Until then, another click only shows a tip.
        if ("addrow".equals(key)) {
            if (namechangerds_tab.equals(currentTab)) {
                if ("true".equals(pageCache.get(hasnamerow))) {
                    this.getView().showTipNotification(ResManager.loadKDString("您有一条新增的名称变更记录未处理，请先填写并保存。", "EntityMemberEdit_10","fi-bcm-formplugin", new Object[0]));
                } else {
                    this.getModel().createNewEntryRow(namechangerds);
                    pageCache.put(hasnamerow, "true");
                }
            } else if (bizchangerds_tab.equals(currentTab)) {
                if ("true".equals(pageCache.get(hasbizrow))) {
                    this.getView().showTipNotification(ResManager.loadKDString("您有一条新增的业务变更记录未处理，请先填写并保存。", "EntityMemberEdit_11","fi-bcm-formplugin", new Object[0]));
                } else {
                    // A new business row is pre-filled before insertion: the current user, the
                    // current time, an empty effective date and the initial newly-added change
                    // type. The name and currency tables insert blank rows instead.
                    DynamicObject bizRow = this.getModel().getEntryEntity(bizchangerds).addNew();
                    bizRow.set("bizmodifier", RequestContext.get().getCurrUserId());
                    bizRow.set("bizmodifytime", TimeServiceHelper.now());
                    bizRow.set("bizeffdate", "");
                    bizRow.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
                    this.getModel().createNewEntryRow(bizchangerds, bizRow);
                    pageCache.put(hasbizrow, "true");
                }
            } else if (currencychangerds_tab.equals(currentTab)) {
                if ("true".equals(pageCache.get(hascurrencyrow))) {
                    this.getView().showTipNotification(ResManager.loadKDString("您有一条新增的币别变更记录未处理，请先填写并保存。", "EntityMemberEdit_12","fi-bcm-formplugin", new Object[0]));
                } else {
                    this.getModel().createNewEntryRow(currencychangerds);
                    pageCache.put(hascurrencyrow, "true");
                }
            }
        } else if ("deleterow".equals(key)) {
            // Only confirmation is asked for here. The removal itself happens in confirmCallBack
            // under the deleterow callback id and always targets the last row of the current tab's
            // table.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleterow", this);
            this.getView().showConfirm(ResManager.loadKDString("删除该变更记录，将无法恢复，是否继续删除？", "EntityMemberEdit_13","fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
        } else if ("bar_save".equals(key)) {
            // 初始化名称变更，业务变更，币别变更记录
            this.initChangeRecord();
            // initChangeRecord runs before save is invoked, so a new member's first name, business
            // and currency rows carry the header values and modifier data when stored.
            getView().invokeOperation("save");
        }
    }

    @Override
    public String getBizEntityNumber() {
        // The form model's entity type name serves as the business object number on operation log
        // entries.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        // The app id from the show parameters identifies the application for IOperationLog.
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        // Builds an application log record scoped to the id of the member's model and to this
        // form's entity type, then hands it to the log service.
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, model.getLong("id"), this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    public void writeSuccessLog(String opName, String objNumber) {
        // The localized template takes the object number first and the operation name second. For
        // example, number E01 with operation Save fills in E01 and then Save.
        this.writeLog(opName, String.format(ResManager.loadKDString("编号%1$s, %2$s成功", "EntityMemberEdit_15","fi-bcm-formplugin", new Object[0]), objNumber, opName));
    }

    @Override
    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescriotion) {
        // Works like writeLog, but the caller supplies the entity number used on the log record in
        // place of this form's type name.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, ((DynamicObject) this.getModel().getValue("model")).getLong("id"), entityNumber);
        logService.addLog(logInfo);
    }

    @Override
    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        // Formats the same success message as writeSuccessLog but logs it under the supplied
        // entity number.
        writeLogWithEntityNumber(entityNumber, opName, String.format(ResManager.loadKDString("编号%1$s, %2$s成功", "EntityMemberEdit_15","fi-bcm-formplugin", new Object[0]), objNumber, opName));
    }

    private void setNewRowCache(String hasNewRow) {
        // Sets all three pending-new-row flags to the same value in one cache write. afterBindData
        // calls it with "true" for a new member, which blocks addrow until the first save.
        // afterDoOperation calls it with "false" after a successful save.
        IPageCache pageCache = this.getPageCache();
        Map<String, String> cache = new HashMap<>();
        cache.put("hasnamerow", hasNewRow);
        cache.put("hasbizerow", hasNewRow);
        cache.put("hascurrencyrow", hasNewRow);
        pageCache.put(cache);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes only the first entry of the change set is checked. A change whose new value is
        // null returns at once, so clearing a date or a currency runs no check and does not mark
        // the form as changed.
        super.propertyChanged(e);
        if (e.getChangeSet()[0].getNewValue() == null) {
            return;
        }

        String propName = e.getProperty().getName();

        // An effective-date edit in any of the three tables is validated against the previous row.
        // Accepted, it rolls the previous row's expiry date to the day before.
        if ("nameeffdate".equals(propName)) {
            this.checkDate(namechangerds, "nameeffdate", "nameexpdate", e);
        } else if ("bizeffdate".equals(propName)) {
            this.checkDate(bizchangerds, "bizeffdate", "bizexpdate", e);
        } else if ("currencyeffdate".equals(propName)) {
            this.checkDate(currencychangerds, "currencyeffdate", "currencyexpdate", e);
        } else if ("currencyrds".equals(propName)) {
            this.checkCurrencyrds();
        } else if ("changetype".equals(propName)) {
            // A business change type is checked against the whole business table, the member id
            // and the model id. A returned message is shown and the method returns before the form
            // is flagged as changed.
            String modelId=(String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            String message=EntityVersioningUtil.checkChangetype(this.getModel().getEntryEntity(bizchangerds),this.getModel().getValue("id"),Long.parseLong(modelId));
            if (StringUtils.isNotEmpty(message)){
                this.getView().showTipNotification(message);
                return;
            }
        } else if (isindependentorg.equals(propName)){
            // For the independent flag: unchecking is refused while another member of the model
            // names this one as its control organisation. Checking either clears the control
            // organisation or asks whether to demote independent descendants.
            boolean isIndependent = (boolean)this.getModel().getValue(propName);
            long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
            // The saved tree record is looked up by model and number. When none is found, nothing
            // is checked and the form is not flagged as changed.
            DynamicObject self = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId,this.getModel().getValue("number").toString(),"bcm_entitymembertree");
            if (self == null){
                return;
            }
            QFilter filter =new QFilter("model","=", modelId);
            if (!isIndependent){
                // 取消勾选独立法人时，若已有组织以其为控股组织，则保留勾选
                QFilter filter1 =new QFilter("ctrlorg", "=", self.getLong("id"));
                if (QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[]{filter, filter1})) {
                    this.getModel().setValue(isindependentorg, true);
                    this.getView().updateView(isindependentorg);
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织已被其他组织设置为控股组织，不允许将独立法人公司设置为否。", "EntityMemberEdit_17","fi-bcm-formplugin", new Object[0]));
                    return;
                }else {
                    this.getView().setEnable(true, "ctrlorg");
                }
            }else{
                // 勾选时若下级已存在独立法人组织，提示是否强制将下级调整为非独立法人；否则清空控股组织
                QFilter filter1 =new QFilter("longnumber", "like", self.getString("longnumber") +"!%");
                QFilter filter2 =new QFilter(isindependentorg, "=", true);
                // When an independent descendant exists, the decision moves to confirmCallBack
                // through the id isindependentorg_confirm. Otherwise the control organisation is
                // cleared and locked at once.
                if (QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[]{filter, filter1,filter2})) {
                    this.getView().showConfirm(ResManager.loadKDString("下级已存在独立法人组织，是否强制将下级组织调整为非独立法人？",
                            "EntityMemberEdit_29","fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(isindependentorg + "_confirm", this));
                } else{
                    this.getModel().setValue("ctrlorg", "");
                    this.getView().setEnable(false, "ctrlorg");
                }
            }

        } else if (isinnerorg.equals(propName) || isouterorg.equals(propName)) {
            // Inner and outer exclude each other: turning one on while the other is on turns the
            // other off, and the method returns early. When the member is independent and the
            // change left both off, the field just changed is switched back on. For example,
            // unchecking outer when inner is already off re-checks outer.
            boolean isOuter = (boolean) this.getModel().getValue(isouterorg);
            boolean isInner = (boolean) this.getModel().getValue(isinnerorg);
            boolean isIndepend = (boolean) this.getModel().getValue(isindependentorg);

            if (isOuter && isInner) {
                if (isinnerorg.equals(propName)) {
                    this.getModel().setValue(isouterorg,false);
                } else {
                    this.getModel().setValue(isinnerorg,false);
                }
                return;
            }else if (isIndepend){
                // 独立法人至少保留内部组织或外部组织之一
                if (!isOuter && !isInner){
                    this.getModel().setValue(propName,true);
                }
            }
        }

        // 为保存检测,是否修改过
        this.getPageCache().put("datachange", "true");
    }

    /**
     * Works on the table's current row, or on row 0 when no row is current. For a later row, the
     * new effective date must be strictly after the previous row's. When it is, the previous row's
     * expiry becomes the day before: day 10 on the current row sets the previous expiry to day 9.
     * Row 0 is checked against the model's dates instead.
     */
    private boolean checkDate(String tableName,String effdate,String expdate,PropertyChangedArgs e) {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(tableName);
        DynamicObjectCollection records = this.getModel().getEntryEntity(tableName);
        // An empty table has no row to check, and the method returns true.
        if (records.size() == 0) {
            return true;
        }

        currentRowIndex = currentRowIndex < 0 ? 0 : currentRowIndex;
        Date toChangeDate = records.get(currentRowIndex).getDate(effdate);

        if (currentRowIndex > 0) {
            DynamicObject beforeData = records.get(currentRowIndex - 1);
            Date beforeDate = beforeData.getDate(effdate);
            // When either date is missing, the order check is skipped, and a missing new date also
            // leaves the previous expiry as it is.
            if ((toChangeDate != null) && (beforeDate != null) && toChangeDate.compareTo(beforeDate) <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("要更改记录的生效日期必须晚于上一条记录的生效日期。", "EntityMemberEdit_19","fi-bcm-formplugin", new Object[0]));
                // The rejected date is cleared rather than kept, so the row cannot be saved with
                // an effective date that precedes or equals the previous one.
                this.getModel().setValue(effdate, null, currentRowIndex); // 当时间不晚于上一条，则清空当前行生效日期
                return false;
            }
            // 修改上一条的失效日期
            if (toChangeDate != null) {
                this.getModel().setValue(expdate, DateTimeUtils.getDayBefore(toChangeDate), currentRowIndex - 1);
            }
        } else {
            // 首条记录校验生效日期与模型日期
            String modelId = ((DynamicObject)this.getModel().getValue("model")).getString("id");
            // The first row's date is validated against the model's dates. A non-empty message is
            // only shown as a tip, and the entered date stays in place.
            String message=EntityVersioningUtil.checkModelDate(modelId, toChangeDate);
            if (StringUtils.isNotEmpty(message)){
                this.getView().showTipNotification(message);
            } else {
                // 首条业务变更记录（非共享）同步名称变更生效日期；币别变更同步币别生效日期
                if (tableName.equals(bizchangerds)){
                    DynamicObjectCollection nameChangeRds = this.getModel().getEntryEntity(namechangerds);
                    // The first business row's date is copied to the first name row when name rows
                    // exist and the member is not shared. Shared members keep their own name
                    // dates.
                    if (nameChangeRds.size() > 0 && !StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype"))){
                        this.getModel().setValue("nameeffdate",toChangeDate,currentRowIndex);
                    }
                } else if (tableName.equals(currencychangerds)){
                    // For the currency table, the accepted date is written back to the same field
                    // on the same row.
                    this.getModel().setValue("currencyeffdate",toChangeDate,currentRowIndex);
                }
            }
        }
        return true;
    }

    /**
     * A currency must differ from the rows directly above and below it. A match on either side
     * shows an error and clears the current row's currency. For example, rows X, Y, then the next
     * row set to Y is cleared. A one-row table has no neighbours and is skipped.
     */
    private void checkCurrencyrds(){
        DynamicObjectCollection records = this.getModel().getEntryEntity(currencychangerds);
        if (records.size() == 1){
            return;
        }

        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(currencychangerds);
        if (currentRowIndex > 0){
            long id1 = records.get(currentRowIndex).getDynamicObject("currencyrds").getLong("id");
            DynamicObject currencyrds2 = records.get(currentRowIndex - 1).getDynamicObject("currencyrds");
            if (currencyrds2 != null) {
                long id2 = currencyrds2.getLong("id");
                if (id1 == id2){
                    this.getView().showErrorNotification(ResManager.loadKDString("相邻币别不能相同", "EntityMemberEdit_20","fi-bcm-formplugin", new Object[0]));
                    this.getModel().setValue("currencyrds", null, currentRowIndex);
                }
            }
        }

        // The row below is checked as well, because an earlier row can be edited after later rows
        // exist.
        if (currentRowIndex < records.size() - 1) {
            long id1 = records.get(currentRowIndex).getDynamicObject("currencyrds").getLong("id");
            DynamicObject currencyrds2 = records.get(currentRowIndex + 1).getDynamicObject("currencyrds");
            if (currencyrds2 != null) {
                long id2 = currencyrds2.getLong("id");
                if (id1 == id2) {
                    this.getView().showErrorNotification(ResManager.loadKDString("相邻币别不能相同", "EntityMemberEdit_20","fi-bcm-formplugin", new Object[0]));
                    this.getModel().setValue("currencyrds", null, currentRowIndex);
                }
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The parent's loading runs first. The member's node type then decides which stored-node
        // locks apply below.
        super.afterLoadData(e);
        DimNodeType nodeType = this.getNodeType();
        DynamicObject entitypart =(DynamicObject) this.getModel().getValue("entitypart");
        // When an entity part is set, it supplies the outer-organisation flag and the account
        // type.
        if (entitypart != null) {
            // 根据实体部分带出外部组织和账户类型
            this.getModel().setValue("isouterorg", entitypart.getBoolean("isouterorg"));
            this.getModel().setValue("accounttype",entitypart.getLong("accounttype.id"));
        }

        // 存储节点根据上级是否已有独立法人控制独立法人是否可编辑
        if (nodeType == DimNodeType.STORE) {
            // For stored nodes, the independent flag is editable only when checkCanEditIndependent
            // finds no independent ancestor.
            boolean canEdit = checkCanEditIndependent();
            this.getView().setEnable(canEdit, isindependentorg);
            // 系统预置成员不能编辑名称
            String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
            final String selectFields = "issysmember";
            QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(id));
            QFilter[] filters = {fdimenId};
            // The issysmember value is read from the tree record whose id the caller passed.
            // Values 0 and 2 lock name and simple name, and other values leave them as they are.
            DynamicObject dcs =  QueryServiceHelper.queryOne(this.getTreeModelType(), selectFields, filters);
            if (dcs.getInt("issysmember") == 2 || dcs.getInt("issysmember") == 0) {
                this.getView().setEnable(false, "name");
                this.getView().setEnable(false, "simplename");
            }
        }

        //根据存储类型为成员设置指派组信息
        PermClassEntityHelper.loadPermClass(this.getModel(),
                this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
                StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype")));

        //若是共享类型只读
        if (StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype"))) {
            this.getView().setEnable(false, "permclass");
        }

        // Locks that depend on existing OLAP data only apply when the member has a number. Data
        // under the member in the Entity dimension locks the currency.
        if (this.getModel().getValue("number") != null) {
            List<String> nums = new ArrayList<>();
            nums.add((String) this.getModel().getValue("number"));
            if (this.checkExistsMem(nums, "Entity")) {
                this.getView().setEnable(false, "currency");
            }
            boolean isOuter = (boolean) this.getModel().getValue(isouterorg);
            boolean isInner = (boolean) this.getModel().getValue(isinnerorg);
            long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            // checkData is true when the model's isAdjustHierarchyIC option is off. The inner and
            // outer flags are then locked if the member is either one and has data in the
            // InternalCompany dimension.
            boolean checkData=!ConfigServiceHelper.getBoolParam(modelId,"isAdjustHierarchyIC");
            if (checkData && (isOuter || isInner) && this.checkExistsMem(nums, "InternalCompany")) {
                this.getView().setEnable(false, isinnerorg, isouterorg);
            }
        }
        // The currency field is disabled for every loaded member, whatever the checks above found.
        this.getView().setEnable(false, "currency");

        // 非根节点且方案不是法人视图时，不允许新增同级
        DynamicObject cslscheme = (DynamicObject) this.getModel().getValue("cslscheme");
        Integer level = (Integer)this.getModel().getValue("level");
        if (level.intValue() != 1 && !cslscheme.getBoolean("islegalorgview")) {
            this.getView().setEnable(false, "baritemaddlevel");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A new member may be independent only when checkCanEditIndependent finds no independent
        // ancestor. That single result sets both the flag's value and whether it can be edited.
        boolean canEdit = checkCanEditIndependent();
        // With the open parameter present, a Base64-serialized map supplies the control
        // organisation, the currency and the inner and outer flags to copy. Otherwise inner
        // organisation defaults to the same value as canEdit.
        if (this.getView().getFormShowParameter().getCustomParam("open")!=null){
            Map<String,Object> temp = (Map) SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("map"));
            if (temp.get("ctrlorg")!=null){
                this.getModel().setValue("ctrlorg", ((DynamicObject)temp.get("ctrlorg")).get("id"));
            }
            if (temp.get("currency")!=null){
                this.getModel().setValue("currency", ((DynamicObject)temp.get("currency")).get("id"));
            }
            this.getModel().setValue("isinnerorg", temp.get("isinnerorg"));
            this.getModel().setValue("isouterorg", temp.get("isouterorg"));
        } else {
            this.getModel().setValue(isinnerorg, canEdit);
        }

        this.getModel().setValue(isindependentorg, canEdit);
        this.getView().setEnable(canEdit, isindependentorg);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Exchange-rate members cannot be saved, and no sibling can be added to them.
        boolean isexchangerate = (boolean) this.getModel().getValue("isexchangerate");
        if (isexchangerate){
            this.getView().setEnable(false,"bar_save","baritemaddlevel");
        }

        // An id of "0" marks a member not yet saved, which takes the new-member branch below.
        String orgMemberId = this.getModel().getValue("id").toString();
        boolean isIndependentOrg = (boolean) this.getModel().getValue(isindependentorg);

        // 若已是独立法人公司，则控股组织不能编辑
        if (isIndependentOrg) {
            this.getView().setEnable(false, "ctrlorg");
        }
        // The merger node control is always hidden on this form.
        this.hideOrShowControl(false, "mergernode");

        if (!"0".equals(orgMemberId)) {
            // For a saved member: the control-organisation list is restricted to independent
            // descendants, a disabled latest business change locks the form, and change rows are
            // locked by row count.
            QFilter filter = orgMemberFilter();
            BasedataEdit source = this.getControl("ctrlorg");
            source.setQFilter(filter);
            this.bizChangeRecordCtrl();
            this.lockControls();
        } else {
            //若是创建节点的数据，则默认设置首条变更记录生效日期为模型起始日期，控制变更记录不可编辑
            String modelId=(String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            // For a new member, each table's first row becomes effective from the model's begin
            // date. Name, simple name and name effective date are locked on row 0, as are currency
            // and currency effective date. All pending-row flags are set, and addNew is recorded
            // in the cache.
            Date beginDate=EntityVersioningUtil.getModelBeginDate(modelId);
            DynamicObject nameRow=this.getModel().getEntryEntity(namechangerds).get(0);
            nameRow.set("nameeffdate",beginDate);
            ((FieldEdit)this.getControl("namerds")).setEnable("",false,0);
            ((FieldEdit)this.getControl("simplenamerds")).setEnable("",false,0);
            ((FieldEdit)this.getControl("nameeffdate")).setEnable("",false,0);
            this.getView().updateView(namechangerds);

            DynamicObject bizRow=this.getModel().getEntryEntity(bizchangerds).get(0);
            bizRow.set("bizeffdate", beginDate);
            // The first business row of a new member starts with the initial newly-added change
            // type.
            bizRow.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
            this.getView().updateView(bizchangerds);

            DynamicObject currencyRow=this.getModel().getEntryEntity(currencychangerds).get(0);
            ((FieldEdit)this.getControl("currencyrds")).setEnable("",false,0);
            ((FieldEdit)this.getControl("currencyeffdate")).setEnable("",false,0);
            currencyRow.set("currencyeffdate", beginDate);
            this.getView().updateView(currencychangerds);

            this.setNewRowCache("true");
            this.getPageCache().put("addNew","true");
        }
        // Runs for both new and saved members, after the row locks, to rebuild the change-type
        // items and restore each row's type.
        initBizChangeType();
        // 界面打开初始化提示
        PropertyChangeTips.afterOpenPage(this.getModel(), this.getView());
    }

    /**
     * 保存完成时锁住已生效下的信息
     */
    private void lockControlsAfertSave() {
        // After a save, a table with one row keeps that row editable and a table with several rows
        // is locked in full. An empty table is left alone. Unlike lockControls, this also covers
        // expiry dates and applies no storage-type or shared-name rule.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(bizchangerds);
        int bizChangeSize = entryEntity.size();
        // 业务变更只有一行时可编辑
        if (bizChangeSize == 1) {
            this.setBizChangeStatus(true, 0);
        } else if (bizChangeSize > 1) {
            for (int i = 0; i < bizChangeSize; i++) {
                this.setBizChangeStatus(false, i);
            }
        }

        // 名称变更
        DynamicObjectCollection entryEntityName = this.getModel().getEntryEntity(namechangerds);
        int nameSize = entryEntityName.size();
        // A single name row lets name and simple name be edited, but its effective date stays
        // locked.
        if (nameSize == 1) {
            this.setNameStatus(true, 0);
            this.setNameeffdateStatus(false, 0);
        } else if (nameSize > 1) {
            for (int i = 0; i < nameSize; i++) {
                this.setNameStatus(false, i);
                this.setNameeffdateStatus(false, i);
            }
        }

        // 币别变更
        DynamicObjectCollection entryEntityCurrency = this.getModel().getEntryEntity(currencychangerds);
        int size = entryEntityCurrency.size();
        if (size == 1) {
            this.setCurrencyStatus(true, 0);
        } else if (size > 1) {
            for (int i = 0; i < size; i++) {
                this.setCurrencyStatus(false, i);
            }
        }
    }

    /**
     * Passing a row index makes setEnable act only on that row's cells of the listed fields.
     */
    private void setCurrencyStatus(Boolean flag,int index) {
        this.getView().setEnable(flag, index, "currencyrds", "currencyeffdate", "currencyexpdate");
    }

    private void setNameStatus(Boolean flag,int index) {
        this.getView().setEnable(flag, index, "namerds", "simplenamerds", "nameexpdate");
    }

    private void setNameeffdateStatus(Boolean flag,int index) {
        this.getView().setEnable(flag, index, "nameeffdate");
    }

    private void setBizChangeStatus(Boolean flag,int index) {
        this.getView().setEnable(flag, index, "changetype", "bizeffdate", "bizexpdate");
    }

    /**
     * 变更记录只有一行时可编辑，多行时锁定已有记录
     */
    private void lockControls() {
        // 币别变更
        DynamicObjectCollection currencychangerdCol = this.getModel().getEntryEntity(currencychangerds);
        // A single currency row gets its currency cell enabled through the field control and its
        // dates through the view. With more rows, only the currency and its effective date are
        // locked on every row, so expiry dates are not touched here.
        int size = currencychangerdCol.size();
        if (size ==1){
            ((FieldEdit)this.getControl("currencyrds")).setEnable("",true,0);
            this.getView().setEnable(true,0,"currencyeffdate");
            this.getView().setEnable(true,0,"currencyexpdate");
        }
        if (size>1){
            for(int i=0;i<size;i++){
                ((FieldEdit)this.getControl("currencyrds")).setEnable("",false,i);
                this.getView().setEnable(false,i,"currencyeffdate");
            }
        }


        // 业务变更
        DynamicObjectCollection bizchangerdsCol = this.getModel().getEntryEntity(bizchangerds);
        // Business rows follow the same rule for change type and effective date. An empty table is
        // skipped.
        if (!bizchangerdsCol.isEmpty()){
            if (bizchangerdsCol.size() ==1){
                this.getView().setEnable(true,0,"changetype");
                this.getView().setEnable(true,0,"bizeffdate");
            }else{
                for (int i=0;i<bizchangerdsCol.size();i++){
                    this.getView().setEnable(false,i,"changetype");
                    this.getView().setEnable(false,i,"bizeffdate");
                }
            }
        }

        // 名称变更
        DynamicObjectCollection namechangerdsCol = this.getModel().getEntryEntity(namechangerds);
        if (!namechangerdsCol.isEmpty()){
            // 若是开启了“编辑共享类型名称权限”的配置，则下面的名称属性就不能锁控制了
            long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
            boolean canEdit = ConfigServiceHelper.getBoolParam(modelId, "isEditShareMember");
            String sType = (String) this.getModel().getValue("storagetype");
            if (namechangerdsCol.size()==1 && (!StorageTypeEnum.SHARE.index.equals(sType) || canEdit)){
                // 名称、简称可编辑
                this.getView().setEnable(true,0,"namerds");
                this.getView().setEnable(true,0,"simplenamerds");
                this.getView().setEnable(false,0,"nameeffdate");
            }else{
                // 名称、简称不可编辑
                for (int i=0;i<namechangerdsCol.size();i++){
                    this.getView().setEnable(false,i,"namerds");
                    this.getView().setEnable(false,i,"simplenamerds");
                    this.getView().setEnable(false,i,"nameeffdate");
                }
            }
        }

        // 屏蔽维度配置案例中，部分控件不可编辑
        String pageItem = (String) this.getView().getFormShowParameter().getCustomParam("pageItem");
        // When the form is opened from the show_table page item, the shield-dimension field is
        // locked and parent name, aggregation and long number are hidden.
        if ("show_table".equals(pageItem)){
            this.getView().setEnable(false, "shielddim");
            this.getView().setVisible(false, "parentname","aggoprt","longnumber");
        }

        // Root-level adjustments run last, so they override any enabling done above.
        setRootMemberProp();
    }

    private void setRootMemberProp() {
        // 根节点隐藏并禁用不需要填写的属性
        Integer level = (Integer)this.getModel().getValue("level");
        // Level 1 is the top of the tree. The advanced panel is hidden, and the listed member
        // attributes are disabled.
        if (level.intValue() == 1) {
            this.getView().setVisible(false, "advconap2");
            this.getView().setEnable(false,"simplename", isindependentorg, "ctrlorg","shielddim",
                    isinnerorg,isouterorg,"permclass","accounttype");
        }
    }

    // 最新业务变更为禁用时，所有变更字段及相关按钮都不可编辑
    private void bizChangeRecordCtrl(){
        // Only the last business row decides. If its change type is the disable value, sibling
        // creation, the content and advanced panels, both row buttons and the name and currency
        // tables are disabled, and every row's change type is locked.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(bizchangerds);
        if (entryEntity.size() > 0 && entryEntity.get(entryEntity.size() - 1).getString("changetype").equals(OrgBizChangeTypeEnum.disable.getValue())) {
            this.getView().setEnable(false,"baritemaddlevel","conentpanel","advconap","permadv","addrow","deleterow", namechangerds,currencychangerds);
            for (int i=0;i<entryEntity.size();i++){
                this.getView().setEnable(false,i,"changetype");
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The parent runs first. Unless the form is opened to edit an existing member, the
        // consolidation scheme the caller passed is written into the model before binding.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        OperationStatus status = formShowParameter.getStatus();
        if (!status.equals(OperationStatus.EDIT)){
            this.getModel().setValue(cslscheme, formShowParameter.getCustomParam(cslscheme));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // A control organisation that has a copyfrom reference is replaced by the member it was
        // copied from, so the stored value points at the source member.
        if (this.getModel().getValue("ctrlorg")!=null) {
            long  ctrlOrgId = ((DynamicObject)this.getModel().getValue("ctrlorg")).getLong("id");
            QFilter filter = new QFilter("id","=",ctrlOrgId);
            DynamicObject ctrlOrg = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree","id, name, number, copyfrom",new QFilter[]{filter});
            if (ctrlOrg != null && null != ctrlOrg.getDynamicObject("copyfrom")) {
                long basicOrgId = ctrlOrg.getDynamicObject("copyfrom").getLong("id");
                this.getModel().setValue("ctrlorg", basicOrgId);
            }
        }

        // The property rows are captured before every operation, not only save. removeTempDis
        // compares them after a successful save.
        DynamicObjectCollection dynamicObjects = queryProperty((String) (this.getView().getFormShowParameter().getCustomParam("id")));
        this.getPageCache().put(CACHE_DPROPERTYVALUE, ObjectSerialUtil.toByteSerialized(dynamicObjects));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        final String callBackId = event.getCallBackId();
        int result = event.getResult().getValue();
        // Confirmation under the bar_save id invokes save on Yes, and anything else does nothing.
        if ("bar_save".equals(callBackId) && MessageBoxResult.Yes.getValue() == result) {
            this.getView().invokeOperation("save");
        } else if ("deleterow".equals(callBackId) && MessageBoxResult.Yes.getValue() == result) {
            IPageCache pageCache = this.getPageCache();
            String currentTab = ((Tab)this.getControl(change_tab)).getCurrentTab();
            if (namechangerds_tab.equals(currentTab)) {
                int nameRowCount = this.getModel().getEntryRowCount(namechangerds);
                // The first row can never be deleted. Only the last row is removed, and the row
                // above then loses its expiry date. For example, with three name rows, index 2 is
                // deleted and index 1's expiry is cleared.
                if (nameRowCount == 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能删除首条数据。", "EntityMemberEdit_22","fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // 当前操作的是已生效名称变更记录
                if (validChangeRdPreventDeletion(nameRowCount, "nameRd")) {
                    return;
                }
                this.getModel().deleteEntryRow(namechangerds, nameRowCount-1);
                this.getModel().setValue("nameexpdate", null, nameRowCount - 2);
                pageCache.put(hasnamerow, "false");
            } else if (bizchangerds_tab.equals(currentTab)) {
                int bizRowCount = this.getModel().getEntryRowCount(bizchangerds);
                if (bizRowCount == 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能删除首条数据。", "EntityMemberEdit_22","fi-bcm-formplugin", new Object[0]));
                    return;
                }
                this.getModel().deleteEntryRow(bizchangerds, bizRowCount-1);
                this.getModel().setValue("bizexpdate", null, bizRowCount - 2);
                pageCache.put(hasbizrow, "false");
            } else {
                int currRowCount = this.getModel().getEntryRowCount(currencychangerds);
                if (currRowCount == 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能删除首条数据。", "EntityMemberEdit_22","fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Currency rows get the same in-force protection as name rows before the last one
                // is removed.
                if (validChangeRdPreventDeletion(currRowCount, "currRd")) {
                    return;
                }
                this.getModel().deleteEntryRow(currencychangerds, currRowCount-1);
                this.getModel().setValue("currencyexpdate", null, currRowCount - 2);
                pageCache.put(hascurrencyrow, "false");
            }
         // 是否独立法人时若下级为独立法人则进行处理
        } else if ((isindependentorg + "_confirm").equals(callBackId)){
            // Yes keeps the independent flag, clears and locks the control organisation, and turns
            // inner organisation on when neither inner nor outer is set. Any other answer unchecks
            // the flag again.
            if (MessageBoxResult.Yes.getValue() == result) {
               // 选是则清空控股组织
                this.getModel().setValue("ctrlorg", "");
                this.getView().setEnable(false, "ctrlorg");
                boolean isOuter = (boolean) this.getModel().getValue(this.isouterorg);
                boolean isInner = (boolean) this.getModel().getValue(this.isinnerorg);
                if (!isInner&&!isOuter){
                    this.getModel().setValue(isinnerorg,true);
                }

             } else {
               this.getModel().setValue(this.isindependentorg,false);
               this.getView().updateView(this.isindependentorg);
            }
        }
    }

    /**
     * Acts only on a member whose id is 0. It stamps the first business row with user and time,
     * and copies the header name and simple name into the first name row. The first currency row
     * gets the header currency and the model begin date. Saved members are left untouched.
     */
    private void initChangeRecord() {
        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        Date beginDate = EntityVersioningUtil.getModelBeginDate(modelId);
        String userId = RequestContext.get().getUserId();
        Date currentDate = TimeServiceHelper.now();
        DynamicObjectCollection bizRecord = this.getModel().getEntryEntity(bizchangerds);
        DynamicObjectCollection nameRecord = this.getModel().getEntryEntity(namechangerds);
        DynamicObjectCollection currencyRecord = this.getModel().getEntryEntity(currencychangerds);
        // Any get(0) below expects the first row that afterBindData prepared for a new member.
        Long id = (Long) this.getModel().getValue("id");

        if (id.longValue() == 0L) {
            DynamicObject biz = bizRecord.get(0);
            biz.set("bizmodifier", userId);
            biz.set("bizmodifytime", currentDate);

            DynamicObject name = nameRecord.get(0);
            name.set("namerds", this.getModel().getValue("name"));
            name.set("simplenamerds", this.getModel().getValue("simplename"));
            name.set("namemodifier", userId);
            name.set("namemodifytime", currentDate);

            DynamicObject currency = currencyRecord.get(0);
            currency.set("currencyrds",this.getModel().getValue("currency"));
            currency.set("currencyeffdate", beginDate);
            currency.set("currencymodifier", RequestContext.get().getUserId());
            currency.set("currencymodifytime", currentDate);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The parent handles the operation first. Only the save operation is processed further.
        String key = e.getOperateKey();
        // 保存操作
        if ("save".equals(key)) {
            // A save counts as successful only when both the validation result and the operation
            // result report success.
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
            if (issuccess) {
                // Setting datachange to false lets beforeClosed skip the unsaved-changes check.
                this.getPageCache().put("datachange", "false");
                // 保存成功后刷新界面并锁定名称
                this.getView().updateView("shownumber");
                this.getView().updateView("name");
                this.getView().updateView("simplename");
                this.getView().updateView("currency");
                this.getView().updateView(namechangerds);
                this.getView().updateView(currencychangerds);
                this.getView().setEnable(false, "name");
                this.getView().setEnable(false, "simplename");

                // 保存成功了才锁住已生效下的信息
                this.lockControlsAfertSave();
                // 重置新增行标记
                this.setNewRowCache("false");

                Long modelId =((DynamicObject)this.getModel().getValue("model")).getLong("id");
                // 名称时效性处理,如果共享，则先在共享的地方处理好了，就不需要从机构成员这里处理
                String storageType =(String) this.getModel().getValue("storagetype");
                // Non-shared members push their name and simple name to the company member tree
                // every time. They push them to the intercompany tree too when inner or outer is
                // set.
                if (!StorageTypeEnum.SHARE.index.equals(storageType)) {
                    String number = (String)this.getModel().getValue("number");
                    Object name = this.getModel().getValue("name");
                    Object simplename = this.getModel().getValue("simplename");
                    boolean isCompanyEnt = (boolean)this.getModel().getValue(this.isinnerorg);
                    boolean isOuterOrg = (boolean)this.getModel().getValue(this.isouterorg);
                    // 内部公司和外部组织都需要更新名称信息
                    if (isCompanyEnt || isOuterOrg) {
                        DimensionEditHelper.updateDimensionName("bcm_icmembertree", modelId, number, name, simplename);
                    }
                    DimensionEditHelper.updateDimensionName("bcm_mycompanymembertree", modelId, number, name, simplename);
                }

                // 设置为独立法人时，需要将下级变为非独立法人
                if ((boolean) this.getModel().getValue(isindependentorg)) {
                    // An independent member that is not a leaf turns off the flag on every
                    // descendant matched by long-number prefix. All of them are saved in one call,
                    // on each successful save while the flag is set.
                    if (!(boolean)this.getModel().getValue("isleaf")) {
                        QFilter qf1 = new QFilter("model","=",modelId);
                        QFilter qf2 = new QFilter("longnumber","like",this.getModel().getValue("longnumber").toString() + "!%");
                        DynamicObject[] allChildren = BusinessDataServiceHelper.load("bcm_entitymembertree","id,"+this.isindependentorg,new QFilter[]{qf1,qf2},null);
                        for (DynamicObject dot:allChildren){
                            dot.set(this.isindependentorg,false);
                        }
                        SaveServiceHelper.save(allChildren);
                    }
                }

                // 属性值有变化时清除模板分发缓存
                removeTempDis(modelId);
            } else {
                // A failed save keeps the form marked as changed, so closing still prompts.
                this.getPageCache().put("datachange", "true"); // 重新激活保存
            }
            // These run after every save attempt, whether it succeeded or not.
            this.bizChangeRecordCtrl();
            // 保存后设置成员的指派组
            PermClassEntityHelper.savePermClass(this.getModel(),
                    this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
                    this.getView().getFormShowParameter().getStatus());
        }
    }

    /**
     * Compares the property rows captured before the operation with the current ones. Equal counts
     * with every old id present among the new ones count as unchanged. Otherwise the snapshot is
     * removed, and the model's template dispense cache is cleared by model number.
     */
    private void removeTempDis(long modelId) {
        // 当前属性值
        DynamicObjectCollection newDObjects = queryProperty((String) (this.getView().getFormShowParameter().getCustomParam("id")));
        // 原缓存属性值
        DynamicObjectCollection oldDObjects = (DynamicObjectCollection)
                ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(CACHE_DPROPERTYVALUE));
        boolean isNoChange = false;
        // 若两者为空，说明原未填写属性，可直接认定为数据未修改
        if (newDObjects.size() == 0 && oldDObjects.size() == 0) {
            isNoChange = true;
        }else if (newDObjects.size() == oldDObjects.size()) {
            // 数量相同时，比较新旧属性id是否一致
            List<Long> oldList = new ArrayList<>(16);
            int count = 1;
            for (int i=0;i<oldDObjects.size();i++) {
                // Row i is read from column dpropertyid plus (i + 1): row 0 reads dpropertyid1 and
                // row 1 reads dpropertyid2.
                oldList.add(oldDObjects.get(i).getLong("dpropertyid" + count));
                count++;
            }
            List<Long> newList = new ArrayList<>(16);
            count = 1;
            for (int i=0;i<newDObjects.size();i++) {
                newList.add(newDObjects.get(i).getLong("dpropertyid" + count));
                count++;
            }
            // Order does not matter: old ids [5, 7] and new ids [7, 5] count as unchanged.
            isNoChange = oldList.stream().allMatch(oldId -> newList.contains(oldId));
        } else{
            isNoChange = false;
        }

        // 属性字段修改过，则清除缓存
        if (!isNoChange) {
            this.getPageCache().remove(CACHE_DPROPERTYVALUE);
            AppCacheServiceHelper.removeTemplateDispenseCache((MemberReader.findModelNumberById(modelId)));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
       // The parent runs first. Without a datachange flag the platform default applies; "false"
       // turns off the data-change check, and any other value turns it on.
       super.beforeClosed(e);
        String datachange = this.getPageCache().get("datachange");
        if (datachange != null) {
            if ("false".equals(datachange)) {
                e.setCheckDataChange(false);
            } else {
                e.setCheckDataChange(true);
            }
        }
    }

    @Override
    protected String getModelType() {
        // Member entity key supplied to the parent class.
        return "bcm_entitymember";
    }

    @Override
    protected String getTreeModelType() {
        // Tree entity key, also used for the system-member lookup in afterLoadData.
        return "bcm_entitymembertree";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The control-organisation list gets its filter replaced and its caption set. The currency
        // change picker gets a model-currency filter added. Every other field goes to the parent's
        // handler.
        if ("ctrlorg".equals(evt.getProperty().getName())) {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            QFilter filter = orgMemberFilter();
            param.getListFilterParameter().setFilter(filter);
            param.setCaption(getCtrl_org());
        }else if ("currencyrds".equals(evt.getProperty().getName())){
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            QFilter filter = currencyFilter();
            param.getListFilterParameter().getQFilters().add(filter);
        } else {
            super.beforeF7Select(evt);
        }

    }
    /**
     * Collects the numbers of all currency members in this model and returns a filter that shows
     * base currencies whose number is in that set. A model with no currency members yields an
     * empty set.
     */
    private QFilter currencyFilter() {
        Long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");//模型id

        // 模型下的币别成员
        QFilter modelQf= new QFilter("model","=", modelId);
        DynamicObjectCollection numbers =  QueryServiceHelper.query("bcm_currencymembertree","number",new QFilter[]{modelQf});
        Set<String> numberSet = numbers.stream().map(x -> x.getString("number")).collect(Collectors.toSet());
        return new QFilter("number", "in", numberSet);
    }

    private QFilter orgMemberFilter() {

        // A leaf has no descendants, so it gets the filter 1 = 2, which matches nothing.
        boolean isLeaf = (boolean)this.getModel().getValue("isleaf");
        if (isLeaf){
            return QFilter.of("1 = 2");
        }

        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        String longNumber = (String) this.getModel().getValue("longnumber");
        // Ids of independent descendants, with shared descendants resolved to their source
        // members.
        Set<Long> ids = queryAllChildLeafList(modelId, longNumber);

        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("id", "in", ids.toArray()));
        return filter;
    }

    /**
     * Collects the ids of independent members at any depth below the given long number, not only
     * leaves. The results land in a set, so repeated ids appear once.
     */
    private Set<Long> queryAllChildLeafList(Long modelId, String longNumber) {
        QFilter filter= new QFilter("model","=", modelId);
        filter.and(new QFilter("longnumber","like",longNumber +"!%"));
        filter.and(new QFilter("isindependentorg", "=", "1"));
        Set<Long> idList = new HashSet<>(16);
        QueryServiceHelper
                .query("bcm_entitymembertree", "id, name, number, parent, storagetype, copyfrom", filter.toArray())
                .forEach(o -> {
                    // A shared row is swapped for its source member, found through the member
                    // cache by copyfrom. The source is kept only if it is found and its own
                    // independent property is true.
                    if (o.getString("storagetype").equals(StorageTypeEnum.SHARE.index)) {
                        // 共享类型无属性，需要获取源
                        IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, o.getLong("copyfrom"));
                        if (IDNumberTreeNode.NotFoundTreeNode !=entity && (boolean)entity.getProperty("isindependentorg")) {
                            idList.add(entity.getId());
                        }
                    } else {
                        idList.add(o.getLong("id"));
                    }
                });
        return idList;
    }

    /**
     * Applies one visibility value to every listed control key.
     */
    private void hideOrShowControl(boolean flag,String... controlKeys){
        IFormView view = this.getView();
        for(String key : controlKeys){
            view.setVisible(flag,key);
        }
    }

    /**
     * 若不是顶层就需要判断父级的是否为独立法人，是的话就不能编辑了
     * @return 返回是否能编辑
     */
    private boolean checkCanEditIndependent(){
        // Reads the long number of the member whose id the caller passed. It asks for its
        // ancestors, with the include option on only when actionName is baritemaddsub, and returns
        // false as soon as any result is independent.
        String id =(String)(this.getView().getFormShowParameter().getCustomParam("id"));
        String action = (String)this.getView().getFormShowParameter().getCustomParam("actionName");
        String longNum=QueryDimensionServiceHelper.getMemMsgById(id,"bcm_entitymembertree").getString("longnumber");
        String modelId=(String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        boolean isInclude = (action != null && action.equals("baritemaddsub"));
        DynamicObjectCollection parents = QueryDimensionServiceHelper.getOrgParents(modelId,longNum,isInclude,isindependentorg);
        for(DynamicObject dot:parents){
            if (dot.getBoolean(isindependentorg)){
                // 上级组织已存在独立法人组织，则返回是否可编辑为N
                return false;
            }
        }
        return true;
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // The business tab always shows deleterow and enables addrow. Shared members hide
        // deleterow on the currency tab, and on the name tab when the model's isEditShareMember
        // option is off.
        String tabKey = evt.getTabKey();
        String storageType = (String)this.getModel().getValue("storagetype");
        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        boolean canEdit = ConfigServiceHelper.getBoolParam(modelId, "isEditShareMember");
        // 点击业务变更页修改为启用
        if (bizchangerds_tab.equals(tabKey)) {
            this.getView().setVisible(true,"deleterow");
            this.getView().setEnable(true,"addrow");
        } else {
            // 共享类型在币别页签，或不可编辑共享名称时的名称页签，隐藏删除按钮
            if (StorageTypeEnum.SHARE.index.equals(storageType)) {
                if ((namechangerds_tab.equals(tabKey) && !canEdit) || currencychangerds_tab.equals(tabKey)) {
                    this.getView().setVisible(false, "deleterow");
                }
            }
        }

        // 非存储类型的币别页签：新增置灰，首行币别不可编辑
        if (!StorageTypeEnum.STORAGE.index.equals(storageType) && currencychangerds_tab.equals(tabKey)) {
            this.getView().setEnable(!currencychangerds_tab.equals(tabKey), "addrow");
            ((FieldEdit)this.getControl("currencyrds")).setEnable("", false, 0);
            ((FieldEdit)this.getControl("currencyeffdate")).setEnable("",false, 0);
        } else {
            this.getView().setEnable(true, "addrow");
            this.getView().setEnable(true, "deleterow");
        }

        // 若是共享类型,则新增不可用
        if (StorageTypeEnum.SHARE.index.equals(storageType) && !canEdit && namechangerds_tab.equals(tabKey)) {
            this.getView().setEnable(false, "addrow");
        }else if (!StorageTypeEnum.STORAGE.index.equals(storageType) && currencychangerds_tab.equals(tabKey)) {
            this.getView().setEnable(false, "addrow");
        }else {
            this.getView().setEnable(true, "addrow");
            this.getView().setEnable(true, "deleterow");
            this.getView().setVisible(true, "deleterow");
        }
    }

    /**
     * Looks at the last row of the table chosen by type (nameRd, currRd or bizRd, any letter case)
     * and returns true to block deletion. Rows that are unsaved (no modifier or id 0), or missing
     * either date, are never blocked. An unknown type leaves the modifier null and returns false.
     */
    private boolean validChangeRdPreventDeletion(int nameRowCount, String type) {
        // A row count below one blocks deletion outright.
        if (nameRowCount < 1) {
            return true;
        }
        Date effDate = null;
        Date expDate = null;
        String modifier = null;
        Long id = 0L;
        if (type.equalsIgnoreCase("nameRd")) {
            DynamicObjectCollection nameChangeRds = this.getModel().getEntryEntity(namechangerds);
            DynamicObject dynamicObject = nameChangeRds.get(nameRowCount - 1);
            effDate = dynamicObject.getDate("nameeffdate");
            expDate = dynamicObject.getDate("nameexpdate");
            modifier = dynamicObject.getString("namemodifier");
            id = dynamicObject.getLong("id");
        } else if (type.equalsIgnoreCase("currRd")) {
            DynamicObjectCollection nameChangeRds = this.getModel().getEntryEntity(currencychangerds);
            DynamicObject dynamicObject = nameChangeRds.get(nameRowCount - 1);
            effDate = dynamicObject.getDate("currencyeffdate");
            expDate = dynamicObject.getDate("currencyexpdate");
            modifier = dynamicObject.getString("currencymodifier");
            id = dynamicObject.getLong("id");
        } else if (type.equalsIgnoreCase("bizRd")) {
            DynamicObjectCollection nameChangeRds = this.getModel().getEntryEntity(bizchangerds);
            DynamicObject dynamicObject = nameChangeRds.get(nameRowCount - 1);
            effDate = dynamicObject.getDate("bizeffdate");
            expDate = dynamicObject.getDate("bizexpdate");
            modifier = dynamicObject.getString("bizmodifier");
            id = dynamicObject.getLong("id");
        }

        if (null != modifier && id != 0L) {
            // 已保存且当前处于生效期内的记录不允许删除，判断时留有容错时间
            Date today = new Date();
            // The reference instant is now + 1 s − 1 day, and the row is blocked only when it lies
            // strictly between the effective and expiry dates. For example, at noon on day 10 the
            // reference is just after noon on day 9. A row running from day 1 to day 20 is
            // blocked; one effective from day 10 is not.
            if (effDate != null && expDate != null) {
                if (effDate.getTime() < (today.getTime() + TIME_TOLERANCE - TIME_TOLDISPARITY) &&
                        (today.getTime() + TIME_TOLERANCE - TIME_TOLDISPARITY) < expDate.getTime()){
                    this.getView().showTipNotification(ResManager.loadKDString("已在生效期间的记录不能删除。", "EntityMemberEdit_27", "fi-bcm-formplugin", new Object[0]));
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Asks the OLAP service, using the model's number, whether data exists for the given member
     * numbers in the named dimension.
     */
    public boolean checkExistsMem(java.util.List<String> memberNums, String dimensionNum) {

        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        String modelNum = model.getString("number");

        return OlapServiceHelper.hasOlapData(modelNum, memberNums, dimensionNum);
    }

    /**
     * Builds the change-type items from the model's investment change types, sorted by real change
     * type. Types that TreeEntryEntityUtil flags by number are dropped, and so are types that are
     * not default and have change "0". A disable item is then appended.
     */
    private void initBizChangeType(){
        long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
        Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);

        List<ChangeTypeModel> dcs =invChangetypeModel.values().stream().sorted( Comparator.comparing(ChangeTypeModel::getRealChangeType))
                .filter( x-> !TreeEntryEntityUtil.isContainsNumber(x.number()) && (x.GetIsdefault() || !"0".equals(x.change())))
                .collect(Collectors.toList());

        // 追加固定的“禁用”类型，下拉中不展示
        DynamicObject dy= BusinessDataServiceHelper.newDynamicObject("bcm_invchangetype");
        dy.set("name", ResManager.getLocaleString("禁用", "OpItemEnum_26", "fi-bcm-formplugin"));
        dy.set("number", "BD000");
        dcs.add(new ChangeTypeModel(dy));
        if (dcs !=null && dcs.size() >0){
            ComboEdit comboEdit =(ComboEdit)this.getControl("changetype");
            java.util.List<ComboItem> items = new ArrayList<>(dcs.size());
            for (ChangeTypeModel dynamicObject :dcs){
                String name = dynamicObject.name();
                String number = dynamicObject.number();
                ComboItem comboItem = new ComboItem(new LocaleString(name),number);
                if (number.equals(OrgBizChangeTypeEnum.disable.getValue())){
                    comboItem.setItemVisible(false);
                }
                items.add(comboItem);
            }
            comboEdit.setComboItems(items);
        }

        // A new member's header change type is set to the initial newly-added value. For a saved
        // member, each row's stored type is written back through the model once the item list has
        // been replaced.
        String orgMemberId = this.getModel().getValue("id").toString();
        if ("0".equals(orgMemberId)){
            this.getModel().setValue("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
        } else {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(bizchangerds);
            if (entryEntity.size() > 0){
                for (int i=0;i< entryEntity.size();i++){
                    this.getModel().setValue("changetype",entryEntity.get(i).getString("changetype"),i);
                }
            }
        }

    }

}
