/*
 * Constants naming the SQLite database file, its schema version 2, two tables, two collection
 * names, and a limit of 100 rows for queries.
 */
package eu.zentetix.numix.config;

public class NMXDatabaseConfig
{
    public static final String TABLE_CONSTANT = "CONSTANT";
    public static final String TABLE_QUALIFIED = "QUALIFICATI";
    public static final String COLLECTION_QUALIFIED = "qualificati";
    public static final String COLLECTION_CONSTANT = "costanti";
    public static final String DATABASE_NAME = "numix.sqlite";
    public static final int DATABASE_VERSION = 2;
    public static final int QUERY_LIMIT = 100;
}
