/*
 * Holds a member as its public number and primitive id, built directly or from an IDNumberTreeNode
 * through the newOne factories; toString returns the number alone, so a printed value shows no id.
 */
package kd.fi.bcm.business.convert.ctx;

import java.io.Serializable;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/** A member reduced to its number and id. */
public class SimpleVo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String number;
    public long id;

    public SimpleVo(String number, Long id) {
        this.number = number;
        // A null id is stored as 0, since the field is a primitive long and unboxing null would
        // throw.
        this.id = id == null ? 0L : id;
    }

    public static SimpleVo newOne(String number, Long id) {
        return new SimpleVo(number, id);
    }

    public static SimpleVo newOne(IDNumberTreeNode node) {
        return new SimpleVo(node.getNumber(), node.getId());
    }

    public String getNumber() {
        return number;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return number;
    }
}
