/*
 * A mutable tree node for the shareholding chart. It holds identity fields, the direct and
 * indirect scale of the row that placed it, and a child list that OrganizationChartService fills
 * as it walks the structure table.
 */
package kd.fi.bcm.business.invest.orgchart;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** One org on the shareholding chart, with the share its parent holds in it. */
public class NodeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    /**
     * Either scale may be null when the row has no value or a non-numeric one.
     */
    private BigDecimal directScale;
    private BigDecimal indirectScale;
    /**
     * The getter returns this live list, and children are added through it directly.
     */
    private final List<NodeModel> children = new ArrayList<>();

    /**
     * Leaves every field null; used as the empty root.
     */
    public NodeModel() {
    }

    public NodeModel(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getDirectScale() {
        return directScale;
    }

    public void setDirectScale(BigDecimal directScale) {
        this.directScale = directScale;
    }

    public BigDecimal getIndirectScale() {
        return indirectScale;
    }

    public void setIndirectScale(BigDecimal indirectScale) {
        this.indirectScale = indirectScale;
    }

    public List<NodeModel> getChildren() {
        return children;
    }
}
