/*
 * Backs a dialog that adds or edits one custom property value record (bcm_definedpropertyvalue)
 * under a dimension. The form status, read in initialize, picks the branch in every later event.
 * In add mode, afterCreateNewData caches the property id and shows the parent's name in a locked
 * "property" field. The save button then checks the number and name, rejects duplicates, builds
 * the record with a parent and a sequence number, saves it, clears the member cache and writes an
 * operation log. In edit mode, afterBindData shows the parent's name, and saving rewrites only the
 * name and number, then reports "ValueEditSuccess" to the parent view.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

public class DefinedPropertyValueEdit extends AbstractFormPlugin {

	/**
	 * Serves both as the custom parameter name read in afterCreateNewData and as the page-cache
	 * key read back on save, so the add path relies on afterCreateNewData having stored it first.
	 */
	private String definedpropertyKey = "definedpropertyID";// 自定义属性ID
	/**
	 * Only ADDNEW and EDIT lead anywhere: with any other status the save button runs neither
	 * branch and the data events do no setup.
	 */
	private OperationStatus status = null;

	private String propertyValueEntityName = "bcm_definedpropertyvalue";// 自定义属性值

	//名称
	private static final String NAME ="name";
	//编码
	private static final String NUMBER ="number";
	//ID
    private static final String ID ="id";
	//增加第二层
    private static final String BARITEMADDLEVEL ="baritemaddlevel";
    //增加下级
    private static final String BARITEMADDSUB ="baritemaddsub";
    //属性ID
    private static final String PROPERTYID ="propertyid";
    
    /**
     * Looked up on the parent view's custom parameters, not this form's, when composing the
     * operation log title.
     */
    private static final String DIMENSIONNAME="dimensionName";

	@Override
	public void initialize() {
		super.initialize();
		// Captured here, before the data events fire, because afterCreateNewData and afterBindData
		// both read it.
		status = this.getView().getFormShowParameter().getStatus();
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("bar_add", "bar_cancel");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The edit branch later replaces modelId with the model stored on the loaded record.
		long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		long dimensionId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("dimensionID"));
		if ("bar_add".equals(((Control) evt.getSource()).getKey())) {// 保存
			if (OperationStatus.ADDNEW.equals(status)) {
				// 名称
				OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue(NAME);
				// 编码
				String fnumber = String.valueOf(this.getModel().getValue(NUMBER));
				// Only a blank or whitespace-only number stops here; the untrimmed fnumber is what
				// gets compared and saved later.
				if (StringUtils.isEmpty(fnumber.trim())) {
					this.getView().showTipNotification(
							ResManager.loadKDString("必录项不能为空。", "DefinedPropertyValueEdit_0", "fi-bcm-formplugin"));
				}
				else if ("PR_NONE".equalsIgnoreCase(fnumber))
				{
					// The reserved code is matched case-insensitively, so "pr_none" is refused as
					// well.
					this.getView().showTipNotification(
							ResManager.loadKDString("该编码已被系统占用。", "DefinedPropertyValueEdit_8", "fi-bcm-formplugin"));
				}
				else {
					// The name is a multi-language value, and its size counts locale entries, so
					// an empty map means no name in any language.
					if (name.size() <= 0) {
						this.getView().showTipNotification(
								ResManager.loadKDString("必录项不能为空。", "DefinedPropertyValueEdit_0", "fi-bcm-formplugin"));
					} else {
						// Only the text for the current locale takes part in the duplicate-name
						// check.
						String fname = name.getLocaleValue();
						String	definedpropertyID = this.getPageCache().get(definedpropertyKey);
						// Both duplicate queries are scoped by dimension id alone, so codes and
						// names must be unique across the whole dimension.
						QFilter q1 = new QFilter("dimension.id","=", dimensionId);
						QFilter q2 = new QFilter("name", "=", fname);
						QFilter q3 = new QFilter("number", "=", fnumber);
						QFilter[] qfs1 = new QFilter[] {q1,q3};
						QFilter[] qfs2 = new QFilter[] {q1,q2};
						DynamicObjectCollection dcs1=null;
						DynamicObjectCollection dcs2=null;
						dcs1 = QueryServiceHelper.query(this.getClass().getName(),propertyValueEntityName, "id",qfs1, null);
						dcs2 = QueryServiceHelper.query(this.getClass().getName(),propertyValueEntityName, "id", qfs2, null);
						// Checks run in a fixed order: duplicate number, then duplicate name, then
						// the format check, whose non-empty result is shown as the error text.
						String message=DimensionUtil.checkNumber(fnumber);
						if (!dcs1.isEmpty()) {
							this.getView().showTipNotification( "" + ResManager.loadKDString("在同自定义属性内的属性值编码不可重复。", "DefinedPropertyValueEdit_1", "fi-bcm-formplugin")+ "");
						} else if (!dcs2.isEmpty()) {
							this.getView().showTipNotification( "" + ResManager.loadKDString("在同自定义属性内的属性值名称不可重复。", "DefinedPropertyValueEdit_2", "fi-bcm-formplugin")+ "");
						} else if(!message.isEmpty()) {
							this.getView().showTipNotification(message);
						}	
						else {
							// longnumber and level are copied from the form model as they stand,
							// without being computed here.
							DynamicObject dddy = ORM.create().newDynamicObject(propertyValueEntityName);
							dddy.set("longnumber", this.getModel().getValue("longnumber"));
							dddy.set("level", this.getModel().getValue("level"));
							dddy.set("name", this.getModel().getValue(NAME));
							dddy.set("number", fnumber);
							dddy.set(PROPERTYID, definedpropertyID);
							dddy.set("model", modelId);
							dddy.set("dimension", dimensionId);												
							// buttonKey picks the parent: "add level" uses the parentID parameter
							// and "add sub" uses subid. For example, siblings with dseq 1, 2 and 5
							// give a max of 5 and a new dseq of 6. With no siblings getMaxDSeq
							// returns 1, giving 2. With neither key, parentid and dseq stay unset.
							String key = (String) this.getView().getFormShowParameter().getCustomParam("buttonKey");
							if(BARITEMADDLEVEL.equals(key))// 增加第二层
							{
								dddy.set("parentid", this.getView().getFormShowParameter().getCustomParam("parentID"));
								dddy.set("dseq", Integer.valueOf(getMaxDSeq((String) this.getView().getFormShowParameter().getCustomParam("parentID")) + 1));
							}
							else if(BARITEMADDSUB.equals(key)) // 增加下级
							{
								dddy.set("parentid", this.getView().getFormShowParameter().getCustomParam("subid"));
								dddy.set("dseq", Integer.valueOf(getMaxDSeq((String) this.getView().getFormShowParameter().getCustomParam("subid")) + 1));
							}
							// After the save, a cache-clear message goes out with the model
							// number, so members cached for this entity are dropped.
							BusinessDataWriter.save(dddy.getDynamicObjectType(),new Object[] { dddy });
							MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(modelId),propertyValueEntityName);
							if (dddy != null) {
							    // The owning property's number and name are fetched only for the
							    // log text. The log is written only when a parent view exists and
							    // the property row is found.
							    DynamicObject definedProperty = QueryServiceHelper.queryOne("bcm_definedproperty", "number,name", new QFilter[] {new QFilter("id", "=", dddy.getLong(PROPERTYID))});
							    IFormView parentView = getView().getParentView();
							    if (parentView != null && definedProperty != null) {
							        String level = "";
							        if(BARITEMADDLEVEL.equals(key)){
							            level = OpItemEnum.LEVEL.getName();
							        }else if(BARITEMADDSUB.equals(key)){
							            level = OpItemEnum.SUB.getName();
							        }
							        // The title joins the value item name, the parent's dimension
							        // name and "add", plus a level or sub suffix. The detail lists
							        // the property and value numbers and names, followed by a
							        // success marker.
							        OperationLogUtil.writeOperationLog(getView(), 
							                OpItemEnum.DEFINEDPROPERTYVALUE.getName() 
							                + "-" + parentView.getFormShowParameter().getCustomParams().get(DIMENSIONNAME)
							                + "-" + OpItemEnum.ADD.getName()
							                + level, 
							                OpItemEnum.DEFINEDPROPERTY.getName() + definedProperty.getString("number") 
							                        + " " + definedProperty.getString("name") + "," 
							                        + OpItemEnum.DEFINEDPROPERTYVALUE.getName() + dddy.getString("number") 
							                        + " " + dddy.getString("name") + "," 
							                        + OpItemEnum.ADD.getName() + ResultStatusEnum.SUCCESS.getName(), dddy.getLong("model"));

							    }
							}
							this.getView()
									.showSuccessNotification(ResManager.loadKDString("保存成功", "DefinedPropertyValueEdit_3", "fi-bcm-formplugin"));
							// Reset before closing, so the saved record is not treated as unsaved
							// changes when the dialog closes.
							getModel().setDataChanged(false);
							this.getView().close();
						}
					}
				}
			}

			// A separate if rather than else; the status holds one value, so at most one branch
			// runs per click.
			if (OperationStatus.EDIT.equals(status)) {
				// 名称
				String fname = String.valueOf(this.getModel().getValue(NAME));
				// 编码
				String fnumber = String.valueOf(this.getModel().getValue(NUMBER));
				
			    // Taken from the record bound to the form, so the cache-clear message below
			    // targets the record's own model.
			    DynamicObject model = (DynamicObject) this.getModel().getValue("model");
				modelId = model.getLong(ID);
				// Unlike the add path, the name here is checked as plain text from String.valueOf,
				// not by counting locale entries.
				if (StringUtils.isEmpty(fnumber.trim())) {
					this.getView().showTipNotification(
							ResManager.loadKDString("必录项不能为空。", "DefinedPropertyValueEdit_0", "fi-bcm-formplugin"));
				}
				// 名称
				else if (StringUtils.isEmpty(fname.trim())) {
					this.getView().showTipNotification(
							ResManager.loadKDString("必录项不能为空。", "DefinedPropertyValueEdit_0", "fi-bcm-formplugin"));
				} else {
					// The record's own id is excluded, so saving an unchanged code or name does
					// not match itself as a duplicate.
					String fid = (String) this.getView().getFormShowParameter().getCustomParam("definedpropertyvalueID");
					QFilter qf = new QFilter(ID,"!=",LongUtil.toLong(fid));
					QFilter qf1 = new QFilter("dimension.id","=", dimensionId);
					QFilter qf2 = new QFilter(NAME, "=", fname);
					QFilter qf3 = new QFilter(NUMBER, "=", fnumber);
					QFilter[] qfs1 = new QFilter[] {qf,qf1,qf2};
					QFilter[] qfs2 = new QFilter[] {qf,qf1,qf3};
					// dcs1 runs the number filters (qfs2) and dcs2 the name filters (qfs1), so a
					// duplicate number is reported before a duplicate name.
					DynamicObjectCollection dcs1 = QueryServiceHelper.query(propertyValueEntityName, "number", qfs2);
					DynamicObjectCollection dcs2 = QueryServiceHelper.query(propertyValueEntityName, "name", qfs1);
					String message=DimensionUtil.checkNumber(fnumber);
					if (dcs1.size() > 0) {
						this.getView().showTipNotification(
								ResManager.loadKDString("在同自定义属性内的属性值编码已存在。", "DefinedPropertyValueEdit_4", "fi-bcm-formplugin"));
					} else if (dcs2.size() > 0) {
						this.getView().showTipNotification(
								ResManager.loadKDString("在同自定义属性内的属性值名称已存在。", "DefinedPropertyValueEdit_5", "fi-bcm-formplugin"));
					}else if(!message.isEmpty()) {
						this.getView().showTipNotification(message);
					}	
					else {
						// The empty object only supplies the entity type for loading the stored
						// record by fid. Only name and number are overwritten, so parent, dseq and
						// level stay unchanged.
						DynamicObject dddy = ORM.create().newDynamicObject(propertyValueEntityName);
						DynamicObject[] dj = new DynamicObject[1];
						dj[0] = BusinessDataServiceHelper.loadSingle(fid, dddy.getDynamicObjectType());
						dj[0].set(NAME, this.getModel().getValue(NAME));
						dj[0].set(NUMBER, fnumber);
						SaveServiceHelper.save(dj);
						MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(modelId),propertyValueEntityName);
						// Only the edit path returns a value to the parent, letting the caller
						// refresh after a change.
						this.getView().returnDataToParent("ValueEditSuccess");// 返回父页面 成功修改
						this.getView().showSuccessNotification(
								ResManager.loadKDString("修改成功。", "DefinedPropertyValueEdit_6", "fi-bcm-formplugin"));
						getModel().setDataChanged(false);
						this.getView().close();
					}
				}
			}

		} else if ("bar_cancel".equals(((Control) evt.getSource()).getKey())) {// 关闭
			// Cancelling discards any edits without treating them as unsaved changes.
			getModel().setDataChanged(false);
			this.getView().close();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		String key = (String) this.getView().getFormShowParameter().getCustomParam("buttonKey");
		if (OperationStatus.ADDNEW.equals(status)) {
			String definedpropertyId = (String) this.getView().getFormShowParameter()
					.getCustomParam(definedpropertyKey);
			this.getPageCache().put(definedpropertyKey, definedpropertyId);
			
			
			 // subid is the row selected in the caller. Each lookup below reads get(0), so an
			 // empty result throws IndexOutOfBoundsException.
			 Long selectid = LongUtil.toLong(getView().getFormShowParameter()
						.getCustomParam("subid"));
			if(BARITEMADDLEVEL.equals(key))// 增加第二层
			{
				QFilter qf1 = new QFilter(ID, "=", selectid);
				QFilter[] qfs1 = new QFilter[] {qf1};
				DynamicObjectCollection  dcs1 = QueryServiceHelper.query(propertyValueEntityName, "parentid",
						qfs1);
				
				// "Add level" adds a sibling of the selected row, so the label shows the selected
				// row's parent name.
				Long parentid=(dcs1.get(0)).getLong("parentid");
				QFilter qf2 = new QFilter(ID, "=", parentid);
				QFilter[] qfs2 = new QFilter[] {qf2};
				DynamicObjectCollection dcs2 = QueryServiceHelper.query(propertyValueEntityName, "name",
						qfs2);
				String fname=(dcs2.get(0)).getString("name");
				this.getModel().setValue("property", fname);
				this.getView().setEnable(false, "property");
				// Matches the parentID that click later saves for this button.
				this.getModel().setValue("parentid", this.getView().getFormShowParameter().getCustomParam("parentID"));
			}
			else if(BARITEMADDSUB.equals(key)) // 增加下级
			{
				QFilter qf1 = new QFilter(ID, "=", selectid);
				QFilter[] qfs1 = new QFilter[] {qf1};
				DynamicObjectCollection dcs1 = QueryServiceHelper.query(propertyValueEntityName, NAME,
						qfs1);
				String fname=(dcs1.get(0)).getString("name");
				// "Add sub" puts the new value under the selected row, so the label shows that
				// row's own name.
				this.getModel().setValue("property", fname);
				this.getView().setEnable(false, "property");
				this.getModel().setValue("parentid", this.getView().getFormShowParameter().getCustomParam("subid"));
				
			}
			
		}
		IDataModel imodel = this.getModel();
		// Reset after the programmatic setValue calls, so filling the form is not counted as a
		// user edit.
		imodel.setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		if (OperationStatus.EDIT.equals(status)) {
			Object ob = this.getView().getFormShowParameter().getCustomParam("definedpropertyvalueID");
			String selectid=null;
			if(ob!=null)
			{
				selectid = String.valueOf(ob);
			}	
			// The edited record is read only to find its parent, whose name fills the locked
			// property field.
			QFilter qf1 = new QFilter(ID, "=", LongUtil.toLong(selectid));
			QFilter[] qfs1 = new QFilter[] {qf1};
			DynamicObjectCollection dcs1 = QueryServiceHelper.query(propertyValueEntityName, "parentid",
					qfs1);
			
		    String  parentid=((dcs1.get(0))).getString("parentid");
		    QFilter qf2 = new QFilter(ID, "=", LongUtil.toLong(parentid));
			QFilter[] qfs2 = new QFilter[] {qf2};
		   DynamicObjectCollection dcs2 = QueryServiceHelper.query(propertyValueEntityName, NAME,
					qfs2);
		    String fname=(dcs2.get(0)).getString("name");
		    this.getModel().setValue("property", fname);
			this.getView().setEnable(false, "property");
		}
		IDataModel imodel = this.getModel();
		imodel.setDataChanged(false);
	}

	/**
	 * 最大序号
	 */
	public int getMaxDSeq(String id) {

		// Matches direct children of the given parent only, not deeper descendants.
		QFilter fdimenId = new QFilter("parentid", "=", LongUtil.toLong(id));

		QFilter[] filters = new QFilter[] { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query(propertyValueEntityName, "dseq", filters);
		// Returns 1 when the parent has no children, and otherwise the highest dseq among the
		// rows the query returns, whatever order they come back in.
		if (dcs != null) {
			// When a parent has no children it returns 1, and so does one with a single child at
			// dseq 1; either way the caller assigns 2.
			if (dcs.size() == 0) {
				return 1;
			} else {
				// Starting at 0 means rows whose dseq reads as 0 or less still yield 0, not a
				// negative value.
				int max = 0;
				for (DynamicObject row : dcs) {
					max = Math.max(max, row.getInt("dseq"));
				}
				return max;
			}
		}
		// A null collection is handled like an empty one.
		return 1;
	}

}
