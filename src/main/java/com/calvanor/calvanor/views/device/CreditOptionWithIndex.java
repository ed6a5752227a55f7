/*
 * A PRCreditOption that also carries an integer credit index, read and written through its
 * accessors.
 */
package com.calvanor.calvanor.views.device;

import com.calvanor.payrangesdk.models.PRCreditOption;

class CreditOptionWithIndex extends PRCreditOption {

  private int creditIndex;

  public int getCreditIndex() {
    return creditIndex;
  }

  public void setCreditIndex(int creditIndex) {
    this.creditIndex = creditIndex;
  }

}
