/*
 * Signs device-registration and approval payloads with a PIN-protected Ethereum key that web3j
 * keeps as a wallet file in the WalletManager directory. registerDevice creates a new BIP39 wallet
 * on every call and records its file name in preferences; approveContract loads the wallet named
 * there, so registration must come first. Both ABI-encode the payload as a one-string call, sign a
 * hash that ties it to the proxy and the matching contract address, and pass request_id, data and
 * signature to the callback, while IO and cipher failures go to onFailure. Contract addresses
 * start from built-in defaults and are replaced by the server's BlockchainSettings when present.
 */
package com.weltavia.iqsmartcontracts;

import android.content.Context;
import android.util.Log;

import com.weltavia.R;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.crypto.Bip39Wallet;
import org.web3j.crypto.CipherException;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Sign;
import org.web3j.crypto.WalletUtils;
import org.web3j.utils.Numeric;

public class EthereumWallet implements ISmartContractWallet {

    private static final String TAG = EthereumWallet.class.getSimpleName();
    private Context mContext;
    private WalletManager walletManager;

    /**
     * Preference key in the smart_contract store under which generateWallet saves the wallet file
     * name that approveContract reads back.
     */
    public static final String ETHEREUM_WALLET_FILE_NAME = "ethereum_wallet_file_name";

    // Contract address
    private String PROXY_ADDRESS = "0xEb68109e2b1077EF80fb47c782915a04dEEAbB5B";
    private String REGISTER_CONTRACT_ADDRESS = "0xbd1e6D9C97a66E6e66FbFaca6BE3A05911F5ED02";
    private String APPROVE_CONTRACT_ADDRESS = "0x95cBf49b1Ad35cC7C8d7413B699eE08f717BA506";
    /**
     * Both URLs append the endpoint name directly to the gateway base, so the base must end in a
     * separator: a base ending in /api/ gives /api/approvalLog.
     */
    private final String APPROVAL_URL;
    private final String REGISTER_URL;
    private static final String TYPE_APPROVAL = "approval";
    private static final String TYPE_REGISTER = "register";

    public EthereumWallet(Context context, WalletManager walletManager) {
        this.mContext = context;
        this.walletManager = walletManager;
        // The blockchain gateway's address is a setting (string smart_contract_gateway_url).
        APPROVAL_URL = context.getString(R.string.smart_contract_gateway_url) + "approvalLog";
        REGISTER_URL = context.getString(R.string.smart_contract_gateway_url) + "registerDevice";
        setEthereumSettings();
    }

    private void setEthereumSettings() {

        try {
            JSONObject serverSettings = Configuration.getServerConfig();
            // Without BlockchainSettings the defaults stay. If a key inside is missing, getString
            // throws and the catch keeps whatever was already assigned, so with only
            // EthereumProxyAddress present, the proxy changes and both contract addresses keep
            // their defaults.
            if (serverSettings.has("BlockchainSettings")) {

                JSONObject ethereumSettings = serverSettings.getJSONObject("BlockchainSettings");
                PROXY_ADDRESS = ethereumSettings.getString("EthereumProxyAddress");
                REGISTER_CONTRACT_ADDRESS = ethereumSettings.getString("EthereumRegisterContractAddress");
                APPROVE_CONTRACT_ADDRESS  = ethereumSettings.getString("EthereumApproveContractAddress");
            }
        } catch (Exception e) {
            Log.d(TAG, "Using default settings");
        }
    }

    @Override
    public void registerDevice(String pin, JSONObject deviceInfo, WalletManager.Callback<JSONObject> callback) throws Exception {

        // Create ethereum wallet and load credentials(public key + private key)
        Credentials credentials = null;
        try {
            // IOException and CipherException reach the callback with the matching type and end
            // the method before onSuccess; any other exception, such as a JSON error, propagates
            // to the caller.
            credentials = generateWallet(pin, walletManager.getWalletDir());
        } catch (IOException e) {
            callback.onFailure(e.getMessage(), WalletManager.ExceptionTypes.IO_EXC);
            return;
        } catch (CipherException e) {
            callback.onFailure(e.getMessage(), WalletManager.ExceptionTypes.CIPHER_EXC);
            return;
        }
        // The caller's deviceInfo is changed in place, and the signed payload is its full JSON
        // text including these three fields.
        deviceInfo.put("deviceDetails", IQUtils.getDeviceDetails());
        deviceInfo.put("userDetails", AppUser.getCurrentUser().toJSON());
        deviceInfo.put("timeStamp", IQUtils.getCurrentUTCLong());

        // Build encoded data and signature
        String data = buildEncodedString("register", deviceInfo.toString());
        // The string register is both the ABI function name above and the type that selects
        // REGISTER_CONTRACT_ADDRESS in the signature.
        String sign = buildSignatureString("register", data, credentials);

        JSONObject signResp = new JSONObject();
        signResp.put("request_id", UUID.randomUUID().toString());
        signResp.put("data", data);
        signResp.put("signature", sign);

        callback.onSuccess(signResp);
    }

