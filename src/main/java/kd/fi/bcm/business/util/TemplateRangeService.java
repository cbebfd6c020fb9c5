package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Whether a member lies within the range a template sets for its dimension. A template limits a
 * dimension by its viewpoint member, its page members (each with a scope), the property values of
 * its page properties, or its filter members; a dimension the template does not limit lets every
 * member pass. Scopes follow the member picker: 10 the member, 20 its children, 30 the member and
 * its children, 40 its descendants, 50 the member and its descendants, 60 its siblings, 70 the
 * member and its siblings, 90 its leaf descendants, 110 its non-leaf descendants.
 */
public class TemplateRangeService {

    private static final String ORG_ENTITY = "bcm_entitymembertree";

    private TemplateRangeService() {
    }

    /** Collects, for one member, whether some setting limits its dimension and whether the member fits one. */
    public static class RangeStatus {

        private boolean limited;

        private boolean inner;

        public void limit(boolean fits) {
            limited = true;
            inner |= fits;
        }

        /** True when no setting limits the dimension or the member fits a setting. */
        public boolean isInner() {
            return !limited || inner;
        }

        public boolean isLimited() {
            return limited;
        }
    }

    // ------------------------------------------------------------------ single checks

    public static boolean isInnerRange(String memberEntity, TemplateModel template, Object memberId) {
        RangeStatus status = new RangeStatus();
        handlePageDimRange(status, memberEntity, template, memberId, null);
        handlePagePropRange(status, memberEntity, template, memberId, null);
        handleViewPointRange(status, memberEntity, template, memberId, null);
        return status.isInner();
    }

    public static boolean isInnerRange(String memberEntity, TemplateModel template, Long memberId) {
        return isInnerRange(memberEntity, template, (Object) memberId);
    }

    public static boolean isInnerRange(String memberEntity, TemplateModel template, long memberId) {
        return isInnerRange(memberEntity, template, (Object) memberId);
    }

    /**
     * As isInnerRange for a member that comes with a related member (e.g. a currency with its
     * process); the related member does not narrow the range.
     */
    public static boolean isInnerRange(String memberEntity, TemplateModel template, Long memberId, Long relatedMemberId) {
        return isInnerRange(memberEntity, template, (Object) memberId);
    }

    /** As isInnerRange; with withFilter the filter dimensions limit the member too. */
    public static boolean isInnerRange(String memberEntity, TemplateModel template, Long memberId, boolean withFilter) {
        RangeStatus status = new RangeStatus();
        handlePageDimRange(status, memberEntity, template, memberId, null);
        handlePagePropRange(status, memberEntity, template, memberId, null);
        handleViewPointRange(status, memberEntity, template, memberId, null);
        if (withFilter) {
            handleFilterDimRange(status, memberEntity, template, memberId, null);
            handleFilterPropRange(status, memberEntity, template, memberId, null);
        }
        return status.isInner();
    }

    /** Whether any of the members lies in the template's range. */
    public static boolean isInnerRangeBatch(String memberEntity, TemplateModel template, Set<Long> memberIds) {
        for (Long id : memberIds) {
            if (isInnerRange(memberEntity, template, id)) {
                return true;
            }
        }
        return false;
    }

    /** Only the page members count. */
    public static boolean isInnerPageRange(String memberEntity, TemplateModel template, Long memberId) {
        RangeStatus status = new RangeStatus();
        handlePageDimRange(status, memberEntity, template, memberId, null);
        return status.isInner();
    }

    /** Only the viewpoint member counts. */
    public static boolean isViewInnerRange(String memberEntity, TemplateModel template, long memberId) {
        RangeStatus status = new RangeStatus();
        handleViewPointRange(status, memberEntity, template, memberId, null);
        return status.isInner();
    }

    /**
     * Range check of a currency-like member that does not analyse the relative currencies: when
     * the member is not in range, the default member (defaultId) is tried.
     */
    public static Boolean isInnerRangeNotAnalyCY(String memberEntity, TemplateModel template, long memberId,
            Long defaultId) {
        return isInnerRange(memberEntity, template, memberId)
                || (defaultId != null && isInnerRange(memberEntity, template, defaultId));
    }

    public static boolean isInnerRangeNotAnalyCY(String memberEntity, TemplateModel template, Long memberId,
            long defaultId) {
        return isInnerRangeNotAnalyCY(memberEntity, template, memberId == null ? 0L : memberId.longValue(),
                Long.valueOf(defaultId));
    }

