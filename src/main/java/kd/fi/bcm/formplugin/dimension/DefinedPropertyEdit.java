/*
 * Backs a dialog that adds a user-defined property to a dimension or renames an existing one.
 * initialize reads the form's open status and puts the dimension id (and, when editing, the
 * property id) in the page cache, where click and the helper methods read them back. In add mode,
 * click takes a per-dimension lock and runs its checks: the cap, required fields, a reserved
 * number, and duplicate name and number. It then picks a free property column and saves a property
 * record plus a root value record in one transaction. In edit mode it checks for name clashes and
 * renames both records. Either path writes an operation log, publishes a member-cache clear for
 * the model, returns a result string to the parent view and closes.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DefinedPropertyUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

public class DefinedPropertyEdit extends AbstractFormPlugin {
    /**
     * Set once in initialize and read on every click; when it is neither ADDNEW nor EDIT, the add
     * button does nothing.
     */
    private OperationStatus status=null;
    private static final String DIMENSIONNAME="dimensionName";
    private static final String NAME ="name";

    public void initialize() {
        super.initialize();
        // The ids arrive as String custom params and are cached as text, so later readers convert
        // them with LongUtil.toLong.
        status=this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionID");
            getPageCache().put("dimensionID",dimensionId);
        }
        if(OperationStatus.EDIT.equals(status)) {
            String propertyId = (String) this.getView().getFormShowParameter().getCustomParam("definedpropertyKeyID");
            getPageCache().put("propertyId",propertyId);
            String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionID");
            getPageCache().put("dimensionID",dimensionId);
            // The number is locked in edit mode because the edit path only writes the name.
            getView().setEnable(false,"number");
        }
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"bar_add", "bar_cancel"});
    }

    public void click(EventObject evt) {
        super.click(evt);
        // Read on every click, including cancel; it is stored on both new records and used to find
        // the model number for the cache-clear message.
        long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        if ("bar_add".equals(((Control)evt.getSource()).getKey())) {
            if (OperationStatus.ADDNEW.equals(status)) {
                String dimensionID = getPageCache().get("dimensionID");
                // Adds to one dimension run one at a time, from the cap check until the new record is committed.
                DLock addLock = DLock.create("customPropertyAdd"+dimensionID);
                addLock.lock();
                try {
                // This list serves two purposes. Its size is the cap passed to
                // checkIsAllowedInsert and shown in the message, and its entries are the candidate
                // columns for propertyn further down.
                List<String> properties = DefinedPropertyUtil.getDefinedProperty(LongUtil.toLong(dimensionID));
                if (!checkIsAllowedInsert(properties.size())) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("自定义属性个数不能超过%s个。","DefinedPropertyEdit_0","fi-bcm-formplugin"),properties.size()));
                    return;
                }
                String fnumber = String.valueOf(this.getModel().getValue("number"));
                OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
                // A multilingual name with no locale text at all counts as missing.
                if (name == null || name.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("必录项不能为空。","DefinedPropertyEdit_1","fi-bcm-formplugin"));
                    return;
                }
                if (StringUtils.isEmpty(fnumber.trim())) {
                    this.getView().showTipNotification(ResManager.loadKDString("必录项不能为空。","DefinedPropertyEdit_1","fi-bcm-formplugin"));
                    return;
                }
                // The comparison ignores case, so "pr_none" is rejected as well.
                if ("PR_NONE".equalsIgnoreCase(fnumber)){
                    this.getView().showTipNotification(ResManager.loadKDString("该编码已被系统占用。","DefinedPropertyList_20","fi-bcm-formplugin"));
                    return;
                }
                String fname = name.getLocaleValue();
                // Every check result is computed up front, but the if-chain below shows only the
                // first failure: duplicate name first, then duplicate number, then the format
                // message.
                String errorMsg = CheckRepeatNumber(fnumber);
                QFilter q1 = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
                // Name uniqueness is tested on the value for the current locale only.
                QFilter q2 = new QFilter("name", "=", fname);
                QFilter[] qfs = new QFilter[]{q1,q2};
                DynamicObjectCollection dcs1 = QueryServiceHelper.query("bcm_definedproperty", "id", qfs);
                // An empty result means the number's format is accepted; any other text is shown
                // to the user in the final else.
                String message = DimensionUtil.checkNumber(fnumber);
                if (!dcs1.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("在维度内存在重复的名称。","DefinedPropertyEdit_2","fi-bcm-formplugin"));
                } else if (!"".equals(errorMsg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("在维度内存在重复的编码。","DefinedPropertyEdit_3","fi-bcm-formplugin"));
                } else if (message.isEmpty() ) {
                    Set<String> set = new HashSet<>(16);
                    String propertyname = null;
                    QFilter[] qfs3 = new QFilter[]{q1};
                    // Collects the propertyn column already used by each existing property in this
                    // dimension.
                    DynamicObjectCollection dcs3 = QueryServiceHelper.query(this.getClass().getName(),"bcm_definedproperty", "propertyn", qfs3, (String)null);
                    for (int i = 0; i < dcs3.size(); ++i) {
                        DynamicObject dymobject = dcs3.get(i);
                        String propertyn = dymobject.getString("propertyn");
                        set.add(propertyn);
                    }
                    // take the first property column not yet used in this dimension
                    for(String p : properties){
                        // set.add returns false for a column already in use. If every listed
                        // column is taken, propertyname stays null.
                        if(set.add(p)){
                            propertyname=p;
                            break;
                        }
                    }
                    DynamicObject dddy = BusinessDataServiceHelper.newDynamicObject("bcm_definedproperty");
                    dddy.set("propertyn", propertyname);
                    dddy.set("name", this.getModel().getValue("name"));
                    dddy.set("dimension", dimensionID);
                    dddy.set("number", fnumber);
                    dddy.set("model", modelId);
                    Object[] dataEntities = new Object[]{dddy};
                    // Both saves, the log and the cache message run inside one transaction. On any
                    // throwable the transaction is marked for rollback, a failure log is written,
                    // and the error is rethrown as KDBizException so the user sees its message.
                    // The finally block closes the handle on every path.
                    TXHandle tx= TX.required();
                    try {
                        try {
                            BusinessDataWriter.save(dddy.getDynamicObjectType(), dataEntities);
                            // Looks up the new record's id again by dimension plus name (qfs).
                            // This works because the duplicate-name check above has just ensured
                            // that pair is unique within the dimension.
                            DynamicObjectCollection dcs11 = QueryServiceHelper.query(this.getClass().getName(),"bcm_definedproperty", "id", qfs, (String)null);
                            Object propertyid = dcs11.get(0).get("id");
                            // Each new property gets one root value record: parentid "0", level 0,
                            // and longnumber equal to the number. The edit path later finds this
                            // record through parentid = 0.
                            DynamicObject dddy1 = BusinessDataServiceHelper.newDynamicObject("bcm_definedpropertyvalue");
                            dddy1.set("name", this.getModel().getValue("name"));
                            dddy1.set("number",fnumber);
                            dddy1.set("property", fname);
                            dddy1.set("parentid", "0");
                            dddy1.set("longnumber", fnumber);
                            dddy1.set("level", 0);
                            dddy1.set("propertyid", propertyid);
                            dddy1.set("model", modelId);
                            dddy1.set("dimension", this.getView().getFormShowParameter().getCustomParam("dimensionID"));
                            Object[] dataEntities1 = new Object[]{dddy1};
                            BusinessDataWriter.save(dddy1.getDynamicObjectType(), dataEntities1);
                            // For example, number P1 with name Color gives "P1 Color," followed by
                            // the ADD and SUCCESS names.
                            String logs = String.format("%s %s,%s%s",fnumber, fname, OpItemEnum.ADD.getName(), ResultStatusEnum.SUCCESS.getName());
                            writeOpLog(OpItemEnum.ADD.getName(),logs);
                            // Sent after both saves so cached dimension members are rebuilt with
                            // the new property value.
                            MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(modelId),"bcm_definedpropertyvalue");
                        } catch (Throwable throwable) {
                            String logs = String.format("%s %s,%s%s",fnumber, fname, OpItemEnum.ADD.getName(), ResultStatusEnum.FAIL.getName());
                            writeOpLog(OpItemEnum.ADD.getName(),logs);
                            tx.markRollback();
                            throw new KDBizException(throwable.getMessage());
                        }
                    } finally {
                        if (tx != null) {
                            tx.close();
                        }
                    }
                    // The "addSuccess" string lets the parent view tell a completed add apart from
                    // a plain close.
                    this.getView().returnDataToParent("addSuccess");
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","DefinedPropertyEdit_4","fi-bcm-formplugin"));
                    getModel().setDataChanged(false);
                    this.getView().close();
                } else {
                    this.getView().showTipNotification(message);
                }
                } finally {
                    addLock.unlock();
                }
            }else if (OperationStatus.EDIT.equals(status)) {
                // In edit mode the name field is read as text through String.valueOf, so
                // blank-only text is caught by the trim check.
                String fname = String.valueOf(this.getModel().getValue(NAME));
                if (StringUtils.isEmpty(fname.trim())) {
                    this.getView().showTipNotification(ResManager.loadKDString("属性值不能为空。","DefinedPropertyEdit_5","fi-bcm-formplugin"));
                } else {
                    String did = this.getPageCache().get("dimensionID");
                    QFilter q1 = new QFilter("dimension", "=", LongUtil.toLong(did));
                    Long propertyid=LongUtil.toLong(this.getPageCache().get("propertyId"));
                    // Excluding the property's own id lets saving an unchanged name pass the
                    // duplicate check.
                    QFilter qf = new QFilter("id", "!=",propertyid);
                    QFilter qf1 = new QFilter("name", "=", fname);
                    QFilter[] qfs = new QFilter[]{qf,qf1,q1};
                    DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedproperty", NAME, qfs);
                    // Only non-root values under this property are compared. The root value
                    // carries the property's own name and would otherwise always match.
                    QFilter vqf = new QFilter("parentid", "!=",0);
                    QFilter vqf1 = new QFilter("propertyid", "=",propertyid);
                    QFilter vqf2 = new QFilter("name", "=", fname);
                    QFilter[] vqfs = new QFilter[]{vqf,vqf1,vqf2};
                    DynamicObjectCollection dcs2 = QueryServiceHelper.query(this.getClass().getName(),"bcm_definedpropertyvalue", NAME, vqfs, (String)null);
                    if (dcs.size() > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("在维度内存在重复的名称。","DefinedPropertyEdit_2","fi-bcm-formplugin"));
                    } else if (dcs2.size() > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("在当前自定义属性内存在重复的名称。","DefinedPropertyEdit_6","fi-bcm-formplugin"));
                    } else {
                        DynamicObject dddy = BusinessDataServiceHelper.newDynamicObject("bcm_definedproperty");
                        // The empty object only supplies the entity type that loadSingle needs to
                        // read the stored property by id.
                        DynamicObject dj = BusinessDataServiceHelper.loadSingle(propertyid, dddy.getDynamicObjectType());
                        String oldName = dj.getString(NAME);
                        dj.set(NAME, this.getModel().getValue("name"));
                        DynamicObject[] djs = new DynamicObject[]{dj};
                        TXHandle tx=TX.required();
                        try {
                            try {
                                SaveServiceHelper.save(djs);
                                QFilter qf11 = new QFilter("propertyid", "=",propertyid);
                                QFilter qf12 = new QFilter("parentid", "=",0);
                                QFilter[] qfsss = new QFilter[]{qf11,qf12};
                                // Takes the first root value of this property; the add path
                                // creates one such record per property.
                                DynamicObjectCollection dcs11 = QueryServiceHelper.query(this.getClass().getName(),"bcm_definedpropertyvalue", "id", qfsss, (String)null);
                                DynamicObject dddyyy = BusinessDataServiceHelper.newDynamicObject("bcm_definedpropertyvalue");
                                DynamicObject djjj = BusinessDataServiceHelper.loadSingle(dcs11.get(0).get("id"), dddyyy.getDynamicObjectType());
                                // The root's property and name fields are kept equal to the
                                // property's name, as they were set when the property was added.
                                djjj.set("property", fname);
                                djjj.set(NAME, this.getModel().getValue("name"));
                                DynamicObject[] djsss = new DynamicObject[]{djjj};
                                SaveServiceHelper.save(djsss);
                                // The log message records both the old and the new name, so the
                                // rename can be traced.
                                String logs = String.format(ResManager.loadKDString("名称“%1$s”修改为“%2$s”，%3$s%4$s。","DefinedPropertyEdit_9","fi-bcm-formplugin"),oldName,fname,OpItemEnum.BTN_EDIT.getName(),ResultStatusEnum.SUCCESS.getName());
                                writeOpLog(OpItemEnum.BTN_EDIT.getName(),logs);
                                MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(modelId),"bcm_definedpropertyvalue");
                            } catch (Throwable throwable) {
                                String logs = String.format(ResManager.loadKDString("名称“%1$s”修改为“%2$s”，%3$s%4$s。","DefinedPropertyEdit_9","fi-bcm-formplugin"),oldName,fname,OpItemEnum.BTN_EDIT.getName(),ResultStatusEnum.FAIL.getName());
                                writeOpLog(OpItemEnum.BTN_EDIT.getName(),logs);
                                // A rollback here undoes the property save and the root value save
                                // together.
                                tx.markRollback();
                                throw new KDBizException(throwable.getMessage());
                            }
                        } finally {
                            if (tx !=null) {
                                tx.close();
                            }
                        }
                        this.getView().returnDataToParent("editSuccess");
                        this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。","DefinedPropertyEdit_7","fi-bcm-formplugin"));
                        getModel().setDataChanged(false);
                        this.getView().close();
                    }
                }
            }
        } else if ("bar_cancel".equals(((Control)evt.getSource()).getKey())) {
            this.getView().close();
        }
    }
    private void writeOpLog(String op, String logs) {
        // The dimension name comes from the parent view's params; when it is empty, no operation
        // log is written at all.
        String dimensionName = (String)this.getView().getParentView().getFormShowParameter().getCustomParams().get(DIMENSIONNAME);
        if (StringUtils.isNotEmpty(dimensionName)) {
            // Unlike click, this parses KEY_MODEL_ID with Long.parseLong after casting the param
            // to String.
            Long modelId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            // The operation name joins three parts with dashes: the defined-property item, the
            // dimension name and the operation.
            String opName = String.format("%s-%s-%s", OpItemEnum.DEFINEDPROPERTY.getName(), dimensionName, op);
            OperationLogUtil.writeOperationLog(this.getView(), opName, logs, modelId);
        }
    }
    /**
     * Returns true only if a second per-dimension lock is acquired within 1000 ms and the
     * dimension has fewer properties than propertyLimit, or the query returns null. For example,
     * with a limit of 5, four existing records gives true and five gives false. A lock timeout
     * also gives false, which the caller reports as the cap message.
     */
    private Boolean checkIsAllowedInsert(int propertyLimit) {
        boolean isFlag = false;
        String dimensionId = getPageCache().get("dimensionID");
        DLock lock = DLock.create("customProperty"+dimensionId);
        try {
            long time = 1000L;
            if(lock.tryLock(time)){
                String selectFields = "id";
                QFilter dimension = new QFilter("dimension", "=", LongUtil.toLong(dimensionId));
                QFilter[] filters = new QFilter[]{dimension};
                DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedproperty",selectFields,filters);
                if ( dcs == null ||dcs.size() < propertyLimit ) {
                    isFlag = true;
                }
            }
        } finally {
            lock.unlock();
        }
        return isFlag;
    }
    /**
     * Returns the duplicate-number message or an empty string. It first resolves the dimension's
     * member entity from the dimension number and rejects a number that matches one of that
     * entity's inherent attributes. It then rejects a number already used by another defined
     * property in the same dimension.
     */
    private String CheckRepeatNumber(String fnumber) {
        String did = getPageCache().get("dimensionID");
        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(QueryDimensionServiceHelper.getDimNumberById(did));
        boolean existExistInherentAttribute = DataEntityUtils.checkExistInherentAttribute(entity, fnumber);
        if(existExistInherentAttribute){
            return ResManager.loadKDString("在维度内存在重复的编码。","DefinedPropertyEdit_3","fi-bcm-formplugin");
        }
        QFilter q1 = new QFilter("dimension", "=", LongUtil.toLong(did));
        QFilter q3 = new QFilter("number", "=", fnumber);
        QFilter[] qfs1 = new QFilter[]{q1, q3};
        DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_definedproperty", "id", qfs1);
        if (dcs2.size() != 0) {
            return ResManager.loadKDString("在维度内存在重复的编码。","DefinedPropertyEdit_3","fi-bcm-formplugin");
        }
        // An empty string signals to the caller that the number is unique.
        return "";
    }
}
