/*
 * Drives the filter panel of a member-permission report, where the user picks a model, a dimension
 * (member type), members of that dimension and either a user or a group. Choosing a model fills
 * the member-type combo from the model's dimensions, and changing the model or member type clears
 * the choices that depend on it. Clicking the member field opens a modal multi-member picker. Its
 * close callback writes the display names into the member field and a JSON list of values into the
 * page cache under member_num, which beforeQuery forwards to the report query as a custom
 * parameter. verifyQuery caches the model id that the export log later reads, and queries and
 * exports write operation-log entries.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.UserSelectEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Serves as its own single-member F7 handler through getPlugin. handleData and
 * afterSpreadEventHandle have empty bodies, so fuzzy-search and spread events take no action here.
 */
public class MemberPermReportFormPlugin extends AbstractReportFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle, BasedataFuzzySearchListener, BCMBaseFunction {

    /**
     * Keys of form fields, controls and page-cache entries. MEMBER_NUM names only a page-cache
     * entry and never a model field; clearValue relies on this.
     */
    private static final String MODEL                                = "model";
    private static final String ID                                   = "id";
    private static final String GROUP                                = "group";
    private static final String USER                                 = "user";
    private static final String ORG                                  = "org";
    private static final String MEMBERTYPE                           = "membertype";
    private static final String DIMENSIONMAP                         = "dimensionMap";
    private static final String NUMBER                               = "number";
    private static final String NAME                                 = "name";
    private static final String MEMBER                               = "member";
    private static final String FI_BCM_FORMPLUGIN                    = "fi-bcm-formplugin";
    private static final String MEMBER_NUM                           = "member_num";
    private static final String QUERYSELECT                          = "queryselect";
    private static final String ISINCLUDEALLSUB                      = "isIncludeAllSub";
    private static final String DIMTYPE                              = "dimtype";
    private static final String DIM_BCM_MODEL                        = "DIM_BCM_MODEL";
    private static final String DSEQ                                 = "dseq";
    private static final String ISCALTYPE                            = "iscaltype";
    private static final String FIELDMAPPED                          = "fieldmapped";
    private static final String ISLEAF                               = "isleaf";
    private static final String EXPORTEXCEL                          = "exportexcel";
    /**
     * Separator used by loadDimension to join a dimension's id and name into one cached string.
     */
    private static final String SPLIT_KEY                            = ":";

    private static final String DATAPERMLOG                          = "datapermlog";
    private static final String BCM_DATAPERM_LOG                     = "bcm_dataperm_log";
    private static final String MODEL_ID                             = "model.id";
    private static final String DT_AS_RPT_SELECT_MEMBER_CLOSE        = "dt_as_rpt_select_member_close";

    /**
     * Model and user F7 lookups are routed to beforeF7Select, clicks on the member field to click,
     * and toolbar items to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        // 体系字段增加F7过滤监听
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(MODEL);
        basedataEdit.addBeforeF7SelectListener(this);
        BasedataEdit basedataEditUser = (BasedataEdit) this.getControl(USER);
        basedataEditUser.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[] { MEMBER });
        this.addItemClickListeners(new String[] { "toolbarap" });
    }


    /**
     * Member type is checked before model, so only the first missing value is reported. Only after
     * both pass are the model id and member type cached. afterDoOperation reads the cached model
     * id, so the export log depends on a query having passed this check first.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo.getString(MEMBERTYPE) == null) {
            getView().showTipNotification(ResManager.loadKDString("维度成员类型不能为空。", "MemberPermReportFormPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        if (filterInfo.getString(MODEL) == null) {
            getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "MemberPermReportFormPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        // The model filter value is a DynamicObject, and only its id string is kept in the cache.
        getPageCache().put(MODEL, ((DynamicObject) filterInfo.getValue(MODEL)).getString(ID));
        getPageCache().put(MEMBERTYPE, filterInfo.getString(MEMBERTYPE));
        return super.verifyQuery(queryParam);
    }

    /**
     * Shows either the user or the group field according to queryselect, then picks a default
     * model and loads its dimensions.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if ("1".equals(getModel().getValue(QUERYSELECT))) {
            getView().setVisible(Boolean.FALSE, GROUP);
            getView().setVisible(Boolean.TRUE, USER);
        } else if ("2".equals(getModel().getValue(QUERYSELECT))) {
            getView().setVisible(Boolean.TRUE, GROUP);
            getView().setVisible(Boolean.FALSE, USER);
        }
        String modelId = null;
        // Models the current user is limited to within the current app. A remembered model outside
        // this set is dropped. For example, with the set {101, 102} and a remembered "103",
        // modelId becomes null, the model field is blank and the member-type combo is not loaded.
        Set<Long> set = MemberPermHelper.getLimitedModelListByUser(ModelUtil.queryApp(getView()));
        Set<Long> setCopy = new HashSet<>(set.size());
        setCopy.addAll(set);
        if (set.size() > 0) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
            if (Objects.nonNull(modelId)) {
                Long modelID = Long.parseLong(modelId);
                if (!setCopy.contains(modelID)) {modelId = null;}
            }
        } else {
            // With no limited models, the user's saved model choice is overwritten with null.
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        }
        getModel().setValue(MODEL, modelId);
        if (modelId != null) {
            loadDimension(Long.parseLong(modelId));
        }
    }

    /**
     * MEMBER_NUM is removed from the page cache, and every other tag is cleared by setting its
     * model value to null.
     */
    private void clearValue(String[] tags) {
        for(String tag : tags) {
            if (Objects.equals(tag, MEMBER_NUM)) {
                this.getPageCache().remove(MEMBER_NUM);
            } else {
                this.getModel().setValue(tag, (Object) null);
            }
        }
    }

