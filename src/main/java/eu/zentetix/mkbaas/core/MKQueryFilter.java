/*
 * Builds query conditions as Gson JSON trees using operators such as $ne, $gt, $in and $or. Each
 * static factory returns a filter holding one object keyed by field name, and AND and OR nest the
 * condition objects of other filters in an array. MKQuery appends these objects under "$and" and
 * sends the result, URL-encoded, as the request query string.
 */
package eu.zentetix.mkbaas.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.zentetix.mkbaas.MKGsonFactory;

/**
 * This class transform methods in a Json
 */

public class MKQueryFilter {

    /**
     * Written into directly by MKQuery: each whereKey call appends under "$and", and every find or
     * count adds "$sort", "$limit" and "$skip" before encoding.
     */
    JsonObject conditions;

    /**
     * Keeps the given object itself, so later changes to either side show in both.
     */
    MKQueryFilter(JsonObject condition) {
        this.conditions = condition;
    }

     public MKQueryFilter(){
        this.conditions = new JsonObject();
    }

    /**
     * Equality has no operator, so the value sits under the key directly, e.g. EQUALS("age", 5)
     * gives {"age":5}; a bean value becomes a nested object.
     */
    public static <T> MKQueryFilter EQUALS(String key, T value) {
        JsonObject condition = new JsonObject();
        condition.add(key, MKGsonFactory.newGsonInstance().toJsonTree(value));

        return new MKQueryFilter(condition);
    }

    /**
     * The value is wrapped in an operator object, e.g. NOT_EQUALS("age", 5) gives
     * {"age":{"$ne":5}}; the comparison factories below differ only in the operator.
     */
    public static <T> MKQueryFilter NOT_EQUALS(String key, T value) {
        JsonObject condition = new JsonObject();
        JsonObject comparison = new JsonObject();
        comparison.add("$ne", MKGsonFactory.newGsonInstance().toJsonTree((value)));
        condition.add(key, comparison);

        return new MKQueryFilter(condition);
    }

    public static <T> MKQueryFilter GREATER_THAN(String key, T value) {
        JsonObject condition = new JsonObject();
        JsonObject comparison = new JsonObject();
        comparison.add("$gt", MKGsonFactory.newGsonInstance().toJsonTree((value)));
        condition.add(key, comparison);

        return new MKQueryFilter(condition);
    }

    public static <T> MKQueryFilter GREATER_THAN_OR_EQUALS(String key, T value) {
        JsonObject condition = new JsonObject();
        JsonObject comparison = new JsonObject();
        comparison.add("$gte", MKGsonFactory.newGsonInstance().toJsonTree(value));
        condition.add(key, comparison);

        return new MKQueryFilter(condition);
    }

    public static <T> MKQueryFilter LESS_THAN(String key, T value) {
        JsonObject condition = new JsonObject();
        JsonObject comparison = new JsonObject();
        comparison.add("$lt", MKGsonFactory.newGsonInstance().toJsonTree((value)));
        condition.add(key, comparison);

        return new MKQueryFilter(condition);
    }

    public static <T> MKQueryFilter LESS_THAN_OR_EQUALS(String key, T value) {
        JsonObject condition = new JsonObject();
        JsonObject comparison = new JsonObject();
        comparison.add("$lte", MKGsonFactory.newGsonInstance().toJsonTree((value)));
        condition.add(key, comparison);

        return new MKQueryFilter(condition);
    }

    /**
     * Every value is converted on its own, e.g. IN("tag", "a", "b") gives
     * {"tag":{"$in":["a","b"]}}; with no values the array is empty.
     */
    public static <T> MKQueryFilter IN(String key, T... values) {
        JsonObject condition = new JsonObject();
        JsonArray valuesArray = new JsonArray();
        for (T value :
                values) {
            valuesArray.add(MKGsonFactory.newGsonInstance().toJsonTree(value));
        }
        JsonObject inJsonObject = new JsonObject();
        inJsonObject.add("$in", valuesArray);
        condition.add(key, inJsonObject);

        return new MKQueryFilter(condition);
    }

    public static <T> MKQueryFilter NOT_IN(String key, T... values) {
        JsonObject condition = new JsonObject();
        JsonArray valuesArray = new JsonArray();
        for (T value :
                values) {
            valuesArray.add(MKGsonFactory.newGsonInstance().toJsonTree(value));
        }
        JsonObject inJsonObject = new JsonObject();
        inJsonObject.add("$nin", valuesArray);
        condition.add(key, inJsonObject);

        return new MKQueryFilter(condition);
    }

    /**
     * Adds each filter's conditions object to the array, e.g. AND(EQUALS("a", 1), EQUALS("b", 2))
     * gives {"$and":[{"a":1},{"b":2}]}.
     */
    public static MKQueryFilter AND(MKQueryFilter... builders) {
        JsonObject conditions = new JsonObject();

        JsonArray andArray = new JsonArray();
        for (MKQueryFilter queryBuilder : builders) {
            andArray.add(queryBuilder.conditions);
        }

        conditions.add("$and", andArray);

        return new MKQueryFilter(conditions);
    }

    public static MKQueryFilter OR(MKQueryFilter... builders) {
        JsonObject conditions = new JsonObject();

        JsonArray orArray = new JsonArray();
        for (MKQueryFilter queryBuilder : builders) {
            orArray.add(queryBuilder.conditions);
        }

        conditions.add("$or", orArray);

        return new MKQueryFilter(conditions);
    }

    /**
     * Compact JSON text of the conditions, unencoded.
     */
    @Override
    public String toString() {
        return conditions.toString();
    }

}
