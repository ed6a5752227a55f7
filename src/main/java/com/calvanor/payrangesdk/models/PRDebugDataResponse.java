/*
 * A PRBaseResponse with nothing added: status code and reason only.
 */
package com.calvanor.payrangesdk.models;

public class PRDebugDataResponse extends PRBaseResponse {
}
