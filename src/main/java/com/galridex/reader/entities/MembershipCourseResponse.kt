package com.galridex.reader.entities

/** The courses of a membership (ApiInterface.getMembershipCourses); no field of it is read yet. */
class MembershipCourseResponse
