package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.List;

/** An organisation of a merge run: its member id and number and, once extended, its direct children. */
public class OrgNode {
    private Long id;
    private String number;
    private final List<OrgNode> children = new ArrayList<>();

    public OrgNode() {
    }

    public OrgNode(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public List<OrgNode> getChildren() {
        return children;
    }
}
