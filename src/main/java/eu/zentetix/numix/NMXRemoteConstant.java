/*
 * Maps one integer constant to the local CONSTANT table and to the server's costanti collection.
 * The names differ between the two stores: column value holds the server's costant field, and
 * column key holds idCostant.
 */
package eu.zentetix.numix;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.zentetix.mkbaas.core.MKObject;
import eu.zentetix.mkbaas.core.annotation.MKCollectionAnnotation;
import eu.zentetix.mkbaas.core.annotation.MKFieldAnnotation;

@DatabaseTable(tableName = "CONSTANT")
@MKCollectionAnnotation(collectionName = "costanti")
public class NMXRemoteConstant extends MKObject{
    @DatabaseField(columnName = "value")
    @MKFieldAnnotation(fieldName = "costant")
    private int value;

    @DatabaseField(columnName = "key")
    @MKFieldAnnotation(fieldName = "idCostant")
    private String key;

    public int getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
