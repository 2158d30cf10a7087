/*
 * Hands out wallet implementations and the storage they share: a SmartContract directory under the
 * app cache and the smart_contract preferences store, both reached through the Context held by the
 * singleton. getInstance keeps the Context from its first call and ignores later ones. getWallet
 * builds a new EthereumWallet on each call, and each one reads the server settings again in its
 * constructor.
 */
package com.weltavia.iqsmartcontracts;

import android.content.Context;

import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.io.File;

public class WalletManager {

    private static final String SMART_CONTRACT_PREF = "smart_contract";
    private static WalletManager walletManagerInstance;
    private Context mContext;

    public enum WalletType {
        UNKNOWN(-1),
        ETHEREUM(0);

        int walletType;

        WalletType(int type) {
            this.walletType = type;
        }

        /**
         * Only 0 maps to ETHEREUM; any other value, including -1, gives UNKNOWN.
         */
        public static WalletType fromInt(int i) {
            switch (i) {
                case 0:
                    return ETHEREUM;
            }

            return UNKNOWN;
        }
    }

    private WalletManager(Context context) {
        this.mContext = context;
    }

    public static WalletManager getInstance(Context context) {
        if (walletManagerInstance == null) {
            walletManagerInstance = new WalletManager(context);
        }

        return walletManagerInstance;
    }

    public ISmartContractWallet getWallet(WalletType walletType) {
        //Get implementation of wallet
        switch (walletType) {
            case ETHEREUM:
                return new EthereumWallet(mContext, this);
            default:
                // UNKNOWN returns null, so callers must check the result before use.
                return null;
        }
    }

    public File getWalletDir() {
        return Configuration.getDir(Configuration.getCacheDir(mContext), "SmartContract");
    }

    public void saveDataToSharedPref(String key, String value) {
        IQUtils.saveDataToSharedPref(SMART_CONTRACT_PREF, key, value);
    }

    public String getDataFromSharedPref(String key) {
        return IQUtils.getDataFromSharedPref(SMART_CONTRACT_PREF, key);
    }

    /**
     * onFailure carries the exception message and which of the two checked exception kinds
     * occurred.
     */
    public interface Callback<T> {
        void onSuccess(T t);
        void onFailure(String error, ExceptionTypes exceptionType);
    }

    public enum ExceptionTypes {
        IO_EXC,
        CIPHER_EXC
    }
}
