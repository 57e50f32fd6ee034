/*
 * Scan formats; CaptureActivity treats EAN_13, EAN_8, UPC_A and UPC_E as product codes and the
 * others as text.
 */
package com.bravonix.j2box;

/**
 * The barcode formats a scan can come in. The first four are product codes.
 */
public enum BarcodeFormat {
  EAN_13,
  EAN_8,
  UPC_A,
  UPC_E,
  CODE_128,
  QR_CODE
}
