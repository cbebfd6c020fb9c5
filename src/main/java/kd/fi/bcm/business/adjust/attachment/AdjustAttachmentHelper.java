package kd.fi.bcm.business.adjust.attachment;

import java.util.List;
import java.util.Map;

public class AdjustAttachmentHelper {

    public static Map<Long,Long> getAttachmentSrcAdjust(List<Long> arg0) {
        // TODO behaviour
        return null;
    }
}
