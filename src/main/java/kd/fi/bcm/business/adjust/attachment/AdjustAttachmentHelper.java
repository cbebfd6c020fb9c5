package kd.fi.bcm.business.adjust.attachment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdjustAttachmentHelper {

    /**
     * Maps each adjustment that was continued from another one (bcm_adjustcontinuehis) to the
     * adjustment it came from, whose attachments it shares; adjustments of their own are not in the map.
     */
    public static Map<Long,Long> getAttachmentSrcAdjust(List<Long> adjustIds) {
        Map<Long, Long> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_adjustcontinuehis", "adjust.id,sourceadjust.id",
                new QFilter[]{new QFilter("adjust", "in", adjustIds)})) {
            long source = row.getLong("sourceadjust.id");
            if (source != 0L) {
                result.put(row.getLong("adjust.id"), source);
            }
        }
        return result;
    }
}
