/*
 * Enumerates the outcomes an answer or poll can have; each constant carries a string equal to its
 * own name, which getValue returns.
 */
package com.galridex.reader.utility;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AnswerStatus {

  CORRECT("CORRECT"),
  INCORRECT("INCORRECT"),
  TIME_UP("TIME_UP"),
  NO_POLL("NO_POLL"),
  POLL_RECEIVED("POLL_RECEIVED");

  private static final EnumEntries<AnswerStatus> lookup = EnumEntriesKt.enumEntries(AnswerStatus.values());

  public final String getValue() {
    return value;
  }

  private final String value;

  private AnswerStatus(String value) {
    this.value = value;
  }
}
