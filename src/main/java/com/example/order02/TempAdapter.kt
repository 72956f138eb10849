/*
 * Binds each bill line from the list to a row of name, unit and quantity with two buttons. Clicks
 * change the same list the adapter holds, in place, and then pass that list and the row's position
 * to the listener.
 */
package com.example.order02

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the current bill's lines. + and - change a line's quantity (never below 0) and report it,
 * so the screen can update Salesorder and redraw the list and total.
 */
class TempAdapter (private val tempList: ArrayList<Temp>
                   , private val qtyclickListener: OnQtyClickListener)
    : RecyclerView.Adapter<TempAdapter.MyViewHolder>() {

    /**
     * The list passed in has already been changed, so the receiver reads the new quantity at that
     * position.
     */
    interface OnQtyClickListener {
        fun onQtyClick(name: ArrayList<Temp>, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.temp_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val currentitem = tempList[position]
        holder.Name.text = currentitem.cname
        holder.UOM.text = currentitem.cuom
        holder.Qty.text = currentitem.nqty.toString()
        // Each bind replaces both click listeners, so a recycled holder never keeps the handlers
        // of its previous row.
        holder.initialize(tempList, qtyclickListener)
    }

    override fun getItemCount(): Int {
        return tempList.size
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val Name: TextView = itemView.findViewById(R.id.tvName)
        val UOM: TextView = itemView.findViewById(R.id.tvUOM)
        val Qty: TextView = itemView.findViewById(R.id.tvQty)
        val Add: Button = itemView.findViewById(R.id.btAdd)
        val Less: Button = itemView.findViewById(R.id.btLess)

        fun initialize(name: ArrayList<Temp>, action: OnQtyClickListener) {
            Add.setOnClickListener {
                // adapterPosition is read when the click happens, not when the row was bound, so a
                // row that has moved still edits its own line. A null quantity counts as 0, so +
                // gives 1.
                name[adapterPosition].nqty = (name[adapterPosition].nqty ?: 0.0) + 1
                action.onQtyClick(name, adapterPosition)
            }
            Less.setOnClickListener {
                name[adapterPosition].nqty = maxOf((name[adapterPosition].nqty ?: 0.0) - 1, 0.0)
                action.onQtyClick(name, adapterPosition)
            }
        }
    }
}
