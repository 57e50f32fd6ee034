/*
 * Immutable pair of scanned text and its format, built by the decoder (Phone.scan in tests) and
 * read by CaptureActivity.handleDecode and parseResult.
 */
package com.bravonix.j2box;

/**
 * A scan as the decoder hands it on: the text and the format it was read in.
 */
public final class Result {

  private final String text;
  private final BarcodeFormat format;

  public Result(String text, BarcodeFormat format) {
    this.text = text;
    this.format = format;
  }

  public String getText() {
    return text;
  }

  public BarcodeFormat getBarcodeFormat() {
    return format;
  }
}
