/*
 * Extends the unzip helper with one extra step: when the attachment's properties database exists,
 * it is read through PropertiesRepo into a JSON array, and that array is written as text to the
 * attachment's properties file path in the current zone.
 */
package com.weltavia.iq3dviewer.iqbim.service;

import com.weltavia.iq3dviewer.iqbim.data.repo.PropertiesRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;
import com.weltavia.service.UnzipUtility;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;

public class BIMFileUtility extends UnzipUtility {

    public void buildPropertiesFile(String key) throws IOException {

        File propertiesDB = new File(Configuration.getCurrentZoneBIMPropertiesDBPath(key));
        // With no database on disk the method returns without writing anything and without
        // throwing.
        if (propertiesDB.exists()) {

            PropertiesRepo propertiesRepo = new PropertiesRepo(key);
            JSONArray propertiesArray = propertiesRepo.buildPropertiesJSON();

            if ((propertiesArray != null) && (propertiesArray.length() > 0))             //no properties found, no need to write to file.
                IQUtils.writeToFile(propertiesArray.toString(), Configuration.getCurrentZoneBIMPropertiesFilePath(key));

        }

    }

}
