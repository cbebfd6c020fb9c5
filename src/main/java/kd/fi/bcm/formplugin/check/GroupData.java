/*
 * Holds one group of reconciliation rows together with the data computed for it: the full row
 * list, a list of paired rows, two difference amounts, a flag choosing between the lists, and a
 * nested map keyed by Long and String. The two differences are taken from the two halves of a Pair
 * given to the constructor. getData hands out the paired list when the flag is true and the full
 * list otherwise.
 */
package kd.fi.bcm.formplugin.check;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;

public class GroupData {

    /**
     * Row pairs; getData returns this list only when isAbba is true.
     */
    private List<Pair<DynamicObject, DynamicObject>> abbaData;

    private List<DynamicObject> allData;

    /**
     * Set from p1 of the constructor's pair; ocGroupDiff comes from p2 and has no setter.
     */
    private BigDecimal groupDiff;
    private BigDecimal ocGroupDiff;
    private Boolean isAbba;

    private Map<Long, Map<String, Set<Pair<Long, String>>>> dimCombineMap;

    public GroupData(List<Pair<DynamicObject, DynamicObject>> abbaData, List<DynamicObject> data, Pair<BigDecimal, BigDecimal> groupDiff,
                     Boolean isAbba, Map<Long, Map<String, Set<Pair<Long, String>>>> dimCombineMap)  {
        this.abbaData = abbaData;
        this.allData = data;
        this.groupDiff = groupDiff.p1;
        this.ocGroupDiff = groupDiff.p2;
        this.isAbba = isAbba;
        this.dimCombineMap = dimCombineMap;
    }

    public List<Pair<DynamicObject, DynamicObject>> getAbbaData() {
        return abbaData;
    }

    public void setAbbaData(List<Pair<DynamicObject, DynamicObject>> abbaData) {
        this.abbaData = abbaData;
    }

    public List<DynamicObject> getAllData() {
        return allData;
    }

    public void setAllData(List<DynamicObject> allData) {
        this.allData = allData;
    }

    public BigDecimal getGroupDiff() {
        return groupDiff;
    }

    public void setGroupDiff(BigDecimal groupDiff) {
        this.groupDiff = groupDiff;
    }

    public Boolean getAbba() {
        return isAbba;
    }

    public void setAbba(Boolean abba) {
        isAbba = abba;
    }

    public Map<Long, Map<String, Set<Pair<Long, String>>>> getDimCombineMap() {
        return dimCombineMap;
    }

    public void setDimCombineMap(Map<Long, Map<String, Set<Pair<Long, String>>>> dimCombineMap) {
        this.dimCombineMap = dimCombineMap;
    }

    /**
     * A raw List is returned because the two branches hold different element types: pairs of rows
     * or single rows.
     */
    public List getData() {
        return this.getAbba() ? this.getAbbaData() : this.getAllData();
    }

    public BigDecimal getOcGroupDiff() {
        return ocGroupDiff;
    }
}
