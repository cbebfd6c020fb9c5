/*
 * Decides whether a form may open on the current platform. `check` gates the group report,
 * financial analysis and scheme list forms behind license checks. `checkByVersion` returns a
 * message that blocks certain forms on older platforms, and `lessThanV6` picks the edit-lock
 * scheme. All three start from `getPlatFormVersion`, which reads the cosmic_bos row loaded by
 * `VersionService`. Versions are compared as text with `compareToIgnoreCase` against the constants
 * here, and an empty version counts as below every threshold.
 */
package kd.fi.bcm.formplugin.licence;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.fs.util.StringUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 1、集团报表&las产品，4.0及以上的platform才需要判断权限，涉及form和list 2、<br>
 * fidm和far 应用，如果低于的platform的版本5.0.011.0，表单显示不一致
 *
 */
public class BcmLicenceControl {
	private static final String PLATFORM_VERSION = "4.0.000.0";		//用来判断是否校验集团报表和far的版本
	public static final String FIDIMANDFAR_VERSION = "5.0.011.0";	//用来判断多维和财务分析的版本
	public static final String RPA_VERSION = "5.0.011.0";			//用来判断RPA的方案配置版本
	private static final String SHOW_LOCK_VERSION = "6.0.0";		// 校验平台版本号，不低于该版本则透出处理锁

	/**
	 * Form ids whose license is always checked against the one business object bcm_report_list,
	 * whichever of them is opened.
	 */
	private static List<String> bcmLic = Arrays.asList("bcm_report_list", "bcm_cslreport_list",
			"bcm_rptadjustentry_merge", "bcm_rptadjustentry_offset", "bcm_report_search", "bcm_rptadjustquery_list",
			"bcm_cwpreport_list", "bcm_checkrecordlist", "bcm_rptadjustentry_djust");
	/**
	 * Form ids routed to `checkFarAppLicense`, which checks against far_analysis_list.
	 */
	private static List<String> FARLIC = Collections.singletonList("far_myanalysislist");
	/**
	 * Form ids routed to `checkSpecialLicense`.
	 */
	private static List<String> SPECIAL_LIC = Collections.singletonList("bcm_isrptschemelist");

	// 版本低于5.0.011.0时，以下列表中的form可以正常显示
	private static Set<String> lowVersionshowPage = new HashSet<>(Collections.singletonList("fidm_model"));

	public static LicenseCheckResult check(String appId, String formId) {
		// 判断是否集团和LAS
		if (bcmLic.contains(formId)) {
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			if (StringUtils.isEmpty(appId)) {
				appId = ApplicationTypeEnum.CM.getAppnum();
			}
			String platFormVersion = getPlatFormVersion();
			if (StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(PLATFORM_VERSION) > 0) {
				// `AppMetadataCache` turns the application number into its id; every report form
				// shares bcm_report_list as the business object.
				return LicenseServiceHelper.checkByAppAndBizObj(AppMetadataCache.getAppInfo(appId).getId(), "bcm_report_list", userId);
			}
			return new LicenseCheckResult(true, "1");
		} else if (FARLIC.contains(formId)) {  // 判断是否财务分析
			return checkFarAppLicense(appId);
		}else if(SPECIAL_LIC.contains(formId)){  /** 其他特殊权限的校验 */
			return checkSpecialLicense();
		}
		return null;
	}


	/**
	 * 特殊权限的校验:
	 * RPA：根据许可产品版本判断是否需要校验权限，版本大于1.0时才校验
	 * @return
	 */
	private static LicenseCheckResult checkSpecialLicense() {
		// Stays null, so no check applies, when the licensed product version is 1.0 or lower:
		// "1.5" triggers the PRO_CMRPA group check, while "1.0" does not.
		LicenseCheckResult re = null;
		String productVersion = LicenseServiceHelper.getProductVersion();
		// `trim` strips surrounding spaces so `BigDecimal` can parse the version as a number.
		BigDecimal licenseVersion = new BigDecimal(productVersion.trim());
		//1. RPA：注意根据版本判断是否需要校验权限
		if (licenseVersion.compareTo(new BigDecimal("1.0")) > 0) {
			re = LicenseServiceHelper.checkPerformGroup("PRO_CMRPA");
		}

		return re;
	}

