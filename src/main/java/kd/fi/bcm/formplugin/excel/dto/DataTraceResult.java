/*
 * Pairs a trace number and trace text with a list of DataTraceFromItem entries.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;

public class DataTraceResult {

    private String traceNum;

    private String tractInfo;


    /**
     * The list starts as an empty ArrayList, so callers can add to getDataTraceFromList() straight
     * away; the setter swaps in the caller's list, which may be null.
     */
    private List<DataTraceFromItem> dataTraceFromList= new ArrayList<>();

    public String getTraceNum() { return traceNum; }

    public void setTraceNum(String traceNum) { this.traceNum = traceNum; }

    public String getTractInfo() { return tractInfo; }

    public void setTractInfo(String tractInfo) { this.tractInfo = tractInfo; }

    public List<DataTraceFromItem> getDataTraceFromList() {
        return dataTraceFromList;
    }

    public void setDataTraceFromList(List<DataTraceFromItem> dataTraceFromList) {
        this.dataTraceFromList = dataTraceFromList;
    }
}
