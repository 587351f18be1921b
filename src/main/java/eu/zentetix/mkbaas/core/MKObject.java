/*
 * Base class for records that map both to an ORMLite table and to a remote collection. Each field
 * has an MKFieldAnnotation for its remote key and a DatabaseField for its column. MKDriller fills
 * and reads these package-private fields by reflection through extractMKObject and
 * extractCollection.
 */
package eu.zentetix.mkbaas.core;

import com.j256.ormlite.field.DatabaseField;

import eu.zentetix.mkbaas.core.annotation.MKCollectionAnnotation;
import eu.zentetix.mkbaas.core.annotation.MKFieldAnnotation;

public abstract class MKObject {
    @MKFieldAnnotation(fieldName = "id")
    @DatabaseField(id = true, unique = true, columnName = "id")
    String id;
    @MKFieldAnnotation(fieldName = "createdAt")
    @DatabaseField(columnName = "createdAt")
    long createdAt;
    @MKFieldAnnotation(fieldName = "updatedAt")
    @DatabaseField(columnName = "updatedAt")
    long updatedAt;
    @MKFieldAnnotation(fieldName = "creatorId")
    @DatabaseField(columnName = "creatorId")
    String creatorId;
    @MKFieldAnnotation(fieldName = "updaterId")
    @DatabaseField(columnName = "updaterId")
    String updaterId;
    /**
     * persisted = false keeps sync out of the local table, while its MKFieldAnnotation still lets
     * it travel in collection maps.
     */
    @MKFieldAnnotation(fieldName = "sync")
    @DatabaseField(persisted = false)
    int sync;

    public String getId() {
        return id;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getUpdaterId() {
        return updaterId;
    }

    public SYNC getSyncStatus() {
        return SYNC.fromCode(this.sync);
    }

    /**
     * Reads only collectionName(), not the annotation's value element, and returns null for a
     * class without MKCollectionAnnotation.
     */
    public String getCollectionName() {
        MKCollectionAnnotation annotation = this.getClass().getAnnotation(MKCollectionAnnotation.class);
        return (annotation != null) ? annotation.collectionName() : null;
    }

    public MKCollection extractCollection() {
        return MKDriller.getInstance().extractCollection(this);
    }

    public enum SYNC {
        NORMAL,
        TO_PUSH,
        TO_DELETE;

        /**
         * Decodes by ordinal: 0 is NORMAL, 1 is TO_PUSH, 2 is TO_DELETE and any other code gives
         * null, so reordering the constants changes the meaning of stored codes.
         */
        static SYNC fromCode(int code) {
            for (SYNC e : SYNC.values()) {
                if (e.ordinal() == code)
                    return e;
            }
            return null;
        }
    }

}
