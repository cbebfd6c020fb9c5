// Stand-in for the host platform: a wizard showing its steps and the step reached.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.StepsOption;

public class Wizard extends Container {
    private List<StepsOption> stepsOptions = new ArrayList<>();
    private Map<String, Object> currentStep = new HashMap<>();

    public List<StepsOption> getStepsOptions() {
        return stepsOptions;
    }

    public void setStepsOptions(List<StepsOption> stepsOptions) {
        this.stepsOptions = stepsOptions;
    }

    /** Sends the steps to the page; the stand-in shows the ones it holds. */
    public void setWizardStepsOptions(List<StepsOption> stepsOptions) {
        this.stepsOptions = stepsOptions;
    }

    /** Sets the step reached, as "currentStep" and "currentStatus". */
    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        this.currentStep = new HashMap<>(currentStep);
    }

    @Override
    protected String state() {
        return "steps=" + stepsOptions + ", current=" + currentStep;
    }
}
