/*
 * Maps a GPS type name, ignoring case, to a shared reader: "EOS" and "Trimble" return their
 * singletons, while "SXBlue", any other name or null return null.
 */
package com.weltavia.IQLocationManger;

import com.weltavia.IQLocationManger.externalgps.EosArrowGpsReader;
import com.weltavia.IQLocationManger.externalgps.GPSReader;
import com.weltavia.IQLocationManger.externalgps.TrimbleGpsReader;

public class GPSReaderFactory {

    public static GPSReader createGpsReader(String gpsType) {
        if (gpsType != null) {
            if (gpsType.equalsIgnoreCase("EOS")) {
                return EosArrowGpsReader.sharedInstance();
            } else if (gpsType.equalsIgnoreCase("Trimble")) {
                return TrimbleGpsReader.sharedInstance();
            } else if (gpsType.equalsIgnoreCase("SXBlue")) {
                //nop
            }
        }
        return null;
    }

}
