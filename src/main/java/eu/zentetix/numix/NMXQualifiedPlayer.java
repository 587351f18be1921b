/*
 * Maps a qualified player both to the local QUALIFICATI table and to the server's qualificati
 * collection, using the same field names in both. NMXApp copies the collection into the table and
 * reads each playerId into the config helper.
 */
package eu.zentetix.numix;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.zentetix.mkbaas.core.MKObject;
import eu.zentetix.mkbaas.core.annotation.MKCollectionAnnotation;
import eu.zentetix.mkbaas.core.annotation.MKFieldAnnotation;

@DatabaseTable(tableName = "QUALIFICATI")
@MKCollectionAnnotation(collectionName = "qualificati")
public class NMXQualifiedPlayer extends MKObject {

    @DatabaseField(columnName = "playerId")
    @MKFieldAnnotation(fieldName = "playerId")
    private String playerId;

    @DatabaseField(columnName = "alias")
    @MKFieldAnnotation(fieldName = "alias")
    private String alias;

    public String getPlayerId(){
        return playerId;
    }

    public String getAlias(){
        return alias;
    }

}
