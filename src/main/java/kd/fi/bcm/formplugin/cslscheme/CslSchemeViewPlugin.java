/*
 * Shows a consolidation scheme's entity member tree as a lazily loaded tree entry grid. When the
 * form opens, it loads the level 2 and 3 members of the scheme whose business change record has no
 * expiry date. Each later node expansion queries that node's direct children and inserts them
 * under the row. The change-type code of each child row is replaced with a display name. The
 * scheme id arrives as the show parameter "cslschemeId" and the model id as "KEY_MODEL_ID"; after
 * the first load the scheme id is also put in the page cache.
 */
package kd.fi.bcm.formplugin.cslscheme;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

public class CslSchemeViewPlugin extends AbstractFormPlugin {


    private static final String treeentryentity = "treeentryentity";
    /**
     * "id as memberid" keeps the member's own id in a separate column, because the tree rows get
     * their own id and pid. Change type and effective date come through the joined bizchangerds
     * records.
     */
    private static final String selector = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier," +
            "modifyTime,isleaf,level,currency.name as currency,ctrlorg.name as ctrlorg," +
            "isinnerorg, bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate";
    /**
     * Lists the query columns copied into each tree row; it includes memberid, which addChildRows
     * later reads as the parent id for child queries.
     */
    private static final List<String> property = Arrays.asList(
            "number",
            "name",
            "aggoprt",
            "storagetype",
            "currency",
            "ctrlorg",
            "isinnerorg",
            "bizchangetype",
            "bizeffdate",
            "memberid"

    );
    private static final String CSLSCHEMEID = "cslschemeId";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        treeEntry.addTreeNodeQueryListener(new TreeNodeQueryListener() {
            @Override
            public void queryTreeNodeChildren(TreeNodeEvent event) {
                addChildRows(event);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTreeByCslschemeId();
        this.getView().setVisible(Boolean.FALSE, "flexpanelap3");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    private void initTreeByCslschemeId() {
        // The cast assumes the caller put a Long under this key; the same holds for KEY_MODEL_ID
        // below.
        Long cslschemeId = (Long) this.getView().getFormShowParameter().getCustomParam(CSLSCHEMEID);
        QFBuilder qf = new QFBuilder("cslscheme", "=", cslschemeId);
        qf.add("level", "in", Arrays.asList(2, 3));
        qf.add(QFilter.isNull("bizchangerds.bizexpdate"));
        // Ordering by level, then dseq, puts level 2 members first, so row 0 is a top visible
        // node.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", selector, qf.toArray(), "level, dseq");
        if (orgs.isEmpty()) {
            return;
        }
        // The parent of the first level 2 row serves as the root id under which the level 2 rows
        // are attached.
        Long parentId = orgs.get(0).getLong("parent");
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(this.getModel(), orgs, property, true, parentId, modelId);
        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        // Everything is collapsed and only the first row is expanded, so at first the user sees
        // the level 2 rows with the first one opened.
        treeEntry.setCollapse(true);
        treeEntry.expandOne(0);
        this.getView().updateView(treeentryentity);
        // This is reached only when members were found; an empty result returns earlier without
        // caching the id.
        this.getPageCache().put(CSLSCHEMEID, cslschemeId.toString());
    }

    private void addChildRows(TreeNodeEvent evt) {
        // memberid, not the row id, is the key of the member in bcm_entitymembertree and is used
        // as the parent filter below.
        DynamicObject obj = this.getModel().getEntryRowEntity(treeentryentity, evt.getRowKey());
        long pid = obj.getLong("memberid");
        // 说明树节点已加载过
        DynamicObject next = this.getModel().getEntryRowEntity(treeentryentity, evt.getRowKey() + 1);
        // The children are taken as already loaded when the row right after this one is a child of
        // it (its pid equals this row's id) and has a non-blank number. A blank-number child is
        // treated as a placeholder, and loading goes ahead.
        if (next != null && next.getLong("pid") == obj.getLong("id") && StringUtils.isNotEmpty(next.getString("number").trim())
        ) {
            return;
        }
        // Only direct children are fetched, ordered by dseq. As at first load, members whose
        // change record has an expiry date are left out.
        QFBuilder qf = new QFBuilder("parent.id", "=", pid);
        qf.add(QFilter.isNull("bizchangerds.bizexpdate"));
        DynamicObjectCollection members = QueryServiceHelper.query("bcm_entitymembertree", selector, qf.toArray(), "dseq");
        // This runs before insertion so the rows already carry the display name rather than the
        // code.
        assignBizChangeTypeValue(members);
        // The new rows are inserted after the expanded row and linked to pid.
        TreeEntryEntityUtil.insertTreeEntryRows(this.getView(), members, property, evt.getRowKey(), pid, false, true);
        this.getView().updateView(treeentryentity);
    }

    private void assignBizChangeTypeValue(DynamicObjectCollection members) {
        Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel((Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        // A change type is kept when its number does not pass isContainsNumber and it is either a
        // default type or its change value is not "0".
        List<ChangeTypeModel> dcs = invChangetypeModel.values().stream().filter(changeType -> {
            if(!TreeEntryEntityUtil.isContainsNumber(changeType.number())) {
                return changeType.GetIsdefault() || !"0".equals(changeType.change());
            }
            return false;
        }).collect(Collectors.toList());
        // toMap throws IllegalStateException if two kept change types share a number.
        Map<String, String> result = dcs.stream().collect(Collectors.toMap(changeType -> changeType.number(),changeType -> changeType.name()));
        // BD000 always maps to a localized disabled label, even when no change type model has that
        // number.
        result.put("BD000", ResManager.loadKDString("禁用","OpItemEnum_26","fi-bcm-formplugin", new Object[0]));
        for(DynamicObject member:members){
            // Codes missing from the map set the column to null.
            member.set("bizchangetype",result.get(member.getString("bizchangetype")));
        }
    }

}
