/*
 * Shows the shopping cart in a RecyclerView, one row per CartItem, and lets the user change
 * quantities in place. The adapter edits the caller's list and its items directly, so that list is
 * state shared with the owner. Plus raises the quantity, and minus lowers it or removes the item
 * when it is at 1. After each change it calls onQuantityChanged so the owner can recompute totals.
 */
package com.example.indoor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class CartAdapter(
    private val items: MutableList<CartItem>,
    private val onQuantityChanged: () -> Unit
) : RecyclerView.Adapter<CartAdapter.ViewHolder>() {

    /**
     * Looks up each child view once, when the holder is created, so binding does not search the
     * layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val imgProduct: ImageView =
            view.findViewById(R.id.imgProduct)

        val txtName: TextView =
            view.findViewById(R.id.txtName)

        val txtPrice: TextView =
            view.findViewById(R.id.txtPrice)

        val txtQuantity: TextView =
            view.findViewById(R.id.txtQuantity)

        val btnMinus: View =
            view.findViewById(R.id.btnMinus)

        val btnPlus: View =
            view.findViewById(R.id.btnPlus)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cart, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {

        val item = items[position]

        holder.txtName.text = item.product.name

        // Shows the line total, not the unit price: a price of 4.50 with quantity 3 shows R$
        // 13.50. format uses the default locale, so the decimal separator follows the device.
        holder.txtPrice.text =
            "R$ %.2f".format(item.product.price * item.quantity)

        holder.txtQuantity.text =
            item.quantity.toString()

        // =========================
        // IMAGEM PRODUTO
        // =========================

        val baseUrl = ServerConfig.host

        // URLs absolutas ficam como estão; caminhos relativos recebem a base
        val imageUrl = item.product.imageUrl
        val finalUrl = if (imageUrl != null && imageUrl.startsWith("http")) {
            imageUrl
        } else {
            baseUrl + imageUrl
        }

        // Fallback pelo IP do servidor
        val fallbackUrl = finalUrl.replace(ServerConfig.host, ServerConfig.fallbackHost)

        // Only a URL containing ServerConfig.host gets a different fallback; an absolute URL on
        // another host is tried twice unchanged.
        Glide.with(holder.itemView.context)
            .load(finalUrl) // Começa tentando a URL oficial
            .error(Glide.with(holder.itemView.context).load(fallbackUrl)) // Cai para o IP se der erro
            .placeholder(R.drawable.placeholder_product)
            .into(holder.imgProduct)

        // =========================
        // AUMENTAR QUANTIDADE
        // =========================

        holder.btnPlus.setOnClickListener {

            // Changes the CartItem held in the shared list, so the owner sees the new quantity; no
            // upper limit is applied.
            item.quantity++

            notifyItemChanged(position)

            onQuantityChanged()
        }

        // =========================
        // DIMINUIR QUANTIDADE
        // =========================

        holder.btnMinus.setOnClickListener {

            // This button never takes a quantity to 0: at 1 it removes the row instead.
            if (item.quantity > 1) {

                item.quantity--

                notifyItemChanged(position)

                onQuantityChanged()

            } else {

                // remove item do carrinho
                // By its current index: the captured position goes stale after a removal, and a
                // second tap on a row already removed does nothing.
                val current = items.indexOf(item)
                if (current < 0) return@setOnClickListener

                items.removeAt(current)

                notifyItemRemoved(current)

                // Rebinds the rows from the removed index onward so their click listeners capture
                // their new positions.
                notifyItemRangeChanged(current, items.size)

                onQuantityChanged()
            }
        }
    }

    override fun getItemCount(): Int = items.size
}
