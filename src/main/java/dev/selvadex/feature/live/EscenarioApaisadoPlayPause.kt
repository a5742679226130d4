package dev.selvadex.feature.live

/** Adapta [LiveViewModel.playPause] (sin parámetros) a una función `() -> Unit`. */
internal class EscenarioApaisadoPlayPause(
    private val viewModel: LiveViewModel,
) : () -> Unit {
    /**
     * Takes no arguments, so it fits any `() -> Unit` callback slot.
     */
    override fun invoke() {
        viewModel.playPause()
    }
}
