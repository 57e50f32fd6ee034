/*
 * Plain scan meaning: holds the text and returns it as the display string CaptureActivity shows;
 * ProductParsedResult extends it.
 */
package com.bravonix.j2box.client.result;

/**
 * What a scan means, as the result handlers show it. The plain form holds the scanned text.
 */
public class ParsedResult {

  private final String text;

  public ParsedResult(String text) {
    this.text = text;
  }

  public String getDisplayResult() {
    return text;
  }

  @Override
  public final String toString() {
    // Final, so toString always follows getDisplayResult, overrides included.
    return getDisplayResult();
  }
}
