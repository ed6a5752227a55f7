package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

/**
 * Handler for addBankAccount. The account number, bank code and currency stay in this object while
 * it is reachable, so retry can resend them.
 */
class AddBankAccountCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final String accountNumber;
    final String bankCode;
    final PRCurrency currency;

    AddBankAccountCallback(PRApiManager pRApiManager, PRApiResultCallback prApiResultCallback, PRApiResultCallback prApiResultCallback2, String string, String string2, PRCurrency pRCurrency) {
        pRApiManager.super(prApiResultCallback);
        this.manager = pRApiManager;
        this.callback = prApiResultCallback2;
        this.accountNumber = string;
        this.bankCode = string2;
        this.currency = pRCurrency;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        // The result is the updated user. The manager's static user fields are not refreshed here.
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.addBankAccount(this.accountNumber, this.bankCode, this.currency, this.callback);
    }
}
