/*
 * Confirms a report description: when OK is clicked, it decodes the Base64-serialized map passed
 * as the "data" custom parameter, adds the form's "description" value, returns the map to the
 * parent form and closes the view.
 */
package kd.fi.bcm.formplugin.report.description;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ReportConfirmPlugin extends AbstractBaseFormPlugin {

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners("btn_ok");
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);

    Map<String, String> returnData = (Map<String, String>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("data"));
    String description = this.getModel().getValue("description").toString();
    // An existing "description" entry in the passed map is overwritten by the value typed on this
    // form.
    returnData.put("description", description);
    this.getView().returnDataToParent(returnData);
    this.getView().close();
  }
}
