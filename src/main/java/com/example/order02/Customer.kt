/*
 * Holds one customer's fields, all nullable strings defaulting to null, including amount and
 * balance.
 */
package com.example.order02

data class Customer (
        var cname:String ?= null,
        var cgroupid:String ?= null,
        var ccity:String ?= null,
        var npartyid:String ?= null,
        var camount:String ?= null,
        var nbalance:String ?= null
)
