/*
 * Handles the network side of moving a model to another site: it lists the remote site's accounts,
 * logs in, uploads a packaged file as an attachment and starts the remote import, and it also
 * copies attachment files into the local temp directory. Login takes two steps: getLoginToken
 * calls getAppToken and then getAccessToken, and both read their payload through
 * extractResponseData. The access token returned is what uploadFileToRemoteApp and
 * executeRemoteImportModel take as a parameter. Failures in these calls are logged and rethrown as
 * KDBizException carrying a system error code from TransferMsgUtils. buildExceptionMsg formats
 * errors for display.
 */
package kd.fi.bcm.formplugin.model.transfer;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.TransferMsgUtils;

import org.apache.commons.io.FileUtils;

public class ModelTransferHelper {

    private final static Log LOG = LogFactory.getLog(ModelTransferHelper.class);

    /**
     * Connect timeout in milliseconds (3 s) for the login and account-list calls; the remote
     * import divides it by 3, giving 1000 ms.
     */
    private static final int HTTP_CONN_TIMEOUT = 3000;

    /**
     * Read timeout of 10,000 ms for the short JSON calls.
     */
    private static final int HTTP_READ_TIMEOUT = 1000 * 10;

    /**
     * 600,000 ms (10 minutes) is the read timeout for uploads; executeRemoteImportModel triples it
     * to 1,800,000 ms (30 minutes).
     */
    private static final int HTTP_FILEUPLOAD_TIMEOUT = 10 * 60 * 1000;

    /**
     * Turns one datacenter entry into Pair(accountId, accountName). listSiteAccounts uses it for
     * the full list and for the default entry.
     */
    private static volatile Function<Map<String, Object>, Pair<String, String>> toAccountInfo = x -> new Pair(x.get("accountId"), x.get("accountName"));

    /**
     * Shared static headers that mark the bodies of the two login posts as JSON; every caller
     * reads the same map.
     */
    private static Map<String, String> REST_HEADER;

    static {
        REST_HEADER = new HashMap<>(8);
        REST_HEADER.put("Content-Type", "application/json");
    }


