/*
 * Registration step for the device's address. It is a form with location name, two address lines,
 * city, state and zip, filled from a saved PRLocation, from the device info or from a geocoded
 * position. getDeviceLocation reads the form back into a new PRLocation. The location field links
 * these: updateUI prefers it, getDeviceLocation overwrites it, and the pin button asks the
 * activity for a position.
 */
package com.calvanor.calvanor.views.device;

import android.annotation.SuppressLint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.DeviceRegistration;
import com.calvanor.calvanor.helpers.UsCaStatesHelper;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRLocation;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class DeviceAddressView extends BaseDeviceRegistrationView {

  private EditText locationNameField;

  private EditText addressLine1Field;

  private EditText addressLine2Field;

  private EditText stateField;

  private EditText cityField;

  private EditText zipField;

  private Geocoder geocoder;

  /**
   * Null while init runs, since init is called from the superclass constructor before this field
   * is assigned.
   */
  private PRLocation location;

  /**
   * Result of the last geocoding; a skipped or failed lookup leaves the previous list in place.
   */
  private List<Address> geocodedAddresses;

  public DeviceAddressView(DeviceRegistration activity, PRLocation location) {
    super(activity);
    this.location = location;
  }

  /**
   * Maps the admin area name to a code through UsCaStatesHelper and falls back to the raw name
   * when the helper returns empty. A null address or missing admin area gives an empty string.
   */
  private static String resolveStateCode(Address address) {
    if (address == null)
      return "";
    UsCaStatesHelper statesHelper = new UsCaStatesHelper();
    String stateCode = "";
    if (address.getAdminArea() != null) {
      stateCode = statesHelper.getStateCode(address.getAdminArea());
      if (TextUtils.isEmpty(stateCode)) {
        stateCode = address.getAdminArea();
      }
    }
    return stateCode;
  }

  private void fillFromDeviceInfo(PRDeviceInfo deviceInfo) {
    if (deviceInfo != null) {
      try {
        // Also replaces the stored location with the device's own, so later calls use it.
        location = deviceInfo.getDeviceLocation();
        if (location != null) {
          locationNameField.setText(location.getLocationName());
          addressLine1Field.setText(location.getAddressLine(1));
          addressLine2Field.setText(location.getAddressLine(2));
          stateField.setText(location.getState());
          cityField.setText(location.getCity());
          zipField.setText(location.getZip());
        }
      } catch (Exception e) {
      }
    }
  }

  public PRLocation getDeviceLocation() {
    // Each call replaces the stored location with one built from the current field text, so a
    // later updateUI refills the form from what was typed.
    location = new PRLocation();
    List<String> addressLines = new ArrayList<>();
    // Index 0 holds the location name and 1 and 2 the address lines, matching the
    // getAddressLine(1) and getAddressLine(2) reads in fillFromDeviceInfo and updateLocation.
    addressLines.add(0, locationNameField.getText().toString());
    addressLines.add(1, addressLine1Field.getText().toString());
    addressLines.add(2, addressLine2Field.getText().toString());
    location.setAddressLines(addressLines);
    location.setCity(cityField.getText().toString());
    location.setState(stateField.getText().toString());
    location.setZip(zipField.getText().toString());
    return location;
  }

  @Override
  protected void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_device_reg_address, this);

    locationNameField = findViewById(R.id.location_name_editText);
    addressLine1Field = findViewById(R.id.address_line_1);
    addressLine2Field = findViewById(R.id.address_line_2);
    cityField = findViewById(R.id.address_city);
    stateField = findViewById(R.id.address_state_code);
    zipField = findViewById(R.id.address_zip);
    // The geocoder is built on the application context rather than the activity.
    geocoder = new Geocoder(getActivity().getApplicationContext());

    ImageView pinImageView = findViewById(R.id.address_pin_image);
    pinImageView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Asks the activity to look up a position for this form.
        getActivity().requestLocationforAddressForm();
      }
    });
  }

  public void setLocationFieldsWithCurrentLocation(Location location) {
    try {
      if (location != null) {
        // Asks for at most one address for the given coordinates.
        geocodedAddresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      }
    } catch (Exception ex) {
    }

    if (geocodedAddresses != null && geocodedAddresses.size() >= 1 && geocodedAddresses.get(0) != null) {
      Address addressFromGeo = geocodedAddresses.get(0);
      String address1 = addressFromGeo.getAddressLine(0);
      if (!TextUtils.isEmpty(address1)) {
        // Keeps only the text before the first comma, so "street, city, state" yields "street";
        // city, state and zip come from their own Address fields.
        String[] tokens = address1.split(",");
        addressLine1Field.setText(tokens[0]);
      }
      addressLine2Field.setText("");
      stateField.setText(resolveStateCode(addressFromGeo));
      cityField.setText(addressFromGeo.getLocality());
      zipField.setText(addressFromGeo.getPostalCode());
    }
  }

  /**
   * Only non-empty values overwrite fields, so text already typed survives when the location lacks
   * that value.
   */
  public void updateLocation(PRLocation currentLoc) {
    location = currentLoc;
    if (location != null) {
      if (!TextUtils.isEmpty(location.getLocationName())) {
        locationNameField.setText(location.getLocationName());
      }
      if (!TextUtils.isEmpty(location.getAddressLine(1))) {
        addressLine1Field.setText(location.getAddressLine(1));
      }
      if (!TextUtils.isEmpty(location.getAddressLine(2))) {
        addressLine2Field.setText(location.getAddressLine(2));
      }
      if (!TextUtils.isEmpty(location.getCity())) {
        cityField.setText(location.getCity());
      }
      if (!TextUtils.isEmpty(location.getState())) {
        stateField.setText(location.getState());
      }
      if (!TextUtils.isEmpty(location.getZip())) {
        zipField.setText(location.getZip());
      }
    }
  }

  @Override
  public void updateUI(PRDeviceInfo deviceInfo, boolean isEdit) {
    // Sources are tried in order: the stored location, then the device's location if it is valid,
    // otherwise a position request to the activity. The name field gets the keyboard in every
    // case.
    if (location != null) {
      updateLocation(location);
    } else if (deviceInfo != null && deviceInfo.getDeviceLocation() != null &&
            deviceInfo.getDeviceLocation().hasValidLocation()) {
      fillFromDeviceInfo(deviceInfo);
    } else {
      getActivity().requestLocationforAddressForm();
    }
    showKeyboard(locationNameField);
  }

  @Override
  public int getTitle(boolean isEdit) {
    return (isEdit ? R.string.dev_edit_step2_title : R.string.dev_reg_step2_title);
  }

  @Override
  public ViewSection getViewSection() {
    return ViewSection.LOCATION;
  }

}
