// Stand-in for the host platform: the plug-in of the newer operation log list; the list shows the log entity as any list does.
package kd.bos.log.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class LogOperactionListPluginV2 extends AbstractListPlugin {
}
