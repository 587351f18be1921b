package eu.zentetix.mkbaas.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import eu.zentetix.mkbaas.MKGsonFactory;
import eu.zentetix.mkbaas.core.listener.MKCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A query's conditions accumulate across where calls and are sent as encoded JSON in the request
 * URL.
 */
public class MKQuery {
    public enum SORT{
        ASC(1),
        DSC(-1);

        int val;
        SORT(int val){
            this.val = val;
        }
    }

    private int limit;
    private int skip;
    /**
     * Field name to direction value, 1 for ascending or -1 for descending, in the order the keys
     * were added.
     */
    private HashMap<String, Integer> sort;
    private HashMap<String, JsonElement> fieldInclExcl;
    private HashMap<String,Object> equalMap;
    private MKQueryFilter filter;
    private int limitRecursion;
    private String collectionName;
    private MKAppInstance appInstance;

    /**
     * Creates a new query for the given collection.
     * @param collectionName
     * Name of the collection to be queried.
     */
    public MKQuery(String collectionName) {

        this.collectionName = collectionName;
        // A limit of 0 is sent as is; how the server reads 0 is decided there.
        this.limit = 0;
        this.skip = 0;
        this.filter = new MKQueryFilter();
        this.sort = new LinkedHashMap<String, Integer>();
        this.appInstance = MKAppInstance.sharedInstance();
    }

    MKQuery(String collectionName, MKAppInstance appInstance) {

        this.collectionName = collectionName;
        this.limit = 0;
        this.skip = 0;
        this.filter = new MKQueryFilter();
        this.sort = new LinkedHashMap<String, Integer>();
        this.appInstance = appInstance;
    }

    /**
     * Appends element to a JSON array under key, creating the array on first use; if key exists
     * but is not an array, the element is dropped.
     */
    private static void accumulate(JsonObject resultObject, String key, JsonObject element) {
        if (!resultObject.has(key)) {
            resultObject.add(key, new JsonArray());
        }

        if (resultObject.has(key) && resultObject.get(key).isJsonArray()) {
            resultObject.get(key).getAsJsonArray().add(element);
        }
    }

    /**
     * Order the results by ascending key .
     * @param key
     * Name of the field used to order the results.
     */
    public void orderAscendingByKey(String key){
        this.addOrderBy(key, SORT.ASC);
    }

    /**
     * Order the results by descending key.
     * @param key
     * Name of the field used to order the results.
     */
    public void orderDescendingByKey(String key){

        this.addOrderBy(key, SORT.DSC);
    }

    public void orderAscendingByCreationDate() {
        addOrderBy(MKCollection.CREATED_AT_KEY, SORT.ASC);
    }

    public void orderDescendingByCreationDate() {
        addOrderBy(MKCollection.CREATED_AT_KEY, SORT.DSC);
    }

    public void orderAscendingByUpdateDate() {
        addOrderBy(MKCollection.UPDATED_AT_KEY, SORT.ASC);
    }

    public void orderDescendingByUpdateDate() {
        addOrderBy(MKCollection.UPDATED_AT_KEY, SORT.DSC);
    }

    /**
     * Filter by specific value of a key.
     * @param key Name of the field to filter.
     * @param object Filter value.
     */
    public <T> void whereKeyEqualTo(String key, T object) {
        MKQueryFilter condition = MKQueryFilter.EQUALS(key, object);
        // Every where call adds one entry to a single $and array, e.g. two calls give
        // {"$and":[{"a":1},{"b":{"$gt":2}}]}.
        accumulate(filter.conditions, "$and", condition.conditions);
    }

    /**
     * Filter by key value less than.
     * @param key Name of the field to filter.
     * @param object Higher values excluded.
     */
    public <T> void whereKeyLessThan(String key, T object) {
        MKQueryFilter condition = MKQueryFilter.LESS_THAN(key, object);
        accumulate(filter.conditions, "$and", condition.conditions);
    }

    /**
     * Filter by key value less than or equals.
     * @param key Name of the field to filter.
     * @param object Higher values are not accepted.
     */
    public <T> void whereKeyLessThanOrEqualTo(String key, T object) {
        MKQueryFilter condition = MKQueryFilter.LESS_THAN_OR_EQUALS(key, object);
        accumulate(filter.conditions, "$and", condition.conditions);
    }

