package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

/** Runs the export strategy it is given. */
public class ExportExecuteStrategyContext {

    private AbstractExportStrategy export;

    public ExportExecuteStrategyContext() {
    }

    public ExportExecuteStrategyContext(AbstractExportStrategy export) {
        this.export = export;
    }

    public void setExport(AbstractExportStrategy export) {
        this.export = export;
    }

    /** Exports with the strategy; returns the URL of the file. */
    public String export(String appId, Object template, String importEntity, String dataEntity,
            Map<String, Object> params) throws IOException {
        if (export == null) {
            throw new IllegalStateException("no export strategy set");
        }
        return export.export(appId, template, importEntity, dataEntity, params);
    }
}
