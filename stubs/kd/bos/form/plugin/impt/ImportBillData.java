// Stand-in for the host platform: one bill read from an import file (its values as JSON and the rows it came from).
package kd.bos.form.plugin.impt;

import java.io.Serializable;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData implements Serializable {
    private static final long serialVersionUID = 1L;
    private final JSONObject data;
    private int startIndex;
    private int endIndex;
    private ImportEntityMapping entityMapping;
    private int dataIndex;
    private int startRowIndex;
    private boolean sucess = true;
    private String message;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data == null ? new JSONObject() : data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public ImportBillData(JSONObject data, int startIndex, int endIndex, ImportEntityMapping entityMapping) {
        this(data, startIndex, endIndex);
        this.entityMapping = entityMapping;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> toMap() {
        return data;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }
}
