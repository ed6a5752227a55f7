package com.calvanor.payrangesdk.models;

/**
 * A refund code; expires is in epoch seconds (RefundCodeActivity reads it so).
 */
public class PRRefundCode {

    private String code;
    private long expires;
    private String smsText;

    private PRRefundCode() {
    }

    public String getCode() {
        return code;
    }

    public long getExpires() {
        return expires;
    }

    public String getSmsText() {
        return smsText;
    }
}
