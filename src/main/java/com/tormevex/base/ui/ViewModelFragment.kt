/*
 * Adds a ViewModel to the binding fragment, assigned in onViewCreated from a ViewModelProvider
 * scoped to this fragment. Its class is the second type argument of the direct subclass's
 * superclass. viewModel stays uninitialized until the view exists, and each recreated view
 * reassigns the same stored instance.
 */
package com.tormevex.base.ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

abstract class ViewModelFragment<VB: ViewBinding, VM: ViewModel> : DataBindingFragment<VB>() {
    private fun reflectViewModel(): Class<VM> {
        val parameterizedType = javaClass.genericSuperclass as ParameterizedType
        return parameterizedType.actualTypeArguments[1] as Class<VM>
    }

    open lateinit var viewModel: VM

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = provideViewModel()
    }

    open fun provideViewModel(): VM {
        return ViewModelProvider(this).get(reflectViewModel())
    }
}
