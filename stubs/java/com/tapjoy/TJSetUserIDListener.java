// Stand-in for the Tapjoy ads SDK (com.tapjoy), which can't be had here; ads are not rebuilt.
package com.tapjoy;

public interface TJSetUserIDListener {
    void onSetUserIDSuccess();

    void onSetUserIDFailure(String error);
}
