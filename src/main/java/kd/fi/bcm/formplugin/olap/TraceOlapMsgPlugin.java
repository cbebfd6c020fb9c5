/*
 * Fills the modal detail form opened from the trace grid. A "transactionid" param shows that
 * transaction's first OLAP command as pretty-printed JSON, and otherwise a "traceid" param shows
 * the matching operation log text. With neither param, the detail field is left unset.
 */
package kd.fi.bcm.formplugin.olap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;

import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class TraceOlapMsgPlugin extends AbstractBaseFormPlugin {



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getPageCache().put("KEY_MODEL_ID", (String) this.getFormCustomParam("modelid"));
        this.getPageCache().put("KEY_MODEL_NUMBER", (String) this.getFormCustomParam("cube"));
        String transactionid = (String) this.getFormCustomParam("transactionid");
        String traceid = (String) this.getFormCustomParam("traceid");
        // The transaction id wins when both are given. The command string is parsed as a JSON
        // object and rewritten with indentation, keeping null fields and formatting dates.
        if(StringUtils.isNotEmpty(transactionid)) {
            String value = OlapOpTraceUtil.queryTransactionCommandInfo(getModelNumber(), transactionid);
            JSONObject jsonObject = JSONObject.parseObject(value);
            getModel().setValue("detail", JSON.toJSONString(jsonObject, SerializerFeature.PrettyFormat,SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat));
        } else if(StringUtils.isNotEmpty(traceid)) {
            // 从操作日志中查询追踪详情
            String value = OlapOpTraceUtil.queryDetailByTraceid(getModelId(), traceid);
            getModel().setValue("detail", value);
        }
    }

}
