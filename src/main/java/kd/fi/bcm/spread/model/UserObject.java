package kd.fi.bcm.spread.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * The user data of a spread cell or sheet: any values by key, plus the dimension members the cell
 * stands for (kept under {@link #MEMBERS_KEY}).
 */
public class UserObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /** Key of the cell's dimension members. */
    public static final String MEMBERS_KEY = "KEY_DIM_FLAG";

    /** The members of a cell; each is a {@link DimMember}. */
    public static class MemberList extends ArrayList<IDimMember> {

        private static final long serialVersionUID = 1L;

        public MemberList() {
        }

        public MemberList(Collection<? extends IDimMember> members) {
            super(members);
        }

        @Override
        public DimMember get(int index) {
            return (DimMember) super.get(index);
        }
    }

    /** The cell's members, in the order added (a live list; empty when none). */
    public MemberList getMemberFromUserObject() {
        Object members = get(MEMBERS_KEY);
        if (!(members instanceof MemberList)) {
            MemberList list = members instanceof Collection
                ? new MemberList(castMembers((Collection<?>) members)) : new MemberList();
            put(MEMBERS_KEY, list);
            return list;
        }
        return (MemberList) members;
    }

    private static Collection<IDimMember> castMembers(Collection<?> members) {
        Collection<IDimMember> result = new ArrayList<>(members.size());
        for (Object m : members) {
            if (m instanceof IDimMember) {
                result.add((IDimMember) m);
            }
        }
        return result;
    }

    public Object getUserObject(String key) {
        return get(key);
    }
}
