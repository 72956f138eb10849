/*
 * Shows each Route's cname in a list row and tracks a single selected row. A tap records the row's
 * bound position, reports that Route and the holder's position to the supplied listener, then
 * rebinds every row so only the selected one shows the highlight colors.
 */
package com.example.order02

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class RouteAdapter(
    private val routeList:ArrayList<Route>,
    private val clickListener : OnRouteNameClickListener
) : RecyclerView.Adapter<RouteAdapter.MyRouteViewHolder>() {

    /**
     * Selected position; -1 matches no bound position, so no row is highlighted before the first
     * tap.
     */
    var RowIndex = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyRouteViewHolder {
        return MyRouteViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.route_item,parent,false)
        )
    }

    override fun onBindViewHolder(holder: MyRouteViewHolder, position: Int) {
        val currentItem = routeList[position]
        holder.Name.text = currentItem.cname

        holder.itemView.setOnClickListener{
            RowIndex = position
            // Uses the position captured when this row was bound, and reports it before the
            // rebind below leaves the holder's adapter position unknown.
            holder.initialize(routeList[position],clickListener)
            // Rebinds every row so the highlight moves from the old selection to the new one.
            notifyDataSetChanged()
        }
        // Colors are reset on each bind because holders are recycled; otherwise a reused
        // highlighted holder keeps its highlight.
        holder.itemView.setBackgroundColor(Color.parseColor("#BFFAC1"))
        holder.Name.setTextColor(Color.BLACK)

        // Highlight the selected row
        if(RowIndex == position){
            holder.itemView.setBackgroundColor(Color.parseColor("#217124"))
            holder.Name.setTextColor(Color.WHITE)
        }
    }

    override fun getItemCount(): Int {
        return routeList.size
    }

    class MyRouteViewHolder (itemView: View):RecyclerView.ViewHolder(itemView){
        val Name: TextView = itemView.findViewById(R.id.tvRouteName)
        fun initialize(route: Route, action: OnRouteNameClickListener){
            action.onRouteClick(route,adapterPosition)
        }
    }
    interface OnRouteNameClickListener{
        fun onRouteClick(route: Route, position: Int)
    }
}
