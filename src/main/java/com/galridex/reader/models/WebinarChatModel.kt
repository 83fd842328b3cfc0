package com.galridex.reader.models

/** A webinar chat event (chat or private chat enabled or disabled); no field of it is read yet. */
class WebinarChatModel
