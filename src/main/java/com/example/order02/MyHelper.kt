/*
 * Creates the app's local SQLite database "AppDBAgy" at schema version 1, with seven tables for
 * company name, customers, routes, sales orders, free orders, receipts and products. No keys are
 * declared. Orders and receipts refer to customers through text columns such as ccustomer and
 * npartyid. onCreate runs only when the database file does not exist yet.
 */
package com.example.order02

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class MyHelper(context: Context) : SQLiteOpenHelper(context, "AppDBAgy", null, 1) {
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE CompanyName (cname char(100))")
        // In SQLite, char(n) gets TEXT affinity, Integer(10) gets INTEGER and Numeric gets
        // NUMERIC; the lengths in brackets are not enforced.
        db?.execSQL("CREATE TABLE Customer (cname char(100), cgroupid char(100), ccity char(50), npartyid char(10), camount char(25), cphone char(25), nbalance Integer(10), nreceived Integer(10))")
        db?.execSQL("CREATE TABLE Route (nid char(10), cname char(100))")
        db?.execSQL("CREATE TABLE Salesorder (nbillno Integer(10), ccustomer char(100), nid char(10), nqty Numeric(12,2), npurrate Numeric(10,2), npartyid char(10), cuom char(10), nonline char(1))")
        db?.execSQL("CREATE TABLE Freeorder (nbillno Integer(10), ccustomer char(100), nid char(10), nqty Numeric(12,2), npartyid char(10), cfree char(25), ndiscper Numeric(12,2), cuom char(10), nonline char(1))")
        db?.execSQL("CREATE TABLE Receipt (ccustomer char(100), npartyid char(10), nreceived Integer(10), ctype char(25))")
        db?.execSQL("CREATE TABLE Product (ccompanyid char(50), cname char(50), cuom char(25), cduom char(25), nid char(10), nstock char(10), nqty Numeric(10,2), nopurrate Numeric(10,2), npurrate Numeric(10,2), nperunit Integer(10), norderby Numeric(10,3))")
    }

    /**
     * Because the version stays 1, this is not called; raising the version would leave existing
     * tables unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        //Nothing to upgrade
    }

}
