/*
 * Holder for merging IniFiles. The getters return the live list and maps, so callers fill them in
 * place rather than through setters.
 */
package kd.fi.bcm.formplugin.intergration.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于IniFile合并
 */
public class MergeIniFileModel {
    /**
     * Each collection starts empty with an initial capacity of 8, and is never replaced because
     * there are no setters.
     */
    List<String> fileList = new ArrayList<>(8);
    Map<String, String> sheetMap = new HashMap<>(8);
    Map<String, String> nexusMap = new HashMap<>(8);

    public List<String> getFileList() {
        return fileList;
    }

    public Map<String, String> getSheetMap() {
        return sheetMap;
    }

    public Map<String, String> getNexusMap() {
        return nexusMap;
    }
}
