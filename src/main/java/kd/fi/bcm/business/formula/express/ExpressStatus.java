package kd.fi.bcm.business.formula.express;

import java.io.Serializable;

/** An expression registered for a batch calculation, with its result once the batch has run. */
public class ExpressStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String express;

    private Object result;

    private boolean calculated;

    public ExpressStatus(String express) {
        this.express = express;
    }

    public String getExpress() {
        return express;
    }

    public Object getResult() {
        return result;
    }

    public boolean isCalculated() {
        return calculated;
    }

    public void setResult(Object result) {
        this.result = result;
        this.calculated = true;
    }
}
