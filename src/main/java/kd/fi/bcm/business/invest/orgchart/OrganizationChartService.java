/*
 * Walks the holder map depth first from the control org. Each row under a parent's number becomes
 * a child node, and that child's own rows are followed next. A visited set shared by the whole
 * walk places each org once and stops cycles.
 */
package kd.fi.bcm.business.invest.orgchart;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builds the shareholding org chart from the structure-table rows (bcm_invstructuretable: entity.id,
 * entity.number, entity.name, pentity.number, directscale, entryentity.indirectscale) grouped by
 * parent entity number.
 */
public class OrganizationChartService {

    private final Map<String, List<DynamicObject>> holder;

    public OrganizationChartService(Map<String, List<DynamicObject>> holder) {
        // A null map becomes empty, so lookups return null and the root gets no children.
        this.holder = holder == null ? Collections.emptyMap() : holder;
    }

    /**
     * The chart rooted at the control org (a row with ctrlorg.number and ctrlorg.name); with no
     * control org the root is empty.
     */
    public OrganizationChartData buildData(DynamicObject ctrlOrg) {
        OrganizationChartData data = new OrganizationChartData();
        if (ctrlOrg == null) {
            data.setRootNode(new NodeModel());
            return data;
        }
        String number = ctrlOrg.getString("ctrlorg.number");
        NodeModel root = new NodeModel(number, number, ctrlOrg.getString("ctrlorg.name"));
        Set<String> visited = new HashSet<>(16);
        // The root is marked first, so a row that holds it back is not added under it.
        visited.add(number);
        addChildren(root, visited);
        data.setRootNode(root);
        return data;
    }

    private void addChildren(NodeModel parent, Set<String> visited) {
        List<DynamicObject> rows = holder.get(parent.getNumber());
        if (rows == null) {
            return;
        }
        for (DynamicObject row : rows) {
            String number = row.getString("entity.number");
            // Rows with no number, or for an org already placed, are skipped. With A holding B and
            // B holding A, the chart is A over B only, and an org under two parents stays under
            // the first one reached.
            if (number == null || !visited.add(number)) {
                continue;
            }
            NodeModel child = new NodeModel(String.valueOf(row.get("entity.id")), number, row.getString("entity.name"));
            child.setDirectScale(decimal(row.get("directscale")));
            child.setIndirectScale(decimal(row.get("entryentity.indirectscale")));
            parent.getChildren().add(child);
            addChildren(child, visited);
        }
    }

    private static BigDecimal decimal(Object v) {
        // null passes through; other values are parsed from their text, e.g. "12.5" to 12.5, and
        // unparseable text gives null instead of an exception.
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
