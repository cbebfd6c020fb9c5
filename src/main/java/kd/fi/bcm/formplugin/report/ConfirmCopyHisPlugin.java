/*
 * Dialog plugin that returns a choice to its parent and closes. OK returns the radio group's
 * integer value, while close or any other click returns -1. When an "operationKey" custom
 * parameter was passed, the result is wrapped in a map with "data" and that key; otherwise the
 * bare value is returned. On new data, "isOnlyEntity" equal to "true" preselects option "2" and
 * disables "onlyself".
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class ConfirmCopyHisPlugin extends AbstractBaseListPlugin {

  @Override
  public void initialize() {
    super.initialize();
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners(new String[]{"btn_close", "btn_ok"});
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
    Map<String, Object> map = Maps.newHashMap();
    Object data = null;
    switch (key) {
      case "btn_ok":
        data = this.getModel().getDataEntity().getInt("radiogroupfield");
        break;
      case "btn_close":
        data = -1;
        break;
      default:
        data = -1;
        break;
    }
    Object operationKey = getFormCustomParam("operationKey");
    if (operationKey == null) {
      this.getView().returnDataToParent(data);
    } else {
      map.put("data", data);
      map.put("operationKey", operationKey);
      this.getView().returnDataToParent(map);
    }
    this.getView().close();
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    String isOnlyEntity = (String) getFormCustomParam("isOnlyEntity");
    if (StringUtils.isNotEmpty(isOnlyEntity) && "true".equals(isOnlyEntity)) {
      this.getModel().setValue("radiogroupfield", "2");
      this.getView().setEnable(false, "onlyself");

    }
  }
}
