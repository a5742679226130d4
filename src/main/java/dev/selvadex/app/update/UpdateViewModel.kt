package dev.selvadex.app.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Estado de la pantalla de Actualizaciones y las dos formas de comprobar: a mano, con
 * el botón, y de forma automática.
 *
 * Las dos rutas comparten [lanzar]. La automática sólo comprueba cuando la cadencia
 * lo permite; el botón Buscar no depende de la cadencia: lo pulsas y se comprueba,
 * salvo que ya haya una comprobación en marcha.
 *
 * @param comprobador una comprobación sin comprobador acaba siempre en
 * [FaseDeComprobacion.Fallo].
 * @param memoria dónde se apunta a qué hora se COMPROBÓ por ÚLTIMA vez (acierte o
 * falle). Con `null` la marca sólo se recuerda en este ViewModel.
 * @param hora reloj legible de «ahora», para la etiqueta de la última comprobación.
 * @param reloj instante actual en milisegundos, con el que se rige la cadencia.
 */
class UpdateViewModel(
    private val comprobador: ComprobadorDeActualizaciones?,
    etiquetaInstalada: String,
    private val hora: () -> String = { LocalTime.now().format(FORMATO_DE_HORA) },
    private val reloj: () -> Long = { System.currentTimeMillis() },
    private val memoria: MemoriaDeComprobaciones? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(UpdateUiState(versionInstalada = etiquetaInstalada))
    val state = _state.asStateFlow()

    /** Última vez que se comprobó de verdad, en el `reloj` de esta máquina. Arranca
     * desde la memoria o de cero si no hay memoria. */
    private var ultimaComprobacionMs: Long = memoria?.ultimaComprobacionMs() ?: 0L

    /**
     * El botón Buscar: una comprobación deliberada. No consulta la cadencia, aunque
     * sí apunta la hora del intento.
     */
    fun buscar() = lanzar(deLaCadencia = false)

    /**
     * La comprobación automática: se salta si ya va una en marcha o mientras la
     * cadencia no toque.
     */
    fun comprobarAutomaticamente() {
        // While a check is running, the automatic path returns before asking the cadence.
        if (_state.value.fase is FaseDeComprobacion.Comprobando) return
        if (!CadenciaDeComprobacion.toca(reloj(), ultimaComprobacionMs)) return
        lanzar(deLaCadencia = true)
    }

    /** El recorrido común: pasa a comprobando, comprueba y guarda el resultado. */
    private fun lanzar(deLaCadencia: Boolean) {
        // Also guards the Buscar path: a second press while a check runs does nothing, and leaves
        // avisoDescartado as it was.
        if (_state.value.fase is FaseDeComprobacion.Comprobando) return
        // The phase changes before the coroutine starts, so a repeated call on the same thread
        // already sees Comprobando and returns.
        _state.value = _state.value.copy(
            fase = FaseDeComprobacion.Comprobando,
            // Una búsqueda a mano vuelve a mostrar el aviso aunque antes se
            // descartara; la automática respeta el descarte.
            avisoDescartado = if (deLaCadencia) _state.value.avisoDescartado else false,
        )
        viewModelScope.launch {
            // Without a checker the result is Fallo, but the attempt time is still recorded and
            // saved below.
            val resultado = comprobador?.comprobar() ?: ResultadoDeComprobacion.Fallo
            // Se apunta el INTENTO, acierte o falle: es lo que rige la siguiente
            // comprobación automática.
            ultimaComprobacionMs = reloj()
            memoria?.guardarUltimaComprobacionMs(ultimaComprobacionMs)
            // The copy keeps avisoDescartado, so if an automatic check finds a version again, a
            // notice dismissed earlier stays hidden.
            _state.value = _state.value.copy(
                fase = resultado.aFase(),
                ultimaComprobacion = hora(),
            )
        }
    }

    /**
     * El criterio de «ahora no». Sólo tiene efecto con una versión disponible; fuera
     * de ella no hace nada. No se persiste.
     */
    fun descartarAviso() {
        // Outside Disponible the flag is left untouched, so a dismissal cannot be recorded during
        // a check.
        if (_state.value.fase !is FaseDeComprobacion.Disponible) return
        _state.value = _state.value.copy(avisoDescartado = true)
    }
}

/**
 * 24-hour clock with minutes, so a check at a quarter past two in the afternoon reads "14:15".
 */
private val FORMATO_DE_HORA: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Traduce el resultado de una comprobación a la fase que muestra la pantalla.
 */
private fun ResultadoDeComprobacion.aFase(): FaseDeComprobacion = when (this) {
    is ResultadoDeComprobacion.Disponible -> FaseDeComprobacion.Disponible(
        versionName = publicada.versionName,
        versionCode = publicada.versionCode,
        enlaceDeDescarga = publicada.enlaceDeDescarga,
    )
    is ResultadoDeComprobacion.AlDia -> FaseDeComprobacion.AlDia(versionName, versionCode)
    ResultadoDeComprobacion.SinAviso -> FaseDeComprobacion.SinAviso
    ResultadoDeComprobacion.Fallo -> FaseDeComprobacion.Fallo
}
