/*
 * Edit form for fiscal-year dimension members. When a member is created through the add-child,
 * add-level or add-share actions and no budget application is present, it proposes the next FY
 * number and a year name. On save with a budget application present, it rejects a non-general
 * member whose number is not FY followed by four digits within 50 years of the current year. It
 * locks shielddim for level-1 members, or when period info already exists for the number. Before
 * each operation it records the add action in addtext while keeping the model's change flag as it
 * was.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.Calendar;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.util.UpgradeUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;
import kd.fi.bcm.formplugin.util.ApplicationUtils;

import org.apache.commons.lang3.StringUtils;

public class FYMemberEdit extends DimensionMemberBaseEdit {

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel iDataModel = this.getModel();
		// Resets the change flag after the base load so the form opens in an unchanged state.
		iDataModel.setDataChanged(false);

	} 
	
	@Override
	 public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		 // actionName is read from the page cache here, while initNumber reads it from the show
		 // parameter.
		 String actionName = this.getPageCache().get("actionName");
		 
		 if (("baritemaddsub".equals(actionName) || "baritemaddlevel".equals(actionName) || "baritemaddshare".equals(actionName)) ){  
			 if (!ApplicationUtils.hasBudget(this.getView())) {
				 initNumber();
			 }
			
		 }
		 IDataModel iDataModel = this.getModel();
		 iDataModel.setDataChanged(false);
	 }
	

	@Override
	 public void afterBindData(EventObject e){
		 super.afterBindData(e);
		 // KEY_MODEL_ID must arrive as a String of digits; a missing value or a Long fails here.
		 long modelId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		 boolean notEditAble = UpgradeUtil.existPeriodInfo(modelId, this.getModel().getValue("number").toString());
		 if (notEditAble) {
			 this.getView().setEnable(false, "shielddim");
		 }
		 this.setRootMemberProp();
		 PropertyChangeTips.afterOpenPage(this.getModel(), this.getView());
	 }

	/**
	 * 设置根节点不可禁用
	 */
	private void setRootMemberProp(){
		Integer level = (Integer)this.getModel().getValue("level");
		// level is unboxed, so a null level throws instead of being treated as non-root.
		if(level == 1){
			this.getView().setEnable(false,"shielddim");
		}
	}
	 
	@Override
	public  void beforeDoOperation(BeforeDoOperationEventArgs e) {

		super.beforeDoOperation(e);
		if (e.getSource() instanceof Save) {
			checkNumberLegal(e);
		}
		// Once addtext is set, it takes precedence over the page cache action, so later operations
		// keep the action recorded on an earlier one.
		Object addText = getModel().getValue("addtext");
		String actionName = addText == null ? null : addText.toString();
		
		if(actionName == null)
		{	
		 actionName = this.getPageCache().get("actionName");
		}
		 String id = this.getView().getFormShowParameter().getCustomParam("id").toString();
		 
		 // The change flag is captured before listselectedrowid and addtext are written and is
		 // restored at the end, so these bookkeeping writes do not mark the form as edited.
		 boolean ischange = getModel().getDataChanged();
		 this.getModel().setValue("listselectedrowid", String.valueOf(id));
		 
		  if ("baritemaddsub".equals(actionName) || "baritemaddlevel".equals(actionName) || "baritemaddshare".equals(actionName) ){
			
			  switch (actionName) {
			case "baritemaddsub":
				this.getModel().setValue("addtext", "baritemaddsub");
				break;
			case "baritemaddlevel":
				this.getModel().setValue("addtext", "baritemaddlevel");
				break;
			case "baritemaddshare":
				this.getModel().setValue("addtext", "baritemaddshare");
				break;
			default:
				break;
			}
		
		 }
		getModel().setDataChanged(ischange);
	}

	private void checkNumberLegal(BeforeDoOperationEventArgs e) {
		// 存在预算应用时，校验非一般财年成员的编码
		if (ApplicationUtils.hasBudget(this.getView())) {
			String fyNumber = (String)getModel().getValue("number");
			String id = this.getView().getFormShowParameter().getCustomParam("id").toString();
			// General fiscal-year members skip the format check; only the others must match
			// checkNumber.
			boolean isGeneralFy = DimensionUtil.isAddGeneralFY(this.getClass().getName(), getPageCache().get("actionName"), Long.parseLong(id));
			if (!isGeneralFy && (StringUtils.isEmpty(fyNumber) || !checkNumber(fyNumber))) {
				e.setCancel(true);
				throw new KDBizException(ResManager.loadKDString("不是合法的财年成员编码（财年编码必须以FY开始，以数字结束的编码，支持的编码范围为当前年前后50年的期间范围）。","FYMemberEdit_0", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {

		super.afterDoOperation(evt);
	}

	@Override
	public void initialize() {

		super.initialize();
	}
	
	@Override
    protected String getModelType(){
		return "bcm_fymember";
	}
	@Override
	protected String getTreeModelType() {
		return "bcm_fymembertree";
	}
	//以最后一个子成员（二级节点增加下级）或最后一个同级成员（三级节点）的编码加1，初始化新成员的编码和名称
	protected void initNumber() {
		// Example: a level-2 node whose last child by dseq is FY2023 yields number FY2024. The
		// name is "2024" outside Chinese, or 2024 followed by the localized year suffix in
		// Chinese. The number field is then locked.
		long id = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("id"));
		String selectFields = "level";
		QFilter fdimenId = new QFilter("id", "=", id);
		QFilter[] filters = new QFilter[] { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_fymembertree",
				selectFields, filters, "");

		// True for any language other than simplified or traditional Chinese; those languages get
		// a bare year as the name.
		boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);

		if (dcs != null && dcs.size() == 1) {
			int level = dcs.get(0).getInt("level");
			if (level == 2) {

				// At level 2, only the add-child action proposes a number, and the new member
				// follows the node's last child.
				if ("baritemaddsub".equals(this.getView().getFormShowParameter().getCustomParam("actionName"))) {
					selectFields = "number";
					fdimenId = new QFilter("parent", "=", id);
					filters = new QFilter[] { fdimenId };
					dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_fymembertree", selectFields, filters,
							"dseq");
					if (dcs != null && dcs.size() > 0) {
						String number = dcs.get(dcs.size() - 1).getString("number");
						if (!DimensionUtil.isAddGeneralFY(this.getClass().getName(), getPageCache().get("actionName"), id)) {
							// substring(2) expects a two-character prefix followed by an integer;
							// any other number makes parseInt throw.
							int fynum = Integer.parseInt(number.substring(2));
							number = "FY" + (fynum + 1);
							this.getModel().setValue("number", number);
							this.getView().setEnable(false, "number");

							String name = language ? String.valueOf(fynum +1)
									: (fynum+1) + ResManager.loadKDString("年", "FYMemberEdit_1", "fi-bcm-formplugin", new Object[0]);
							this.getModel().setValue("name", name);
						}
					}
				}
			} else if (level == 3) {

				// At level 3, the parent is looked up and the last sibling under it by dseq is
				// incremented, whatever the action.
				selectFields = "parent";
				fdimenId = new QFilter("id", "=", id);
				filters = new QFilter[] { fdimenId };
				dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_fymembertree", selectFields, filters, "");
				if (dcs != null && dcs.size() > 0) {
					String parentid = dcs.get(0).getString("parent");

					selectFields = "number";
					fdimenId = new QFilter("parent", "=", ConvertUtil.convertStrToLong(parentid));
					filters = new QFilter[] { fdimenId };
					dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_fymembertree", selectFields, filters,
							"dseq");
					if (dcs != null && dcs.size() > 0) {
						String number = dcs.get(dcs.size() - 1).getString("number");
						if (!DimensionUtil.isAddGeneralFY(this.getClass().getName(), getPageCache().get("actionName"), id)) {
							int fynum = Integer.parseInt(number.substring(2));
							number = "FY" + (fynum + 1);
							String name = language ? String.valueOf(fynum +1)
									: (fynum+1)+ ResManager.loadKDString("年", "FYMemberEdit_1", "fi-bcm-formplugin", new Object[0]);
							
							this.getModel().setValue("name", name);
							this.getModel().setValue("number", number);
							this.getView().setEnable(false, "number");
						}
					}
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {

		super.itemClick(evt);
	}
	
	protected boolean checkNumber(String fyNumber) {
		// Only FY followed by exactly four digits matches, so FY24 and FY20240 both fail. Year
		// checks are inclusive: with current year Y, years Y-50 through Y+50 pass.
		boolean re = fyNumber != null && fyNumber.matches("FY[\\d]{4}");
		if (re) {
			Calendar calendar = Calendar.getInstance();
			int cuYear = calendar.get(Calendar.YEAR);
			int rangeSize = 50;
			int year = Integer.parseInt(fyNumber.substring(2));
			if (year > (cuYear + rangeSize) || year < (cuYear - rangeSize))
				re = false;
		}
		return re;
	}

}
