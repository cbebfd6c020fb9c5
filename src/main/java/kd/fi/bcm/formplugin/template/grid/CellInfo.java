/*
 * Holds one grid cell's value with its lock flag, span array, F7 flag, column key and member
 * entity number. Equality and hashing both come from toString. So two cells that render the same
 * value count as equal, whatever their other fields hold.
 */
package kd.fi.bcm.formplugin.template.grid;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class CellInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object value;
    /**
     * Cells start locked until setLocked(false) is called.
     */
    private boolean isLocked = true;
    private int[] spanInfo;
    private boolean isF7 = false;
    private String colKey;
    private String entityNumber;//Current Cell F7 mappings entityNumber

    public String getMemberEntityNumber() {
        return entityNumber;
    }

    public void setMemberEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getColKey() {
        return colKey;
    }

    public void setColKey(String colKey) {
        this.colKey = colKey;
    }

    public boolean isF7() {
        return isF7;
    }

    public void setF7(boolean f7) {
        isF7 = f7;
    }

    public int[] getSpanInfo() {
        return this.spanInfo;
    }


    public void setSpanInfo(int[] spanInfo) {
        this.spanInfo = spanInfo;
    }


    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }


    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        // Built from the same string that equals compares, so equal cells get equal hash codes.
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Compares rendered text only, so a cell equals any object with a matching toString;
        // locking, span, F7 and column key play no part.
        return this == obj ? true : this.toString().equals(obj.toString());
    }

    @Override
    public String toString() {
        String result = "";
        // Example: a DynamicObject with name "Cash" and number "1001" renders "Cash 1001". A
        // collection joins such pairs with no separator, e.g. "Cash 1001Bank 1002", and an empty
        // one gives "". A null value renders "null".
        if (this.value instanceof DynamicObject) {
            result = this.dynamicObjectToString((DynamicObject) this.value);
        } else if (this.value instanceof DynamicObjectCollection) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject o : (DynamicObjectCollection) this.value) {
                sb.append(dynamicObjectToString(o));
            }
            result = sb.toString();
        } else {
            result = this.value == null ? "null" : this.value.toString();
        }

        return result;
    }


    private String dynamicObjectToString(DynamicObject o) {
        return o.getString("name") + " " + o.getString("number");
    }
}
