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

    /**
     * Runs the step with the import plug-in the form names in its option "plugin" (BatchImportPlugin by default); a
     * row plug-in (IImportPlugin) imports the rows read, one at a time: init, beforeImportData, importData.
     */
    @Override
    public void run() {
        Object pluginClass = config.getContext().getOption().get("plugin");
        Object instance = null;
        try {
            instance = pluginClass == null ? null : Class.forName(pluginClass.toString()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            instance = null;
        }
        if (instance instanceof kd.bos.entity.plugin.IImportPlugin && "importData".equals(step)) {
            importRows((kd.bos.entity.plugin.IImportPlugin) instance);
            return;
        }
        BatchImportPlugin plugin = instance instanceof BatchImportPlugin ? (BatchImportPlugin) instance : new BatchImportPlugin();
        plugin.setContext(requestContext, config.getContext(), Collections.singletonList(step));
        plugin.run();
    }

    private void importRows(kd.bos.entity.plugin.IImportPlugin plugin) {
        ImportContext ctx = config.getContext();
        java.util.Map<String, Object> importParams = new java.util.HashMap<>(ctx.getOption());
        importParams.put("ImportConf", config);
        plugin.init(importParams);
        for (String url : ctx.getAllUrls()) {
            importBills(plugin, ctx, url);
        }
    }

    /**
     * Hands each bill read from the file at url to a row import plug-in (beforeImportData, importData), logging its rows'
     * failures, then afterImportData with the saved ids; the import page and the launcher's import command share it.
     */
    public static void importBills(kd.bos.entity.plugin.IImportPlugin plugin, ImportContext ctx, String url) {
        kd.bos.entity.plugin.ImportLogger logger = ctx.getLogger(url);
        java.util.List<Object> savedIds = new java.util.ArrayList<>();
        for (ImportBillData bill : ctx.getDataQueue(url)) {
            java.util.List<kd.bos.entity.plugin.ImportLogger.ImportLog> logs = new java.util.ArrayList<>();
            logger.tick();
            if (plugin.beforeImportData(bill.getData(), ctx.getOption(), logs)) {
                savedIds.addAll(plugin.importData(bill.getData(), ctx.getOption(), logs));
            }
            if (!logs.isEmpty()) {
                logger.logAll(bill.getStartIndex(), logs).fail();
            }
        }
        ctx.getDataQueue(url).clear();
        java.util.List<kd.bos.entity.plugin.ImportLogger.ImportLog> afterLogs = new java.util.ArrayList<>();
        plugin.afterImportData(savedIds, afterLogs);
        if (!afterLogs.isEmpty()) {
            logger.logAll(0, afterLogs);
        }
    }
}
