/*
 * Base for main device cards: it keeps the current PRDevice and a listener, closes the card on a
 * tap of its background, and maps the device's pre-connection and connection state to a status
 * message and a status color. getStatusBarMessage asks getStatusColor first, so a guest session
 * whose color comes out yellow shows the guest message regardless of device state. updateView
 * swaps in a new device, after which both lookups reflect it.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;

public abstract class BaseMainCard extends LinearLayout {

    final MainCardActionsListener listener;
    PRDevice device;

    BaseMainCard(Context context, PRDevice device, MainCardActionsListener listener){
        super(context);

        this.device = device;
        this.listener = listener;

        // A tap on the card that no child handles itself closes the card.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onCloseCard();
                }
            }
        });
    }

    public void updateStatus(){

    }

    void updateView(PRDevice device) {
        this.device = device;
    }

    String getStatusBarMessage(){
        // Kept as the result for paths that leave resourceId unchanged, such as LOW_BALANCE in a
        // guest session.
        int resourceId = R.string.s2p_status_guest;
        CardEnums.StatusColor statusColor = getStatusColor();

        //Re-map the status message for guest branded users
        if (CardEnums.StatusColor.YELLOW.equals(statusColor) && AccountManager.getInstance().isGuestSession()) {
            resourceId = R.string.s2p_status_guest;
        } else if (null == device) {
            resourceId = R.string.s2p_status_waiting_to_refersh;
        } else {
            switch (device.getPreConnectionState()) {
                case UNAVAILABLE:
                case DISABLED:
                    resourceId = R.string.s2p_status_disabled_by_machine;
                    break;
                case ARC_SETUP_NEEDED:
                case ARC_SETUP_NOT_COMPLETE:
                    resourceId = R.string.s2p_status_arc_swipe_to_setup;
                    break;
                case ARC_BIOMETRICS_NEEDED:
                    resourceId = R.string.s2p_status_arc_swipe_to_authenticate;
                    break;
                case ARC_FAIL_MIN_AGE:
                case ARC_FAIL_RISK_NOT_MET:
                case ARC_FAIL_EXPIRED_DOC:
                    resourceId = R.string.s2p_status_arc_denied;
                    break;
                case DEVICE_NOT_CONFIGURED:
                case DEVICE_AUTH_ERROR:
                    // A device-supplied auth error text is returned as is instead of a string
                    // resource.
                    if (device.getAuthError() != null)
                        return device.getAuthError();
                    else
                        resourceId = R.string.s2p_status_auth_error_or_invalid;

                    break;
                case AUTHORIZATION_FAILED:
                    resourceId = R.string.s2p_status_auth_error_or_invalid;
                    break;
                case AUTHORIZATION_MISMATCH:
                    resourceId = R.string.s2p_status_auth_mismatch;
                    break;
                case READY:
                case DEVICE_OFFER_COMMENT_NEEDED:
                    resourceId = R.string.s2p_status_swipe_to_pay;
                    break;
                case AUTHORIZING:
                case OFFER_ALREADY_USED:
                    resourceId = R.string.s2p_status_authorizing;
                    break;
                case IN_USE:
                    resourceId = R.string.s2p_status_in_use;
                    break;
                case STOPPED_BROADCASTING:
                    resourceId = R.string.s2p_status_in_use;
                    break;
                case IN_CONNECTION:
                    // Inside a connection the message follows the connection event; any event
                    // other than success, connecting or disconnected falls through to the keypad
                    // check.
                    if (PRConnectionEvent.TRANSACTION_SUCCESSFUL.equals(device.getConnectionState())) {
                        resourceId = R.string.s2p_status_transaction_completed;
                    } else if (PRConnectionEvent.CONNECTING.equals(device.getConnectionState())) {
                        resourceId = R.string.s2p_status_connecting;
                    } else if (PRConnectionEvent.DISCONNECTED.equals(device.getConnectionState())) {
                        resourceId = R.string.s2p_status_waiting_to_refersh;
                    } else {
                        // A keypad type above -1 shows the connected message; otherwise the user
                        // is prompted to make a selection.
                        if (null != device && device.getKeypadType() > -1)
                            resourceId = R.string.s2p_status_connected;
                        else
                            resourceId = R.string.s2p_status_make_selection;
                    }

                    break;
                case DEVICE_NOT_IN_RANGE:
                    resourceId = R.string.s2p_status_device_not_in_range;
                    break;
                case LOW_BALANCE:
                    // Guests keep the guest message
                    if (!AccountManager.getInstance().isGuestSession())
                        resourceId = R.string.s2p_status_low_balance;
                    break;
                case DEVICE_SUPPORTED_WITH_CALVANOR_APP_ONLY:
                    resourceId = R.string.status_invalid_wallet;
                    break;
                default:
                    resourceId = R.string.s2p_status_waiting_to_refersh;
                    break;
            }
        }

        return getContext().getString(resourceId);
    }

    CardEnums.StatusColor getStatusColor(){
        // Yellow is the result for a null device and for every state not mapped to blue.
        CardEnums.StatusColor color = CardEnums.StatusColor.YELLOW;
        if(null != device) {
            switch (device.getPreConnectionState()) {
                case IN_CONNECTION:
                case READY:
                    // Ready and connected devices turn blue only for signed-in users; guests stay
                    // yellow, which selects the guest message in getStatusBarMessage.
                    color = AccountManager.getInstance().isGuestSession() ? CardEnums.StatusColor.YELLOW: CardEnums.StatusColor.BLUE;
                    break;
                case ARC_SETUP_NEEDED:
                case ARC_BIOMETRICS_NEEDED:
                case ARC_SETUP_NOT_COMPLETE:
                case DEVICE_OFFER_COMMENT_NEEDED:
                    color = CardEnums.StatusColor.BLUE;
                    break;
                case UNAVAILABLE:
                case DISABLED:
                case DEVICE_NOT_CONFIGURED:
                case DEVICE_AUTH_ERROR:
                case AUTHORIZING:
                case AUTHORIZATION_FAILED:
                case OFFER_ALREADY_USED:
                case ARC_FAIL_MIN_AGE:
                case ARC_FAIL_RISK_NOT_MET:
                case ARC_FAIL_EXPIRED_DOC:
                default:
                    color = CardEnums.StatusColor.YELLOW;

            }
        }
        return color;
    }

    /**
     * True while authorizing, or while in connection with the CONNECTING event. It reads the
     * device directly, so it needs a device to be set.
     */
    boolean isAuthorizingOrConnecting(){
        return PRPreConnectionState.AUTHORIZING.equals(device.getPreConnectionState()) || (PRPreConnectionState.IN_CONNECTION.equals(device.getPreConnectionState()) && PRConnectionEvent.CONNECTING.equals(device.getConnectionState()));
    }

    long getDeviceId(){
        // Returns 0 when no device is set.
        return null != device ? device.getDeviceId() : 0;
    }

    /**
     * Actions a main card reports to its host: closing, flipping, connect and disconnect with a
     * boolean result, status and badge taps, offer and credit choices, and scans.
     */
    public interface MainCardActionsListener {
        void onCloseCard();
        void onFlipCard(CardEnums.SIDE side);
        boolean onConnect();
        boolean onDisconnect();
        void onStatusTap();
        void onOfferSelection(String offerId);
        void onCreditSelection(String creditHash);
        void onEBTBadgeTap(PRDevice device);
        void onCampusBadgeTap();
        void onPDSScan();
    }

}
