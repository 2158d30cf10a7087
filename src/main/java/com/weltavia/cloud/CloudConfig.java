/*
 * Loads the storage configuration JSON from Configuration.getStorageConfig and exposes its fields
 * through static getters, plus two nested helpers that build cloud clients from it. Constructing a
 * CloudConfig stores the JSON in a static field that every getter reads, so an instance must exist
 * before any getter is used; StorageService creates one on each lookup. AWSSetting chains
 * credentials, an S3 client and a TransferUtility. GCPSetting builds a Firebase Storage from the
 * configured type and bucket. Most keys are tried in lower camel case first, then capitalized.
 */
package com.weltavia.cloud;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.service.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudConfig {
    public static final String TAG = CloudConfig.class.getSimpleName();
    /**
     * Shared by all instances and by the nested helpers; each constructor call replaces it with
     * the current configuration.
     */
    private static JSONObject cloudConfig;

    public CloudConfig() {
        this.cloudConfig = Configuration.getStorageConfig();
    }

    public static String getStorageType(){
        try {
            return (cloudConfig.has("type") ? cloudConfig.getString("type") : "s3://");
        } catch (JSONException e) {
            Log.d("","");
            return "";
        }
    }

    /**
     * Tries "bucket", then "Bucket"; if neither exists, getString throws and null is returned.
     */
    public static String getStorageBucket(){
        try {
            return (cloudConfig.has("bucket") ? cloudConfig.getString("bucket") : cloudConfig.getString("Bucket"));
        } catch (JSONException e) {
            Log.d("","");
            return null;
        }
    }

    /**
     * Same lookup as the bucket, using "path" and "Path"; returns null when both are missing.
     */
    public static String getStoragePath(){
        try {
            return (cloudConfig.has("path") ? cloudConfig.getString("path") : cloudConfig.getString("Path"));
        } catch (JSONException e) {
            Log.d("","");
            return null;
        }
    }

    /**
     * Returns the nested "settings" object when present, otherwise the whole configuration, so
     * credentials and region may sit at either level.
     */
    public static JSONObject getStorageSettings(){
        try {
            return (cloudConfig.has("settings") ? cloudConfig.getJSONObject("settings") : cloudConfig);
        } catch (JSONException e) {
            Log.d("","");
            return null;
        }
    }

   /**
    * Builds the AWS chain on demand: getTransferUtility needs getS3Client, which needs
    * getCredProvider. Each piece is cached in this object once built, so each AWSSetting instance
    * builds its own chain.
    */
   static class AWSSetting{
        public final String TAG = AWSSetting.class.getSimpleName();
       private AWSCredentialsProvider sMobileClient;
       private AmazonS3Client sS3Client;
       private TransferUtility sTransferUtility;
       private Context context;

       public AWSSetting(Context context)
       {
           this.context = context;
       }

       /**
        * The provider is created once, but it reads the settings again on every getCredentials
        * call, so it follows whatever configuration CloudConfig holds at that moment.
        */
       private AWSCredentialsProvider getCredProvider() {
           if (sMobileClient == null) {
               sMobileClient = new AWSCredentialsProvider() {

                   @Override
                   public AWSCredentials getCredentials() {
                       // Each key getter tries the lower camel key, then the capitalized one, and
                       // returns null when both are missing.
                       AWSCredentials x = new AWSCredentials() {
                           @Override
                           public String getAWSAccessKeyId() {
                               try {
                                   return (CloudConfig.getStorageSettings().has("accessKeyId") ? CloudConfig.getStorageSettings().getString("accessKeyId") : CloudConfig.getStorageSettings().getString("AccessKeyId"));
                               } catch (JSONException e) {
                                   return null;
                               }
                           }

                           @Override
                           public String getAWSSecretKey() {
                               try {
                                   return (CloudConfig.getStorageSettings().has("secretAccessKey") ? CloudConfig.getStorageSettings().getString("secretAccessKey") : CloudConfig.getStorageSettings().getString("SecretAccessKey"));
                               } catch (JSONException e) {
                                   return null;
                               }
                           }
                       };
                       return x;
                   }

                   // The provider keeps no credentials of its own, so there is nothing to reset
                   // here.
                   @Override
                   public void refresh() {

                   }
               };
           }
           return sMobileClient;
       }

       /**
        * Built once with the credential provider above; the region is read from the settings
        * object.
        */
       public AmazonS3Client getS3Client() {
           if (sS3Client == null) {
               sS3Client = new AmazonS3Client(getCredProvider());
               try {
                   // If neither "region" nor "Region" exists, this call returns null. The client
                   // without a region is discarded, so later calls try again.
                   sS3Client.setRegion(Region.getRegion((CloudConfig.getStorageSettings().has("region") ? CloudConfig.getStorageSettings().getString("region") : CloudConfig.getStorageSettings().getString("Region"))));
               } catch (JSONException e) {
                   sS3Client = null;
                   return null;
               }
           }
           return sS3Client;
       }

       /**
        * Any exception during the build is logged and swallowed. sTransferUtility then stays null,
        * so the caller gets null and the next call tries again.
        */
       public TransferUtility getTransferUtility() {
           try {
               if (sTransferUtility == null) {
                   sTransferUtility = TransferUtility.builder()
                           .context(context)
                           .s3Client(getS3Client())
                           .build();
               }

           } catch (Exception e) {
               Log.d("","");
           }
           return sTransferUtility;
       }
    }

    /**
     * Firebase Storage access. The storage is cached on first use; getStorageReference builds
     * a reference for the given path on every call and keeps the latest one.
     */
    static class GCPSetting{
        private StorageReference storageReference;
        private FirebaseStorage firebaseStorage;
        private FirebaseOptions firebaseOptions;
        private Context context;

        public GCPSetting(Context context)
        {
            this.context = context;
        }

        /**
         * Options come from the app's string resources (project id, app id and storage bucket),
         * not from the storage configuration, and are built only once.
         */
        private FirebaseOptions getDefaultStorageOptions()
        {
            if(this.firebaseOptions == null)
                this.firebaseOptions = new FirebaseOptions.Builder()
                    .setProjectId(IQMobile.appMobile.getResources().getString(R.string.project_id))
                    .setApplicationId(IQMobile.appMobile.getResources().getString(R.string.google_app_id))
                    .setStorageBucket(IQMobile.appMobile.getResources().getString(R.string.google_storage_bucket))
                    .build();
            return this.firebaseOptions;
        }

        /**
         * Initializes a FirebaseApp with those options and caches its storage. It shares the
         * firebaseStorage field with getNonDefaultStorage, so whichever runs first decides the
         * instance that both return.
         */
        private FirebaseStorage getGetDefaultStorage()
        {
            if(firebaseStorage == null)
            {
                FirebaseApp app = FirebaseApp.initializeApp(this.context,getDefaultStorageOptions());
                FirebaseStorage storage = FirebaseStorage.getInstance(app);
                firebaseStorage = storage;
            }
            return firebaseStorage;
        }

        private FirebaseStorage getNonDefaultStorage()
        {
            if(firebaseStorage == null)
            {
                FirebaseStorage storage = FirebaseStorage.getInstance(String.format("%s%s",CloudConfig.getStorageType(),CloudConfig.getStorageBucket()));
                firebaseStorage = storage;
            }
            return firebaseStorage;
        }

        /**
         * Resolves the storage through getNonDefaultStorage, that is, from the configured type and
         * bucket, then takes the child at the given path under its root.
         */
        public StorageReference getStorageReference(String path) {
            storageReference = getNonDefaultStorage().getReference().child(path);
            return storageReference;
        }
    }
}
