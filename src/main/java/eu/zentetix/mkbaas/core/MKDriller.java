/*
 * Converts by reflection between MKObject subclasses and MKCollection field maps, with one shared
 * instance doing both directions. extractMKObject builds an instance through the no-argument
 * constructor and copies each matching JSON value from the collection's transientFieldsMap into a
 * field. extractCollection reads every field back into a JSON map under its remote name. Both walk
 * the same field list from getInheritedPrivateFields and skip static fields unless the class
 * annotation turns ignoreStaticFields off. Both caches are keyed by class name, filled on the
 * first use of a class, and then reused without clearing.
 */
package eu.zentetix.mkbaas.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import eu.zentetix.mkbaas.MKGsonFactory;
import eu.zentetix.mkbaas.core.annotation.MKCollectionAnnotation;
import eu.zentetix.mkbaas.core.annotation.MKFieldAnnotation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MKDriller {

    private static MKDriller instance;

    /**
     * Maps a class name to its non-synthetic declared fields, own class first and then each
     * superclass, already made accessible.
     */
    private ConcurrentHashMap<String, ArrayList<Field>> fieldCache;
    /**
     * Maps a class name to a map from Java field name to the MKField built from its
     * MKFieldAnnotation; fields without the annotation have no entry.
     */
    private ConcurrentHashMap<String, HashMap<String, MKField>> annotationCache;

    private MKDriller() {
        this.fieldCache = new ConcurrentHashMap<>();
        this.annotationCache = new ConcurrentHashMap<>();
    }

    /**
     * restitutisce l'istanza di MKDriller se non esiste la crea.
     */
    static MKDriller getInstance() {
        if (MKDriller.instance == null) {
            MKDriller.instance = new MKDriller();
        }
        return MKDriller.instance;
    }

    /**
     * Crea un oggetto di tipo T con tutti i valori all'interno di una {@link MKCollection}
     *
     * @param mkCollection collection dove estrarre i dati
     * @param pClass  classe del tipo MKObject da estrarre
     * @return un oggetto di tipo T
     */
    public <T extends MKObject> T extractMKObject(Class pClass, MKCollection mkCollection) {
        T objectInstance = null;
        try {
            // Needs an accessible no-argument constructor; if it is missing or throws, the outer
            // catch returns null instead of a partly built object.
            objectInstance = (T) pClass.newInstance();

            MKCollectionAnnotation mkCollectionAnnotation = (MKCollectionAnnotation) pClass.getAnnotation(MKCollectionAnnotation.class);
            // True when the class has no MKCollectionAnnotation or its annotation asks to ignore
            // them; only an annotation with ignoreStaticFields false lets static fields be filled.
            boolean ignoreStaticFields = (mkCollectionAnnotation == null || mkCollectionAnnotation.ignoreStaticFields()) ? true : false;
            if (mkCollectionAnnotation != null) {
                String collectionNameAnnotation = mkCollectionAnnotation.collectionName();
                if (collectionNameAnnotation == null || collectionNameAnnotation.isEmpty())
                    collectionNameAnnotation = mkCollectionAnnotation.value();
            }
            // Includes fields inherited from superclasses such as MKObject, so id, createdAt and
            // the other base fields are filled as well.
            List<Field> fields = getInheritedPrivateFields(pClass);

            Gson gson = MKGsonFactory.newGsonInstance();
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers()) && ignoreStaticFields) {
                    Log.i("IGNORE STATIC " + field.getName() + " ## " + pClass.getName());
                    continue;
                }
                try {
                    // Null means the field has no MKFieldAnnotation; it is then read under its own
                    // Java name and is never ignored.
                    MKField annotatedField = getAnnotatedField(pClass, field);
                    if (annotatedField == null)
                        annotatedField = new MKField(field.getName(), false, false);
                    if (!annotatedField.isIgnoreGetting()) {
                        // Looked up by the remote name, which can differ from the Java field name;
                        // a field annotated with fieldName "createdAt" reads the key createdAt.
                        JsonElement fieldFromCollection = mkCollection.transientFieldsMap.get(annotatedField.getName());

                        // A missing key or a JSON null leaves the field at whatever value the
                        // constructor gave it.
                        if (fieldFromCollection == null || fieldFromCollection.isJsonNull()) {
                            continue;
                        }
                        // Primitives are set directly rather than through Gson; for example 3.7
                        // into an int field becomes 3 by intValue, and 300 into a byte field wraps
                        // to 44.
                        if (fieldFromCollection.isJsonPrimitive()) {
                            JsonPrimitive jsonPrimitive = fieldFromCollection.getAsJsonPrimitive();
                            if (jsonPrimitive.isString()) {
                                // The string is set as is; on a field that is not a String the
                                // reflective set throws, and the per-field catch skips that field.
                                field.set(objectInstance, jsonPrimitive.getAsString());
                            } else if (jsonPrimitive.isNumber()) {
                                // Numbers are narrowed to the field's primitive type or its boxed
                                // form. Other numeric field types are silently left unset.
                                if (field.getType().equals(long.class) || field.getType().equals(Long.class))
                                    field.set(objectInstance, jsonPrimitive.getAsNumber().longValue());
                                else if (field.getType().equals(int.class) || field.getType().equals(Integer.class))
                                    field.set(objectInstance, jsonPrimitive.getAsNumber().intValue());
                                else if (field.getType().equals(byte.class) || field.getType().equals(Byte.class))
                                    field.set(objectInstance, jsonPrimitive.getAsNumber().byteValue());
                                else if (field.getType().equals(double.class) || field.getType().equals(Double.class))
                                    field.set(objectInstance, jsonPrimitive.getAsNumber().doubleValue());
                                else if (field.getType().equals(float.class) || field.getType().equals(Float.class))
                                    field.set(objectInstance, jsonPrimitive.getAsNumber().floatValue());
                                else if (field.getType().equals(short.class) || field.getType().equals(Short.class))
                                    field.set(objectInstance, jsonPrimitive.getAsNumber().shortValue());
                            } else if (jsonPrimitive.isBoolean()) {
                                field.set(objectInstance, jsonPrimitive.getAsBoolean());
                            } else if (jsonPrimitive.isJsonNull()) {
                                field.set(objectInstance, jsonPrimitive.getAsJsonNull());
                            }
                        } else if (fieldFromCollection.isJsonArray()) {
                            // Arrays are parsed from their JSON text against the field's generic
                            // type, so a List<String> field takes its element type from the
                            // declaration.
                            field.set(objectInstance, gson.fromJson(fieldFromCollection.toString(), field.getGenericType()));
                        } else
                            field.set(objectInstance, gson.fromJson(fieldFromCollection, field.getGenericType()));
                    } else {
                        // Fields marked to be ignored on reading are logged and left untouched.
                        Log.i("IGNORED FIELD: " + annotatedField.getName());
                        continue;
                    }
                } catch (Exception e) {
                    // A failure on one field is logged and the loop goes on, so the returned
                    // object may be only partly filled.
                    Log.i("EXTRACTION EXCEPTION " + pClass.getName() + " ## " + field.getName());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            objectInstance = null;
        }
        return objectInstance;
    }

    /**
     * Returns the MKField for one field, building the whole map for the class on the first
     * request; a cached lookup returns null for a field without the annotation, just as a fresh
     * build does.
     */
    private MKField getAnnotatedField(Class pClass, Field field) {
        if (this.annotationCache.containsKey(pClass.getName())) {
            HashMap<String, MKField> cachedFields = this.annotationCache.get(pClass.getName());
            if (cachedFields != null)
                return cachedFields.get(field.getName());
        }
        HashMap<String, MKField> annotationMap = new HashMap<>();
        ArrayList<Field> fieldArrayList = getInheritedPrivateFields(pClass);
        for (Field f : fieldArrayList) {
            f.setAccessible(true);
            String fieldName = f.getName();
            if (f.getAnnotation(MKFieldAnnotation.class) != null) {
                String annotatedName = f.getAnnotation(MKFieldAnnotation.class).fieldName();
                // An empty fieldName falls back to the annotation's value element.
                if (annotatedName == null || annotatedName.isEmpty())
                    annotatedName = f.getAnnotation(MKFieldAnnotation.class).value();
                annotationMap.put(fieldName, new MKField(annotatedName, f.getAnnotation(MKFieldAnnotation.class).ignoreSaving(), f.getAnnotation(MKFieldAnnotation.class).ignoreSaving()));
            }
        }
        // The map is stored even when it is empty, so a class with no annotated fields is scanned
        // only once.
        this.annotationCache.put(pClass.getName(), annotationMap);
        return annotationMap.get(field.getName());
    }

    /**
     * Walks from the class up to Object, leaving Object itself out, and collects private, static
     * and inherited declared fields. The list is cached per class name, and callers share it, so
     * it must not be modified.
     */
    private ArrayList<Field> getInheritedPrivateFields(Class<?> type) {
        if (this.fieldCache.containsKey(type.getName())) {
            ArrayList<Field> cachedList = this.fieldCache.get(type.getName());
            if (cachedList != null)
                return cachedList;
        }
        ArrayList<Field> result = new ArrayList<Field>();

        Class<?> i = type;
        while (i != null && i != Object.class) {
            for (Field field : i.getDeclaredFields()) {
                // Synthetic fields, such as an inner class's hidden reference to its enclosing
                // instance, are left out.
                if (!field.isSynthetic()) {
                    // Made accessible once here, so later reflective get and set calls work on
                    // private fields.
                    field.setAccessible(true);
                    result.add(field);
                }
            }
            i = i.getSuperclass();
        }

        this.fieldCache.put(type.getName(), result);
        return result;
    }

    /**
     * Extracts a {@link MKCollection} from the {@link MKObject}.
     *
     * @param pObject object extract the {@link MKCollection} from
     * @return a MKCollection
     */
    public MKCollection extractCollection(MKObject pObject) {

        Gson gson = MKGsonFactory.newGsonInstance();
        HashMap<String, JsonElement> transientFieldsMapTmp = new HashMap<String, JsonElement>();
        MKCollectionAnnotation mkCollectionAnnotation = pObject.getClass().getAnnotation(MKCollectionAnnotation.class);
        boolean ignoreStaticFields = mkCollectionAnnotation == null || mkCollectionAnnotation.ignoreStaticFields();
        for (Field f : getInheritedPrivateFields(pObject.getClass())) {
            // Static fields follow the same rule as in extractMKObject.
            if (Modifier.isStatic(f.getModifiers()) && ignoreStaticFields)
                continue;
            try {
                SerializedName serializedName = f.getAnnotation(SerializedName.class);
                MKFieldAnnotation mkFieldAnnotation = f.getAnnotation(MKFieldAnnotation.class);
                // The remote name is taken from MKFieldAnnotation.fieldName, then from Gson's
                // SerializedName value, then from the Java field name; each is used only when the
                // earlier one is missing or empty.
                String serializedFName = null;
                if (mkFieldAnnotation != null) {
                    // Fields marked ignoreSaving are left out of the collection entirely.
                    if (mkFieldAnnotation.ignoreSaving())
                        continue;
                    serializedFName = mkFieldAnnotation.fieldName();
                }
                if ((serializedFName == null || serializedFName.length() == 0) && serializedName != null)
                    serializedFName = serializedName.value();
                if (serializedFName == null || serializedFName.length() == 0) {
                    serializedFName = f.getName();
                }
                // A null field value becomes JSON null in the tree. If a later field in the list,
                // a superclass field after a subclass one, has the same remote name, it replaces
                // the earlier entry.
                JsonElement jsonElement = gson.toJsonTree(f.get(pObject));
                transientFieldsMapTmp.put(serializedFName, jsonElement);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // The collection name comes from MKObject.getCollectionName, which is null when the class
        // has no MKCollectionAnnotation.
        return new MKCollection(pObject.getCollectionName(), transientFieldsMapTmp);
    }

    /**
     * Holds the remote name and the reading and writing ignore flags resolved for one Java field.
     */
    private static class MKField {
        private String name;
        private boolean ignoreSaving;
        private boolean ignoreGetting;

        public MKField(String name, boolean ignoreSaving, boolean ignoreGetting) {
            this.name = name;
            this.ignoreSaving = ignoreSaving;
            this.ignoreGetting = ignoreGetting;
        }

        public String getName() {
            return name;
        }

        public boolean isIgnoreSaving() {
            return ignoreSaving;
        }

        public boolean isIgnoreGetting() {
            return ignoreGetting;
        }
    }
}