    @Override
    public void approveContract(String pin, String accountID, WalletManager.Callback<JSONObject> callback) throws Exception {

        // Get wallet from storage
        String fileName = walletManager.getDataFromSharedPref(ETHEREUM_WALLET_FILE_NAME);
        // If the stored name does not lead to a readable wallet file, loading fails with an
        // IOException; a wrong PIN makes web3j's decryption fail with a CipherException.
        String path = walletManager.getWalletDir().getAbsolutePath() + File.separator + fileName;
        Credentials credentials = null;
        try {
            credentials = WalletUtils.loadCredentials(pin, path);
        } catch (IOException e) {
            callback.onFailure(e.getMessage(), WalletManager.ExceptionTypes.IO_EXC);
            return;
        } catch (CipherException e) {
            callback.onFailure(e.getMessage(), WalletManager.ExceptionTypes.CIPHER_EXC);
            return;
        }

        // Build encoded data and signature
        String data = buildEncodedString("approval", accountID);
        // The type approval selects APPROVE_CONTRACT_ADDRESS for the signed text.
        String sign = buildSignatureString("approval", data, credentials);

        JSONObject signResp = new JSONObject();
        signResp.put("request_id", UUID.randomUUID().toString());
        signResp.put("data", data);
        signResp.put("signature", sign);

        callback.onSuccess(signResp);
    }

    /**
     * generateBip39Wallet writes a new key file, encrypted with the password, into destWallDir.
     * Its name is saved before loading so approveContract can find it later, and the credentials
     * are then read back from that file with the same password.
     */
    private Credentials generateWallet(String password, File destWallDir) throws IOException, CipherException {
        Bip39Wallet wallet = WalletUtils.generateBip39Wallet(password, destWallDir);
        walletManager.saveDataToSharedPref(ETHEREUM_WALLET_FILE_NAME, wallet.getFilename());
        return WalletUtils.loadCredentials(password, destWallDir + "/" + wallet.getFilename());
    }

    /**
     * Result is 0x, the 4-byte selector of method(string), then three or more 32-byte words:
     * offset, length and padded UTF-8 bytes. For register with data ab, that is 0x plus 8 selector
     * digits plus 192 digits for the offset 0x20, the length 2 and 6162 padded.
     */
    private String buildEncodedString(String method, String data) {
        List<Type> type = new ArrayList<Type>();
        type.add(new Utf8String(data));
        List refTypes = Collections.emptyList();
        Function function = new Function(method, type, refTypes);
        return FunctionEncoder.encode(function);
    }

    /**
     * Signs one hex string: the proxy address, the contract address and the encoded call, each
     * stripped of its 0x, under a single 0x. Hash.sha3 decodes that hex and returns its Keccak-256
     * hash, and signPrefixedMessage adds the Ethereum signed-message prefix and hashes again. The
     * result r, s and v comes out as 0x followed by 130 hex digits.
     */
    private String buildSignatureString(String type, String encodedData, Credentials credentials) {
        String data = "0x" + PROXY_ADDRESS.replaceFirst("0x", "") + getContractAddress(type).replaceFirst("0x", "") + encodedData.replaceFirst("0x", "");
        String dataHash = Hash.sha3(data);
        Sign.SignatureData signatureData = Sign.signPrefixedMessage(Numeric.hexStringToByteArray(dataHash), credentials.getEcKeyPair());
        String v = Numeric.toHexString(signatureData.getV());
        return Numeric.toHexString(signatureData.getR()) +
                Numeric.toHexString(signatureData.getS()).replaceFirst("0x", "") +
                v.replaceFirst("0x", "");
    }

    /**
     * Any type other than approval or register yields an empty string, which leaves the contract
     * address out of the signed text.
     */
    private String getContractAddress(String type) {
        String address = "";
        switch (type) {
            case TYPE_APPROVAL:
                address = APPROVE_CONTRACT_ADDRESS;
                break;
            case TYPE_REGISTER:
                // Register device
                address = REGISTER_CONTRACT_ADDRESS;
                break;
        }

        return address;
    }

    /**
     * Same mapping for gateway endpoints; an unknown type gives an empty URL, so new URL throws
     * inside postData's catch.
     */
    private String buildUrl(String type) {
        String url = "";
        switch (type) {
            case TYPE_APPROVAL:
                url = APPROVAL_URL;
                break;
            case TYPE_REGISTER:
                // Register device
                url = REGISTER_URL;
                break;
        }

        return url;
    }

    /**
     * Posts the form with 18-second connect and read timeouts. Only an HTTP 200 response reaches
     * the callback, with a newline after each response line; other status codes and any exception
     * are only logged, and neither onSuccess nor onFailure is called.
     */
    private void postData(String type, String data, String signature, WalletManager.Callback<String> callback) {
        try {

            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("request_id", "123456789");
            postDataParams.put("callback_url", "https://callback.example/function-1");
            postDataParams.put("data", data);
            postDataParams.put("signature", signature);

            URL url = new URL(buildUrl(type));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(18000);
            conn.setConnectTimeout(18000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("API_KEY", "YOUR_API_KEY");

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(getPostDataString(postDataParams));

            writer.flush();
            writer.close();


            int responseCode = conn.getResponseCode();

            Log.e("conn.getResponseCode()=", String.valueOf(responseCode));
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer("");
                String line = "";

                try {
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");

                    }
                    callback.onSuccess(sb.toString());
                } catch (Exception e) {
                    e.printStackTrace();

                }

            } else {
                Log.e("error", conn.getErrorStream().toString());

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Joins URL-encoded key=value pairs with &, encoding in UTF-8 with spaces as +, so a value a b
     * becomes a+b; the pair order follows HashMap iteration and is not fixed.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;


        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }


        return result.toString();
    }

}
