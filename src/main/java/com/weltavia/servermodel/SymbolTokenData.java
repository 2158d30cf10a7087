/*
 * Holds one token value for a symbol instance: String ids linking it to an item, a symbol
 * instance, a content entry and a token, plus the value text and a sub-item flag.
 */
package com.weltavia.servermodel;

public class SymbolTokenData {
    private String id;
    private String smartItemId;
    private String symbolInstanceId;
    private String contentId;
    private String tokenId;
    /**
     * Kept as a String whatever the token holds, so any reading of it as a number or a date is
     * left to the caller.
     */
    private String tokenValue;
    /**
     * An int flag like SmartItem's isSubitem, so it is compared as a number; it starts at 0.
     */
    private int isSubitem;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSmartItemId() {
        return smartItemId;
    }

    public void setSmartItemId(String smartItemId) {
        this.smartItemId = smartItemId;
    }

    public String getSymbolInstanceId() {
        return symbolInstanceId;
    }

    public void setSymbolInstanceId(String symbolInstanceId) {
        this.symbolInstanceId = symbolInstanceId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getTokenValue() {
        return tokenValue;
    }

    public void setTokenValue(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    public int getIsSubitem() {
        return isSubitem;
    }

    public void setIsSubitem(int isSubitem) {
        this.isSubitem = isSubitem;
    }
}
