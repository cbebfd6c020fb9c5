// Stand-in for the host platform: the plug-in of the operation log list; the list itself shows the log entity as any list does.
package kd.bos.log.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class LogOperactionListPlugin extends AbstractListPlugin {
}
