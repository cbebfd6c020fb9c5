/*
 * Wipes one selected consolidation model's business data from the relational database while
 * keeping its metadata, and can also remove its external intercompany organisations. Opening the
 * form fills a three-row step grid. The confirm button checks that a model is chosen and asks for
 * confirmation. The callback then deletes attachments, the two template-keyed entities and every
 * remaining candidate entity filtered by model, all inside one transaction. Candidates come from
 * the platform entity registry minus the two static exclusion sets filled by the constructor, and
 * a separate button relinks shared user-defined members.
 */
package kd.fi.bcm.formplugin.datautil;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DataClearPlugin extends AbstractBaseFormPlugin {
    
    /**
     * Fills the two static exclusion sets each time an instance is created. Both are HashSets, so
     * repeated adds across instances or repeated names in this list leave them unchanged. Any name
     * added here is removed from the candidate set in getAllEntityTable and so escapes the
     * per-model delete loop.
     */
    public DataClearPlugin() {
        // These two entities are deleted by their template's model in deleteNoModelEntity, so they
        // must stay out of the generic loop.
        noModels.add("bcm_mergeprogressentity");
        noModels.add("bcm_pageselect");
        nodeletes.add("bcm_bgmd_model");
        nodeletes.add("bcm_initperiod");
        nodeletes.add("bcm_model");
        nodeletes.add("bcm_modelforai");
        nodeletes.add("bcm_removemodelcache");
        nodeletes.add("bcm_configsetting");
        nodeletes.add("bcm_userselect");
        nodeletes.add("bcm_accountmember");
        nodeletes.add("bcm_accountmemberimp");
        nodeletes.add("bcm_accountmembertree");
        nodeletes.add("bcm_audittrialmember");
        nodeletes.add("bcm_audittrialmembertree");
        nodeletes.add("bcm_changetypemember");
        nodeletes.add("bcm_changetypememberimp");
        nodeletes.add("bcm_changetypemembertree");
        nodeletes.add("bcm_currencymember");
        nodeletes.add("bcm_currencymembertree");
        nodeletes.add("bcm_datasortmember");
        nodeletes.add("bcm_datasortmembertree");
        nodeletes.add("bcm_datetypetodim");
        nodeletes.add("bcm_definedproperty");
        nodeletes.add("bcm_definedpropertyvalue");
        nodeletes.add("bcm_dimension");
        nodeletes.add("bcm_dimensionmember");
        nodeletes.add("bcm_dimensionmembertree");
        nodeletes.add("bcm_dimensionseq");
        nodeletes.add("bcm_entitymember");
        nodeletes.add("bcm_entitymemberimp");
        nodeletes.add("bcm_entitymembertree");
        nodeletes.add("bcm_enumitem");
        nodeletes.add("bcm_enumvalue");
        nodeletes.add("bcm_fymember");
        nodeletes.add("bcm_fymembertree");
        nodeletes.add("bcm_icmemberimp");
        nodeletes.add("bcm_icmembertree");
        nodeletes.add("bcm_import_userdefined");
        nodeletes.add("bcm_intercompanymember");
        nodeletes.add("bcm_mycompanymember");
        nodeletes.add("bcm_mycompanymembertree");
        nodeletes.add("bcm_newsharing");
        nodeletes.add("bcm_periodmember");
        nodeletes.add("bcm_periodmembertree");
        nodeletes.add("bcm_processmember");
        nodeletes.add("bcm_processmembertree");
        nodeletes.add("bcm_rulemember");
        nodeletes.add("bcm_rulemembertree");
        nodeletes.add("bcm_scenemember");
        nodeletes.add("bcm_scenemembertree");
        nodeletes.add("eb_datatypemember");
        nodeletes.add("eb_datatypemembertree");
        nodeletes.add("eb_metricmember");
        nodeletes.add("eb_metricmembertree");
        nodeletes.add("bcm_spconfig");
        nodeletes.add("bcm_structofaccountp");
        nodeletes.add("bcm_userdefinedmember");
        nodeletes.add("bcm_userdefinedmemberimp");
        nodeletes.add("bcm_userdefinedmembertree");
        nodeletes.add("bcm_distributionentity");
        nodeletes.add("bcm_mytemplatelist");
        nodeletes.add("bcm_templatecatalog");
        nodeletes.add("bcm_templateentity");
        nodeletes.add("bcm_editdescription");
        nodeletes.add("bcm_chkattachment");
        nodeletes.add("bcm_bizrulecatalog");
        nodeletes.add("bcm_bizruleentity");
        nodeletes.add("bcm_bizruleglobalenable");
        nodeletes.add("bcm_bizruleversion");
        nodeletes.add("bcm_brallocateentity");
        nodeletes.add("bcm_linkagemapping");
        nodeletes.add("bcm_taskcatalog");
        nodeletes.add("bcm_taskconfig");
        nodeletes.add("bcm_taskexplain");
        nodeletes.add("bcm_taskforpre");
        nodeletes.add("bcm_taskparam");
        nodeletes.add("bcm_taskstatus");
        nodeletes.add("bcm_tasktem");
        nodeletes.add("bcm_userdistribute");
        nodeletes.add("bcm_dimensionmap");
        nodeletes.add("bcm_formulaentity");
        nodeletes.add("bcm_intergration_entity");
        nodeletes.add("bcm_memberperm");
        nodeletes.add("bcm_modelperm");
        nodeletes.add("bcm_role");
        nodeletes.add("bcm_usergroup_user");
        nodeletes.add("bcm_datasourceedit");
        nodeletes.add("bcm_beginperioddims");
        nodeletes.add("bcm_convertpath");
        nodeletes.add("bcm_convertscheme");
        nodeletes.add("bcm_exchagerate");
        nodeletes.add("bcm_rightsinfo");
        nodeletes.add("bcm_checktmpl");
        nodeletes.add("bcm_checktmplassignentry");
        nodeletes.add("bcm_checktmplcatalog");
        nodeletes.add("bcm_chkdisplaysetting");
        nodeletes.add("bcm_chkformulasetting");
        nodeletes.add("bcm_dimcombmapping");
        nodeletes.add("bcm_dimcombwelkin");
        nodeletes.add("bcm_dimmapping");
        nodeletes.add("bcm_dimmappingwelkin");
        nodeletes.add("bcm_dimmembermapping");
        nodeletes.add("bcm_dimmembermappingimp");
        nodeletes.add("bcm_dimmembwelkin");
        nodeletes.add("bcm_isbaseentlist");
        nodeletes.add("bcm_isgroupmap");
        nodeletes.add("bcm_ismapspdata");
        nodeletes.add("bcm_isproduct");
        nodeletes.add("bcm_isscheme");
        nodeletes.add("bcm_issinglemap");
        nodeletes.add("bcm_schemeassignentity");
        nodeletes.add("bcm_schemecatalog");
        nodeletes.add("bcm_schemecollectlog");
        nodeletes.add("bcm_schemeentity");
        nodeletes.add("bcm_schemeexecuterec");
        nodeletes.add("bcm_srcdimbasedata");
        nodeletes.add("bcm_srcdimmembentry");
        nodeletes.add("bcm_isdimmap");
        nodeletes.add("bcm_formulaentity");
        nodeletes.add("bcm_import_userdefined");
        nodeletes.add("bcm_newsharing");
        nodeletes.add("bcm_dimensionmember");
        nodeletes.add("bcm_dimensionmembertree");
        nodeletes.add("bcm_userdefinedmemberimp");
        nodeletes.add("bcm_removemodelcache");
        nodeletes.add("bcm_workpapertemplate");
        nodeletes.add("bcm_workingpaper");
        nodeletes.add("bcm_ismapspdata");
        nodeletes.add("bcm_analyticssoluentry");
        nodeletes.add("bcm_mergedatasetlog");
        nodeletes.add("bcm_mergesetentity");
        
    }
    
    /**
     * Used as the "in" filter in getAllEntityTable, so only bill and base form entities become
     * candidates.
     */
    private final static String[] modelTypes = {"BillFormModel", "BaseFormModel"};
    /*清除时保留的实体*/
    private static Set<String> nodeletes = new HashSet<>();
    
    private static Set<String> noModels = new HashSet<>();
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm", "btn_cancel", "btn_fixshare");
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("step", ResManager.loadKDString("清除多维数据库的多维数据，保留元数据。", "DataClearPlugin_0", "fi-bcm-formplugin", new Object[0]), 0);
        this.getModel().setValue("step", ResManager.loadKDString("清除关系数据库的业务数据：报表记录，对账记录，调整抵销记录，业务规则历史版本，智能合并的历史数据等等。", "DataClearPlugin_1", "fi-bcm-formplugin", new Object[0]), 1);
        this.getModel().setValue("step", ResManager.loadKDString("清除关系数据库的业务数据：清除外部往来组织，重新导入外部往来组织。", "DataClearPlugin_2", "fi-bcm-formplugin", new Object[0]), 2);
        this.getModel().setValue("isexcute", Boolean.valueOf(true), 0);
        this.getModel().setValue("isexcute", Boolean.valueOf(true), 1);
        this.getModel().setValue("isexcute", Boolean.valueOf(false), 2);
        this.getModel().setValue("excutestatus", ResManager.loadKDString("需手工执行", "DataClearPlugin_3", "fi-bcm-formplugin", new Object[0]), 0);
        this.getModel().setValue("excutestatus", ResManager.loadKDString("未开始", "DataClearPlugin_4", "fi-bcm-formplugin", new Object[0]), 1);
        this.getModel().setValue("excutestatus", ResManager.loadKDString("未开始", "DataClearPlugin_4", "fi-bcm-formplugin", new Object[0]), 2);
        this.getView().setEnable(Boolean.valueOf(false), 0, new String[] {"step"});
        this.getView().setEnable(Boolean.valueOf(false), 1, new String[] {"step"});
        this.getView().setEnable(Boolean.valueOf(false), 2, new String[] {"step"});
        this.getView().setEnable(Boolean.valueOf(false), 0, new String[] {"isexcute"});
        this.getView().setEnable(Boolean.valueOf(false), 1, new String[] {"isexcute"});
        this.getView().setEnable(Boolean.valueOf(true), 2, new String[] {"isexcute"});
        this.getView().setEnable(Boolean.valueOf(false), 0, new String[] {"excutestatus"});
        this.getView().setEnable(Boolean.valueOf(false), 1, new String[] {"excutestatus"});
        this.getView().setEnable(Boolean.valueOf(false), 2, new String[] {"excutestatus"});
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btn_confirm".equals(key)) {
            Object modelParam = this.getModel().getValue("model");
            // Without a model there is nothing to filter by, so the action stops before any
            // confirmation is shown.
            if (modelParam == null) {
                throw new KDBizException(ResManager.loadKDString("请指定体系。", "DataClearPlugin_5", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView().showConfirm(
                    ResManager.loadKDString("是否确定清除报表记录、对账记录、调整抵消记录、业务规则历史版本、智能合并等数据？", "DataClearPlugin_6", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clear_comfirm", this));
            }
        } else if ("btn_fixshare".equals(key)) {
            // The success notice also appears when fixShare found nothing to change, since it
            // returns normally in that case.
            fixShare();
            this.getView().showSuccessNotification(ResManager.loadKDString("修复成功。", "DataClearPlugin_7", "fi-bcm-formplugin", new Object[0]));
        } else {
            this.getView().close();
        }
    }

    /**
     * Relinks user-defined tree rows whose issysmember is 4 and copyfrom is 0 to the row with the
     * same number whose storagetype is 2. No model filter is applied, so rows of every model are
     * affected. For example, a row numbered X with copyfrom 0 and a storagetype-2 row X with id 77
     * ends with copyfrom 77. Rows with no match are not saved.
     */
    private void fixShare() {
        QFilter sysmem = new QFilter("issysmember", "=", 4);
        QFilter copyfromft = new QFilter("copyfrom", "=", 0);
        DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_userdefinedmembertree", "id,number,copyfrom",
            new QFilter[] {sysmem, copyfromft});
        List<String> numbers = new ArrayList<>();
        // With no candidates there is nothing to relink, and the query below never runs with an
        // empty in-list.
        if (doc == null || doc.length <= 0) {
            return;
        }
        for (DynamicObject obj : doc) {
            numbers.add(obj.getString("number"));
        }
        DynamicObjectCollection docform = QueryServiceHelper.query("bcm_userdefinedmembertree", "id,number",
            new QFilter[] {new QFilter("number", "in", numbers), new QFilter("storagetype", "=", 2)});
        // Keyed by number, so if several storagetype-2 rows share a number the last one read wins.
        Map<String, DynamicObject> resulr = new HashMap<>();
        for (DynamicObject obj : docform) {
            resulr.put(obj.getString("number"), obj);
        }
        List<DynamicObject> newObj = new ArrayList<>();
        for (DynamicObject obj : doc) {
            String number = obj.getString("number");
            DynamicObject copyfrom = resulr.get(number);
            if (copyfrom != null) {
                obj.set("copyfrom", copyfrom.get("id"));
                newObj.add(obj);
            }
        }
        SaveServiceHelper.save(newObj.toArray(new DynamicObject[0]));
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("clear_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult()) && this.isClearedOlapData()) {
            Set<String> set = getAllEntityTable();
            // The model was checked non-null in click; the cast assumes the field still holds a
            // value.
            long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
            QFilter filter = new QFilter("model", "=", modelId);
            Set<String> logs = new HashSet<>();
            Set<String> noTablelogs = new HashSet<>();
            try (TXHandle tx = TX.required()) {
                try {
                    // Attachments go first, and deleteChkAttachment reads the record ids before
                    // deleting the records.
                    deleteChkAttachment();
                    deleteNoModelEntity();
                    for (String entity : set) {
                        // The alias is the entity's table name. An empty alias skips the existence
                        // check and goes straight to the model-field check.
                        String tableNumber = EntityMetadataCache.getDataEntityType(entity).getAlias();
                        if (!StringUtils.isEmpty(tableNumber)){
                            // Deleting from a table that does not exist in the bcm database would
                            // throw and roll everything back, so such tables are logged and
                            // skipped.
                            boolean isExit =DB.exitsTable(new DBRoute("bcm"), tableNumber);
                            if (!isExit){
                                noTablelogs.add(tableNumber);
                                continue;
                            }
                        }
                        DataEntityPropertyCollection dy = EntityMetadataCache.getDataEntityType(entity).getProperties();
                        // An entity without a model property cannot be filtered by model, so it is
                        // reported instead of deleted.
                        if (dy.get("model") == null) {
                            logs.add(entity);
                            continue;
                        }
                        DeleteServiceHelper.delete(entity, new QFilter[] {filter});
                    }
                } catch (Exception e1) {
                    // Marking rollback before rethrowing discards every delete made in this
                    // transaction; the cause survives only as its toString text.
                    tx.markRollback();
                    throw new KDBizException(e1.toString());
                }
            }
            // Runs after the main transaction has closed, in its own transaction, so a failure
            // here does not undo the deletes above.
            clearOutSideOrg();
            // Any skipped entity or missing table turns the success notice into a tip that lists
            // both sets.
            if (logs.size() <= 0 && noTablelogs.size() <= 0) {
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataClearPlugin_10", "fi-bcm-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(String.format(
                    ResManager.loadKDString("执行完毕。下列元数据没有体系：“%1$s”;下列表名不存在：“%2$s”。", "DataClearPlugin_8", "fi-bcm-formplugin",
                        new Object[0]),
                    logs.toString(),noTablelogs.toString()));
            }
        }
        
    }
    
    // 暂取bcm下的有用业务表+实体
    private Set<String> getAllEntityTable() {
        // Selects registry entities of the consolidation app whose id matches bcm_% but not
        // bcm_eb_%, with a bill or base form model type. The result is the set the confirm
        // callback deletes by model.
        QFilter appFilter = new QFilter("bizappid.number", "=", ApplicationTypeEnum.CM.getAppnum());
        QFilter idFilter1 = new QFilter("id", "like", "bcm_%");
        QFilter idFilter2 = new QFilter("id", "not like", "bcm_eb_%");
        QFilter modeltypeFilter = new QFilter("modeltype", "in", modelTypes);
        DynamicObjectCollection doc =
            QueryServiceHelper.query("bos_entityobject", "id", new QFilter[] {appFilter, idFilter1, idFilter2, modeltypeFilter});
        Set<String> tableEntitys = new HashSet<>();
        for(DynamicObject dy:doc) {
            tableEntitys.add(dy.getString("id"));
        }
        // Removing the kept and template-keyed names here is what keeps metadata out of the delete
        // loop.
        tableEntitys.removeAll(nodeletes);
        tableEntitys.removeAll(noModels);
        return tableEntitys;
    }
    
    /**
     * Checked in confirmCallBack before any deletion; clearing proceeds only when it returns true.
     */
    private boolean isClearedOlapData() {
        return true;
    }
    
    private void clearOutSideOrg() {
        // Acts only when row 2 is ticked. It finds the model's intercompany tree rows under the
        // ICOEntity long-number prefix and collects their member ids and numbers. It then deletes
        // the members and the tree rows, and drops the same members from the cube, all in one
        // transaction.
        boolean isDelete = (boolean)this.getModel().getValue("isexcute", 2);
        if (isDelete) {
            long id = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
            // The trailing % makes this a prefix match, so only rows below ICOEntity are selected.
            QFilter filter = new QFilter("longnumber", "like", "InternalCompany!ICTotal!ICOEntity!%");
            QFilter modelfilter = new QFilter("model", "=", id);
            DynamicObjectCollection doc =
                QueryServiceHelper.query("bcm_icmembertree", "id,number,member.id", new QFilter[] {filter, modelfilter});
            Set<Long> ids = new HashSet<>();
            Set<String> numbers = new HashSet<>();
            for (DynamicObject dy : doc) {
                ids.add(dy.getLong("member.id"));
                numbers.add(dy.getString("number"));
            }
            String cubeNumber = MemberReader.findModelNumberById(id);
            QFilter memberfilter = new QFilter("id", "in", ids);
            try (TXHandle tx = TX.required()) {
                try {
                    // The cube drop uses the numbers gathered before either delete, because the
                    // tree rows holding them are removed first.
                    DeleteServiceHelper.delete("bcm_intercompanymember", new QFilter[] {memberfilter});
                    DeleteServiceHelper.delete("bcm_icmembertree", new QFilter[] {filter, modelfilter});
                    OlapServiceHelper.batchDropDimensionMembers(cubeNumber, DimTypesEnum.INTERCOMPANY.getNumber(), numbers);
                } catch (Exception e1) {
                    tx.markRollback();
                    throw new KDBizException(e1.toString());
                }
            }
        }
    }
    
    /**
     * @Description: 删除底稿附件记录和附件
     */
    private void deleteChkAttachment() {
        // Records reach the model through noteinfo.model. Their ids are queried before the delete
        // because they cannot be found afterwards. Each id then removes its files from the
        // attachment panel of the bcm_multireportprocess form.
        long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
        QFilter filter = new QFilter("noteinfo.model", "=", modelId);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkattachment", "id", new QFilter[] {filter});
        DeleteServiceHelper.delete("bcm_chkattachment", new QFilter[] {filter});
        for (DynamicObject dy : doc) {
            AttachmentServiceHelper.remove("bcm_multireportprocess", dy.getLong("id"),"attachmentpanelap");
        }
    }
    
    /**
     * 未加model字段的实体，按模板所属体系单独处理
     *
     */
    private void deleteNoModelEntity() {
        // Both entities reach the model only through their template, so each is deleted by
        // template.model; their names are in noModels, so the generic loop never handles them.
        long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
        QFBuilder qfBuilder = new QFBuilder("template.model", "=", modelId);
        DeleteServiceHelper.delete("bcm_mergeprogressentity", qfBuilder.toArray());
        qfBuilder = new QFBuilder("template.model", "=", modelId);
        DeleteServiceHelper.delete("bcm_pageselect", qfBuilder.toArray());
    }
}
