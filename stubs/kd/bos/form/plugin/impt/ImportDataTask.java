// Stand-in for the host platform: one step of an import run in a thread ("resolveExcel" or "importData").
package kd.bos.form.plugin.impt;

import java.util.Collections;

import kd.bos.context.RequestContext;

public class ImportDataTask implements Runnable {
    private final RequestContext requestContext;
    private final ImportConfig config;
    private final String step;

    public ImportDataTask(RequestContext requestContext, ImportConfig config, String step) {
        this.requestContext = requestContext;
        this.config = config;
        this.step = step;
    }

    public static String getCacheKey(String billFormId, String pageId) {
        return "import_" + billFormId + "_" + pageId;
    }

    /** Runs the step with the import plug-in the form names in its option "plugin" (BatchImportPlugin by default). */
    @Override
    public void run() {
        Object pluginClass = config.getContext().getOption().get("plugin");
        BatchImportPlugin plugin;
        try {
            plugin = pluginClass == null ? new BatchImportPlugin()
                    : (BatchImportPlugin) Class.forName(pluginClass.toString()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            plugin = new BatchImportPlugin();
        }
        plugin.setContext(requestContext, config.getContext(), Collections.singletonList(step));
        plugin.run();
    }
}
