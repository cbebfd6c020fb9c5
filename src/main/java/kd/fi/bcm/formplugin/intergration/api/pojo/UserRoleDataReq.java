/*
 * Holds one user role sync request as five fields. A static check tells whether the request or any
 * of its four string fields is empty, and a static helper rewrites the group name in place before
 * the request is used.
 */
package kd.fi.bcm.formplugin.intergration.api.pojo;

import java.io.Serializable;

import kd.fi.bcm.formplugin.intergration.api.util.BeanUtil;

public class UserRoleDataReq implements Serializable {
	private static final long serialVersionUID = 1L;

	// 应用标识
	private String appModule;
	// 集团名称
	private String userGroupName;
	// 用户账号
	private String userAccount;
	// 同步类型
	private String syncType;
	// 用户ID
	private Long userId;

	public String getAppModule() {
		return appModule;
	}

	public void setAppModule(String appModule) {
		this.appModule = appModule;
	}

	public String getUserGroupName() {
		return userGroupName;
	}

	public void setUserGroupName(String userGroupName) {
		this.userGroupName = userGroupName;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getSyncType() {
		return syncType;
	}

	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * Returns true when the request itself, or any of appModule, userAccount, userGroupName or
	 * syncType, counts as empty under BeanUtil.isEmpty. userId is not checked, so a request with a
	 * null userId still passes.
	 */
	public static Boolean checkReqIsEmpty(UserRoleDataReq req) {
		if (BeanUtil.isEmpty(req)) {
			return true;
		}
		if (BeanUtil.isEmpty(req.getAppModule()) || BeanUtil.isEmpty(req.getUserAccount())
				|| BeanUtil.isEmpty(req.getUserGroupName()) || BeanUtil.isEmpty(req.getSyncType())) {
			return true;
		}
		return false;
	}

	/**
	 * 转换集团名称
	 */
	public static void transformUserGroupName(UserRoleDataReq req) {
		// The request must be non-null because it is dereferenced directly. FR becomes UAT_HWFIN
		// and SFM becomes UAT_LOCAL. Any other name, including null, is left unchanged.
		String name = req.getUserGroupName();
		if ("FR".equals(name)) {
			req.setUserGroupName("UAT_HWFIN");
		} else if ("SFM".equals(name)) {
			req.setUserGroupName("UAT_LOCAL");
		}

	}

	@Override
	public String toString() {
		// userId is quoted like the string fields, so a null id prints as 'null'.
		return "UserRoleDataReq{" + "appModule='" + appModule + '\'' + ", userGroupName='" + userGroupName + '\''
				+ ", userAccount='" + userAccount + '\'' + ", syncType='" + syncType + '\'' + ", userId='" + userId
				+ '\'' + '}';
	}
}
