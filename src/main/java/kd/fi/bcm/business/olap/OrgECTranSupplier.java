package kd.fi.bcm.business.olap;

/**
 * Organisations whose data is translated into another currency in a model. No translation
 * relations are kept, so an organisation number stands for itself.
 */
public class OrgECTranSupplier implements IRelaMembSupplier<String, String>, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;

    public OrgECTranSupplier(long modelId) {
        this.modelId = modelId;
    }

    @Override
    public String access(String number) {
        return number;
    }

    public long getModelId() {
        return modelId;
    }
}
