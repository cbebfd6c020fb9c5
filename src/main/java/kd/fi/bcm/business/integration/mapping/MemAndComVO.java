package kd.fi.bcm.business.integration.mapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dimension mapping as the member-mapping sheets show it: the source dimensions and the target
 * dimensions it maps (each a Node: id, number, name and the entity key its members come from), the
 * kind of mapping, and the id of the stored dimension mapping.
 */
public class MemAndComVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Kind of mapping: M member to member; C1, C2, C3 the combination kinds (many source dimensions, many target dimensions, both). */
    public enum VOEnum {
        M, C1, C2, C3
    }

    /** One dimension of a mapping side. */
    public static class Node implements Serializable {

        private static final long serialVersionUID = 1L;

        private final long id;
        private final String number;
        private final String name;
        private final String entityName;

        public Node(String number, String name, String entityName, long id) {
            this.number = number;
            this.name = name;
            this.entityName = entityName;
            this.id = id;
        }

        public long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        /** Key of the entity the dimension's members come from (e.g. "memberentity!number!id"). */
        public String getEntityName() {
            return entityName;
        }
    }

    private final List<Node> sourcePro;

    private final List<Node> targetPro;

    private VOEnum type;

    private Long dimMapId;

    public MemAndComVO(int sourceSize, int targetSize, VOEnum type) {
        this.sourcePro = new ArrayList<>(sourceSize);
        this.targetPro = new ArrayList<>(targetSize);
        this.type = type;
    }

    public void addSource(String number, String name, String entityName, long id) {
        sourcePro.add(new Node(number, name, entityName, id));
    }

    public void addTarget(String number, String name, String entityName, long id) {
        targetPro.add(new Node(number, name, entityName, id));
    }

    public List<Node> getSourcePro() {
        return sourcePro;
    }

    public List<Node> getTargetPro() {
        return targetPro;
    }

    public VOEnum getType() {
        return type;
    }

    public void setType(VOEnum type) {
        this.type = type;
    }

    public Long getDimMapId() {
        return dimMapId;
    }

    public void setDimMapId(Long dimMapId) {
        this.dimMapId = dimMapId;
    }
}
