/*
 * Copies a scheme's attachments onto its snapshot copy. copyFile2New reads the old scheme's
 * attachment rows through getTempUrl and downloads each file into memory. It hands the bytes to
 * newContractModelTempFile, which puts them in the temporary file cache and builds the upload
 * metadata. copyFile2New then moves that temporary file into the file service under the new scheme
 * and saves a matching bos_attachment row. Only schemes whose source number is JQ or EXCEL get
 * their attachments copied; any other scheme returns before the attachment query.
 */
package kd.fi.bcm.formplugin.intergration.scheme.handle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.olap.util.ByteArrayInputStream;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件相关的处理类
 *
 */
public class AttachmentHandle {
	private static final Log logger = LogFactory.getLog(AttachmentHandle.class);
    /**
     * 生成快照版本时候的文件复制和添加
     *
     * @param oldschemeid 原方案id
     * @param schemeId 新方案copy后的id
     * @param versionnumber 版本编码
     */
    public static void copyFile2New(Long oldschemeid, long schemeId, String versionnumber) {
	    DynamicObject isscheme = BusinessDataServiceHelper.loadSingle(oldschemeid, "bcm_isscheme");
	    String srcNumber = isscheme.getString("issrc.number");
	    if (!"JQ".equals(srcNumber) && !"EXCEL".equals(srcNumber)) {
	        return;//仅JQ和EXCEL来源的方案复制附件
        }
        // Each row carries the id used to fetch the stored file, plus the name, extension and uid
        // that are reused for the copy.
        DynamicObjectCollection oldFiles = getTempUrl(oldschemeid);
        for (DynamicObject oldFile : oldFiles) {
	        // For "report.xlsx" and version "V2.1" the copy is named "report_V2.xlsx"; the version
	        // goes before the last dot of the name, or at its end when the name has no dot.
	        String oldName = oldFile.getString("fAttachmentName");
	        int dot = oldName.lastIndexOf('.');
	        // Only the part of the version before its first dot is used; a version with no dot,
	        // such as V3, is used whole, giving the suffix _V3.
	        String suffix = "_" + versionnumber.split("\\.")[0];
            String tempName = dot < 0 ? oldName + suffix : oldName.substring(0, dot) + suffix + oldName.substring(dot);
            String fileType = oldFile.getString("fExtName");
            String id = oldFile.getString("id");
            String originalUid = oldFile.getString("fnumber");
            //原信息
            AttachmentDto attachmentInfo = AttachmentServiceHelper.getAttachmentInfoByAttPk(id);
            String resourcePath = attachmentInfo.getResourcePath();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is read into memory here and then re-wrapped as an input stream for
            // the temporary cache.
            FileServiceFactory.getAttachmentFileService().download(resourcePath, out, null);
            InputStream in = new ByteArrayInputStream(out.toByteArray());
            //获得新信息
            Map<String, Object> url = newContractModelTempFile(tempName, fileType, in, originalUid);
            String tempurl = (String) url.get("url");
            //保存到附件存储器中
            String urlstr = AttachmentServiceHelper.saveTempToFileService(tempurl, "bcm", "bcm_isscheme",
                    schemeId, tempName, false, true);
            //创建新的附件单据
            DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            dynObj.set("fBillType", "bcm_isscheme");
            // The new row takes the uid, name, type, size, creator and times built in
            // newContractModelTempFile, so the copy gets its own uid rather than the old one.
            dynObj.set("fnumber", url.get("uid"));
            // fInterID and fBillType tie the row to the new scheme with the same values getTempUrl
            // filters on, so a later copy of that scheme finds these rows.
            dynObj.set("fInterID", schemeId);
            dynObj.set("fFileId", urlstr);
            dynObj.set("fAttachmentName", url.get("name"));
            dynObj.set("fExtName", url.get("type"));
            dynObj.set("fAttachmentSize", url.get("size"));
            dynObj.set("FBillStatus", "A");
            dynObj.set("fCreateMen_Id", url.get("creator"));
            dynObj.set("fCreateTime", url.get("createdate"));
            dynObj.set("fModifyMen_Id", url.get("creator"));
            dynObj.set("fModifyTime", url.get("lastModified"));
            dynObj.set("fattachmentpanel", "attachmentpanelap");
            SaveServiceHelper.save(new DynamicObject[]{dynObj});
        }
    }
    /**
     * 临时存储附件
     *
     * @param fileName 文件名(含后缀)
     * @param fileType 后缀
     * @param in       文件流
     * @param originalUid 原附件的uid
     */
    private static Map<String, Object> newContractModelTempFile(String fileName, String fileType, InputStream in, String originalUid) {
        Map<String, Object> contractMap = new HashMap<>();
        //上传实体
        contractMap.put("entityNum", "bcm_isscheme");
        //时间戳 长整型
        long time = System.currentTimeMillis();
        contractMap.put("createdate", time);
        contractMap.put("lastModified", time);
        //用户id
        String userId = RequestContext.get().getUserId();
        contractMap.put("creator", userId);
        //文件名称
        contractMap.put("name", fileName);
        //文件大小
        try {
            // The size is read before the stream is handed to saveAsUrl below, while nothing has
            // been read from it yet; an IOException becomes a localized business exception.
            contractMap.put("size", in.available());
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("获取附件大小失败", "ISSchemeNewVersionPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        //上传状态
        contractMap.put("status", "success");
        //文件类型，如：doc/docx
        contractMap.put("type", fileType);
        //rc-upload-时间戳-原uid最后一个"-"之后的部分
        StringBuilder uid = new StringBuilder();
        uid.append("rc-upload-");
        uid.append(time);
        uid.append("-");
        // Example: the original uid rc-upload-123-7 with time 456 gives rc-upload-456-7, keeping
        // only the part after the last dash.
        int index = originalUid.lastIndexOf("-");
        String numberIndex = null;
        if (index != -1) {
            numberIndex = originalUid.substring(index + 1);
        }
        uid.append(numberIndex);
        contractMap.put("uid", uid.toString());
        //域名地址 URL
        StringBuilder newUrl = new StringBuilder();
        // The returned url is the client context path, then exactly one slash, then the relative
        // url from the temporary cache.
        newUrl.append(RequestContext.get().getClientFullContextPath());
        //判断url最后是否为/
        if (!newUrl.toString().endsWith("/")) {
            newUrl.append("/");
        }
        //临时附件的url
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The expiry argument evaluates to 7200; copyFile2New moves the file into the file service
        // right after this returns.
        String tempUrl = tempFileCache.saveAsUrl(fileName, in, 60 * 60 * 2);
        newUrl.append(tempUrl);
        contractMap.put("url", newUrl.toString());
        return contractMap;
    }

    /**
     * The scheme id is compared as a string against fInterID, and the selected fields are the ones
     * copyFile2New reads from each row.
     */
    private static DynamicObjectCollection getTempUrl(Long schemeId) {
        return QueryServiceHelper.query("bos_attachment", "id,fAttachmentName,fExtName,fnumber", new QFilter[]{
                new QFilter("fbilltype", "=", "bcm_isscheme"), new QFilter("fInterID", "=", String.valueOf(schemeId))
        });
    }
}
