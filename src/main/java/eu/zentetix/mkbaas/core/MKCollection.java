/*
 * Wraps one server-side record as a map of field names to Gson JSON elements, with typed getters
 * that read the edited map and a put that turns any value into a JSON tree. Save and Delete are
 * inner request builders with the MKSyncAsyncInterface shape. Each sends through the default REST
 * interface of the record's app instance, either blocking or with an MKCallback, and Save then
 * copies the server reply into both maps. Getters return the supplied default for a missing key or
 * a JSON null, and wrap parse failures in MKIllegalDataTypeException.
 */
package eu.zentetix.mkbaas.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import eu.zentetix.mkbaas.MKGsonFactory;
import eu.zentetix.mkbaas.core.exception.MKIllegalDataTypeException;
import eu.zentetix.mkbaas.core.listener.MKCallback;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A record of JSON fields. transientFieldsMap holds the current edits and originalFieldsMap the
 * last state loaded from or saved to the server; reset and isChanged compare the two. Serialized,
 * both maps travel as JSON text and the app instance is the shared one again.
 */
public class MKCollection implements Serializable {
    private String collectionName;
    private transient HashMap<String, JsonElement> originalFieldsMap;
    transient HashMap<String, JsonElement> transientFieldsMap;

    /**
     * Names of fields the server sets on each record; the getters below read them from the edited
     * map like any other key.
     */
    static String ID_KEY = "id";
    static String UPDATED_AT_KEY = "updatedAt";
    static String UPDATER_ID_KEY = "updaterId";
    static String CREATED_AT_KEY = "createdAt";
    static String CREATOR_ID_KEY = "creatorId";

    /**
     * True only for records built by the public constructor and not yet saved; a successful Save
     * clears it.
     */
    private boolean isTransient;
    /**
     * Not serialized; readObject points it back at the shared instance.
     */
    private transient MKAppInstance appInstance;


    public MKCollection(String collectionName){
        // The delegated constructor marks records as loaded, so isTransient is set back to true
        // afterwards for a new, unsaved record.
        this(collectionName , new HashMap<String, JsonElement>() ,MKAppInstance.sharedInstance());
        this.originalFieldsMap = new HashMap<String, JsonElement>();
        isTransient = true;
        appInstance = MKAppInstance.sharedInstance();
    }

    MKCollection(String collectionName , HashMap<String, JsonElement> objects , MKAppInstance appInstance){
        this.collectionName = collectionName;
        // The caller's map becomes the edited map itself, so later put or reset calls also change
        // that map. The original map gets its own copy of the entries but shares the JsonElement
        // objects. An element changed in place through getAsJsonObject or getAsJsonArray therefore
        // changes both maps, and isChanged will not see it.
        this.transientFieldsMap = objects;
        this.originalFieldsMap = new HashMap<String, JsonElement>();
        isTransient = false;
        this.appInstance = appInstance;
        this.originalFieldsMap.putAll(objects);
    }

    MKCollection(String collectionName , HashMap<String, JsonElement> objects){
        this(collectionName , objects , MKAppInstance.sharedInstance());
    }

    HashMap<String, JsonElement> getOriginalFieldsMap(){
        return this.originalFieldsMap;
    }


