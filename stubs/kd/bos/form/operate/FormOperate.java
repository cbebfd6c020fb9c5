// Stand-in for the host platform: an operation of a form; creates the operation class that an operation key names.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.operate.formop.Close;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.ExportEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.operate.formop.Refresh;

public abstract class FormOperate extends AbstractOperate {
    private static final Map<String, Class<? extends FormOperate>> STANDARD = new HashMap<>();

    static {
        STANDARD.put("close", Close.class);
        STANDARD.put("refresh", Refresh.class);
        STANDARD.put("new", New.class);
        STANDARD.put("modify", Modify.class);
        STANDARD.put("copy", Copy.class);
        STANDARD.put("newentry", NewEntry.class);
        STANDARD.put("deleteentry", DeleteEntry.class);
        STANDARD.put("copyentryrow", CopyEntryRow.class);
        STANDARD.put("exportentry", ExportEntry.class);
        STANDARD.put("moveentryup", MoveEntryUp.class);
        STANDARD.put("moveentrydown", MoveEntryDown.class);
        STANDARD.put("save", kd.bos.entity.operate.Save.class);
        STANDARD.put("delete", kd.bos.entity.operate.Delete.class);
        STANDARD.put("audit", kd.bos.entity.operate.Audit.class);
        STANDARD.put("unaudit", kd.bos.entity.operate.UnAudit.class);
        STANDARD.put("donothing", kd.bos.entity.operate.Donothing.class);
    }

    /**
     * The operation an operation key names: a class the registry names for the form
     * (formNumber.operations = key:Class, an entry operation key:Class@entry with its grid), a standard form operation,
     * or else a plain operation of the entity.
     */
    public static FormOperate create(IFormView view, String operationKey, OperateOption option) {
        FormOperate operate = null;
        FormConfig config = FormMetadataCache.getFormConfig(view.getFormId());
        String className = config == null ? null : config.getOperations().get(operationKey);
        try {
            if (className != null) {
                operate = (FormOperate) Class.forName(className.split("@")[0]).getDeclaredConstructor().newInstance();
                if (className.contains("@")) { // an entry operation of the form: the grid it belongs to (key:Class@entry)
                    ((EntryGridOperate) operate).setEntryKey(className.substring(className.indexOf('@') + 1));
                }
            } else if (STANDARD.containsKey(operationKey)) {
                operate = STANDARD.get(operationKey).getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            operate = null;
        }
        if (operate == null) {
            operate = new DefaultDynamicFormOperate();
        }
        operate.setView(view);
        operate.setOperateKey(operationKey);
        operate.setOption(option);
        return operate;
    }
}
