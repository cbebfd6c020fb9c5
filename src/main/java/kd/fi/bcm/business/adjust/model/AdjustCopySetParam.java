/*
 * Carries the targets of an adjustment copy (period, scenario, year, organisation, calculation
 * log, input currency) together with a value named csl.
 */
package kd.fi.bcm.business.adjust.model;

public class AdjustCopySetParam {
    private Long csl;
    /**
     * The primitive targets default to 0 until set, while the Long fields (csl, newInputCurrency,
     * tarCalLog, tarOrg) stay null until set, so callers must handle a null from their getters.
     */
    private long tarPeriod;
    private long tarScene;
    private long tarYear;
    private Long newInputCurrency;
    private Long tarCalLog;
    private Long tarOrg;

    public AdjustCopySetParam() {
    }

    public void setCsl(Long csl) {
        this.csl = csl;
    }

    public void setNewInputCurrency(Long newInputCurrency) {
        this.newInputCurrency = newInputCurrency;
    }

    public void setTarCalLog(Long tarCalLog) {
        this.tarCalLog = tarCalLog;
    }

    public void setTarOrg(Long tarOrg) {
        this.tarOrg = tarOrg;
    }

    public void setTarPeriod(long tarPeriod) {
        this.tarPeriod = tarPeriod;
    }

    public void setTarScene(long tarScene) {
        this.tarScene = tarScene;
    }

    public void setTarYear(long tarYear) {
        this.tarYear = tarYear;
    }

    public Long getCsl() {
        return csl;
    }

    public Long getNewInputCurrency() {
        return newInputCurrency;
    }

    public Long getTarCalLog() {
        return tarCalLog;
    }

    public Long getTarOrg() {
        return tarOrg;
    }

    public long getTarPeriod() {
        return tarPeriod;
    }

    public long getTarScene() {
        return tarScene;
    }

    public long getTarYear() {
        return tarYear;
    }
}
