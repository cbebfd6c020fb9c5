package kd.fi.bcm.business.convert.ctx;

public interface ICvtContext {

    Object getScenarioInputChangType();
}
