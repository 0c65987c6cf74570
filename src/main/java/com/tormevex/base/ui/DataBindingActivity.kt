/*
 * Gives activities a binding inflated by reflection, using the first type argument from the direct
 * subclass's superclass declaration. The first access to binding calls that class's static inflate
 * method with no parent. onCreate then makes the binding's root the content view, after the super
 * call.
 */
package com.tormevex.base.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.tormevex.base.ETActivity
import java.lang.reflect.ParameterizedType

abstract class DataBindingActivity<VB: ViewBinding>: ETActivity() {
    open val binding by lazy { reflectAndCreateViewBinding() }

    private fun reflectAndCreateViewBinding(): VB {
        val parameterizedType = javaClass.genericSuperclass as ParameterizedType
        val vb = parameterizedType.actualTypeArguments[0] as Class<VB>
        val method = vb.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
        return method.invoke(null, layoutInflater, null, false) as VB
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
    }
}
