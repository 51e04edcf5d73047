/*
 * Besides hosting the graph, records what the SDK's screens hand back: each video error and
 * permission check from the listener callbacks, and the newest bundle posted under the
 * camera_capture result key, which the tests read as a screen's outcome.
 */
package `in`.torvenor.sdk.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.camera.`in`.mycamera.mlkit.video.TorvenorVideoFragment
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorConfig
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorTheme
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.R

/**
 * The KYC SDK's example host: the SDK's navigation graph in a NavHostFragment, started at the
 * destination in extra START with the intent's extras as its arguments.
 */
class KycHostActivity : AppCompatActivity(), TorvenorVideoFragment.TorvenorVideoListener {
    val videoErrors = mutableListOf<String?>()
    val permissionChecks = mutableListOf<Boolean>()
    var lastCapture: Bundle? = null
    lateinit var navHost: NavHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the theme is in place before any view is created.
        setTheme(R.style.Theme_Torvenor)
        super.onCreate(savedInstanceState)
        // Stored in the activity-scoped ViewModel before the graph is set, so it exists before any
        // destination starts.
        ViewModelProvider(this)[TorvenorViewModel::class.java].config = TorvenorConfig(TorvenorTheme(primaryColorHex = "#0060AB"))
        navHost = NavHostFragment()
        // commitNow attaches the fragment at once, so its navController can be used on the next
        // lines.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, navHost)
            .setPrimaryNavigationFragment(navHost).commitNow()
        val graph = navHost.navController.navInflater.inflate(R.xml.torvenor_navigation)
        // Without a START extra the graph opens on torvenorMLCameraFragment.
        graph.setStartDestination(intent.getIntExtra(START, R.id.torvenorMLCameraFragment))
        navHost.navController.setGraph(graph, intent.extras)
        // Listens on the nav host's child manager, where the destinations run; each result
        // replaces lastCapture.
        navHost.childFragmentManager.setFragmentResultListener("camera_capture", this) { _, result -> lastCapture = result }
    }

    override fun onVideoError(error: String?) {
        videoErrors += error
    }

    override fun onPermissionsCheck(isPermission: Boolean) {
        permissionChecks += isPermission
    }

    companion object {
        const val START = "startDestination"
    }
}
