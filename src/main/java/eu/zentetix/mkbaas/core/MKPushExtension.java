package eu.zentetix.mkbaas.core;

import android.app.IntentService;
import android.content.Context;

import com.google.gson.JsonObject;

/**
 *
 * Class to add Push Capabilities to the Made In App Baas.
 * This class must be added to the globalServices of the MKApplication.
 *
 * It can be created in different ways and the constructors differs for the field that
 * needs to be setted.
 *
 * If you want use your own IntentService to customize what happens when a Push is received, you can override
 * the onMessage method of the {@link eu.zentetix.mkbaas.core.MKPushIntentService}.
 * Create a class that extends that IntentService and add it in the MKPushExtension like in the example below
 *
 * public class CustomPushIntentService extends MKPushIntentService {
 *         @Override
 *         protected void onMessage(Context context, Intent intent) {
 *              //... your implementation
 *         }
 *
 *         @Override
 *         protected String[] getSenderIds(Context context) {
 *             return new String[]{ "<YOUR-ID>" };
 *         }
 *     }
 *
 * and then in your MKAplication
 *
 * MKPushExtension mkPushExtension = new MKPushExtension("<YOUR-SENDER-ID>", CustomPushIntentService.class);
 *
 * MKAppInstance.Builder builder = new MKAppInstance.Builder(this)
 *                   <OTHER MKPARAMETERS>
 *                    .addGlobalService(mkPushExtension)
 *
 * If you want also customize the logic of the {@link eu.zentetix.mkbaas.core.MKPushHelper}
 * you can set the extraParams in the MKPushExtension
 *
 * JsonObject jsonObject = MKUtils.newJsonObjectBuilder().addNameValue("PUSH-EXTRA-PARAM", "MY-PARAM-VALUE").build();
 * MKPushExtension mkPushExtension = new MKPushExtension("<YOUR-SENDER-ID>", jsonObject);
 *
 * MKAppInstance.Builder builder = new MKAppInstance.Builder(this)
 *                   <OTHER MKPARAMETERS>
 *                   .addGlobalService(mkPushExtension)
 *
 */
public class MKPushExtension extends MKSdkExtension {

    private String senderId;
    private JsonObject extraParams;
    private Class customPushIntentServiceClass;
    static MKPushExtension instance;

    public MKPushExtension(String senderId) {
        this.senderId = senderId;
        // Each constructor overwrites the static instance, so the most recently created extension
        // is the one the receiver uses.
        MKPushExtension.instance = this;
    }

    public MKPushExtension(String senderId, Class customPushIntentServiceClass) {
        this.senderId = senderId;
        this.setCustomPushIntentServiceClass(customPushIntentServiceClass);
        MKPushExtension.instance = this;
    }

    public MKPushExtension(String senderId, JsonObject extraParams) {
        this.senderId = senderId;
        this.extraParams = extraParams;
        MKPushExtension.instance = this;
    }

    public MKPushExtension(String senderId, Class customPushIntentServiceClass, JsonObject extraParams) {
        this.senderId = senderId;
        this.extraParams = extraParams;
        this.setCustomPushIntentServiceClass(customPushIntentServiceClass);
        MKPushExtension.instance = this;
    }

    @Override
    String getExtensionName() {
        return "MIA-PUSH-EXTENSION";
    }

    @Override
    void init(Context context) {
        // A new helper is created on every init, passing the sender id and any optional extra
        // parameters, which may be null.
        new MKPushHelper().init(context,this.senderId, this.extraParams);
    }

    Class getCustomPushIntentServiceClass() {
        return this.customPushIntentServiceClass;
    }

    /**
     * Use this method to set your own {@link android.app.IntentService} to customize the payload of the
     * Push received.
     * <p/>
     * Here is an example to override the IntentService to handle the payload in a custom way.
     * <p/>
     * public class CustomPushIntentService extends MKPushIntentService {
     *      protected void onMessage(Context context, Intent intent) {
     *      //your implementation
     *  }
     *
     * @param clazz The IntentService to be used to handle Push Notifications
     */
    public void setCustomPushIntentServiceClass(Class clazz) {
        if (clazz != null) {
            try {
                // This rejects any class that does not extend IntentService, with a readable
                // message. A null class is accepted and clears the custom service.
                clazz.asSubclass(IntentService.class);
            } catch (ClassCastException e) {
                throw new ClassCastException("class " + clazz.getCanonicalName() + " is not a subclass of " + IntentService.class.getName());
            }
        }
        this.customPushIntentServiceClass = clazz;
    }

    public static MKPushExtension getInstance() {
        return instance;
    }
}
