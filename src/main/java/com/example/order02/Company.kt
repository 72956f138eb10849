/*
 * Holds one company name, which is nullable and null by default, for the list rows.
 */
package com.example.order02

data class Company (
        var cname:String ?= null
        )
