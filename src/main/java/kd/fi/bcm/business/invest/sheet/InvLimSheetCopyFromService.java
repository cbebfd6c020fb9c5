/*
 * Validates and runs the copy of elimination sheets, chosen by id, from one scenario, year and
 * period to another. copyValidate must run before getSrcAndTargetTipNumber, whose pair is null
 * until then. It stops at the first failed check; otherwise it collects the source numbers and the
 * numbers of target sheets that share a source's template and org. doCopyAndReturn reloads the
 * same sources, deletes each one's target sheets at once, copies its stored values, and saves all
 * cloned sheets in one batch at the end.
 */
package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

import java.util.List;
import java.util.StringJoiner;
import kd.fi.bcm.common.Pair;
import java.util.ArrayList;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Copies elimination sheets (bcm_invlimsheetentity) of a source scenario, year and period, with the values they keep,
 * to the target ones: a target sheet of the same template and org is replaced, its elimination entries deleted.
 */
public class InvLimSheetCopyFromService {
    private static final String SHEET = "bcm_invlimsheetentity";

    /**
     * Rebuilt on every copyValidate call: p1 joins the source sheet numbers and p2 the numbers of
     * the target sheets they would replace, each with commas.
     */
    private Pair<StringJoiner, StringJoiner> srcAndTargetTipNumber;
    private final Object[] selectIds;
    private final IDNumberTreeNode selectNode;
    private final FixedItem tarF7;
    private final FixedItem srcF7;

    /**
     * The reasons the copy may not run (nothing selected, source and target the same); empty when it
     * may. Also collects the numbers of the source sheets and of the target sheets they will replace.
     */
    public List<String> copyValidate() {
        List<String> msg = new ArrayList<>(2);
        srcAndTargetTipNumber = Pair.onePair(new StringJoiner(","), new StringJoiner(","));
        // A null and an empty selection are treated alike; this check returns before the period
        // check, so at most one reason is given.
        if (selectIds == null || selectIds.length == 0) {
            msg.add(ResManager.loadKDString("请至少选择一条底稿。", "InvLimSheetCopyFromService_0", "fi-bcm-business", new Object[0]));
            return msg;
        }
        // same is false when either side or its id is null, so the copy is refused only when all
        // three ids are present and equal on both sides.
        if (same(tarF7.getScenario(), srcF7.getScenario()) && same(tarF7.getFy(), srcF7.getFy()) && same(tarF7.getPeriod(), srcF7.getPeriod())) {
            msg.add(ResManager.loadKDString("源期间与目标期间相同，无需复制。", "InvLimSheetCopyFromService_1", "fi-bcm-business", new Object[0]));
            return msg;
        }
        for (DynamicObject src : sourceSheets()) {
            srcAndTargetTipNumber.p1.add(src.getString("number"));
            // One query per source sheet; a source with no target match adds nothing to p2.
            for (DynamicObject tar : targetSheets(src)) {
                srcAndTargetTipNumber.p2.add(tar.getString("number"));
            }
        }
        return msg;
    }

    /**
     * Null until copyValidate has run.
     */
    public Pair<StringJoiner, StringJoiner> getSrcAndTargetTipNumber() {
        return srcAndTargetTipNumber;
    }

