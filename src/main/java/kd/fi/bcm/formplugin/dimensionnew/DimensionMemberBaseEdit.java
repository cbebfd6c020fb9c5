/*
 * Form plugin base for editing a single dimension member. It fills and locks fields when a member
 * form is created or loaded, reacts to field changes, and runs the toolbar actions for save,
 * close, adding a same-level member and maintaining defined properties. Subclasses supply the
 * member tree entity through getTreeModelType, which returns null here, and most queries depend on
 * it. The selected defined-property values live in the page cache as JSON under rowidList and
 * listValue. The tree click, the entry double click and the removal listeners edit that state, and
 * setDefinedPropertyValue copies it into model fields before a save. Confirmation dialogs return
 * through confirmCallBack by callback id.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import com.google.common.collect.Lists;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DefinedPropertyUtil;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.oplog.IWatchableClickPlugin;
import kd.fi.bcm.common.oplog.IWatchableItemClickPlugin;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.PluginClickProxy;
import kd.fi.bcm.formplugin.PluginItemClickProxy;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 成员管理父类
 */
public class DimensionMemberBaseEdit extends AbstractBaseBasicPlugIn implements ClickListener, BeforeF7SelectListener,
        IWatchableClickPlugin, IWatchableItemClickPlugin, DynamicPage {

    /**
     * Page-cache key for the current dimension id. afterCreateNewData and afterLoadData write it
     * from the dimensionId show parameter, and the property tree, shield-rule and custom-property
     * code read it. beforeClosed and openNewPage read the literal "dimensionID", which is the same
     * key as long as this field keeps its default.
     */
    protected String dimensionKey = "dimensionID";
    /**
     * Page-cache key for the id of the defined property focused in the property tree.
     * searchProperty sets it to the first kept node and the tree click listener updates it.
     * treeonClick and refreshMembers read it to decide which property's values to load.
     */
    protected String definedpropertyKey = "definedpropertyID";
    /**
     * Entry entity holding the permission rows (type, users, permission, member). setMemberPers
     * fills it from stored permissions, and setData2Entry fills it from user or user-group
     * selections.
     */
    protected static final String DISENTRY = "disentry";

    /**
     * ThreadCache key that confirmCallBack sets to the member's name text before it handles any
     * dialog result.
     */
    public static final String OLD_ENTITY_NAME = "old_entity_name";
    /**
     * Field key of the association storage member. changeShielddimByST enables it only when CM043
     * is on and the storage type is dynamic, and unBindingAssoProperty clears it when the storage
     * type changes.
     */
    public static final String ASSO_STORE_MEM = "assostoremem";
    /**
     * Container key into which setValueOfCustomBaseData adds one text field per custom extension
     * property of the dimension.
     */
    public static final String FIELD_SET_PANEL_AP = "customextendproap";

    /**
     * Member tree entities that carry an assostoremem field. checkAssoStatusOfMember,
     * unBindingAssoProperty and saveRootMemberById touch that field only when the entity is in
     * this list.
     */
    public static final List<String> memberModels = Arrays.asList("bcm_accountmembertree", "bcm_icmembertree",
            "bcm_userdefinedmembertree", "bcm_processmembertree", "bcm_audittrialmembertree", "bcm_mycompanymembertree",
            "bcm_rulemembertree");

    /**
     * 检查控制变量权限
     */
    protected void checkConfigPerm() {
    }

    /**
     * Dispatches on the changed field. A name is trimmed in place. A datatype change may be
     * reverted when cube data exists and the new type is in another group; it then toggles the
     * enum value field and the exchange state. A storagetype change refreshes the shield dimension
     * and unbinds the association member. A permclass change records what kind of change it was
     * for permclassLog.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("name".equals(name)) {
            IDataModel model = this.getModel();
            // Reads the value just set. A null or empty name is left as it is, so only non-empty
            // text is trimmed; for example " Cash " becomes "Cash".
            String newValue = model.getDataEntity(true).getString(name);
            if (StringUtils.isEmpty(newValue)) {
                return;
            }
            // The trimmed value is written between beginInit and endInit so that this write does
            // not raise another change event for the same field. updateView then pushes the
            // trimmed text to the client.
            model.beginInit();
            model.setValue(name, newValue.trim());
            model.endInit();
            this.getView().updateView(name);
        } else if ("datatype".equals(name)) {
            IDataModel model = this.getModel();
            String newValue = model.getDataEntity(true).getString(name);
            String entityId = this.getView().getEntityId();
            // Only these five member entities are guarded, and only when checkOlapExistString
            // reports cube data for this member's number. In ADDNEW status that check returns
            // false, so a new member can switch freely.
            if (("bcm_accountmembertree".equals(entityId)
                    || "bcm_changetypemembertree".equals(entityId)
                    || "bcm_scenemembertree".equals(entityId)
                    || "bcm_userdefinedmembertree".equals(entityId)
                    || "bcm_datasortmembertree".equals(entityId))
                    && checkOlapExistString()) {
                // On a cross-group change, the value held in the page cache under datatype is
                // written back without events and the field is refreshed. resetdatatype is flagged
                // in the page cache and a tip explains that data already exists. The rest of the
                // branch is then skipped.
                if (notSameTypeChanged()) {
                    this.getModel().beginInit();
                    this.getModel().setValue("datatype", this.getPageCache().get("datatype"));
                    this.getModel().endInit();
                    this.getView().updateView("datatype");
                    this.getPageCache().put("resetdatatype", "true");
                    this.getView().showTipNotification(
                            ResManager.loadKDString("报表中已存在数据，不能在文本，数值，日期类型之间切换数据类型。",
                                    "DimensionMemberBaseEdit_19", "fi-bcm-formplugin", new Object[0]));

                    return;
                }
            }
            // The value field is visible only for the enum data type and hidden for every other
            // type.
            if (DataTypeEnum.ENUMTP.getOIndex().equals(newValue)) {
                this.getView().setVisible(true, "value");
            } else {
                this.getView().setVisible(false, "value");
            }
            // Exchange state is set here for every entity except these four. isAccount is passed
            // as false, so the account-type branch of setExchangeStyle is never taken from this
            // path.
            if (!"bcm_userdefinedmembertree".equals(entityId)
                    && !"bcm_changetypemembertree".equals(entityId)
                    && !"bcm_scenemembertree".equals(entityId)
                    && !"bcm_datasortmembertree".equals(entityId)
                    ) {
                setExchangeStyle(newValue, false);
            }
        } else if ("storagetype".equals(name)) {
            // The shield dimension follows the new storage type, and any association storage
            // member is cleared in the same step.
            changeShielddimByST();
            unBindingAssoProperty();
        } else if ("permclass".equals(name)) {
            // Only the first entry of the change set is inspected. Going from a value to null
            // records delete and keeps the old number under oldValue for the log. Null to a value
            // records add, and value to value records update. Null to null records nothing.
            // permclassLog reads these keys and removes them after a save.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (newValue == null && oldValue != null) {
                this.getPageCache().put("permclassOp", "delete");
                this.getPageCache().put("oldValue", oldValue.getString("number"));
            } else if (oldValue == null && newValue != null) {
                this.getPageCache().put("permclassOp", "add");
            } else if (oldValue != null && newValue != null) {
                this.getPageCache().put("permclassOp", "update");
            }
        }
    }

    /**
     * Returns true when the data type moves between groups whose stored data cannot be kept. Codes
     * 0, 1, 2 and 5 form one group, while 3 and 4 each stand alone, and a new value of "6" is
     * always allowed. When the old value is "6", the old type is replaced by the data type of the
     * selected enum item from bcm_enumitem; with no enum item the change is allowed. Examples: old
     * "1" to new "5" gives false, old "1" to new "3" gives true, and old "6" with an enum item of
     * type "3" to new "4" gives true.
     */
    private boolean notSameTypeChanged() {
        String oldDt = getPageCache().get("datatype");
        String newDt = (String) getModel().getValue("datatype");
        if ("6".equals(newDt)) {
            return false;
        }
        // Any pair inside this list counts as the same group, so switching among these codes never
        // needs a revert.
        List<String> numDt = Arrays.asList("0", "1", "2", "5");
        if ("6".equals(oldDt)) {
            Object enumitem = getModel().getValue("enumitem");
            if (enumitem == null) {
                return false;
            }
            QFilter qf = new QFilter("id", "=", ((DynamicObject) enumitem).getLong("id"));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", qf.toArray());
            oldDt = dynamicObject.getString("datatype");
        }
        // A missing old value matches no group, so it yields true unless the new value is "6".
        if ((numDt.contains(oldDt) && numDt.contains(newDt))
                || ("3".equals(oldDt) && "3".equals(newDt))
                || ("4".equals(oldDt) && "4".equals(newDt))) {

            return false;
        }
        return true;
    }

    /**
     * Wires listeners that live for the whole page: toolbar item clicks, the property tree click,
     * removals from the selected-values list and double clicks on the values grid. The actionName
     * show parameter is copied to the page cache here, so afterCreateNewData and initbefore can
     * read it later. The maintainproperty button starts hidden.
     */
    @Override
    public void initialize() {
        super.initialize();

        // Item clicks from these toolbars go through addItemClickListeners, which wraps this
        // plugin in a PluginItemClickProxy for each control that supports clicks.
        this.addItemClickListeners("tbmain", "toolbarap", "advcontoolbarap", "advcontoolbarap1");
        this.getView().setVisible(false, "maintainproperty");
        String actionName = (String) this.getView().getFormShowParameter().getCustomParam("actionName");
        this.getPageCache().put("actionName", actionName);
        IPageCache pg = this.getPageCache();
        TreeView tree = this.getView().getControl("treeviewap");
        // A tree click with a focused node stores that node's id as the current defined property
        // and reloads its values into the grid. A click without a focused node is ignored.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeView.TreeState state = tree.getTreeState();
                if (null != state.getFocusNode()) {
                    pg.put(definedpropertyKey, state.getFocusNode().get("id").toString());
                    treeonClick();
                }

            }

        });

        // 共享成员自定义属性不能维护
        boolean isShare = this.isShare();
        // Shared members, meaning storage type 3 in the tree entity, cannot edit defined
        // properties. The selected list is disabled for them, and each listener below returns
        // early for them.
        if (isShare) {
            this.getView().setEnable(false, new String[]{"f7selectedlistap"});
        }

        F7SelectedList fs = this.getControl("f7selectedlistap");
        Label label = this.getControl("labelap");
        // Removing one item deletes the matching entries from both cached lists. rowidList is
        // matched on text and listValue on value, and both hold the same "property:value" string.
        // The label is then rebuilt from what remains; for example, with A:x and B:y cached,
        // removing A:x leaves the label "B:y;".
        fs.addF7SelectedListRemoveListener(new F7SelectedListRemoveListener() {
            @Override
            public void RemoveClick(F7SelectedListRemoveEvent event) {
                if (isShare) {
                    return;
                }
                String item = event.getParam().toString();
                List<Map<String, String>> rowidList = (List<Map<String, String>>) SerializationUtils
                        .fromJsonString(pg.get("rowidList"), List.class);
                if (rowidList != null) {
                    for (Iterator<Map<String, String>> iterator = rowidList.iterator(); iterator.hasNext(); ) {
                        Map<String, String> map = iterator.next();
                        if (item.equals(map.get("text"))) {
                            iterator.remove();
                        }
                    }
                    pg.put("rowidList", SerializationUtils.toJsonString(rowidList));
                }
                List<Map<String, String>> listValue = (List<Map<String, String>>) SerializationUtils
                        .fromJsonString(pg.get("listValue"), List.class);
                if (listValue != null) {
                    for (Iterator<Map<String, String>> listValueIt = listValue.iterator(); listValueIt.hasNext(); ) {
                        Map<String, String> vt = listValueIt.next();
                        if (item.equals(vt.get("value"))) {
                            listValueIt.remove();
                        }
                    }
                    pg.put("listValue", SerializationUtils.toJsonString(listValue));
                }
                if (rowidList != null) {
                    StringBuilder sb = new StringBuilder();
                    for (Map<String, String> maplist : rowidList) {
                        sb.append(maplist.get("text")).append(';');
                    }
                    label.setText(sb.toString());
                }
            }
        });

        // Clearing all empties both cached lists and reloads the current property's values. The
        // label is reset to a blank, or to the notice that no defined properties exist when the
        // dimension has none. Nothing happens when rowidList was never cached.
        fs.addF7SelectedListRemoveAllListener(new F7SelectedListRemoveListener() {
            @Override
            public void RemoveClick(F7SelectedListRemoveEvent event) {
                if (isShare) {
                    return;
                }
                if (pg.get("rowidList") == null) {
                    return;
                }

                List<Map<String, String>> rowidList = (List<Map<String, String>>) SerializationUtils
                        .fromJsonString(pg.get("rowidList"), List.class);
                List<Map<String, String>> listValue = (List<Map<String, String>>) SerializationUtils
                        .fromJsonString(pg.get("listValue"), List.class);
                rowidList.clear();
                listValue.clear();
                pg.put("rowidList", SerializationUtils.toJsonString(rowidList));
                pg.put("listValue", SerializationUtils.toJsonString(listValue));
                refreshMembers();
                DynamicObjectCollection dcs = getProperty(pg.get(dimensionKey));
                if (null == dcs || dcs.size() == 0) {
                    label.setText(ResManager.loadKDString("当前维度不存在任何自定义属性，请先维护自定义属性。",
                            "DimensionMemberBaseEdit_0", "fi-bcm-formplugin", new Object[0]));
                } else {
                    label.setText(" ");
                }
            }
        });

        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        // 增加双击事件
        treeEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {
                if (evt.getRow() > 0) {
                    if (isShare) {
                        getView().showTipNotification(ResManager.loadKDString("共享成员不可修改自定义属性。",
                                "DimensionMemberBaseEdit_1", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    entryClick(evt);
                } else if (evt.getRow() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("不可选择根节点。",
                            "DimensionMemberBaseEdit_2", "fi-bcm-formplugin", new Object[0]));
                }
            }

        });
    }

    /**
     * The user and user-group F7 fields get this plugin as their before-select listener, so
     * beforeF7Select can attach a close callback named after the field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit user = this.getControl("baseuser");
        user.addBeforeF7SelectListener(this);
        MulBasedataEdit usergroup = this.getControl("baseusergroup");
        usergroup.addBeforeF7SelectListener(this);
    }

    /**
     * Handles three toolbar keys. maintainproperty opens the defined-property editor. bar_close
     * decides whether a pending selection or change needs confirmation before closing.
     * baritemaddlevel checks permission and state before opening a same-level member form. The
     * client view's showConfirm action is removed before any key is handled.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        clientViewProxy.removeAction("showConfirm");
        if ("maintainproperty".equals(key)) {
            String dimensionID = getPageCache().get(dimensionKey);
            String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            String selectFields = "name";
            QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
            QFilter[] filters = new QFilter[]{fdimenId};
            DynamicObjectCollection dcs = QueryServiceHelper
                    .query(this.getClass().getName(), "bcm_dimension", selectFields, filters, "null");
            // The editor opens modally only when exactly one dimension row matches the cached id.
            // Closing it fires the refreshProperty callback, which rebuilds the property tree and
            // the grid.
            if (dcs != null && dcs.size() == 1) {
                String dimensionName = dcs.get(0).getString("name");
                // 跳转到弹窗界面
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_definedpropertyedit");
                showParameter.setCustomParam("dimensionName", dimensionName);
                showParameter.setCustomParam("dimensionID", dimensionID);
                showParameter.setCustomParam("KEY_MODEL_ID", modelid);
                // 设置弹出页面关闭后的回调事件
                CloseCallBack closeCallBack = new CloseCallBack(this, "refreshProperty");
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(String.format(
                        ResManager.loadKDString("自定义属性-%s",
                                "DimensionMemberBaseEdit_3", "fi-bcm-formplugin", new Object[0]),
                        dimensionName));
                this.getView().showForm(showParameter);
            }
        } else if ("bar_close".equals(key)) {
            //单独打开・・・
            if (this.getView().getParentView() == null) {
                this.getView().close();
                return;
            }
            // The parent view receives the tree entity name as return data before any confirmation
            // is shown.
            this.getView().getParentView().setReturnData(this.getTreeModelType());
            List<Map<String, String>> list = null;
            if (this.getPageCache().get("rowidList") != null) {
                list = (List<Map<String, String>>) SerializationUtils
                        .fromJsonString(this.getPageCache().get("rowidList"), List.class);
            }

            String addtext = String.valueOf(this.getModel().getValue("addtext"));
            // For an existing member (addtext edit), the saved values are read by the id show
            // parameter, or by memberTreeId once a save on this page has cached it. The DataType
            // dimension instead checks only its datachange flag and never compares selections.
            if ("edit".equals(addtext)) {
                DynamicObjectCollection dcsd;
                if (this.getPageCache().get("memberTreeId") == null
                        && !SysDimensionEnum.DataType.getNumber()
                        .equals(((DynamicObject) this.getModel().getDataEntity().get("dimension"))
                                .get("number"))) {
                    dcsd = queryProperty((String
                            ) this.getView().getFormShowParameter().getCustomParam("id"));
                } else {
                    if (SysDimensionEnum.DataType.getNumber().equals(((DynamicObject) this.getModel().getDataEntity()
                            .get("dimension")).get("number"))) {
                        if ("1".equals(this.getPageCache().get("datachange"))) {
                            this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否退出？",
                                            "DimensionMemberBaseEdit_4", "fi-bcm-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("datachange", this));
                            return;
                        } else {
                            this.getView().close();
                            return;
                        }
                    }
                    dcsd = queryProperty((String
                            ) this.getPageCache().get("memberTreeId"));
                }
                // nlist collects the saved value ids, one per defined-property column, and skips
                // null, "0" and a single space, which count as unset.
                List<String> nlist = new ArrayList<String>();
                if (dcsd != null && !dcsd.isEmpty()) {
                    for (int i = 0; i < this.getDefinedProperty().size(); i++) {
                        String pk = dcsd.get(0).getString(i);
                        if (pk != null && !"0".equals(pk) && !" ".equals(pk)) {
                            nlist.add(pk);
                        }
                    }
                }
                // issave becomes false when the counts differ or when any cached rowid's value id
                // (the part before the comma) is missing from the saved ids. For example, saved
                // ids [11, 12] with cached rowids "11,p1" and "13,p2" give false. When nothing is
                // cached, the flag keeps its previous value.
                if (list != null) {
                    if (nlist.size() != (list.size())) {
                        this.getPageCache().put("issave", "false");
                    } else {
                        this.getPageCache().put("issave", "true");
                        for (Map<String, String> map : list) {
                            if (!nlist.contains(map.get("rowid").split(",")[0])) {
                                this.getPageCache().put("issave", "false");
                            }
                        }
                    }
                }
            } else if (list != null && list.size() != 0) {
                getPageCache().put("issave", "false");
            }

            // A selection that is not saved asks save_comfirm before closing. Otherwise the
            // DataType dimension asks about its datachange flag, and every other case closes at
            // once.
            if ("false".equals(getPageCache().get("issave"))) {
                this.getView().showConfirm(
                        ResManager.loadKDString("已选自定义属性值修改后未保存，是否继续退出？",
                                "DimensionMemberBaseEdit_5", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_comfirm", this));
            } else if (SysDimensionEnum.DataType.getNumber()
                    .equals(((DynamicObject) this.getModel().getDataEntity().get("dimension")).get("number"))) {
                if ("1".equals(this.getPageCache().get("datachange"))) {
                    this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否退出？",
                                    "DimensionMemberBaseEdit_4", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("datachange", this));
                } else {
                    this.getView().close();
                }
            } else {
                this.getView().close();
            }
        } else if ("baritemaddlevel".equals(key)) {

            Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            Long userId = LongUtil.toLong(RequestContext.get().getCurrUserId());
            String bizAppId = this.getBizAppId();
            // The function permission for this key is checked against bcm_dimensionmembertree for
            // the model, the current user and the form's app before anything else runs.
            BcmFunPermissionHelper.checkPerm(key, "bcm_dimensionmembertree", modelId, userId, bizAppId);

            String dimNumber = ((DynamicObject) this.getModel().getDataEntity().get("dimension")).getString("number");
            // Pending edits, meaning changed data with a non-empty last-dirty set, ask chengepage
            // before leaving on any dimension except DataType. DataType relies on its own open
            // flag instead.
            if (getModel().getDataChanged() && !getModel().getDataEntity().getLastDirty().isEmpty()
                    && !SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                this.getView()
                        .showConfirm(ResManager.loadKDString("数据已经改变，是否跳转至新页面？",
                                        "DimensionMemberBaseEdit_7", "fi-bcm-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("chengepage", this));
            } else {
                if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                    if ("1".equals(this.getPageCache().get("open"))) {
                        this.getPageCache().put("key", key);
                        this.getView()
                                .showConfirm(ResManager.loadKDString("数据已经改变，是否跳转至新页面？",
                                                "DimensionMemberBaseEdit_7", "fi-bcm-formplugin", new Object[0]),
                                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("open", this));
                    } else {
                        openNewPage(key);
                    }
                } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    // For the Entity dimension, when AppUtil.isEb is true for the form's app,
                    // adding beside a level-1 member is refused. Other apps first ask about
                    // pending edits and then refuse adding beside a level-2 member, with the same
                    // message.
                    if (AppUtil.isEb(this.getView().getFormShowParameter().getAppId())) {
                        if ((Integer) this.getModel().getValue("level") == 1) {
                            this.getView().showTipNotification(ResManager.loadKDString("不可创建与根成员平级的成员",
                                    "DimensionMemberBaseEdit_8", "fi-bcm-formplugin", new Object[0]));
                            return;
                        }
                    } else {
                        if (this.getModel().getDataChanged() && !getModel().getDataEntity().getLastDirty().isEmpty()) {
                            this.getView().showConfirm(
                                    ResManager.loadKDString("数据已经改变，是否跳转至新页面？",
                                            "DimensionMemberBaseEdit_7", "fi-bcm-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("chengepage", this));
                            return;
                        }
                        if ((Integer) this.getModel().getValue("level") == 2) {
                            this.getView().showTipNotification(ResManager.loadKDString("不可创建与根成员平级的成员",
                                    "DimensionMemberBaseEdit_8", "fi-bcm-formplugin", new Object[0]));
                            return;
                        }
                    }
                    openNewPage(key);
                } else {
                    // Other dimensions refuse consecutive adding in two cases: when the number
                    // starts with UserdefinedRate and AccountMemberUtil.allowAddNew refuses, or
                    // when a Period member has isadjust set. Otherwise pending edits are confirmed
                    // before openNewPage runs.
                    if ((this.getModel().getValue("number").toString().startsWith("UserdefinedRate")
                            && !AccountMemberUtil.allowAddNew(key, this.getModel().getValue("id").toString(),
                            (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")))
                            || (SysDimensionEnum.Period.getNumber().equals(dimNumber)
                            && ((Boolean) this.getModel().getValue("isadjust")))) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前维度成员不可连续新增。",
                                "DimensionMemberBaseEdit_9", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        if (this.getModel().getDataChanged() && !getModel().getDataEntity().getLastDirty().isEmpty()) {
                            this.getView().showConfirm(
                                    ResManager.loadKDString("数据已经改变，是否跳转至新页面？",
                                            "DimensionMemberBaseEdit_7", "fi-bcm-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("chengepage", this));
                        } else {
                            openNewPage(key);
                        }
                    }
                }
            }

        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs for a newly created member form. It caches the model id and fills model, dimension,
        // parent, level and sequence through initbefore. For the three add actions it fills the
        // parent name, records the action in addtext, disables the add buttons and limits storage
        // types to codes 1, 2 and 4. Any other action marks the page as edit. The property tree is
        // then built and refreshed, and the configuration permission hook runs last.
        super.afterCreateNewData(e);
        this.getView().setVisible(false, "isshare");
        String actionName = this.getPageCache().get("actionName");
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("modelId", modelId);
        initbefore();

        if (!"baritemaddsub".equals(actionName) && !"baritemaddlevel".equals(actionName)
                && !"baritemaddshare".equals(actionName)) {
            this.getModel().setValue("addtext", "edit");
        } else {
            // Adding a child shows the source member's own name as the parent name. Adding a
            // same-level member or a share shows the source member's parent name.
            if ("baritemaddsub".equals(actionName)) {
                setParentName(true);
            } else {
                setParentName(false);
            }
            this.getModel().setValue("addtext", actionName);
            String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
            this.getPageCache().put("dimensionId", dimensionId);
            this.getView().setEnable(false, new String[]{"baritemaddlevel", "baritemaddsub"});
            ComboEdit edit = (ComboEdit) this.getControl("storagetype");
            List<ComboItem> items = new ArrayList<>();
            items.add(
                    new ComboItem((new LocaleString(ResManager.loadKDString("标签", "DimensionMemberBaseEdit_10",
                            "fi-bcm-formplugin", new Object[0]))), "1"));
            items.add(
                    new ComboItem((new LocaleString(ResManager.loadKDString("存储", "DimensionMemberBaseEdit_11",
                            "fi-bcm-formplugin", new Object[0]))), "2"));
            items.add(
                    new ComboItem((new LocaleString(ResManager.loadKDString("不共享", "DimensionMemberBaseEdit_12",
                            "fi-bcm-formplugin", new Object[0]))), "4"));
            edit.setComboItems(items);

        }

        // The dimension id must be cached before searchProperty runs, because searchProperty reads
        // it to query bcm_definedproperty.
        this.getPageCache().put(dimensionKey,
                (String) this.getView().getFormShowParameter().getCustomParam("dimensionId"));
        searchProperty();
        refreshMembers();

        /** 检查权限 */
        checkConfigPerm();

    }

    protected DimNodeType getNodeType() {
        // Maps the dimnodetype show parameter to a DimNodeType; afterLoadData uses it to restrict
        // editing of non-store nodes and to force SHARE_V nodes to shared storage.
        String dimnodetype = (String) this.getView().getFormShowParameter().getCustomParam("dimnodetype");
        return DimNodeType.getType(dimnodetype);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Runs when an existing member is loaded. It sets what is enabled by status and node type,
        // loads the selected defined properties and builds the storage-type options. Shared
        // appears when the isstorage parameter carries the shared caption, and dynamic appears
        // when allowed. It then loads the permission rows and applies the shared-node, CM043 and
        // root-level rules.
        super.afterLoadData(e);
        this.getView().setVisible(false, "isshare");
        OperationStatus os = this.getView().getFormShowParameter().getStatus();

        String id = (String)
                this.getView().getFormShowParameter().getCustomParam("id");
        // KEY_MODEL_ID must be a numeric string here, since Long.parseLong throws on null or
        // non-numeric text.
        long modelId = Long
                .parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        this.getPageCache().put(dimensionKey,
                (String) this.getView().getFormShowParameter().getCustomParam("dimensionId"));

        if (OperationStatus.VIEW == os) {
            this.getView().setEnable(false, new String[]{"bar_save", "baritemaddlevel"});
        }

        DimNodeType type = getNodeType();
        // For nodes that are not store nodes, only aggoprt stays editable among the base info
        // fields, and defined properties cannot be maintained.
        if (type != DimNodeType.STORE) {
            Container baseinfo = this.getControl("fs_baseinfo");
            if (baseinfo != null) {
                List<Control> items = baseinfo.getItems();
                List<String> hides = new ArrayList<>();
                for (Control item : items) {
                    String key = item.getKey();
                    if ("aggoprt".equals(key)) {
                        continue;
                    }
                    hides.add(key);
                }
                this.getView().setEnable(false, hides.toArray(new String[0]));
            }
            this.getView().setEnable(false, new String[]{"maintainproperty"});
        }
        // In edit and view status the number is locked. addtext is set to edit, and the
        // data-changed flag is restored afterwards so this bookkeeping write does not count as a
        // user change.
        if (OperationStatus.EDIT == os || OperationStatus.VIEW == os) {
            this.getView().setEnable(false, new String[]{"number"});
            boolean dataChanged = getModel().getDataChanged();
            this.getModel().setValue("addtext", "edit");
            getModel().setDataChanged(dataChanged);
            String entity = null;
            if (e.getSource() instanceof BaseView) {
                entity = ((BaseView) e.getSource()).getFormShowParameter().getFormId();
            }
            // Defined-property selections are loaded only when the event source is a BaseView
            // whose form is not the DataType member tree.
            if (entity != null && !entity.equals(SysDimensionEnum.DataType.getMemberTreefrom())) {
                initDproperty();
            }

            // The loaded aggoprt is kept as text in the page cache under aggoprt.
            this.getPageCache().put("aggoprt", getModel().getValue("aggoprt").toString());

        }
        this.setParentName(false);
        this.getPageCache().put("id", id);

        // A blank object of the tree entity is created only to get its type name. That name is
        // then used to load the stored member by the id parameter, and the member's isleaf value
        // feeds hasDynamic.
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(getTreeModelType());
        dyTree = BusinessDataReader.loadSingle(id,
                EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));

        String storagetype = (String) getView().getFormShowParameter().getCustomParam("isstorage");

        // The dynamic storage option is offered only when all of these hold: model parameter CM006
        // is on, the dimension has isexcdycompute set, the page is in edit status, the stored
        // member is not a leaf, and it has children whose aggoprt values are all 1, 2 or 5.
        boolean isEnableDynamic = ConfigServiceHelper.getBoolParam(getModel().getDataEntity().getLong("model.id"),
                "CM006") && isDimensionDynamicComputing(getModel().getDataEntity().getLong("dimension.id"));
        boolean childrenIsAllChecked = childrenIsAllChecked(getTreeModelType(), id);
        boolean hasDynamic =
                OperationStatus.EDIT.equals(os) && !dyTree.getBoolean("isleaf") && childrenIsAllChecked;
        long memberId = getModel().getDataEntity().getLong("id");
        String membermodel = getModel().getDataEntityType().getName();
        // The isstorage parameter is compared with the localized caption for shared. A shared
        // member gets option 3 in its list and has name, number, storage type and description
        // locked. The id that decides whether permissions load becomes the base member id from
        // QueryMemberDetailsHelper.
        if (ResManager.loadKDString("共享", "DimensionMemberBaseEdit_13",
                "fi-bcm-formplugin", new Object[0]).equals(storagetype)) {
            ComboEdit edit = (ComboEdit) this.getControl("storagetype");
            List<ComboItem> items = new ArrayList<>();
            items.add(
                    new ComboItem((new LocaleString(ResManager.loadKDString("标签", "DimensionMemberBaseEdit_10",
                            "fi-bcm-formplugin", new Object[0]))), "1"));
            items.add(
                    new ComboItem((new LocaleString(ResManager.loadKDString("存储", "DimensionMemberBaseEdit_11",
                            "fi-bcm-formplugin", new Object[0]))), "2"));
            items.add(
                    new ComboItem((new LocaleString(ResManager.loadKDString("共享", "DimensionMemberBaseEdit_13",
                            "fi-bcm-formplugin", new Object[0]))), "3"));
            items.add(
                    new ComboItem((new LocaleString(ResManager.loadKDString("不共享", "DimensionMemberBaseEdit_12",
                            "fi-bcm-formplugin", new Object[0]))), "4"));
            if (isEnableDynamic && hasDynamic) {
                items.add(
                        new ComboItem((new LocaleString((StorageTypeEnum.DYNAMIC.getName()))),
                                StorageTypeEnum.DYNAMIC.getOIndex()));
            }
            edit.setComboItems(items);
            this.getView().setEnable(false, new String[]{"name"});
            this.getView().setEnable(false, new String[]{"number"});
            this.getView().setEnable(false, new String[]{"storagetype"});
            this.getView().setEnable(false, new String[]{"description"});
            memberId = QueryMemberDetailsHelper.getBaseMemberId(memberId, membermodel);
            Integer level = (Integer) getModel().getValue("level");
            // Below the root, a shared member whose parent is also shared cannot change aggoprt.
            if (level != 1 && StorageTypeEnum.SHARE.getOIndex().equals(getParentStoragetype())) {
                this.getView().setEnable(false, new String[]{"aggoprt"});
            }
        } else {
            ComboEdit edit = (ComboEdit) this.getControl("storagetype");
            List<ComboItem> items = new ArrayList<>();
            items.add(
                    new ComboItem((new LocaleString(ResManager.loadKDString("标签", "DimensionMemberBaseEdit_10",
                            "fi-bcm-formplugin", new Object[0]))), "1"));
            items.add(
                    new ComboItem((new LocaleString(ResManager.loadKDString("存储", "DimensionMemberBaseEdit_11",
                            "fi-bcm-formplugin", new Object[0]))), "2"));
            items.add(
                    new ComboItem((new LocaleString(ResManager.loadKDString("不共享", "DimensionMemberBaseEdit_12",
                            "fi-bcm-formplugin", new Object[0]))), "4"));
            if (isEnableDynamic && hasDynamic) {
                items.add(
                        new ComboItem((new LocaleString((StorageTypeEnum.DYNAMIC.getName()))),
                                StorageTypeEnum.DYNAMIC.getOIndex()));
            }
            edit.setComboItems(items);
        }
        // Permission rows load only when the member id, or the base member id for a shared member,
        // is non-zero.
        if (memberId != 0) {
            setMemberPers(modelId);
        }
        checkConfigPerm();
        // 共享节点不允许切换共享属性
        DimNodeType nodeType = getNodeType();
        // A SHARE_V node is forced to the shared storage type and its long number is hidden.
        if (nodeType == DimNodeType.SHARE_V) {
            this.getModel().setValue("storagetype", StorageTypeEnum.SHARE.getOIndex());
            this.getView().setVisible(false, "longnumber");
        }
        // 关联存储
        if (ConfigServiceHelper.getBoolParam(modelId, "CM043")) {
            // With CM043 on, the storage type is locked when any cached member of this tree uses
            // this member as its association target.
            checkAssoStatusOfMember();
        }

        /** 判断层级 */
        Integer level = (Integer) getModel().getValue("level");
        // 根成员隐藏 permadv
        if (level == 1) {
            // The root member (level 1) hides permadv.
            this.getView().setVisible(false, "permadv");
        }
    }

    /**
     * Fills the permission entry with the bcm_memberperm rows that cover this member. Each
     * permission row of the model and dimension is expanded by MembRangeItem from its member and
     * range. Its id is kept when a matched member id equals this member's id, or the copyfrom id
     * for a shared member. Matching rows are then read again, and one entry row is added per
     * permission with type, users, permission and member.
     */
    private void setMemberPers(long modelId) {
        DynamicObject object = getModel().getDataEntity();
        long dimensionId = object.getLong("dimension.id");
        String dimNumber = object.getString("dimension.number");
        String number = object.getString("number");
        String entityName = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
        String storageType = object.getString("storagetype");
        // A shared member is matched through its copyfrom member, so permissions granted on the
        // original member also appear for its shares.
        long memberId = StorageTypeEnum.SHARE.index.equals(storageType) ? object.getLong("copyfrom.id") : object.getLong("id");
        List<Long> permissionIdList = new ArrayList<Long>(16);

        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter dimensionFilter = new QFilter("dimension.id", "=", dimensionId);
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_memberperm",
                "range,member,id", new QFilter[]{modelFilter, dimensionFilter});
        for (DynamicObject dynamicObject : docs) {
            Long dataMemberId = dynamicObject.getLong("member");
            Long permissionId = dynamicObject.getLong("id");
            int rangeValue = dynamicObject.getInt("range");

            if (dataMemberId == null) {
                continue;
            }
            MembRangeItem item = new MembRangeItem(entityName, dataMemberId, number, RangeEnum.getRangeByVal(rangeValue), false, modelId);
            item.matchItems(v -> {
                if (memberId == LongUtil.toLong(v.id)) {
                    permissionIdList.add(permissionId);
                }
            });
        }

        // When no permission row matched, the second query is skipped and the entry stays as it
        // was.
        if (permissionIdList.isEmpty()) {
            return;
        }
        String selectFields = "usertype,users,username,range,permission,member";
        QFilter filter = new QFilter("id", "in", permissionIdList);
        DynamicObjectCollection permDoc = QueryServiceHelper.query("bcm_memberperm", selectFields, new QFilter[]{filter});
        for (DynamicObject dd : permDoc) {
            //加载权限列表
            int rowIndex = this.getModel().createNewEntryRow("disentry");
            this.getModel().setValue("type", dd.getString("usertype"), rowIndex);
            this.getModel().setValue("users", dd.getString("users"), rowIndex);
            this.getModel().setValue("permission", dd.getString("permission"), rowIndex);
            this.getModel().setValue("dmember", dd.getLong("member"), rowIndex);
        }
    }

    private String getParentStoragetype() {
        // Returns the parent's storage type code from the tree entity, or an empty string when the
        // parent row cannot be loaded. The model's parent value must be set, because its id is
        // read first.
        long id = ((DynamicObject) this.getModel().getValue("parent")).getLong("id");
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(id, getTreeModelType(), "storagetype");
        if (parent == null) {
            return "";
        } else {
            return BusinessDataServiceHelper.loadSingle(id, getTreeModelType(), "storagetype").getString("storagetype");
        }
    }

    /**
     * 判断是否存在子节点，且所有子节点的汇总方式均为 1、2 或 5
     *
     * @param treeModelType
     * @param id
     * @return true false
     */
    private boolean childrenIsAllChecked(String treeModelType, String id) {
        // Lists the direct children by parent id. Returns true only when there is at least one
        // child and every child's aggoprt is 1, 2 or 5. For example, children with 1 and 5 give
        // true, children with 1 and 3 give false, and a member with no children gives false.
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(id));
        DynamicObjectCollection collection = QueryServiceHelper.query(treeModelType, "id, aggoprt", new QFilter[]{filter});
        if (collection != null && !collection.isEmpty()) {
            for (DynamicObject dynamicObject : collection) {
                if (dynamicObject.getInt("aggoprt") != 1 && dynamicObject.getInt("aggoprt") != 2 && dynamicObject.getInt("aggoprt") != 5) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 维度是否开启动态计算
     */
    private boolean isDimensionDynamicComputing(long dimensionId) {

        // Reads the dimension's isexcdycompute flag, which afterLoadData combines with CM006 to
        // offer the dynamic storage option.
        DynamicObject dimensionObj = BusinessDataServiceHelper.loadSingle(dimensionId, "bcm_dimension", "id, isexcdycompute");
        return dimensionObj.getBoolean("isexcdycompute");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Before a save, this records in ThreadCache whether the member is new. For the
        // audit-trail and process trees it cancels the save when a non-shared leaf has no data
        // source. In ADDNEW status every operation first copies the cached defined-property
        // selections into the model, and a save also copies the custom extension values.
        super.beforeDoOperation(args);
        Object src = args.getSource();
        if (src instanceof Save) {
            // 判断如果是新建，保存之前获取当前维度树实体的是否新建状态
            ThreadCache.put("isNew", isNew());
            String treeModelType = getTreeModelType();
            if (treeModelType.equals("bcm_audittrialmembertree") || treeModelType.equals("bcm_processmembertree")) {
                IDataModel model = this.getModel();
                Object storagetype = model.getValue("storagetype");
                if (!StorageTypeEnum.SHARE.getOIndex().equals(storagetype)) {
                    Object value = model.getValue("datasource");
                    Boolean isleaf = (Boolean) model.getValue("isleaf");
                    // Blank means null or whitespace only. Non-leaf and shared members skip this
                    // check.
                    if (isleaf && (value == null || value.toString().trim().equals(""))) {
                        getView().showTipNotification(
                                ResManager.loadKDString("请选择数据来源。",
                                        "DimensionMemberBaseEdit_14", "fi-bcm-formplugin",
                                        new Object[0]));
                        args.setCancel(true);
                    }
                }
            }
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW == status) {
            setDefinedPropertyValue();
        }

        if (src instanceof Save) {
            this.setCustomProValue();
        }
    }

    /**
     * For each cached custom extension entry with a number, the value that getValue holds under
     * that number is written into the model field named by the lower-cased number. This lets the
     * dynamic text fields reach the saved entity. Entries with an empty number are skipped.
     */
    private void setCustomProValue() {
        String entrys = this.getPageCache().get("custom_pros");
        if (StringUtils.isNotEmpty(entrys)) {
            List<LinkedHashMap> entryDys = SerializationUtils.fromJsonString(entrys, List.class);
            for (Map<String, String> entryDy : entryDys) {
                String entryNum = entryDy.get("entryentity.entrynumber");
                if (StringUtils.isNotEmpty(entryNum)) {
                    this.getModel().setValue(entryNum.toLowerCase(Locale.ENGLISH), getValue(entryNum));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Any operation with a result caches its first successful primary key as memberTreeId,
        // which bar_close later uses to compare saved properties. A fully successful save returns
        // the ids and the tree entity name to the parent, re-enables the add buttons according to
        // the parent, locks the number and clears the datachange and open flags. It then switches
        // the page to edit status with no pending changes.
        super.afterDoOperation(e);
        if (e.getOperationResult() == null) {
            return;
        }
        // Success requires both the validation result and the operation result to succeed.
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess()
                && e.getOperationResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (ids.size() > 0) {
            this.getPageCache().put("memberTreeId", ids.get(0).toString());
        }

        if (e.getSource() instanceof Save) {
            if (issuccess) {
                this.getView().returnDataToParent(ids);
                DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
                long parentid = parent.getLong("id");
                // isSave true lets a non-shared parent re-enable add-same-level, which the load
                // path never does.
                setStatusOfBaritemaddlevelByParent(parentid, true);
                this.getView().setEnable(true, new String[]{"baritemaddsub"});
                this.getView().setEnable(false, new String[]{"number"});
                this.getModel().setValue("startshare", this.getModel().getValue("isshare"));
                this.getView().returnDataToParent(this.getTreeModelType());
                this.getPageCache().put("datachange", null);
                this.getPageCache().put("open", null);
                this.getModel().setValue("addtext", "edit");
                this.getView().setStatus(OperationStatus.EDIT);
                IDataModel iDataModel = this.getModel();
                iDataModel.setDataChanged(false);

            }

        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The parent view receives a map with the dimension id, the tree entity and the flag
        // member_edit. setCheckDataChange(true) keeps the platform's check for pending changes on
        // close. The display names of the custom extension properties are then restored on the
        // form's entity type.
        super.beforeClosed(e);
        Map<String, String> map = new HashMap<>(16);
        map.put("dimId", this.getPageCache().get("dimensionID"));
        map.put("entityName", (this.getTreeModelType()));
        map.put("flag", "member_edit");
        this.getView().returnDataToParent(map);
        e.setCheckDataChange(true);
        //还原自定义属性的显示名称
        setDisPlayNameOfCustomPros();

    }

    /**
     * Resets each custom extension property's display name to its cached entry name. Entries with
     * no matching property on the entity type are skipped.
     */
    private void setDisPlayNameOfCustomPros() {
        String entrys = this.getPageCache().get("custom_pros");
        if (StringUtils.isNotEmpty(entrys)) {
            MainEntityType dataEntityType = this.getModel().getDataEntityType();
            List<LinkedHashMap> entryDys = SerializationUtils.fromJsonString(entrys, List.class);
            for (Map<String, String> entryDy : entryDys) {
                String entryNum = entryDy.get("entryentity.entrynumber");
                String entryname = entryDy.get("entryentity.entryname");
                DynamicProperty property = dataEntityType.getProperty(entryNum);
                if (property == null) {
                    continue;
                }
                property.setDisplayName(new LocaleString(entryname));
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only save and save-and-new are intercepted, and only in EDIT status on forms other than
        // bcm_structofextend. The cached selections are applied to the model first, so a changed
        // selection makes the data dirty. Without a continue_save flag, changed data is cancelled
        // and confirmed under datachange_save, while an unchanged root member only reports success
        // without saving. With the flag set, yes lets the click through and clears the flag, and
        // any other value cancels it.
        String key = evt.getItemKey();
        if ("bar_save".equals(key) || "bar_saveandnew".equals(key)) {

            OperationStatus pageStatus = this.getView().getFormShowParameter().getStatus();
            String formId = this.getView().getFormShowParameter().getFormId();
            if (!"bcm_structofextend".equals(formId)) {
                if (OperationStatus.EDIT.equals(pageStatus)) {
                    setDefinedPropertyValue();
                    //设置自定义属性
                    if (getPageCache().get("continue_save") == null) {

                        if (this.getModel().getDataChanged()) {
                            this.getView().showConfirm(
                                    ResManager.loadKDString("属性已经改变，是否保存？",
                                            "DimensionMemberBaseEdit_18", "fi-bcm-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("datachange_save", this));
                            evt.setCancel(true);
                        } else {
                            /*如果是根成员，不需要保存也提示保存成功*/
                            if (1 == (Integer) this.getModel().getValue("level")) {
                                this.getView().showSuccessNotification(
                                        ResManager.loadKDString("保存成功",
                                                "DimensionMemberBaseEdit_23", "fi-bcm-formplugin", new Object[0]));
                                evt.setCancel(true);
                            }
                        }
                    } else {
                        if ("yes".equals(getPageCache().get("continue_save"))) {
                            getPageCache().put("continue_save", null);
                        } else {
                            evt.setCancel(true);
                        }
                    }
                }
            }
        }
    }

    protected String getSelector() {
        // Comma-separated member fields offered as the default selector; subclasses can return a
        // different list.
        return "id,name,number,description,storagetype,aggoprt,"
                + "member,level,longnumber";
    }

    /**
     * 获取父级id
     *
     * @param entity   entity
     * @param entityid id
     * @return 父级id
     */
    public String getParentId(String entity, String entityid) {
        // Returns the member's parent id as text, or null unless exactly one row matches the id.
        String selectFields = "parent";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(entityid));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entity, selectFields, filters,
                "");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("parent");
        }
        return null;
    }

    /**
     * 获取根成员id
     *
     * @param entity      entity
     * @param model       模型
     * @param dimemsionId id
     * @return 根成员id
     */
    public String getRootId(String entity, String model, String dimemsionId) {
        // Looks up the member at level 0 for the model and dimension and returns its id, or null
        // unless exactly one row matches.
        String selectFields = "id";
        QFilter filter = new QFilter("level", "=", 0);
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(model));
        QFilter filter3 = new QFilter("dimension.id", "=", LongUtil.toLong(dimemsionId));
        QFilter[] filters = new QFilter[]{filter, filter2, filter3};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entity, selectFields, filters,
                "");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("id");
        }
        return null;
    }

    /**
     * Subclasses return their model entity name; this base returns null.
     */
    protected String getModelType() {
        return null;
    }

    /**
     * Subclasses return their member tree entity name. With null, isShare returns false and the
     * queries in this class that take the tree entity have no entity to read.
     */
    protected String getTreeModelType() {
        return null;
    }

    /**
     * 获取下级成员的下一个 dseq
     */
    public int getDSeq(long id) {
        // Computes the next sequence number under a parent in the current model. The children's
        // dseq values are read in ascending order and the last one plus one is returned, or 1 when
        // there are none. For example, existing 1, 2 and 5 give 6.
        QFilter filter = new QFilter("parent", "=", id);
        QFilter filter2 = new QFilter("model.id", "=",
                LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
        QFilter[] filters = new QFilter[]{filter, filter2};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), this.getTreeModelType(),
                "dseq", filters, "dseq");
        if (dcs != null) {
            if (dcs.size() == 0) {
                return 1;
            }

            return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
        }
        return 1;
    }

    private void searchProperty() {
        // Builds the property tree under a synthetic root from the dimension's defined properties
        // and skips any whose propertyn is not among the dimension's property fields. It focuses
        // and caches the first kept node, then shows the cached selections in the label as "text;"
        // pairs. When the dimension has no properties, the label shows a notice instead.
        String dimensionID = getPageCache().get(dimensionKey);
        DynamicObjectCollection dcs = getProperty(dimensionID);
        if (dcs != null && dcs.size() > 0) {
            TreeView tree = this.getView().getControl("treeviewap");
            TreeNode root = new TreeNode();
            root.setId("root");
            // 过滤掉不存在的自定义属性
            List<String> properties = getDefinedProperty();
            for (DynamicObject task : dcs) {
                if (!properties.contains(task.getString("propertyn"))) {
                    continue;
                }
                TreeNode pNode = new TreeNode();
                pNode.setId(task.getString("id"));
                pNode.setText(task.getString("name"));
                pNode.setData(task);
                root.addChild(pNode);
            }
            tree.addNode(root);
            tree.expand("root");
            tree.focusNode(root.getChildren().get(0));
            getPageCache().put(definedpropertyKey, root.getChildren().get(0).getId());

            Label label = this.getControl("labelap");
            label.setText("");
            if (this.getPageCache().get("rowidList") != null) {
                List<Map<String, String>> rowidList = (List<Map<String, String>>) SerializationUtils
                        .fromJsonString(getPageCache().get("rowidList"), List.class);
                if (rowidList != null) {
                    StringBuilder sb = new StringBuilder();
                    for (Map<String, String> maplist : rowidList) {
                        sb.append(maplist.get("text")).append(';');
                    }
                    label.setText(sb.toString());
                }
            }
        } else {
            Label label = this.getControl("labelap");
            label.setText(ResManager.loadKDString("当前维度不存在任何自定义属性，请先维护自定义属性。",
                    "DimensionMemberBaseEdit_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 查找到属于哪一个定义属性
     */
    private String[] getDProperty(String pkid) {
        // Returns {property name, value name, property field} for a value id. A value whose
        // parentid is "0" yields {"0", "0", null}, and an unknown id yields three nulls. For
        // example, value 42 named x under property A with field p1 gives {"A", "x", "p1"}.
        String[] returndata = new String[3];
        QFilter qf = new QFilter("id", "=", LongUtil.toLong(pkid));
        QFilter[] qfs = new QFilter[]{qf};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedpropertyvalue",
                "name,propertyid,parentid", qfs);
        if (dcs != null && dcs.size() != 0) {
            if ("0".equals(dcs.get(0).getString("parentid"))) {
                returndata[0] = "0";
                returndata[1] = "0";
            } else {
                // 得到属性节点名称
                String propertyid = dcs.get(0).getString("propertyid");
                QFilter qf1 = new QFilter("id", "=", LongUtil.toLong(propertyid));
                QFilter[] qfs1 = new QFilter[]{qf1};
                DynamicObjectCollection dcs1 = QueryServiceHelper.query("bcm_definedproperty", "name,propertyn", qfs1);
                String propertyname = dcs1.get(0).getString("name");
                String propertyValueName = dcs.get(0).getString("name");
                String propertyn = dcs1.get(0).getString("propertyn");
                returndata[0] = propertyname;
                returndata[1] = propertyValueName;
                returndata[2] = propertyn;
            }
        }
        return returndata;
    }

    protected void initDproperty() {
        // Loads the member's saved defined-property columns and rebuilds the cached selection.
        // Each non-empty value id becomes a rowidList entry with text "property:value" and rowid
        // "valueId,field", plus a matching listValue entry, and the same texts go to the selected
        // list control. The tree and grid are then rebuilt from the new cache.
        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");

        DynamicObjectCollection dcsd = queryProperty(id);
        List<Map<String, String>> rowidList = new ArrayList<Map<String, String>>();
        List<ValueTextItem> listValue = new ArrayList<>();
        List<Map<String, String>> lisValue4Cache = new ArrayList<>();
        for (int i = 0; i < this.getDefinedProperty().size(); i++) {
            // Columns are read by position, so this relies on queryProperty selecting exactly the
            // getDefinedProperty fields in the same order.
            String pkid = dcsd.get(0).getString(i);
            if (pkid != null && !"0".equals(pkid) && !" ".equals(pkid)) {
                String[] ss = getDProperty(pkid);
                Map<String, String> map = new HashMap<String, String>();
                StringBuilder sb = new StringBuilder();
                if (ss[0] != null) {
                    sb.append(ss[0]).append(":").append(ss[1]);
                    map.put("text", sb.toString());
                    map.put("rowid", pkid + ',' + ss[2]);
                    rowidList.add(map);
                    listValue.add(new ValueTextItem(sb.toString(), sb.toString()));
                    Map<String, String> temp = new HashMap<>();
                    temp.put("text", sb.toString());
                    temp.put("value", sb.toString());
                    lisValue4Cache.add(temp);
                }

            }
        }
        F7SelectedList fs = this.getControl("f7selectedlistap");
        fs.addItems(listValue);
        this.getPageCache().put("rowidList", SerializationUtils.toJsonString(rowidList));
        this.getPageCache().put("listValue", SerializationUtils.toJsonString(lisValue4Cache));
        searchProperty();
        refreshMembers();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // After the property editor closes, the tree, the grid and the focused property are
        // cleared and rebuilt so that changes made there appear. Any other callback id is ignored
        // here.
        String actionId = evt.getActionId();
        switch (actionId) {
            case "refreshProperty":
                TreeView tree = this.getView().getControl("treeviewap");
                tree.deleteAllNodes();
                searchProperty();
                this.getModel().deleteEntryData("treeentryentity");
                getPageCache().put(definedpropertyKey, null);
                refreshMembers();
                break;
            default:
                break;
        }
    }

    /**
     * 新建成员时初始化模型、维度、上级、层级等字段
     */
    public void initbefore() {
        // Fills model, dimension and isleaf for every new member. For add-child, the parent is the
        // source member and the level comes from the level parameter. Its dseq follows the root's
        // children when level minus one is 0, and otherwise the source member's children. For
        // add-same-level, the parent is the source member's parent and a non-blank lastNumber
        // parameter becomes the number.
        String actionName = this.getPageCache().get("actionName");
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("dimension", dimensionId);
        this.getModel().setValue("isleaf", 1);
        if ("baritemaddsub".equals(actionName) || "baritemaddlevel".equals(actionName)
                || "baritemaddshare".equals(actionName)) {
            int level = Integer.parseInt((String) this.getView().getFormShowParameter().getCustomParam("level"));
            switch (actionName) {
                case "baritemaddsub":
                    int lastlevel = level - 1;
                    String parentid = (String) this.getView().getFormShowParameter().getCustomParam("id");
                    isSetShare(parentid, getModel());
                    this.getModel().setValue("parent",
                            parentid);
                    if (lastlevel == 0) {
                        getModel().setValue("dseq",
                                this.getDSeq(Long.parseLong(this.getRootId(getTreeModelType(), modelId, dimensionId))));
                    } else {
                        getModel().setValue("dseq",
                                this.getDSeq(Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("id"))));
                    }
                    getModel().setValue("level", level);
                    break;
                case "baritemaddlevel":
                    // When opened from another member page, the map parameter holds a
                    // Base64-serialized copy of the source member's fields written by openNewPage.
                    // Storage type 3 or 5 becomes 2, any other storage type is copied as is, and
                    // aggoprt is copied unchanged.
                    if (this.getView().getFormShowParameter().getCustomParam("open") != null) {
                        Map<String, Object> temp = (Map<String, Object>
                                ) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter()
                                .getCustomParam("map"));
                        if (temp.get("storagetype").equals("3") || temp.get("storagetype").equals("5")) {
                            getModel().setValue("storagetype", "2");
                        } else {
                            getModel().setValue("storagetype", temp.get("storagetype"));
                        }
                        getModel().setValue("aggoprt", temp.get("aggoprt"));
                    }
                    // The same-level member's parent id is looked up twice from the source member,
                    // once for the parent field and once for the sequence under that parent.
                    String parentid1 = this
                            .getParentId(getTreeModelType(),
                                    this.getView().getFormShowParameter().getCustomParam("id").toString());
                    isSetShare(parentid1, getModel());
                    this.getModel().setValue("parent",
                            parentid1);

                    getModel().setValue("dseq", this.getDSeq(Long.parseLong(this
                            .getParentId(getTreeModelType(),
                                    this.getView().getFormShowParameter().getCustomParam("id").toString()))));
                    getModel().setValue("level", level);
                    if (StringUtils.isNotBlank((String) this.getView().getFormShowParameter().getCustomParam("lastNumber"))) {
                        getModel().setValue("number", this.getView().getFormShowParameter().getCustomParam("lastNumber"));
                    }
                    break;
                case "baritemaddshare":
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 如果父类是共享，要设置为共享
     *
     * @param parentid :父节点ID
     * @param model    ：当前模型
     */
    private void isSetShare(String parentid, IDataModel model) {
        // Sets share to "1" when the parent's share field is exactly "1", comparing the bytes with
        // MessageDigest.isEqual. A missing parent row leaves share untouched.
        QFilter qf = new QFilter("id", "=", LongUtil.toLong(parentid));
        QFilter[] qfs = new QFilter[]{qf};

        DynamicObjectCollection dshare = QueryServiceHelper.query(getTreeModelType(), "share", qfs);
        if (dshare != null && dshare.size() != 0) {
            String share = dshare.get(0).getString("share");
            if (MessageDigest.isEqual("1".getBytes(), share.getBytes())) {
                model.setValue("share", "1");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // Every handled case requires a Yes result and is chosen by callback id. save_comfirm
        // drops changes and closes. chengepage and open leave for a new same-level page.
        // datachange closes. datachange_save saves either the root member directly, or another
        // member through the save operation followed by the permission-class log. Before any of
        // these, a non-empty name is put in ThreadCache under OLD_ENTITY_NAME.
        super.confirmCallBack(mbce);
        if (this.getModel().getValue("name") != null
                && ((OrmLocaleValue) this.getModel().getValue("name")).size() != 0) {
            ThreadCache.put(OLD_ENTITY_NAME, this.getModel().getValue("name").toString());
        }
        String callBackId = mbce.getCallBackId();
        if ("save_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            getModel().setDataChanged(false);
            this.getPageCache().remove("newID");
            this.getView().close();
        } else if ("chengepage".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            this.getModel().setDataChanged(false);
            openNewPage("baritemaddlevel");
        } else if ("datachange".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            this.getView().close();
            this.getPageCache().put("datachange", null);
        } else if ("open".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            openNewPage(this.getPageCache().get("key"));
            this.getPageCache().put("open", null);
        } else if ("datachange_save".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            Integer level = (Integer) this.getModel().getValue("level");
            Long id = (Long) this.getModel().getValue("id");
            String pageSign = this.getView().getEntityId();
            // A level-1 member is written by saveRootMemberById and does not go through the save
            // operation. Other members set continue_save to yes before the save operation is
            // invoked.
            if (level == 1) {
                this.saveRootMemberById(pageSign, id);
            } else {
                this.getPageCache().put("continue_save", "yes");
                invokeSaveEvent();
                permclassLog();
            }

        }
    }

    private void invokeSaveEvent() {
        // continue_save is cleared once the save operation returns, and then
        // PropertyChangeTips.afterSave runs with this model and view.
        this.getView().invokeOperation("save");
        this.getPageCache().put("continue_save", null);
        PropertyChangeTips.afterSave(this.getModel(), this.getView());
    }

    // 获取自定义属性的值
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DynamicObjectCollection queryProperty(String id) {
        // 根据维度获取到自定义属性字段名
        String selectFields = getDefinedProperty().stream().collect(Collectors.joining(","));

        // 按成员id查询自定义属性值
        QFilter qfd = new QFilter("id", "=", LongUtil.toLong(id));
        // Returns the member row with its defined-property columns in getDefinedProperty order.
        // Callers read these columns by index, so the select order must match that list.
        return QueryServiceHelper.query(this.getTreeModelType(), selectFields, qfd.toArray());
    }

    // 获取自定义属性名称和id
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected DynamicObjectCollection getProperty(String dimensionID) {
        // 根据维度的id获取到自定义属性名称和id
        String selectFields = "id,name,propertyn";
        // Returns the dimension's defined properties with id, name and field name propertyn,
        // converting the cached id text with LongUtil.toLong.
        QFilter filter = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
        return QueryServiceHelper.query("bcm_definedproperty", selectFields, filter.toArray(), null);
    }

    //刷新自定义成员树的成员
    protected void refreshMembers() {
        // Sends a tree-node click for the cached property node under root. After closedCallBack
        // the cached node id is null.
        TreeView tree = this.getView().getControl("treeviewap");
        String nodeID = getPageCache().get(definedpropertyKey);
        tree.treeNodeClick("root", nodeID);
    }

    private void treeonClick() {
        // Replaces the values grid with the values of the current property. Number, name, id and
        // parent are mapped into the x-prefixed grid fields, and dseq is selected as well. The
        // list passed to TreeEntryEntityUtil names the grid fields to fill. The grid is expanded,
        // its first row is selected, and the change flag is cleared so that loading does not count
        // as an edit.
        String definedpropertyId = getPageCache().get(definedpropertyKey);
        this.getModel().deleteEntryData("treeentryentity");
        QFilter qcd = new QFilter("propertyid", "=", LongUtil.toLong(definedpropertyId));
        QFilter[] memberFilters = new QFilter[]{qcd};
        String selectMemberFields = "id,number as xnumber,name as xname,id as did,parentid as xparent,parentid as parent,dseq";
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), "bcm_definedpropertyvalue",
                selectMemberFields, memberFilters, "");
        // 过滤掉不需要展示的节点字段
        List<String> properties = new ArrayList<String>();
        properties.add("xnumber");
        properties.add("xname");
        properties.add("did");
        properties.add("xparent");
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(this.getModel(), members, properties, false);
        this.getView().updateView("treeentryentity");
        treeEntry.setCollapse(false);
        treeEntry.selectRows(0);
        this.getModel().setDataChanged(false);
    }

    @SuppressWarnings("unchecked")
    private void entryClick(RowClickEvent evt) {
        // Adds the double-clicked value to the cached selection, keeping at most one value per
        // property. Any entry whose text before the colon equals this property's name is removed
        // from both lists before the new "property:value" entry is appended. For example, with A:x
        // cached, picking A:y leaves only A:y. All items go to the selected list control, and the
        // label is rewritten with each text followed by a semicolon.
        IPageCache pg = this.getPageCache();
        Label label = this.getControl("labelap");
        F7SelectedList fs = this.getControl("f7selectedlistap");
        List<Map<String, String>> rowidList = null;
        List<Map<String, String>> listValue4Cache = null;
        DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
        DynamicObject selectDynamicObject = dyc.get(evt.getRow());
        String rowid = selectDynamicObject.getString("did");
        if (pg.get("rowidList") != null) {
            rowidList = (List<Map<String, String>>) SerializationUtils
                    .fromJsonString(pg.get("rowidList"), List.class);
            listValue4Cache = (List<Map<String, String>>) SerializationUtils
                    .fromJsonString(pg.get("listValue"), List.class);
        }
        // Both lists start empty when nothing has been cached yet.
        if (rowidList == null && listValue4Cache == null) {
            rowidList = new ArrayList<Map<String, String>>();
            listValue4Cache = new ArrayList<>();
        }

        String[] ss = getDProperty(rowid);
        StringBuilder sb = new StringBuilder();
        sb.append(ss[0]).append(':').append(ss[1]);
        String text = sb.toString();
        //删除相同的属性
        if (rowidList != null && rowidList.size() > 0) {
            for (Iterator<Map<String, String>> rowidIt = rowidList.iterator(); rowidIt.hasNext(); ) {
                Map<String, String> vt = rowidIt.next();
                String vt1 = vt.get("text");
                String[] vtss = vt1.split(":");
                if (ss[0].equals(vtss[0])) {
                    rowidIt.remove();
                    for (Iterator<Map<String, String>> listValueIt = listValue4Cache.iterator(); listValueIt.hasNext(); ) {
                        Map<String, String> lsp = listValueIt.next();
                        String[] list = lsp.get("text").split(":");
                        if (ss[0].equals(list[0])) {
                            listValueIt.remove();
                        }
                    }
                }
            }
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("text", text);
        map.put("rowid", rowid + "," + ss[2]);
        if (rowidList != null) {
            rowidList.add(map);
        }
        Map<String, String> valueMap = new HashMap<>();
        valueMap.put("text", text);
        valueMap.put("value", text);
        listValue4Cache.add(valueMap);
        if (listValue4Cache.size() != 0) {
            List<ValueTextItem> listValue = new ArrayList<>(listValue4Cache.size());
            for (Map<String, String> temp : listValue4Cache) {
                listValue.add(new ValueTextItem(temp.get("value"), temp.get("text")));
            }
            fs.addItems(listValue);
            pg.put("rowidList", SerializationUtils.toJsonString(rowidList));
            pg.put("listValue", SerializationUtils.toJsonString(listValue4Cache));
            StringBuilder sb2 = new StringBuilder();
            for (Map<String, String> maplist : rowidList) {
                sb2.append(maplist.get("text")).append(';');
            }
            if (!"".equals(sb2.toString())) {
                label.setText(sb2.toString());
            }
        }

    }

    /**
     * 当前成员是否为共享成员
     *
     * @return true 是共享 false 不是共享
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private boolean isShare() {
        // Checks whether the member given by the id parameter has storage type 3 in the tree
        // entity for this model. Without a tree entity it returns false.
        String entityName = getTreeModelType();
        if (entityName == null) {
            return false;
        }

        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");

        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelId));
        filter.and(new QFilter("id", "=", LongUtil.toLong(id)));
        filter.and(new QFilter("storagetype", "=", "3"));
        return QueryServiceHelper.exists(entityName, filter.toArray());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // For the user and user-group fields, the selection dialog closes back to this plugin with
        // the field name as the callback id.
        if ("baseuser".equals(evt.getProperty().getName()) || "baseusergroup".equals(evt.getProperty().getName())) {
            CloseCallBack closeCallBack = new CloseCallBack(this, evt.getProperty().getName());
            evt.getFormShowParameter().setCloseCallBack(closeCallBack);
        }
    }

    protected void setData2Entry(Object returnData, String baseType) {
        // Appends one permission row with the given type for each selected user or group that is
        // not already in the entry. New rows get READWRITE when the dimension's isuseddataperm
        // equals NOPERM, and NOPERM otherwise. Earlier and new rows end up selected together. A
        // null selection does nothing.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        if (rows == null) {
            return;
        }
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        int permValue = dimension.getInt("isuseddataperm") == PermEnum.NOPERM.getValue() ? PermEnum.READWRITE.getValue() : PermEnum.NOPERM.getValue();

        EntryGrid eg = this.getControl(DISENTRY);
        int[] rowsIndex = eg.getSelectRows();
        Set<Integer> listRows = new HashSet<Integer>();
        ArrayList<Object> oids = getOldDisIds();
        rows.forEach(p -> {
            if (oids.contains(p.getPrimaryKeyValue())) {
                return;
            }
            int rowIndex = this.getModel().createNewEntryRow(DISENTRY);
            this.getModel().setValue("type", baseType, rowIndex);
            this.getModel().setValue("users", p.getPrimaryKeyValue(), rowIndex);
            this.getModel().setValue("permission", permValue, rowIndex);
            listRows.add(rowIndex);
        });
        setDefaultSelectRows(eg, listRows, rowsIndex);
    }

    private void setDefaultSelectRows(EntryGrid eg, Set<Integer> listRows, int[] rows) {
        // Merges the previous selection with the new row indexes and selects them all, focusing
        // the first index in the set's iteration order. With no rows at all, nothing is selected.
        for (int row : rows) {
            listRows.add(row);
        }
        if (listRows.size() == 0) {
            return;
        }
        rows = new int[listRows.size()];
        int index = 0;
        for (Integer row : listRows) {
            rows[index++] = row;
        }
        eg.selectRows(rows, rows[0]);
    }

    private ArrayList<Object> getOldDisIds() {
        // Collects the primary keys of the users already in the permission entry, so setData2Entry
        // can skip duplicates.
        ArrayList<Object> ids = new ArrayList<Object>();
        this.getModel().getEntryEntity(DISENTRY).forEach(p -> {
            ids.add(p.getDynamicObject("users").getPkValue());
        });
        return ids;
    }

    public void setParentName(boolean addchild) {
        // Fills parentname from the member given by the id parameter in the dimension's member
        // model: the member's own name when adding a child, otherwise its parent's name. The
        // data-changed flag is restored, so this display value does not mark the form dirty.
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionId));
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObject dcs = QueryServiceHelper
                .queryOne("bcm_dimension", "membermodel", filters);
        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        String entityId = dcs.getString("membermodel");
        QFilter fid = new QFilter("id", "=", LongUtil.toLong(id));
        boolean dataChanged = getModel().getDataChanged();
        if (addchild) {
            DynamicObject dynamicObject = QueryServiceHelper
                    .queryOne(entityId, "name", new QFilter[]{fid});
            this.getModel().setValue("parentname", dynamicObject.getString("name"));
        } else {
            DynamicObject dynamicObject = QueryServiceHelper
                    .queryOne(entityId, "parent.name", new QFilter[]{fid});
            this.getModel().setValue("parentname", dynamicObject.getString("parent.name"));
        }
        getModel().setDataChanged(dataChanged);
    }

    /**
     * 检查当前成员在多维库中是否已有数据，新建时直接返回 false
     */
    protected boolean checkOlapExistString() {
        // Asks OlapServiceHelper whether the cube of the current model has data for this member
        // number in this dimension. ADDNEW status returns false without a query.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        if (os.equals(OperationStatus.ADDNEW)) {
            return false;
        }
        String modelNumber = ((DynamicObject) getModel().getValue("model")).getString("number");
        String number = (String) getModel().getValue("number");
        DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
        return OlapServiceHelper.hasOlapData(modelNumber, Lists.newArrayList(number),
                dimension.getString("number"));
    }

    /**
     * 根据不同模型，跳转至不同的新建页面
     *
     * @param key
     */
    private void openNewPage(String key) {
        // Snapshots every field of the current member into a map that is passed as Base64. It
        // resolves the member id and asks the dimension's action whether the page may open and
        // whether adding is allowed for this key. If both checks pass, it opens the dimension's
        // member form in a new main tab with the action, level and lastNumber parameters, then
        // closes this page. A non-empty message from either check is shown as a tip and stops the
        // flow.
        DataEntityPropertyCollection procol = this.getModel().getDataEntityType().getProperties();
        DynamicObject dot = this.getModel().getDataEntity();
        Map<String, Object> teMap = new HashMap<>(procol.size());
        for (int i = 0; i < procol.size(); i++) {
            teMap.put(procol.get(i).getName(),
                    dot.get(procol.get(i).getName()));
        }

        String dimensionid = getPageCache().get("dimensionID");

        String selectFields = "name,number,memberform,membermodel,model.id";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionid));
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObject dcs = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);

        if (dcs != null) {
            String dimensionNumber = dcs.getString("number");
            String dimensionName = dcs.getString("name");
            String entityId = dcs.getString("membermodel");
            String modelId = dcs.getString("model.id");
            QFilter numberQf = new QFilter("number", "=", this.getModel().getValue("number"));
            QFilter modelQf = new QFilter("model", "=", LongUtil.toLong(modelId));
            QFilter qFilterDimId = new QFilter("dimension", "=", LongUtil.toLong(dimensionid));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityId,
                    "id", new QFilter[]{modelQf, qFilterDimId, numberQf});
            // The cached id is used when present. The lookup by model, dimension and number is
            // used only when no id is cached.
            String id = getPageCache().get("id") == null ? dynamicObject.getString("id") : getPageCache().get("id");

            DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("", dimensionNumber, entityId, key);
            action.setAppId(this.getView().getFormShowParameter().getAppId());
            String message = action.checkOpen(id);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }

            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(entityId);
            showParameter.setCustomParam("id", id);
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("entityId", entityId);
            showParameter.setCustomParam("pageId", this.getView().getFormShowParameter().getCustomParam("pageId"));
            showParameter.setCustomParam("nodeId", this.getView().getFormShowParameter().getCustomParam("nodeId"));
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);
            showParameter.setCustomParam("actionName", key);
            showParameter.setCustomParam("dimensionId", dimensionid);
            showParameter.setCustomParam("open", "add");
            showParameter.setCustomParam("lastNumber", getPageCache().get("lastNumber"));

            // Entity members also pass the id of their consolidation scheme, so cslscheme must be
            // set.
            if (dimensionNumber.equals("Entity")) {
                DynamicObject cslscheme = (DynamicObject) this.getModel().getValue("cslscheme");
                showParameter.setCustomParam("cslscheme", cslscheme.getString("id"));
            }

            showParameter.setCustomParam("map", SerializationUtils
                    .serializeToBase64(teMap));
            showParameter.setCaption(String.format(
                    ResManager.loadKDString("%s成员",
                            "DimensionMemberBaseEdit_20", "fi-bcm-formplugin", new Object[0]),
                    dimensionName));
            selectFields = "level,number,issysmember";
            fdimenId = new QFilter("id", "=", LongUtil.toLong(id));
            filters = new QFilter[]{fdimenId};
            dcs = QueryServiceHelper.queryOne(entityId, selectFields, filters);
            if (dcs != null) {
                DimemberBaseAction daction = new DimemberBaseAction("", "", entityId, "",
                        (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
                message = daction.checkAddEnable(dcs.getString("number"), modelId, dimensionNumber, entityId, key,
                        dcs.getString("issysmember"), false);

                // For AuditTrail, when AppUtil.isEpmAppId is true for the model's app number, the
                // message from the add check is ignored.
                if ("AuditTrail".equals(dimensionNumber)
                        && AppUtil.isEpmAppId(ModelUtil.queryApp(this.getView()).getAppnum())) {
                    message = "";
                }
                if (!StringUtils.isEmpty(message)) {
                    this.getView().showTipNotification(message);
                    return;
                }
                // The level passed on is the source member's stored level, which initbefore then
                // reads back from the level parameter.
                int level = dcs.getInt("level");
                showParameter.setCustomParam("level", String.valueOf(level));
            }
            showParameter.setCustomParam("opType", "new");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            this.getView().showForm(showParameter);
            // 打开新成员编辑页后，关闭当前页面
            this.getView().close();
        }
    }

    /**
     * 如果是根成员，需要去掉必填
     */
    private void resetMustInput() {
        // For the root member (level 1), each listed field that exists on the form stops being
        // mandatory, so the root can be saved without them. Fields absent from the form are
        // skipped.
        Integer level = (Integer) this.getModel().getValue("level");
        if (level == 1) {
            FieldEdit agg = this.getView().getControl("aggoprt");
            if (Objects.nonNull(agg)) {
                agg.setMustInput(false);
            }

            FieldEdit dataType = this.getView().getControl("datatype");
            if (Objects.nonNull(dataType)) {
                dataType.setMustInput(false);
            }

            FieldEdit dchangetype = this.getView().getControl("dchangetype");
            if (Objects.nonNull(dchangetype)) {
                dchangetype.setMustInput(false);
            }

            FieldEdit scaletext = this.getView().getControl("scaletext");
            if (Objects.nonNull(scaletext)) {
                scaletext.setMustInput(false);
            }

            FieldEdit sceneperiod = this.getView().getControl("sceneperiod");
            if (Objects.nonNull(sceneperiod)) {
                sceneperiod.setMustInput(false);
            }

            FieldEdit scenecslscheme = this.getView().getControl("scenecslscheme");
            if (Objects.nonNull(scenecslscheme)) {
                scenecslscheme.setMustInput(false);
            }

            FieldEdit accounttype = this.getView().getControl("accounttype");
            if (Objects.nonNull(accounttype)) {
                accounttype.setMustInput(false);
            }

            FieldEdit drcrdirect = this.getView().getControl("drcrdirect");
            if (Objects.nonNull(drcrdirect)) {
                drcrdirect.setMustInput(false);
            }

            FieldEdit exchange = this.getView().getControl("exchange");
            if (Objects.nonNull(exchange)) {
                exchange.setMustInput(false);
            }

            FieldEdit currency = this.getView().getControl("currency");
            if (Objects.nonNull(currency)) {
                currency.setMustInput(false);
            }

            FieldEdit datasource = this.getView().getControl("datasource");
            if (Objects.nonNull(datasource)) {
                datasource.setMustInput(false);
            }

            FieldEdit changeway = this.getView().getControl("changeway");
            if (Objects.nonNull(changeway)) {
                changeway.setMustInput(false);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding, the number is locked and mandatory fields are relaxed in edit status,
        // aggoprt options are limited under a dynamic parent, and add-same-level is set from the
        // parent. It then loads the shield dimension options and the member's current rule,
        // applies the storage-type and CM039 rules, hides the association field without CM043 and
        // builds custom extension fields for the entity tree. The change flag is cleared last, so
        // bound values are not reported as edits.
        super.afterBindData(e);
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(os)) {
            this.getView().setEnable(false, new String[]{"number"});

            resetMustInput();
        }
        checkConfigPerm();

        if (this.getModel().getValue("parent") != null) {
            DynamicObject p = (DynamicObject) this.getModel().getValue("parent");
            long parentid = p.getLong("id");
            DynamicObject sparentTree = QueryServiceHelper.queryOne(
                    p.getDynamicObjectType().getName(), "storagetype",
                    new QFilter[]{new QFilter("id", "=", parentid)});
            // 动态父节点下只能选择可作为动态子成员的汇总方式
            if (StorageTypeEnum.DYNAMIC.getOIndex().equals(sparentTree.getString("storagetype"))) {
                ComboEdit edit = (ComboEdit) this.getControl("aggoprt");
                List<ComboItem> items = new ArrayList<>();
                for (AggOprtEnum agg : AggOprtEnum.values()) {
                    if (DynamicOlapHelper.ifCanbeDynamicChild(agg.getSign())) {
                        items.add(new ComboItem(new LocaleString(agg.getDescription()), agg.getSign()));
                    }
                }
                edit.setComboItems(items);
            }
            setStatusOfBaritemaddlevel(parentid);
        }

        String isExtDim = (String) this.getView().getFormShowParameter().getCustomParam("isExtDim");
        //非扩展维度时，重新加载屏蔽维度字段的下拉项
        if (isExtDim == null || isExtDim.isEmpty() || "false".equals(isExtDim)) {
            //加载屏蔽维度
            ComboEdit edit = (ComboEdit) this.getControl("shielddim");
            List<ComboItem>
                    items = new ShieldRuleBulider((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))
                    .getComboItem(getPageCache().get(dimensionKey));
            edit.setComboItems(items);
        }
        // The stored shield rule is read only for a saved member that has a primary key.
        Object id = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
        if (Objects.nonNull(id)) {
            String value = ShieldRuleBulider.getRuleStrByMem(getPageCache().get(dimensionKey), id);
            getModel().setValue("shielddim", value);
        }
        changeShielddimByST();
        getAggoprtControlParmStatus();

        // 关联存储成员字段按参数 CM043 控制显示
        setAssoStatusByParam();
        //设置自定义属性
        String formId = this.getView().getFormShowParameter().getFormId();
        if ("bcm_entitymembertree".equals(formId)) {
            setValueOfCustomBaseData();
        } else {
            this.getView().setVisible(false, "customextendpro");
        }
        /*设置数据没有改变，为了取消*/
        getModel().setDataChanged(false);
    }

    private void setValueOfCustomBaseData() {
        // Reads the dimension's extension entries in seq order and adds one 50-character text
        // element per entry that has a number. Each element is keyed by the lower-cased number and
        // is not stored in the database. The entries and their numbers are cached as custom_pros
        // and custom_pro_nums for saving, display-name reset and change handling. Stored values
        // are then loaded, and the fields are locked for shared members.
        String dimId = this.getPageCache().get(dimensionKey);
        QFilter qf = new QFilter("id", "=", Long.parseLong(dimId));
        String selectFields = "entryentity.id, entryentity.entrynumber, entryentity.entryname";
        DynamicObjectCollection entryentity = QueryServiceHelper.query("bcm_dimension", selectFields,
                qf.toArray(), "entryentity.seq");
        List<DynamicObject> entrys = new ArrayList<>(10);
        Page page = new Page();
        page.setChangeable(true);
        Area area = new Area(FIELD_SET_PANEL_AP);
        for (DynamicObject entry : entryentity) {
            if (StringUtils.isEmpty(entry.getString("entryentity.entrynumber"))) {
                continue;
            }
            entrys.add(entry);
            TextEditElement text = new TextEditElement(entry.getString("entryentity.entryname"),
                    entry.getString("entryentity.entrynumber").toLowerCase(Locale.ENGLISH),
                    entry.getString("entryentity.id"));
            text.setCustomStyle(fieldAp -> setFieldStyleOfDefined(fieldAp));
            text.setEditStyle(0);
            text.setDbIgnore(true);
            text.setLength(50);
            area.addElement(text);
        }
        page.addArea(area);
        setPage(this.getView(), page, true);
        page.updatePage(this.getView());
        getPageCache().put("custom_pros", SerializationUtils.toJsonString(entrys));
        List<String> cusNums = entrys.stream().map(x -> x.getString("entryentity.entrynumber")).collect(Collectors.toList());
        getPageCache().put("custom_pro_nums", SerializationUtils.toJsonString(cusNums));
        setCusValues(entrys);
        boolean isShare = StorageTypeEnum.SHARE.getOIndex().equals(getValue("storagetype"));
        for (String cusNum : cusNums) {
            this.getView().setEnable(!isShare, cusNum.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * Loads stored values from bcm_dimcustompro_value for this model, dimension and member. Each
     * value is written into both the model field and the page's value holder under the entry's
     * number. Values whose custompro matches no entry are skipped. A new member with id 0, or a
     * dimension with no entries, loads nothing.
     */
    private void setCusValues(List<DynamicObject> entrys) {
        if (entrys.size() == 0) {
            return;
        }
        Long id = (Long) this.getModel().getValue("id");
        if (id == 0L) {
            return;
        }
        long modelId = getModelId();
        String dimId = this.getPageCache().get(dimensionKey);
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("dimension", "=", Long.parseLong(dimId));
        qf.and("member", "=", id);
        DynamicObjectCollection cusProDys = QueryServiceHelper.query("bcm_dimcustompro_value", "custompro, value", qf.toArray());
        for (DynamicObject cusProDy : cusProDys) {
            long custompro = cusProDy.getLong("custompro");
            Optional<DynamicObject> entry = entrys.stream().filter(x -> x.getLong("entryentity.id") == custompro).findFirst();
            if (entry.isPresent()) {
                String entryNum = entry.get().getString("entryentity.entrynumber");
                String value = cusProDy.getString("value");
                this.getModel().setValue(entryNum.toLowerCase(Locale.ENGLISH), cusProDy.getString("value"));
                this.setValue(entryNum, value);
            }
        }
        getModel().setDataChanged(false);
    }

    private void setFieldStyleOfDefined(ControlAp fieldAp) {
        // Lays out each custom extension field: no quick add, update events fired on change,
        // vertical label 230px wide, and margins of 10px above and below and 80px on the right.
        FieldAp newfilap = (FieldAp) fieldAp;
        newfilap.setQuickAddNew(false);
        newfilap.setFireUpdEvt(true);
        newfilap.setFieldTextAlign("center");
        newfilap.setTextAlign("left");
        newfilap.setLabelDirection("v");
        newfilap.setLabelWidth(new LocaleString("230px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("10px");
        margin.setBottom("10px");
        margin.setRight("80px");
        style.setMargin(margin);
        newfilap.setStyle(style);
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // This class implements DynamicPage, so the first branch is the one taken. The original
        // entity type is replaced with a clone, and when a dynamic page exists its fields' main
        // properties are cached from the copy. A failed clone is rethrown as an unchecked
        // exception.
        if (this instanceof DynamicPage) {
            try {
                MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
                e.setNewEntityType(copy);
                Page page = getPage(this.getView());
                if (page != null) {
                    /*缓存动态字段对应的主实体属性*/
                    page.cacheMainProp(this.getPageCache(), copy.getProperties());
                }
            } catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            super.getEntityType(e);
        }
        System.out.println("aaa");
    }

    private void setStatusOfBaritemaddlevel(long parentid) {
        // Disables add-same-level under a shared parent. In CM it also disables it for entity
        // members whose consolidation scheme is not a legal-org view.
        setStatusOfBaritemaddlevelByParent(parentid, false);
        // 非法人组织视图的组织成员不允许新增平级成员
        if (this.isCM() && "bcm_entitymembertree".equals(this.getView().getFormShowParameter().getFormId())) {
            DynamicObject cslscheme = (DynamicObject) this.getModel().getValue("cslscheme");
            if (!cslscheme.getBoolean("islegalorgview")) {
                this.getView().setEnable(false, "baritemaddlevel");
            }
        }
    }

    protected void setStatusOfBaritemaddlevelByParent(long parentid, boolean isSave) {
        // Reads the parent from MemberReader's cache. A shared parent disables add-same-level, and
        // after a save (isSave true) any other parent re-enables it. On load, a non-shared parent
        // leaves the button unchanged.
        String formId = this.getView().getFormShowParameter().getFormId();
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        IDNumberTreeNode memberById = MemberReader.findMemberById(Long.parseLong(modelId), formId, Long.valueOf(parentid));
        if (StorageTypeEnum.SHARE.getOIndex().equals(memberById.getStorageType().getOIndex())) {
            this.getView().setEnable(false, "baritemaddlevel");
        } else if (isSave) {
            this.getView().setEnable(true, "baritemaddlevel");
        }
    }

    private void changeShielddimByST() {
        // Sets the shield dimension field by storage type. Shared copies the rule of the
        // non-shared member with the same number and locks the field. Dynamic and label clear and
        // lock it, while storage and unshared unlock it; both pairs are skipped at level 1. The
        // association member is editable only when CM043 is on and the storage type is dynamic.
        String storagetype = getModel().getValue("storagetype").toString();
        String level = getModel().getValue("level").toString();

        StorageTypeEnum st = StorageTypeEnum.getStorageTypeEnumByIndex(storagetype);
        switch (st) {
            case SHARE:
                String number = getModel().getValue("number").toString();
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(getTreeModelType(), "id", new QFilter[]{
                        new QFilter(
                                "model",
                                "=",
                                LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))),
                        new QFilter("number", "=", number),
                        new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index)});
                if (obj != null) {
                    String value = ShieldRuleBulider
                            .getRuleStrByMem(getPageCache().get(dimensionKey), obj.get("id"));
                    getModel().setValue("shielddim", value);
                    this.getView().setEnable(false, "shielddim");

                }

                break;
            case DYNAMIC:
            case LABEL:
                if ("1".equals(level)) {
                    break;
                }
                getModel().setValue("shielddim", null);
                getView().setEnable(false, "shielddim");
                break;
            case STORAGE:
            case UNSHARE:
                if ("1".equals(level)) {
                    break;
                }
                getView().setEnable(true, "shielddim");
                break;

            default:
                break;
        }

        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        boolean boolParam = ConfigServiceHelper.getBoolParam(Long.parseLong(modelId), "CM043");
        if (boolParam && StorageTypeEnum.DYNAMIC.getOIndex().equals(storagetype)) {
            getView().setEnable(true, "assostoremem");
        } else {
            getView().setEnable(false, "assostoremem");
        }
    }

    private void hideControl(String... controlKeys) {
        // Hides each control key passed in.
        IFormView view = this.getView();
        for (String key : controlKeys) {
            view.setVisible(false, key);
        }
    }


    protected void setAggoprtStatus(String dataTypeValue) {
        // Data type 4 forces aggoprt to 5 and locks it. Otherwise, below level 1, aggoprt is
        // locked when the parent is shared, or when CM039 is off in edit status, and unlocked in
        // every other case.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String modelId = (String) formShowParameter.getCustomParam("KEY_MODEL_ID");
        OperationStatus status = formShowParameter.getStatus();
        boolean aggControlStatus = ConfigServiceHelper.getBoolParam(Long.valueOf(Long.parseLong(modelId)), "CM039");
        Integer level = (Integer) this.getModel().getValue("level");
        if (dataTypeValue.equals("4")) {
            this.getModel().setValue("aggoprt", 5);
            this.getView().setEnable(false, "aggoprt");
        } else if (level != 1 && (StorageTypeEnum.SHARE.getOIndex().equals(getParentStoragetype())
                || (!aggControlStatus && status.equals(OperationStatus.EDIT)))) {
            this.getView().setEnable(false, "aggoprt");
        } else {
            this.getView().setEnable(true, "aggoprt");
        }
    }

    @Override
    public String getSourceKey() {
        // The entity type name is returned as the source key for the watchable-click interfaces.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public String getCurModelNumber() {
        // Returns the model number for the KEY_MODEL_ID parameter, or an empty string when the
        // model row is missing.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "number",
                new QFilter("id", "=", Long.parseLong(modelId)).toArray());
        return Objects.isNull(modelDy) ? StringUtils.EMPTY : modelDy.getString("number");
    }

    @Override
    public void addClickListeners(String... keys) {
        // Wraps this plugin in a click proxy for each listed control that supports clicks; other
        // controls are skipped.
        for (String key : keys) {
            Control c = this.getControl(key);
            if ((c instanceof ISuportClick)) {
                ((ISuportClick) c).addClickListener(new PluginClickProxy(this));
            }
        }
    }

    @Override
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = this.getControl(key);
            if ((c instanceof ISuportClick)) {
                ((ISuportClick) c).addItemClickListener(new PluginItemClickProxy(this));
            }
        }
    }


    private void permclassLog() {
        // Writes one permission-class distribution log after a non-root member is saved through
        // the confirmation path, if propertyChanged recorded a change. Add and update log the
        // current class number, and delete logs the number cached before removal. Insert errors
        // are printed, and both cache keys are removed in either case.
        String permclassOp = this.getPageCache().get("permclassOp");
        if (Objects.nonNull(permclassOp)) {
            String appId = this.getView().getFormShowParameter().getAppId();
            ArrayList<DynamicObject> permlogs = new ArrayList<DynamicObject>(1);
            Long modelid = LongUtil.toLong(((DynamicObject) this.getModel().getValue("model")).getString("id"));
            String dimensionNumber = ((DynamicObject) this.getModel().getValue("dimension")).getString("number");
            String number = (String) this.getModel().getValue("number");
            String name = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
            DynamicObject permClassDy = (DynamicObject) this.getModel().getValue("permclass");
            String permClassNumber = permClassDy == null ? "" : permClassDy.getString("number");
            String operation = "";
            if ("add".equals(permclassOp)) {
                operation = DataPermLogMultiLangEnum.PermCLASS_Distribute_AddNew.getOperateName();
            } else if ("update".equals(permclassOp)) {
                operation = DataPermLogMultiLangEnum.PermCLASS_Distribute_MODIFY.getOperateName();
            } else if ("delete".equals(permclassOp)) {
                operation = DataPermLogMultiLangEnum.PermCLASS_Distribute_DELETE.getOperateName();
                permClassNumber = this.getPageCache().get("oldValue");
            }

            String distributeObject = ResManager.loadKDString("维度成员",
                    "DimensionMemberBaseEdit_22", "fi-bcm-formplugin", new Object[0]);
            DynamicObject logs = DataPermLogHelper.newPermClassDistributeLog(
                    modelid,
                    dimensionNumber,
                    number,
                    name,
                    permClassNumber,
                    distributeObject,
                    operation,
                    appId);

            permlogs.add(logs);
            if (permlogs.size() > 0) {
                try {
                    DataPermLogHelper.batchInsertDataPermLog(permlogs);
                } catch (KDException e) {
                    e.printStackTrace();
                }
                this.getPageCache().remove("permclassOp");
                this.getPageCache().remove("oldValue");
            }
        }
    }

    /**
     * 根据数据类型设置折算字段的可用状态和默认值
     */
    protected void setExchangeStyle(String datatype, boolean isAccount) {
        // Text, date and proportion types force exchange to 0 and lock it. For accounts of
        // exchange-rate or non-financial type, exchange stays editable but defaults to 0. Every
        // other case is editable with 1.
        if (DataTypeEnum.TXT.getOIndex().equals(datatype)
                || DataTypeEnum.DATETP.getOIndex().equals(datatype)
                || DataTypeEnum.PROPORTION.getOIndex().equals(datatype)) {
            this.getView().setEnable(false, "exchange");
            this.getModel().setValue("exchange", "0");
        } else if (isAccount && !Objects.isNull(this.getModel().getValue("accounttype"))
                && (AccountTypeEnum.EXCHANGERATE.index.equals(this.getModel().getValue("accounttype"))
                || AccountTypeEnum.UNFINNANCE.index.equals(this.getModel().getValue("accounttype")))) {
            this.getView().setEnable(true, "exchange");
            this.getModel().setValue("exchange", "0");
        } else {
            this.getView().setEnable(true, "exchange");
            this.getModel().setValue("exchange", "1");
        }
    }

    /**
     * <p> 根据参数控制按钮状态
     * <p> CM039
     * <p> 汇总方式 按钮是否可用
     */
    private void getAggoprtControlParmStatus() {
        // Locks aggoprt for the root member, and also when CM039 is off in edit status. It never
        // unlocks it.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String modelId = (String) formShowParameter.getCustomParam("KEY_MODEL_ID");
        OperationStatus status = formShowParameter.getStatus();
        boolean aggControlStatus = ConfigServiceHelper.getBoolParam(Long.valueOf(Long.parseLong(modelId)), "CM039");
        String level = this.getModel().getValue("level").toString();
        if (!aggControlStatus && status.equals(OperationStatus.EDIT) || "1".equals(level)) {
            this.getView().setEnable(false, "aggoprt");
        }
    }

    /**
     * 为关联存储成员字段添加 F7 过滤，按数据类型筛选可选成员
     */
    @SuppressWarnings("unchecked")
    protected void addAssoBeforeF7SelectListener(EventObject e) {
        // Limits the association member F7 to leaf descendants of this member that are neither
        // label nor dynamic, excluding shares of label members, and matching the data types that
        // AssoStorageMemUtil derives from this member. The filter is built when the dialog opens,
        // from the member saved under the id parameter.
        BasedataEdit assostoremem = (BasedataEdit) getControl(ASSO_STORE_MEM);
        String formId = ((BaseView) e.getSource()).getFormId();
        assostoremem.addBeforeF7SelectListener(event -> {
            String id = (String)
                    this.getView().getFormShowParameter().getCustomParam("id");
            String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            QFilter qf = new QFilter("id", "=", Long.parseLong(id));
            DynamicObject dynamicObject = QueryServiceHelper
                    .queryOne(formId, "longnumber, datatype, enumitem, dimension", qf.toArray());
            Map<String, List<Object>> dataTypeByMem = AssoStorageMemUtil
                    .getDataTypeByMem(dynamicObject);
            List<QFilter> customQFilters = event.getCustomQFilters();
            QFilter qFilter = new QFilter("model", "=", Long.parseLong(modelId));
            // For example, for long number A!B the pattern A!B!% matches A!B!C and deeper, but not
            // A!B itself or A!BC.
            qFilter.and(new QFilter("longnumber", "like", dynamicObject.getString("longnumber") + "!%"));
            qFilter.and(new QFilter("storagetype", "not in", Arrays.asList(StorageTypeEnum.LABEL.getOIndex(), StorageTypeEnum.DYNAMIC.getOIndex())));
            qFilter.and(new QFilter("isleaf", "=", "1"));
            // 获取所有成员id
            Set<Long> allIdsOfAssoMember = getAllIdsOfAssoMember(formId, qFilter, dataTypeByMem);

            customQFilters.add(new QFilter("model", "=", Long.parseLong(modelId)));
            customQFilters.add(new QFilter("id", "in", allIdsOfAssoMember));
        });
    }


    protected void addAssoBeforeF7SelectListenerNoDatatype(EventObject e) {
        // Applies the same descendant, leaf and storage-type filter as
        // addAssoBeforeF7SelectListener, without any data-type match.
        BasedataEdit assostoremem = (BasedataEdit) getControl(ASSO_STORE_MEM);
        String formId = ((BaseView) e.getSource()).getFormId();
        assostoremem.addBeforeF7SelectListener(event -> {
            String id = (String)
                    this.getView().getFormShowParameter().getCustomParam("id");
            String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            QFilter qf = new QFilter("id", "=", Long.parseLong(id));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(formId, "longnumber", qf.toArray());
            List<QFilter> customQFilters = event.getCustomQFilters();
            QFilter qFilter = new QFilter("model", "=", Long.parseLong(modelId));
            qFilter.and(new QFilter("longnumber", "like", dynamicObject.getString("longnumber") + "!%"));
            qFilter.and(new QFilter("storagetype", "not in", Arrays.asList(StorageTypeEnum.LABEL.getOIndex(), StorageTypeEnum.DYNAMIC.getOIndex())));
            qFilter.and(new QFilter("isleaf", "=", "1"));
            // 获取所有成员id
            Set<Long> allIdsOfAssoMember = getAllIdsOfAssoMember(formId, qFilter, null);

            customQFilters.add(new QFilter("model", "=", Long.parseLong(modelId)));
            customQFilters.add(new QFilter("id", "in", allIdsOfAssoMember));
        });
    }


    /**
     * 判断当前成员是否为新建（尚未保存）
     *
     * @return
     */
    protected boolean isNew() {
        // A missing or zero id means the member has not been saved yet.
        Long pkId = (Long) this.getModel().getValue("id");
        return pkId == null || pkId == 0L;
    }

    private void checkAssoStatusOfMember() {
        // Collects this member's id and the ids of its shared copies, then scans every cached node
        // of the tree. The storage type is locked if any node's assostoremem equals one of those
        // ids, so a member used as an association target cannot change storage.
        String entityId = this.getView().getEntityId();
        long modelId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        if (memberModels.contains(entityId)) {
            long pkId = Long.parseLong((String) ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId());
            Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(entityId, Long.valueOf(modelId));
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityId, Long.valueOf(pkId));
            Set<Long> allIds = node.getShareNodes().stream().map(x -> x.getId()).collect(Collectors.toSet());
            allIds.add(pkId);

            if (allNodeFromCache.values().stream().anyMatch(x -> allIds.contains(x.getProperty(ASSO_STORE_MEM)))) {
                this.getView().setEnable(false, "storagetype");
            }
        }
    }

    private void unBindingAssoProperty() {
        // For memberModels entities, clears assostoremem in the model when the cached member has a
        // non-zero association member or when the form currently holds one. Other entities are
        // left alone.
        Long modelId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        String entityId = this.getView().getEntityId();
        if (memberModels.contains(entityId)) {
            Long pkId = (Long) this.getModel().getValue("id");
            Long assoStoreMem = (Long) MemberReader.findMemberById(modelId, entityId, pkId).getProperty(ASSO_STORE_MEM);
            if ((!Objects.isNull(assoStoreMem) && assoStoreMem != 0L)
                    || !Objects.isNull(this.getModel().getValue(ASSO_STORE_MEM))) {
                this.getModel().setValue(ASSO_STORE_MEM, null);
            }
        }
    }

    private void setAssoStatusByParam() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Without CM043 the association member field is hidden.
        if (!ConfigServiceHelper.getBoolParam(Long.parseLong(modelId), "CM043")) {
            this.getView().setVisible(false, "assostoremem");
        }
    }

    /**
     * 设置关联存储控制灰度
     */
    protected void setEnableOfAsso() {
        // The association member stays editable only for the dynamic storage type.
        String storagetype = (String) this.getModel().getValue("storagetype");
        if (!StorageTypeEnum.DYNAMIC.getOIndex().equals(storagetype)) {
            this.getView().setEnable(false, "assostoremem");
        }
    }

    /**
     * 获取所有可达成员
     *
     * @param formId
     * @param qFilter
     * @param dataTypeByMem
     * @return
     */
    protected Set<Long> getAllIdsOfAssoMember(String formId, QFilter qFilter, Map<String, List<Object>> dataTypeByMem) {
        // Runs the filter, keeps non-shared members plus shared ones whose source is not a label,
        // and returns their ids. With a data-type map, it keeps only members whose datatype is in
        // the datatype list and adds members whose enumitem is in edatatype. Without a map, or
        // with an empty one, every kept member's id is returned. For example, datatype [1] and
        // edatatype [7] keep members of type 1 and members whose enum item is 7.
        String selectedFields = "id, number, storagetype, datatype, enumitem, copyfrom.storagetype";
        if (dataTypeByMem == null) {
            // 不查datatype和enumtype
            selectedFields = "id, number, storagetype, copyfrom.storagetype";
        }

        // 获取查询结果
        DynamicObjectCollection result = QueryServiceHelper.query(formId, selectedFields, qFilter.toArray());

        // 所有共享成员
        List<DynamicObject> shareDys = result.stream()
                .filter(x -> StorageTypeEnum.SHARE.getOIndex().equals(x.getString("storagetype")))
                .collect(Collectors.toList());
        // 所有非共享成员
        List<DynamicObject> noShareDys = result.stream()
                .filter(x -> !StorageTypeEnum.SHARE.getOIndex().equals(x.getString("storagetype")))
                .collect(Collectors.toList());
        // 过滤出不是标签共享的成员
        List<DynamicObject> noLabelDys = shareDys.stream()
                .filter(x -> !StorageTypeEnum.LABEL.getOIndex().equals(x.getString("copyfrom.storagetype"))) // 不能是标签共享
                .collect(Collectors.toList());
        noShareDys.addAll(noLabelDys);

        Set<Long> ids = null;
        if (dataTypeByMem != null && dataTypeByMem.size() > 0) {
            List<Object> datatype = dataTypeByMem.get("datatype");
            List<String> datatypeStr = datatype.stream().map(x -> (String) x).collect(Collectors.toList());
            ids = noShareDys.stream()
                    .filter(x -> datatypeStr.contains(x.getString("datatype"))) // 过滤相同属性
                    .map(x -> x.getLong("id"))
                    .collect(Collectors.toSet());

            // 对于文本属性来说，枚举类型需要额外查询
            List<Object> edatatype = dataTypeByMem.get("edatatype");
            if (edatatype != null && edatatype.size() > 0) {
                List<Long> edatatypeStr = edatatype.stream().map(x -> (Long) x).collect(Collectors.toList());
                ids.addAll(
                        noShareDys.stream()
                                .filter(x -> edatatypeStr.contains(x.getLong("enumitem")))
                                .map(x -> x.getLong("id"))
                                .collect(Collectors.toSet())
                );
            }
        } else {
            ids = noShareDys.stream()
                    .map(x -> x.getLong("id"))
                    .collect(Collectors.toSet());
        }

        return ids;
    }

    /**
     * 保存根成员，保存列表中的同时也保存树实体
     *
     * @param entityName
     * @param id
     */
    private void saveRootMemberById(String entityName, Long id) {
        // Saves the root member directly. Name, storage type, description, defined properties and,
        // for memberModels entities, the association member are copied from the form onto the
        // stored tree row. Name, storage type and description are copied onto the dimension row.
        // Both saves run in one transaction. A zero id or an empty entity name is refused before
        // anything is loaded.
        if (id == 0L || StringUtils.isEmpty(entityName)) {
            throw new KDBizException("check error, please check the params");
        }

        Object name = this.getModel().getValue("name");
        String storagetype = (String) this.getModel().getValue("storagetype");
        Object description = this.getModel().getValue("description");
        String selectedFields = "id, member, number, simplename, dimension, model, name, storagetype, description, "
                + getDefinedProperty().stream().collect(Collectors.joining(","));
        if (memberModels.contains(entityName)) {
            selectedFields += ", assostoremem";
        }

        // 找到树实体的成员
        QFilter qfTree = new QFilter("id", "=", id);
        DynamicObject treeMem = BusinessDataServiceHelper.loadSingle(entityName, selectedFields, qfTree.toArray());
        treeMem.set("name", name);
        treeMem.set("storagetype", storagetype);
        treeMem.set("description", description);
        if (memberModels.contains(entityName)) {
            treeMem.set(ASSO_STORE_MEM, getModel().getValue(ASSO_STORE_MEM));
        }
        for (String dproperty : getDefinedProperty()) {
            treeMem.set(dproperty, getModel().getValue(dproperty));
        }

        long dimId = treeMem.getLong("dimension.id");
        QFilter qfDim = new QFilter("id", "=", dimId);
        DynamicObject dim = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id, name, storagetype, description", qfDim.toArray());
        dim.set("name", name);
        // 存储前的状态
        boolean flag = dim.getString("storagetype").equals(storagetype);
        dim.set("storagetype", storagetype);
        dim.set("description", description);

        try (TXHandle tx = TX.required("root_member_save")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{treeMem});
                SaveServiceHelper.save(new DynamicObject[]{dim});

                // 当前存储类型发生改变，影响olap中的存储
                if (!flag) {
                    // A changed storage type switches the cube member to DynamicCalc for dynamic
                    // and to Stored for any other type. The dimension member cache is cleared
                    // after every root save.
                    MemberStorageTypes type = StorageTypeEnum.DYNAMIC.getOIndex().equals(storagetype) ? MemberStorageTypes.DynamicCalc : MemberStorageTypes.Stored;
                    OlapServiceHelper.alterMemberStorageType(
                            treeMem.getString("model.number"), treeMem.getString("dimension.number"), treeMem.getString("number"), type
                    );
                }
                OlapServiceHelper.clearDimMemberCache(
                        treeMem.getString("model.number"), treeMem.getString("dimension.number")
                );
            } catch (Exception e) {
                // Any failure marks the transaction for rollback and is rethrown as a business
                // exception carrying the original message.
                tx.markRollback();
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(""), e.getMessage());
            }
        }

        this.getModel().setDataChanged(false);
        this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功",
                        "DimensionMemberBaseEdit_23", "fi-bcm-formplugin", new Object[0]));
    }

    protected void setBalDirection() {
        // Hides baldirection unless CM048 is on, and locks it once it is set.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (!ConfigServiceHelper.getBoolParam(Long.parseLong(modelId), "CM048")) {
            this.getView().setVisible(false, "baldirection");
        }
        if ((Boolean) this.getModel().getValue("baldirection")) {
            this.getView().setEnable(false, "baldirection");
        }
    }

    /**
     * 设置自定义属性
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void setDefinedPropertyValue() {
        // Writes the cached selection into the model. Each rowid "valueId,field" sets that field
        // to the value id. Every defined-property field not in the selection is set to null, so
        // removed selections are cleared on save. For example, rowids "11,p1" with fields p1 and
        // p2 give p1 = 11 and p2 = null. issave is set to true afterwards even when nothing is
        // cached.
        if (this.getPageCache().get("rowidList") != null) {
            List<Map<String, String>> rowidList = (List<Map<String, String>>) SerializationUtils
                    .fromJsonString(getPageCache().get("rowidList"), List.class);
            if (rowidList != null) {
                Set<String> set = new HashSet<String>(rowidList.size());
                for (Map<String, String> map : rowidList) {
                    String[] rowid = map.get("rowid").split(",");
                    this.getModel().setValue(rowid[1], rowid[0]);
                    set.add(rowid[1]);
                }
                //设置null属性，否则不能取消某个自定义属性
                for (String s : getDefinedProperty()) {
                    boolean bl = set.add(s);
                    if (bl) {
                        this.getModel().setValue(s, null);
                    }
                }
            }
        }
        this.getPageCache().put("issave", "true");
    }

    /**
     * 获取当前维度的自定义属性字段
     *
     * @return
     */
    public List<String> getDefinedProperty() {
        // Returns the field names of the defined properties for the form's dimension from
        // DefinedPropertyUtil; the dimension field must be set.
        Long dimId = ((DynamicObject) this.getModel().getDataEntity().get("dimension")).getLong("id");
        return DefinedPropertyUtil.getDefinedProperty(dimId);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // When a custom extension field changes, matched case-insensitively against the cached
        // numbers, the model's current value under the lower-cased name is copied into the page's
        // value holder under the field name.
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();
        String customProNums = this.getPageCache().get("custom_pro_nums");
        if (StringUtils.isNotEmpty(customProNums)) {
            List<String> cusNums = SerializationUtils.fromJsonString(customProNums, List.class);
            if (cusNums.stream().anyMatch(x -> x.equalsIgnoreCase(name))) {
                this.setValue(name, this.getModel().getValue(name.toLowerCase(Locale.ENGLISH)));
            }
        }
    }

}
