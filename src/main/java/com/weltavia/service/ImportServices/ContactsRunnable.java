/*
 * Imports contacts from a JSON array through one shared repository that is flushed and closed in
 * finally, so contacts added before a failing entry are still flushed. Any exception is caught and
 * logged in run rather than passed on.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.ContactsRepo;
import com.weltavia.servermodel.Contact;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsRunnable extends BaseRunnable {
    JSONArray itemNode = null;

    public ContactsRunnable(JSONArray node) {
        this.itemNode = node;
    }

    @Override
    public void run() {
        try {
            importItemsFromJson();
        } catch (Exception ex) {
            Log.e("ContactsRunnable", "Exception", ex);
        }
    }

    private void importItemsFromJson() throws JSONException, IOException {
        ContactsRepo contactsRepo = new ContactsRepo();
        try {
            for(int nodeIndex = 0; nodeIndex < this.itemNode.length(); nodeIndex++) {
                JSONObject jsonObject = this.itemNode.getJSONObject(nodeIndex);
                updateContacts(jsonObject, contactsRepo);
            }
        } finally {
            contactsRepo.flushRows();
            contactsRepo.close();
        }
    }

    private void updateContacts(JSONObject contactsJson, ContactsRepo contactsRepo) throws JSONException {
        // Only a missing or null "id" skips the entry. Every other field is read with a get
        // method, so a contact lacking, for example, "mobile" or "thumbnail" throws and ends the
        // import.
        if(!contactsJson.isNull("id")) {
            long id = contactsJson.getLong("id");
            // The location and company ids are stored as the numbers sent; nothing here checks
            // that matching rows exist.
            long locationId = contactsJson.getLong("locationId");
            long companyId = contactsJson.getLong("companyId");
            String email = contactsJson.getString("email");
            String firstName = contactsJson.getString("firstName");
            String lastName = contactsJson.getString("lastName");
            String thumbnail = contactsJson.getString("thumbnail");
            String phone = contactsJson.getString("phone");
            String mobile = contactsJson.getString("mobile");
            Contact contact = new Contact();
            contact.setId(id);
            contact.setLocationId(locationId);
            contact.setCompanyId(companyId);
            contact.setEmail(email);
            contact.setFirstName(firstName);
            contact.setLastName(lastName);
            contact.setThumbnail(thumbnail);
            contact.setPhone(phone);
            contact.setMobile(mobile);
            contactsRepo.addContact(contact);
        }

    }
}
