package kd.fi.bcm.business.adjust.link;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.enums.EntrySourceEnum;

public class LinkageMappingService {
    public static final Set<String> toCheckDimSet = java.util.Collections.emptySet();

    public LinkageMappingService(long arg0, long arg1, long arg2, long arg3, List<Long> arg4) {
    }

    public LinkageMappingService(long arg0, long arg1, long arg2, long arg3, HashSet<Long> arg4, boolean arg5) {
    }

    public LinkageMappingService(long arg0, long arg1, long arg2, long arg3, List<Long> arg4, Boolean arg5) {
    }

    public void buildAutoElimLinkage() {
        // TODO behaviour
    }

    public static String findRealFieldKey(Dimension arg0) {
        // TODO behaviour
        return null;
    }

    public static kd.fi.bcm.business.adjust.link.LinkageMappingService newObject(DynamicObject arg0, EntrySourceEnum arg1) {
        // TODO behaviour
        return null;
    }

    public LinkageDataCollector rebuildLinkage() {
        // TODO behaviour
        return null;
    }

    public Map<Long,Long> resetHistoryLinkageAdjustData() {
        // TODO behaviour
        return null;
    }
}
