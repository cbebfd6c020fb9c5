package kd.fi.bcm.business.olap;

/**
 * The current fiscal year, period and scenario of a cube, for resolving period members
 * relative to them. A member number that names no relative member stands for itself.
 */
public class PeriodRelaMembSupplier implements IRelaMembSupplier<String, String>, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String cube;
    private final String currentYear;
    private final String currentPeriod;
    private final String currentScenario;

    public PeriodRelaMembSupplier(String cube, String currentYear, String currentPeriod) {
        this(cube, currentYear, currentPeriod, null);
    }

    public PeriodRelaMembSupplier(String cube, String currentYear, String currentPeriod, String currentScenario) {
        this.cube = cube;
        this.currentYear = currentYear;
        this.currentPeriod = currentPeriod;
        this.currentScenario = currentScenario;
    }

    @Override
    public String access(String number) {
        return number;
    }

    public String getCube() {
        return cube;
    }

    @Override
    public String getCurrentYear() {
        return currentYear;
    }

    @Override
    public String getCurrentPeriod() {
        return currentPeriod;
    }

    @Override
    public String getCurrentScenario() {
        return currentScenario;
    }
}
