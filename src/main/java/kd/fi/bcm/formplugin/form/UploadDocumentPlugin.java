/*
 * Backs two dialogs with one plugin, chosen by the entity id of the view: one creates or renames a
 * folder record in bcm_docmodel, and the other stores uploaded files or hyperlinks as bcm_docmodel
 * records under a folder. Form custom parameters (actionname, catalogid, KEY_MODEL_ID and the
 * dimension values) steer every step. A confirm click goes to handleDocAdd or to handleDocUpload;
 * the upload path checks names, then saveUploadData checks for duplicates, may delete records it
 * overwrites, builds new records placed by relateToParent, saves them with their permission class,
 * notifies users and writes an operation log. The recipients picked in the user dialog are kept in
 * the page cache by closedCallBack and read back by sendMsg during the save.
 */
package kd.fi.bcm.formplugin.form;

import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.message.MessageBcmServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.DocumentUtils;

import org.apache.commons.collections.CollectionUtils;

public class UploadDocumentPlugin extends AbstractBaseFormPlugin {

    /**
     * Value of the actionname parameter that marks a new folder; any other value means the folder
     * with id catalogid is being edited.
     */
    private static final String ADD_NEW = "addnew";
    private static final String CATALOG_ID = "catalogid";
    private static final String ATTACHMENT_PANEL = "attchment";
    private static final String DOC_ADD = "bcm_docmodel";
    private static final String DOC_UPLOAD = "bcm_doc_uploads";
    /**
     * Dimension fields that get leaf-only member pickers in initialize, while entity gets a common
     * picker.
     */
    private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period");
    /**
     * Serves two roles: it is the type code written for uploaded files, and it is compared with
     * catalogid as a string, where a catalogid of 0 means there is no parent folder.
     */
    private static final String FILE = "0";
    /**
     * Type code for hyperlink records, matched against the type field and written as byte 2.
     */
    private static final String HYPERLINK = "2";


    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // The map is filled with the three dimension keys and entity before initSingleMemberF7 is
        // called, so all four pickers are set up in one call.
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        map.put("entity", SingleF7TypeEnum.COMMON);
        initSingleMemberF7(map);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("confirm", "cancel", "cover","user");
        // 设置权限分类过滤条件
        PermClassEntityHelper.setPermClassFilter((BasedataEdit)getControl("permclass"), getFormCustomParam("KEY_MODEL_ID"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // assemModel runs first and fills name and description only when editing; initModel then
        // copies any passed dimension values; the type is then forced to file and the hyperlink
        // field hidden, so the dialog always opens in file mode.
        assemModel();
        initModel();
        getModel().setValue("type", FILE);
        getView().setVisible(false, "hyperlink");
    }

    private void initModel() {
        // Each of the four values is copied only when the caller passed it, so a missing parameter
        // leaves the field at its default.
        Object scene = getFormCustomParam("scenario");
        if (scene != null) {
            getModel().setValue("scenario",scene);
        }

        Object year = getFormCustomParam("year");
        if (year != null) {
            getModel().setValue("year", year);
        }

        Object period = getFormCustomParam("period");
        if (period != null) {
            getModel().setValue("period", period);
        }

        Object entity = getFormCustomParam("entity");
        if (entity != null) {
            getModel().setValue("entity", entity);
        }
    }

    /**
     * 根据id过滤
     *
     * @param id 主键
     * @return QFilter
     */
    private QFilter getIdQfilter(long id) {
        return new QFilter("id", "=", id);
    }


    /**
     * 设置model数据
     */
    private void assemModel() {
        String actionName = (String) getView().getFormShowParameter().getCustomParam("actionname");
        if (!ADD_NEW.equals(actionName)) {
            // When editing, catalogid must be a String holding a long, since parseLong throws on
            // anything else.
            long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
            DynamicObject dy = QueryServiceHelper.queryOne(DOC_ADD, "name,description", new QFilter[]{getIdQfilter(catalogid)});
            this.getModel().setValue("name", dy.getString("name"));
            this.getModel().setValue("description", dy.getString("description"));
            /**
             * 权限数据预加载
             */
            Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            // The data entity takes the folder's id before loadPermClass, so the permission class
            // shown belongs to the folder being edited.
            getModel().getDataEntity().set("id", getView().getFormShowParameter().getCustomParam(CATALOG_ID));
            PermClassEntityHelper.loadPermClass(getModel(), modelid, false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("sendmsg".equals(name)) {
            // The first entry of the change set holds the new checkbox value; the user button is
            // enabled only while sendmsg is ticked.
            Boolean send = (Boolean) e.getChangeSet()[0].getNewValue();
            getView().setEnable(send, "user");
        }
        if ("type".equals(name)) {
            Object type = getModel().getValue("type");
            // The attachment panel and the hyperlink field are shown one at a time: type "2" shows
            // only the hyperlink field, and any other type shows only the panel.
            getView().setVisible(!HYPERLINK.equals(type), "attchment");
            getView().setVisible(HYPERLINK.equals(type), "hyperlink");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The same plugin serves both forms, so the entity id of the clicked control's view
        // decides which save runs; a confirm from any other entity does nothing.
        String entityId = ((Control) evt.getSource()).getView().getEntityId();
        String key = ((Control) evt.getSource()).getKey();
        if ("confirm".equals(key)) {
            switch (entityId) {
                case DOC_ADD:
                    handleDocAdd();
                    break;
                case DOC_UPLOAD:
                    handleDocUpload();
                    break;
                default:
                    break;
            }
        } else if ("cancel".equals(key)) {
            getView().close();
        } else if ("user".equals(key)) {
            // Opens the recipient picker modally; its result comes back to closedCallBack under
            // the action id "user".
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_docuser");
            showParameter.setCloseCallBack(new CloseCallBack(this, "user"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("user".equals(key)) {
            // The pair holds ids by type in p1 and display names by type in p2, keyed by bos_user
            // and bos_usergroup; a null result leaves the earlier choice in place.
            Pair<Map<String, List<Long>>, Map<String, List<String>>> returnData = (Pair<Map<String, List<Long>>, Map<String, List<String>>>) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            Map<String, List<Long>> type2ids = returnData.p1;
            Map<String, List<String>> type2Names = returnData.p2;
            String boseUser = "";
            String boseGroup = "";
            List<Long> userIds = new ArrayList<>();
            if (type2Names.containsKey("bos_user")) {
                boseUser = String.join(";", type2Names.get("bos_user"));
                // Reading the ids here relies on p1 having a bos_user entry whenever p2 does.
                userIds.addAll(type2ids.get("bos_user"));
            }
            if (type2Names.containsKey("bos_usergroup")) {
                boseGroup = String.join(";", type2Names.get("bos_usergroup"));
                // Each chosen group is expanded into its member user ids, which are appended to
                // the directly chosen ones without removing duplicates.
                DynamicObjectCollection users = UserDistributeServiceHelper.queryAllUsersByGroupIds(type2ids.get("bos_usergroup"));
                List<Long> ids = users.stream().map(user -> user.getLong("user")).collect(Collectors.toList());
                userIds.addAll(ids);
            }
            // The field shows the group names followed directly by the user names, so groups
            // "G1;G2" and user "U1" are shown as "G1;G2U1".
            getModel().setValue("user", boseGroup + boseUser);
            // Ids and names go into the page cache because sendMsg reads them later, on a separate
            // confirm request.
            getPageCache().put("userId", ObjectSerialUtil.toByteSerialized(userIds));
            getPageCache().put("userName", boseUser);
            getPageCache().put("groupname", boseGroup);
        }
    }

    /**
     * 文件夹新增or编辑
     */
    private void handleDocAdd() {
        String nmae = String.valueOf(getModel().getValue("name"));
        // A blank folder name stops the save before any query runs.
        if (StringUtils.isEmpty(nmae)) {
            getView().showTipNotification(ResManager.loadKDString("文件夹名称不能为空。", "UploadDocumentPlugin_1", "fi-bcm-formplugin"));
            return;
        }
        String actionName = (String) getView().getFormShowParameter().getCustomParam("actionname");
        // Checked before anything is written, so a rejected name leaves the store untouched.
        if (checkExist(nmae, actionName)) {
            getView().showTipNotification(ResManager.loadKDString("文件夹名称已存在，不能重复。", "UploadDocumentPlugin_2", "fi-bcm-formplugin"));
            return;
        }
        // For a new folder, catalogid is the folder that will be the parent; when editing, it is
        // the folder itself.
        long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));

        OperationStatus status;
        DynamicObject document;
        // 保存日志所用到的字段
        String editName = "";
        if (ADD_NEW.equals(actionName)) {
            document = BusinessDataServiceHelper.newDynamicObject(DOC_ADD);
            assemForAdd(document);
            DimensionServiceHelper.initObject4BaseInfo(document);
            status = OperationStatus.ADDNEW;
        } else {
            status = OperationStatus.EDIT;
            // The old name is kept so the log reads "old->new", for example "Reports->Reports
            // 2024Q1".
            document = BusinessDataServiceHelper.loadSingle(catalogid, DOC_ADD);
            editName = document.getString("name");
            document.set("name", getModel().getValue("name"));
            document.set("description", getModel().getValue("description"));
            editName = editName + "->" + getModel().getValue("name");

            RequestContext tx = RequestContext.get();
            // The modify time is the current local time turned into a Date through the system
            // default zone; the modifier is a bos_user object that carries only the current user
            // id.
            LocalDateTime localDateTime = LocalDateTime.now();
            ZoneId zone = ZoneId.systemDefault();
            Instant instant = localDateTime.atZone(zone).toInstant();
            Date createTime = Date.from(instant);
            document.set("modifytime", createTime);
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", tx.getUserId());
            document.set("modifier", user);
        }
        // The folder is saved before its permission class, and the class is saved with ADDNEW or
        // EDIT to match the action taken.
        BusinessDataWriter.save(document.getDataEntityType(), new Object[]{document});
        // 保存权限分类数据
        PermClassEntityHelper.savePermClass(getModel(), getModel().getDataEntity().getDataEntityType().getName(), document.getLong("id"), this.getFormCustomParam("KEY_MODEL_ID"), status);

        // 记录操作日志
        if (document != null) {
            String opName = "";
            String opDescribe = "";
            if (ADD_NEW.equals(actionName)) {
                opName = ResManager.loadKDString("创建文件夹", "UploadDocumentPlugin_18", "fi-bcm-formplugin");
                opDescribe = String.format(ResManager.loadKDString("%s 文件夹创建成功", "UploadDocumentPlugin_20", "fi-bcm-formplugin"), document.getString("name"));
            } else {
                opName = ResManager.loadKDString("编辑文件夹", "UploadDocumentPlugin_19", "fi-bcm-formplugin");
                opDescribe = String.format(ResManager.loadKDString("%s 文件夹编辑成功", "UploadDocumentPlugin_21", "fi-bcm-formplugin"), editName);
            }
            Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            OperationLogUtil.writeOperationLog(opName, opDescribe, modelId, "bcm_docmodel");
        }

        //返回新增单据的id
        getView().returnDataToParent(document.getLong("id"));
        getView().close();
    }

    /**
     * 目录重名判断
     *
     * @param name       目录名称
     * @param actionName 操作类型
     * @return 布尔值
     */
    private boolean checkExist(String name, String actionName) {
        // The localized root name is always reserved, so any folder given that name counts as
        // already existing.
        if (name.equals(LanguageUtil.getValue("根", "DocumentManagePlugin_31", "fi-bcm-formplugin").toString())) {
            return true;
        }
        long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
        Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Only folder records (type "1") of the same model are compared, with no parent filter, so
        // folder names must be unique across the whole model; when editing, the folder's own id is
        // excluded so keeping its name does not clash.
        QFilter qf = new QFilter("model", "=", modelid).and("name", "=", name).and("type", "=", "1");
        if (!ADD_NEW.equals(actionName)) {
            qf.and("id", "not in", catalogid);
        }
        DynamicObjectCollection load = QueryServiceHelper.query(DOC_ADD, "id,name", new QFilter[]{qf});
        if (CollectionUtils.isEmpty(load)) {
            return false;
        }
        return true;
    }

    /**
     * 上传文档
     */
    private void handleDocUpload() {
        Object type = getModel().getValue("type");
        // In hyperlink mode a one-entry list is built from the name and address fields; in file
        // mode the attachment panel's list is used instead.
        List<Map<String, Object>> attachmentData = new ArrayList<>(10);
        if (HYPERLINK.equals(type)) {
            Object name = getModel().getValue("name");
            Object address = getModel().getValue("address");
            Map<String, Object> attachment = new HashMap<>(10);
            attachment.put("name", name);
            attachment.put("address",address);
            attachmentData.add(attachment);
        } else {
            Control attachmentControl = this.getView().getControl(ATTACHMENT_PANEL);
            AttachmentPanel panel = (AttachmentPanel) attachmentControl;
            attachmentData = panel.getAttachmentData();
        }
        // 校验是否上传了文件
        if (kd.bos.orm.util.CollectionUtils.isEmpty(attachmentData)) {
            // Neither a file nor a hyperlink was given, so nothing is saved.
            getView().showTipNotification(ResManager.loadKDString("请上传文件。", "UploadDocumentPlugin_3", "fi-bcm-formplugin"));
            return;
        }
        for (Map<String, Object> attachmentMap : attachmentData) {
            String name = String.valueOf(attachmentMap.get("name"));
            // url类型不用校验扩展名
            if (!HYPERLINK.equals(type)) {
                // The part after the last dot is treated as the extension; for "a.b.log" the split
                // gives ["a","b","log"].
                String[] split = name.split("\\.");
                String extend = split[split.length - 1];
                // Only the extension "log" is rejected. For example, "a.log" is refused, while
                // "a.lo" and "a.g" are accepted. A name without a dot is tested as a whole, since
                // split returns the full name.
                if ("log".equals(extend)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("不支持上传扩展名为【%s】的文件", "UploadDocumentPlugin_4", "fi-bcm-formplugin"), extend));
                    return;
                }
            }
            // Names are limited to 128 UTF-16 chars; the first entry that fails stops the whole
            // batch, and nothing is saved.
            if (name.toCharArray().length > 128) {
                getView().showTipNotification(String.format(ResManager.loadKDString("文件名【%s】太长", "UploadDocumentPlugin_5", "fi-bcm-formplugin"), name));
                return;
            }
        }

        // 校验重名，这个重名得校验上传的文件也得校验
        saveUploadData(attachmentData, type);
    }

    /**
     * 校验文件是否已存在
     *
     * @param attachmentData 文件数据
     * @param isCover        是否选择覆盖
     * @param type           （0/2）
     * @return 布尔值
     */
    private boolean checkFileExist(List<Map<String, Object>> attachmentData, boolean isCover, Object type) {
        // Repeated names within the batch itself are reported first, before any query, and block
        // the upload.
        List<String> names = attachmentData.stream().map(v -> String.valueOf(v.get("name"))).collect(Collectors.toList());
        long count = names.stream().distinct().count();
        boolean isRepeat = count < names.size();
        if (isRepeat) {
            getView().showTipNotification(ResManager.loadKDString("上传的文件中存在重复文件，请删除重复文件再上传。", "UploadDocumentPlugin_7", "fi-bcm-formplugin"));
            return true;
        }

        Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // A user with root permission on the model counts as admin and skips the permission filter
        // below.
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelid));

        // Hyperlinks are compared only with hyperlink records and files only with file records.
        String qfType = HYPERLINK.equals(type) ? "2" : "0";
        QFilter qf = new QFilter("model", "=", modelid).and("name", "in", names).and("type", "=", qfType);
        // 如果不是管理员
        if (!admin && isCover) {
            // With cover on for a non-admin, only records the user has no access to or read-only
            // access to are matched, so any hit means an overwrite target the user cannot replace.
            qf.and("id", "in", DocumentUtils.getPermIds(modelid, DataTypeEnum.NO, DataTypeEnum.READ));
        }
        long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
        // The parentid filter is skipped only when catalogid is 0 and no record has id 0, so
        // root-level uploads are compared across all folders.
        if (!FILE.equals(String.valueOf(catalogid)) || QueryServiceHelper.exists(DOC_ADD, catalogid)) {
            qf.and("parentid", "=", catalogid);
        }

        // 判断文件维度是否带过来
        StringBuffer dimFilterBuffer = DocumentUtils.getDimFilterBuffer(getModel());
        // Dimensions narrow the match only when some dimension was chosen on the form.
        boolean hasDimFilter = dimFilterBuffer.length() > 0;
        if (hasDimFilter) {
            qf.and("dims", "=", dimFilterBuffer.toString());
        }
        DynamicObjectCollection load = QueryServiceHelper.query(DOC_ADD, "id,name", new QFilter[]{qf});
        // An empty result means there is no conflict; a null result also falls through to false.
        if (load != null && load.size() == 0) {
            return false;
        }
        if (load != null) {
            // Matching names are listed once each, joined by commas, in the message.
            String nameList = load.stream().map(v -> v.getString("name")).distinct().collect(Collectors.joining(","));
            if (!admin && isCover) {
                getView().showTipNotification(String.format(ResManager.loadKDString("【%s】已存在无权或只读权限的文件，不允许覆盖", "UploadDocumentPlugin_8", "fi-bcm-formplugin"), nameList));
                return true;
            }
            // Without cover, any existing record with the same name, type, folder and dimensions
            // blocks the upload.
            if (!isCover) {
                getView().showTipNotification(String.format(ResManager.loadKDString("文件【%s】已存在", "UploadDocumentPlugin_9", "fi-bcm-formplugin"), nameList));
                return true;
            }
        }
        return false;
    }

    /**
     * 文件落库
     *
     * @param attachmentData 文件数据
     * @param type           （0/2）
     */
    private void saveUploadData(List<Map<String, Object>> attachmentData, Object type) {
        // Without cover, checkFileExist runs once up front and blocks on any same-name record;
        // with cover on, each attachment is matched on its own in the loop below.
        boolean cover = getModel().getDataEntity().getBoolean("cover");
        if (!cover && checkFileExist(attachmentData, cover, type)) {
            return;
        }
        Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        DynamicObject[] documents = new DynamicObject[attachmentData.size()];
        StringBuffer dimFilterBuffer = DocumentUtils.getDimFilterBuffer(getModel());
        boolean hasDimFilter = dimFilterBuffer.length() > 0;
        List<Long> deleteIds = new ArrayList<>();
        int i = 0;
        for (Map<String, Object> attachment : attachmentData) {
            if (cover) {
                // In cover mode, each attachment looks for records of the same name and type in
                // the model, leaving out records the non-admin user cannot write.
                boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelid));
                String typeQf = HYPERLINK.equals(type) ? "2" : "0";
                QFilter qf = new QFilter("model", "=", modelid).and("name", "=", attachment.get("name")).and("type", "=", typeQf);
                if (!admin) {
                    qf.and("id", "not in", DocumentUtils.getPermIds(modelid, DataTypeEnum.NO, DataTypeEnum.READ));
                }
                long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));

