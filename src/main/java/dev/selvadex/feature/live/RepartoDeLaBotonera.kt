package dev.selvadex.feature.live

import androidx.compose.ui.unit.Dp

/**
 * El reparto de la fila de mando.
 */
data class RepartoDeLaBotonera(
    val reproduccion: Dp,
    val objetivoCentral: Dp,
    val objetivoDeSeccion: Dp,
    val iconoDeSeccion: Dp,
    val espaciado: Dp,
) {
    /** Ancho total de la fila, con los rellenos de los mandos de sección y los espacios. */
    val anchoTotal: Dp
        get() = reproduccion + objetivoCentral * 2 +
            (objetivoDeSeccion + RELLENO_DE_LOS_MANDOS_DE_SECCION) * 2 + espaciado * 4
}
