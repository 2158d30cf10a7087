/*
 * Registers the device with a wallet chosen by type, using a password and a data object from the
 * first argument, and records the outcome in the ExecutionResult that executeCommand returns.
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

public class RegisterSmartContractUser extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray rawData = param.getData();
        ExecutionResult executionResult = new ExecutionResult();

        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");

        // An empty or null argument list skips registration and returns FAIL with "Unknown".
        if (rawData != null && rawData.length() > 0) {
            JSONObject firstParam = rawData.getJSONObject(0);

            if (firstParam != null) {
                int walletType = firstParam.getInt("walletType");
                String password = firstParam.getString("password");
                JSONObject data = firstParam.getJSONObject("data");

                if (password != null) {
                    // walletType is an int converted with WalletType.fromInt. The callback writes
                    // into the same executionResult that is returned right after registerDevice,
                    // so its contents at return depend on whether the callback has already run by
                    // then.
                    WalletManager.getInstance(IQMobile.appMobile)
                            .getWallet(WalletManager.WalletType.fromInt(walletType))
                            .registerDevice(password, data, new WalletManager.Callback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject object) {
                            executionResult.setData(object);
                            executionResult.setStatus(ExecutionStatus.SUCCESS);
                        }

                        @Override
                        public void onFailure(String message, WalletManager.ExceptionTypes exceptionTypes) {
                            // On failure the data holds the ordinal of the exception type under
                            // "type" and the wallet's message under "message", while the result's
                            // own message is just "error".
                            JSONObject data = new JSONObject();
                            try {
                                data.put("type", exceptionTypes.ordinal());
                                data.put("message", message);
                            } catch (JSONException e) {
                                Log.d("BaseTask", e.getMessage());
                            }
                            executionResult.setStatus(ExecutionStatus.FAIL);
                            executionResult.setMessage("error");
                            executionResult.setData(data);
                        }
                    });
                }
            }
        }
        return executionResult;
    }
}
