/*
 * Adds a ViewModel to the binding activity. After DataBindingActivity's onCreate has set the
 * content view, provideViewModel gets the instance from ViewModelProvider for the second type
 * argument of the direct subclass's superclass. Subclasses may override provideViewModel, and
 * reading viewModel before onCreate throws.
 */
package com.tormevex.base.ui

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

abstract class ViewModelActivity<VB: ViewBinding, VM: ViewModel> : DataBindingActivity<VB>() {
    private fun reflectViewModel(): Class<VM> {
        val parameterizedType = javaClass.genericSuperclass as ParameterizedType
        return parameterizedType.actualTypeArguments[1] as Class<VM>
    }

    open lateinit var viewModel: VM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = provideViewModel()
    }

    open fun provideViewModel(): VM {
        return ViewModelProvider(this).get(reflectViewModel())
    }
}
