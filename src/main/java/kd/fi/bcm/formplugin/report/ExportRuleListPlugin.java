/*
 * Lists the current user's generated export files, stored as bcm_exporturllist rows, and lets the
 * user download them one by one or packed into one zip. When the list opens, rows whose url is
 * empty or no longer present in the temporary file cache are deleted, and the grid is refreshed.
 * The bar_download and bar_packdownload items query the url and filename of the selected rows and
 * send download actions to the client. They then delete the downloaded rows and write an operation
 * log that names the files after the model number.
 */
package kd.fi.bcm.formplugin.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 
 *导出规则插件
 */
public class ExportRuleListPlugin extends AbstractBaseListPlugin {

	
    /**
     * Created lazily in afterCreateNewData; being transient, it is left out of serialization of
     * the plugin.
     */
    transient  TempFileCache cache;
	
    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("bar_download");
		this.addItemClickListeners("bar_packdownload");
	}

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object modelId =  this.getView().getFormShowParameter().getCustomParam("modelId");
        Object type =  this.getView().getFormShowParameter().getCustomParam("ExportPageSource");
        // Rows are scoped to the model passed in and to the current user as creator, and are
        // narrowed by export page source only when a non-empty type is passed.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("creater", "=", getUserId());
        if (type != null && StringUtils.isNotEmpty(type.toString())) {
        	filter.and("type", "=", type);
		}
        DynamicObjectCollection urlList = QueryServiceHelper.query("bcm_exporturllist", "id,url", new QFilter[] {filter});
        if(this.cache == null) {
        	this.cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        List<Long> notExistsData = new ArrayList<>(urlList.size());
        for(DynamicObject row : urlList) {
        	String url = row.getString("url");
        	// A row counts as stale when it has no url or the cache no longer holds the file,
        	// because such a row can no longer be downloaded.
        	if(StringUtil.isEmptyString(url) || !this.cache.exists(url)) {
        		notExistsData.add(row.getLong("id"));
        	}
        }
        // Stale rows are removed before the grid refreshes, so the list shows only files that can
        // still be fetched.
        DeleteServiceHelper.delete("bcm_exporturllist", new QFilter[] {new QFilter("id", "in", notExistsData)});
        BillList billList = (BillList) this.getControl("billlistap");
        billList.refreshData();
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
    	super.itemClick(evt);
    	String key  = evt.getItemKey();
    	if ("bar_download".equals(key)) {
    		BillList billList = (BillList) this.getControl("billlistap");
    		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
    		if (!selectedRows.isEmpty()) {
    			// Only the selected ids are queried, and each url becomes its own client download
    			// action.
    			DynamicObjectCollection urlList = QueryServiceHelper.query("bcm_exporturllist", "url,filename", new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
    			for(DynamicObject row : urlList) {
    				this.getView().getService(IClientViewProxy.class).addAction("download", row.getString("url"));
    			}
			    // The rows are deleted once their downloads are queued, so each file is offered
			    // only once.
			    DeleteServiceHelper.delete("bcm_exporturllist", new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
                List<String> names = urlList.stream().map(item -> item.getString("filename")).collect(Collectors.toList());
				writeOpLog(names, OpItemEnum.BATCHEXPORT_DOWNLOAD.getName(), ResultStatusEnum.SUCCESS.getName());
    		}
    		
    		// Refresh and clear-selection run even when nothing was selected.
    		billList.refreshData();
    		billList.clearSelection();
    	}
    	
    	if ("bar_packdownload".equals(key)) {
    		BillList billList = (BillList) this.getControl("billlistap");
    		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
    		if (!selectedRows.isEmpty()) {
    			DynamicObjectCollection urlList = QueryServiceHelper.query("bcm_exporturllist", "filename,url", new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
    			// Keyed by file name, so if two selected rows share a file name, only the url of
    			// the later one is kept for the zip.
    			HashMap<String,String> fileNmUrlMap = new HashMap<>();
    			for(DynamicObject row : urlList) {
    				fileNmUrlMap.put(row.getString("filename"), row.getString("url"));
    			}
    			NewReportMultiExportService newReportMultiExportService = new NewReportMultiExportService();
				// The zip is named with a localized prefix followed by a 14-digit yyyyMMddHHmmss
				// timestamp.
				String zipUrl = newReportMultiExportService.zipFile(String.format(ResManager.loadKDString("批量导出报表文件%s", "ExportRuleListPlugin_0",
						"fi-bcm-formplugin", new Object[0]),new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())), fileNmUrlMap);
    			// A null zip URL means no download is offered, so the rows stay and nothing is
    			// logged.
    			if (zipUrl != null) {
    				this.getView().getService(IClientViewProxy.class).addAction("download", zipUrl);
    				DeleteServiceHelper.delete("bcm_exporturllist", new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
    				List<String> names = urlList.stream().map(item -> item.getString("filename")).collect(Collectors.toList());
    				writeOpLog(names, OpItemEnum.BATCHEXPORT_DOWNLOAD.getName(), ResultStatusEnum.SUCCESS.getName());
				}
    		}
    		
    		billList.refreshData();
    		billList.clearSelection();
    	}
    }
    
    @Override
    public void click(EventObject evt) {
		super.click(evt);
	}
    
    /**
     * @description 导出相关日志写入
     * @param names 导出文件名称
     * @param opName 操作名称
     * @param status 操作结果
     */
    private void writeOpLog(List<String> names, String opName, String status){
        // The log text starts with the model's number, looked up from the modelId param, followed
        // by a space.
        StringBuilder nameStr = new StringBuilder(MemberReader.findModelSNumberById(this.getView().getFormShowParameter().getCustomParam("modelId"))).append(" ");
        // All names except the last are followed by " | " and the last is appended bare, so names
        // a, b and c with model number M give "M a | b | c".
        for (int i = 0; i < names.size() - 1; i++) {
            nameStr = nameStr.append(names.get(i)).append(" | ");
        }
        if (!names.isEmpty()) {
            nameStr = nameStr.append(names.get(names.size()-1));
        }
        // The format puts a space after the name string but joins the operation name and the
        // status directly, e.g. "M a | b | c " + opName + status.
        String logs = String.format("%s %s%s", nameStr.toString(), opName , status);
        writeLogWithEntityNumber("bcm_exporturllist", opName, logs);
    }

    
}
