/*
 * Holds the dimension-to-member maps for moving dimensions into rows and columns, along with a
 * flag for placing period there. Each put method merges into its map, so a repeated key takes the
 * later member. The getters return the live maps, so changes made by callers go straight into the
 * model.
 */
package kd.fi.bcm.formplugin.report.style;

import java.util.HashMap;
import java.util.Map;

public class DimMoveRCModel {
    /**
     * False until setNeedPutPeriodInRC is called.
     */
    private boolean isNeedPutPeriodInRC;
    private Map<String,String> dim2Membs;
    /**
     * 三类维度:固定列,固定行,分布在行列
     */
    private Map<String, String> fixDim2RCMembs;
    private Map<String, String> allDim2Membs;
    
    
    /**
     * All three maps start empty rather than null, so the put methods and getters work straight
     * after construction.
     */
    public DimMoveRCModel() {
        isNeedPutPeriodInRC = false;
        dim2Membs = new HashMap<>(16);
        fixDim2RCMembs = new HashMap<>(16);
        allDim2Membs = new HashMap<>(16);
    }

    public boolean isNeedPutPeriodInRC() {
        return isNeedPutPeriodInRC;
    }

    public void setNeedPutPeriodInRC(boolean isNeedPutPeriodInRC) {
        this.isNeedPutPeriodInRC = isNeedPutPeriodInRC;
    }

    public void putDim2Membs(Map<String,String> dim2Membs) {
        this.dim2Membs.putAll(dim2Membs);
    }

    public void putFixDim2RCMembs(Map<String,String> fixDim2RCMembs) {
        this.fixDim2RCMembs.putAll(fixDim2RCMembs);
    }

    public Map<String,String> getDim2Membs() {
        return dim2Membs;
    }

    public Map<String,String> getFixDim2RCMembs() {
        return fixDim2RCMembs;
    }
    
    public Map<String,String> getAllDim2Membs(){
        return allDim2Membs;
    }
    
    public void putAllDim2Membs(Map<String,String> allDim2Membs){
        this.allDim2Membs.putAll(allDim2Membs);
    }
}