    /**
     * Copies each selected source sheet to the target scenario, year and period, deleting the target's
     * sheet of the same template and org first; returns (success message, failure message).
     */
    public Pair<String, String> doCopyAndReturn() {
        int copied = 0;
        StringJoiner failed = new StringJoiner(",");
        List<DynamicObject> toSave = new ArrayList<>(16);
        for (DynamicObject src : sourceSheets()) {
            List<DynamicObject> targets = targetSheets(src);
            Long orgId = LongUtil.toLong(refId(src.get("entity")));
            // The deletion happens here, per source, while the new sheets are saved only after the
            // loop.
            if (!targets.isEmpty()) {
                List<Long> ids = new ArrayList<>(targets.size());
                for (DynamicObject tar : targets) {
                    ids.add(tar.getLong("id"));
                }
                // the target's sheets go with the elimination entries generated from them
                new InvElimPaperGenerateService(tarF7.getModelId(), tarF7.getScenarioId(), tarF7.getFyId(), tarF7.getPeriodId(), orgId)
                        .deletePaperNormal(ids);
            }
            DynamicObject copy = (DynamicObject) OrmUtils.clone(src, false, true);
            // A null clone is counted as failed; by this point the target's sheets of this
            // template and org are already deleted.
            if (copy == null) {
                failed.add(src.getString("number"));
                continue;
            }
            // Values are written now, before the cloned sheet is saved.
            copyValues(refId(src.get("template")), orgId);
            // A new id keeps the clone from overwriting the source row; template and entity stay,
            // so the clone matches what targetSheets looks up on a later copy.
            copy.set("id", GlobalIdUtil.genGlobalLongId());
            copy.set("scenario", tarF7.getScenario().getId());
            copy.set("year", tarF7.getFy().getId());
            copy.set("period", tarF7.getPeriod().getId());
            toSave.add(copy);
            copied++;
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        // With 3 sheets copied and two failing, A01 and B02, this gives 成功复制3个底稿。 and
        // 底稿【A01,B02】复制失败。; either part is empty when its count is zero.
        String success = copied == 0 ? "" : String.format(ResManager.loadKDString("成功复制%s个底稿。", "InvLimSheetCopyFromService_2",
                "fi-bcm-business", new Object[0]), copied);
        String fail = failed.length() == 0 ? "" : String.format(ResManager.loadKDString("底稿【%s】复制失败。", "InvLimSheetCopyFromService_3",
                "fi-bcm-business", new Object[0]), failed);
        return Pair.onePair(success, fail);
    }

    public InvLimSheetCopyFromService(Object[] selectIds, IDNumberTreeNode selectNode, FixedItem tarF7, FixedItem srcF7) {
        this.selectIds = selectIds;
        this.selectNode = selectNode;
        this.tarF7 = tarF7;
        this.srcF7 = srcF7;
    }

    private static boolean same(SimpleItem a, SimpleItem b) {
        return a != null && b != null && a.getId() != null && a.getId().equals(b.getId());
    }

    /** The selected sheets of the source scenario, year and period (of the selected org, when one is). */
    private List<DynamicObject> sourceSheets() {
        List<QFilter> filters = new ArrayList<>(5);
        // Each source dimension that is null is left out of the filter, so only the selection
        // limits that dimension.
        filters.add(new QFilter("id", "in", java.util.Arrays.asList(selectIds)));
        if (srcF7.getScenario() != null) {
            filters.add(new QFilter("scenario", "=", srcF7.getScenario().getId()));
        }
        if (srcF7.getFy() != null) {
            filters.add(new QFilter("year", "=", srcF7.getFy().getId()));
        }
        if (srcF7.getPeriod() != null) {
            filters.add(new QFilter("period", "=", srcF7.getPeriod().getId()));
        }
        return java.util.Arrays.asList(BusinessDataServiceHelper.load(SHEET, "*", filters.toArray(new QFilter[0])));
    }

    /** The target's sheets (id, number) of the source sheet's template and org. */
    private List<DynamicObject> targetSheets(DynamicObject src) {
        return new ArrayList<>(QueryServiceHelper.query(SHEET, "id,number", new QFilter[]{
                new QFilter("template", "=", refId(src.get("template"))),
                new QFilter("entity", "=", refId(src.get("entity"))),
                new QFilter("scenario", "=", tarF7.getScenario().getId()),
                new QFilter("year", "=", tarF7.getFy().getId()),
                new QFilter("period", "=", tarF7.getPeriod().getId())}));
    }

    /** The sheet values the source period keeps for the organisation (InvElimPaperGenerateService.saveExtData) replace the target's. */
    private void copyValues(Object templateId, Long orgId) {
        // A template without an extended data model, or one not found, has no stored values, so
        // nothing is copied or deleted.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "extdimid.number", new QFilter("id", "=", templateId).toArray());
        String dataModel = template == null ? null : template.getString("extdimid.number");
        if (dataModel == null) {
            return;
        }
        long modelId = tarF7.getModelId();
        // Target rows are deleted first, so a source with no rows leaves the target with none.
        DeleteServiceHelper.delete(InvElimPaperGenerateService.SHEET_DATA, InvElimPaperGenerateService.sheetDataFilter(modelId,
                tarF7.getScenarioId(), tarF7.getFyId(), tarF7.getPeriodId(), orgId, dataModel));
        List<DynamicObject> toSave = new ArrayList<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load(InvElimPaperGenerateService.SHEET_DATA, "*", InvElimPaperGenerateService
                .sheetDataFilter(modelId, srcF7.getScenarioId(), srcF7.getFyId(), srcF7.getPeriodId(), orgId, dataModel))) {
            // Org and data model are kept from the source row; only the id and period fields
            // change, as for the sheets.
            DynamicObject copy = (DynamicObject) OrmUtils.clone(row, false, true);
            copy.set("id", GlobalIdUtil.genGlobalLongId());
            copy.set("scenario", tarF7.getScenario().getId());
            copy.set("year", tarF7.getFy().getId());
            copy.set("period", tarF7.getPeriod().getId());
            toSave.add(copy);
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * A reference yields its primary key; any other value, including null, is returned as it is,
     * taken to be an id already.
     */
    private static Object refId(Object ref) {
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }

}
