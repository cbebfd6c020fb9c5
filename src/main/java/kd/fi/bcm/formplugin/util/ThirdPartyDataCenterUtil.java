/*
 * Provides helpers for a third-party data center. They request an app token over HTTP with a JSON
 * body, read a credential lazily from a bundled properties resource, and tag AES-encrypted
 * passwords with a prefix so they are encrypted once and decrypted only when tagged. They also
 * check a feature permission for the current user. The methods are independent static calls, and
 * the only shared state is the cached credential field, filled once and reused.
 */
package kd.fi.bcm.formplugin.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferHelper;

public class ThirdPartyDataCenterUtil {


    private final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ThirdPartyDataCenterUtil.class);
    
    /**
     * http connect timeout(unit:ms)
     */
    private static final int HTTP_CONN_TIMEOUT = 3000;
    
    /**
     * http read timeout(unit:ms)
     */
    private static final int HTTP_READ_TIMEOUT = 10000;

    // 三方系统认证
    private volatile static String APP_SECU = null;
    /**
     * The prefix marks a stored value as already encrypted. Its 8 characters are what decrypterPwd
     * strips off.
     */
    private static final String DATA_PWD = "DataPwd_";
    
    /**
     * 向三方系统请求应用token，返回是否请求成功
     *
     * @param targetDomainContextUrl 三方系统路由
     * @param accountId 三方系统租户
     * @param appId 三方系统数据中心应用
     * @param securet 三方系统应用密钥
     */
    public static boolean getAppToken(String targetDomainContextUrl, String accountId, String appId, String securet) {
        Map<String, Object> requestBody = new HashMap<>(6);
        requestBody.put("appId", appId);
        requestBody.put("appSecuret", securet);
        requestBody.put("accountId", accountId);
        requestBody.put("language", "zh_CN");

        Map<String, String> restHeader = new HashMap<>(8);
        String response = "";
        try {
            // Posts with empty headers, a 3 s connect timeout and a 10 s read timeout. Any
            // exception is logged and rethrown as KDBizException with the same message.
            response = HttpClientUtils.postjson(targetDomainContextUrl + "/api/getAppToken.do", restHeader, JacksonUtils.toJson(requestBody), HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);
        } catch (Exception e) {
        	LOG.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        Map<String, Object> responseBody = (Map<String, Object>)JacksonUtils.fromJson(response, Map.class);

        // Only a state of "success" counts. Any other value, or a missing state, yields false.
        if ("success".equals(responseBody.get("state"))) {
            return Boolean.TRUE;
        } else {
            // A failure response without errorMsg logs "null" here and still returns false.
            LOG.info(String.valueOf(responseBody.get("errorMsg")));
            return Boolean.FALSE;
        }
    }
    
    public static String getThirdAppPassword() {
    	// Double-checked locking: the outer check skips the lock once the value is cached. The
    	// inner check stops two threads from both loading it, and the volatile field makes the
    	// assigned value visible to other threads.
    	if (Objects.isNull(APP_SECU)) {
    		synchronized (ModelTransferHelper.class) {
    			if (Objects.isNull(APP_SECU)) {
    				Properties p = new Properties();// 属性集合对象
    	            // The resource is read through OlapServiceHelper's class loader. An
    	            // IOException is wrapped in KDBizException, and the cached value is the fixed
    	            // prefix followed by the property value.
    	            try (InputStream in = OlapServiceHelper.class.getClassLoader().getResourceAsStream("bcm/cm.properties")){
    	            	p.load(in);// 将属性文件流装载到Properties对象中
    	            	APP_SECU = "APP_SECRET_PREFIX" + p.getProperty("lynt_cyru");
    	            }catch (IOException e) {
						throw new KDBizException(ThrowableHelper.toString(e));
					}
    			}
    		}
    	}
    	return APP_SECU;
    }
    
    /**
     * 加密密码
     */
    public static String encrypterPwd(String password) {
        // Already-tagged input is returned unchanged, so encrypting twice does not double-encrypt.
        // Example: "abc" becomes the prefix plus its AES text, and passing that result again
        // returns it as is.
        if (password.startsWith(DATA_PWD)) {
            return password;
        }
        return DATA_PWD + EncrypterFactory.getAesEncrypter().encrypt(password);
    }
    
    /**
     * 解密密码
     */
    public static String decrypterPwd(String password) {
        if (password.startsWith(DATA_PWD)) {
            // substring(8) removes exactly the prefix before decrypting. Untagged values are
            // treated as plain text and returned unchanged.
            password = password.substring(8);
            return EncrypterFactory.getAesEncrypter().decrypt(password);
        }
        return password;
    }
    
    
    /**
     * 校验当前用户在指定应用下的功能点权限
     * @param appId 应用ID
     * @param permItem 功能点ID
     * @return 无功能点权限时返回提示信息，有权限时返回空串
     */
	public static String checkSysPerm(String appId, String permItem) {
		// Checks the current user's permission on the bcm_tdp_datacenter entity for the given app.
		// Callers treat the empty string as allowed.
		boolean hasPermission = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), appId, "bcm_tdp_datacenter", permItem);
    	if(!hasPermission) {
    		return ResManager.loadKDString("您没有该操作权限，请授权后重新操作。", "ThirdPartyDataCenterPlugin_14", "fi-bcm-formplugin");
    	}
    	return "";
	}
    
}
