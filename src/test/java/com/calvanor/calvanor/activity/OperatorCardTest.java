package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.MachineBackOperatorLayout;
import com.calvanor.calvanor.views.MachineCardFlipper;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRCollectionList;
import com.calvanor.stubs.machine.MachineStandIn;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The operator's back of a machine card on the main screen. */
public class OperatorCardTest extends ServerBackedTest {

    @Test
    public void operatorRenamesTheMachineUploadsItsPhotoAndCollectsWithABagIdFromTheCardBack() throws Exception {
        grantBluetoothAndLocationPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MachineStandIn washer = new MachineStandIn(22001234L, 0);
        washer.recordCashSale(250);
        washer.advertise();
        // The card layout, as chosen before in the main screen's menu.
        Utils.setSharedPrefString(RuntimeEnvironment.getApplication(), "CARD_LAYOUT_LAST_USED", "CLASSIC");
        signIn(StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD);
        ActivityController<CalvanorActivity> controller = Robolectric.buildActivity(CalvanorActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        CalvanorActivity activity = controller.get();
        // The operator back exists in the view tree before it is shown; the clock runs until the
        // card for the advertising washer has been built.
        runClockUntil(() -> find(activity.getWindow().getDecorView(), MachineBackOperatorLayout.class) != null);
        MachineCardFlipper card = find(activity.getWindow().getDecorView(), MachineCardFlipper.class);
        View curl = card.findViewById(R.id.offer_layout);
        // A down event at (1,1) on the offer layout flips the card. It is recycled after dispatch
        // because obtain takes events from a shared pool.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        curl.dispatchTouchEvent(touch);
        touch.recycle();
        MachineBackOperatorLayout back = find(card, MachineBackOperatorLayout.class);
        runClockUntil(back::isShown);

        // Rename.
        back.findViewById(R.id.editNameButton).performClick();
        ((TextView) back.findViewById(R.id.machine_id_edittext)).setText("Washer by the door");
        back.findViewById(R.id.okNameButton).performClick();
        // The rename is confirmed on the server's record for serial 22001234, not only on screen.
        runClockUntil(() -> "Washer by the door".equals(deviceOnServer(22001234L).getMachineName()));

        // A photo of the machine.
        installCamera(activity);
        // The camera is installed before the image view is clicked, and the photo is delivered
        // through the controller afterwards.
        back.findViewById(R.id.device_image).performClick();
        takePhoto(controller);
        runClockUntil(() -> deviceOnServer(22001234L).getMachineImageUrl() != null);

        // A collection with a bag id: the machine's cash sale reaches the server under that bag.
        back.findViewById(R.id.start_collection_btn).performClick();
        // The collection button opens a dialog asking for the bag id; the id typed there is stored
        // with the collection.
        Dialog bagId = latestDialog();
        ((TextView) bagId.findViewById(R.id.bag_id)).setText("BAG-42");
        bagId.findViewById(R.id.continueBtn).performClick();
        // The wait needs both conditions: the washer has no pending entry, and the back shows the
        // completed text.
        runClockUntil(() -> washer.getPendingCount() == 0 && shownTexts(back).contains(activity.getString(R.string.collection_completed)));
        // A one-element array lets the anonymous callback set a value that the lambda below can
        // read.
        final PRCollectionList[] list = new PRCollectionList[1];
        // Asks for page 1 of the washer's collections; the new collection is expected at index 0.
        CalvaNorSDK.INSTANCE.getApiManager().fetchCollectionList(22001234L, 1, new PRApiResultCallback<PRCollectionList>() {
            @Override
            public void onResponse(PRCollectionList response) {
                list[0] = response;
            }

            @Override
            public void onError(PRBaseResponse error) {
                // An API error becomes an assertion failure that carries the server's reason.
                throw new AssertionError(error.getReason());
            }
        });
        runClockUntil(() -> list[0] != null);
        assertEquals("BAG-42", list[0].getCollectionAtIndex(0).getBagId());
        assertEquals("$2.50", list[0].getCollectionAtIndex(0).getSales().getCashSales());
    }
}
