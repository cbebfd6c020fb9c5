/*
 * Holds the parameters of one check run: model, scene, year, period, entity and currency as (id,
 * number) pairs, flags for adjustments and eliminations, IC numbers, elimination type, check
 * templates and how the run was started. After construction, only the entity, templates,
 * consolidation scheme, merge entity ids and elimination type can be replaced. An option map
 * carries extra caller values by key. Being Serializable, it can be serialized only when every
 * stored value, option values included, is serializable too.
 */
package kd.fi.bcm.business.check;

import java.util.HashSet;
import java.util.List;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;

public class CheckParam implements java.io.Serializable {
    /**
     * Fixed stream version; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Pair<Long,String> model;
    private Pair<Long,String> entity;
    private Pair<Long,String> scene;
    private Pair<Long,String> year;
    private Pair<Long,String> period;
    /**
     * Template ids plus a second value typed Object, so setCheckTmpl can store any kind of second
     * element.
     */
    private Pair<Long[],Object> checkTmpl;
    private String isAutoElim;
    private List<Long> mergeEntityIds;
    private Long cslschemeId;
    /**
     * Set to the String[] passed to the constructor.
     */
    private Object icNumbers;

    // Extra options put by the callers (e.g. "checkRecordIds", "actionDiffFlag").
    private final java.util.Map<String, Object> options = new java.util.HashMap<>();
    private Pair<Long,String> currency;
    private boolean includeAdj;
    private boolean generateElim;
    private CheckCreateTypeEnum createType;

    /** Order as the callers pass it: model, scene, year, period, entity, currency, include adjustments,
     *  generate eliminations, IC numbers, elimination type, check templates, how the check was started. */
    public CheckParam(Pair<Long,String> model, Pair<Long,String> scene, Pair<Long,String> year, Pair<Long,String> period, Pair<Long,String> entity, Pair<Long,String> currency, boolean includeAdj, boolean generateElim, String[] icNumbers, String isAutoElim, Pair<Long[],String> checkTmpl, CheckCreateTypeEnum createType) {
        this.model = model;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.entity = entity;
        this.currency = currency;
        this.includeAdj = includeAdj;
        this.generateElim = generateElim;
        this.icNumbers = icNumbers;
        this.isAutoElim = isAutoElim;
        // Rebuilt because a Pair<Long[],String> cannot be assigned to Pair<Long[],Object>. The id
        // array is shared with the caller's pair, and a null argument stays null.
        this.checkTmpl = checkTmpl == null ? null : Pair.onePair(checkTmpl.p1, (Object) checkTmpl.p2);
        this.createType = createType;
    }

    public Pair<Long,String> getCurrency() {
        return currency;
    }

    public boolean isIncludeAdj() {
        return includeAdj;
    }

    public boolean isGenerateElim() {
        return generateElim;
    }

    public CheckCreateTypeEnum getCreateType() {
        return createType;
    }

    public Pair<Long[],Object> getCheckTmpl() {
        return checkTmpl;
    }

    public Long getCslschemeId() {
        return cslschemeId;
    }

    public Pair<Long,String> getEntity() {
        return entity;
    }

    public Object getIcNumbers() {
        return icNumbers;
    }

    public List<Long> getMergeEntityIds() {
        return mergeEntityIds;
    }

    public Pair<Long,String> getModel() {
        return model;
    }

    public Pair<Long,String> getPeriod() {
        return period;
    }

    public Pair<Long,String> getScene() {
        return scene;
    }

    public Pair<Long,String> getYear() {
        return year;
    }

    /** An option put by the caller; null when none was. */
    public Object get(String key) {
        return options.get(key);
    }

    /**
     * The set is stored by reference, so later changes by the caller show through get.
     */
    public void put(String key, HashSet<Long> ids) {
        options.put(key, ids);
    }

    /**
     * Autoboxed to Boolean, so get returns a Boolean for this key.
     */
    public void put(String key, boolean value) {
        options.put(key, value);
    }

    public void setCheckTmpl(Pair<Long[],Object> checkTmpl) {
        this.checkTmpl = checkTmpl;
    }

    public void setCslschemeId(Long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    public void setEntity(Pair<Long,String> entity) {
        this.entity = entity;
    }

    public void setIsAutoElim(String isAutoElim) {
        this.isAutoElim = isAutoElim;
    }

    public void setMergeEntityIds(List<Long> mergeEntityIds) {
        this.mergeEntityIds = mergeEntityIds;
    }
}
