/*
 * Keeps a group of rows together with a modal key and its dimension-to-member map. After
 * buildDim2Group runs, the rows are also indexed by a key built by joining each row's values for
 * the fixed dimensions.
 */
package kd.fi.bcm.formplugin.report.style.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;

public class SortMedal {
    protected Map<String, String> modalDim2Mem;
    protected String modalKey;
    protected List<Row> group;
    /**
     * Stays null until buildDim2Group runs with a non-empty fixed position map.
     */
    protected Map<String, Row> dim2Row;

    public SortMedal(Map<String, String> modalDim2Mem, String modalKey, List<Row> group) {
        this.modalDim2Mem = modalDim2Mem;
        this.modalKey = modalKey;
        this.group = group;
    }

    /**
     * Dimension numbers are taken from the first non-empty member list. For example, with dims
     * Entity and Account and row values "E1" and "A1", the key is "E1A1". If every list is empty,
     * dims stays empty and all rows share the key "".
     */
    public void buildDim2Group(BasePointInfo baseInfo) {
        if (baseInfo.getFixMemberPosition().isEmpty())
            return;

        dim2Row = new HashMap<>(baseInfo.getFixMemberPosition().size());
        List<String> dims = new ArrayList<>(16);
        List<IDimMember> list = new ArrayList<>(1);
        // 固定维度数应该是一样的，不需要考虑取到哪个
        Collection<List<IDimMember>> values = baseInfo.getFixMemberPosition().values();
        for (List<IDimMember> dimMemberList : values) {
            if (!dimMemberList.isEmpty()) {
                list = dimMemberList;
                break;
            }
        }
        for (IDimMember dimMember : list) {
            dims.add(dimMember.getDimension().getNumber());
        }
        for (Row row : group) {
            StringBuilder fixKey = new StringBuilder();
            for (String dim : dims) {
                fixKey.append(row.getString(dim));
            }
            // Rows with the same key overwrite one another, so the last row in the group is kept.
            dim2Row.put(fixKey.toString(), row);
        }
    }

    public Map<String, String> getModalDim2Mem() {
        return modalDim2Mem;
    }

    public String getModalKey() {
        return modalKey;
    }

    public List<Row> getGroup() {
        return group;
    }

    public Map<String, Row> getDim2Row() {
        return dim2Row;
    }
}
