package kd.fi.bcm.business.linkquery;

import java.util.Map;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;

public class LinkQueryService {

    public LinkQueryService(long arg0, IFormView arg1) {
    }

    public String link(DataTraceFrom arg0, Map<String,String> arg1, boolean arg2, Map<String,Object> arg3) {
        // Not done: linking to source-system vouchers needs the integration engine, which is not in this repo.
        return null;
    }

    public void linkDiByDataTrace(DataTraceFrom arg0, Map<String,String> arg1) {
        // Not done: linking to source-system vouchers needs the integration engine, which is not in this repo.
    }
}
