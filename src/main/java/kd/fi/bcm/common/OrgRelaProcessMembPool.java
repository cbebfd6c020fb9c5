package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The processes whose data belong to an organisation relation (a member under its merge parent,
 * "parent_son") rather than to the organisation alone: the contribution, elimination and merge
 * adjustment processes.
 */
public class OrgRelaProcessMembPool {

    private static final Set<String> POOL = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
        "CT", "CSTE", "SRPT", "ADJT", "SADJ", "SCADJ", "SCCADJ", "DADJ", "EJET", "SEJE", "DEJE")));

    private OrgRelaProcessMembPool() {
    }

    public static boolean isRelaProcess(String processNumber) {
        return processNumber != null && POOL.contains(processNumber);
    }

    public static Set<String> getRelaProcessMembPool() {
        return POOL;
    }
}
