package dev.selvadex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import dev.selvadex.feature.share.ArchivosOby

/**
 * Activity de entrada. Crea el [AppContainer] y dibuja la navegación sobre él.
 *
 * Captura también un [Intent] con un `.oby` entrante y lo guarda para que la
 * navegación lo lleve a la pantalla de revisión.
 */
class MainActivity : ComponentActivity() {

    private lateinit var container: AppContainer

    /** Archivo .oby pendiente de revisar; se consume al navegar a la revisión. */
    private val archivoEntrante = mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a configuration change the previous instance's container goes on: the ViewModels
        // that survive the change hold its repositories and database.
        @Suppress("DEPRECATION")
        container = lastCustomNonConfigurationInstance as AppContainer? ?: AppContainer(applicationContext)
        // This is null when the activity was not opened with a .oby file.
        archivoEntrante.value = if (savedInstanceState == null) ArchivosOby.uriDeIntent(intent)
        else savedInstanceState.getParcelable<Uri>("archivoEntrante")
        enableEdgeToEdge()
        // Las animaciones del sistema cuentan como activas si su escala de
        // duración es mayor que 0.
        val animationsEnabled = Settings.Global.getFloat(
            contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) > 0f
        setContent {
            ObyApp(
                container = container,
                archivoEntrante = archivoEntrante.value,
                onArchivoConsumido = { archivoEntrante.value = null },
                hayMovimiento = animationsEnabled,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see this one. An intent without a .oby leaves any
        // pending file in place rather than clearing it.
        setIntent(intent)
        ArchivosOby.uriDeIntent(intent)?.let { archivoEntrante.value = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("archivoEntrante", archivoEntrante.value)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRetainCustomNonConfigurationInstance(): Any = container

    override fun onDestroy() {
        super.onDestroy()
        // Closed unless it passes to the recreated instance, as the ViewModels are cleared.
        if (!isChangingConfigurations) container.close()
    }
}
