/*
 * Mutable holder for one status report, filled by buildResponse and read by AnyConnectDataManager.
 */
package com.weltavia.data.anyconnect;

public class AnyConnectResponse {
    String dataSetName;
    String objectId;
    int progress;
    String filePath;
    String result;
}
