/*
 * Lists the three question kinds; each constant holds a string equal to its own name, which
 * getValue returns for callers that need text.
 */
package com.galridex.reader.utility;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum QuestionType {

  MULTIPLE_CORRECT("MULTIPLE_CORRECT"),
  SINGLE_CORRECT("SINGLE_CORRECT"),
  BINARY_CHOICE("BINARY_CHOICE");

  private static final EnumEntries<QuestionType> lookup = EnumEntriesKt.enumEntries(QuestionType.values());

  private final String value;

    public final String getValue() {
        return value;
    }
    
    private QuestionType(String value) {
        this.value = value;
    }
}