                // A catalogid of 0 adds no parent filter; otherwise the filter is added only if
                // the folder record is found.
                DynamicObject parent = FILE.equals(String.valueOf(catalogid)) ? null : QueryServiceHelper.queryOne(DOC_ADD, "id", this.getIdQfilter(catalogid).toArray());
                if (parent != null) {
                    qf.and("parentid", "=", parent.getLong("id"));
                }
                // 选择了维度，覆盖时根据维度判断
                if (hasDimFilter) {
                    qf.and("dims", "=", dimFilterBuffer.toString());
                }
                DynamicObjectCollection load = QueryServiceHelper.query(DOC_ADD, "id,model,name,dims", new QFilter[]{qf});
                if (CollectionUtils.isNotEmpty(load)) {
                    for (DynamicObject dynamicObject : load) {
                        String dims = dynamicObject.getString("dims");
                        // 如果选择了维度则判断是不是选择的维度
                        if (hasDimFilter && StringUtils.isNotEmpty(dims) || !hasDimFilter && StringUtils.isEmpty(dims)) {
                            deleteIds.add(dynamicObject.getLong("id"));
                        }
                    }
                } else {
                    // When no writable match exists, the cover-mode check still rejects the batch
                    // if a same-name record the user cannot write exists; returning here also
                    // skips every delete collected so far.
                    if (checkFileExist(attachmentData, cover, type)) {
                        return;
                    }
                }
            }
            DynamicObject document = BusinessDataServiceHelper.newDynamicObject(DOC_ADD);
            // Each new record gets a fresh global id, and its number is "doc" followed by that id.
            long id = DBServiceHelper.genGlobalLongId();
            document.set("id", id);
            // The dimension string is stored even when it is empty.
            document.set("dims", dimFilterBuffer.toString());
            document.set("number", "doc" + id);
            if (HYPERLINK.equals(type)) {
                assemForHyperLink(document, attachment);
            } else {
                // The id is set before this call because the file service stores the file under
                // that record id.
                assemForUpload(document, attachment);
            }
            // relateToParent reads the sibling maximum before anything is saved, so every record
            // gets the same base; adding i spaces them out, so with a maximum of 5 three files get
            // 6, 7 and 8.
            document.set("fseq", document.getInt("fseq") + i);
            DimensionServiceHelper.initObject4BaseInfo(document);
            documents[i] = document;
            i++;
        }
        // Overwritten records are deleted only after every new record has been built, and before
        // the new ones are saved.
        if (!deleteIds.isEmpty()) {
            BusinessDataWriter.delete(DOC_ADD, new QFilter[]{new QFilter("id", "in", deleteIds)});
        }
        // The batch is never empty here, since handleDocUpload stops on an empty list, so
        // documents[0] always exists.
        BusinessDataWriter.save(documents[0].getDataEntityType(), documents);
        // 保存权限分类数据
        for (DynamicObject document : documents) {
            // Each uploaded record gets the form's permission class, saved as a new entry.
            PermClassEntityHelper.savePermClass(getModel(), DOC_ADD, document.getLong("id"), this.getFormCustomParam("KEY_MODEL_ID"), OperationStatus.ADDNEW);
        }
        List<String> names = Arrays.stream(documents).map(e -> e.getString("name")).collect(Collectors.toList());
        if (names.size() > 0) {
            String name = String.join(";", names);
            // Names of all saved records are joined with ";" and used for both the notice and the
            // log.
            sendMsg(name);
            String opName = ResManager.loadKDString("文档上传", "UploadDocumentPlugin_12", "fi-bcm-formplugin");
            String opDescribe = String.format(ResManager.loadKDString("%s 文档上传成功", "UploadDocumentPlugin_13", "fi-bcm-formplugin"), name);
            OperationLogUtil.writeOperationLog(opName, opDescribe, modelid, DOC_ADD);
        }
        this.getView().close();
    }

    private void sendMsg(String msg) {
        // No recipients were ever picked, so no message is sent.
        if (this.getPageCache().get("userId") == null) {
            return;
        }
        List<Long> userIds = (List<Long>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("userId"));
        String userName = this.getPageCache().get("userName");
        String groupName = this.getPageCache().get("groupname");
        // The message names the chosen groups, the chosen users and the uploaded file names, in
        // that order.
        String content = String.format(ResManager.loadKDString("用户组: %1s, 用户: %2s 上传了 %3s 名称的文件。", "UploadDocumentPlugin_10", "fi-bcm-formplugin"), groupName, userName, msg);
        // A group with no members can leave the list empty, in which case nothing is sent.
        if (userIds.size() > 0) {
            MessageBcmServiceHelper.sendSystemMessage(ResManager.loadKDString("文档上传成功。", "UploadDocumentPlugin_11", "fi-bcm-formplugin"), content, userIds, null);
        }
    }

    /**
     * 填充文件list数据
     *
     * @param document 实体
     */
    private void assemForAdd(DynamicObject document) {
        // A new folder gets a fresh global id, type byte 1 and number "doc" followed by the id,
        // before it is placed under its parent.
        long id = DBServiceHelper.genGlobalLongId();
        document.set("id", id);
        document.set("name", getModel().getValue("name"));
        document.set("description", getModel().getValue("description"));
        Long modelid = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        document.set("model", modelid);
        document.set("type", (byte) 1);
        document.set("number", "doc" + id);
        // 设置父节点
        relateToParent(document);
    }

    /**
     * 填充文件list数据
     *
     * @param document 实体
     */
    private void assemForUpload(DynamicObject document, Map<String, Object> attachment) {
        String tempUrl = String.valueOf(attachment.get("url"));
        String name = String.valueOf(attachment.get("name"));

        // The temporary upload is moved to the file service under app "bcm", entity bcm_docmodel
        // and the new record's id, and the returned url is stored.
        String url = AttachmentServiceHelper.saveTempToFileService(tempUrl, "bcm", DOC_ADD, document.getLong("id"), name);

        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(DOC_ADD);
        dy.set("createtime", TimeServiceHelper.now());
        document.set("name", name);
        Long modelid = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        document.set("model", modelid);
        document.set("url", url);
        document.set("description", attachment.get("description"));
        document.set("type", (byte) 0);
        // 设置父节点
        relateToParent(document);
    }

    /**
     * 填充文件list数据(超链接)
     *
     * @param document 实体
     */
    private void assemForHyperLink(DynamicObject document, Map<String, Object> attachment) {
        // The hyperlink map built in handleDocUpload has only name and address, so the description
        // is set from a missing key, which gives null.
        String address = String.valueOf(attachment.get("address"));
        String name = String.valueOf(attachment.get("name"));
        document.set("name", name);
        Long modelid = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        document.set("model", modelid);
        document.set("url", address);
        document.set("description", attachment.get("description"));
        document.set("type", (byte) 2);
        // 设置父节点
        relateToParent(document);
    }

    /**
     * 设置父节点，level， fseq
     *
     * @param document 实体
     */
    private void relateToParent(DynamicObject document) {
        // Places the record under catalogid. A catalogid of 0, or a folder id with no record,
        // gives level 1 and parentid 0; otherwise the level is the parent's level plus 1, so a
        // parent at level 2 gives level 3.
        long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
        DynamicObjectCollection load;
        DynamicObject parent = FILE.equals(String.valueOf(catalogid)) ? null : QueryServiceHelper.queryOne(DOC_ADD, "id,level", this.getIdQfilter(catalogid).toArray());
        Long modelid = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (null != parent) {
            document.set("level", parent.getLong("level") + 1);
            document.set("parentid", parent.getLong("id"));
            // Only the sibling with the highest fseq is read, sorted descending with a limit of 1.
            load = QueryServiceHelper.query(DOC_ADD, "id,name,fseq", new QFilter[]{new QFilter("parentid", "=", parent.getLong("id")), new QFilter("model", "=", modelid)}, "fseq DESC", 1);
        } else {
            document.set("level", 1);
            document.set("parentid", 0);
            load = QueryServiceHelper.query(DOC_ADD, "id,name,fseq", new QFilter[]{new QFilter("parentid", "=", 0), new QFilter("model", "=", modelid)}, "fseq DESC", 1);
        }
        // The first child gets fseq 1; otherwise the new record takes the highest sibling fseq
        // plus 1, so a highest value of 4 gives 5.
        if (CollectionUtils.isEmpty(load)) {
            document.set("fseq", 1);
        } else {
            document.set("fseq", load.get(0).getInt("fseq") + 1);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        if (evt.getResult() == MessageBoxResult.Yes) {
            if ("btn_confirm".equals(evt.getCallBackId())) {
                Control attachmentControl = this.getView().getControl(ATTACHMENT_PANEL);
                AttachmentPanel panel = (AttachmentPanel) attachmentControl;
                panel.getAttachmentData();
            }
        }
    }
}
