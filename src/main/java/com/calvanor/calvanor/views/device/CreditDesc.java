/*
 * Immutable pair of a credit index and a flag marking that entry as having no credit.
 */
package com.calvanor.calvanor.views.device;

public class CreditDesc {

  private int index;
  private boolean noCredit;

  public CreditDesc(int idx, boolean noCredit) {
    this.index = idx;
    this.noCredit = noCredit;
  }

  public int getIndex() {
    return index;
  }

  public boolean isNoCredit() {
    return noCredit;
  }
}
