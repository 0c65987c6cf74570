/*
 * Gives fragments a binding inflated by reflection, using the first type argument from the direct
 * subclass's superclass declaration, and returns its root from onCreateView.
 */
package com.tormevex.base.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

abstract class DataBindingFragment<VB: ViewBinding> : Fragment() {
    /**
     * The lazy binding is created once per fragment instance, so if the fragment's view is
     * recreated, onCreateView returns that same root view again.
     */
    open val binding by lazy { reflectAndCreateViewBinding() }

    private fun reflectAndCreateViewBinding(): VB {
        val parameterizedType = javaClass.genericSuperclass as ParameterizedType
        val vb = parameterizedType.actualTypeArguments[0] as Class<VB>
        val method = vb.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
        return method.invoke(null, layoutInflater, null, false) as VB
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return binding.root
    }
}
