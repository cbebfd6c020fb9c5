package kd.fi.bcm.business.convert.ctx;

import kd.fi.bcm.common.enums.DChangeTypeEnum;

/** What a currency or period conversion works on. */
public interface ICvtContext {

    /** The change type (year-to-date or current period) the scenario takes its input in. */
    DChangeTypeEnum getScenarioInputChangType();
}
