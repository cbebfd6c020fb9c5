package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;
import java.util.ArrayList;

/** The cube rows of one float area for the Excel add-in: the area position, the row layout and each row as text. */
public class MDResultForExcel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String position;
    private String metaData;
    private ArrayList<String> values = new ArrayList<>(16);

    public MDResultForExcel() {
    }

    public MDResultForExcel(String position, String metaData, ArrayList<String> values) {
        this.position = position;
        this.metaData = metaData;
        this.values = values;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }
}
