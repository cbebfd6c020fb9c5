/*
 * Carries a user's selections for a form as plain fields: scene, model, year, period, currency,
 * organisation, consolidation scheme, version and similar, plus the application type, a config map
 * and a few flags. Every field starts null or false and changes only through its setter; no getter
 * derives or checks a value, and no field depends on another.
 */
package kd.fi.bcm.business.model;

import java.util.Map;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class UserSelectModel {
    private String scene;
    private String model;
    private String modifier;
    private ApplicationTypeEnum application;
    /**
     * onlyModel, summury and sPConfig stay false until set.
     */
    private boolean onlyModel;
    private String dmmodel;
    /**
     * The map is stored as passed, so later changes the caller makes to it show through getConfig.
     */
    private Map<String,Object> config;
    private String cslScheme;
    /**
     * Period, year, currency, org and the other selections are kept as text, not ids.
     */
    private String period;
    private String currency;
    private String year;
    private boolean summury;
    private String org;
    private String formid;
    private boolean sPConfig;
    private String version;

    /**
     * Leaves every field at its default, so a caller fills in only the selections it needs.
     */
    public UserSelectModel() {
    }

    public String getCslScheme() {
        return cslScheme;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDmmodel() {
        return dmmodel;
    }

    public String getModel() {
        return model;
    }

    public String getOrg() {
        return org;
    }

    public String getPeriod() {
        return period;
    }

    public String getScene() {
        return scene;
    }

    public String getYear() {
        return year;
    }

    public boolean isSummury() {
        return summury;
    }

    public void setApplication(ApplicationTypeEnum application) {
        this.application = application;
    }

    public void setConfig(Map<String,Object> config) {
        this.config = config;
    }

    public void setCslScheme(String cslScheme) {
        this.cslScheme = cslScheme;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDmmodel(String dmmodel) {
        this.dmmodel = dmmodel;
    }

    public void setFormid(String formid) {
        this.formid = formid;
    }

    /**
     * Sets the flag that isSummury returns.
     */
    public void setIsSummury(boolean summury) {
        this.summury = summury;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public void setOnlyModel(boolean onlyModel) {
        this.onlyModel = onlyModel;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setSPConfig(boolean sPConfig) {
        this.sPConfig = sPConfig;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getModifier() {
        return modifier;
    }
    
    public String getFormid() {
        return formid;
    }
    
    /**
     * Gives the enum as set, or null when setApplication was never called.
     */
    public ApplicationTypeEnum getApplication() {
        return application;
    }
    
    public String getVersion() {
        return version;
    }
    
    public boolean isOnlyModel() {
        return onlyModel;
    }
    
    public Map<String, Object> getConfig() {
        return config;
    }
}
