/*
 * Answers member permission questions for the current user in one model. For each dimension it
 * caches the permission map from MemberPermHelper and the dimension's default value. perm() is the
 * one lookup the single-member checks and the match and ByNum methods use: administrators get
 * read-write, members with a row get their stored value, and all others fall back to the default.
 * The match and isAll methods loop that lookup over id collections, the ByNum methods first turn
 * numbers into ids, and the filter methods build QFilters from the results. getInstance builds a
 * new instance each time, so its caches last as long as the caller keeps it.
 */
package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * Member permissions of the current user in one model, read through
 * {@link MemberPermHelper#getMemberPermission}: members without a permission row carry the
 * default permission of their dimension; administrators of the model may do everything.
 */
public class PermissionServiceImpl implements PermissionService {

    private final long modelId;
    private final boolean admin;
    /**
     * Dimension id -> (member id -> permission value), filled lazily by perms() and never
     * refreshed during this instance's life.
     */
    private final Map<Long, Map<Long, Integer>> dimPerms = new HashMap<>(8);
    /**
     * Dimension id -> default permission value, fetched once per dimension on first need.
     */
    private final Map<Long, Integer> dimDefaults = new HashMap<>(8);

    private PermissionServiceImpl(long modelId) {
        this.modelId = modelId;
        // Read once here; later changes to the user's root permission are not seen by this
        // instance.
        this.admin = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));
    }

    public static PermissionService getInstance(long modelId) {
        return new PermissionServiceImpl(modelId);
    }

    @Override
    public boolean isAdmin() {
        return admin;
    }

    private Map<Long, Integer> perms(long dimensionId) {
        return dimPerms.computeIfAbsent(dimensionId, d -> {
            DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{new QFilter("id", "=", d)});
            // An unknown dimension id passes a null entity name on, and the result is still cached
            // under that id.
            String entity = dim == null ? null : dim.getString("membermodel");
            return MemberPermHelper.getMemberPermission(entity, d, modelId);
        });
    }

    private int perm(long dimensionId, long memberId) {
        if (admin) {
            // Administrators return before any query, so their checks never load permission rows.
            return PermEnum.READWRITE.getValue();
        }
        Integer p = perms(dimensionId).get(memberId);
        if (p != null) {
            return p;
        }
        // e.g. with a NOPERM default, a member with no row counts as unreadable.
        return dimDefaults.computeIfAbsent(dimensionId, MemberPermHelper::getDefaultPermValue);
    }

    private boolean isNo(int p) {
        return p == PermEnum.NOPERM.getValue();
    }

    private boolean isRead(int p) {
        return p == PermEnum.READONLY.getValue();
    }

    private boolean isWrite(int p) {
        return p == PermEnum.READWRITE.getValue();
    }

    @Override
    public PermPackageList getDimPermSet(long dimensionId) {
        PermPackageList list = new PermPackageList();
        // Only members with a stored row appear, the admin flag is not applied, and a value
        // matching no PermEnum is dropped.
        perms(dimensionId).forEach((member, p) -> {
            for (PermEnum e : PermEnum.values()) {
                if (e.getValue() == p) {
                    list.get(e).getPermSet().add(member);
                }
            }
        });
        return list;
    }

    @Override
    public boolean hasNoPerm(long dimensionId, long memberId) {
        return isNo(perm(dimensionId, memberId));
    }

    @Override
    public boolean hasReadPerm(long dimensionId, long memberId) {
        return isRead(perm(dimensionId, memberId));
    }

    @Override
    public boolean hasWritePerm(long dimensionId, long memberId) {
        return isWrite(perm(dimensionId, memberId));
    }

    @Override
    public boolean hasWriteOrReadPerm(Long dimensionId, Long memberId) {
        return !isNo(perm(dimensionId, memberId));
    }

    @Override
    public boolean isAllNoPerm(long dimensionId, String entityName, Collection<Long> memberIds) {
        // Both sides count distinct ids, so duplicates do not matter. A null id is counted but
        // never matched, which makes the result false, and an empty collection gives true.
        return matchNoPermMembers(dimensionId, entityName, memberIds).size() == new HashSet<>(memberIds).size();
    }

    @Override
    public boolean isAllReadPerm(Long dimensionId, String entityName, Collection<Long> memberIds) {
        return matchReadPermMembers(dimensionId, entityName, memberIds).size() == new HashSet<>(memberIds).size();
    }

    @Override
    public boolean isAllWritePerm(long dimensionId, String entityName, Collection<Long> memberIds) {
        return matchWritePermMembers(dimensionId, entityName, memberIds).size() == new HashSet<>(memberIds).size();
    }

    @Override
    public Set<Long> matchNoPermMembers(long dimensionId, String entityName, Collection<Long> memberIds) {
        Set<Long> result = new HashSet<>(16);
        for (Long id : memberIds) {
            if (id != null && isNo(perm(dimensionId, id))) {
                result.add(id);
            }
        }
        return result;
    }

    @Override
    public Set<Long> matchReadPermMembers(long dimensionId, String entityName, Collection<Long> memberIds) {
        Set<Long> result = new HashSet<>(16);
        for (Long id : memberIds) {
            if (id != null && isRead(perm(dimensionId, id))) {
                result.add(id);
            }
        }
        return result;
    }

    @Override
    public Set<Long> matchWritePermMembers(long dimensionId, Object entityName, Collection<Long> memberIds) {
        Set<Long> result = new HashSet<>(16);
        for (Long id : memberIds) {
            if (id != null && isWrite(perm(dimensionId, id))) {
                result.add(id);
            }
        }
        return result;
    }

    @Override
    public Set<Long> matchReadOrWritePermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
        // Starts from the distinct ids and removes the no-permission ones and null, leaving
        // read-only and read-write members.
        Set<Long> result = new HashSet<>(memberIds);
        result.removeAll(matchNoPermMembers(dimensionId, entityName, memberIds));
        result.remove(null);
        return result;
    }

    private Map<String, Long> idsByNumber(String entityName, Collection<String> numbers) {
        Map<String, Long> ids = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        // Numbers with no row in the model are dropped from the ByNum results; if two rows share a
        // number, the last one read wins.
        filter.and(new QFilter("number", "in", numbers));
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,number", new QFilter[]{filter})) {
            ids.put(row.getString("number"), row.getLong("id"));
        }
        return ids;
    }

    @Override
    public Set<String> matchNoPermMembersByNum(long dimensionId, String entityName, Collection<String> numbers) {
        Set<String> result = new HashSet<>(16);
        idsByNumber(entityName, numbers).forEach((number, id) -> {
            if (isNo(perm(dimensionId, id))) {
                result.add(number);
            }
        });
        return result;
    }

    @Override
    public Set<String> matchNoOrReadPermMembersByNum(long dimensionId, String entityName, Collection<String> numbers) {
        Set<String> result = new HashSet<>(16);
        idsByNumber(entityName, numbers).forEach((number, id) -> {
            // Anything below read-write counts here: no permission and read-only.
            if (!isWrite(perm(dimensionId, id))) {
                result.add(number);
            }
        });
        return result;
    }

    private Set<Long> allMembers(long dimensionId, String entityName) {
        Set<Long> ids = new HashSet<>(64);
        QFilter filter = new QFilter("model", "=", modelId);
        // Only the user-defined member entity is narrowed by dimension; other entities are queried
        // by model alone.
        if ("bcm_userdefinedmembertree".equals(entityName)) {
            filter.and(new QFilter("dimension", "=", dimensionId));
        }
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** field "in" the members the user may at least read (no restriction for administrators). */
    @Override
    public QFilter getReadOrWritePermFilter(long dimensionId, String entityName, String field) {
        if (admin) {
            // An empty not-in set excludes nothing, so administrators see every row.
            return new QFilter(field, "not in", new HashSet<Long>(0));
        }
        // Checks every member of the entity, so members that carry only the dimension default are
        // judged too.
        return new QFilter(field, "in", matchReadOrWritePermMembers(dimensionId, entityName, allMembers(dimensionId, entityName)));
    }

    /** field "in" the members the user may write (no restriction for administrators). */
    @Override
    public QFilter getWritePermFilter(long dimensionId, String entityName, String field) {
        if (admin) {
            return new QFilter(field, "not in", new HashSet<Long>(0));
        }
        return new QFilter(field, "in", matchWritePermMembers(dimensionId, entityName, allMembers(dimensionId, entityName)));
    }

    /** field "not in" the unreadable members, or "in" the readable ones when unreadable is the default; the given ids always pass. */
    @Override
    public QFilter getHasPermFilterIncludeIds(Long dimensionId, String field, Set<Long> alwaysIncluded) {
        Set<Long> noPerm = new HashSet<>(16);
        if (!admin) {
            // With a no-permission default, a not-in list would let members with no row through,
            // so the filter becomes an in-list. e.g. rows {1:READ, 2:NOPERM} with alwaysIncluded
            // {3} gives in {1,3}.
            if (isNo(dimDefaults.computeIfAbsent(dimensionId, MemberPermHelper::getDefaultPermValue))) {
                Set<Long> readable = new HashSet<>(alwaysIncluded);
                perms(dimensionId).forEach((id, p) -> {
                    if (!isNo(p)) {
                        readable.add(id);
                    }
                });
                return new QFilter(field, "in", readable);
            }
            perms(dimensionId).forEach((id, p) -> {
                if (isNo(p)) {
                    noPerm.add(id);
                }
            });
        }
        // e.g. with a READ default, rows {1:NOPERM, 2:NOPERM} and alwaysIncluded {2} give not in
        // {1}; for administrators noPerm stays empty.
        noPerm.removeAll(alwaysIncluded);
        return new QFilter(field, "not in", noPerm);
    }

    @Override
    public boolean memberCanShow(long dimensionId, Long memberId, Map<Long, List<Long>> relation) {
        if (admin) {
            return true;
        }
        // Non-admin visibility is decided by MemberPermHelper.memberCanShow from the dimension's
        // stored rows and the relation map; the dimension default is not passed.
        return MemberPermHelper.memberCanShow(memberId, perms(dimensionId), relation);
    }
}
