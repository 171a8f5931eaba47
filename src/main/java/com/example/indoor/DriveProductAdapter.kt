/*
 * Binds a fixed list of DriveProduct values to grid rows. onCreateViewHolder inflates
 * item_drive_product and keeps its three views in a ViewHolder. onBindViewHolder fills in the
 * name, price and image for a position and hands the tapped product to onClick. Images load
 * through Glide from the host in ServerConfig, and a failed load is retried on the fallback host.
 * getItemCount follows the size of the list as given.
 */
package com.example.indoor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

/**
 * The store's product grid. A tap on a row hands its product to onClick.
 */
class DriveProductAdapter(
    private val products: List<DriveProduct>,
    private val onClick: (DriveProduct) -> Unit
) : RecyclerView.Adapter<DriveProductAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val imgProduct: ImageView =
            view.findViewById(R.id.imgProduct)

        val txtName: TextView =
            view.findViewById(R.id.txtName)

        val txtPrice: TextView =
            view.findViewById(R.id.txtPrice)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_drive_product, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {

        val product = products[position]

        holder.txtName.text = product.name
        // String.format uses the default locale, so the decimal separator follows the device; with
        // a dot locale a price of 4.5 shows as "R$ 4.50".
        holder.txtPrice.text = "R$ ${String.format("%.2f", product.price)}"

        // Caminhos relativos ficam sob /uploads, com fallback pelo IP do servidor
        val url = product.imageUrl
        if (url != null) {
            val fullUrl = if (url.startsWith("http")) url else "${ServerConfig.host}/uploads/${url.removePrefix("/")}"
            // Only the host part is swapped; an absolute URL on another server does not contain
            // host, so the retry asks for the same URL again.
            val fallbackUrl = fullUrl.replace(ServerConfig.host, ServerConfig.fallbackHost)

            Glide.with(holder.itemView.context)
                .load(fullUrl)
                .error(Glide.with(holder.itemView.context).load(fallbackUrl))
                .placeholder(R.drawable.placeholder_product)
                .into(holder.imgProduct)
        } else {
            // Rows are recycled, so without this a reused holder would keep showing the previous
            // product's image.
            holder.imgProduct.setImageResource(R.drawable.placeholder_product)
        }

        // The listener is set on every bind, so a recycled row hands over the product it shows
        // now, not the one it was first bound to.
        holder.itemView.setOnClickListener { onClick(product) }
    }

    override fun getItemCount(): Int = products.size
}
