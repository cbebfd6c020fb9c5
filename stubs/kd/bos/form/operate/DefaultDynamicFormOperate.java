// Stand-in for the host platform: an operation of the entity a form shows (save, submit, audit, delete, ...), run by the operation service.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.IListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class DefaultDynamicFormOperate extends FormOperate {
    public DefaultDynamicFormOperate() {
    }

    /**
     * On a list: the operation on the selected rows' primary keys. On a form: the operation on the
     * form's data entity. An operation the entity does not define (for example a form button's
     * "donothing") only fires the operation events.
     */
    @Override
    public OperationResult execute() {
        return invokeOperation();
    }

    /** The operation's own work, which execute runs. */
    protected OperationResult invokeOperation() {
        String key = getOperateKey();
        if (key == null || key.startsWith("donothing") && mustInputRefusal(key, null, null) == null) {
            return success();
        }
        String entity = getView().getEntityId();
        if (getView() instanceof IListView) {
            Object[] pks = getListSelectedData().getPrimaryKeyValues();
            return OperationServiceHelper.executeOperate(key, entity, pks, getOption());
        }
        DynamicObject data = getView().getModel().getDataEntity(true);
        String refused = mustInputRefusal(key, entity, data);
        if (refused != null) {
            // refused as the platform's save validation refuses: an error of the result's validation, shown on the page
            OperationResult result = new OperationResult();
            kd.bos.entity.operate.result.OperateErrorInfo error = new kd.bos.entity.operate.result.OperateErrorInfo("save",
                    kd.bos.entity.validate.ErrorLevel.Error, data.getPkValue());
            error.setMessage(refused);
            result.getValidateResult().addError(error);
            result.setMessage(refused);
            getView().showErrorNotification(refused);
            return result;
        }
        if ("save".equals(key)) {
            // the platform stamps who created and last changed the data of a form it saves
            java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
            long userId = kd.bos.context.RequestContext.get().getCurrUserId();
            if (data.get("creator") == null) {
                data.set("creator", userId);
                data.set("createtime", now);
            }
            data.set("modifier", userId);
            data.set("modifytime", now);
        }
        OperationResult result = OperationServiceHelper.executeOperate(key, entity, new DynamicObject[] {data}, getOption());
        if (result != null && result.isSuccess()) {
            getView().getModel().setDataChanged(false);
        }
        return result;
    }

    /**
     * What the platform's validation of a form's save, submit and audit, and of the operation its layout binds to a button,
     * refuses: the base data's number and name (below), a field the entity marks must-input or an editor of the header the
     * code marks so (setMustInput(true)) left empty, with the platform's message (caption 不能为空). Null when it may go on.
     */
    protected String mustInputRefusal(String key, String entity, DynamicObject data) {
        kd.bos.form.FormConfig config = getView() == null ? null : kd.bos.form.FormMetadataCache.getFormConfig(getView().getFormId());
        boolean validated = "save".equals(key) || "submit".equals(key) || "audit".equals(key)
                || config != null && config.getButtons().containsValue(key);
        if (!validated || getView() instanceof IListView) {
            return null;
        }
        if (data == null) {
            data = getView().getModel().getDataEntity(true);
            entity = getView().getEntityId();
        }
        String refused = baseDataRefusal(entity, data);
        if (refused != null) {
            return refused;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p instanceof kd.bos.entity.property.TextProp && ((kd.bos.entity.property.TextProp) p).isMustInput() && empty(data.get(p.getName()))) {
                return p.getName() + " 不能为空";
            }
        }
        if (getView() instanceof kd.bos.form.AbstractFormView) {
            for (kd.bos.form.control.Control control : ((kd.bos.form.AbstractFormView) getView()).getControls().values()) {
                if (control instanceof kd.bos.form.field.FieldEdit && ((kd.bos.form.field.FieldEdit) control).isMustInput()
                        && !inEntry(data, ((kd.bos.form.field.FieldEdit) control).getFieldKey())
                        && empty(data.get(((kd.bos.form.field.FieldEdit) control).getFieldKey()))) {
                    kd.bos.form.field.FieldEdit edit = (kd.bos.form.field.FieldEdit) control;
                    return (edit.getCaption() == null || empty(edit.getCaption()) ? edit.getFieldKey() : edit.getCaption().toString()) + " 不能为空";
                }
            }
        }
        return null;
    }

    /** Whether a field is one of an entry's rows (its must-input is the rows', not the header's). */
    private static boolean inEntry(DynamicObject data, String field) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty && data.getDynamicObjectType().getProperty(field) == null
                    && ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return true;
            }
        }
        return false;
    }

    /** An empty value as must-input sees it: none, a blank text (of any language), no rows. */
    private static boolean empty(Object value) {
        return value == null || value instanceof kd.bos.dataentity.entity.DynamicObjectCollection && ((java.util.Collection<?>) value).isEmpty()
                || (value instanceof String || value instanceof kd.bos.dataentity.entity.LocaleString) && value.toString().trim().isEmpty();
    }

    /**
     * What the platform's save of base data (a form the registry gives type base) refuses: an empty number or name, where its
     * entity's type has the field, and, where the entity's number is declared a text field, a number another row of the entity
     * holds where the data is kept by no model (a model, a data source); the numbers of data kept per model follow the code's
     * own checks. Null when the save may go on.
     */
    private String baseDataRefusal(String entity, DynamicObject data) {
        kd.bos.form.FormConfig config = kd.bos.form.FormMetadataCache.getFormConfig(getView().getFormId());
        if (config == null || !"base".equals(config.getModelType())) {
            return null; // not base data
        }
        if (data.getDynamicObjectType().getProperty("number") != null && empty(data.get("number"))) {
            return "编码 不能为空";
        }
        if (data.getDynamicObjectType().getProperty("name") != null && empty(data.get("name"))) {
            return "名称 不能为空";
        }
        if (!kd.bos.orm.EntityStore.metadata().getProperty(String.valueOf(entity).toLowerCase() + ".number", "").trim().startsWith("text:")) {
            return null; // a taken number is refused where the entity metadata declares the number a text field
        }
        kd.bos.orm.query.QFilter sameNumber = new kd.bos.orm.query.QFilter("number", "=", data.get("number").toString())
                .and("id", "!=", data.getPkValue());
        if (data.get("model") == null && kd.bos.servicehelper.QueryServiceHelper.exists(entity, sameNumber.toArray())) {
            return "编码 " + data.get("number") + " 已存在";
        }
        return null;
    }
}
