package kd.fi.bcm.business.linkquery;

import java.util.Map;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;

public class LinkQueryService {

    public LinkQueryService(long modelId, IFormView view) {
    }

    public String link(DataTraceFrom dtf, Map<String,String> memberMap, boolean isEntityTab, Map<String,Object> commParam) {
        // Not done: linking to source-system vouchers needs the integration engine, which is not in this repo.
        return null;
    }

    public void linkDiByDataTrace(DataTraceFrom dtf, Map<String,String> memberMap) {
        // Not done: linking to source-system vouchers needs the integration engine, which is not in this repo.
    }
}