    /**
     * Both maps get fresh copies of the entries, so the record no longer shares a map with the
     * caller or between its two states, and isChanged reports false right after.
     */
    void setFieldsMap(HashMap<String,JsonElement> fieldsMap){
        transientFieldsMap = new HashMap<String, JsonElement>();
        transientFieldsMap.putAll(fieldsMap);

        originalFieldsMap = new HashMap<String, JsonElement>();
        originalFieldsMap.putAll(fieldsMap);
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    /**
     * A copy of the current keys, so later changes to the record do not alter the returned list.
     */
    public ArrayList<String> allKeys(){
        return new ArrayList<String>(transientFieldsMap.keySet());
    }

    /**
     * Cleared and refilled in place rather than replaced, so the edited map keeps its identity;
     * keys added since the last load or save are dropped, and removed ones come back.
     */
    public void reset(){
        transientFieldsMap.clear();
        transientFieldsMap.putAll(originalFieldsMap);
    }

    public Delete delete(){
        return new Delete();
    }

    public Save save(){
        return new Save();
    }

    public String getCollectionId(){
        return getAsString(ID_KEY);
    }

    /**
     * A missing or JSON-null field reads as 0, giving the epoch date rather than null.
     */
    public Date getUpdatedAt(){
        return new Date(getAsLong(UPDATED_AT_KEY));
    }

    public Date getCreatedAt(){
        return new Date(getAsLong(CREATED_AT_KEY));
    }

    /**
     * Both this and getUpdaterId read the map directly with no default, so the key must be
     * present.
     */
    public String getCreatorId(){
        return transientFieldsMap.get(CREATOR_ID_KEY).getAsString();
    }

    public String getUpdaterId(){
        return transientFieldsMap.get(UPDATER_ID_KEY).getAsString();
    }

    private String createJsonString(){
        Gson gson = MKGsonFactory.newGsonInstance();
        return gson.toJson(transientFieldsMap);
    }

    @Override
    public String toString() {
        return collectionName + " ## " + createJsonString();
    }

    public long getAsLong(String key){
        return getAsLong(key , 0);
    }

    /** if the key is not present at all then default value is returned **/
    public long getAsLong(String key , long defaultValue){
        long returnedLong = defaultValue;
        if(hasKey(key))
            try{
                if(!transientFieldsMap.get(key).isJsonNull())
                    returnedLong = Double.valueOf(transientFieldsMap.get(key).toString()).longValue();
            }catch (Exception e){
                throw new MKIllegalDataTypeException("Cannot create a long from the key " + '"' + key + '"');
            }
        return returnedLong;
    }

    public int getAsInt(String key){
        return getAsInt(key , 0);
    }

    /** if the key is not present at all then default value is returned **/
    public int getAsInt(String key, int defaultValue){
        int returnedInt = defaultValue;
        if(hasKey(key))
            try{
                if(!transientFieldsMap.get(key).isJsonNull())
                    returnedInt = Double.valueOf(transientFieldsMap.get(key).toString()).intValue();
            }catch (Exception e){
                throw new MKIllegalDataTypeException("Cannot create a int from the key " + '"' + key + '"');
            }

        return returnedInt;
    }

    public float getAsFloat(String key){
        return getAsFloat(key , 0f);
    }

    /** if the key is not present at all then default value is returned **/
    public float getAsFloat(String key, float defaultValue){
        float returnedFloat = defaultValue;
        if(hasKey(key))
            try{
                if(!transientFieldsMap.get(key).isJsonNull())
                    returnedFloat = Double.valueOf(transientFieldsMap.get(key).toString()).floatValue();
            }catch (Exception e){
                throw new MKIllegalDataTypeException("Cannot create a float from the key " + '"' + key + '"');
            }

        return returnedFloat;
    }

    public boolean getAsBoolean(String key){
        return getAsBoolean(key , false);
    }

    /** if the key is not present at all then default value is returned **/
    public boolean getAsBoolean(String key , boolean defaultValue){
        boolean returnedBoolean = defaultValue;
        if(hasKey(key))
            try{
                if(!transientFieldsMap.get(key).isJsonNull())
                    returnedBoolean = Boolean.parseBoolean(transientFieldsMap.get(key).toString());
            }catch (Exception e){
                throw new MKIllegalDataTypeException("Cannot create a boolean from the key " + '"' + key + '"');
            }
        return returnedBoolean;
    }


    public String getAsString(String key){
        return getAsString(key, null);
    }

    /** if the key is not present at all then default value is returned **/
    public String getAsString(String key, String defaultValue){
        String returnedString = defaultValue;
        if(hasKey(key))
            try{
                if(!transientFieldsMap.get(key).isJsonNull())
                    returnedString = transientFieldsMap.get(key).getAsString();
            }catch (Exception e){
                throw new MKIllegalDataTypeException("Cannot create a String from the key " + '"' + key + '"');
            }

        return returnedString;
    }

    /**
     * Returns null, not a default, when the key is missing or JSON null; getAsJsonObject and
     * getAsDate do the same.
     */
    public JsonArray getAsJsonArray(String key){
        JsonArray returnedArray=null;
        if(hasKey(key))
            try{
                if(!transientFieldsMap.get(key).isJsonNull())
                    returnedArray = transientFieldsMap.get(key).getAsJsonArray();
            }catch (Exception e){
                throw new MKIllegalDataTypeException("Cannot create a JsonArray from the key " + '"' + key + '"');
            }

        return returnedArray;
    }

    public JsonObject getAsJsonObject(String key){
        JsonObject returnedObject=null;
        if(hasKey(key))
            try{
                if(!transientFieldsMap.get(key).isJsonNull())
                    returnedObject = transientFieldsMap.get(key).getAsJsonObject();
            }catch (Exception e){
                throw new MKIllegalDataTypeException("Cannot create a JsonObject from the key " + '"' + key + '"');
            }

        return returnedObject;
    }

    /**
     * Reads a millisecond count through Double, so 1.5E12 becomes that instant; unlike
     * getUpdatedAt, a missing field gives null.
     */
    public Date getAsDate(String key){
        Date returnedDate=null;
        if(hasKey(key))
            try{
                if(!transientFieldsMap.get(key).isJsonNull())
                    returnedDate = new Date( Double.valueOf(transientFieldsMap.get(key).toString()).longValue());
            }catch (Exception e){
                throw new MKIllegalDataTypeException("Cannot create a Date from the key " + '"' + key + '"');
            }

        return returnedDate;
    }

    /**
     * Any value becomes a Gson tree and replaces the old entry; a null object is stored as a JSON
     * null, so the typed getters then return their defaults for that key.
     */
    public <T> void put(String key , T object){
        Gson gson = MKGsonFactory.newGsonInstance();
        transientFieldsMap.put(key, gson.toJsonTree(object));
    }

    public boolean hasKey(String key){
        return transientFieldsMap.keySet().contains(key);
    }

    /**
     * The cast is unchecked: the stored JsonElement is returned as is, so T must be a JsonElement
     * type or the caller fails with ClassCastException.
     */
    public <T> T get(String key){
        if(!hasKey(key))
            return null;
        else
            return (T) transientFieldsMap.get(key);
    }

    public boolean isTransient(){
        return isTransient;
    }

    /**
     * Maps of different sizes count as changed; for equal sizes, each original key is compared by
     * JSON text. For example, original {a:1} and edited {b:1} each have one key, but a is missing
     * from the edited map, so the result is true.
     */
    public boolean isChanged(){
        boolean isChanged = true;
        if(transientFieldsMap.size()==originalFieldsMap.size()) {
            isChanged = false;
            for(String key : originalFieldsMap.keySet()){
                JsonElement originalJsonElement = originalFieldsMap.get(key);
                JsonElement transientJsonElement = transientFieldsMap.get(key);
                if(transientJsonElement==null || !originalJsonElement.toString().equals(transientJsonElement.toString()))
                {
                    isChanged = true;
                    break;
                }
            }
        }
        return isChanged;
    }


    /**
     * defaultWriteObject covers only collectionName and isTransient. The original map and then the
     * edited map follow as two JSON strings, in the order readObject reads them back.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        for (HashMap<String, JsonElement> fieldsMap : Arrays.asList(originalFieldsMap, transientFieldsMap)) {
            JsonObject jsonObject = new JsonObject();
            for (String key : fieldsMap.keySet())
                jsonObject.add(key, fieldsMap.get(key));
            out.writeObject(jsonObject.toString());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        Gson gson = MKGsonFactory.newGsonInstance();
        Type type = new TypeToken<HashMap<String, JsonElement>>(){}.getType();
        // Must read in the order writeObject wrote them: original first, edited second.
        originalFieldsMap = gson.fromJson((String) in.readObject(), type);
        transientFieldsMap = gson.fromJson((String) in.readObject(), type);
        appInstance = MKAppInstance.sharedInstance();
    }

    /**
     * Conversion is left to MKDriller, which is given the class and this record.
     */
    public <T extends MKObject> T extractMKObject(Class clazz){
        return MKDriller.getInstance().extractMKObject(clazz, this);
    }

    /**
     * Delete sends only the record id, read from the edited map when the request is made.
     */
    public class Delete implements MKSyncAsyncInterface{
        private JsonObject createJsonObject(){
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id" , getCollectionId());
            return jsonObject;
        }

        public MKCollection doSynchronously(){
            // The id travels as an encoded JSON query string. A failed request throws whatever the
            // app instance's error handler returns, and the record's maps are left as they are.
            appInstance.getDefaultRestService().deleteSync(collectionName, "?" + MKNetworkUtils.encode(createJsonObject()));
            return MKCollection.this;
        }

        public void doAsynchronously(final MKCallback callback){
            // On success the edited map is replaced by a new map built from the server reply,
            // while the original map is left unchanged.
            appInstance.getDefaultRestService().deleteAsync(collectionName, "?" + MKNetworkUtils.encode(createJsonObject()), new Callback<JsonObject>() {
                @Override
                public void success(JsonObject object, Response response) {
                    Gson gson = MKGsonFactory.newGsonInstance();
                    Type type = new TypeToken<HashMap<String, JsonElement>>() {}.getType();
                    HashMap<String, JsonElement> fieldsMap = gson.fromJson(object.toString(), type);
                    transientFieldsMap = fieldsMap;
                    if(callback!=null)
                        callback.onCompleted(MKCollection.this ,null , MKCollection.this);

                }

                @Override
                public void failure(RetrofitError error) {
                    if(callback!=null)
                        callback.onCompleted(MKCollection.this ,new MKError(error.getMessage()) , MKCollection.this);
                }
            });
        }
    }

    public class Save implements MKSyncAsyncInterface{
        /**
         * Both maps are refilled in place from the server reply, so after a save the object counts
         * as unchanged, saved, and carries the server-set fields.
         */
        private void updateCollection(JsonObject result){
            Gson gson = MKGsonFactory.newGsonInstance();
            Type type = new TypeToken<HashMap<String, JsonElement>>(){}.getType();
            HashMap<String, JsonElement> fieldsMap = gson.fromJson(result.toString(), type);
            transientFieldsMap.clear();
            transientFieldsMap.putAll(fieldsMap);

            originalFieldsMap.clear();
            originalFieldsMap.putAll(fieldsMap);
            isTransient = false;
        }

        @Override
        public MKCollection doSynchronously() {
            // New and loaded records both post the whole edited map as JSON; a failure throws
            // before updateCollection runs, so the record stays as it was.
            JsonObject response = appInstance.getDefaultRestService().postSync(collectionName, MKNetworkUtils.createRawBodyFromJson(createJsonString()));
            updateCollection(response);
            return MKCollection.this;
        }

        @Override
        public void doAsynchronously(final MKCallback callback) {
            // Same post as the blocking version; the maps are updated before the callback runs, so
            // the callback sees the saved state.
            appInstance.getDefaultRestService().postAsync(collectionName, MKNetworkUtils.createRawBodyFromJson(createJsonString()), new Callback<JsonObject>() {
                @Override
                public void success(JsonObject object, Response response) {
                    updateCollection(object);
                    if(callback!=null)
                        callback.onCompleted(MKCollection.this ,null , MKCollection.this);
                }

                @Override
                public void failure(RetrofitError error) {
                    if(callback!=null)
                        callback.onCompleted(MKCollection.this ,new MKError(error.getMessage()) , MKCollection.this);
                }
            });
        }
    }

    public class Refresh implements MKSyncAsyncInterface{
        @Override
        public MKCollection doSynchronously() {
            return null;
        }

        @Override
        public void doAsynchronously(MKCallback callback) {

        }
    }
}
