/*
 * Puts the zone's blockchain addresses in place and registers a PIN-protected wallet through the
 * plugin. It then checks with web3j that the returned signatures recover to that wallet's address,
 * for both the register and the approve contract. The wallet address is obtained independently by
 * decrypting the wallet file with the same PIN. A wrong PIN and an odd wallet type must both fail.
 */
package com.weltavia.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltavia.host.SignedIn;
import com.weltavia.host.ZoneServerProcess;
import com.weltavia.iqsmartcontracts.EthereumWallet;
import com.weltavia.iqsmartcontracts.WalletManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.crypto.WalletUtils;
import org.web3j.utils.Numeric;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A PIN-protected wallet signs the register and approve payloads (web3j for real). */
@RunWith(RobolectricTestRunner.class)
public class SmartContractTest {

    /**
     * Three distinct fixed addresses; signer hashes the proxy together with whichever contract was
     * called.
     */
    private static final String PROXY = "0x1111111111111111111111111111111111111111";
    private static final String REGISTER = "0x2222222222222222222222222222222222222222";
    private static final String APPROVE = "0x3333333333333333333333333333333333333333";

    private SignedIn s;

    private JSONObject call(String action, String args) throws Exception {
        return s.answer("AnyConnect", action, args);
    }

    /** The address whose key made the signature over proxy + contract + data, as a contract checks it. */
    private static String signer(String contract, JSONObject signed) throws Exception {
        // Hash.sha3 decodes the hex and returns the keccak-256 hex of the proxy, contract and data
        // bytes joined in that order, each stripped of its 0x.
        byte[] hash = Numeric.hexStringToByteArray(Hash.sha3("0x" + PROXY.substring(2) + contract.substring(2) + signed.getString("data").substring(2)));
        byte[] sig = Numeric.hexStringToByteArray(signed.getString("signature"));
        // The 65-byte signature holds r in bytes 0–31, s in bytes 32–63 and v in byte 64.
        Sign.SignatureData data = new Sign.SignatureData(sig[64], Arrays.copyOfRange(sig, 0, 32), Arrays.copyOfRange(sig, 32, 64));
        // Recovery applies Ethereum's signed-message prefix to the hash, so the address matches
        // only if the wallet signed with that prefix.
        BigInteger key = Sign.signedPrefixedMessageToKey(hash, data);
        // getAddress returns the hex without 0x, so the prefix is added to compare with
        // Credentials.getAddress.
        return "0x" + Keys.getAddress(key);
    }

    @Test
    public void theWalletSignsForTheZonesContractsWithItsPin() throws Exception {
        // The addresses go into serverConfig before SignedIn is built, so the app holds them once
        // signed in.
        ZoneServerProcess.change(d -> {
            try {
                d.getJSONObject("zone").getJSONObject("serverConfig").put("BlockchainSettings", new JSONObject()
                        .put("EthereumProxyAddress", PROXY).put("EthereumRegisterContractAddress", REGISTER).put("EthereumApproveContractAddress", APPROVE));
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
        s = new SignedIn();

        // walletType 0 with PIN 4321 creates the wallet and returns data signed for the register
        // contract.
        JSONObject registered = call("registerSmartContractUser", "[{walletType:0, password:'4321', data:{deviceName:'field tablet'}}]").getJSONObject("data");
        WalletManager wallets = WalletManager.getInstance(s.app);
        // The wallet file's name is kept in shared preferences; decrypting the file with the PIN
        // gives the key the signature must recover to.
        Credentials wallet = WalletUtils.loadCredentials("4321",
                new File(wallets.getWalletDir(), wallets.getDataFromSharedPref(EthereumWallet.ETHEREUM_WALLET_FILE_NAME)));
        assertEquals(wallet.getAddress(), signer(REGISTER, registered));
        // the signed call carries the device and the signed-in user
        String payload = new String(Numeric.hexStringToByteArray(registered.getString("data")), StandardCharsets.UTF_8);
        assertTrue(payload, payload.contains("\"deviceName\":\"field tablet\"") && payload.contains("\"displayname\":\"Archer, Ann\""));

        // Approve reuses the same wallet; its data is signed for the approve contract, so recovery
        // uses APPROVE.
        JSONObject approved = call("approveSmartContract", "[{walletType:0, password:'4321', data:'account-77'}]").getJSONObject("data");
        assertEquals(wallet.getAddress(), signer(APPROVE, approved));

        JSONObject wrongPin = call("approveSmartContract", "[{walletType:0, password:'9999', data:'account-77'}]");
        assertEquals("FAIL", wrongPin.getString("status"));
        // A wrong PIN fails and reports the cipher error's ordinal as its type.
        assertEquals(WalletManager.ExceptionTypes.CIPHER_EXC.ordinal(), wrongPin.getJSONObject("data").getInt("type"));
        // walletType 7 is answered with code IO_EXCEPTION.
        assertEquals("IO_EXCEPTION", call("registerSmartContractUser", "[{walletType:7, password:'4321', data:{}}]").getString("code"));
    }
}
