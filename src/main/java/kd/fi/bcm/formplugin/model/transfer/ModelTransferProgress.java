/*
 * Stores a transfer's percent and message as JSON in the form view's page cache, keyed by the page
 * id so each page keeps its own progress. cache writes the current state, and fromCache reads it
 * back, returning null when nothing has been stored.
 */
package kd.fi.bcm.formplugin.model.transfer;

import java.util.Objects;
import java.util.function.Function;

import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.json.JacksonUtils;

public class ModelTransferProgress {

    public static final String PROGRESS_CACHE_ID = "model_transfer_progress";

    /**
     * The key is the cache id followed directly by the view's page id.
     */
    private static Function<IFormView, String> buildCacheKey = v -> PROGRESS_CACHE_ID + v.getPageId();
    private int percent;
    private String message;

    /**
     * No-argument constructor used when fromCache rebuilds the object from JSON.
     */
    public ModelTransferProgress() {
    }

    public ModelTransferProgress(int percent, String message) {
        this.percent = percent;
        this.message = message;
    }

    /**
     * Returns null when the page has no stored progress or the stored value is empty.
     */
    public static ModelTransferProgress fromCache(IFormView view) {
        String s = view.getPageCache().get(buildCacheKey.apply(view));
        if (StringUtils.isNotEmpty(s)) {
            return JacksonUtils.fromJson(s, ModelTransferProgress.class);
        }
        return null;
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

    public void cache(IFormView view) {
        // A null view is ignored, so nothing is written.
        if (Objects.nonNull(view)) {
            view.getPageCache().put(buildCacheKey.apply(view), JacksonUtils.toJson(this));
        }
    }
}
