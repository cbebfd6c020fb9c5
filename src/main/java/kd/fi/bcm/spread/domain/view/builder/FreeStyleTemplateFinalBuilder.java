// Whole engine (the builder that turns a template into a report sheet): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.spread.domain.view.builder;

// AUTO-SKELETON
import java.io.Serializable;

public class FreeStyleTemplateFinalBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    public FreeStyleTemplateFinalBuilder(kd.fi.bcm.spread.domain.view.SpreadManager p0, Object p1) {
    }

    public FreeStyleTemplateFinalBuilder(kd.fi.bcm.spread.domain.view.SpreadManager p0, kd.fi.bcm.business.template.model.TemplateModel p1) {
    }

    public FreeStyleTemplateFinalBuilder() {
    }

    public void doBuildReport(boolean p0, boolean p1) {
        
    }
}
