/*
 * Holds four nullable Strings plus nullable Doubles nqty and ndiscper.
 */
package com.example.order02

data class Temp(
    var cname: String? = null,
    var cuom: String? = null,
    var nid: String? = null,
    var nqty: Double? = null,
    var cfree: String? = null,
    var ndiscper: Double? = null
)
