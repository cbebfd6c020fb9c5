/*
 * Identifies either a main entity or one entry inside it, with the text form "main" or
 * "main$entry". parseFrom turns that text back into an instance. Equality and hashing both use
 * buildIdentifier, so two instances built from the same text match as map keys and set members.
 * getParentEntityName asks the metadata cache for the entry's type and goes one level up: from a
 * sub-entry to its parent entry, or from a top-level entry to the main entity.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.SubEntryType;
import kd.fi.bcm.fel.common.StringUtils;

public final class EntityName {

    /**
     * 主实体实体名
     */
    private final String mainEntityName;
    /**
     * 分录实体名
     */
    private final String entryName;

    /**
     * 单据实体（不是分录）
     *
     * @param mainEntityName 主实体名
     */
    public EntityName(String mainEntityName) {
        if (StringUtils.isEmpty(mainEntityName)) {
            throw new IllegalArgumentException("entity name must be not null. ");
        }
        this.mainEntityName = mainEntityName;
        // The empty string, rather than null, is what isBillEntry and buildIdentifier test for, so
        // a main entity's identifier is its bare name.
        this.entryName = "";
    }

    /**
     * 单据分录实体
     *
     * @param mainEntityName 主实体名
     * @param entryName      分录实体名
     */
    public EntityName(String mainEntityName, String entryName) {
        if (StringUtils.isEmpty(mainEntityName)) {
            throw new IllegalArgumentException("entity name must be not null. ");
        }
        if (StringUtils.isEmpty(entryName)) {
            throw new IllegalArgumentException("entry name must be not null. ");
        }
        this.mainEntityName = mainEntityName;
        this.entryName = entryName;
    }


    /**
     * E.g. bcm_entitymember 或 bcm_deploy$entryentity
     *
     * @param fileName 实体标识
     * @return 实体名
     */
    public static EntityName parseFrom(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException();
        }

        // The '$' is escaped because split takes a regex. For example, "bcm_deploy$entryentity"
        // gives two parts (main and entry), "bcm_entitymember" gives one part, and "a$b$c" gives
        // three parts and is rejected.
        String[] parts = fileName.split("\\$");
        if (parts.length > 2) {
            throw new IllegalArgumentException("invalid entityName string:" + fileName);
        }
        if (parts.length == 1) {
            return new EntityName(fileName);
        }
        // A part that is empty here, as in "$b", is rejected by the two-argument constructor.
        return new EntityName(parts[0], parts[1]);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() == o.getClass()) {
            EntityName that = (EntityName) o;
            // Compares identifier strings, so the result agrees with hashCode.
            return Objects.equals(this.toString(), that.toString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return buildIdentifier().hashCode();
    }

    public String buildIdentifier() {
        if (StringUtils.isEmpty(entryName)) {
            return mainEntityName;
        }
        return String.format("%s$%s", mainEntityName, entryName);
    }

    public boolean isBillEntry() {
        return StringUtils.isNotEmpty(entryName);
    }

    @Override
    public String toString() {
        return buildIdentifier();
    }

    public EntityName getParentEntityName() {
        if (!isBillEntry()) {
            throw new IllegalStateException("current entity is bill:" + toString() + ", no parent.");
        }
        // The entry name is looked up among all entities of the main entity's metadata. A
        // SubEntryType has a parent entry, which becomes the new entry; any other entry's parent
        // is the main entity itself.
        DynamicObjectType entryType = (DynamicObjectType) EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities().get(entryName);
        if (entryType instanceof SubEntryType) {
            IDataEntityType parentEntryType = ((SubEntryType) entryType).getParent();
            return new EntityName(mainEntityName, parentEntryType.getName());
        }
        return new EntityName(mainEntityName);
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public String getEntryName() {
        return entryName;
    }
}
