/*
 * App-wide constants: a fallback support address and the set of accepted category codes.
 */
package com.galridex.reader.utility;

import java.util.Arrays;
import java.util.HashSet;

public abstract class AppConstants {

    public static String supportEmail = "support@mail.example";

    public static final java.util.Set<String> validCategoryCodes = new HashSet<>(Arrays.asList("CAT_2023", "CAT_2025"));
    
}
