package `in`.torvenor.sdk.gateway.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A fragment whose root view is inflated once and kept across view re-creation, so a screen
 * coming back from the back stack shows the same views.
 */
open class BaseFragment(layoutId: Int) : Fragment(layoutId) {

    private var persistentView: View? = null

    fun getPersistentView(inflater: LayoutInflater, container: ViewGroup?, layoutId: Int): View? {
        val view = persistentView ?: inflater.inflate(layoutId, container, false)
        // A kept view still sits in the container of the fragment's earlier view.
        (view.parent as? ViewGroup)?.removeView(view)
        persistentView = view
        return view
    }
}
