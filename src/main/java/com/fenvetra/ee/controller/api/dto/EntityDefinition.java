/*
 * Points at an entity by its type and numeric id, with constructors for neither, the type alone,
 * or both.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.EntityType;

public class EntityDefinition {
    /**
     * Reads 0 until set, so an id of 0 also means none has been given.
     */
    private long entityId;
    private EntityType entityType;

    public EntityDefinition() {
    }

    /**
     * Leaves entityId at 0 until setEntityId is called.
     */
    public EntityDefinition(EntityType entityType) {
        this.entityType = entityType;
    }

    public EntityDefinition(EntityType entityType, long entityId) {
        this.entityType = entityType;
        this.entityId = entityId;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

}