    /**
     * Returns the name of the account whose id matches the request's account id, taken from the
     * list of the current site's own accounts. It returns an empty string when no account matches
     * and also when anything throws, such as a network error or a null current account id, so
     * callers cannot tell those cases apart.
     */
    public static String getCurrentSiteAccountName() {

        try {
            List<Pair<String, String>> accounts = listSiteAccounts(RequestContext.get().getClientFullContextPath());
            String curAccountId = RequestContext.get().getAccountId();
            for (Pair<String, String> x : accounts) {
                if (curAccountId.equals(x.p1)) {
                    return x.p2;
                }
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sends a GET to /auth/getAllDatacenters.do and expects a JSON array of objects with
     * accountId, accountName and default. Every entry must carry a default key, because toString
     * on a missing value throws. Example: entries A (false), B (true), C (false) give [B, A, C];
     * with no default entry the order is unchanged.
     */
    public static List<Pair<String, String>> listSiteAccounts(String domainContextUrl) throws Exception {

        String response = HttpClientUtils.get(domainContextUrl + "/auth/getAllDatacenters.do", HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);
        List<Map<String, Object>> accountsInfo = JacksonUtils.fromJson(response, List.class);
        List<Pair<String, String>> result = accountsInfo.stream().map(toAccountInfo).collect(Collectors.toList());

        // the default account, if any, is listed first
        Optional<Pair<String, String>> defaultAcct = accountsInfo.stream()
                                                                 .filter(x -> x.get("default").toString().equalsIgnoreCase(Boolean.TRUE.toString()))
                                                                 .map(toAccountInfo)
                                                                 .findFirst();
        if (defaultAcct.isPresent()) {
            List<Pair<String, String>> newResult = new ArrayList<>(2);
            newResult.add(defaultAcct.get());
            // Any entry with the same account id as the default is dropped here, so the default id
            // appears only once, at the head of the list.
            newResult.addAll(result
                    .stream()
                    .filter(x -> !x.p1.equals(defaultAcct.get().p1))
                    .collect(Collectors.toList()));
            return newResult;
        }
        return result;
    }


    /**
     * On any failure in either login step, the target URL, account and mobile are logged and
     * wrapped in the login-failed error; the password is never logged.
     */
    public static String getLoginToken(String targetDomainContextUrl,
                                       String accountId,
                                       String loginUserMobile,
                                       String password,
                                       String appId,
                                       String appPwd) {
        try {
            String appToken = getAppToken(targetDomainContextUrl, accountId, appId, appPwd);
            return getAccessToken(targetDomainContextUrl, accountId, appToken, loginUserMobile, password);
        } catch (Exception e) {
            LOG.error(String.format("failed_remote_login: url: %s, accountId: %s, loginMobile: %s",
                    targetDomainContextUrl, accountId, loginUserMobile), e);
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(TransferMsgUtils.loginRemoteFailed()));
        }
    }

    /**
     * Posts the app id, app secret (under the key "appSecuret" as written), account id and a fixed
     * language to /api/getAppToken.do, then returns data.app_token. The URL is built by plain
     * concatenation, not concatUrl.
     */
    private static String getAppToken(String targetDomainContextUrl,
                                      String accountId,
                                      String appId,
                                      String appPwd) throws IOException {
        Map<String, Object> requestBody = new HashMap<>(6);
        requestBody.put("appId", appId);
        requestBody.put("appSecuret", appPwd);
        requestBody.put("accountId", accountId);
        requestBody.put("language", "zh_CN");
        String response = HttpClientUtils.postjson(targetDomainContextUrl + "/api/getAppToken.do",
                REST_HEADER,
                JacksonUtils.toJson(requestBody),
                HTTP_CONN_TIMEOUT,
                HTTP_READ_TIMEOUT);
        return (String) extractResponseData(response).get("app_token");
    }

    /**
     * Logs in as the user with the app token from getAppToken, using the fixed logintype "2", and
     * returns data.access_token from the response.
     */
    private static String getAccessToken(String targetDomainContextUrl,
                                         String accountId,
                                         String appToken,
                                         String loginUserMobile,
                                         String password) throws IOException {
        Map<String, Object> requestBody = new HashMap<>(5);
        requestBody.put("user", loginUserMobile);
        requestBody.put("password", password);
        requestBody.put("apptoken", appToken);
        requestBody.put("accountId", accountId);
        requestBody.put("logintype", "2");
        String response = HttpClientUtils.postjson(targetDomainContextUrl + "/api/login.do",
                REST_HEADER,
                JacksonUtils.toJson(requestBody),
                HTTP_CONN_TIMEOUT,
                HTTP_READ_TIMEOUT);
        return (String) extractResponseData(response).get("access_token");
    }

    /**
     * Treats a response as successful only when state equals "success". In that case it returns
     * the data object; otherwise it throws with the server's errorMsg.
     */
    private static Map<String, Object> extractResponseData(String response) {
        Map<String, Object> responseBody = JacksonUtils.fromJson(response, Map.class);
        if ("success".equals(responseBody.get("state"))) {
            return (Map<String, Object>) responseBody.get("data");
        }
        throw new KDBizException((String) responseBody.get("errorMsg"));
    }

    /**
     * Uploads the file as a multipart form, sending the token in an accessToken header and the
     * flag api=true. The form holds the file stream, the local path as url, the CM application
     * number and a fixed form id. It returns the remote url on status "success". An "error"
     * status, an empty response or any other status throws. The catch wraps every one of these,
     * including the KDBizException for "error", into the upload-failed error.
     */
    public static String uploadFileToRemoteApp(String targetDomainContextUrl,
                                               String accessToken,
                                               File localFile,
                                               boolean isDelAfterUploaded) {

        Map<String, String> uploadHeader = new HashMap<>(4);
        uploadHeader.put("accessToken", accessToken);
        uploadHeader.put("api", "true");
        long tick = System.currentTimeMillis();
        FileInputStream inputStream = null;
        try {
            inputStream = FileUtils.openInputStream(localFile);
            List<HttpClientUtils.FormDataEntity> formDatas = new ArrayList<>();
            formDatas.add(new HttpClientUtils.FormDataEntity("file", inputStream, localFile.getPath()));
            formDatas.add(new HttpClientUtils.FormDataEntity("url", localFile.getPath()));
            formDatas.add(new HttpClientUtils.FormDataEntity("appId", ApplicationTypeEnum.CM.getAppnum()));
            formDatas.add(new HttpClientUtils.FormDataEntity("fId", "bcm_modelcopyandtransfer"));
            String requestFullUrl = concatUrl(targetDomainContextUrl, "/attachment/upload.do");
            String uploadResponse = HttpClientUtils.postFormData(requestFullUrl,
                    uploadHeader,
                    formDatas,
                    HTTP_CONN_TIMEOUT,
                    HTTP_FILEUPLOAD_TIMEOUT);
            // The token is masked as *** in logs; cost is the elapsed milliseconds since tick.
            LOG.info(String.format("upload_file with targetURL: %s, accessToken: %s, local File: %s, uploaded response: %s, cost: %s",
                    targetDomainContextUrl,
                    "***",
                    localFile.getPath(),
                    uploadResponse,
                    System.currentTimeMillis() - tick));
            if (StringUtils.isNotEmpty(uploadResponse)) {

                // Anonymous TypeReference subclass so Jackson keeps the Map<String, Object> type;
                // the getType override only delegates.
                Map<String, Object> uploadResponseJson = JacksonUtils.fromJson(uploadResponse, new TypeReference<Map<String, Object>>() {
                    @Override
                    public Type getType() {
                        return super.getType();
                    }
                });
                if ("success".equals(uploadResponseJson.get("status"))) {

                    // The stream is closed before the delete so the file is not held open while it
                    // is removed. The later close in finally has no effect on a stream that is
                    // already closed.
                    if (isDelAfterUploaded) {
                        inputStream.close();
                        FileUtils.forceDelete(localFile);
                    }
                    return uploadResponseJson.get("url").toString();
                }

                if ("error".equals(uploadResponseJson.get("status"))) {
                    throw new KDBizException(uploadResponseJson.get("description").toString());
                }
            }
            throw new IllegalStateException("upload file failed: " + uploadResponse);
        } catch (Exception e) {
            LOG.error(String.format("upload_file failed targetURL: %s, accessToken: %s, local File: %s, cost: %s",
                    targetDomainContextUrl,
                    "***",
                    localFile.getPath(),
                    System.currentTimeMillis() - tick),
                    e);
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(TransferMsgUtils.uploadFileFailed(e.getMessage())));
        } finally {
            // Runs on every path, so the file handle is released after both success and failure; a
            // close error is only logged.
            if (Objects.nonNull(inputStream)) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.error(e);
                }
            }
        }
    }

    /**
     * Posts the serialized ModelImportParam to /kapi/app/cm/modelTransfer with the token in an
     * access_token header. It returns normally only when the response is non-empty and its success
     * field reads as true.
     */
    public static void executeRemoteImportModel(String targetDomainContextUrl,
                                                ModelImportParam importParam,
                                                String accessToken) {

        Map<String, String> requestHeader = new HashMap<>(4);
        requestHeader.put("access_token", accessToken);
        String paramJson = JacksonUtils.toJson(importParam);
        long tick = System.currentTimeMillis();
        try {
            String response = HttpClientUtils.postjson(concatUrl(targetDomainContextUrl, "/kapi/app/cm/modelTransfer"),
                    requestHeader,
                    paramJson,
                    HTTP_CONN_TIMEOUT / 3,
                    HTTP_FILEUPLOAD_TIMEOUT * 3);
            LOG.info(String.format("upload_file with targetURL: %s, accessToken: %s, param: %s, uploaded response: %s, cost: %s",
                    targetDomainContextUrl,
                    "***",
                    paramJson,
                    response,
                    System.currentTimeMillis() - tick));
            // A null or empty body counts as failure before any JSON parsing.
            if (!StringUtils.isNotEmpty(response)) {
                LOG.error(String.format("model_transfer_remote_import failed targetURL: %s, accessToken: %s, param: %s with result: %s",
                        targetDomainContextUrl,
                        "***",
                        paramJson,
                        response));

                throw new IllegalStateException("open service call failed with empty response.");
            }
            Map<String, Object> responseJson = JacksonUtils.fromJson(response, new TypeReference<Map<String, Object>>() {
                @Override
                public Type getType() {
                    return super.getType();
                }
            });
            // parseBoolean accepts only "true", in any letter case; any other value means failure.
            // A missing success key throws on toString, which the catch below wraps.
            if (!Boolean.parseBoolean(responseJson.get("success").toString())) {

                LOG.error(String.format("model_transfer_remote_import failed targetURL: %s, accessToken: %s, param: %s on: %s",
                        targetDomainContextUrl,
                        "***",
                        paramJson,
                        responseJson.get("message"),
                        System.currentTimeMillis() - tick));
                throw new KDBizException(responseJson.get("message").toString());
            }

        } catch (Exception e) {
            LOG.error(String.format("model_transfer_remote_import failed targetURL: %s, accessToken: %s, param: %s, cost: %s",
                    targetDomainContextUrl,
                    "***",
                    paramJson,
                    System.currentTimeMillis() - tick),
                    e);
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(TransferMsgUtils.remoteImportModelFailed(e.getMessage())));
        }
    }


    /**
     * Copies an attachment from the file service into the temp directory and returns that file,
     * which the caller then owns. The name is the URL with "/" replaced by "_": "a/b/m.zip"
     * becomes "a_b_m.zip", and an existing file with that name is overwritten.
     */
    public static File downloadFile(String uploadFileUrl) {

        FileService fileService = FileServiceFactory.getAttachmentFileService();
        FileOutputStream output = null;

        File outFile = FileUtils.getFile(FileUtils.getTempDirectoryPath(), uploadFileUrl.replace("/", "_"));
        long tick = System.currentTimeMillis();

        // The check runs before the try, so a missing file raises this localized error directly
        // and is not wrapped or logged below.
        if (!fileService.exists(uploadFileUrl)) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件服务器不存在文件“%s”。", "ModelTransferHelper_0", "fi-bcm-formplugin", new Object[0]), uploadFileUrl));
        }

        // The input stream is closed by try-with-resources; the output stream is closed separately
        // in finally.
        try (InputStream inStream = new BufferedInputStream(fileService.getInputStream(uploadFileUrl))) {
            output = new FileOutputStream(outFile);
            byte[] buf = new byte[1024];
            int numBytesRead = 0;
            while ((numBytesRead = inStream.read(buf)) != -1) {
                output.write(buf, 0, numBytesRead);
            }
            return outFile;
        } catch (IOException e) {
            LOG.error("download_file failed on URL: " + uploadFileUrl, e);
            // Removes a partly written file so that a failed download leaves nothing behind.
            if (outFile.exists()) {
                try {
                    FileUtils.forceDelete(outFile);
                } catch (IOException de) {
                    LOG.error("failed_delete file:" + outFile.getPath(), de);
                }
            }
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(TransferMsgUtils.downloadFileFailed(uploadFileUrl)));
        } finally {
            // Logs the cost on both success and failure.
            LOG.info(String.format("download_file with targetURL: %s, local File: %s, cost: %s",
                    uploadFileUrl,
                    outFile.getPath(),
                    System.currentTimeMillis() - tick));
            if (null != output) {
                try {
                    output.close();
                } catch (IOException e) {
                    LOG.error("download_file failed on URL: " + uploadFileUrl, e);
                }
            }
        }
    }


    /**
     * Joins the context URL and the path, dropping one trailing "/" from the context URL. Example:
     * "ctx/" plus "/x.do" gives "ctx/x.do". The path is expected to start with "/". Either part
     * being empty throws.
     */
    private static String concatUrl(String domainContext, String path) {
        boolean valid = StringUtils.isNotEmpty(domainContext) && StringUtils.isNotEmpty(path);
        if (!valid) {
            throw new IllegalArgumentException("param domainContext or path is empty");
        }

        if (domainContext.endsWith("/")) {
            return domainContext.substring(0, domainContext.length() - 1) + path;
        }
        return domainContext + path;
    }


    /**
     * Keeps only stack frames whose class name starts with kd.fi.bcm. Simple mode renders each
     * frame as "File.java:line"; otherwise the frame's full toString is used. A stackLimit of zero
     * or less keeps all frames. Example: five matching frames with a limit of 2 keep the first
     * two. The result is the localized prefix, the message, the trace id in brackets, and then the
     * frames joined by commas.
     */
    public static String buildExceptionMsg(final Throwable e, final int stackLimit, final boolean isSimple) {
        List<String> stackMsgs = Arrays.stream(e.getStackTrace())
                                       .filter(ele -> Objects.nonNull(ele.getClassName()) && ele.getClassName().startsWith("kd.fi.bcm"))
                                       .map(ele -> isSimple ?
                                               String.format("%s:%s", ele.getFileName(), ele.getLineNumber()) :
                                               ele.toString())
                                       .collect(Collectors.toList());
        if (stackLimit > 0) {
            stackMsgs = stackMsgs.subList(0, Math.min(stackMsgs.size(), stackLimit));
        }
        return String.format("%s %s[%s] %s",
                unexpectedError(),
                e.getMessage(),
                RequestContext.get().getTraceId(),
                String.join(",", stackMsgs));
    }

    /**
     * Localized prefix loaded by resource key ModelTransferHelper_1 from the fi-bcm-formplugin
     * resources.
     */
    public static String unexpectedError() {
        return ResManager.loadKDString("未知异常：", "ModelTransferHelper_1", "fi-bcm-formplugin", new Object[0]);
    }
}
