/*
 * Imports companies from a JSON array, adding one Company for each entry with a non-null "id". The
 * repository is flushed and closed in finally, even after a failure.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.CompanyRepo;
import com.weltavia.servermodel.Company;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyRunnable extends BaseRunnable {
    JSONArray itemNode = null;

    public CompanyRunnable(JSONArray node) {
        this.itemNode = node;
    }

    @Override
    public void run() {
        try {
            importItemsFromJson();
        } catch (Exception ex) {
            Log.e("CompanyRunnable", "Exception", ex);
        }
    }

    private void importItemsFromJson() throws JSONException, IOException {
        CompanyRepo companyRepo = new CompanyRepo();
        try {
            for(int nodeIndex = 0; nodeIndex < this.itemNode.length(); nodeIndex++) {
                JSONObject jsonObject = this.itemNode.getJSONObject(nodeIndex);
                updateCompany(jsonObject, companyRepo);
            }
        } finally {
            companyRepo.flushRows();
            companyRepo.close();
        }
    }

    private void updateCompany(JSONObject companyJson, CompanyRepo companyRepo) throws JSONException {
        if(!companyJson.isNull("id")) {
            long id = companyJson.getLong("id");
            // "name" is required once the id is present. A missing name throws and stops the loop,
            // and run logs the error; companies already added are still flushed.
            String name = companyJson.getString("name");
            Company company = new Company();
            company.setId(id);
            company.setName(name);
            companyRepo.addCompany(company);
        }

    }
}
