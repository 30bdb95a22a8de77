/*
 * Shows compression records in a RecyclerView, one row per record with its thumbnail and date.
 * Each holder inflates its row once and is refilled on every bind. Click and long-click events
 * reach the caller's listener as the row position, so the caller looks up the record in its own
 * list.
 */
package com.android.picturecompressor.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.picturecompressor.R
import com.android.picturecompressor.model.CompressRecordForList

class RecordRVAdapter(
    val records: List<CompressRecordForList>,
    val listener: OnItemClickListener
) : RecyclerView.Adapter<RecordRVAdapter.RecordVH>() {

    inner class RecordVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.recordImage)
        val date: TextView = itemView.findViewById(R.id.recordDate)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
        /**
         * Returns whether the long click was consumed; the value goes straight back to the view.
         */
        fun onLongClick(position: Int): Boolean
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordVH {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.history_item_view, parent, false)
        return RecordVH(view)
    }

    override fun onBindViewHolder(holder: RecordVH, position: Int) {
        holder.date.text = records[position].date
        holder.image.setImageBitmap(records[position].bitmap)
        holder.itemView.setOnClickListener { listener.onItemClick(position) }
        holder.itemView.setOnLongClickListener { listener.onLongClick(position) }
    }

    override fun getItemCount(): Int = records.size
}
