/*
 * Edits one record that links the model passed in by the parent view to a source model or dataset,
 * either in the current data center or in a remote environment reached by URL, phone number and
 * password. The page cache holds the shared state: IS_SAME_DATA_SOURCE chooses between picking
 * MODELSOURCE through F7 and typing number and name; ISLOAD marks a record loaded from storage;
 * PWD_ENCODED marks that the password field holds encoded text; each account id maps to its name.
 * Load and create fill the data-center combo and set visibility, propertyChanged cascades resets
 * between dependent fields, and beforeDoOperation validates a Save, checks remotely and encodes
 * the password. afterDoOperation then either restores the password or logs the save and closes.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.integrationnew.enums.NgModelTypeEnum;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferHelper;

/**
 * 查询/新增/修改 源体系数据集卡片界面
 *
 */
public class ISNgModelEditPlugin extends AbstractBasePlugIn implements IOperationLog, BeforeF7SelectListener {
	private static final Log LOG = LogFactory.getLog(ISNgModelEditPlugin.class);
	/**
	 * control
	 */
	private static final String PHONENUMBER = "phonenumber";
	private static final String PASSWORD = "password";
	private static final String BTN_CONNECT = "btn_connect";
	private static final String DATASOURCE = "datasource";
	private static final String BTN_SAVE = "btn_save";
	private static final String MODELSOURCETYPE = "modelsourcetype";
	private static final String USERTAG = "usertag";
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String APPTYPE = "apptype";
	private static final String RADIO1 = "radio1";
	private static final String RADIO2 = "radio2";
	private static final String MODELSOURCE = "modelsource";
	private static final String MODELSOURCENUM = "modelsourcenum";
	private static final String MODEL = "model";
	private static final String CONNECTTAG = "connecttag";
	private static final String USERURL = "userurl";
	private static final String USERTYPE = "usertype";
	private static final String MODELSOURCENAME = "modelsourcename";
	private static final String DATASOURCENAME = "datasourcename";
	/**
	 * IS_SAME_DATA_SOURCE, LOGINTOKEN, ISLOAD and PWD_ENCODED are page-cache keys, while SUCCESS,
	 * FAIL and EMPTY are the results returned by checkModelExist.
	 */
	private static final String IS_SAME_DATA_SOURCE = "is_same_data_source";
	private static final String LOGINTOKEN = "loginToken";
	private static final String SUCCESS = "success";
	private static final String FAIL="fail";
	private static final String EMPTY="empty";
	private static final String ISLOAD="isLoad" ;
	private static final String PWD_ENCODED="pwdEncoded";
	
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes the F7 of MODELSOURCE to beforeF7Select; click reacts only to a Button whose key
		// is BTN_CONNECT, so the CONNECTTAG listener has no branch there.
		ItemClassEdit modelSourceControl = this.getControl(MODELSOURCE);
		modelSourceControl.addBeforeF7SelectListener(this);
		this.addClickListeners(BTN_CONNECT,CONNECTTAG);
		
	}
	/**
	 * 新增时设置成当前的环境
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Remote-only fields stay hidden until a user type and data source choose the mode.
		this.getView().setVisible(false, PHONENUMBER,BTN_CONNECT,NAME,NUMBER,MODELSOURCENUM,PASSWORD);
		// Clears DATASOURCE and fills its combo with the accounts of the current tenant.
		setDataCenterValue("1","1");		
		this.getModel().setValue(MODELSOURCETYPE, "eb_dataset");
		this.getModel().setValue(USERTAG, RequestContext.get().getTenantId());
		// The model id is read from the parent view's page cache, so the form must be opened from
		// a parent that put "modelId".
		String modelId=this.getView().getParentView().getPageCache().get("modelId");
		this.getModel().setValue(MODEL,modelId);
		// A new record points at the current environment, so its URL is filled and locked.
		this.getModel().setValue(USERURL, RequestContext.get().getClientFullContextPath());
		this.getView().setEnable(false,USERURL);
	}
	
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// In edit mode with user type "1", the URL stays locked as on a new record.
		if(OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()) && "1".equals(this.getModel().getValue(USERTYPE))) {
			this.getView().setEnable(Boolean.FALSE,USERURL);
		}	
	}
	/**
	 * 载入处理
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		String usertype = (String)this.getModel().getValue(USERTYPE);
		String appType = (String)this.getModel().getValue(APPTYPE);
		// Show type "2" keeps the stored DATASOURCE while the combo is rebuilt for the stored user
		// type; for "2" that lists accounts from the stored URL.
		setDataCenterValue("2",usertype);
		// Lets checkMustInput accept a loaded record even when the data source was never changed
		// on this page.
		getPageCache().put(ISLOAD,"true");
		//判断是否同一个数据中心
		String datasource = (String)this.getModel().getValue(DATASOURCE);
		String accountId = RequestContext.get().getAccountId();
		// Same data center only when user type is "1" and the stored data source equals the
		// current account id; a null data source falls to the remote branch.
		if("1".equals(usertype) && accountId.equals(datasource)) {
			getPageCache().put(IS_SAME_DATA_SOURCE,"true");
			this.getView().setVisible(true, MODELSOURCE);
			this.getView().setVisible(false, NUMBER,NAME,PHONENUMBER,BTN_CONNECT,MODELSOURCENUM,PASSWORD);
		}else {
			KAESEncrypter ken = new KAESEncrypter();
			String passWord = (String)this.getModel().getValue(PASSWORD);
			// The stored password is encoded; it is decoded into the field for editing, and blank
			// text becomes null.
			if (passWord == null || StringUtils.isEmpty(passWord.trim())) {
				this.getModel().setValue(PASSWORD, null);
			} else {
				passWord = ken.decode(passWord);
				this.getModel().setValue(PASSWORD, passWord);
			}
			// Marks the model unchanged so that the decoding alone does not leave the form flagged
			// as edited.
			this.getModel().setDataChanged(false);
			this.getView().setVisible(false, MODELSOURCE);
			this.getView().setVisible(true, NUMBER,NAME,PHONENUMBER,BTN_CONNECT,PASSWORD);
			String apptype = (String)this.getModel().getValue(APPTYPE);
			this.getView().setVisible(apptype.equals(String.valueOf(NgModelTypeEnum.NGBGMODEL.getCode())), MODELSOURCENUM);
			//如果已经存在集成方案，就不允许修改基础信息了
			QFilter qfModel = new QFilter("model","=", ((DynamicObject)this.getModel().getValue(MODEL)).getLong("id"));
			QFilter qfId = new QFilter("issrcmodel","=", (Long)this.getModel().getValue("id"));
			//查询是否已存在集成方案
			DynamicObject[] exists = BusinessDataServiceHelper.load("bcm_isscheme", "name", new QFilter[] { qfModel, qfId });
			if(exists.length > 0) {
				this.getView().setEnable(false, NUMBER,NAME,PHONENUMBER,CONNECTTAG,MODELSOURCENUM,APPTYPE,DATASOURCE,RADIO1,RADIO2,USERURL);
			}
			reSetPageText(appType);
		}
	}
	/**
	 * For the CM or FR type, sets the "source model" captions and hides MODELSOURCENUM; for the BG
	 * type, sets the dataset captions and shows it; any other type leaves the captions unchanged.
	 */
	private void reSetPageText(String type) {
		TextEdit number = this.getControl(NUMBER);
		TextEdit name = this.getControl(NAME);
		if(NgModelTypeEnum.NGCMMODEL.getCode().toString().equals(type) || NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(type)) {
			number.setCaption(new LocaleString(ResManager.loadKDString("源体系编码", "ISNgModelEditPlugin_10", "fi-bcm-formplugin", new Object[0])));
			name.setCaption(new LocaleString(ResManager.loadKDString("源体系名称", "ISNgModelEditPlugin_11", "fi-bcm-formplugin", new Object[0])));
			this.getView().setVisible(false, MODELSOURCENUM);
		}else if(NgModelTypeEnum.NGBGMODEL.getCode().toString().equals(type)) {
			number.setCaption(new LocaleString(ResManager.loadKDString("源数据集编码", "ISNgModelEditPlugin_23", "fi-bcm-formplugin", new Object[0])));
			name.setCaption(new LocaleString(ResManager.loadKDString("源数据集名称", "ISNgModelEditPlugin_24", "fi-bcm-formplugin", new Object[0])));
			this.getView().setVisible(true, MODELSOURCENUM);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Switches on the property alias (the "f"-prefixed column name), not on the field keys
		// above, so a renamed column needs its case updated.
		String alias = e.getProperty().getAlias();
		switch (alias) {
		case "fusertype":
			setUserType(e);
			break;
		case "fdatasource":
			checkDataSource(e);
			break;
		case "fapptype":
			setModel(e);
			break;
		case "fmodelsource":
			setConnectTag(e);
			setNameNumber(e);
			break;
		// A changed number or model-source number rebuilds the connect tag for a typed-in source.
		case "fnumber":
			setConnectTagDifDataSource();
			break;
		case "fmodelsourcenum":
			setConnectTagDifDataSource();
			break;
		case "fpassword":
			// The user typed a new plain password, so the flag is dropped and restorePassword will
			// not decode it.
			getPageCache().remove(PWD_ENCODED);
			break;
		case "fuserurl":
			//如果url有变化需要重新取数据
			if(e.getChangeSet()[0].getNewValue() == null) {
				setDataCenterValue("1","3");
			}else {
				setDataCenterValue("1","2");
			}
			break;
		default:
		}
	}
	
	/**
	 * Builds the tag from typed values: for app type "3" it is modelsourcenum + "_" + number, so
	 * "M01" and "DS02" give "M01_DS02". Otherwise it is just the number. An empty number, or an
	 * empty model-source number under "3", leaves the tag as it was.
	 */
	private void setConnectTagDifDataSource() {
		String modelNumber = (String)this.getModel().getValue(NUMBER);
		if(StringUtils.isEmpty(modelNumber)) {
			return;
		}
		String appType = (String)this.getModel().getValue(APPTYPE);
		if("3".equals(appType)) {			
			String modelSourceNum = (String)this.getModel().getValue(MODELSOURCENUM);
			if(StringUtils.isEmpty(modelSourceNum)) {
				return;
			}
			this.getModel().setValue(CONNECTTAG,modelSourceNum+"_"+modelNumber);
		}else{
			this.getModel().setValue(CONNECTTAG,modelNumber);
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if(source instanceof Button) {
			Button button = (Button)source;
			String key = button.getKey();
			if(BTN_CONNECT.equals(key)) {
				checkConnect();
			}
		}
	}
	/**验证连接
	 * 
	 */
	private void checkConnect() {
		//不同环境的需要验证
		String userUrl = (String)this.getModel().getValue(USERURL);
		if(StringUtils.isEmpty(userUrl)) {
			this.getView().showTipNotification(ResManager.loadKDString("租户环境地址为必填", "ISNgModelEditPlugin_8", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String phoneNumber = (String) this.getModel().getValue(PHONENUMBER);
		if (StringUtils.isEmpty(phoneNumber)) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写“远程手机号”。", "ISNgModelEditPlugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		restorePassword();
		String passWord = (String) this.getModel().getValue(PASSWORD);
		if (StringUtils.isEmpty(passWord)) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写“密码”。", "ISNgModelEditPlugin_15", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String dataSource=(String)this.getModel().getValue(DATASOURCE);
		String loginToken = DimMappingHelper.getLoginTokenWithPass(userUrl, dataSource, phoneNumber, passWord);
		getPageCache().put(LOGINTOKEN, loginToken);
		this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "DataSourceEdit_6", "fi-bcm-formplugin", new Object[0]));
	}
	/**
	 * Copies the name and number from the F7 selection: bcm_model uses shownumber, eb_dataset uses
	 * number, and any other entity gives an empty number. A null selection returns without
	 * clearing anything.
	 */
	private void setNameNumber(PropertyChangedArgs e) {
		DynamicObject model = (DynamicObject)e.getChangeSet()[0].getNewValue();
		if(model==null) {
			return;
		}
		String name = model.getString("name");
		String modelType = model.getDataEntityType().getName();
		String shownumber = "";
		if("bcm_model".equals(modelType)) {
			shownumber = model.getString("shownumber");
		}else if("eb_dataset".equals(modelType)) {
			shownumber = model.getString("number");
		}
		this.getModel().setValue(NAME,name);
		this.getModel().setValue(NUMBER,shownumber);
	}

	/**设置连接标记
	 * 
	 * @param e
	 */
	private void setConnectTag(PropertyChangedArgs e) {
		DynamicObject model = (DynamicObject)e.getChangeSet()[0].getNewValue();
		if(model==null) {
			return;
		}
		String modelType = model.getDataEntityType().getName();
		String showNumber = "";
		if("bcm_model".equals(modelType)) {
			showNumber = model.getString("shownumber");
		}else if("eb_dataset".equals(modelType)) {
			DynamicObject modelEb = BusinessDataServiceHelper.loadSingle(Long.valueOf(model.getLong("id")), "eb_dataset");
			String modelEbShowNumber = modelEb.getString("model.shownumber");
			this.getModel().setValue(MODELSOURCENUM,modelEbShowNumber);
			showNumber = model.getString("number");
			showNumber = modelEbShowNumber+"_"+showNumber;
		}
		this.getModel().setValue(CONNECTTAG,showNumber);
	}

	/**改变体系类型的联动处理
	 * 
	 * @param e
	 */
	private void setModel(PropertyChangedArgs e) {
		String type=String.valueOf(e.getChangeSet()[0].getNewValue());
		if(StringUtils.isEmpty(type)) {
			return;
		}
		Object datasource = this.getModel().getValue(DATASOURCE);
		if(datasource == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先填写“数据中心”。", "ISNgModelEditPlugin_20", "fi-bcm-formplugin", new Object[0]));
			this.getModel().setValue(APPTYPE,"");
			return;
		}
		this.getModel().setValue(MODELSOURCE, null);
		this.getModel().setValue(CONNECTTAG,null);
		this.getModel().setValue(NAME,null);
		this.getModel().setValue(NUMBER,null);
		this.getView().updateView();
		// In remote mode only the captions change, because the source is typed in and no F7 filter
		// applies.
		boolean isSameDataSource = checkIsSameDataSource();
		if(!isSameDataSource) {
			reSetPageText(type);
			return;
		}
		if(NgModelTypeEnum.NGCMMODEL.getCode().toString().equals(type) || NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(type)) {
			this.getModel().setValue(MODELSOURCETYPE, "bcm_model");
			ItemClassEdit itemclass = this.getControl(MODELSOURCE);
			// CM and FR share the bcm_model source but are filtered by report type, CM by default
			// and RPT for FR.
			QFilter qf = new QFilter("reporttype","=",ApplicationTypeEnum.CM.index);
			if(NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(type)) {
				qf = new QFilter("reporttype","=",ApplicationTypeEnum.RPT.index);
			}
			itemclass.setQFilter(qf);
		}else if(NgModelTypeEnum.NGBGMODEL.getCode().toString().equals(type)) {
			this.getView().setEnable(true,BTN_SAVE);
			this.getModel().setValue(MODELSOURCETYPE, "eb_dataset");
			ItemClassEdit itemclass = this.getControl(MODELSOURCE);
			// The filter id != -1 keeps every dataset.
			itemclass.setQFilter(new QFilter("id","!=",-1L));
		}
	}
	
	
	/**f7过滤处理
	 * 
	 * @param event
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String appType = (String)this.getModel().getValue(APPTYPE);
		if(StringUtils.isEmpty(appType)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“应用”。", "ISNgModelEditPlugin_21", "fi-bcm-formplugin", new Object[0]));
			event.setCancel(true);
			return;
		}
		//切换控件应用过滤
		if(NgModelTypeEnum.NGBGMODEL.getCode().toString().equals(appType)) {
			event.getFormShowParameter().setAppId(ApplicationTypeEnum.BGMD.getAppnum());
		}else if(NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(appType)) {
			event.getFormShowParameter().setAppId(ApplicationTypeEnum.RPT.getAppnum());
		}	
	
	}
	
	/**
	 * 保存做必录检查
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		Object source = e.getSource();
		if(source instanceof Save) {
			// The model may still hold the password encoded by a failed save, so it is decoded
			// before any check reads it.
			restorePassword();
			DynamicObject modelsource = (DynamicObject)this.getModel().getValue(MODELSOURCE);
			String accountId = (String)this.getModel().getValue(DATASOURCE);
			String connecttag = (String)this.getModel().getValue(CONNECTTAG);
			String reportType = (String)this.getModel().getValue(APPTYPE);
			//必录检查
			boolean mustInputFinish = checkMustInput();
			if(mustInputFinish) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写“数据中心”、“应用”、“源体系”、“连接标记”。", "ISNgModelEditPlugin_16", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			//验证远程密码
			boolean isSameDataSource=checkIsSameDataSource();
			String phoneNumber = (String) this.getModel().getValue(PHONENUMBER);
			String passWord = (String) this.getModel().getValue(PASSWORD);
			// Remote credentials are required only in remote mode; the same data center needs
			// none.
			if(!isSameDataSource) {
				if (StringUtils.isEmpty(phoneNumber)) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写“远程手机号”。", "ISNgModelEditPlugin_17", "fi-bcm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				if (StringUtils.isEmpty(passWord)) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写“密码”。", "ISNgModelEditPlugin_18", "fi-bcm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
			}
			boolean isHaveModelSource=checkIsHaveModelSource(isSameDataSource, modelsource);
			if(!isHaveModelSource || accountId == null || StringUtils.isEmpty(connecttag) || StringUtils.isEmpty(reportType)) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写“数据中心”、“应用”、“源体系”、“连接标记”。", "ISNgModelEditPlugin_19", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			String modelName=(String)this.getModel().getValue(NAME);
			if(StringUtils.isEmpty(modelName)) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写“源体系名称”。", "ISNgModelEditPlugin_9", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			//验证源体系是否已经设置
			QFilter qfConnect = new QFilter("connecttag","=",connecttag);
			Long curId = (Long)this.getModel().getValue("id");
			curId = curId == null ?0l : curId;
			QFilter qfId = new QFilter("id","!=",curId);
			boolean exists = QueryServiceHelper.exists("bcm_isngmodel", new QFilter[] {qfConnect,qfId});
			if(exists) {
				this.getView().showTipNotification(ResManager.loadKDString("连接标记已存在", "ISNgModelEditPlugin_2", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// In same mode the stored name comes from the selected source; in remote mode it comes
			// from the typed NAME.
			if(isSameDataSource) {
				String name = modelsource.getString("name");
				this.getModel().setValue(MODELSOURCENAME,name);
			}else {
				this.getModel().setValue(MODELSOURCENAME,this.getModel().getValue(NAME));
			}
			//在远程环境中验证体系是否存在
			if (!isSameDataSource) {
				String exist = checkModelExist();				
				// EMPTY shows its own message here, while FAIL was already reported inside
				// checkModelExist; only SUCCESS lets the save go on.
				if(EMPTY.equals(exist)) {
					this.getView().showTipNotification(ResManager.loadKDString("所填体系在对应环境对应数据中心不存在。", "ISNgModelEditPlugin_26", "fi-bcm-formplugin", new Object[0]));
				}
				if(!SUCCESS.equals(exist)) {
					e.setCancel(true);
					return;
				}
				// The password is encoded in the model just before saving, and the flag lets
				// restorePassword decode it again if the save fails or is retried.
				KAESEncrypter ken = new KAESEncrypter();
				passWord=ken.encode(passWord);
				this.getModel().setValue(PASSWORD, passWord);
				getPageCache().put(PWD_ENCODED, "true");
			}
			//回写数据中心的名称
			this.getModel().setValue(DATASOURCENAME,getPageCache().get(accountId));
		}
	}
	
	//去另个体系中验证是否存在
	private String checkModelExist() {
		String dataSource=(String)this.getModel().getValue(DATASOURCE);
		String phoneNumber = (String) this.getModel().getValue(PHONENUMBER);
		String passWord = (String) this.getModel().getValue(PASSWORD);
		String userUrl = (String)this.getModel().getValue(USERURL);
		String name = (String)this.getModel().getValue(NAME);
		String number = (String)this.getModel().getValue(NUMBER);
		String reportType=(String)this.getModel().getValue(APPTYPE);
		//根据远程环境获取token
		String loginToken=null;
		try {
			loginToken = DimMappingHelper.getLoginTokenWithPass(userUrl, dataSource, phoneNumber, passWord);
		}catch(Exception e) {
			this.getView().showTipNotification(e.getMessage());
			return FAIL;
		}
		Map<String, String> requestHeader = new HashMap<>(4);
		requestHeader.put("accessToken", loginToken);
		Map<String, Object> params = new HashMap<>();
		String InterfaceUrl=null;
		if("3".equals(reportType)) {
			String modelNumber= (String)this.getModel().getValue(MODELSOURCENUM);
			params.put("modelNumber",modelNumber);
			params.put("dataSetName",name);
			params.put("dataSetNumber",number);
			InterfaceUrl="/kapi/app/bgm/modelQuery";
		}else {
			params.put("name",name);
			params.put("number",number);
			params.put("reportType", reportType);
			InterfaceUrl="/kapi/app/cm/modelInfo";
		}
		try {
			String fullUrl = userUrl + InterfaceUrl;
			String paramStr = JSON.toJSONString(params);
			LOG.info("get modelInfo begin:" + fullUrl + ":" + paramStr);
			String response = HttpClientUtils.get(fullUrl, requestHeader, params);
			// 返回结果校验
			ApiResult res = JSON.parseObject(response, ApiResult.class);
			if (!res.getSuccess()) {
				this.getView().showTipNotification(res.getMessage());
				return FAIL;
			}
			if("3".equals(reportType)) {
				if(isNullSetNumber(res)) {
					this.getView().showTipNotification(res.getMessage());
					return FAIL;
				}
				return SUCCESS;				
			}else {
				List<Map<String, Object>> data = (List<Map<String, Object>>)res.getData();
				if(data == null || data.isEmpty()) {
					return EMPTY;
				}
			}
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.systemError, "get modelInfo error");
		}
		return SUCCESS;
	}
	/*
	 * 是否设置了预算方案编码
	 */
	private boolean isNullSetNumber(ApiResult res) {
		return res.getData() == null || ((JSONArray)res.getData()).size() == 0 || ((JSONObject)((JSONArray)res.getData()).get(0)).get("dataSetNumber") == null;
	}

	/**验证是否关联体系
	 * 如果是同一个数据中心的话，需要填写“源体系”
	 * @param isSameDataSource
	 * @param modelsource
	 * @return
	 */
	private boolean checkIsHaveModelSource(boolean isSameDataSource,DynamicObject modelsource) {
		if(isSameDataSource) {
			return modelsource == null ? false:true;
		}
		return true;
	}
	
	/**
	 * True means the required fields are missing, because neither a loaded record nor a
	 * data-source choice has set its key.
	 */
	private boolean checkMustInput() {
		return StringUtils.isEmpty(getPageCache().get(ISLOAD)) && StringUtils.isEmpty(getPageCache().get(IS_SAME_DATA_SOURCE));
	}
	
	/**
	 * Only the value "true" counts; an absent key or "false" means remote.
	 */
	private boolean checkIsSameDataSource() {
		return "true".equals(getPageCache().get(IS_SAME_DATA_SOURCE));
	}

	/**
	 * Clears the flag before decoding, so a second call does nothing and an encoded value is never
	 * decoded twice; a blank password is left as is.
	 */
	private void restorePassword() {
		if(!"true".equals(getPageCache().get(PWD_ENCODED))) {
			return;
		}
		getPageCache().remove(PWD_ENCODED);
		String passWord = (String)this.getModel().getValue(PASSWORD);
		if(passWord != null && !StringUtils.isEmpty(passWord.trim())) {
			this.getModel().setValue(PASSWORD, new KAESEncrypter().decode(passWord));
		}
	}
/* 保存后 后续操作
 * 1、写日志
 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		Object source = args.getSource();
		if (source instanceof Save) {
			if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
				// A failed or missing result returns the password to plain text, so the next Save
				// encodes it once.
				restorePassword();
				return;
			}
			String connecttag = (String)this.getModel().getValue(CONNECTTAG);
			// The log records the connect tag against the model id from getModelId.
			writeLog(ResManager.loadKDString("保存", "RptAdjustdListPlugin_67", "fi-bcm-formplugin", new Object[0]),String.format(ResManager.loadKDString("%s保存成功", "ISNgModelEditPlugin_25", "fi-bcm-formplugin", new Object[0]), connecttag));
			this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdjustTemplateSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
			this.getView().close();
		}
	}
	/**
	 * Returns 0 when no model is set, and that 0 is what writeLog passes on.
	 */
	private long getModelId() {
		DynamicObject modelDy = (DynamicObject) this.getModel().getValue(MODEL);
		if (null != modelDy) {
			return modelDy.getLong("id");
		}
		return 0l;
	}
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object source = e.getSource();
		// The URL is reset to the current context path only when the event source is a Save.
		if(source instanceof Save) {
			this.getModel().setValue(USERURL, RequestContext.get().getClientFullContextPath());
		}
	}
	

	/**
	 * 判断是否需要输入，还是选择“预算体系”
	 * @param e
	 */
	private void checkDataSource(PropertyChangedArgs e) {
		this.getModel().setValue(APPTYPE, null);
		this.getModel().setValue(MODELSOURCE, null);
		this.getModel().setValue(CONNECTTAG, null);
		this.getModel().setValue(NAME, null);
		this.getModel().setValue(NUMBER, null);
		this.getView().updateView();
		String id = String.valueOf(e.getChangeSet()[0].getNewValue());
		String accountId = RequestContext.get().getAccountId();
		String userType = (String)this.getModel().getValue(USERTYPE);
		// 如果选择的是当前数据中心那么就选择预算体系，否则是输入
		if(accountId.equals(id) && "1".equals(userType)) {
			// Writing "true" or "false" both set the cache key, which is what lets checkMustInput
			// pass.
			getPageCache().put(IS_SAME_DATA_SOURCE, "true");
			this.getView().setVisible(false, PHONENUMBER,BTN_CONNECT,NAME,NUMBER,PASSWORD,MODELSOURCENUM);
			this.getView().setVisible(true, MODELSOURCE);
		}else {
			getPageCache().put(IS_SAME_DATA_SOURCE, "false");
			this.getView().setVisible(true, PHONENUMBER,BTN_CONNECT,NAME,NUMBER,PASSWORD);
			this.getView().setVisible(false, MODELSOURCE);
		}
	}

	private void setUserType(PropertyChangedArgs e) {
		String type=String.valueOf(e.getChangeSet()[0].getNewValue());
		// Type "2" is the remote environment: the tag and URL are cleared, the credential fields
		// are shown and the URL is editable. Any other type returns to the current tenant with a
		// locked URL and a rebuilt combo.
		if("2".equals(type)) {
			this.getModel().setValue(USERTAG, null);
			this.getModel().setValue(USERURL, null);
			this.getView().setVisible(true, PHONENUMBER,BTN_CONNECT,NAME,NUMBER,PASSWORD);
			this.getView().setVisible(false, MODELSOURCE);
			this.getView().setEnable(true,USERURL);
		}else {
			this.getModel().setValue(USERTAG, RequestContext.get().getTenantId());
			this.getModel().setValue(USERURL, RequestContext.get().getClientFullContextPath());
			setDataCenterValue("1","1");
			this.getView().setVisible(false, PHONENUMBER,BTN_CONNECT,NAME,NUMBER,PASSWORD,MODELSOURCENUM);
			this.getView().setVisible(true, MODELSOURCE);
			this.getView().setEnable(true,BTN_SAVE);
			this.getView().setEnable(false,USERURL);
		}
		// Credentials and model-source number are cleared on every switch, so nothing carries over
		// between environments.
		this.getModel().setValue(MODELSOURCENUM, null);
		this.getModel().setValue(PHONENUMBER, null);
		this.getModel().setValue(PASSWORD, null);
	}
	
	/**
	 * 
	 * @param showType
	 * @param userType
	 */
	private void setDataCenterValue(String showType, String userType) {
		if("1".equals(showType)) {
			this.getModel().setValue(DATASOURCE, null);
		}
		try {
			String tenantId = RequestContext.get().getTenantId();
			List<Account> allAccounts = new ArrayList<>();
			if ("1".equals(userType)) {
				allAccounts = AccountUtils.getAllAccounts(tenantId);
			} else if ("2".equals(userType)) {
				allAccounts = getAllAccountsByOtherUrl();
			}
			List<ComboItem> comboItems = new ArrayList<>(16);
			for (Account account : allAccounts) {
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(account.getAccountName()));
				comboItem.setValue(account.getAccountId());
				comboItems.add(comboItem);
				getPageCache().put(account.getAccountId(), account.getAccountName());
			}
			ComboEdit comboEdit = this.getControl(DATASOURCE);
			comboEdit.setComboItems(comboItems);
		}catch(Exception e) {
			this.getView().showTipNotification(
					ResManager.loadKDString("数据中心获取失败，请检查目标环境地址是否正确。", "ISNgModelEditPlugin_22", "fi-bcm-formplugin", new Object[0]));
			LOG.error("ISNgModelEditPlugin get data source error", e);
		}
		
	}
	
    /**
     * 根据环境url获取环境数据中心下拉框（可见的环境id及其数据中心）
     * @return
     */
    private List<Account> getAllAccountsByOtherUrl(){
        String userurl = (String)this.getModel().getValue(USERURL);
        List<Account> accounts = new ArrayList<Account>(10);
        List<Pair<String, String>> pairs = null;
        Account account = null;
        try {
            pairs = ModelTransferHelper.listSiteAccounts(userurl);
        }catch(Exception e) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("数据中心获取失败，请检查目标环境地址是否正确。", "BcmModelCopyAndTransferPlugin_13", "fi-bcm-formplugin", new Object[0]));
            LOG.error("ISNgModelEditPlugin get data source error", e);
            return accounts;
        }
        for(Pair<String, String> pair : pairs) {
            account = new Account();
            account.setAccountName( new LocaleString(pair.p2).toString());
            account.setAccountId(pair.p1);
            accounts.add(account);
        }
        return accounts;
    }
	@Override
	public String getBizEntityNumber() {
		// Entity number used both by IOperationLog and for the log entry built in writeLog.
		return "bcm_isngmodel";
	}

	@Override
	public String getBizAppId() {
		return "";
	}
	@Override
	public void writeLog(String opName, String opDescriotion) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, Long.valueOf(getModelId()),
				getBizEntityNumber());
		logService.addLog(logInfo);
	}
}
