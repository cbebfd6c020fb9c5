/*
 * Imports custom property values for dimension members from an uploaded Excel workbook and saves
 * them as bcm_dimcustompro_value records. The opening form passes entityName, dimId and modelId,
 * and afterCreateNewData copies them into the page cache. upload stores the uploaded file's URL. A
 * click on the import button reads that file back from the temporary file cache and runs
 * importCusProValues inside one transaction. The import checks each sheet's header, checks and
 * saves data rows in batches, and finally copies the saved values onto shared members of the same
 * source members, while a returned message or an exception rolls the whole transaction back.
 */
package kd.fi.bcm.formplugin.dimension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description 自定义基础资料属性导入成员值
 */
public class CustomProImpPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * 日志
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(CustomProImpPlugin.class);

    /**
     * 导入按钮
     */
    private static final String IMPORT_BTN = "import";

    /**
     * 表头值
     */
    private static final List<String> HEADER_VALUE = Arrays.asList("dimension.number", "dimension.name",
            "member.number", "member.name");

    /**
     * 当前批次首行行号
     */
    private int batchRowStart = 3;

    /**
     * Registers click handling for the import button and an upload listener on the attachment
     * panel; the upload callback is what makes a file available to the import.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(IMPORT_BTN);

        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityName= (String) formShowParameter.getCustomParam("entityName");
        String dimId = (String) formShowParameter.getCustomParam("dimId");
        // The cast unboxes the parameter, so the opening form must pass modelId as a Long; a null
        // or another type fails here.
        long modelId = (long) formShowParameter.getCustomParam("modelId");

        // Stored as strings because the page cache holds strings; saveCustomProValues parses them
        // back during the import, so this must have run before any import click.
        this.getPageCache().put("entity_name",entityName);
        this.getPageCache().put("dim_id",dimId);
        this.getPageCache().put("model_id",String.valueOf(modelId));
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // Only the first URL of the event is kept, and a later upload replaces it, so the import
        // reads whichever file was uploaded last.
        String fullFileName = (String) ((Map) evt.getUrls()[0]).get("url");
        this.getPageCache().put("CustomProImpPlugin_file_url", fullFileName);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        if (!(source instanceof Button)) {
            return;
        }
        if (IMPORT_BTN.equals(((Button) source).getKey())) {
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable)
                    CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream inputStream=null;
            try {
                String fileUrl = this.getPageCache().get("CustomProImpPlugin_file_url");
                // A click before any upload only shows a tip; nothing is read or saved.
                if (fileUrl == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先上传文件", "CustomProImpPlugin_0",
                                    "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                // The temporary file cache is addressed by the configKey and id query parameters
                // of the upload URL, so the query string is split into key=value pairs; for
                // example "configKey=a&id=b" gives {configKey=a, id=b}.
                URL url = new URL(fileUrl);
                String queryStr = url.getQuery();
                String[] reqParams = queryStr.split("&");
                Map<String, String> map = new HashMap<>(reqParams.length);
                for (String param : reqParams) {
                    String[] p = param.split("=");
                    map.put(p[0], p[1]);
                }
                TempFileCacheDownloadable.Content content = null;
                // A failed lookup and a missing entry are both reported with the same "upload a
                // file first" message.
                try {
                    content = fileCache.get(map.get("configKey"), map.get("id"));
                } catch (Exception key) {
                    throw new KDBizException(
                            ResManager.loadKDString("请先上传文件", "CustomProImpPlugin_0",
                                    "fi-bcm-formplugin", new Object[0]));
                }
                if (content == null) {
                    throw new KDBizException(
                            ResManager.loadKDString("请先上传文件", "CustomProImpPlugin_0",
                                    "fi-bcm-formplugin", new Object[0]));
                }
                inputStream = content.getInputStream();
                // All saves made by the import share this one required transaction, so a
                // validation message or an exception marks it for rollback and undoes batches that
                // earlier calls already saved.
                try(
                        TXHandle tx = TX.required();
                ){
                    try {
                        String msg = importCusProValues(inputStream);
                        if (StringUtils.isNotEmpty(msg)) {
                            tx.markRollback();
                            this.getView().showTipNotification(msg);
                            return;
                        }
                        // Only a fully successful import returns true to the parent form and
                        // closes this view.
                        this.getView().returnDataToParent(true);
                        this.getView().close();
                    } catch (Exception e) {
                        tx.markRollback();
                        throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode("Failed to save data: " + e.getMessage()));
                    }
                }
            }catch (Exception e){
                // Every failure, including the wrapped save error and the "upload a file first"
                // errors, is logged and rethrown as a business exception that carries only the
                // message.
                LOG.error("error",e);
                throw new KDBizException(e.getMessage());
            }finally {
                // The content stream is closed whatever happened; a failure while closing is
                // swallowed.
                try {
                    if (inputStream!=null) {
                        inputStream.close();
                    }
                }catch (Exception e){}
            }
        }
    }

    /**
     * Reads every sheet of the uploaded workbook: row 0 is the header of codes, row 1 is skipped,
     * and data rows are checked and saved in batches of 1000. Returns the first validation
     * message, or an empty string when all rows were saved. On a message the caller rolls back
     * the batches already saved.
     */
    private String importCusProValues(InputStream inputStream) throws IOException {
        // These collections live for the whole import across all sheets. list holds the current
        // batch of rows, cusNum2Ids maps property code to property id, and row2Nums maps column
        // index to header code. waitSaveMemNums collects every saved (member id, property id,
        // value) triple for the shared-member step.
        List<List<String>> list = new ArrayList<>(128);
        Map<String,Long> cusNum2Ids = new HashMap<>(16);
        Map<Integer,String> row2Nums = new HashMap<>(16);
        List<MutableTriple<Long,Long,String>> waitSaveMemNums = new ArrayList<>(128);

        FormShowParameter formShowParameter=getView().getFormShowParameter();
        String entityName= (String) formShowParameter.getCustomParam("entityName");
        String dimId = (String) formShowParameter.getCustomParam("dimId");
        long modelId = (long) formShowParameter.getCustomParam("modelId");

        MemberReader.getDimensionDynById(Long.parseLong(dimId));
        // memNums holds every member number, shared ones included, and is used only to check
        // column 2. num2Ids keeps only non-shared members, with the first one winning on duplicate
        // numbers, so values are stored against the stored member's id.
        Map<Long, IDNumberTreeNode> members=MemberReader.getAllNodeFromCache(entityName, modelId);
        Set<String> memNums=members.values().stream()
                .map(x-> x.getNumber()).collect(Collectors.toSet());
        Map<String,Long> num2Ids=members.values().stream().filter(x->StorageTypeEnum.SHARE!=x.getStorageType())
                .collect(Collectors.toMap(x->x.getNumber(),y->y.getId(),(v1,v2)->v1));

        // Existing value records of this model and dimension are loaded once and indexed by
        // "memberId_propertyId" (later duplicates win) and by record id. saveCustomProValues adds
        // each record it creates to both maps, so later rows, batches and the shared-member step
        // see records made earlier in the same import.
        QFilter qf=new QFilter("model","=",modelId);
        qf.and("dimension","=",Long.parseLong(dimId));
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_dimcustompro_value",
                "id",qf.toArray());
        Set<Long> ids=dys.stream().map(x->x.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] customProVs=BusinessDataServiceHelper.load(ids.toArray(),BusinessDataServiceHelper.newDynamicObject("bcm_dimcustompro_value").getDynamicObjectType());
        Map<String, Long> id2Combs=Arrays.stream(customProVs)
                .collect(Collectors.toMap(x->x.getLong("member_id")+"_"+x.getLong("custompro"),y->y.getLong("id"),(v1,v2)->v2));
        Map<Long, DynamicObject> id2Dys=Arrays.stream(customProVs).collect(Collectors.toMap(x->x.getLong("id"),y->y,(v1,v2)->v1));

        DataFormatter formatter = new DataFormatter();
        // XSSFWorkbook reads only the .xlsx format. Every sheet with at least one physical row
        // goes through the same header check and batching.
        try (Workbook wb = new XSSFWorkbook(inputStream)) {
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            Sheet sheet = wb.getSheetAt(i);
            if (sheet != null && sheet.getPhysicalNumberOfRows() > 0) {
                // Rows are indexed from 0 up to the last row number; a blank row inside the
                // range is kept as an empty row so row positions stay in step.
                for (int j = 0; j <= sheet.getLastRowNum(); j++) {
                    Row row = sheet.getRow(j);
                    int maxCells = row == null ? 0 : row.getLastCellNum();
                    List<String> sl=new ArrayList<>(10);
                    // Cells are read from the first column and null cells are added as empty,
                    // so values stay aligned with the header.
                    for (int k = 0; k < maxCells; k++) {
                        Cell cell = row.getCell(k);
                        if(cell!=null){
                            // DataFormatter returns the text as the cell displays it, so numbers
                            // and dates are imported as their displayed strings rather than raw
                            // values.
                            sl.add(formatter.formatCellValue(cell));
                        }else{
                            sl.add("");
                        }
                    }
                    list.add(sl);
                    // 第一行为表头编码
                    if (j == 0) {
                        // Each sheet's row 0 is checked, and every property code in it must then
                        // exist on the dimension; otherwise the header message is returned before
                        // any row of that sheet is saved.
                        String msg = checkHeaderOfFile(list,row2Nums);
                        if(StringUtils.isNotEmpty(msg)){
                            return msg;
                        }
                        getMappingOfCustomPro(list,Long.parseLong(dimId),cusNum2Ids);
                        // A code with no matching property maps to null; if the dimension has no
                        // property entries at all, cusNum2Ids stays empty and every header column
                        // fails here.
                        if (row2Nums.values().stream().anyMatch(x->cusNum2Ids.get(x)==null)) {
                            return ResManager.loadKDString("文件表头不正确，请参数模板进行填写", "CustomProImpPlugin_2",
                                    "fi-bcm-formplugin", new Object[0]);
                        }
                        list.clear();
                        continue;
                    }
                    else if (j == 1) {
                        // Row 1 is skipped on every sheet, so data starts at sheet row 3, which is
                        // also the starting value of batchRowStart.
                        list.clear();
                        continue;
                    }
                    else if (list.size() == 1000) {
                        // A full batch ends at row j, so its first row has index j - 999 and
                        // 1-based sheet row number j - 1000 + 2; for example, j = 1001 gives 3.
                        batchRowStart = j - list.size() + 2;
                        String msg=checkDataAndSave(list,memNums,num2Ids,cusNum2Ids,row2Nums,
                                id2Dys,id2Combs,waitSaveMemNums);
                        if (StringUtils.isNotEmpty(msg)) {
                            return msg;
                        }
                        list.clear();
                    }
                }
                // 不是1000条但最后肯定要验证插入的
                if (list.size() > 0) {
                    // The last partial batch ends at the last row, so the same formula applies;
                    // for example, last row index 9 with 7 rows left gives 9 - 7 + 2 = 4.
                    batchRowStart = sheet.getLastRowNum() - list.size() + 2;
                    String msg=checkDataAndSave(list,memNums,num2Ids,cusNum2Ids,row2Nums,
                            id2Dys,id2Combs,waitSaveMemNums);
                    if (StringUtils.isNotEmpty(msg)) {
                        return msg;
                    }
                }

            }
        }
        }
        // Runs once after all sheets, so each saved value is copied to shared members once.
        synShareMemValueOfCuss(waitSaveMemNums,entityName,modelId,id2Combs,
                id2Dys,Long.parseLong(dimId),cusNum2Ids);
        return "";
    }

    /**
     * 同步共享成员值cus
     * */
    private void synShareMemValueOfCuss(List<MutableTriple<Long, Long, String>> waitSaveMemNums,
                                        String entityName,long modelId,Map<String, Long> id2Combs,
                                        Map<Long, DynamicObject> id2Dys,long dimId,
                                        Map<String,Long> cusNum2Ids){
        if (waitSaveMemNums.size()==0) {
            return;
        }
        // Shared members are found through their copy-from id. Only shared nodes whose source
        // member received a value in this import are written, and a copy-from id of 0 is skipped.
        Set<Long> memIds = waitSaveMemNums.stream().map(x->x.getLeft()).collect(Collectors.toSet());
        List<IDNumberTreeNode> shareNodes = MemberReader.getAllNodeFromCache(entityName, modelId)
                .values().stream().filter(x->StorageTypeEnum.SHARE==x.getStorageType())
                .filter(x->0L!=x.getCopyfromId())
                .filter(x->memIds.contains(x.getCopyfromId()))
                .collect(Collectors.toList());
        if (shareNodes.size() == 0) {
            return;
        }
        // Keyed by "sourceMemberId_propId". When the same pair appears twice, the later value is
        // kept for the shared copy, as the direct save also writes the later value last.
        Map<String, MutableTriple<Long, Long, String>> stoId2Mutables=waitSaveMemNums.stream()
                .collect(Collectors.toMap(x->x.getLeft()+"_"+x.getMiddle(),y->y,(v1,v2)->v2));
        Map<Long,Long> id2CopyIds=shareNodes.stream().collect(Collectors.toMap(x->x.getId(),
                y->y.getCopyfromId(),(v1,v2)->v1));

        // Every property mapped from the headers is tried for each shared member, but only pairs
        // that have an imported value for the source member produce a record.
        Collection<Long> cusIds=cusNum2Ids.values();

        List<DynamicObject> dys=new ArrayList<>(10);
        Set<String> idCombs=id2Combs.keySet();
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (IDNumberTreeNode shareNode:shareNodes) {
            Long shareId = shareNode.getId();
            Long stoId =id2CopyIds.get(shareId);
            for (Long cusId : cusIds) {
                String combId = stoId+"_"+cusId;
                String combIdSha = shareId+"_"+cusId;
                MutableTriple<Long, Long, String> mutableTriple = stoId2Mutables.get(combId);
                if(mutableTriple!=null){
                    // An existing record for the shared member and property is updated in place;
                    // otherwise a new record is built with the same fields a direct save sets,
                    // except for the explicit id.
                    if (idCombs.contains(combIdSha)) {
                        Long cusValId = id2Combs.get(combIdSha);
                        DynamicObject cusValueDy = id2Dys.get(cusValId);
                        cusValueDy.set("value", mutableTriple.getRight());
                        cusValueDy.set("modifier", currUserId);
                        cusValueDy.set("modifytime", date);
                        dys.add(cusValueDy);
                    }
                    else{
                        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_dimcustompro_value");
                        dy.set("model", modelId);
                        dy.set("dimension", dimId);
                        dy.set("member", shareId);
                        dy.set("dimtype", entityName);
                        dy.set("custompro", cusId);
                        dy.set("value", mutableTriple.getRight());
                        dy.set("creator", currUserId);
                        dy.set("modifier", currUserId);
                        dy.set("createtime", date);
                        dy.set("modifytime", date);
                        dy.set("status", StatusEnum.Checked.toString());
                        dy.set("enable", "1");
                        dys.add(dy);
                    }
                }
            }
            // The size check runs after each shared member, once all its properties are added;
            // whatever is left is saved after the loop.
            if (dys.size()==1000) {
                SaveServiceHelper.save(dys.toArray(new DynamicObject[]{}));
                dys.clear();
            }
        }
        if (dys.size()>0) {
            SaveServiceHelper.save(dys.toArray(new DynamicObject[]{}));
        }
    }

    // 获取自定义基础资料属性编码与id映射关系
    private void getMappingOfCustomPro(List<List<String>> list,long dimId,
                                       Map<String,Long> cusNum2Ids) {

        // Maps each property entry's entrynumber to its entry id from the dimension's entryentity,
        // with later duplicates winning. Each header code from column 4 onward is then mapped, and
        // an unknown code gets a null id, which the caller rejects.
        List<String> headers = list.get(0);
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(dimId,"bcm_dimension");
        DynamicObjectCollection cusPros=dy.getDynamicObjectCollection("entryentity");
        // With no property entries nothing is added to cusNum2Ids, and the caller then rejects the
        // header.
        if (cusPros.size() == 0) {
            return;
        }

        Map<String,Long> num2Ids=cusPros.stream()
                .collect(Collectors.toMap(x->x.getString("entrynumber"),y->y.getLong("id"),(v1,v2)->v2));

        for (int i=4;i<headers.size();i++) {
            String number=headers.get(i);
            cusNum2Ids.put(number,num2Ids.get(number));
        }
    }

    /**
     * Validates one batch and saves it. Reported row numbers are batchRowStart + i, where
     * batchRowStart is the sheet row number of the first row in the batch.
     */
    private String checkDataAndSave(List<List<String>> list,Set<String> memNums,
                                    Map<String,Long> num2Ids,Map<String, Long> cusNum2Ids,
                                    Map<Integer, String> row2Nums,Map<Long, DynamicObject> id2Dys,
                                    Map<String, Long> id2Combs,List<MutableTriple<Long, Long, String>> waitSaveMemNums) {
        // An empty batch saves nothing and passes.
        if (list.size()==0) {
            return"";
        }
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        // 本批次待保存的值，保存后再并入全部待同步列表
        List<MutableTriple<Long, Long, String>> batchMemNums = new ArrayList<>(list.size());
        for (int i=0;i<list.size();i++) {
            List<String> row=list.get(i);
            // memId starts as 0 and is set when column 2 is read; property columns come after it,
            // so every triple of the row carries that member's id.
            Long memId=0L;
            for (int j = 0; j < row.size(); j++) {
                String value=row.get(j);
                // Columns 0 to 3 must be non-empty, and only column 2 is also checked against the
                // member cache. The first failing cell ends the batch with its sheet row and
                // 1-based column; for example, i = 5 with batchRowStart 3 at column index 2 gives
                // row 8, column 3.
                if (j == 0|| j == 1|| j == 2|| j == 3) {
                    if (StringUtils.isEmpty(value)) {
                        return String.format(ResManager.loadKDString("第%1$s行，第%2$s列值为空，请修改后重新导入", "CustomProImpPlugin_4",
                                        "fi-bcm-formplugin", new Object[0]),
                                batchRowStart+i, j+1);
                    }
                    else if(j==2&&!memNums.contains(value)){
                        return String.format(ResManager.loadKDString("第%1$s行维度成员编码错误，请修改后重新导入", "CustomProImpPlugin_5",
                                        "fi-bcm-formplugin", new Object[0]),
                                batchRowStart+i, j+1);
                    }
                    else if (j==2) {  //缓存当前成员id
                        memId=num2Ids.get(value);
                    }
                }

                //自定义基础资料val
                if (j>3) {
                    // The column index is resolved to its header code and then to a property id;
                    // a header with no matching property was refused with the header row.
                    Long cusId=cusNum2Ids.get(row2Nums.get(j));
                    // Every property column yields a triple, so an empty cell is saved as an empty
                    // value rather than skipped.
                    MutableTriple<Long, Long, String> mutableTriple = new MutableTriple<>();
                    mutableTriple.setLeft(memId);
                    mutableTriple.setMiddle(cusId);
                    mutableTriple.setRight(value);
                    batchMemNums.add(mutableTriple);
                }
            }
        }

        //保存
        if (batchMemNums.size()>0) {
            // Saving happens only after every row of the batch has passed, so a failing batch
            // saves nothing itself; the triples then join the import-wide list used by the
            // shared-member step.
            saveCustomProValues(batchMemNums,currUserId,date,id2Dys,id2Combs);
            waitSaveMemNums.addAll(batchMemNums);
        }
        return "";
    }

    /**
     * 保存自定义基础资料值
     * */
    private void saveCustomProValues(List<MutableTriple<Long, Long, String>> waitSaveMemNums,long currUserId,
                                     Date date,Map<Long, DynamicObject> id2Dys, Map<String, Long> id2Combs) {
        if (waitSaveMemNums.size() == 0) {
            return;
        }
        List<DynamicObject> dysAdd=new ArrayList<>(waitSaveMemNums.size());
        List<DynamicObject> dysUp=new ArrayList<>(waitSaveMemNums.size());

        // Model, dimension and entity name come from the page cache filled in afterCreateNewData.
        Long modelId= Long.parseLong(this.getPageCache().get("model_id"));
        Long dimId= Long.parseLong(this.getPageCache().get("dim_id"));
        String entityName=this.getPageCache().get("entity_name");
        Set<String> idCombs=id2Combs.keySet();
        for (int i=0;i<waitSaveMemNums.size();i++) {
            MutableTriple<Long, Long, String> waitSaveMemNum = waitSaveMemNums.get(i);
            Long memId = waitSaveMemNum.getLeft();
            Long cusId= waitSaveMemNum.getMiddle();
            // The key has the same form as in id2Combs; for example, member 10 and property 20
            // give "10_20".
            String combId=memId+"_"+cusId;
            // An existing member/property pair is updated in place on the loaded object. Creating
            // a new one gives it an explicit global id, and the new pair is added to id2Combs,
            // so a repeat of that pair updates the same record.
            if(idCombs.contains(combId)){
                Long cusVId=id2Combs.get(combId);
                DynamicObject cusValueDy=id2Dys.get(cusVId);
                cusValueDy.set("value",waitSaveMemNum.getRight());
                cusValueDy.set("modifier", currUserId);
                cusValueDy.set("modifytime", date);
                // A record created earlier in this call is already in dysAdd, so its new value
                // goes out with the insert and it is not also queued as an update.
                if (!dysAdd.contains(cusValueDy)) {
                    dysUp.add(cusValueDy);
                }
            }else{
                DynamicObject dy=BusinessDataServiceHelper.newDynamicObject("bcm_dimcustompro_value");
                dy.set("id", GlobalIdUtil.genGlobalLongId());
                dy.set("model",modelId);
                dy.set("dimension",dimId);
                dy.set("member",waitSaveMemNum.getLeft());
                dy.set("dimtype",entityName);
                dy.set("custompro",waitSaveMemNum.getMiddle());
                dy.set("value",waitSaveMemNum.getRight());
                dy.set("creator", currUserId);
                dy.set("modifier", currUserId);
                dy.set("createtime", date);
                dy.set("modifytime", date);
                dy.set("status", StatusEnum.Checked.toString());
                dy.set("enable", "1");
                dysAdd.add(dy);
                id2Combs.put(combId, dy.getLong("id"));
                id2Dys.put(dy.getLong("id"), dy);
            }
        }

        // New records are saved before updated ones.
        if(dysAdd.size()>0){
            SaveServiceHelper.save(dysAdd.toArray(new DynamicObject[]{}));
        }
        if (dysUp.size()>0) {
            SaveServiceHelper.save(dysUp.toArray(new DynamicObject[]{}));
        }

    }

    // 校验表头
    private String checkHeaderOfFile(List<List<String>> list,Map<Integer, String> row2Nums) {
        // The header needs at least five columns. Each of the first four must be one of the four
        // fixed codes, checked by membership only, so order is not enforced here. Each later
        // column must be a non-empty property code, which is recorded in row2Nums under its column
        // index.
        List<String> headers = list.get(0);
        if (headers.size() == 0) {
            return ResManager.loadKDString("文件表头编码为空，请根据模板进行填写", "CustomProImpPlugin_1",
                    "fi-bcm-formplugin", new Object[0]);
        }
        // A header of exactly four columns has no property column and is refused.
        if (headers.size() <= 4) {
            return ResManager.loadKDString("文件表头不正确，请参数模板进行填写", "CustomProImpPlugin_2",
                    "fi-bcm-formplugin", new Object[0]);
        }

        for (int i = 0; i < headers.size(); i++) {
            if(i==0|| i==1|| i==2|| i==3){
                if (!HEADER_VALUE.contains(headers.get(i))) {
                    return ResManager.loadKDString("文件表头不正确，请参数模板进行填写", "CustomProImpPlugin_2",
                            "fi-bcm-formplugin", new Object[0]);
                }
            }
            else{
                if (StringUtils.isEmpty(headers.get(i))) {
                    return ResManager.loadKDString("自定义基础资料属性编码为空，请根据模板进行填写", "CustomProImpPlugin_3",
                            "fi-bcm-formplugin", new Object[0]);
                }
            }

            if(i>=4){
                row2Nums.put(i,headers.get(i));
            }
        }
        return "";
    }



}
