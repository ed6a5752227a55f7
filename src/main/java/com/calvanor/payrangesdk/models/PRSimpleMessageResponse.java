package com.calvanor.payrangesdk.models;

/**
 * A reply that carries only the base status and message.
 */
public class PRSimpleMessageResponse extends PRBaseResponse {
}