    /**
     * Filter by key value greather than.
     * @param key Name of the field to filter.
     * @param object Lower values excluded.
     */
    public <T> void whereKeyGreatherThan(String key, T object) {
        MKQueryFilter condition = MKQueryFilter.GREATER_THAN(key, object);
        accumulate(filter.conditions, "$and", condition.conditions);
    }

    /**
     * Filter by key value greather than or equals.
     * @param key Name of the field to filter.
     * @param object Lower values are not accepted.
     */
    public <T> void whereKeyGreatherThanOrEqualTo(String key, T object) {
        MKQueryFilter condition = MKQueryFilter.GREATER_THAN_OR_EQUALS(key, object);
        accumulate(filter.conditions, "$and", condition.conditions);
    }

    /**
     * Filter by key value different than.
     * @param key Name of the field to filter.
     * @param object Filter value excluded.
     */
    public <T> void whereKeyNotEqualTo(String key, T object) {
        MKQueryFilter condition = MKQueryFilter.NOT_EQUALS(key, object);
        accumulate(filter.conditions, "$and", condition.conditions);
    }

    /**
     * Filter by key value in a given array.
     * @param key Name of the field to filter.
     * @param values Possible values in an array.
     */
    public <T> void whereKeyContainedIn(String key, T...values) {
        // An empty values list yields an empty $in array.
        MKQueryFilter condition = MKQueryFilter.IN(key, values);
        accumulate(filter.conditions, "$and", condition.conditions);
    }

    public void whereCollectionIdMatches(String collectionId) {
        whereKeyEqualTo(MKCollection.ID_KEY, collectionId);
    }

    /**
     * Filter by key value not in a given array.
     * @param key Name of the field to filter.
     * @param values Values that are excluded.
     */
    public <T> void whereKeyNotContainedIn(String key, T... values) {
        MKQueryFilter condition = MKQueryFilter.NOT_IN(key, values);
        accumulate(filter.conditions, "$and", condition.conditions);
    }

    /**
     * Finds all elements matching filter.
     * @return
     * A FindAll object, which can return an ArrayList of MKCollection's
     * both synchronously and asynchronously.
     */
    public FindAll findAll(){
        return new FindAll();
    }

    /**
     * Counts all elements matching filter.
     * @return
     * A CountAll object, which can return an Integer with the number of elements
     * matching.
     */
    public CountAll countAll() {
        return new CountAll();
    }

    public class FindAll implements MKSyncAsyncInterface<MKCollectionArrayList> {
        @Override
        public MKCollectionArrayList doSynchronously(){

            // getEncodedFilter writes $sort, $limit and $skip into the filter object itself, so
            // they stay in it after the call; re-running replaces them with current values.
            JsonElement jsonElement = appInstance.getDefaultRestService().getRequestSync(collectionName, '?' + getEncodedFilter());
            return processResult(jsonElement);
        }

        @Override
        public void doAsynchronously(final MKCallback callback) {
            appInstance.getDefaultRestService().getRequestAsync(collectionName, '?' + getEncodedFilter(), new Callback<JsonElement>() {
                @Override
                public void success(JsonElement jsonElement, Response response) {

                    ArrayList<MKCollection> result = processResult(jsonElement);

                    if (callback != null) {
                        callback.onCompleted(result, null, MKQuery.this);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (callback != null) {
                        callback.onCompleted(null, new MKError(error.getMessage()), MKQuery.this);
                    }
                }
            });
        }

        private MKCollectionArrayList processResult(JsonElement jsonElement) {
            MKCollectionArrayList result = new MKCollectionArrayList();

            // A single object response is treated as one result; other JSON (null, primitives)
            // yields an empty list.
            if (jsonElement.isJsonArray()) {

                JsonArray jsonArray = jsonElement.getAsJsonArray();
                for (JsonElement jEl : jsonArray) {

                    // Array items that are not objects are skipped.
                    if (jEl.isJsonObject()) {

                        JsonObject jsonObject = jEl.getAsJsonObject();

                        result.add(processCollection(jsonObject));
                    }
                }

            } else if (jsonElement.isJsonObject()) {

                result.add(processCollection(jsonElement.getAsJsonObject()));

            }
            return result;
        }

        private MKCollection processCollection(JsonObject jsonObject) {
            Gson gson = MKGsonFactory.newGsonInstance();

            Type type = new TypeToken<HashMap<String, JsonElement>>() {
            }.getType();
            // Each top-level field is kept as a raw JsonElement.
            HashMap<String, JsonElement> fieldsMap = gson.fromJson(jsonObject, type);
            return new MKCollection(collectionName, fieldsMap);
        }

        private String getEncodedFilter() {
            JsonObject sortJsonObject = new JsonObject();

            for (String sortField : sort.keySet()) {
                sortJsonObject.addProperty(sortField, sort.get(sortField));
            }

            filter.conditions.add("$sort", sortJsonObject);
            filter.conditions.addProperty("$limit", limit);
            filter.conditions.addProperty("$skip", skip);

            return MKNetworkUtils.encode(filter.conditions);
        }
    }