	private static LicenseCheckResult checkFarAppLicense(String appId) {
		// Mirrors the report branch of `check`, but defaults to the FAR application and checks the
		// far_analysis_list business object.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		if (StringUtils.isEmpty(appId)) {
			appId = ApplicationTypeEnum.FAR.getAppnum();
		}
		String platFormVersion = getPlatFormVersion();
		if (StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(PLATFORM_VERSION) > 0) {
			return LicenseServiceHelper.checkByAppAndBizObj(AppMetadataCache.getAppInfo(appId).getId(),
					"far_analysis_list", userId);
		}
		return new LicenseCheckResult(true, "1");
	}


	/**
	 * Takes the row whose product number is cosmic_bos. With no such row it returns an empty
	 * string, which each caller treats as an old platform.
	 */
	public static String getPlatFormVersion() {
		List<Version> versions = VersionService.getVersionInfos();
		Version versionInfo = versions.stream().filter(x -> Objects.equals(x.getProductNumber(), "cosmic_bos")).findAny().orElse(null);
		if(null != versionInfo){
			return versionInfo.getVersion();
		}
		return "";
	}

	/** 版本控制
	 * 1、RPA----'bcm_isrptschemelist'低于5.0.011.0 默认不展示
	 * 2、fidm 和far模块，根据表单id进行控制，默认低于5.0.011.0不展示
	 *  */
	public static String checkByVersion(FormShowParameter fs) {
		// RPA is tested first, and the fidm/far check runs only when RPA gives no message. So at
		// most one message comes back, and null means the form may show.
		String platFormVersion = getPlatFormVersion();

		String msg = checkRPA(fs, platFormVersion);
		if(StringUtils.isEmpty(msg)){
			msg = checkFidmAndFar(fs, platFormVersion);
		}

		return msg;
	}

	private static String checkRPA(FormShowParameter fs, String platFormVersion){
		String formId = fs.getFormId();
		//1、RPA----'bcm_isrptschemelist'低于5.0.011.0 默认不展示（根据全局参数isShowRPA控制）
		if("bcm_isrptschemelist".equals(formId)){
			if(StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(RPA_VERSION) >= 0){
				return null;
			}
			boolean isShowRPA = ConfigServiceHelper.getGlobalBoolParam("isShowRPA");
			if(!isShowRPA){
				return String.format(ResManager.loadKDString("请升级平台版本到%s及以上后，获取许可重试","BcmLicenceControl_1",
						"fi-bcm-formplugin",new Object[]{}), FIDIMANDFAR_VERSION);
			}
		}

		return null;
	}

	private static String checkFidmAndFar(FormShowParameter fs, String platFormVersion){
		//平台版本大于指定版本，不受控制
		if(StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(FIDIMANDFAR_VERSION) >= 0){
			return null;
		}

		String formId = fs.getFormId();
		// The shown form id is checked first. If it passes and the parameter is a list, the list's
		// bill form id is checked too, so a list whose own id is not fidm or far but whose bill
		// form is still gets blocked.
		String msg = checkFidmAndFar(formId);
		if(StringUtils.isEmpty(msg)){
			//解决部分缓存表单是基础资料列表，但bill表单是多维的情况
			if(fs instanceof ListShowParameter){
				String billFormId = ((ListShowParameter) fs).getBillFormId();
				return checkFidmAndFar(billFormId);
			}
		}

		return msg;
	}

	/**
	 * Blocks only ids starting with fidm or far, except those in `lowVersionshowPage`: fidm_model
	 * returns null, while any other fidm id returns the upgrade message citing 5.0.011.0.
	 */
	private static String checkFidmAndFar(String page) {
		if (StringUtils.isEmpty(page)) {
			return null;
		}
		if (!(page.startsWith("fidm") || page.startsWith("far"))) {
			return null;
		}
		if(lowVersionshowPage.contains(page)){
			return null;
		}
		return String.format(ResManager.loadKDString("请升级平台版本到%s及以上后，获取许可重试","BcmLicenceControl_1",
				"fi-bcm-formplugin",new Object[]{}), FIDIMANDFAR_VERSION);
	}

	/**
	 * 如果平台版本低于6.0.0，返回true，使用原互斥方案（fp控制保存时锁登记） 否则返回false，使用处理锁方案进行编辑互斥
	 */
	public static boolean lessThanV6() {
		// `ThreadCache` keeps the result under "lessThanV6", so the version query runs once per
		// thread. An empty version yields true, and "6.0.0" or above yields false.
		return (Boolean) ThreadCache.get("lessThanV6", () -> {
			String version = getPlatFormVersion();
			if(StringUtils.isNotEmpty(version) && version.compareToIgnoreCase(SHOW_LOCK_VERSION) >= 0) {
				return false;
			}
			return true;
		});
	}

}
