package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads formula functions contributed from outside the application (extension configurations).
 * Configurations are added with addConfig; none are read from elsewhere, so without additions
 * the list is empty.
 */
public class ExternalFormulaLoader {

    private static final ExternalFormulaLoader INSTANCE = new ExternalFormulaLoader();

    private final List<ExternalFormulaConfig> configs = new ArrayList<>();

    public static ExternalFormulaLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void addConfig(ExternalFormulaConfig config) {
        configs.add(config);
    }

    /** The contributed configurations. */
    public synchronized List<ExternalFormulaConfig> loadExternalFormulaConfig() {
        return new ArrayList<>(configs);
    }
}
