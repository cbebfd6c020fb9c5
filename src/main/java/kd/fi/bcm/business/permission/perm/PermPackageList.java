package kd.fi.bcm.business.permission.perm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.enums.PermEnum;

/**
 * The members of one dimension grouped by the permission the user holds on them.
 */
public class PermPackageList {

    private final List<PermPackage> list = new ArrayList<>(3);

    public List<PermPackage> getList() {
        return list;
    }

    /** The package of the given permission, created when missing. */
    public PermPackage get(PermEnum perm) {
        for (PermPackage p : list) {
            if (p.getPerm() == perm) {
                return p;
            }
        }
        PermPackage p = new PermPackage(perm);
        list.add(p);
        return p;
    }

    /** One permission and the member ids that carry it. */
    public static class PermPackage {
        private final PermEnum perm;
        private final Set<Long> permSet = new HashSet<>(16);

        public PermPackage(PermEnum perm) {
            this.perm = perm;
        }

        public PermEnum getPerm() {
            return perm;
        }

        public Set<Long> getPermSet() {
            return permSet;
        }
    }
}
