/*
 * Gives ViewModelProvider a way to build ParamDetailViewModel with an argument, which the
 * inherited no-argument factory cannot pass.
 */
package com.renbevik.tddrivetool.presentation.homepage.parameters

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds ParamDetailViewModel with the id of the parameter to show, which its constructor needs.
 */
class ParamViewModelFactory(
    private val selectedParameter: String
) : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also true when a supertype, such as ViewModel itself, is asked for.
        if (modelClass.isAssignableFrom(ParamDetailViewModel::class.java)) {
            return ParamDetailViewModel(selectedParameter) as T
        }
        // Any other class is refused rather than built without its argument.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
