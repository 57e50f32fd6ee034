/*
 * Product scan holding the code as scanned, used for display, and a normalized id that
 * CaptureActivity computes before constructing it.
 */
package com.bravonix.j2box.client.result;

/**
 * A product code (EAN-13, EAN-8, UPC-A or UPC-E). The normalized id is the code in its long
 * form: a UPC-E code expanded to its UPC-A digits, any other code as scanned.
 */
public final class ProductParsedResult extends ParsedResult {

  private final String normalizedProductID;

  public ProductParsedResult(String productID, String normalizedProductID) {
    // Display stays the scanned code, so a UPC-E scan still shows its eight digits.
    super(productID);
    this.normalizedProductID = normalizedProductID;
  }

  public String getNormalizedProductID() {
    return normalizedProductID;
  }
}
