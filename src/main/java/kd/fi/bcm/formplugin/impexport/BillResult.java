package kd.fi.bcm.formplugin.impexport;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of importing one bill row: its row index, whether it was saved, the id and number
 * of the saved bill, the row data and a message.
 */
public class BillResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer index;
    private boolean sucess;
    private long id;
    private String number;
    private Map<String, Object> data;
    private String message;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The id as it comes in row data (a number or its text); none (null or empty) gives 0. */
    public void setId(Object id) {
        if (id == null || id.toString().trim().isEmpty()) {
            this.id = 0L;
        } else {
            this.id = id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString().trim());
        }
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The result as a map for the import API's answer: index (as "dindex" too, the bill's place in its batch), success, id, number, message. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put("index", index);
        map.put("dindex", index);
        map.put("success", sucess);
        map.put("id", id);
        map.put("number", number);
        map.put("message", message);
        return map;
    }
}
