/*
 * Extends the generic dimension batch import for organization members. It swaps the common parent
 * check for org-specific validators. The assem* methods fill member-tree objects from an import
 * row: dates, consolidation scheme, control org, currency, the external-org flag, and business,
 * name and currency change histories parsed from cell text. After a batch is saved, afterSaveBatch
 * mirrors each successful non-share row into the intercompany dimension (inner or outer orgs) and
 * into the MyCompany dimension when the model has one, all in one transaction, then pushes the new
 * members to OLAP and schedules an intercompany repair. createICMember caches parent ids and next
 * sequence numbers in instance fields, so they carry over between rows and batches handled by the
 * same instance.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionEditHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportText2DateUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ParentNumberExistAndSetValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.CslSchemeValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.CtrlOrgValidators;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.EffDateValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.InjectOrgCurrencyNumberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.InnerOrgValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.NumberStyleValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.OrgChangeRecordInputFormatValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.OrgCheckParentNumberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.OrgNullFieldValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.RootICMemberValidator;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class OrgDimensionBatchImport extends AbstractDimensionBatchImport{

	/**
	 * Caches the report default consolidation scheme id for assemMemberTree; 0 means not loaded
	 * yet, so the lookup happens once per instance.
	 */
	private long rptCslSchemeId = 0;
	/**
	 * Adjusts the validator list in place: org checks are appended after the inherited ones. The
	 * removal compares the exact class, so only instances of ParentNumberExistAndSetValidator
	 * itself are dropped, not subclasses.
	 */
	@Override
	protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
		//组织成员的空值校验
		existingValidators.add(new OrgNullFieldValidator());
		//组织成员的合并方案校验
		existingValidators.add(new CslSchemeValidator());
		//组织成员不使用通用的父节点存在性校验
		existingValidators.removeIf(x -> ParentNumberExistAndSetValidator.class.equals(x.getClass()));
		//组织成员的父节点校验
		existingValidators.add(new OrgCheckParentNumberValidator());

		existingValidators.add(new NumberStyleValidator());
		existingValidators.add(new RootICMemberValidator());
		existingValidators.add(new InnerOrgValidator());
		existingValidators.add(new InjectOrgCurrencyNumberValidator());
		existingValidators.add(new EffDateValidator());
		existingValidators.add(new CtrlOrgValidators());
		existingValidators.add(new OrgChangeRecordInputFormatValidator());
	}
	
	/**
	 * Keeps an import row and its result entry together, so the pairing by index survives the
	 * error and share-type filtering in afterSaveBatch.
	 */
	private static class BillTuple {
	    private ImportBillData bill;
        private ImportResultEntry resultEntry;
        
        public BillTuple(ImportBillData bill, ImportResultEntry resultEntry) {
            super();
            this.bill = bill;
            this.resultEntry = resultEntry;
        }
        public ImportBillData getBill() {
            return bill;
        }
        public void setBill(ImportBillData bill) {
            this.bill = bill;
        }
        public ImportResultEntry getResultEntry() {
            return resultEntry;
        }
	}

	/**
	 * Runs after the main member save. Only rows whose result entry has no error are handled, and
	 * each one gets intercompany and MyCompany counterparts created or renamed.
	 */
	@Override
	public void afterSaveBatch(List<ImportBillData> importedBills, List<ImportResultEntry> resultEntries) {
	    
	    // importedBills and resultEntries are paired by position, so resultEntries must hold at
	    // least as many entries as importedBills or get(i) throws.
	    List<BillTuple> handleDataWraps = new ArrayList<>(importedBills.size());
	    for(int i=0;i<importedBills.size();i++) {
	        ImportBillData bill = importedBills.get(i);
            ImportResultEntry resultEntry = resultEntries.get(i);
            if(!resultEntry.isErr()) {
                handleDataWraps.add(new BillTuple(bill, resultEntry));
            }
	    }
	    // Both dimension ids are read once per batch. A MyCompany id of 0 means the model has no
	    // such dimension, and the MyCompany step below is skipped for every row.
	    long micDimentionID = ImportHelper.getIcDimensionID(ImportContextHolder.getModelId());
	    long myOrgDimentionID = ImportHelper.getMyOrgDimensionID(ImportContextHolder.getModelId());
		// Each tuple holds member number, aggregation operator and OLAP parent number, collected
		// here and sent to OLAP only after the transaction closes.
		List<Tuple<String, Integer, String>> newIcOlapMembers = Collections.synchronizedList(new ArrayList<>(16));
		List<Tuple<String, Integer, String>> newMyOlapMembers = Collections.synchronizedList(new ArrayList<>(16));
		
		// TX.required wraps every intercompany and MyCompany write of the batch, so one failing
		// row undoes the counterparts created for all rows.
		try (TXHandle tx = TX.required()) {
		    try {
		        // Share-type rows are excluded, so only non-share org members get intercompany or
		        // MyCompany counterparts.
		        List<BillTuple> nonShareTuples = handleDataWraps.stream().filter(x->!ImportHelper.isShareType(x.getBill().getData())).collect(Collectors.toList());
		        // Rows are processed in parallel batches, which is why the OLAP member lists are
		        // synchronized. Exceptions inside a batch are logged and rethrown; a failure
		        // escaping batchHandle marks the transaction for rollback.
		        BatchProcessHelper.batchHandle(nonShareTuples, 2000, 500, (billTuples)->{
                    try {
                        billTuples.stream().forEach(tuple->{
                            ImportBillData bill= tuple.getBill();
                            ImportResultEntry resultEntry = tuple.getResultEntry();
                            String billNumber = bill.getData().getString("number");
                            Object billName= bill.getData().get("name");
                            Object billSimpleName= bill.getData().get("simplename");
                            
                            // A saved row is expected to carry its imported tree object; if the
                            // Optional is empty, get throws and the whole transaction is rolled
                            // back.
                            DynamicObject importedOrgMember = resultEntry.getImportedMemTreeDy().get();
                            
                            boolean isinnerorg = importedOrgMember.getBoolean("isinnerorg");
                            // A missing or empty isouterorg value counts as false; otherwise the
                            // value is cast to boolean.
                            boolean isOuterOrg = ObjectUtils.isEmpty(bill.getData().get("isouterorg")) ? false : (boolean)bill.getData().get("isouterorg");
                            // Decision example: an inner org with no IC member is created under
                            // ICEntity and queued for OLAP; an outer org goes under ICOEntity.
                            // When isinnerorg is true it wins the parent label even if the outer
                            // flag is also set.
                            if (isinnerorg || isOuterOrg) {
                                // Lookup goes through the read-only cache keyed by dimension and
                                // number; the cache is cleared at the end only when new IC members
                                // were added.
                                Optional<DynamicObject> icDyo = BatchImportReadOnlyCache.getIcMemberByNumber(micDimentionID, billNumber, modelId);
                                if (!icDyo.isPresent()) {
                                    createICMember(importedOrgMember,micDimentionID, true);
                                    newIcOlapMembers.add(new Tuple<>(importedOrgMember.getString("number"), importedOrgMember.getInt("aggoprt"), isinnerorg ? "ICEntity" : "ICOEntity"));
                                }
                                else {
                                    // An existing IC member whose parent no longer matches the
                                    // flag (inner under ICOEntity, or outer under ICEntity) is
                                    // moved with updateICParent; otherwise only its name and
                                    // simple name are refreshed.
                                    String parentNumber = icDyo.get().getString("parent.number");
                                    if ((isinnerorg && parentNumber.equals("ICOEntity")) || (isOuterOrg && parentNumber.equals("ICEntity"))) {
                                        DimensionEditHelper.updateICParent(modelId, icDyo.get().getLong("id"), billName, isinnerorg);
                                    } else {
                                        DimensionEditHelper.updateDimensionName("bcm_icmembertree", modelId, billNumber, billName, billSimpleName);
                                    }
                                }
                            }
                            if (myOrgDimentionID != 0) {
                                // Existence in the MyCompany tree is checked with a direct query
                                // per row, by model and member number, not through the cache.
                                boolean exists = QueryServiceHelper.exists("bcm_mycompanymembertree", new QFBuilder("model", "=", modelId).add("number", "=", importedOrgMember.get("number")).toArray());
                                if(!exists) {
                                    createICMember(importedOrgMember,myOrgDimentionID, false);
                                    newMyOlapMembers.add(new Tuple<String, Integer, String>(importedOrgMember.getString("number"), importedOrgMember.getInt("aggoprt"),"MyCompany"));
                                }else {
                                    DimensionEditHelper.updateDimensionName("bcm_mycompanymembertree", modelId, billNumber, billName, billSimpleName);
                                }
                                
                            }
                            
                        });
                       
                    } catch (Exception e) {
                        // The batch failure is logged with its message and rethrown as
                        // KDBizException, so it reaches the outer handler and triggers rollback.
                        LOG.error(genLogPrefix("createICEntity") + " on " + e.getMessage());
                        throw new KDBizException(e.getMessage());
                    }
                    // Each batch returns an empty list; the work is done through the writes and
                    // the two shared tuple lists.
                    return Collections.emptyList();
                }, null, BatchProcessHelper.Scene.IO);
		    } catch (Throwable e) {
		        // Any throwable from the batch run marks the transaction for rollback before
		        // rethrowing, so none of this batch's counterparts persist.
		        tx.markRollback();
	            throw new KDBizException(e.getMessage());
            }
		}
    	if(!newIcOlapMembers.isEmpty()) {
    	    //OLAP出现异常时只记录日志，不中断导入
    		try {
    			// Intercompany OLAP members are created only after the database transaction has
    			// closed, using the collected number, operator and parent tuples.
    			OlapServiceHelper.batchCreateDimensionMembers(ImportHelper.getNumber(model), DimTypesEnum.INTERCOMPANY.getNumber(),
    				newIcOlapMembers);
    		} catch (Exception ex) {
    			// The logged params join every tuple's text with "|", so the failed member set can
    			// be rebuilt from the log.
    			LOG.error(String.format("failed to update OLAP on model: %s, dimension: %s with params: %s",
    					ImportHelper.getNumber(model), ImportHelper.getNumber(dimension), String.join("|", newIcOlapMembers.stream().map(x -> x.toString()).collect(Collectors.toList()))), ex);
    		}
    	}
    	
    	if(!newMyOlapMembers.isEmpty()) {
    	    //OLAP出现异常时只记录日志，不中断导入
    		try {
    			// MyCompany members are created in OLAP under the dimension number "MyCompany",
    			// matching the parent recorded in each tuple.
    			OlapServiceHelper.batchCreateDimensionMembers(ImportHelper.getNumber(model), "MyCompany",
				newMyOlapMembers);
    		} catch (Exception e) {
    			LOG.error(String.format("failed to batch create dimension members for MC_MyCompany on model: %s",
    					ImportHelper.getNumber(model)), e);
    		}
    	}
    	//异步修复往来公司维度
    	try {
    		// The intercompany repair is scheduled on every call, even when no member was created;
    		// an error while scheduling is only logged.
    		BatchProcessHelper.handleAsync(
    				() -> DynamicComputingServiceHelper.repairModelByDim(ImportHelper.getNumber(model), DimTypesEnum.INTERCOMPANY.getNumber(), true));
    	}catch (Exception e) {
    		LOG.error(String.format("failed to repair model and dim on INTERCOMPANY on model: %s, dimension: %s",
					ImportHelper.getNumber(model), DimTypesEnum.INTERCOMPANY.getNumber()), e);
		}
    	// Clearing the cache only after additions makes later lookups in this import see the IC
    	// members just created.
    	if(!newIcOlapMembers.isEmpty()) {
    		//清空只读缓存，确保数据一致
    		BatchImportReadOnlyCache.clearIcMemberCache();
    	}
    }
    	    


	/**
	 * Parses effdate with pattern yyyy-MM-dd, or uses the model begin date when the cell is
	 * absent; a parse error becomes KDBizException with the system error code. The business and
	 * name histories are then rebuilt from cell text, and the currency history is reset only when
	 * isInit is true.
	 */
	@Override
	public void assemEffDate(ImportBillData bill, DynamicObject treeMem, boolean isInit) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date nowDate = TimeServiceHelper.now();
        // The current user id is stamped as modifier on the default history records created when
        // the cells are empty.
        String userId = RequestContext.get().getUserId();
        Date effdate = null;
        Map<String, Object> data = bill.getData();
        try {
            effdate = data.get("effdate") == null ? EntityVersioningUtil.getModelBeginDate(modelId) : format.parse(data.get("effdate").toString());
        } catch (ParseException e) {
            throw new KDBizException(e, ImportMsgUtils.getSysErrCode());
        }
        DynamicObjectCollection bizRecords = treeMem.getDynamicObjectCollection("bizchangerds");
        DynamicObjectCollection nameRecords = treeMem.getDynamicObjectCollection("namechangerds");
        DynamicObjectCollection currRecords = treeMem.getDynamicObjectCollection("currencychangerds");
        bizAssemble(bizRecords, data, userId, nowDate, effdate,isInit);
        nameAssemble(nameRecords, data, userId, nowDate, effdate, treeMem, isInit);
        if(isInit) {
        	currAssemble(currRecords, effdate, treeMem);
        }
	}

	/**
	 * Calls the parent assembly first, then overrides org-specific fields. Unlike assemEffDate, a
	 * missing effdate defaults to the current time here, and a missing expdate leaves it null.
	 */
	@Override
	public void assemMemberTree(ImportBillData bill,DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
		super.assemMemberTree(bill,memberTreeDy, memberDy , isNew);
		Map<String, Object> data = bill.getData();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
            memberTreeDy.set("effdate",data.get("effdate") == null ? new Date() : format.parse(data.get("effdate").toString()));
            memberTreeDy.set("expdate", data.get("expdate") == null ? null : format.parse(data.get("expdate").toString()));
        } catch (ParseException e) {
            throw new KDBizException(e, ImportMsgUtils.getSysErrCode());
        }
		// In CM mode the row's own consolidation scheme is stored, and get throws if the row
		// resolves none; in report mode the model's default scheme is loaded once and reused for
		// every row.
		if(isCM) {
		    memberTreeDy.set("cslscheme", RowDataExtUtil.getCslScheme(bill).get().getLong("id"));
		}else if(isRpt){
		    if(rptCslSchemeId==0) {
		        rptCslSchemeId = CslSchemeServiceHelper.getRptDefaultSchemeId(modelId);
		    }
            memberTreeDy.set("cslscheme", rptCslSchemeId);
        }
		//非试运行时，将外部组织标识写入实体扩展信息
		if(!ImportContextHolder.isDryRun()) {
			Object isouterorg = data.get("isouterorg");
			if (isouterorg != null) {
	            DynamicObject entitypart = null;
	            if(memberTreeDy.get("entitypart") instanceof DynamicObject) {
	                entitypart = memberTreeDy.getDynamicObject("entitypart");
	            } else {
	                entitypart = BusinessDataServiceHelper.loadSingle("bcm_entitymemberpart", "id,isouterorg", new QFilter("id", "=", memberTreeDy.getLong("entitypart")).toArray());
	            }
	            if(entitypart != null) {
	                memberTreeDy.set("entitypart.isouterorg", isouterorg);
	            } else {
	                entitypart = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
	                entitypart.set("isouterorg", isouterorg);
	                SaveServiceHelper.save(new DynamicObject[] {entitypart});
	                memberTreeDy.set("entitypart", entitypart);
	            }
	        }
		}
		// get throws when the row resolves no currency. Status C and enable 1 are forced on every
		// assembled tree, and shownumber mirrors number.
		memberTreeDy.set("currency", RowDataExtUtil.getCurrency(bill).get());
		memberTreeDy.set("status", "C");
		memberTreeDy.set("enable", "1");
		memberTreeDy.set("shownumber", memberTreeDy.get("number"));
		memberTreeDy.set("creditcode", data.get("creditcode"));
	}
	
	/**
	 * Copies org attributes from the stored non-share member with the given number onto the tree
	 * object, then sets issysmember to 2 and isexchangerate to 0. A null tree object is a no-op; a
	 * missing base member makes get throw.
	 */
	@Override
	public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {
		if(memberTreeDy !=null) {
			DynamicObject existingMemberDy = PersistProxy.instance.getNonShareMember(memberEntityNumber, false).get();
			memberTreeDy.set("ctrlorg", existingMemberDy.getDynamicObject("ctrlorg"));
			memberTreeDy.set("simplename", existingMemberDy.get("simplename"));
			memberTreeDy.set("currency", existingMemberDy.getDynamicObject("currency"));
			memberTreeDy.set("isinnerorg", existingMemberDy.getBoolean("isinnerorg"));
			memberTreeDy.set("isclearorg", existingMemberDy.getBoolean("isclearorg"));
			memberTreeDy.set("description", existingMemberDy.getString("description"));
			memberTreeDy.set("status", existingMemberDy.getString("status"));
			memberTreeDy.set("enable", existingMemberDy.getString("enable"));
			memberTreeDy.set("issysmember", 2);
			memberTreeDy.set("isexchangerate", 0);
		}
	}
	
	/**
	 * ctrlorg is cleared first, then resolved from the row's control-org id, else from
	 * ctrlorg.number matched among non-share members; if neither resolves, it stays null.
	 */
	@Override
	public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
		super.assemBySpecialExcel(bill, memberTreeDy);
		Map<String, Object> data = bill.getData();
		Set<String> keySet = data.keySet();
		memberTreeDy.set("ctrlorg", null);
		Optional<DynamicObject> ctrlOrgIdOpt = RowDataExtUtil.getCtrlOrgId(bill);
		if (ctrlOrgIdOpt.isPresent()) {
			memberTreeDy.set("ctrlorg", ctrlOrgIdOpt.get());
		}else {
			Object ctrlNumber = ImportHelper.getImportBillProp(bill, "ctrlorg.number");
			if(StringUtils.isNotEmpty(ctrlNumber.toString())) {
				Optional<DynamicObject> ctrlMemberOpt = PersistProxy.instance.getNonShareMember(ctrlNumber.toString(), false);
				if(ctrlMemberOpt.isPresent()) {
					memberTreeDy.set("ctrlorg", ctrlMemberOpt.get());
				}
			}
		}
		// simplename is overwritten only when the column is present, so a file without that column
		// keeps the existing value.
		if(keySet.contains("simplename")) {
			memberTreeDy.set("simplename", data.get("simplename"));
		}
		memberTreeDy.set("currency", RowDataExtUtil.getCurrency(bill).get().getLong("id"));
		// Absent flags get defaults: isinnerorg false, isindependentorg 0, isclearorg 0.
		memberTreeDy.set("isinnerorg", data.get("isinnerorg") == null ? Boolean.FALSE : data.get("isinnerorg"));
		memberTreeDy.set("isindependentorg", data.get("isindependentorg") == null ? Integer.valueOf(0) : data.get("isindependentorg"));
		memberTreeDy.set("isclearorg", data.get("isclearorg") == null ? Integer.valueOf(0) : data.get("isclearorg"));
		memberTreeDy.set("status", "C");
		memberTreeDy.set("enable", "1");
		memberTreeDy.set("isexchangerate", 0);
	}
	
	/**
	 * Leaves share-member tree objects unchanged; no org-specific fields are copied for them here.
	 */
	@Override
	public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
		
	}
	
	/**
	 * Names bcm_entitymember as the member entity this import writes.
	 */
	@Override
	public String getMemberName() {
		return "bcm_entitymember";
	}
	
	/**
	 * Synchronized because batches run in parallel and this method updates the cached parent ids
	 * and sequence counters. It saves a member object first, then its tree node; isIc picks the
	 * intercompany or MyCompany entity pair.
	 */
	private synchronized void createICMember(DynamicObject importedOrgMember ,long micDimentionID, boolean isIc) {
		String orgNumber = importedOrgMember.getString("number");
		ILocaleString orgName = importedOrgMember.getLocaleString("name");
		Object simplename = importedOrgMember.get("simplename");
		DynamicObject member = ORM.create().newDynamicObject(isIc? "bcm_intercompanymember" : "bcm_mycompanymember");
		DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
		member.set("number", orgNumber);
		member.set("name", orgName);
		member.set("simplename", simplename);
		DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
		// For intercompany, a dimension id of 0 falls back to a fresh lookup by model; for
		// MyCompany the passed id is used as is.
		dimension.set("id", isIc? micDimentionID == 0 ? ImportHelper.getIcDimensionID(modelId) : micDimentionID : micDimentionID);
		DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
		model.set("id", modelId);
		member.set("model", model);
		member.set("dimension",dimension);
		BusinessDataWriter.save(member.getDynamicObjectType(), new DynamicObject[]{member});	
		
		DynamicObject memberTree = ORM.create().newDynamicObject(isIc ? "bcm_icmembertree" : "bcm_mycompanymembertree");
		DimensionServiceHelper.initDimensionDyObject(memberTree);
		memberTree.set("member", member);
		memberTree.set("number", orgNumber);
		memberTree.set("name", orgName);
		memberTree.set("simplename", simplename);
		// Example with number E01: an inner org gets InternalCompany!ICTotal!ICEntity!E01, an
		// outer org ICOEntity in third place, and a MyCompany member gets MyCompany!E01. Level 4
		// or 2 matches the depth of these paths.
		StringBuilder longnumber = new StringBuilder();
		if(isIc) {
			longnumber.append("InternalCompany").append('!').append("ICTotal").append('!').append(importedOrgMember.getBoolean("isinnerorg") ? "ICEntity" : "ICOEntity")
			.append('!').append(orgNumber);
		}else {
			longnumber.append("MyCompany").append('!').append(orgNumber);
		}
		memberTree.set("longnumber", longnumber.toString());
		memberTree.set("storagetype", 4);
		// Intercompany nodes copy the org's aggregation operator, while MyCompany nodes always use
		// ADD.
		memberTree.set("aggoprt", isIc ? importedOrgMember.get("aggoprt"): AggOprtEnum.ADD.sign);
		memberTree.set("description", importedOrgMember.get("description"));
		memberTree.set("model", model);
		memberTree.set("dimension",dimension);
		memberTree.set("issysmember", 0);
        memberTree.set("isleaf", 1);
        memberTree.set("level", isIc? 4 : 2);
		// Parent ids are cached in instance fields and looked up while either is 0. If the parent
		// row is missing, the method returns after the member is saved and before any tree node is
		// written.
		if(icParentId == 0 || mcParentId ==0) {
			QFBuilder filterParent = new QFBuilder("model", "=", modelId);
			String isinnerorg = isIc ? (importedOrgMember.getBoolean("isinnerorg") ? "ICEntity" : "ICOEntity"):"MyCompany";
			filterParent.add("number", "=", isinnerorg);
			DynamicObject parent =BusinessDataServiceHelper.loadSingle(isIc ? "bcm_icmembertree" : "bcm_mycompanymembertree" , 
					"id,isleaf", filterParent.toArray());
			if(Objects.isNull(parent)) {
				return;
			}
			// The parent gets a child, so it is switched to non-leaf once and saved.
			if(parent.getBoolean("isleaf")) {
				parent.set("isleaf", false);
				BusinessDataWriter.save(parent.getDynamicObjectType(), new DynamicObject[] {parent});
			}
			if(isIc) {
				icParentId = parent.getLong("id");
			}else {
				mcParentId = parent.getLong("id");
			}
		}
		long parentId = isIc? icParentId : mcParentId;
		memberTree.set("parent", parentId);
		// Sequence counters are seeded from getDSeq for the parent and then post-incremented.
		// Example: a seed of 7 gives the first created node dseq 7 and the next 8.
		if(this.icMaxSeq==0 || mcMaxSeq==0) {
			int seq = DimensionUtil.getDSeq(parentId, isIc ? "bcm_icmembertree" : "bcm_mycompanymembertree");
			if(isIc) {
				this.icMaxSeq = seq;
			}else {
				mcMaxSeq = seq;
			}
		}
		memberTree.set("dseq", isIc?icMaxSeq++ : mcMaxSeq++);
		BusinessDataWriter.save(memberTree.getDynamicObjectType(), new Object[] {memberTree});
	}

    /**
     * Cell format: records split by semicolon plus newline, fields by pipe, as changetype|effdate
     * with an optional expdate. The last character is dropped as the trailing terminator. Records
     * missing from the text are removed, because the collection is cleared and refilled. An empty
     * cell adds a single initNewlyAdded record only when isInit, and otherwise leaves the history
     * untouched.
     */
    private void bizAssemble(DynamicObjectCollection bizRecords, Map<String, Object> data, String userId, Date nowDate,
            Date effdate,boolean isInit) {
        String bizChangeRdsFromExcel = (String) data.get("bizchangerds");
        if (StringUtils.isNotEmpty(bizChangeRdsFromExcel)) {
            String noTailBizChangeRdsFromExcel =
                    bizChangeRdsFromExcel.substring(0, bizChangeRdsFromExcel.length() - 1);
            String[] bizStr = noTailBizChangeRdsFromExcel.split(";\n");
            DynamicObjectCollection newRecords = new DynamicObjectCollection();
            for (int i = 0; i < bizStr.length; i++) {
                String[] bizJson = bizStr[i].split("\\|");

                // Matching is by position: the stored record at the same index is reused only if
                // its change type equals the imported one; otherwise a new record replaces it.
                DynamicObject oldRecord = i < bizRecords.size() ? bizRecords.get(i) : null;
                DynamicObject bizRecordNew;
                if (oldRecord == null || !oldRecord.getString("changetype").equals(bizJson[0])) {
                    bizRecordNew = new DynamicObject(bizRecords.getDynamicObjectType());
                } else {
                    bizRecordNew = oldRecord;
                }

                bizRecordNew.set("changetype", bizJson[0]);
                bizRecordNew.set("bizeffdate", ImportText2DateUtils.dateStr2Date(bizJson[1]));
                if (bizJson.length > 2) {
                    bizRecordNew.set("bizexpdate", ImportText2DateUtils.dateStr2Date(bizJson[2]));
                }
                // seq is the 1-based position in the cell, so the imported order becomes the
                // stored order.
                bizRecordNew.set("seq", i + 1);

                newRecords.add(bizRecordNew);
            }
            bizRecords.clear();
            bizRecords.addAll(newRecords);
        } else if(isInit) {
            bizRecords.clear();
            DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
            bizRecord.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
            bizRecord.set("bizeffdate", effdate);
            bizRecord.set("bizmodifier", userId);
            bizRecord.set("bizmodifytime", nowDate);
            bizRecord.set("seq", 1);
            bizRecords.add(bizRecord);
        }
    }
    
    /**
     * Cell format per record: name|simplename|effdate with an optional expdate, split and trimmed
     * as in bizAssemble. The stored record at the same index is kept only when its effective day,
     * name and simple name all match; otherwise a new record is built from the text.
     */
    private void nameAssemble(DynamicObjectCollection nameRecords, Map<String, Object> data, String userId, Date nowDate,
            Date effdate, DynamicObject treeMem,boolean isInit) {
        String nameChangeRdsFromExcel = (String) data.get("namechangerds");
        if (StringUtils.isNotEmpty(nameChangeRdsFromExcel)) {
            String noTailNameChangeRdsFromExcel =
                    nameChangeRdsFromExcel.substring(0, nameChangeRdsFromExcel.length() - 1);
            String[] nameStr = noTailNameChangeRdsFromExcel.split(";\n");
            DynamicObjectCollection newRecords = new DynamicObjectCollection();
            for (int i = 0; i < nameStr.length; i++) {
                String[] nameRd = nameStr[i].split("\\|");

                DynamicObject oldRecord = i < nameRecords.size() ? nameRecords.get(i) : null;
                DynamicObject nameRecordNew;
                boolean dateEqual =
                        oldRecord != null && DateTimeUtils.dayEquals(oldRecord.getDate("nameeffdate"), ImportText2DateUtils.dateStr2Date(nameRd[2]));

                if (dateEqual && oldRecord.getString("namerds").equals(nameRd[0])
                        && oldRecord.getString("simplenamerds").equals(nameRd[1])) {
                    nameRecordNew = oldRecord;
                } else {
                    nameRecordNew = new DynamicObject(nameRecords.getDynamicObjectType());
                    nameRecordNew.set("namerds", nameRd[0]);
                    nameRecordNew.set("simplenamerds", nameRd[1]);
                    nameRecordNew.set("nameeffdate", ImportText2DateUtils.dateStr2Date(nameRd[2]));
                }

                // An expiry date is applied to kept and new records alike, only when a fourth
                // field is present.
                if (nameRd.length > 3) {
                    nameRecordNew.set("nameexpdate", ImportText2DateUtils.dateStr2Date(nameRd[3]));
                }
                nameRecordNew.set("seq", i + 1);

                newRecords.add(nameRecordNew);
            }
            nameRecords.clear();
            nameRecords.addAll(newRecords);
        } else if(isInit) {
            nameRecords.clear();
            DynamicObject nameRecord = new DynamicObject(nameRecords.getDynamicObjectType());
            nameRecord.set("namerds", treeMem.get("name"));
            nameRecord.set("simplenamerds", treeMem.get("simplename"));
            nameRecord.set("nameeffdate", effdate);
            nameRecord.set("namemodifier", userId);
            nameRecord.set("namemodifytime", nowDate);
            nameRecord.set("seq", 1);
            nameRecords.add(nameRecord);
        }
    }
    
    /**
     * Replaces the whole currency history with one record holding the tree's current currency,
     * effective from effDate and stamped with the current user and time.
     */
    private void currAssemble(DynamicObjectCollection currRecords, Date effDate, DynamicObject treeMem) {
    	currRecords.clear();
		//币种
		DynamicObject currencyRecord = new DynamicObject(currRecords.getDynamicObjectType());
		currencyRecord.set("currencyrds", treeMem.get("currency"));
		currencyRecord.set("currencyeffdate", effDate);
		currencyRecord.set("currencymodifier", RequestContext.get().getCurrUserId());
		currencyRecord.set("currencymodifytime", TimeServiceHelper.now());
		currencyRecord.set("seq", 1);
		currRecords.add(currencyRecord);
    }

    private String turnOverStr(String rowRd){
        String[] strArr = rowRd.split("\\|");
        String[] ans = new String[strArr.length];
        for(int i=0;i<strArr.length;i++){
            ans[i] = strArr[strArr.length-i-1];
        }
        return String.join("|", ans);
    }

	/**
	 * Cached parent node ids for the intercompany and MyCompany trees, filled by createICMember; 0
	 * means not loaded.
	 */
	private long icParentId = 0;
	private long mcParentId = 0;

	/**
	 * Next dseq values for new intercompany and MyCompany nodes, advanced by createICMember under
	 * its lock; 0 means not seeded.
	 */
	private int icMaxSeq = 0;
	private int mcMaxSeq = 0;

}
