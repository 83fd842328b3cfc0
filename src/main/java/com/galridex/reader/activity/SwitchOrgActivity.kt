package com.galridex.reader.activity

import com.galridex.reader.home.activities.BaseActivity

/**
 * The school picker, opened when the user leaves the current school (extra IS_FROM_HOME). Its
 * plainest form: the screen opens; choosing a school is not part of it yet.
 */
class SwitchOrgActivity : BaseActivity()
