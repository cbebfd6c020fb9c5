// Stand-in for the host platform: the user's list of background tasks, each a job dispatched from a page with a click class.
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * The tasks of the pages still open in the session, in the order they were dispatched. A click on one hands it to a
 * new instance of its click class (AbstractTaskClick) with the main view, as the platform's task list does, and drops
 * the task when the class asks to clear it.
 */
public final class BackgroundTaskList {
    private static final List<Object[]> TASKS = new CopyOnWriteArrayList<>();

    private BackgroundTaskList() {
    }

    static void add(JobFormInfo info, TaskInfo taskInfo, IFormView view) {
        TASKS.add(new Object[] {info, taskInfo, view.getMainView()});
    }

    /** The tasks whose main view is open: "caption (ended|running)". */
    public static List<String> list() {
        List<String> shown = new ArrayList<>();
        for (Object[] task : open()) {
            shown.add(((JobFormInfo) task[0]).getCaption() + (((TaskInfo) task[1]).isTaskEnd() ? " (ended)" : " (running)"));
        }
        return shown;
    }

    /** Clicks the task at the index of the list. */
    public static void click(int index) throws ReflectiveOperationException {
        Object[] task = open().get(index);
        JobFormInfo info = (JobFormInfo) task[0];
        AbstractTaskClick plugin = (AbstractTaskClick) Class.forName(info.getClickClassName()).getDeclaredConstructor().newInstance();
        plugin.initialize(info, (TaskInfo) task[1], (IFormView) task[2]);
        ClickEventArgs args = new ClickEventArgs(plugin);
        plugin.click(args);
        if (args.isClearTask()) {
            TASKS.remove(task);
        }
    }

    private static List<Object[]> open() {
        List<Object[]> open = new ArrayList<>();
        for (Object[] task : TASKS) {
            if (SessionManager.getCurrent().getView(((IFormView) task[2]).getPageId()) != null) {
                open.add(task);
            }
        }
        return open;
    }
}
