/*
 * Holds one product row. All fields are nullable and have defaults, so a Product can be built
 * empty and filled in later.
 */
package com.example.order02

data class Product(
    var ccompanyid: String? = null,
    var cname: String? = null,
    var cuom: String? = null,
    var nid: String? = null,
    var nperunit: String? = null,
    var nstock: String? = null,
    var cperunit: String? = null,
    var cstock: String? = null,
    var nqty: Double? = null,
    var npurrate: String? = null,
)
