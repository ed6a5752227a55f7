/*
 * Callback through which settings items report a change, naming it with a string key such as
 * show_operator_mode or PLAY_SETTING.
 */
package com.calvanor.settings;

public interface SettingsChangedListener {

    void onSettingsChanged(String what);
}
