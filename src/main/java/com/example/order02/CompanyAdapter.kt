package com.example.order02

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

class CompanyAdapter (private val companyList:ArrayList<Company>,private val clickListener: OnCompanyNameClickListener) :RecyclerView.Adapter<CompanyAdapter.MyViewHolder>() {

    /**
     * Position of the highlighted row; -1 means no row is highlighted.
     */
    var rowIndex = -1

    interface OnCompanyNameClickListener
    {
        fun onCompanyClick(company: Company,position: Int)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =LayoutInflater.from(parent.context).inflate(R.layout.company_item,parent,false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {

        return companyList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val currentItem =companyList[position]

        holder.name.text =currentItem.cname
        // A click stores the bound position, reports the company while the holder still knows its
        // position, then redraws every row so the old highlight reverts.
        holder.itemView.setOnClickListener {
            rowIndex=position
            holder.initialize(companyList.get(position),clickListener)
            notifyDataSetChanged()
        }
        // Default colours are reapplied on every bind because a recycled view may still carry the
        // highlight colours.
        holder.itemView.setBackgroundColor(Color.parseColor("#BFFAC1"))
        holder.name.setTextColor(Color.BLACK)

        if(rowIndex==position){
            holder.itemView.setBackgroundColor(Color.parseColor("#217124"))
            holder.name.setTextColor(Color.WHITE)
        }
    }


    class MyViewHolder (itemView: View):RecyclerView.ViewHolder(itemView)
    {
        val name : TextView =itemView.findViewById(R.id.tvCompanyName)
        fun initialize(company: Company,action: CompanyAdapter.OnCompanyNameClickListener)
        {
            // Passes adapterPosition, so it is called before the rows are marked for a redraw,
            // which leaves the position unknown (-1).
            action.onCompanyClick(company,adapterPosition)
        }
    }
}
