/*
 * Holds the app's fixed Dp values for spacing, corner radii, touch-target sizes, border widths and
 * component heights in one shared object, so layouts read every size from a single place.
 */
package dev.selvadex.ui

import androidx.compose.ui.unit.dp

object Medidas {
    val margen = 16.dp
    val entreTarjetas = 12.dp
    val entreSecciones = 32.dp
    val aireMini = 4.dp
    val airePequeno = 8.dp
    val aire = 12.dp
    val aireMedio = 16.dp
    val aireGrande = 20.dp
    val aireSeccion = 32.dp
    val objetivo = 48.dp
    val objetivoEscenario = 56.dp
    val reproduccion = 80.dp
    val entreObjetivos = 8.dp

    val radioBase = 12.dp
    /**
     * The field, button and card radii chain back to radioBase, so changing radioBase alone
     * changes all three corners.
     */
    val radioCampo = radioBase
    val radioBoton = radioCampo
    val radioTarjeta = radioBoton
    val radioHoja = 24.dp
    val radioPildora = 999.dp
    val radioPequeno = 6.dp
    val hairline = 1.dp

    val anilloDeFoco = 2.dp
    val focoDesplazado = 2.dp
    val casilla = 24.dp
    val radioCasilla = 8.dp
    val filoDeBoton = 1.5.dp

    val altoDeCampo = 48.dp
    val altoBarraInferior = 64.dp
    val anchoRiel = 80.dp
    val altoFilaDeHoja = 56.dp
    val celdaDeAcorde = 44.dp
    val celdaDePulso = 56.dp
    val icono = 24.dp
    val iconoPequeno = 20.dp
}
