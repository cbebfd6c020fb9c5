package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.Map;

/**
 * The context a formula is calculated in: the model and the dimension members of the data
 * (organisation, year, period, scenario, currency, process) and further named properties.
 */
public interface ICalContext {

    String getModelNumber();

    /** The organisation number (or, for a context of several organisations, the first). */
    Object getOrg();

    String getYear();

    String getPeriod();

    String getScenario();

    String getCurrency();

    void setProperty(String key, Object value);

    Object getProperty(String key);

    Map<String, Object> getProperties();
}
