/*
 * Holds the outcome of processing one bill: its index, identifiers, a success flag, a message,
 * extra data, and the member and member-tree objects. toMap turns a result into a plain map:
 * dindex and success are always written, while id, number, orgnumber, message and data are written
 * only when non-null. memTree and mem are never included in the map.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SingleBillResult {

    private int dIndex;

    private Object id;

    private String number;

    private String orgNumber;

    private boolean success;

    private String message;

    /**
     * toMap puts this same map object under "data", so later changes to it show through in the
     * returned map.
     */
    private Map<String, Object> data;

    private DynamicObject memTree;

    private DynamicObject mem;

    public int getDIndex() {
        return dIndex;
    }

    public void setDIndex(int dIndex) {
        this.dIndex = dIndex;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public DynamicObject getMemTree() {
        return memTree;
    }

    public void setMemTree(DynamicObject memTree) {
        this.memTree = memTree;
    }

    public DynamicObject getMem() {
        return mem;
    }

    public void setMem(DynamicObject mem) {
        this.mem = mem;
    }

    /**
     * A result with dIndex 3, success false, message "x" and nothing else gives {dindex=3,
     * success=false, message=x}, since the null fields are skipped.
     */
    public static Map<String, Object> toMap(SingleBillResult result) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("dindex", result.getDIndex());
        if (result.getId() != null) {
            ret.put("id", result.getId());
        }
        if (result.getNumber() != null) {
            ret.put("number", result.getNumber());
        }
        if (result.getOrgNumber() != null) {
            ret.put("orgnumber", result.getOrgNumber());
        }
        ret.put("success", result.isSuccess());
        if (result.getMessage() != null) {
            ret.put("message", result.getMessage());
        }
        if (result.getData() != null) {
            ret.put("data", result.getData());
        }
        return ret;
    }
}
