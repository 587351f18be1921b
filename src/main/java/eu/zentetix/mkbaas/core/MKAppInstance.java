/*
 * Holds the SDK's one process-wide configuration: the API secret, the endpoint, a Context, and two
 * Retrofit adapters with their REST interfaces. init stores the credentials, then setHttpClient
 * builds both adapters over one OkHttp client. Both adapters share a request interceptor that adds
 * the secret header and an error handler that turns each RetrofitError into an MKException
 * subclass. Other SDK classes reach the REST interfaces, context and private preferences through
 * sharedInstance, so those getters return null until init has run. The Retrofit log level may be
 * set before or after init, because it is stored and reapplied to each newly built adapter.
 */
package eu.zentetix.mkbaas.core;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.okhttp.OkHttpClient;

import eu.zentetix.mkbaas.core.exception.MKException;
import eu.zentetix.mkbaas.core.exception.MKHostException;
import eu.zentetix.mkbaas.core.exception.MKHttpException;
import eu.zentetix.mkbaas.core.exception.MKNetworkException;
import eu.zentetix.mkbaas.core.exception.MKUnknownHostException;
import eu.zentetix.mkbaas.core.helper.MKDefaultRestInterface;
import eu.zentetix.mkbaas.core.helper.MKUploadRestInterface;

import java.net.UnknownHostException;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;

public class MKAppInstance {
    static final String LOG_TAG = "ZenteTix SDK";

    private static MKAppInstance instance;
    private String APISecret;
    private String APIEndpoint;
    private MKDefaultRestInterface queryRestInterface;
    private RestAdapter queryAdapter;
    private MKUploadRestInterface uploadRestInterface;
    private RestAdapter uploadAdapter;
    private Context context;
    /**
     * Null until setHttpLogLevel is called; setHttpClient reapplies it only when it is not null.
     */
    private RestAdapter.LogLevel retrofitLogLevel;
    private String projectAPIName;
    private Log.MKLogLevel logLevel = Log.MKLogLevel.NONE;

    private static final String PREFERENCE_NAME = "mia_baas_sdk_prefs";


    MKAppInstance(){}

    /**
     * Creates the instance on the first call; later calls return that same object, whether or not
     * init has run.
     */
    public static MKAppInstance sharedInstance(){
        if(instance==null){
            instance = new MKAppInstance();
        }
        return instance;
    }

    /**
     * Applies the level to any adapters that already exist and stores it, so adapters built later
     * by setHttpClient get it too.
     */
    public void setHttpLogLevel(RestAdapter.LogLevel loglevel){
        if(queryAdapter!=null)
            queryAdapter.setLogLevel(loglevel);

        if(uploadAdapter!=null)
            uploadAdapter.setLogLevel(loglevel);

        retrofitLogLevel = loglevel;
    }



    public void init(Context context, String APISecret , String APIEndpoint, MKSdkExtension... extensions){
        printInfo();
        this.APISecret = APISecret;
        this.APIEndpoint = APIEndpoint;

        // Application, Activity and Service contexts are swapped for the application context, so
        // this long-lived singleton never holds a short-lived component; any other Context is kept
        // as passed.
        if(context instanceof Application){
            this.context = context.getApplicationContext();
        }else if (context instanceof Activity){

            this.context = context.getApplicationContext();
        }else if (context instanceof Service){
            this.context = context.getApplicationContext();
        }else{
            this.context = context;
        }

        // Must come after the assignments above, because the adapters read APIEndpoint when they
        // are built and the error handler uses context.
        setHttpClient(new OkHttpClient() , interceptor);

        if(extensions!=null) {
            for (MKSdkExtension extension : extensions) {
                try {
                    Log.i("init : " + extension.getExtensionName());
                    // Each extension gets the context as passed, not the stored one; a failure is
                    // only logged, so later extensions still initialize.
                    extension.init(context);
                } catch (Exception e) {
                    Log.i("error in " + extension.getExtensionName() + " initialization: " + e.getMessage());
                }
            }
        }
    }

    public String getAPIEndpoint() {
        return APIEndpoint;
    }

    String getAPISecret() {
        return APISecret;
    }

    public String getProjectAPIname() {
        return projectAPIName;
    }

    public void setProjectAPIname(String projectAPIname) {
        this.projectAPIName = projectAPIname;
    }

    /* default Rest interface */
    MKDefaultRestInterface getDefaultRestService(){
        return queryRestInterface;
    }

    /* upload Rest interface */
    MKUploadRestInterface getUploadRestService(){
        return uploadRestInterface;
    }

    Context getContext(){
        return context;
    }

    /**
     * Reads APISecret on each request, so every call through either adapter carries the secret set
     * by the latest init.
     */
    private RequestInterceptor interceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("secret", APISecret);
        }
    };

    private ErrorHandler errorHandler = new ErrorHandler() {
        @Override
        public Throwable handleError(RetrofitError cause) {
            MKException e;
            // For network-kind failures, the device's connectivity picks the type. With an active
            // or connecting network the cause is reported as MKHostException. Otherwise, or if the
            // connectivity lookup itself throws, MKNetworkException carries the HTTP status, or 0
            // when there is no response.
            if(cause.getKind() == RetrofitError.Kind.NETWORK){
                try {
                    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null &&
                            activeNetwork.isConnectedOrConnecting();

                    if(isConnected){    //there is an active network, so it must be a resource error
                        return new MKHostException(cause.getMessage());
                    }
                }catch(Exception mayBeSecurityException){
                }

                e = new MKNetworkException(cause.getMessage() , cause.getResponse()!=null ? cause.getResponse().getStatus() : 0);

            }else if(cause.getCause() instanceof UnknownHostException){
                e = new MKUnknownHostException(cause.getMessage());
            }else if(cause.getResponse()!=null){
                e = new MKHttpException(cause.getMessage() , cause.getResponse()!=null ? cause.getResponse().getStatus() : 0);
            }else{  //generic error
                e = new MKHttpException(cause.getMessage());
            }

            return e;
        }
    };

    /**
     * Both adapters are built the same way, each with its own OkClient over the same OkHttp
     * client. Logging starts at NONE and is raised to the stored level if one was set. Calling
     * this again replaces both interfaces.
     */
    void setHttpClient(OkHttpClient client , RequestInterceptor interceptor){
        queryAdapter = new RestAdapter.Builder()
                .setEndpoint(APIEndpoint)
                .setRequestInterceptor(interceptor)
                .setErrorHandler(errorHandler)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setClient(new OkClient(client))
                .build();


        uploadAdapter = new RestAdapter.Builder()
                .setEndpoint(APIEndpoint)
                .setRequestInterceptor(interceptor)
                .setErrorHandler(errorHandler)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setClient(new OkClient(client))
                .build();

        queryRestInterface = queryAdapter.create(MKDefaultRestInterface.class);
        uploadRestInterface = uploadAdapter.create(MKUploadRestInterface.class);

        if(retrofitLogLevel!=null){
            queryAdapter.setLogLevel(retrofitLogLevel);
            uploadAdapter.setLogLevel(retrofitLogLevel);
        }
    }

    RestAdapter.LogLevel getRetrofitLogLevel(){
        return retrofitLogLevel;
    }

    public Log.MKLogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Log.MKLogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * This needs init first, otherwise context is null.
     */
    SharedPreferences getSDKPrivatePreferences(){
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }



    void printInfo(){
        Log.i("ZenteTix Services SDK -Initialization");
    }



}
