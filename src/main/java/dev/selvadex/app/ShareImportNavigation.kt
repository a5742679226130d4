package dev.selvadex.app

import android.net.Uri
import androidx.navigation.NavHostController

/**
 * Lleva a la revisión del .oby recibido desde fuera cuando hay un archivo
 * entrante; si no hay, no navega. No apila una segunda copia de la revisión
 * si ya está encima.
 */
internal suspend fun navigateToShareImport(archivoEntrante: Uri?, navController: NavHostController) {
    // The uri is not put into the route. It only decides whether navigation happens.
    if (archivoEntrante == null) return
    navController.navigate(Routes.SHARE_IMPORT) {
        launchSingleTop = true
    }
}
