// Stand-in for the host platform: its own metadata tables, answered from the stand-in's registries: bos_formmeta
// (a row a registered form: id and number the form number, as the stand-in's menus name forms) and
// bos_devportal_bizapp (a row an application of entity/apps.properties), bos_appmenu (a row a menu of one), bos_entityobject (a row an entity holding rows);
// the preset import template of each registered form (bos_importtemplate); the platform's preset currencies (bd_currency);
// the scheduler's task definitions that the app deploys (sch_taskdefine, from the host settings).
package kd.bos.orm;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;

public final class PlatformMetaRows {
    private PlatformMetaRows() {
    }

    /** Fills the table of a platform metadata entity when it is still empty. */
    static void fill(String entity, Map<Object, DynamicObject> table) {
        if (!table.isEmpty()) {
            return;
        }
        if ("bos_formmeta".equalsIgnoreCase(entity)) {
            for (String number : FormMetadataCache.getFormConfigs().keySet()) {
                table.put(number, row(entity, number, number, number));
            }
        } else if ("bos_devportal_bizapp".equalsIgnoreCase(entity)) {
            for (String number : AppMetadataCache.getAppNumbers()) {
                AppInfo app = AppMetadataCache.getAppInfo(number);
                table.put(app.getId(), row(entity, app.getId(), number, app.getName().getLocaleValue()));
            }
        } else if ("bos_importtemplate".equalsIgnoreCase(entity)) { // a form's or entity's preset import template: <number>_IMPT_S, of type IMPT
            java.util.Set<String> numbers = new java.util.LinkedHashSet<>(FormMetadataCache.getFormConfigs().keySet());
            FormMetadataCache.getFormConfigs().values().forEach(form -> numbers.add(form.getEntityTypeId() == null ? form.getFormId() : form.getEntityTypeId()));
            for (String number : numbers) {
                DynamicObject template = row(entity, null, number + "_IMPT_S", number);
                template.set("id", (long) (table.size() + 1));
                template.set("templatetype", "IMPT");
                template.set("bizobject", row("bos_entityobject", number, number, number));
                table.put(template.getPkValue(), template);
            }
        } else if ("bos_appmenu".equalsIgnoreCase(entity)) { // the applications' menus (number chosen), ids from 1 in the order of app and menu
            for (String number : new java.util.TreeSet<>(AppMetadataCache.getAppNumbers())) {
                java.util.List<kd.bos.entity.AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(number);
                menus.sort(java.util.Comparator.comparing(kd.bos.entity.AppMenuInfo::getId));
                for (kd.bos.entity.AppMenuInfo menu : menus) {
                    DynamicObject row = row(entity, null, menu.getId(), menu.getName());
                    row.set("id", (long) (table.size() + 1));
                    row.set("menuid", menu.getId());
                    row.set("formid", menu.getFormId());
                    row.set("appid", AppMetadataCache.getAppInfo(number).getId());
                    table.put(row.getPkValue(), row);
                }
            }
        } else if ("bd_currency".equalsIgnoreCase(entity)) {
            String[] presets = {"CNY", "人民币", "USD", "美元", "HKD", "港币", "EUR", "欧元"};
            for (int i = 0; i < presets.length; i += 2) {
                DynamicObject currency = row(entity, null, presets[i], presets[i + 1]);
                currency.set("id", (long) (i / 2 + 1));
                currency.set("enable", "1");
                currency.set("status", "C");
                table.put(currency.getLong("id"), currency);
            }
        } else if ("sch_taskdefine".equalsIgnoreCase(entity)) { // the scheduler's task definitions: taskdefine.<number>=<class>
            java.util.Properties settings = kd.bos.context.RequestContext.settings();
            for (String key : settings.stringPropertyNames()) {
                if (key.startsWith("taskdefine.")) {
                    DynamicObject define = row(entity, key, key.substring(11), key.substring(11));
                    define.set("classname", settings.getProperty(key).trim());
                    table.put(key, define);
                }
            }
        }
    }

    /** The platform's tables of its entities, which entityRows answers. */
    static final java.util.Set<String> ENTITY_TABLES = new java.util.HashSet<>(java.util.Arrays.asList("bos_entityobject", "bos_entityinfo", "perm_functionperm"));

    /**
     * bos_entityobject: a row an entity the store holds rows of; a "bcm_" entity is of the consolidation app (cm), a bill
     * entity's model type BillFormModel, another's BaseFormModel. bos_entityinfo: a row an entity (its id and dentityid the
     * number, bizappid its app's id). perm_functionperm: a row an entity and a permission item the platform holds
     * (perm_permitem), the entity's function permission items.
     */
    static void entityRows(String entity, java.util.Set<String> entities, Map<Object, DynamicObject> table, java.util.Collection<DynamicObject> permItems) {
        for (String number : entities) {
            if ("bos_entityinfo".equals(entity)) {
                DynamicObject info = row(entity, number, number, number);
                info.set("dentityid", number);
                info.set("bizappid", appOf(number));
                table.put(number, info);
                continue;
            } else if ("perm_functionperm".equals(entity)) {
                for (DynamicObject item : permItems) {
                    DynamicObject perm = row(entity, number + "|" + item.getPkValue(), null, null);
                    perm.set("entitytype", number);
                    perm.set("entitytypeid", number);
                    perm.set("permitem", item.getPkValue());
                    table.put(perm.getPkValue(), perm);
                }
                continue;
            }
            DynamicObject o = row("bos_entityobject", number, number, number);
            o.set("bizappid", appOf(number));
            boolean bill = EntityMetadataCache.getDataEntityType(number) instanceof kd.bos.entity.BillEntityType;
            o.set("modeltype", bill ? "BillFormModel" : "BaseFormModel");
            table.put(number, o);
        }
    }

    /** The id of the app an entity or form is of: the consolidation app (cm) for a "bcm_" number, none for the platform's own. */
    public static String appOf(String number) {
        return number != null && number.startsWith("bcm_") ? AppMetadataCache.getAppInfo("cm").getId() : null;
    }

    private static DynamicObject row(String entity, String id, String number, String name) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        o.set("number", number);
        o.set("name", name);
        return o;
    }
}
