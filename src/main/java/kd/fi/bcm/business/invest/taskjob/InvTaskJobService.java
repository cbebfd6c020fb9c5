package kd.fi.bcm.business.invest.taskjob;

import kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin;

import java.util.HashMap;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/** Runs a job handler of the elimination sheet list as a real-time job with a progress form. */
public class InvTaskJobService {

    private final InvelimSheetListPlugin plugin;
    private final Class<?> handler;
    private final String name;

    /**
     * Dispatches the job (handler class, the given parameters, the current user and language) from the
     * list's view; its result comes back to the list's closedCallBack under the action id actionId.
     */
    public void createTask(HashMap<String,Object> params, String actionId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(plugin.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(name);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(handler.getName());
        jobInfo.setParams(new HashMap<>(params));
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCaption(name);
        clientJobInfo.setCloseCallBack(new CloseCallBack(plugin, actionId));
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(plugin.getView().getPageId());
        JobForm.dispatch(clientJobInfo, plugin.getView());
    }

    public InvTaskJobService(InvelimSheetListPlugin invelimSheetListPlugin, Class<?> handler, String name) {
        this.plugin = invelimSheetListPlugin;
        this.handler = handler;
        this.name = name;
    }

}
