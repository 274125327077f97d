/*
 * Process-wide mutable holders for coordinates, place and network details, shared across the app.
 */
package com.lanrotix.quickreads.business

object Constants {
    var LATITUDE = 0.0
    var LONGITUDE = 0.0
    var CITY = ""
    var COUNTRY = ""
    var QUERY = ""
    var ISP = ""
    var REGION_NAME = ""
    var TIMEZONE = ""
    var ZIP = ""
}
