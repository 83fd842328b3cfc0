/*
 * Works out which tenant and which API base URLs the app uses, from the override values kept in
 * the session utility. Each getter reads the session on every call, so a change to the custom
 * alias or the custom base URL takes effect on the next read without a restart.
 */
package com.galridex.reader.utility

import com.galridex.applicationlevel.ApplicationLevel

object AppConfig {

    /**
     * A null or empty custom alias falls back to the fixed default name.
     */
    val tenantName: String get() = if (!ApplicationLevel.getInstance().sessionUtility.customAlias.isNullOrEmpty()) {
        ApplicationLevel.getInstance().sessionUtility.customAlias!!
    } else {
        "sampleschool"
    }

    fun getApiUrl(clientType : String) : String {
        when (clientType) {
            "BASE_URL" -> {
                return if(ApplicationLevel.getInstance().sessionUtility.customBaseUrl.isNullOrEmpty()) {
                    "https://school.example/readerapi/"
                } else {
                    "https://"+ApplicationLevel.getInstance().sessionUtility.customBaseUrl+"/readerapi/"
                }
            }
            "MICRO_URL" -> {
                return if (ApplicationLevel.getInstance().sessionUtility.customBaseUrl.isNullOrEmpty()) {
                    "https://school.example/t/api/"
                } else {
                   "https://"+ApplicationLevel.getInstance().sessionUtility.customBaseUrl+"/t/api/"
                }
            }

            "MICRO_CONTENT_URL" -> {
                return if (ApplicationLevel.getInstance().sessionUtility.customBaseUrl.isNullOrEmpty()) {
                    "https://school.example/t/api/content/"
                } else {
                    "https://"+ApplicationLevel.getInstance().sessionUtility.customBaseUrl+"/t/api/content/"
                }
            }
        }
        // Any key not matched above gets an empty string, not an exception.
        return ""
    }

}
