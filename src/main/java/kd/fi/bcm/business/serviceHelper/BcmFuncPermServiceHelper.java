package kd.fi.bcm.business.serviceHelper;

import java.util.List;
import java.util.Map;
import kd.bos.form.IFormView;

public class BcmFuncPermServiceHelper {
    private Map<String,List<String>> afterSaveOrgPermItems;

    public BcmFuncPermServiceHelper(IFormView arg0) {
    }

    public Map<String,List<String>> getAfterSaveOrgPermItems() {
        return afterSaveOrgPermItems;
    }

    public void writeFunPermLog() {
        // Missing: the host permission form whose changes this logs (user direct assignment) is not in the stand-in.
    }
}
