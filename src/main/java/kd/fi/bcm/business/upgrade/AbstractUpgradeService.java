package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One part of the upgrade of a model (its number names the part, e.g. "template"). It runs after
 * the parts it depends on, and its state is kept in bcm_upgradestatus (model, number, name,
 * status: the index of ExcuteEnum; "1" is success).
 */
public abstract class AbstractUpgradeService {

    /** State of an upgrade part. */
    public enum ExcuteEnum {
        FAIL(0), SUCCESS(1), EXCUTING(2);

        private final int index;

        ExcuteEnum(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    public static final String STATUS_ENTITY = "bcm_upgradestatus";

    private final List<String> dependsOn;

    private final String number;

    private final LocaleString name;

    protected final UpgradeContext context;

    protected AbstractUpgradeService(List<String> dependsOn, String number, LocaleString name,
            UpgradeContext context) {
        this.dependsOn = dependsOn == null ? new ArrayList<>() : new ArrayList<>(dependsOn);
        this.number = number;
        this.name = name;
        this.context = context;
    }

    public List<String> getDependsOn() {
        return dependsOn;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    /** The upgrade work of this part. */
    protected abstract void doUpgrade();

    /** Runs the part and records its state; true on success. */
    public boolean run() {
        writeStatus(ExcuteEnum.EXCUTING);
        try {
            doUpgrade();
            writeStatus(ExcuteEnum.SUCCESS);
            return true;
        } catch (RuntimeException e) {
            writeStatus(ExcuteEnum.FAIL);
            return false;
        }
    }

    private void writeStatus(ExcuteEnum state) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(STATUS_ENTITY, "id,model,number,name,status,modifytime",
                new QFilter[]{new QFilter("model", "=", context.getModelId()), new QFilter("number", "=", number)});
        if (dy == null) {
            dy = BusinessDataServiceHelper.newDynamicObject(STATUS_ENTITY);
            dy.set("model", context.getModelId());
            dy.set("number", number);
        }
        dy.set("name", name == null ? number : name.toString());
        dy.set("status", String.valueOf(state.getIndex()));
        dy.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dy});
    }
}
