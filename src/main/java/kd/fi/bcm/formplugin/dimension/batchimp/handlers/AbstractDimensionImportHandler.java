/*
 * Base for import handlers that holds the shared DimensionImportContext and reads the model id and
 * dimension id from its import model and import dimension objects.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;

public abstract class AbstractDimensionImportHandler  implements IDimensionImportHandler{

    protected static final Log LOG = LogFactory.getLog(AbstractDimensionImportHandler.class);
    /**
     * Set once by the constructor; subclasses read the model, the dimension and the entity name
     * from it.
     */
    protected DimensionImportContext context;
    
    public AbstractDimensionImportHandler(DimensionImportContext context) {
        super();
        this.context = context;
    }
    
    protected long getModelId() {
    	return context.getImportModel().getLong("id");
    }
    
    protected long getDimensionId() {
    	return context.getImportDimension().getLong("id");
    }
}
