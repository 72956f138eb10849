/*
 * Holds six strings for a sales report row; SalesReportAdapter binds them.
 */
package com.example.order02

data class SalesReport(
    var cname:String,
    var namount:String,
    var npartyid:String,
    var nonline:String,
    var cbillno:String,
    var ctype:String

)
