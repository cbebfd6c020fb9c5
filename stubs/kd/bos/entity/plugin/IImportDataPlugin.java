// Stand-in for the host platform: a plug-in that imports data rows.
package kd.bos.entity.plugin;

public interface IImportDataPlugin {
}
