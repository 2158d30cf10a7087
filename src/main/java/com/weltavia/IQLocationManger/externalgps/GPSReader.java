/*
 * Contract for a GPS source: callback-based location reads, plus latitude, longitude, accuracy and
 * provider-name getters.
 */
package com.weltavia.IQLocationManger.externalgps;

import com.weltavia.IQLocationManger.LocationReaderCallBack;

public interface GPSReader {

    public void setPromptIfNotExternalGPS(boolean state);

    public void getLocationInfo(LocationReaderCallBack callBack);

    public double getLatitude();

    public double getLongitude();

    public float getAccuracy();

    public String getProvider();
}
