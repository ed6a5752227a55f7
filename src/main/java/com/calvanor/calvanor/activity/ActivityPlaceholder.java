/*
 * Declares an empty final class with no fields or methods.
 */
package com.calvanor.calvanor.activity;

public final class ActivityPlaceholder {
}
