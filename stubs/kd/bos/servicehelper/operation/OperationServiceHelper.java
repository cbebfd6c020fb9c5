// Stand-in for the host platform: runs an operation on entities (given, or stored ones by id). The stand-in knows the plain data
// operations (save, submit, audit, unaudit, enable, disable, delete); another operation that carries plug-ins is their work (it succeeds
// when they do), any other is reported as not available. Operation plug-ins
// are named in entity/operations.properties ("<entity>.<operation key>=plug-in class, ..."): their validators run first and
// stop the operation on an error; then beginOperationTransaction is called, then the operation is done, then endOperationTransaction is called.
// An operation of another key names the kind it is ("<entity>.<operation key>.type=delete").
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
    private static Properties registry;

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            // the platform runs every plug-in registered for an operation: the parts' lists of one key are joined
            for (String name : kd.bos.launcher.PartResources.names("entity/operations", "entity/operations.properties", ".properties")) {
                Properties part = new Properties();
                try (java.io.Reader in = new java.io.InputStreamReader(OperationServiceHelper.class.getResourceAsStream("/" + name), "UTF-8")) {
                    part.load(in);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException("cannot read " + name, e);
                }
                part.forEach((key, names) -> registry.merge(key, names, (before, added) -> before + "," + added));
            }
        }
        return registry;
    }

    private static List<AbstractOperationServicePlugIn> plugins(String entityNumber, String key, OperateOption option) {
        List<AbstractOperationServicePlugIn> list = new ArrayList<>();
        String names = registry().getProperty(entityNumber + "." + key);
        if (names == null) {
            return list;
        }
        for (String n : names.split(",")) {
            if (n.trim().isEmpty()) {
                continue;
            }
            try {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(n.trim()).getDeclaredConstructor().newInstance();
                p.setOption(option == null ? OperateOption.create() : option);
                list.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + n.trim(), e);
            }
        }
        return list;
    }

    /** Whether the entity gives the operation plug-ins. */
    public static boolean hasPlugIns(String entityNumber, String operationKey) {
        return operationKey != null && registry().getProperty(entityNumber + "." + operationKey.toLowerCase()) != null;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setBillCount(pks == null ? 0 : pks.length);
        String key = operationKey == null ? "" : operationKey.toLowerCase();
        List<DynamicObject> objs = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject o = pk instanceof DynamicObject ? (DynamicObject) pk : EntityStore.load(entityNumber, pk);
                if (o == null) {
                    OperateErrorInfo err = new OperateErrorInfo();
                    err.setPkValue(pk);
                    err.setMessage("No " + entityNumber + " with id " + pk);
                    result.addErrorInfo(err);
                } else {
                    objs.add(o);
                }
            }
        }
        List<AbstractOperationServicePlugIn> plugins = plugins(entityNumber, key, option);
        if (!objs.isEmpty() && !plugins.isEmpty()) {
            AddValidatorsEventArgs args = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onAddValidators(args);
            }
            ExtendedDataEntity[] extended = new ExtendedDataEntity[objs.size()];
            for (int i = 0; i < extended.length; i++) {
                extended[i] = new ExtendedDataEntity(objs.get(i), i, 0);
            }
            for (AbstractValidator v : args.getValidators()) {
                v.setDataEntities(extended);
                v.setOption(option == null ? OperateOption.create() : option);
                v.setOperateKey(operationKey);
                v.setValidateResult(result.getValidateResult());
                v.validate();
            }
            if (!result.getValidateResult().isSuccess()) {
                return withMessage(result, operationKey, entityNumber);
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, objs.toArray(new DynamicObject[0]));
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
        }
        switch (registry().getProperty(entityNumber + "." + key + ".type", key)) {
            case "delete":
                for (DynamicObject o : objs) {
                    EntityStore.delete(entityNumber, new Object[]{o.getPkValue()});
                    result.addSuccessPkId(o.getPkValue());
                }
                break;
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                for (DynamicObject o : objs) {
                    if ("enable".equals(key) || "disable".equals(key)) {
                        o.set("enable", "enable".equals(key) ? "1" : "0"); // base data (a role) put to use or out of use
                    } else if ("submit".equals(key)) {
                        o.set("billstatus", "B");
                    } else if ("audit".equals(key)) {
                        o.set("billstatus", "C");
                    } else if ("unaudit".equals(key)) {
                        o.set("billstatus", "A");
                    }
                    makeLongNumber(o);
                    EntityStore.save(new DynamicObject[]{o});
                    result.addSuccessPkId(o.getPkValue());
                }
                break;
            default:
                if (!plugins.isEmpty()) { // an operation that only carries plug-ins: they have done its work
                    for (DynamicObject o : objs) {
                        result.addSuccessPkId(o.getPkValue());
                    }
                    break;
                }
                OperateErrorInfo err = new OperateErrorInfo();
                err.setMessage("Operation " + operationKey + " of " + entityNumber + " is not available on the stand-in platform.");
                result.addErrorInfo(err);
                break;
        }
        if (result.isSuccess() && !objs.isEmpty()) {
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, objs.toArray(new DynamicObject[0]));
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
        }
        return withMessage(result, operationKey, entityNumber);
    }

    /**
     * A failed operation's result carries a message, as the platform's does (callers take a message for a failure): its errors'
     * messages, one a line.
     */
    private static OperationResult withMessage(OperationResult result, String operationKey, String entityNumber) {
        if (result.isSuccess() || result.getMessage() != null && !result.getMessage().isEmpty()) {
            return result;
        }
        StringBuilder message = new StringBuilder();
        for (kd.bos.entity.operate.result.IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getMessage() != null && !info.getMessage().isEmpty()) {
                message.append(message.length() == 0 ? "" : "\n").append(info.getMessage());
            }
        }
        result.setMessage(message.length() > 0 ? message.toString() : "Operation " + operationKey + " of " + entityNumber + " failed.");
        return result;
    }

    /**
     * A base-data tree's save makes a member's long number from its parent's, as the platform's does ('!' joins the numbers,
     * or the entity's own separator, <entity>.longnumberdlm in entity/metadata.properties), for a new member and for one whose
     * parent changed, with its level one below the parent's; a moved member's descendants follow it (their long numbers and
     * levels), its former parent left without children is a leaf again, and the new parent is no longer a leaf.
     */
    private static void makeLongNumber(DynamicObject member) {
        String entity = member.getDynamicObjectType().getName();
        Object parentId = parentIdOf(member);
        DynamicObject stored = parentId == null ? null : EntityStore.load(entity, parentId);
        if (stored != null && stored.containsProperty("isleaf") && stored.getBoolean("isleaf")) {
            stored.set("isleaf", false);
            EntityStore.save(new DynamicObject[]{stored});
        }
        if (!member.containsProperty("longnumber")) {
            return;
        }
        DynamicObject before = member.getPkValue() == null ? null : EntityStore.load(entity, member.getPkValue());
        Object parentIdBefore = before == null ? null : parentIdOf(before);
        boolean moved = before != null && parentId != null && !String.valueOf(parentId).equals(String.valueOf(parentIdBefore));
        if (!moved && !kd.bos.util.StringUtils.isEmpty(member.getString("longnumber"))) {
            return;
        }
        // the parent as the member holds it, else as stored
        DynamicObject above = member.get("parent") instanceof DynamicObject ? member.getDynamicObject("parent") : stored;
        if (above == null || above.getString("longnumber") == null) {
            return;
        }
        String separator = EntityStore.metadata().getProperty(entity + ".longnumberdlm", "!");
        member.set("longnumber", above.getString("longnumber") + separator + member.getString("number"));
        if (member.containsProperty("level") && above.containsProperty("level")) {
            member.set("level", above.getInt("level") + 1);
        }
        if (!moved) {
            return;
        }
        moveDescendants(entity, member.getPkValue(), before.getString("longnumber"), member.getString("longnumber"),
                member.containsProperty("level") ? member.getInt("level") - before.getInt("level") : 0);
        QFilter others = new QFilter("parent", "=", parentIdBefore).and(new QFilter("id", "!=", member.getPkValue()));
        DynamicObject formerParent = parentIdBefore == null ? null : EntityStore.load(entity, parentIdBefore);
        if (formerParent != null && formerParent.containsProperty("isleaf") && !EntityStore.exists(entity, new QFilter[]{others})) {
            formerParent.set("isleaf", true);
            EntityStore.save(new DynamicObject[]{formerParent});
        }
    }

    /** The id of the member's parent, as it holds it (the parent or its id). */
    private static Object parentIdOf(DynamicObject member) {
        Object parent = member.getValueMap().get("parent");
        return parent instanceof DynamicObject ? ((DynamicObject) parent).getPkValue() : parent;
    }

    /** The children of a moved member, and theirs, get its new long number in place of its old one and their level shifted. */
    private static void moveDescendants(String entity, Object parentId, String longNumberBefore, String longNumber, int levelShift) {
        for (DynamicObject child : EntityStore.select(entity, new QFilter[]{new QFilter("parent", "=", parentId)})) {
            String childBefore = child.getString("longnumber");
            if (childBefore != null && childBefore.startsWith(longNumberBefore)) {
                child.set("longnumber", longNumber + childBefore.substring(longNumberBefore.length()));
            }
            if (child.containsProperty("level")) {
                child.set("level", child.getInt("level") + levelShift);
            }
            EntityStore.save(new DynamicObject[]{child});
            moveDescendants(entity, child.getPkValue(), longNumberBefore, longNumber, levelShift);
        }
    }
}
