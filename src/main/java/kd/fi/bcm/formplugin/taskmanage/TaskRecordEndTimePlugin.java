/*
 * A dialog that edits the planned close time of an exception plan. It is prefilled from the
 * "endtime" form parameter when that is non-empty. On confirm, the value is validated and then
 * returned to the parent as a single "endtime" entry before the dialog closes. If validation
 * fails, the dialog stays open with a tip.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

//例外计划关闭时间
public class TaskRecordEndTimePlugin extends AbstractBaseFormPlugin {

    private static final String CONFIRM = "confirm";
    private static final String ENDTIME = "endtime";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CONFIRM);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String endTime = (String) getFormCustomParam(ENDTIME);
        if (StringUtils.isNotEmpty(endTime)) {
            this.setValue(ENDTIME, endTime);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eKey = ((Control) evt.getSource()).getKey();
        switch (eKey) {
            case CONFIRM://确定
                if (this.valicate()) {
                    Map<String, Object> result = new HashMap<>(1);
                    result.put(ENDTIME, this.getValue(ENDTIME));
                    this.getView().returnDataToParent(result);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * An empty time passes. Otherwise the time must be later than now and, when "maxBeginTime" is
     * given, strictly later than that start time.
     */
    private boolean valicate() {
    	Date plantime = (Date) this.getValue(ENDTIME);
        if(null == plantime) {
        	return true;
        }
        if(plantime.getTime() <= System.currentTimeMillis()) {
			this.getView().showTipNotification(ResManager.loadKDString("“计划关闭时间”不得早于当前系统时间。", "TaskRecordCreatePlugin_6", "fi-bcm-formplugin", new Object[0]));
			return false;
        }        
        String maxBeginTimeStr = (String)this.getFormCustomParam("maxBeginTime");
        String taskRecordName = (String)this.getFormCustomParam("taskRecordName");
        if(StringUtils.isNotEmpty(maxBeginTimeStr)) {
        	// The start time is expected in "yyyy-MM-dd HH:mm:ss". Example: a start of "2000-01-01
        	// 08:00:00" rejects a close time equal to it and accepts one second later.
        	SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	try {
        		Date  maxBeginTime=format.parse(maxBeginTimeStr);
        		if(plantime.getTime() > maxBeginTime.getTime()) {
        			return true;
        		}else {
        			this.getView().showTipNotification(String.format(ResManager.loadKDString("“计划关闭时间”不得早于“计划启动时间”（%1$s：%2$s）。", "TaskRecordEndTimePlugin_1", "fi-bcm-formplugin", new Object[0]),taskRecordName,maxBeginTimeStr));
        			return false;
        		}
        	}catch(ParseException e) {
        		// An unparseable start time stops the confirm with a business exception instead of
        		// a tip.
        		throw new KDBizException(e,new ErrorCode("",e.getMessage()),new Object[0]);
        	}
        }
        return true;
    }
}
