/*
 * Shows a description passed in by the opening form in a read-only rich-text editor and lets the
 * user save a per-user, per-template "show description" flag. afterCreateNewData copies the
 * description, flag, user id and template id from the custom params into the editor and the model.
 * Clicking buttonap then either saves the model's data entity as a new bcm_editdescription record
 * or updates the flag on the record already stored for that template and user, and then closes the
 * form.
 */
package kd.fi.bcm.formplugin.report;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class EditDescriptionPlugin  extends AbstractBaseFormPlugin implements ClickListener {
	  private static final String  SHOW_DESCRIPTION = "isshowdescription";
	  private static final String USER_ID = "userid";
	  private static final String TEMPLATE_ID = "templateid";

	    @Override
	    public void initialize() {
	        super.initialize();
	        this.addClickListeners("buttonap");
	    }
	    
	    
	    @Override
	    public void afterCreateNewData(EventObject e) {
	        super.beforeBindData(e);
	        
			String description = (String)this.getView().getFormShowParameter().getCustomParam("description");
	        // The cast unboxes directly, so a missing isshowdescription param throws a
	        // NullPointerException here.
	        boolean isshowdescription = (Boolean)this.getView().getFormShowParameter().getCustomParam(SHOW_DESCRIPTION);
	        // Concatenating with "" turns a missing param into the string "null" rather than null,
	        // and that string is what gets stored and later used as a filter value.
	        String userid = this.getView().getFormShowParameter().getCustomParam(USER_ID) + "";
	        String templateid = this.getView().getFormShowParameter().getCustomParam(TEMPLATE_ID) + "";
	        RichTextEditor editor = (RichTextEditor)this.getControl("richtexteditorap");
	        editor.setText(description);
	        // Line-break and paragraph tags are stripped first, so a description that is only
	        // empty markup such as "<p><br></p>" counts as empty and the flag checkbox is
	        // disabled.
	        if("".equals(description.replaceAll("<br>", "").replaceAll("<p>", "").replaceAll("</p>", "").trim())) {
	        	this.getView().setEnable(false, SHOW_DESCRIPTION);
	        }
	        // The editor is always disabled because the description is only viewed here; only the
	        // flag is editable.
	        editor.getView().setEnable(false, "richtexteditorap");   
	        this.getModel().setValue(SHOW_DESCRIPTION, isshowdescription);
	        this.getModel().setValue(USER_ID, userid);
	        this.getModel().setValue(TEMPLATE_ID, templateid);
	    }

	    @Override
	    public void click(EventObject evt) {
	        super.click(evt);
	        String key = ((Control)evt.getSource()).getKey();
	        if("buttonap".equals(key)) {
	            DynamicObject dataEntity = this.getModel().getDataEntity();
	            dataEntity.set(SHOW_DESCRIPTION, this.getModel().getValue(SHOW_DESCRIPTION));
	            String  selectFields = "id,userid,templateid,isshowdescription";
	            // The lookup key is template id plus user id, so a second save for the same pair
	            // updates the existing record instead of inserting another one.
	            QFilter[] filter = new QFilter[]{new QFilter(TEMPLATE_ID, "=", dataEntity.get(TEMPLATE_ID)).and(USER_ID, "=", dataEntity.get(USER_ID))};
	            DynamicObject existing = QueryServiceHelper.queryOne("bcm_editdescription", selectFields, filter);
	            if(existing == null) {
	            	DynamicObject[] saveArray = new DynamicObject[] {dataEntity};
					SaveServiceHelper.save(saveArray);
	            }else {
	            	// The queried row carries only the selected fields, so the full entity is
	            	// loaded before its flag is changed and saved.
	            	DynamicObject existingEntity = BusinessDataServiceHelper.loadSingle(existing.get("id"), "bcm_editdescription");
		            boolean isShowDescription = (Boolean)this.getModel().getValue(SHOW_DESCRIPTION);
		            existingEntity.set(SHOW_DESCRIPTION, isShowDescription);
		            DynamicObject[] saveArray = new DynamicObject[] {existingEntity};
					SaveServiceHelper.save(saveArray);
	            }	            	
	            this.getView().close();
	        }
	    }

}
