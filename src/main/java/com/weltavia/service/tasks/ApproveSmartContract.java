/*
 * Asks the wallet chosen by "walletType" to approve the contract "data" with the given "password",
 * using the WalletManager instance obtained for IQMobile.appMobile. Both callbacks write into the
 * same result object that executeCommand returns, so the reported status is whatever that object
 * holds when the method returns.
 */
package com.weltavia.service.tasks;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqsmartcontracts.WalletManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApproveSmartContract extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray args = param.getData();
        ExecutionResult result = new ExecutionResult<String>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        // A null or empty argument array returns the preset FAIL result without touching any
        // wallet.
        if (args == null || args.length() <= 0) {
            return result;
        }

        JSONObject json = args.getJSONObject(0);
        if (json == null) {
            return result;
        }

        // All three fields are required, because getInt and getString throw when a key is absent.
        // The integer is mapped to a wallet type through WalletType.fromInt.
        int walletId = json.getInt("walletType");
        String password = json.getString("password");
        String data = json.getString("data");

        if (password != null) {
            WalletManager.getInstance(IQMobile.appMobile).getWallet(WalletManager.WalletType.fromInt(walletId)).approveContract(password, data, new WalletManager.Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    result.setData(data);
                    result.setStatus(ExecutionStatus.SUCCESS);
                }

                @Override
                public void onFailure(String message, WalletManager.ExceptionTypes exceptionType) {
                    // The failure payload pairs the exception type's ordinal with the message. For
                    // example, the first ExceptionTypes constant is sent as type 0.
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("type", exceptionType.ordinal());
                        jsonObj.put("message", message);
                    } catch (JSONException e) {
                        Log.d(TAG, e.getMessage());
                    }

                    result.setStatus(ExecutionStatus.FAIL);
                    result.setMessage("error");
                    result.setData(jsonObj);
                }
            });
        }

        return result;
    }
}
