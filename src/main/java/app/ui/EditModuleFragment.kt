package app.ui

import android.view.View
import app.viewmodel.EditViewModel
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.framework.BaseFragment

/** An edit screen shown as a module, whose sub screens (pickers) report when they close. */
abstract class EditModuleFragment<T : OoiDetailed, B : OoiDetailedBuilder<B, T>> : BaseEditFragment<T, B>(),
    BaseFragment.ChildFragmentListener {

    open fun getLayoutResId(): Int = 0

    open fun getDeleteMessageResId(): Int = 0

    override fun layoutResId(): Int = getLayoutResId()

    override fun deleteAlertTextResId(): Int = getDeleteMessageResId()

    fun editViewModel(): EditViewModel<T, B> = viewModel

    fun navigation(): Navigator = navigator()

    /** Runs on every resume of the module. */
    open fun onModuleResumed() {}

    override fun onResume() {
        super.onResume()
        onModuleResumed()
    }

    /** The point picker opened from the form's button. */
    open fun openPointPickerFromButton() = openGeometryPicker()

    /** A sub screen closed: the form is shown again. */
    override fun onChildFragmentClosed(fragment: BaseFragment) {
        if (viewModel.editState().value == EditViewModel.EditState.EDIT_GEOMETRY) viewModel.finishGeometryEditing()
        contentView()?.visibility = View.VISIBLE
    }
}
