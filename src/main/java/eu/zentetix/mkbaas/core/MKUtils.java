package eu.zentetix.mkbaas.core;

import android.accounts.Account;
import android.content.Context;

import java.lang.reflect.Method;

public class MKUtils {

    /**
     * Get the aspect ratio the image dimension.
     *
     * @param imageHeight the height of the image
     * @param imageWidth  the width of the image
     * @return returns the ratio between the width and the height of image
     */
    public static float getRatio(float imageHeight, float imageWidth) {
        // Returns width over height despite the parameter order; for example height 200 and width
        // 400 give 2.0. A zero height yields Infinity or NaN, not an exception.
        return imageWidth / imageHeight;
    }

    /**
     * Get the system current language according with android
     * @param context
     * @return String with the desired language, will format according 2 char iso 639-1 in lowercase
     */
    public static String getCurrentLanguage(Context context){
        // Comes from the resources configuration locale, so it follows the app's configuration
        // rather than any stored preference.
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getFallbackLanguage(){
        return "en";
    }


    /**
     * Looks up the logged-in user through reflection, so this class compiles without a direct
     * reference to MKAuthUtils or MKUser.
     */
    static String getLoggedUsernameByReflection(Context context) {
        String username = null;

        try{
            Class MKAuthUtilsClass = Class.forName("eu.zentetix.mkbaas.core.MKAuthUtils");
            Class MKUserClass = Class.forName("eu.zentetix.mkbaas.core.MKUser");
            Method getAccount = MKAuthUtilsClass.getDeclaredMethod("getAccount", Context.class);
            Method getUserFromAccount = MKAuthUtilsClass.getDeclaredMethod("getUserFromAccount", Context.class, Account.class);

            // The looked-up methods may be non-public, so access must be enabled before invoking
            // them.
            getAccount.setAccessible(true);
            getUserFromAccount.setAccessible(true);

            // Both methods are invoked with a null receiver, so they must be static.
            Account mAccount = (Account)getAccount.invoke(null, context);


            Object user = getUserFromAccount.invoke(null, context, mAccount);
            MKUserClass.cast(user);
            Method getUsername = user.getClass().getDeclaredMethod("getUsername");
            username = (String) getUsername.invoke(user);
        }catch(Exception e){
            Log.i("ADV::TRACKER - No user found");
        }

        return username;
    }

}
