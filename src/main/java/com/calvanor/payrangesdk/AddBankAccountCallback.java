/*
 * Forwards the PRUser body of an addBankAccount response to a result listener, and keeps the
 * account number, bank code and currency so retry() can resend the identical request.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

class AddBankAccountCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    /**
     * Only retry() reads the three request fields, and they keep the values given at construction.
     */
    final String accountNumber;
    final String bankCode;
    final PRCurrency currency;

    AddBankAccountCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, String accountNumber, String bankCode, PRCurrency currency) {
        // Binds the base callback to this manager instance and gives it the error listener, which
        // stays separate from the result listener.
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.accountNumber = accountNumber;
        this.bankCode = bankCode;
        this.currency = currency;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.addBankAccount(this.accountNumber, this.bankCode, this.currency, this.callback);
    }
}
