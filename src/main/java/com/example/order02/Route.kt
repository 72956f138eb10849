/*
 * Holds two nullable strings; RouteAdapter displays cname as row text.
 */
package com.example.order02

data class Route(
    var nid: String? = null,
    var cname: String? = null
)
