/*
 * Builds RecyclerView holders from a ViewBinding class found by reflection. For each new holder,
 * onCreateViewHolder reads the second type argument from the superclass declaration of the
 * concrete adapter, such as BaseListAdapter<Item, ItemBinding>. It then calls that class's static
 * inflate method and wraps the result in ViewHolder. The adapter must extend BaseListAdapter
 * directly for this lookup to work.
 */
package com.tormevex.base.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

abstract class BaseListAdapter<T, VB: ViewBinding> : BaseAdapter<T, BaseListAdapter.ViewHolder<VB>>() {
    class ViewHolder<VB: ViewBinding>(val binding: VB) : RecyclerView.ViewHolder(binding.root)

    private fun reflectAndCreateViewBinding(group: ViewGroup, adapter: BaseListAdapter<T, VB>): VB {
        val parameterizedType = adapter.javaClass.genericSuperclass as ParameterizedType
        val vb = parameterizedType.actualTypeArguments[1] as Class<VB>
        val method = vb.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
        val inflater = LayoutInflater.from(group.context)
        /**
         * Passing false leaves the item view unattached, because RecyclerView attaches it itself.
         */
        return method.invoke(null, inflater, group, false) as VB
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<VB> {
        return ViewHolder(reflectAndCreateViewBinding(parent, this))
    }
}
