package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The sheets of a spread.
 */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Sheet> sheets = new ArrayList<>();

    public Book() {
    }

    public Book(String firstSheetName) {
        sheets.add(new Sheet(firstSheetName));
    }

    /** The sheet at the index; sheets up to it are made when missing. */
    public Sheet getSheet(int index) {
        while (sheets.size() <= index) {
            sheets.add(new Sheet("sheet" + (sheets.size() + 1)));
        }
        return sheets.get(index);
    }

    public int getSheetCount() {
        return sheets.size();
    }

    public java.util.Iterator<Sheet> iterator() {
        return sheets.iterator();
    }

    public void addSheet(Sheet sheet) {
        sheets.add(sheet);
    }

    /** The cell values of all sheets as JSON: [{"name": sheet, "data": [{"r","c","v"}, ...]}, ...]. */
    public String toJSon() {
        com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
        for (Sheet s : sheets) {
            com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject();
            o.put("name", s.getSheetName());
            o.put("data", s.createClientValuesConfig());
            array.add(o);
        }
        return array.toJSONString();
    }

    public List<Sheet> getSheets() {
        return sheets;
    }
}
