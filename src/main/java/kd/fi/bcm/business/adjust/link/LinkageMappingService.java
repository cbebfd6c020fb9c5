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

    public LinkageMappingService(long modelId, long yearId, long scenarioId, long periodId, List<Long> adjustIds) {
    }

    public LinkageMappingService(long modelId, long yearId, long scenarioId, long periodId, HashSet<Long> adjustIds, boolean isKeepModified) {
    }

    public LinkageMappingService(long modelId, long yearId, long scenarioId, long periodId, List<Long> adjustIds, Boolean isKeepModified) {
    }

    public void buildAutoElimLinkage() {
        // Not done: needs the linkage-adjustment generation engine (the constructor keeps no state), not in this repo.
    }

    public static String findRealFieldKey(Dimension dim) {
        // The linkage entry field that holds the member of the dimension: one field per checked
        // system dimension, the shared "userdefined" field for every other dimension.
        if (dim == null) {
            return null;
        }
        switch (dim.getNumber()) {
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

    public static kd.fi.bcm.business.adjust.link.LinkageMappingService newObject(DynamicObject adjustObj, EntrySourceEnum entrySourceEnum) {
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
