/*
 * Holds the display state of one spreadsheet column: its key, an optional dimension, flags for
 * initial, hidden and locked state, and a default value. It is Serializable because the position
 * manager stores a map of these objects in the page cache as serialized bytes.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.io.Serializable;

import kd.fi.bcm.spread.model.IDimension;

public class Colmun implements Serializable {

    private static final long serialVersionUID = 0L;

    private String colKey=null;

    /**
     * New columns start as initial, visible and unlocked.
     */
    private boolean isInit=true;

    private boolean isHidden=false;

    private boolean isLock=false;

    private IDimension dim;

    private Object defaultValue=null;

    public Colmun(String colKey, IDimension dim) {
        this.colKey = colKey;
        this.dim=dim;
    }

    public Colmun(String colKey) {
        this.colKey = colKey;
    }

    public String getColKey() {
        return colKey;
    }

    public boolean isHidden() {
        return isHidden;
    }

    /**
     * The hidden and default-value setters return this so calls can be chained; the other setters
     * return nothing.
     */
    public Colmun setHidden(boolean hidden) {
        isHidden = hidden;
        return this;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Colmun setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public IDimension getDim() {
        return dim;
    }

    public void setDim(IDimension dim) {
        this.dim = dim;
    }


    public boolean isLock() {
        return isLock;
    }

    public void setLock(boolean lock) {
        isLock = lock;
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean init) {
        isInit = init;
    }
}
