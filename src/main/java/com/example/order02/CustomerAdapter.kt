/*
 * Shows a list of Customer records in a RecyclerView, one customer_item row each, and passes taps
 * on a row or on its balance button to a listener given by the caller. onCreateViewHolder inflates
 * the row and keeps the parent's context. onBindViewHolder then needs that context to read the
 * "PartySize" preference, fill the holder's views and size the name text. The holder's initialize
 * sets the same texts again and wires both click handlers.
 */
package com.example.order02

import android.content.Context
import android.content.SharedPreferences
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList

class CustomerAdapter(
    private val customerList: ArrayList<Customer>,
    private val clickListener: OnCustomerNameClickListener
) : RecyclerView.Adapter<CustomerAdapter.CustomerViewHolder>() {

    /**
     * Set in onCreateViewHolder; onBindViewHolder depends on it being non-null, because a null
     * here makes mPreferences!! throw.
     */
    var context: Context? = null

    var mPreferences: SharedPreferences? = null
    var sharedprofFile = "com.example.firebaserecyclerviewkotlin"
    /**
     * Holds the preference string read during the last bind; it must parse as a float, or toFloat
     * throws NumberFormatException.
     */
    var lcPartySize: String = ""

    interface OnCustomerNameClickListener {
        fun onCustomerClick(customer: Customer, position: Int)
        fun onBalanceClick(customer: Customer, adapterPosition: Int)
    }

    class CustomerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //maps the variables in the layout
        val name: TextView = itemView.findViewById(R.id.tvName)
        val city: TextView = itemView.findViewById(R.id.tvCity)
        val amount: TextView = itemView.findViewById(R.id.tvAmount)
        val balance: Button = itemView.findViewById(R.id.btBalance)


        /**
         * Sets the four texts, then installs the balance-button and whole-row click handlers for
         * this customer.
         */
        fun initialize(customer: Customer, action: OnCustomerNameClickListener) {
            name.text = customer.cname //the view "name" in the viewholder shows the customer's name
            city.text = customer.ccity
            amount.text = customer.camount
            balance.text = customer.nbalance

            balance.setOnClickListener {
                // adapterPosition is read when the click happens, not when the row is bound, so it
                // gives the row's position at click time.
                action.onBalanceClick(customer, adapterPosition)
            }

            itemView.setOnClickListener {
                action.onCustomerClick(customer, adapterPosition)  // a click on the item is passed on over the interface
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomerViewHolder {
        //Inflates the layout of a customer item
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.customer_item, parent, false)

        context = parent.context

        return CustomerViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CustomerViewHolder, position: Int) {

        // The preference file is opened again on every bind.
        mPreferences = context?.getSharedPreferences(sharedprofFile, Context.MODE_PRIVATE)

        // With no stored value the default "15" is used, and the name is later drawn at 15sp.
        lcPartySize = mPreferences!!.getString("PartySize", "15").toString()

        //this assigns the variables such as name, city etc. to the appropriate view in the ViewHolder
        val currentitem = customerList[position]
        holder.name.text = currentitem.cname
        holder.city.text = currentitem.ccity
        holder.amount.text = currentitem.camount
        holder.balance.text = currentitem.nbalance
                                
        holder.initialize(customerList[position], clickListener)
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, lcPartySize.toFloat())

    }

    override fun getItemCount(): Int {
        return customerList.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Returning the position gives every row its own view type, so RecyclerView only reuses a
        // holder for the same position.
        return position

    }

}
