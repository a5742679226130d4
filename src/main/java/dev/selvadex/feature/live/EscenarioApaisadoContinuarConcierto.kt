package dev.selvadex.feature.live

/** Adapta [LiveViewModel.continuarConcierto] a una función `() -> Unit`. */
internal class EscenarioApaisadoContinuarConcierto(
    private val viewModel: LiveViewModel,
) : () -> Unit {
    /**
     * Takes no arguments, so it fits any `() -> Unit` callback slot.
     */
    override fun invoke() {
        viewModel.continuarConcierto()
    }
}
