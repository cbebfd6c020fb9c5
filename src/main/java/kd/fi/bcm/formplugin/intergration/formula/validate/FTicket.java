/*
 * Holds the settings for one formula input: a key, a tips label, a validator and flags for
 * enabled, visible, required and whether tips are shown, plus an optional filter string. The
 * constructors chain, and each one sets one more flag on top of the shorter one, so any flag left
 * out keeps its default: enabled, visible, not required, tips shown. FormulaTicketer stores these
 * tickets by key and passes the ticket itself to its validator, which lets the validator read
 * fields such as the tips.
 */
package kd.fi.bcm.formplugin.intergration.formula.validate;

import java.io.Serializable;

public class FTicket<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tips;
    /**
     * Run by FormulaTicketer.validate. When this is null, that method returns null for the
     * ticket's key and does not report a pass or a failure.
     */
    private IValidate<T> v;
    private boolean enable = true;
    private boolean visable = true;
    private boolean mustInput = false;
    private String key;
    private String filterString;
    private boolean isShowTips=true;

    public FTicket(String key, String tips, IValidate<T> v) {
        this.key = key;
        this.tips = tips;
        this.v = v;
    }

    public FTicket(String key, String tips,IValidate<T> v,boolean isEnable){
       this(key,tips,v);
       this.enable =  isEnable;
    }

    public FTicket(String key, String tips,IValidate<T> v,boolean isEnable,boolean isVisable){
        this(key,tips,v,isEnable);
        this.visable = isVisable;
    }

    public FTicket(String key, String tips,IValidate<T> v,boolean isEnable,boolean isVisable,boolean mustInput){
        this(key,tips,v,isEnable,isVisable);
        this.mustInput =mustInput;
    }


    /**
     * Every shorter overload reaches this chain, so for example FTicket(k, t, v, false) gives
     * enable=false, visable=true, mustInput=false and isShowTips=true.
     */
    public FTicket(String key, String tips,IValidate<T> v,boolean isEnable,boolean isVisable,boolean mustInput,boolean isShowTips){
        this(key,tips,v,isEnable,isVisable,mustInput);
        this.isShowTips =isShowTips;
    }

    public String getKey() {
        return key;
    }

    /**
     * NotNullValidate puts this text into its error message as the dimension name.
     */
    public String getTips() {
        return tips;
    }

    public IValidate<T> getValidate() {
        return v;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isVisable() {
        return visable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    public boolean isShowTips() {
        return isShowTips;
    }

    public void setShowTips(boolean showTips) {
        isShowTips = showTips;
    }
}
