/*
 * Binds two parallel arrays, country names and flag drawables, to RecyclerView rows inflated from
 * one row layout. A tap on a row hands that row's current adapter position to the caller's
 * callback.
 */
package app.elvitix.freevpn.proxyvpnmaster

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.redcliffapps.freevpn.proxyvpnmaster.R

/** One row, flag and name, per country; a tap hands the row's position to [onClick]. */
class LocationAdapter(
    private val names: Array<String>,
    private val flags: IntArray,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<LocationAdapter.Row>() {

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val flag: ImageView = view.findViewById(R.id.flag)
        val name: TextView = view.findViewById(R.id.name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.location_row, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        holder.flag.setImageResource(flags[position])
        holder.name.text = names[position]
        // The position is read when the tap happens, not captured at bind time, so a row that has
        // moved since binding still reports its current index.
        holder.itemView.setOnClickListener { onClick(holder.adapterPosition) }
    }

    /**
     * The row count comes from names alone, so flags needs at least as many entries or binding
     * throws.
     */
    override fun getItemCount() = names.size
}
