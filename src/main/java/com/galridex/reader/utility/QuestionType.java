package com.galridex.reader.utility;

import mo.a_2;
import mo.b_2;

/**
 * Question kinds, each carrying the string it maps to.
 */
public enum QuestionType {

  MULTIPLE_CORRECT("MULTIPLE_CORRECT"),
  SINGLE_CORRECT("SINGLE_CORRECT"),
  BINARY_CHOICE("BINARY_CHOICE");

  private static final a_2 lookup = b_2.a(QuestionType.values());

  private final String value;

    public final String getValue() {
        return value;
    }
    
    private QuestionType(String value) {
        this.value = value;
    }
}
