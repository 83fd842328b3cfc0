package com.galridex.reader.models

/** When a report entry was made ([date], ms since the epoch). */
data class CreatedDetail(val date: Long? = null)
