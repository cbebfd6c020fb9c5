/*
 * Holds the progress of a data import: a percent, a message, info lines and per-row ImportResult
 * details. It stores this in a form view's page cache as JSON. cache() writes under a key made of
 * a fixed prefix plus the view's page id, so each page keeps its own progress. fromCache() reads
 * the same key back and deserializes it, and returns null when nothing is stored.
 */
package kd.fi.bcm.formplugin.database;

import java.util.List;
import java.util.function.Function;

import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.formplugin.database.vo.ImportResult;

public class HBLDataImportProgress {
    /**
     * Prefix of the page-cache key; for page id "abc" the key is "data_import_progressabc".
     */
    public static final String PROGRESS_CACHE_ID = "data_import_progress";

    //进度
    private int percent;
    //进度信息
    private String message;

    private List<String> infoList;
    private List<ImportResult> detailInfoList;

    public HBLDataImportProgress(){

    }
    public HBLDataImportProgress(int percent){
        this.percent = percent;
    }
    public HBLDataImportProgress(int percent, String message){
        this.percent = percent;
        this.message = message;
    }
    public HBLDataImportProgress(int percent,List<String> infoList,List<ImportResult> detailInfoList, String message ){
        this.percent = percent;
        this.infoList = infoList;
        this.detailInfoList = detailInfoList;
        this.message = message;
    }

    public int getPercent() {
        return percent;
    }
    public void setPercent(int percent) {
        this.percent = percent;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<String> infoList) {
        this.infoList = infoList;
    }

    public List<ImportResult> getDetailInfoList() {
        return detailInfoList;
    }

    public void setDetailInfoList(List<ImportResult> detailInfoList) {
        this.detailInfoList = detailInfoList;
    }

    /**
     * Shared by cache and fromCache, so writer and reader always address the same entry for a
     * given view.
     */
    private static Function<IFormView, String> buildCacheKey = v -> PROGRESS_CACHE_ID + v.getPageId();

    public void cache(IFormView view){
        view.getPageCache().put(buildCacheKey.apply(view), JacksonUtils.toJson(this));
    }

    public static HBLDataImportProgress fromCache(IFormView view){
        String s = view.getPageCache().get(buildCacheKey.apply(view));
        // A missing or empty entry yields null, so callers must handle the no-progress case.
        if(StringUtils.isNotEmpty(s)){
            return JacksonUtils.fromJson(s, HBLDataImportProgress.class);
        }
        return null;
    }

}
