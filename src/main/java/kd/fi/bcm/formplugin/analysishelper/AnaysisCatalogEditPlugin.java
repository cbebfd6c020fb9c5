/*
 * An edit form maintains one catalog record in bcm_anaysiscatalog, which carries a model, a
 * parent, a sequence, a number, a name and a permission class. For a new record, model and parent
 * are copied from form parameters and the sequence is set one above the largest existing sibling.
 * The permission-class field is filtered by model at registration, loaded after data load and
 * saved after a successful Save. The number is validated before operations run. A successful Save
 * returns the saved ids and an open status to the parent and closes the view, and save outcomes
 * are written to the operation log.
 */
package kd.fi.bcm.formplugin.analysishelper;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.LongUtil;

public class AnaysisCatalogEditPlugin extends AbstractBasePlugIn {

    /**
     * The field keys "model" and "parent" double as the names of the form parameters read in
     * afterCreateNewData.
     */
    private static final String MODEL = "model";
    private static final String PARENT = "parent";
    private static final String SEQUENCE = "sequence";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Uses the model field when it already holds a value; otherwise falls back to the "model"
        // form param.
        DynamicObject modelObj = (DynamicObject) getModel().getValue(MODEL);
        Long modelId = modelObj != null ? Long.valueOf(modelObj.getLong("id")) : LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam(MODEL));
        // Restricts the "permclass" base-data field to permission classes of the resolved model.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"), modelId);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String,Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get(MODEL);
        Object objParent = map.get(PARENT);
        // Model and parent come only from the opener, and the parent field is then locked against
        // editing.
        this.getModel().setValue(MODEL,objModel);
        this.getModel().setValue(PARENT,objParent);
        this.getView().setEnable(false,PARENT);
        // Both parameters must be present, because toString is called on them directly; their text
        // must also parse as a long in getCurNodeSequence.
        int seq = getCurNodeSequence(map.get(MODEL).toString(),map.get(PARENT).toString());
        this.getModel().setValue(SEQUENCE,seq);
    }

    /**
     * 获取同级目录下新节点的sequence
     * @param modelId 数据建模
     * @param parentId 父节点id
     * @return 返回节点sequence
     */
    private int getCurNodeSequence(String modelId, String parentId) {
        QFilter model  = new QFilter(MODEL,QCP.equals,Long.valueOf(modelId));
        QFilter parent  = new QFilter(PARENT,QCP.equals,Long.valueOf(parentId));
        QFilter[] filters = {model,parent};
        // Sorting by sequence descending puts the largest sibling first, so siblings 1, 2 and 5
        // give 6, and no siblings gives 1.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getTemplateCataLogEntryEntity(), "sequence", filters, "sequence desc");
        if(dcs != null && dcs.size() > 0){
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString("sequence");
            // An empty stored sequence counts as 0, giving 1.
            return (strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq)) + 1;
        }
        return 1;
    }

    @Override
    public void afterLoadData(EventObject e) {
        // On load the model field must already be set, because its id is read without a null
        // check.
        Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
        PermClassEntityHelper.loadPermClass(getModel(), modelId,false);
        // Resetting the flag after loadPermClass keeps loaded permission data from counting as a
        // user edit.
        this.getModel().setDataChanged(false); // 设置数据改变标志
        Object parentNode = this.getModel().getValue("parent");
        // A record without a parent also has its number and name locked.
        if(Objects.isNull(parentNode)) {
            this.getView().setEnable(false,"number","name");
        }
        this.getView().setEnable(false,PARENT);
    }

    /**
     * Entity queried by getCurNodeSequence; savePermClass and writeLog name the entity directly.
     */
    protected String getTemplateCataLogEntryEntity() {
        return "bcm_anaysiscatalog";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object number = this.getModel().getValue("number");
        if(Objects.nonNull(number)) {
            // Allows only ASCII letters, digits, dots and hyphens; the extra checks also reject
            // "..", a leading "." and a leading "-", so "A-1.2" passes while "-A" and "a..b" fail.
            String reg = "^(?!_)[-a-zA-Z0-9.]+$";
            Matcher matcherNumber = Pattern.compile(reg).matcher(number.toString());
            if (!matcherNumber.matches() || number.toString().contains("..") || number.toString().startsWith(".") || number.toString().startsWith("-")) {
                this.getView().showTipNotification(ResManager.loadKDString("\u7f16\u7801\u53ea\u53ef\u5305\u542b\u534a\u89d2\u6570\u5b57\u3001\u534a\u89d2\u5b57\u6bcd\u3001\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\uff0c\u4e0d\u53ef\u4ee5\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u5f00\u5934\uff0c\u5c0f\u6570\u70b9\u4e0d\u53ef\u8fde\u7eed\u3002", "DiscTemplateEditPlugin_0", "fi-bcm-formplugin"));
                // No operation key is checked, so any operation is cancelled for a bad number and
                // logged as a failed save; a null number skips validation.
                args.setCancel(true);
                writeLog(false);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Long modelId =  ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(2);

        // Only a successful Save returns data and closes; a failed Save is logged as a failed
        // save, and other operations are not logged.
        if (e.getSource() instanceof Save && issuccess ) {
            // The first id in the success list identifies the saved record for storing its
            // permission class.
            PermClassEntityHelper.savePermClass(this.getModel(), "bcm_anaysiscatalog", LongUtil.toLong(ids.get(0)), modelId, status);
            returnData.put("ids", ids);
            // Type "add" or "edit" maps to the returned status; any other type leaves "status"
            // absent from the returned map.
            if("add".equals(type)){
                returnData.put("status", OperationStatus.ADDNEW);
            } else if("edit".equals(type)){
                returnData.put("status", OperationStatus.EDIT);
            }
            writeLog(true);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if (e.getSource() instanceof Save) {
            writeLog(false);
        }

    }

    private void writeLog(boolean isSuccess) {
        String number = "";
        String name = "";
        String openType = (String)this.getView().getFormShowParameter().getCustomParam("type");
        String optionName = "";
        String optionSuccess = "";
        // The log uses the model id from the form parameter, not from the model field.
        Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        if(this.getModel().getValue("number") != null) {
            number = String.valueOf(this.getModel().getValue("number"));
        }
        if(this.getModel().getValue("name")  != null) {
            name = String.valueOf(this.getModel().getValue("name"));
        }
        // Type "edit" selects the edit operation name; every other value, including null, selects
        // the add operation name.
        if("edit".equals(openType)) {
            optionName = ResManager.loadKDString("\u4fee\u6539\u52a9\u624b\u65b9\u6848\u5206\u7c7b", "AnalysisCatalogEditPlugin_0", "fi-bcm-formplugin");
        }
        else{
            optionName = ResManager.loadKDString("\u65b0\u589e\u52a9\u624b\u65b9\u6848\u5206\u7c7b", "AnalysisCatalogEditPlugin_1", "fi-bcm-formplugin");
        }
        if(isSuccess) {
            optionSuccess = ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f", "AdjustShareGlobalSettingPlugin_6", "fi-bcm-formplugin");
        }
        else{
            optionSuccess = ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25", "InvrelationSearchSetPlugin_8", "fi-bcm-formplugin");
        }
        // The description is number, ";", name, a space, and then the localized outcome text; a
        // missing number or name is logged as an empty string.
        String optionDescrioprion = number+ ";"+name+" " + optionSuccess;
        OperationLogUtil.writeOperationLog(optionName, optionDescrioprion, modelId, "bcm_anaysiscatalog");
    }

}
