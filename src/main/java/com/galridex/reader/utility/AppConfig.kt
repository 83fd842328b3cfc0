package com.galridex.reader.utility

object AppConfig {

    /**
     * Read on every access, so it follows the current session's tenant config; falls back to
     * "sampleschool" when customAlias is null or empty.
     */
    val tenantName: String get() = if (!AnalyticsTracker.getSession().getTenantConfig().customAlias.isNullOrEmpty()) {
        AnalyticsTracker.getSession().getTenantConfig().customAlias!!
    } else {
        "sampleschool"
    }

    /**
     * Every key uses customBaseUrl as a host with an https scheme; keys outside the three listed
     * return an empty string.
     */
    fun getApiUrl(clientType : String) : String {
        when (clientType) {
            "BASE_URL" -> {
                return if(AnalyticsTracker.getSession().getTenantConfig().customBaseUrl.isNullOrEmpty()) {
                    "https://school.example/readerapi/"
                } else {
                    "https://"+AnalyticsTracker.getSession().getTenantConfig().customBaseUrl+"/readerapi/"
                }
            }
            "MICRO_URL" -> {
                return if (AnalyticsTracker.getSession().getTenantConfig().customBaseUrl.isNullOrEmpty()) {
                    "https://school.example/t/api/"
                } else {
                   "https://"+AnalyticsTracker.getSession().getTenantConfig().customBaseUrl+"/t/api/"
                }
            }

            "MICRO_CONTENT_URL" -> {
                return if (AnalyticsTracker.getSession().getTenantConfig().customBaseUrl.isNullOrEmpty()) {
                    "https://school.example/t/api/content/"
                } else {
                    "https://"+AnalyticsTracker.getSession().getTenantConfig().customBaseUrl+"/t/api/content/"
                }
            }
        }
        return ""
    }

}
