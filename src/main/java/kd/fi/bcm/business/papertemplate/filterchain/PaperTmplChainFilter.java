package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.HashSet;
import java.util.Set;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

public class PaperTmplChainFilter {
    private final long modelId;
    private final PaperTemplateTypeEnum type;
    private final java.util.List<Object> filters = new java.util.ArrayList<>();

    public PaperTmplChainFilter(long modelId, PaperTemplateTypeEnum templateType) {
        this(modelId, templateType, false);
    }

    public PaperTmplChainFilter(long modelId, PaperTemplateTypeEnum templateType, boolean forExport) {
        this.modelId = modelId;
        this.type = templateType;
    }

    public kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter addFilter(Object filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public void clearFilter() {
        filters.clear();
    }

    public Set<Long> doFilter(Set<Long> templateIds) {
        // Starts from the given template ids (all templates of the model and type when null) and
        // narrows them by each filter in the order added.
        Set<Long> ids = new HashSet<>();
        if (templateIds == null) {
            // a template of the type: its stored type or, where its save writes none (the elimination sheet editor), its catalog's kind
            for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate",
                    "id,templatetype,templatecatalog.longnumber", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)})) {
                if (type == null || type.getCode().equals(row.getString("templatetype")) || type.getCode().equals(
                        kd.fi.bcm.business.papertemplate.PaperTemplateService.getTemplateTypeByLongnumber(row.getString("templatecatalog.longnumber")))) {
                    ids.add(row.getLong("id"));
                }
            }
        } else {
            ids.addAll(templateIds);
        }
        for (Object filter : filters) {
            if (ids.isEmpty()) {
                break;
            }
            if (filter instanceof kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter) {
                ids = ((kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter) filter).doFilter(ids);
            } else if (filter instanceof kd.fi.bcm.business.papertemplate.filterchain.filter.OrgAssignFilter) {
                ids = ((kd.fi.bcm.business.papertemplate.filterchain.filter.OrgAssignFilter) filter).doFilter(modelId, ids);
            } else if (filter instanceof kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter) {
                ids = ((kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter) filter).doFilter(modelId, ids);
            } else if (filter instanceof kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter) {
                ids = ((kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter) filter).doFilter(modelId, type, ids);
            }
            // Year/period, read/write permission and record-addition filters have no rule engine here
            // (effective-range rules, permission service, trade records) and leave the ids as they are.
        }
        return ids;
    }

    public Set<Long> doFilter(HashSet<Long> templateIds) {
        return doFilter((Set<Long>) templateIds);
    }
}