    public class CountAll implements MKSyncAsyncInterface<Integer> {
        @Override
        public Integer doSynchronously(){

            JsonElement jsonElement = appInstance.getDefaultRestService().getCountRequestSync(collectionName, '?' + getEncodedFilter());
            return processResult(jsonElement);
        }

        @Override
        public void doAsynchronously(final MKCallback callback) {
            appInstance.getDefaultRestService().getCountRequestAsync(collectionName, '?' + getEncodedFilter(), new Callback<JsonElement>() {
                @Override
                public void success(JsonElement jsonElement, Response response) {

                    int result = processResult(jsonElement);

                    // -1 stands for a response without a readable count; it is reported as an
                    // error rather than a count.
                    if (result != -1) {
                        if (callback != null) {
                            callback.onCompleted(result, null, MKQuery.this);
                        }
                    } else if (callback != null) {
                        callback.onCompleted(null, new MKError("Error in count"), MKQuery.this);
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                    if (callback != null) {
                        callback.onCompleted(null, new MKError(error.getMessage()), MKQuery.this);
                    }
                }
            });
        }

        private int processResult(JsonElement jsonElement) {

            try {
                if (jsonElement.isJsonObject()) {
                    // A missing count field or a non-numeric value throws and ends in -1.
                    return jsonElement.getAsJsonObject().get("count").getAsInt();
                }
            } catch (Exception e) {}
            return -1;
        }

        private String getEncodedFilter() {
            JsonObject sortJsonObject = new JsonObject();

            for (String sortField : sort.keySet()) {
                sortJsonObject.addProperty(sortField, sort.get(sortField));
            }

            filter.conditions.add("$sort", sortJsonObject);
            filter.conditions.addProperty("$limit", limit);
            filter.conditions.addProperty("$skip", skip);

            return MKNetworkUtils.encode(filter.conditions);
        }
    }

    public void setFilter(MKQueryFilter filter) {
        // Replaces all conditions from earlier where calls; later where calls add to this filter's
        // object.
        this.filter = filter;
    }

    public void reset(){
        // Limit and skip are not reset.
        this.filter = new MKQueryFilter();
        if(this.sort!=null) this.sort.clear();
        if(this.fieldInclExcl !=null )this.fieldInclExcl.clear();
        if(this.equalMap!=null) this.equalMap.clear();
    }

    /**
     *
     * @return Name of the collection where query apply.
     */
    public String getCollectionName() {

        return collectionName;
    }

    /**
     * Sets the name of the collection where query apply.
     * @param collectionName
     * New collcetion name.
     */
    public void setCollectionName(String collectionName) {

        this.collectionName = collectionName;
    }

    /**
     * Add aditional order field.
     * @param field
     * Name of the field to order.
     * @param direction SORT.ASC or SORT.DSC to order ascending or descending.
     */
    public void addOrderBy(String field, SORT direction){
        // Guards against a null map; reset clears it rather than nulling it.
        if(this.sort==null){
            this.sort = new LinkedHashMap<String, Integer>();
        }
        // Adding the same field again replaces its direction.
        this.sort.put(field, direction.val);
    }

    /**
     * Sets the number of results to be returned in a query. Default is 0.
     * @param limit
     * Maximum number of results.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Sets the number of results to skip before returning any. This is useful for pagination.
     * Default is to skip zero results.
     * @param skip
     * Number of results to skip.
     */
    public void setSkip(int skip) {
        this.skip = skip;
    }
}
