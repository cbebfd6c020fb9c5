/*
 * Declares the permission questions asked about members of one model for the current user.
 * Single-member checks test for no, read or write permission, batch methods filter or test
 * collections of member ids or numbers, and filter methods build QFilters limiting a field to
 * permitted members. The dimension id chooses which permission rows and default apply.
 */
package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * Member permissions of the current user in one model, per dimension.
 */
public interface PermissionService {

    /**
     * In PermissionServiceImpl this is true when the user has root permission on the model, and
     * every member then counts as read-write.
     */
    boolean isAdmin();

    PermPackageList getDimPermSet(long dimensionId);

    boolean hasNoPerm(long dimensionId, long memberId);

    boolean hasReadPerm(long dimensionId, long memberId);

    boolean hasWritePerm(long dimensionId, long memberId);

    /**
     * True for read-only as well as read-write, unlike hasReadPerm, which is true for read-only
     * alone.
     */
    boolean hasWriteOrReadPerm(Long dimensionId, Long memberId);

    boolean isAllNoPerm(long dimensionId, String entityName, Collection<Long> memberIds);

    boolean isAllReadPerm(Long dimensionId, String entityName, Collection<Long> memberIds);

    boolean isAllWritePerm(long dimensionId, String entityName, Collection<Long> memberIds);

    Set<Long> matchNoPermMembers(long dimensionId, String entityName, Collection<Long> memberIds);

    Set<Long> matchReadPermMembers(long dimensionId, String entityName, Collection<Long> memberIds);

    Set<Long> matchWritePermMembers(long dimensionId, Object entityName, Collection<Long> memberIds);

    Set<Long> matchReadOrWritePermMembers(Long dimensionId, String entityName, Collection<Long> memberIds);

    Set<String> matchNoPermMembersByNum(long dimensionId, String entityName, Collection<String> numbers);

    Set<String> matchNoOrReadPermMembersByNum(long dimensionId, String entityName, Collection<String> numbers);

    QFilter getReadOrWritePermFilter(long dimensionId, String entityName, String field);

    QFilter getWritePermFilter(long dimensionId, String entityName, String field);

    /**
     * The ids in alwaysIncluded pass the filter whatever permission they carry.
     */
    QFilter getHasPermFilterIncludeIds(Long dimensionId, String field, Set<Long> alwaysIncluded);

    boolean memberCanShow(long dimensionId, Long memberId, Map<Long, List<Long>> relation);
}