    /** Whether the template sets a viewpoint member of the dimension that is a member of the dimension's tree. */
    public static boolean handleViewPointRange(String memberEntity, TemplateModel template) {
        for (ViewPointDimensionEntry e : template.getViewPointDimensionEntries()) {
            if (sameEntity(memberEntity, e.getDimension()) && e.getMember() != null) {
                return node(template, memberEntity, e.getMember().getId()) != null;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ handlers

    public static void handleViewPointRange(RangeStatus status, String memberEntity, TemplateModel template,
            Object memberId, Object unused) {
        for (ViewPointDimensionEntry e : template.getViewPointDimensionEntries()) {
            if (sameEntity(memberEntity, e.getDimension()) && e.getMember() != null) {
                status.limit(e.getMember().getId() == toLong(memberId));
            }
        }
    }

    public static void handlePageDimRange(RangeStatus status, String memberEntity, TemplateModel template,
            Object memberId, Object unused) {
        for (PageDimensionEntry e : template.getPageDimensionEntries()) {
            if (!sameEntity(memberEntity, e.getDimension()) || e.getMembers().isEmpty()) {
                continue;
            }
            boolean fits = false;
            for (Member m : e.getMembers()) {
                fits |= inScope(template, memberEntity, m.getId(), m.getScope(), toLong(memberId));
            }
            status.limit(fits);
        }
    }

    public static void handlePagePropRange(RangeStatus status, String memberEntity, TemplateModel template,
            Object memberId, Object unused) {
        for (PageDimPropEntry e : template.getPagePropEntries()) {
            if (!sameEntity(memberEntity, e.getDimension()) || e.getAllMembProperties().isEmpty()) {
                continue;
            }
            boolean fits = false;
            for (MembProperty p : e.getAllMembProperties()) {
                fits |= hasPropertyValue(memberEntity, toLong(memberId), p);
            }
            status.limit(fits);
        }
    }

    public static void handleFilterDimRange(RangeStatus status, String memberEntity, TemplateModel template,
            Object memberId, Object unused) {
        for (FilterDimensionEntry e : template.getFilterDimensionEntries()) {
            if (!sameEntity(memberEntity, e.getDimension())) {
                continue;
            }
            boolean any = false;
            boolean fits = false;
            for (FilterDimMember m : e.getMembers()) {
                if (!m.isCustom()) {
                    any = true;
                    fits |= inScope(template, memberEntity, m.getId(), m.getScope(), toLong(memberId));
                }
            }
            if (any) {
                status.limit(fits);
            }
        }
    }

    public static void handleFilterPropRange(RangeStatus status, String memberEntity, TemplateModel template,
            Object memberId, Object unused) {
        for (FilterDimensionEntry e : template.getFilterDimensionEntries()) {
            if (!sameEntity(memberEntity, e.getDimension())) {
                continue;
            }
            boolean any = false;
            boolean fits = false;
            for (FilterDimMember m : e.getMembers()) {
                if (m.isCustom() && m.getMembProperty() != null) {
                    any = true;
                    fits |= hasPropertyValue(memberEntity, toLong(memberId), m.getMembProperty());
                }
            }
            if (any) {
                status.limit(fits);
            }
        }
    }

    private static boolean sameEntity(String memberEntity, kd.fi.bcm.business.template.model.Dimension dim) {
        return dim != null && memberEntity != null && memberEntity.equals(dim.getMemberEntityNumber());
    }

    private static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    private static IDNumberTreeNode node(TemplateModel template, String memberEntity, long id) {
        IDNumberTreeNode n = MemberReader.findMemberById(template.getModelId(), memberEntity, id);
        return n == null || n == IDNumberTreeNode.NotFoundTreeNode ? null : n;
    }

    /** Whether the member lies in the scope around the anchor member. */
    static boolean inScope(TemplateModel template, String memberEntity, long anchorId, int scope, long memberId) {
        if (anchorId == memberId && (scope == 10 || scope == 30 || scope == 50 || scope == 70 || scope == 0)) {
            return true;
        }
        IDNumberTreeNode anchor = node(template, memberEntity, anchorId);
        IDNumberTreeNode member = node(template, memberEntity, memberId);
        if (anchor == null || member == null) {
            return false;
        }
        switch (scope) {
            case 20:
            case 30:
                return member.getParent() != null && anchorId == member.getParent().getId();
            case 40:
            case 50:
                return isDescendant(member, anchorId);
            case 60:
            case 70:
                return anchorId != memberId && member.getParent() != null && anchor.getParent() != null
                        && member.getParent().getId().equals(anchor.getParent().getId());
            case 90:
                return member.isLeaf() && isDescendant(member, anchorId);
            case 110:
                return !member.isLeaf() && isDescendant(member, anchorId);
            default:
                return anchorId == memberId;
        }
    }

    private static boolean isDescendant(IDNumberTreeNode member, long ancestorId) {
        IDNumberTreeNode p = member.getParent();
        while (p != null) {
            if (p.getId() != null && p.getId() == ancestorId) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    /** Whether the member carries the property value (its property value entries, "propertyvalue"). */
    private static boolean hasPropertyValue(String memberEntity, long memberId, MembProperty value) {
        return QueryServiceHelper.exists(memberEntity, new QFilter[]{new QFilter("id", "=", memberId),
                new QFilter("propertyvalueentry.propertyvalue", "=", value.getId())});
    }

    // ------------------------------------------------------------------ templates of a model

    public static Set<Long> getAllTemplateIdByModel(long modelId) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject dy : QueryServiceHelper.query(TemplateModel.ENTITY, "id",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            ids.add(dy.getLong("id"));
        }
        return ids;
    }

    public static Set<Long> getAllTemplateIdByModel(Long modelId) {
        return getAllTemplateIdByModel(modelId == null ? 0L : modelId.longValue());
    }

    /** The templates with the given ids (complete, with all dimension settings). */
    public static List<TemplateModel> getCompleteTemplateModels(Set<Long> templateIds) {
        List<TemplateModel> list = new ArrayList<>();
        if (templateIds == null || templateIds.isEmpty()) {
            return list;
        }
        Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache(templateIds.toArray(),
                TemplateModel.ENTITY);
        for (DynamicObject dy : dys.values()) {
            list.add(TemplateModel.genTemplateModelBy(dy));
        }
        return list;
    }

    /**
     * The templates of the model with the given ids; onlyEnabled keeps enabled templates,
     * withSettings is kept for callers (the models always carry their settings).
     */
    public static List<TemplateModel> getTemplateModels(Collection<?> templateIds, long modelId, boolean onlyEnabled,
            boolean withSettings) {
        Set<Long> ids = new HashSet<>();
        for (Object id : templateIds) {
            ids.add(toLong(id));
        }
        List<TemplateModel> list = getCompleteTemplateModels(ids);
        list.removeIf(t -> (modelId != 0L && t.getModelId() != modelId)
                || (onlyEnabled && t.getStatus() != TemplateModel.TplStatus.ENABLE));
        return list;
    }

    // ------------------------------------------------------------------ organisations the user may see

    /** The organisations (id, number, name, parent) of the model the current user has permission on, shared members left out. */
    public static DynamicObjectCollection getHavePermOrgSet(Long modelId) {
        return permittedOrgs(modelId == null ? 0L : modelId, false, false);
    }

    /** As getHavePermOrgSet for a model id given as text; onlyLeaf leaves out merge (non-leaf) organisations. */
    public static DynamicObjectCollection getHavePermOrgSet(String modelId, boolean onlyLeaf) {
        return permittedOrgs(Long.parseLong(modelId), false, onlyLeaf);
    }

    public static DynamicObjectCollection getHavePermOrgSet_task(Long modelId) {
        return getHavePermOrgSet(modelId);
    }

    /** As getHavePermOrgSet, shared members included. */
    public static DynamicObjectCollection getHavePermOrgSetWithShare(Long modelId) {
        return permittedOrgs(modelId == null ? 0L : modelId, true, false);
    }

    public static DynamicObjectCollection getHavePermAllDataOrgSetWithShare(String modelId, boolean onlyLeaf) {
        return permittedOrgs(Long.parseLong(modelId), true, onlyLeaf);
    }

    private static DynamicObjectCollection permittedOrgs(long modelId, boolean withShare, boolean onlyLeaf) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (!withShare) {
            filter.and(new QFilter("storagetype", "!=", kd.fi.bcm.common.enums.StorageTypeEnum.SHARE.index));
        }
        if (onlyLeaf) {
            filter.and(new QFilter("isleaf", "=", true));
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query(ORG_ENTITY,
                "id,number,name,parent,isleaf,storagetype,level,dseq,longnumber", new QFilter[]{filter}, "dseq");
        Set<Long> unlimitedModels = MemberPermHelper.getLimitedModelListByUser();
        if (unlimitedModels != null && unlimitedModels.contains(modelId)) {
            return orgs;
        }
        DynamicObject dim = QueryServiceHelper.queryOne(ORG_ENTITY, "dimension",
                new QFilter[]{new QFilter("model", "=", modelId)});
        if (dim == null) {
            return orgs;
        }
        Map<Long, Integer> permMap = MemberPermHelper.getMemberPermission(ORG_ENTITY, dim.getLong("dimension"), modelId);
        Map<Long, List<Long>> relation = MemberPermHelper.BuildPCRelation(orgs);
        Iterator<DynamicObject> it = orgs.iterator();
        while (it.hasNext()) {
            if (!MemberPermHelper.memberCanShow(it.next().getLong("id"), permMap, relation)) {
                it.remove();
            }
        }
        return orgs;
    }
}
