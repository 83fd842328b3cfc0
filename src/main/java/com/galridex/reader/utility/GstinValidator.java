package com.galridex.reader.utility;

/**
 * GSTIN format and check-digit validation.
 */
public abstract class GstinValidator {

  public static boolean matchesRegex(String gstin, final String regex) {
    gstin = gstin.trim();
    return gstin.matches(regex);
  }

  /**
   * Computes check digit of a GSTIN.
   *
   * @param gstinWithoutCheckDigit Take a GSTIN without the check digit at the 15th position.
   * @return The entire passed string + the check digit.
   * @throws Exception if the supplied GSTIN is null
   */
  public static String computeCheckDigit(String gstinWithoutCheckDigit) throws Exception {
    if (gstinWithoutCheckDigit == null)
      throw new Exception("GSTIN supplied for checkdigit calculation is null");
    final String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    char[] hash = chars.toCharArray();
    char[] cpChars = gstinWithoutCheckDigit.trim().toUpperCase().toCharArray();
    int factor = 2;
    int sum = 0;
    int n = hash.length;

    // Starting from the right and working leftwards is easier since
    // the initial "factor" will always be "2"
    for (int i = cpChars.length - 1; i >= 0; i--) {
      // A character outside 0-9/A-Z stays -1, which makes the product negative and the sum wrong.
      int codePoint = -1;
      for (int j = 0; j < hash.length; j++) {
        if (hash[j] == cpChars[i]) {
          codePoint = j;
        }
      }
      int digit = factor * codePoint;
      factor = (factor == 2) ? 1 : 2;
      // Folds a two-place base-36 product, e.g. 2*20=40 gives 40/36+40%36=1+4=5.
      digit = (digit / n) + (digit % n);
      sum += digit;
    }
    // The outer % n maps a sum that is already a multiple of 36 to check value 0, not 36.
    int checkCodePoint = (n - (sum % n)) % n;
    return "" + gstinWithoutCheckDigit + hash[checkCodePoint];
  }


  public static boolean isValidGstin(String gstin) {
    boolean isValid = false;

    try {
      // The regex match comes first, so the check-digit step only ever sees a 15-character string;
      // a null input throws and is caught, giving false.
      isValid = matchesRegex(gstin, "[0-9]{2}[a-zA-Z]{5}[0-9]{4}[a-zA-Z]{1}[1-9A-Za-z]{1}[Z]{1}[0-9a-zA-Z]{1}");
      if (isValid) {
        isValid &= hasValidCheckDigit(gstin);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return isValid;
  }

  private static boolean hasValidCheckDigit(String gstin) throws Exception {
    String computedGstin = computeCheckDigit(gstin.substring(0, gstin.length() - 1));
    // The comparison is case-sensitive; a lowercase check letter fails, because the computed
    // prefix keeps its case.
    return gstin.trim().equals(computedGstin);
  }
}
