package com.calvanor.payrangesdk.models;

/**
 * Reply to a transaction upload: messages for the machine and what it still holds.
 */
public class PRTransactionUploadResponse {

    private String[] messages;
    private PROfflineTransactions offlineTransactions;
    private PRTxnMessageInfo[] messagesInfo;

    private PRTransactionUploadResponse() {
    }

    public String[] getMessages() {
        return messages;
    }

    public PROfflineTransactions getOfflineTransactions() {
        return offlineTransactions;
    }

    public PRTxnMessageInfo[] getMessagesInfo() {
        return messagesInfo;
    }
}
