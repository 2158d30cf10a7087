package com.weltavia.cloud;

import android.content.Context;

public class StorageService {

    static public ICloudStorage getUploadService(Context context)
    {
        // Creating a CloudConfig reloads the static configuration before the type is read.
        final CloudConfig config = new CloudConfig();

        if(config.getStorageType().equalsIgnoreCase("s3://"))
            return AWSService.getInstance(context);
        else if(config.getStorageType().equalsIgnoreCase("gs://"))
            return GCPService.getInstance(context);
        return null;
    }
}
