/*
 * Imports company locations from a JSON array through one repository that is shared by all entries
 * and flushed and closed in finally. Rows added before a failing entry are therefore still
 * flushed. Any exception is caught and logged in run.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.CompanyLocationsRepo;
import com.weltavia.servermodel.CompanyLocation;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyLocationRunnable extends BaseRunnable {
    JSONArray itemNode = null;

    public CompanyLocationRunnable(JSONArray node) {
        this.itemNode = node;
    }

    @Override
    public void run() {
        try {
            importItemsFromJson();
        } catch (Exception ex) {
            // The tag is a literal because this class declares no TAG field of its own; the
            // inherited BaseRunnable TAG is not used here.
            Log.e("CompanyLocationRunnable", "Exception", ex);
        }
    }

    private void importItemsFromJson() throws JSONException, IOException {
        CompanyLocationsRepo companyLocationsRepo = new CompanyLocationsRepo();
        try {
            for(int nodeIndex = 0; nodeIndex < this.itemNode.length(); nodeIndex++) {
                JSONObject jsonObject = this.itemNode.getJSONObject(nodeIndex);
                updateCompanyLocation(jsonObject, companyLocationsRepo);
            }
        } finally {
            companyLocationsRepo.flushRows();
            companyLocationsRepo.close();
        }
    }

    private void updateCompanyLocation(JSONObject companyLocationJson, CompanyLocationsRepo companyLocationsRepo) throws JSONException {
        // A location is imported only when both "id" and "companyId" are present and non-null. If
        // either is missing, the entry is skipped without an error.
        if(!companyLocationJson.isNull("id") && !companyLocationJson.isNull("companyId")) {
            long id = companyLocationJson.getLong("id");
            long companyId = companyLocationJson.getLong("companyId");
            // All eight text fields are read with getString, so each key must be present. One
            // absent key throws and ends the import at this entry, whereas an entry lacking an id
            // is only skipped.
            String name = companyLocationJson.getString("name");
            String street1 = companyLocationJson.getString("street1");
            String street2 = companyLocationJson.getString("street2");
            String city = companyLocationJson.getString("city");
            String state = companyLocationJson.getString("state");
            String country = companyLocationJson.getString("country");
            String phone = companyLocationJson.getString("phone");
            String fax = companyLocationJson.getString("fax");
            CompanyLocation companyLocation = new CompanyLocation();
            companyLocation.setId(id);
            companyLocation.setCompanyId(companyId);
            companyLocation.setName(name);
            companyLocation.setStreet1(street1);
            companyLocation.setStreet2(street2);
            companyLocation.setCity(city);
            companyLocation.setState(state);
            companyLocation.setCountry(country);
            companyLocation.setPhone(phone);
            companyLocation.setFax(fax);
            companyLocationsRepo.addCompanyLocation(companyLocation);
        }

    }
}
