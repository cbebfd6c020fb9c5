/*
 * Shows a stored trace log as readable JSON. initialize registers the form as listener of the
 * progress bar and starts it. Each progress event then fetches the entry named by the "traceid"
 * custom parameter, unzips it, pretty-prints it and writes it to the detail field.
 */
package kd.fi.bcm.formplugin.invest.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.trace.TraceLogUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class InvestTraceMsgPlugin extends AbstractBaseFormPlugin implements ProgresssListener {
    @Override
    public void initialize() {
        super.initialize();
        ((ProgressBar)this.getControl("progressbarap")).addProgressListener(this);
        ((ProgressBar)this.getControl("progressbarap")).start();

    }
    @Override
    public void onProgress(ProgressEvent e) {
        // The lookup reads from the "redis" store, and the result is cast to String on the next
        // line.
        Object traceId =  TraceLogUtil.queryLogDetail("redis",(String)this.getFormCustomParam("traceid"));
        // A missing or empty entry leaves the field as it is, so events do nothing until the log
        // can be read.
        if(StringUtils.isNotEmpty((String) traceId)) {
            String detail =ObjectSerialUtil.uncompress4GZip((String) traceId);
            JSONObject json =JSONObject.parseObject(detail);
            // WriteMapNullValue keeps keys whose value is null, and WriteDateUseDateFormat writes
            // dates as formatted text rather than numbers.
            detail=JSON.toJSONString(json, SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat);
            this.getModel().setValue("detail",detail);
            LargeTextOtherEdit other= this.getControl("detail");
            other.setText(detail);
        }
    }

}
