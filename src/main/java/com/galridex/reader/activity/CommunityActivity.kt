package com.galridex.reader.activity

import com.community.activities.MessageActivity

/**
 * The community screen of a member whose school has no org community (home's community tab, a
 * channel push with MessageActivity's extras): the member's groups and channels, as MessageActivity.
 */
class CommunityActivity : MessageActivity()
