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
    /** System dimensions a linkage entry names members of (one entry field per dimension). */
    public static final Set<String> toCheckDimSet = java.util.Collections.unmodifiableSet(new HashSet<>(java.util.Arrays.asList(
            "Account", "ChangeType", "AuditTrail", "MyCompany", "InternalCompany")));

    public LinkageMappingService(long arg0, long arg1, long arg2, long arg3, List<Long> arg4) {
    }

    public LinkageMappingService(long arg0, long arg1, long arg2, long arg3, HashSet<Long> arg4, boolean arg5) {
    }

    public LinkageMappingService(long arg0, long arg1, long arg2, long arg3, List<Long> arg4, Boolean arg5) {
    }

    public void buildAutoElimLinkage() {
        // Not done: needs the linkage-adjustment generation engine (the constructor keeps no state), not in this repo.
    }

    public static String findRealFieldKey(Dimension arg0) {
        // The linkage entry field that holds the member of the dimension: one field per checked
        // system dimension, the shared "userdefined" field for every other dimension.
        if (arg0 == null) {
            return null;
        }
        switch (arg0.getNumber()) {
            case "Account":
                return "account";
            case "ChangeType":
                return "changetype";
            case "AuditTrail":
                return "audittrial";
            case "MyCompany":
                return "mycompany";
            case "InternalCompany":
                return "intercompany";
            default:
                return "userdefined";
        }
    }

    public static kd.fi.bcm.business.adjust.link.LinkageMappingService newObject(DynamicObject arg0, EntrySourceEnum arg1) {
        // TODO behaviour
        return null;
    }

    public LinkageDataCollector rebuildLinkage() {
        // Not done: needs the linkage-adjustment generation engine (the constructor keeps no state), not in this repo.
        return null;
    }

    public Map<Long,Long> resetHistoryLinkageAdjustData() {
        // Not done: needs the linkage-adjustment generation engine (the constructor keeps no state), not in this repo.
        return null;
    }
}
