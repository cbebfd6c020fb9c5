package kd.fi.bcm.business.invest.changecase;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The equity change types (bcm_invchangetype) of a model. */
public class InvChangeTypeServiceHelper {

    /** The model's enabled change types (id, number, name), by sequence. */
    public static DynamicObjectCollection findChangeType(long modelId) {
        return QueryServiceHelper.query("bcm_invchangetype", "id,number,name",
                new QFilter[]{invShareRelaF7ChangeTypeFilter(modelId)}, "dseq");
    }

    /** The change types a shareholding row may pick: the model's enabled ones. */
    public static QFilter invShareRelaF7ChangeTypeFilter(long modelId) {
        return new QFilter("model", "=", modelId).and(new QFilter("enable", "=", "1"));
    }
}