    /**
     * Looks the member up by number in the current model and the given dimension. An id of -1
     * means it was not found. It counts as valid only when the stored name equals memberName
     * exactly.
     */
    private boolean checkMember(String memberType, String membernum, String memberName) {
        IDNumberTreeNode member = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.getModelId()), memberType, membernum);
        if (member.getId() == -1L) {
            return false;
        } else {
            if (member.getName().equals(memberName)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The data-permission log button opens the log form in a new main tab. Its page id is this
     * report's page id plus the log form id, so each report page reuses one log tab: a second
     * click activates the existing tab instead of opening another.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (DATAPERMLOG.equals(key)) {
            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();
            String pageId = getView().getPageId() + BCM_DATAPERM_LOG;
            if (mainPageView.getView(pageId) == null) {
                FormShowParameter form = new FormShowParameter();
                form.setFormId(BCM_DATAPERM_LOG);
                form.setPageId(pageId);
                form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                form.getOpenStyle().setTargetKey("_submaintab_");
                parentView.showForm(form);
                // Pushes the queued show-form action to the client through the parent view that
                // opened the tab.
                getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            }
        }
    }

    /**
     * Applies a saved filter scheme. Member types are rebuilt for the scheme's model, and the
     * member type value is cleared because the combo items were just replaced.
     */
    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        this.loadDimension(scheme.getLong(MODEL_ID));
        this.getModel().setValue(MEMBERTYPE, null);
        String querySelectValue = scheme.getString(QUERYSELECT);
        // Visibility follows the scheme's queryselect, and the hidden field's value is cleared so
        // a stale user or group does not stay in the filter.
        this.getView().setVisible(StringUtil.equals(UserSelectEnum.GROUP.getValue(), querySelectValue), GROUP);
        this.getView().setVisible(StringUtil.equals(UserSelectEnum.USER.getValue(), querySelectValue), USER);
        if (StringUtil.equals(UserSelectEnum.GROUP.getValue(), querySelectValue)) {
            this.getModel().setValue(USER, null);
        } else if (StringUtil.equals(UserSelectEnum.USER.getValue(), querySelectValue)) {
            this.getModel().setValue(GROUP, null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Each case clears the values that depend on the changed field, so the filter never mixes
        // members of one dimension with another model or dimension.
        switch(propertyName) {
            case MODEL:
                Object model = this.getModel().getValue(MODEL);
                // An empty string is treated like null. Either way the user, member type and
                // member selections are cleared, and a null model leaves the member-type combo
                // with no items.
                if (!"".equals(model) && model != null) {
                    Long modelid = ((DynamicObject)model).getLong(ID);
                    this.loadDimension(modelid);
                    this.clearValue(new String[] { "user", MEMBERTYPE, MEMBER_NUM, MEMBER });
                } else {
                    this.loadDimension((Long)null);
                    this.clearValue(new String[] { "user", MEMBERTYPE, MEMBER_NUM, MEMBER });
                }
                break;
            case MEMBERTYPE:
                // Members chosen for the previous dimension no longer apply, so the display text
                // and the cached member list are both dropped.
                this.clearValue(new String[] { MEMBER, MEMBER_NUM });
                break;
            case MEMBER:
                String memberName = Objects.toString(this.getModel().getValue(MEMBER), null);
                String membernum = StringUtils.getEmpty();
                if (StringUtils.isEmpty(membernum)) {
                    this.getPageCache().remove(MEMBER_NUM);
                    break;
                }
                Object obmemberid = this.getPageCache().get(MEMBER_NUM);
                if (Objects.nonNull(obmemberid)) {
                    String obmemberidStr = String.valueOf(obmemberid);
                    if (!StringUtil.isEmptyString(obmemberidStr)) {
                        membernum = obmemberidStr;
                    }
                }
                String memberType = this.getModel().getValue(MEMBERTYPE).toString();
                if (!this.checkMember(memberType, membernum, memberName)) {
                    this.getPageCache().remove(MEMBER_NUM);
                }
                break;
            // Here "2" shows the group field and "1" the user field, and the value of the hidden
            // one is set to null.
            case QUERYSELECT:
                String querySelectValue = this.getModel().getValue(QUERYSELECT).toString();
                this.getView().setVisible(StringUtil.equals("2", querySelectValue), GROUP);
                this.getView().setVisible(StringUtil.equals("1", querySelectValue), USER);
                if (StringUtil.equals("2", querySelectValue)) {
                    this.getModel().setValue(USER, null);
                } else if (StringUtil.equals("1", querySelectValue)) {
                    this.getModel().setValue(GROUP, null);
                }
        }
    }

    /**
     * Builds a fresh one-entry map and always sends member_num, using an empty string when no
     * members are cached. The query side therefore never gets a missing key, only an empty value.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        String memNumsStr = this.getPageCache().get(MEMBER_NUM);
        Map<String, Object> customParam = new HashMap<>(1);
        customParam.put(MEMBER_NUM, StringUtils.isEmpty(memNumsStr) ? StringUtils.getEmpty() : memNumsStr);
        queryParam.setCustomParam(customParam);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        // The model lookup is limited by getModelFilter. The user lookup needs a chosen model and
        // only offers users holding permission on it.
        switch(beforeF7SelectEvent.getProperty().getName()) {
            case MODEL:
                ListShowParameter showParameter1 = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList1 = this.getModelFilter();
                showParameter1.setListFilterParameter(new ListFilterParameter(qFilterList1, (String)null));
                break;
            case USER:
                // Cancels the lookup when no model is chosen, because the user filter below is
                // built from the model id.
                if (this.getModel().getValue(MODEL) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "MemberPermReportFormPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Forwards the global boolean parameter P006 under the key isOrgBaseAdmin and asks
                // the lookup to include all subordinates.
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("isOrgBaseAdmin", ConfigServiceHelper.getGlobalBoolParam("P006"));
                beforeF7SelectEvent.getFormShowParameter().setCustomParam(ISINCLUDEALLSUB, Boolean.TRUE);
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // Starts from the control's own filters, or a new list when it has none, and
                // appends the user-id filter to them.
                List<QFilter> qFilterList = ((BasedataEdit)this.getControl(USER)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(16);
                }

                QFilter qf = new QFilter(ID, "in", this.getPermUserIdByModelId(Long.parseLong(((DynamicObject)this.getModel().getValue(MODEL)).getString(ID))));
                qFilterList.add(qf);
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, (String)null));
                break;
            default:
                break;
        }
    }

    /**
     * Returns the union of user ids from perm_userperm rows whose org is the model with dimtype
     * DIM_BCM_MODEL, and from perm_userrole rows whose org is the model. Because the result is a
     * set, users found by both queries appear once. For example, {1, 2} and {2, 3} give {1, 2, 3}.
     */
    private Set<Object> getPermUserIdByModelId(Long modelid) {
        QFBuilder qb = new QFBuilder(ORG, "=", modelid);
        qb.add(new QFilter(DIMTYPE, "=", DIM_BCM_MODEL));
        String selectField = "org,user";
        DynamicObjectCollection records = QueryServiceHelper.query("perm_userperm", selectField, qb.toArray());
        QFBuilder qfBuilder = new QFBuilder(ORG, "=", modelid);
        DynamicObjectCollection roleUser = QueryServiceHelper.query("perm_userrole", selectField, qfBuilder.toArray());
        Set<Object> ids = DynamicObjectCollectionUtil.getFieldSet(records, USER);
        ids.addAll(DynamicObjectCollectionUtil.getFieldSet(roleUser, USER));
        return ids;
    }

    /**
     * A null model id sets the combo to an empty list and leaves the cached dimension map as it
     * was.
     */
    private void loadDimension(Long modelID) {
        ComboEdit comboEdit = (ComboEdit)this.getControl(MEMBERTYPE);
        List<ComboItem> data = new ArrayList<>(16);
        if (modelID != null) {
            QFilter fdimenId = new QFilter("model.id", "=", modelID);
            QFilter[] filters = new QFilter[] { fdimenId };
            // Dimensions are read in dseq order, so the combo items appear in that order.
            DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("bcm_dimension", "number,name,id,ishide", filters, DSEQ);
            Map<String, String> dimensionMapNow = new HashMap<>(dimensionCollection.size());

            for (DynamicObject dimension : dimensionCollection) {
                // The MYCOMPANY dimension is skipped, so it appears neither in the combo nor in
                // the cached map.
                if (!Objects.equals(dimension.getString(NUMBER), DimEntityNumEnum.MYCOMPANY.getNumber())) {
                    // Maps the dimension number to "id:name". For example, id 55 with name Account
                    // becomes "55:Account".
                    dimensionMapNow.put(dimension.getString(NUMBER), new StringJoiner(SPLIT_KEY).add(dimension.getString(ID)).add(dimension.getString(NAME)).toString());
                    data.add(new ComboItem(new LocaleString(dimension.getString(NAME)), dimension.getString(NUMBER)));
                }
            }

            // The map is stored as JSON in the view's page cache under dimensionMap, replacing the
            // map of any earlier model.
            this.getView().getPageCache().put(DIMENSIONMAP, JSON.toJSONString(dimensionMapNow));
        }

        comboEdit.setComboItems(data);
    }

    /**
     * Clicking the member field opens the multi-member picker for the dimension chosen as member
     * type. The user must pick a member type first.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (Objects.equals(MEMBER, key)) {
            Object dimNum = this.getModel().getValue(MEMBERTYPE);
            if (Objects.isNull(dimNum)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择成员类型。", "MemberPermReportFormPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
            } else {
                // Resolves the dimension record from the model id and dimension number. Its dseq,
                // membermodel value and name configure the picker.
                DynamicObject dimDy = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(this.getModelId(), dimNum.toString()));
                String dimName = dimDy.getString(NAME);
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_multiplememberf7b_per");
                formShowParameter.setCustomParam("dimension", dimDy.getString(DSEQ));
                formShowParameter.setCustomParam("IS_VISIBLE_RANGE", Boolean.TRUE);
                formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
                formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", Boolean.TRUE);
                formShowParameter.setCustomParam("dimensionIden", dimDy.getString("membermodel"));
                // Passes the cached selection back to the picker under SELECTED_MEMBER_NUMBER. The
                // JSON is parsed only to check that it reads as a list of strings, and the raw
                // string is what gets passed.
                String memIdsStr = this.getPageCache().get(MEMBER_NUM);
                if (!StringUtils.isEmpty(memIdsStr)) {
                    List<String> memIds = SerializationUtils.fromJsonStringToList(memIdsStr, String.class);
                    if (Objects.nonNull(memIds)) {formShowParameter.setCustomParam("SELECTED_MEMBER_NUMBER", memIdsStr);}
                }

                // The format fills in the dimension name followed by " - ".
                formShowParameter.setCaption(String.format(ResManager.loadKDString("%s成员选择", "MemberPermReportFormPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]), dimName + " - "));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The action id routes the picker's return data to closedCallBack.
                CloseCallBack closeCallBack = new CloseCallBack(this, DT_AS_RPT_SELECT_MEMBER_CLOSE);
                formShowParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Gives the single-member F7 helper access to this plugin.
     */
    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /**
     * Narrows a single-member F7 lookup by the dimension in the event's original value. It acts
     * only when the source is a BasedataEditSingleMemberF7 and the original value is a
     * DynamicObject.
     */
    @Override
    public void beforeSingleMemberF7Select(final BeforeF7SelectEvent event) {
        Object source = event.getSource();
        if (source instanceof BasedataEditSingleMemberF7) {
            Object originalValue = event.getOriginalValue();
            if (originalValue instanceof DynamicObject) {
                DynamicObject orgVal = (DynamicObject)originalValue;
                String dimNumber = orgVal.getString(NUMBER);
                // For the Account dimension, the lookup excludes members whose iscaltype is true.
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7)source;
                    f7.setCustomFilter(new QFilter(ISCALTYPE, "=", Boolean.FALSE));
                } else {
                    String fieldmapped;
                    if (SysDimensionEnum.Currency.getNumber().equals(dimNumber)) {
                        BasedataEditSingleMemberF7 f = (BasedataEditSingleMemberF7)source;
                    } else {
                        fieldmapped = orgVal.getString(FIELDMAPPED);
                        // For dimensions in the mapped-number list, or any dimension with a
                        // non-empty fieldmapped value, only INTERCOMPANY gets a filter, and that
                        // filter limits it to leaf members. Other mapped dimensions are left
                        // unfiltered.
                        if (AccountMemberUtil.dimMapNumbers.contains(dimNumber) || StringUtils.isNotEmpty(fieldmapped)) {
                            BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7)source;
                            QFilter dimMapFilter = null;
                            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)) {
                                dimMapFilter = new QFilter(ISLEAF, "=", "1");
                            }

                            if (dimMapFilter != null) {
                                f7.setCustomFilter(dimMapFilter);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the member picker's result. From each returned row, column 3 becomes display text
     * and column 2 becomes the cached value.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (DT_AS_RPT_SELECT_MEMBER_CLOSE.equals(actionId)) {
            DynamicObjectCollection dyObjC = (DynamicObjectCollection)closedCallBackEvent.getReturnData();
            if (CollectionUtils.isNotEmpty(dyObjC)) {
                List<String> names = Lists.newArrayListWithExpectedSize(dyObjC.size());
                List<String> ids = Lists.newArrayListWithExpectedSize(dyObjC.size());
                dyObjC.forEach((t) -> {
                    names.add(t.getString(3));
                    ids.add(t.getString(2));
                });
                // The names are joined with commas for display and the column-2 values are stored
                // as a JSON array. For example, two rows give "A,B" and ["a","b"].
                this.getModel().setValue(MEMBER, String.join(",", names));
                this.getPageCache().put(MEMBER_NUM, SerializationUtils.toJsonString(ids));
            } else {
                // A null or empty result counts as clearing the selection, so both the display
                // text and the cache entry are dropped.
                this.clearValue(new String[] { MEMBER, MEMBER_NUM });
            }
        }

    }

    @Override
    public void handleData(final BasedataFuzzySearchEvent basedataFuzzySearchEvent) {
    }

    /**
     * Builds the model lookup filters from the control's existing filters, adding the current
     * app's model filter, the ids of upgraded models and the models the user is limited to.
     */
    private List<QFilter> getModelFilter() {
        List<QFilter> qFilterList = ((BasedataEdit)this.getControl(MODEL)).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        QFilter qf = ModelUtil.getModelQfilterByApp(this.getView());
        List<QFilter> modelQFilters = new ArrayList<>(2);
        modelQFilters.add(qf);
        QFilter upgradedid = new QFilter(ID, "in", UpgradeStatusUtil.getUpgradesModelIds());
        modelQFilters.add(upgradedid);
        QFilter superid = new QFilter(ID, "in", MemberPermHelper.getLimitedModelListByUser());
        modelQFilters.add(superid);
        qFilterList.addAll(modelQFilters);
        return qFilterList;
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
    }

    /**
     * Logs a successful query against the chosen model's id, and only when a model is set.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        if (this.getModel().getValue(MODEL) != null) {
            OperationLogUtil.writeOperationLog(getView(), OpItemEnum.QUERY.getName(), OpItemEnum.QUERY.getName() + ResultStatusEnum.SUCCESS.getName(), Long.valueOf(((DynamicObject) getModel().getValue(MODEL)).getLong(ID)));
        }
    }

    /**
     * The export log reads the model id from the page cache, where verifyQuery stored it, rather
     * than from the model field.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        if (kd.fi.bcm.fel.common.StringUtils.equals(EXPORTEXCEL, key)) {
            OperationLogUtil.writeOperationLog(getView(), OpItemEnum.EXPORTEXCEL.getName(), OpItemEnum.EXPORTEXCEL.getName() + ResultStatusEnum.SUCCESS.getName(),  Long.valueOf(this.getPageCache().get(MODEL)));
        }
    }
}
