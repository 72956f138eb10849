/*
 * Binds each SalesReport to a card showing its cbillno, cname, namount and nonline, coloring the
 * amount red when ctype is exactly ONLINE. Tapping a card sends that entry's cbillno, cname and
 * npartyid, plus the holder's adapter position, to the supplied listener. Each position gets its
 * own view type and an id equal to the position.
 */
package com.example.order02

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SalesReportAdapter(private val dataset:ArrayList<SalesReport>,
private val onSalesReportNameClick: SalesReportNameClick)
    : RecyclerView.Adapter<SalesReportAdapter.MyViewHolder>() {

    class MyViewHolder(itemview:View):RecyclerView.ViewHolder(itemview){
        /**
         * Each lookup throws if the layout lacks that id or the view is not a TextView.
         */
        var cbillno: TextView = itemView.findViewById(R.id.tvSRCVbillno)
        var cname: TextView = itemView.findViewById(R.id.textviewname)
        var camount: TextView = itemView.findViewById(R.id.textviewamount)
        var nonline: TextView = itemView.findViewById(R.id.tvOnline)
        /**
         * Forwards the values with adapterPosition, read at tap time rather than bind time.
         */
        fun initialize(BillNo: String, Name: String, PartyID:String, action: SalesReportNameClick){
            action.onClick(BillNo,Name,PartyID,adapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.card_salesreport,parent,false))
    }




    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val BillNo = holder.cbillno
        val Name = holder.cname
        val Amount = holder.camount
        val Type = holder.nonline
        val Check = dataset[position].ctype

        BillNo.text = dataset[position].cbillno
        Name.text = dataset[position].cname
        Amount.text = dataset[position].namount
        Type.text = dataset[position].nonline
        // The match is case-sensitive, so a value like online keeps the default text color.
        if(Check == "ONLINE"){
            holder.camount.setTextColor(Color.RED)
        }

        holder.itemView.setOnClickListener{
            holder.initialize(dataset[position].cbillno,dataset[position].cname,dataset[position].npartyid,onSalesReportNameClick)
        }



    }

    override fun getItemCount(): Int {
        return dataset.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position becomes its own view type, so holders are reused only at the same position and
     * the red amount color cannot reach another position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    interface SalesReportNameClick{
        fun onClick(billNo:String,name:String, partyID : String,position: Int)
    }
}
