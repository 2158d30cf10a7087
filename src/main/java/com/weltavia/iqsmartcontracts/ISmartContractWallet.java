/*
 * Declares the two signing operations a wallet offers, both reporting signed JSON or failure
 * through WalletManager.Callback.
 */
package com.weltavia.iqsmartcontracts;

import org.json.JSONObject;

public interface ISmartContractWallet {

    void registerDevice(String pin, JSONObject deviceInfo, WalletManager.Callback<JSONObject> callback) throws Exception;

    void approveContract(String pin, String accountID, WalletManager.Callback<JSONObject> callback) throws Exception;

}
