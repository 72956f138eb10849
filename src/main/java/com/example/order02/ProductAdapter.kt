/*
 * Binds each product to a card row that shows its name, rate, per-unit, unit and stock, and lets
 * the user set an order quantity by typing or with the add and less buttons. Quantity text moves
 * two ways. A per-row watcher writes the parsed value and the current unit back into the product
 * list. The holder's own watcher reports every edit to the OnQtyClickListener with the list and
 * the adapter position. The adapter shares its scratch fields across all rows, and it uses the
 * context captured in onCreateViewHolder to read preferences during each bind.
 */
package com.example.order02

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Only the exact string "YES" in a Show flag leaves that text in its layout colour; any other
 * value, including lowercase "yes", paints it white.
 */
class ProductAdapter (private val productList: ArrayList<Product>
                      , private val qtyclickListener :OnQtyClickListener
                      ,val ShowPcsPerUnit: String
                      ,val ShowRate: String
                      ,val ShowStock: String )


    : RecyclerView.Adapter<ProductAdapter.MyViewHolder>(){

    /**
     * lnTemp is shared by every row and carries the parsed quantity from onTextChanged to
     * afterTextChanged within one edit.
     */
    var lnTemp: Double ?=0.0
    var lnPerUnit: Double ?=0.0
    var lnStock: Double ?=0.0
    var lcStock: Double ?=0.0
    var mPreferences: SharedPreferences? = null
    var lcProductSize: String =""
    var sharedprofFile = "com.example.firebaserecyclerviewkotlin"

    var lcUOM: String? = null

    /**
     * Set in onCreateViewHolder; binding needs it, because the preferences lookup and its !! throw
     * while it is still null.
     */
    var context: Context? = null//for sharedpreference
    interface OnQtyClickListener{
        fun onQtyClick(name: ArrayList<Product>,position: Int)
        fun onFreeClick(name: ArrayList<Product>,adapterPosition: Int)
    }

    /**
     * Each position gets its own view type, so a holder is only rebound to the position it was
     * created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.card_product,parent,false)
        context = parent.context

        return MyViewHolder(itemView)

    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        mPreferences = context?.getSharedPreferences(sharedprofFile, Context.MODE_PRIVATE)
        lcProductSize = mPreferences!!.getString("ProductSize", "12").toString()

        val currentitem = productList[position]
        val lnEDQty = currentitem.nqty.toString().toDouble()
        holder.Name.text = currentitem.cname
        holder.Stock.text = currentitem.cstock
        holder.Rate.text = currentitem.npurrate
        holder.PerUnit.text = currentitem.cperunit
        holder.UOM.text = currentitem.cuom
        holder.NStock.text = currentitem.nstock.toString()
        holder.NPerUnit.text = currentitem.nperunit.toString()

        holder.Name.setTextSize( TypedValue.COMPLEX_UNIT_SP,lcProductSize.toFloat());



        holder.initialize(productList, qtyclickListener)

        // A zero or negative quantity shows an empty box instead of "0.0".
        if (lnEDQty > 0)
        { holder.Qty.setText(lnEDQty.toString())
        }else{holder.Qty.setText("")}

        val Qty = holder.Qty
        if(!ShowPcsPerUnit.equals("YES"))
        holder.PerUnit.setTextColor(Color.WHITE)
        if(!ShowRate.equals("YES"))
        holder.Rate.setTextColor(Color.WHITE)
        if (!ShowStock.equals("YES") )
        holder.Stock.setTextColor(Color.WHITE)



        // Cases are raw stock divided by pieces per unit: stock 120 with 12 per unit shows "Cs.
        // 10.0", and stock 6 shows "Cs. 0.5"; a result of zero or less shows blank.
        if (holder.UOM.text.equals("Cs")){

            lnPerUnit = holder.NPerUnit.text.toString().toDouble()
            lnStock = holder.NStock.text.toString().toDouble()
            lcStock = lnStock!!.div(lnPerUnit!!)
            if (lcStock!! > 0){
                holder.Stock.text = "Cs. "+String.format("%.1f",lcStock)
            }else{
                holder.Stock.text = ""
            }
        }else{//pcs
            lcStock = holder.NStock.text.toString().toDouble()
            if (lcStock!! > 0){
                holder.Stock.text = "Pcs. "+String.format("%.0f",lcStock)
            }else{
                holder.Stock.text = ""
            }
        }
        // Tapping the unit switches between Cs and Pcs, recomputes the stock text and clears the
        // quantity. The cleared text fails to parse, so both watchers fire and a zero quantity is
        // stored and reported.
        holder.UOM.setOnClickListener {
            lcUOM = holder.UOM.text.toString()
            if (holder.UOM.text == "Cs")
            {

                holder.UOM.text = "Pcs"
                lcStock = holder.NStock.text.toString().toDouble()
                if (lcStock!! > 0){
                    holder.Stock.text = "Pcs. "+String.format("%.0f",lcStock)
                }else{
                    holder.Stock.text = ""
                }
                lcUOM = holder.UOM.text.toString()
                Qty.setText("")

            }
            else
            {
                holder.UOM.text = "Cs"

                lnPerUnit = holder.NPerUnit.text.toString().toDouble()
                lnStock = holder.NStock.text.toString().toDouble()
                lcStock = lnStock!!.div(lnPerUnit!!)

                if (lcStock!! > 0){
                    holder.Stock.text = "Cs. "+String.format("%.1f",lcStock)
                }else{
                    holder.Stock.text = ""
                }

                lcUOM = holder.UOM.text.toString()
                Qty.setText("")
            }
        }

        // Empty text counts as zero, so "" becomes "1.0" and "2.0" becomes "3.0"; each setText
        // fires both watchers.
        holder.Add.setOnClickListener{
            lcUOM = holder.UOM.text.toString()
            if (Qty.text.toString() == "")
            { Qty.setText("0.0") }
            val lnQty = Qty.text.toString().toDouble()
            val lnNewQty = lnQty + 1
            Qty.setText(lnNewQty.toString())
        }
        // Anything below 1 snaps to "0.0" instead of being decremented, so 0.5 becomes 0.0, 2.0
        // becomes 1.0 and the quantity never goes negative.
        holder.Less.setOnClickListener{
            lcUOM = holder.UOM.text.toString()
            if (Qty.text.toString() == ""||Qty.text.toString() == "0.0")
            { Qty.setText("0.0") }
            val lnQty = Qty.text.toString().toDouble()
            if (lnQty == 0.0 || lnQty < 1) {
                Qty.setText("0.0")
            }else{
                val lnNewQty = lnQty - 1
                Qty.setText(lnNewQty.toString())
            }

        }

        // A holder only ever shows this position, so its watcher is added on the first bind alone.
        if (holder.rowWatcher == null) {
        holder.rowWatcher = object :TextWatcher{//on typing characters
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {


            }

            // A valid number is stored with the shown unit into the bound product, and then
            // initialize swaps in a fresh reporting watcher.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                lcUOM = holder.UOM.text.toString()
                try {
                    lnTemp = s.toString().toDouble()
                    productList[position].nqty = lnTemp
                    productList[position].cuom = lcUOM.toString()
                    holder.initialize(productList, qtyclickListener)

                } catch (e: NumberFormatException)
                {
                    // non-numeric input resets the running quantity
                    for (j in 0..position) {
                        // The loop only logs each index from 0 to position, and its last pass sets
                        // lnTemp to 0.0.
                        Log.d("Times Removed", ":" + j)
                        if (j == position) {
                            lnTemp = 0.0
                        }
                    }
                }

            }


            // Runs after onTextChanged, so a zero left by cleared or non-numeric text is written
            // into nqty here.
            override fun afterTextChanged(s: Editable?) {
                    if (lnTemp == 0.0)
                    {  productList[position].nqty = lnTemp
                    }


            }
        }
        // initialize installs the reporting watcher before this one. Later initialize calls
        // replace only qtyWatcher and leave this watcher attached.
        Qty.addTextChangedListener(holder.rowWatcher)
        }


    }



    /**
     * One row per product in the list passed to the constructor.
     */
    override fun getItemCount(): Int {
        return productList.size
    }




    /**
     * Caches the card's views. NStock and NPerUnit hold raw numbers as text for the stock
     * conversion, and the two watcher fields let binding and initialize avoid stacking listeners.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        val Name: TextView = itemView.findViewById(R.id.tvName)
        val PerUnit: TextView = itemView.findViewById(R.id.tvPerUnit)
        val Free: Button = itemView.findViewById(R.id.btFreeClick)

        val UOM:TextView = itemView.findViewById(R.id.tvUOM)
        var Qty: EditText = itemView.findViewById(R.id.edQty)
        var Add: Button = itemView.findViewById(R.id.btAdd)
        var Less: Button = itemView.findViewById(R.id.btLess)
        var Rate: TextView = itemView.findViewById(R.id.tvRsPerUnit)
        var Stock: TextView = itemView.findViewById(R.id.tvStock)
        val NPerUnit: TextView = itemView.findViewById(R.id.tvNPerUnit)
        var NStock: TextView = itemView.findViewById(R.id.tvNStock)
        var rowWatcher: TextWatcher? = null
        var qtyWatcher: TextWatcher? = null

        /**
         * Free taps and every quantity edit are reported to the listener with the whole list and
         * the holder's current adapter position. Each call replaces the previous quantity watcher,
         * so an edit is reported once.
         */
        fun initialize(name: ArrayList<Product>, action: OnQtyClickListener){

            Free.setOnClickListener {
                // adapterPosition is read when the tap happens, not when initialize runs.
                action.onFreeClick(name,adapterPosition)
            }

            Qty.removeTextChangedListener(qtyWatcher)
            qtyWatcher = object :TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    // This fires on programmatic changes too, such as Add, Less, the unit toggle
                    // and the quantity set during binding, so the listener sees those as edits as
                    // well.
                    action.onQtyClick(name,adapterPosition)

                }

            }
            Qty.addTextChangedListener(qtyWatcher)


        }

    }

}
