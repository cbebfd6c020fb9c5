/*
 * Detects whether any report template still uses the members being deleted, in its column, row,
 * page, viewpoint or filter member entries. Five separate queries against bcm_templateentity each
 * filter one entry field on the member ids, and their row counts are summed. When any row is
 * found, the page cache is tagged with the referencing entity and the shared SHOW_FORM marker is
 * returned instead of a text message, so the caller can open a form rather than show an error.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;

public class TemplateQuoteValidator extends AbstractDeleteMemberValidator {

    public TemplateQuoteValidator(DelMembContext delMembContext) {
        super(delMembContext);
    }

    /**
     * Returns a fixed weight of 40 in place of the base class value.
     */
    @Override
    public int getWeight() {
        return 40;
    }

    @Override
    Optional<String> validate() {
        // The member ids come from the keys of getIdNameMap rather than from getAllMemberIds; the
        // names in that map are not used here.
        Map<Long, String> idNameMap = getIdNameMap();
        Set<Long> list = idNameMap.keySet();
        String fields = "id,number,name,";
        String colIdStr = "areapositionentry.colmembdetail.colmembid";
        String rowIdStr = "areapositionentry.rowmembdetail.rowmembid";
        String pageIdStr = "pagemembentry.pagemembid,pagemembentry.membbound";
        String pageId = "pagemembentry.pagemembid";
        String viewIdStr = "viewpointmembentry.viewmembid";
        String filterDimIdStr = "filtermembentry.filtermembid,filtermembentry.filtermemproperty";
        DynamicObjectCollection colDyns = QueryServiceHelper.query("bcm_templateentity", fields + colIdStr,
                new QFilter[]{new QFilter(colIdStr, "in", list.toArray())});
        DynamicObjectCollection rowDyns = QueryServiceHelper.query("bcm_templateentity", fields + rowIdStr,
                new QFilter[]{new QFilter(rowIdStr, "in", list.toArray())});
        DynamicObjectCollection pageDyns = QueryServiceHelper.query("bcm_templateentity", fields + pageIdStr,
                new QFilter[]{new QFilter("pagemembentry.pagemembid", "in", list.toArray())});
        DynamicObjectCollection viewDyns = QueryServiceHelper.query("bcm_templateentity", fields + viewIdStr,
                new QFilter[]{new QFilter("viewpointmembentry.viewmembid", "in", list.toArray())});
        DynamicObjectCollection filterDimDyns = QueryServiceHelper.query("bcm_templateentity", fields + filterDimIdStr,
                new QFilter[]{new QFilter("filtermembentry.filtermembid", "in", list.toArray())});
        // Each count falls back to zero for a null collection, so the sum is the number of
        // matching template rows across all five kinds of reference. For example, two column hits
        // and one filter hit give 3.
        int size = (colDyns == null ? 0 : colDyns.size()) + (rowDyns == null ? 0 : rowDyns.size())
                + (pageDyns == null ? 0 : pageDyns.size()) + (viewDyns == null ? 0 : viewDyns.size())
                + (filterDimDyns == null ? 0 : filterDimDyns.size());
        if (size > 0) {
            // The delete_refer key records which entity holds the references before the marker is
            // returned.
            ctx.getPageCache().put("delete_refer", "bcm_templateentity");
            return Optional.of(MemberDelete.SHOW_FORM);
        }
        return Optional.empty();
    }

}
