// Stand-in for the host platform: plug-in of the page that shows an import running.
package kd.bos.form.plugin;

public class ImportingPlugin extends AbstractFormPlugin {
    public ImportingPlugin() {
    }
}
