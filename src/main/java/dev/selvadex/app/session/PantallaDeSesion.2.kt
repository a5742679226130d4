package dev.selvadex.app.session

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.security.AdmissionLedger

// Tells the model when the screen comes back to the foreground; the observer is removed on dispose.
private fun resumeObserverEffect(
    owner: LifecycleOwner,
    model: SessionViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, evento ->
        if (evento == Lifecycle.Event.ON_RESUME) {
            model.onScreenResumed()
        }
    }
    // If the owner is already resumed, adding the observer replays ON_RESUME at once, so
    // onScreenResumed also runs when the effect first starts, not only on later returns.
    owner.lifecycle.addObserver(observer)
    return scope.onDispose {
        owner.lifecycle.removeObserver(observer)
    }
}

private fun getFirstFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPeticion(state: MutableState<Peticion>): Peticion {
    return state.value
}

private fun getSecondFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFingerprints(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun getDiscoveredSession(state: MutableState<DiscoveredSession?>): DiscoveredSession? {
    return state.value
}

// Closes the password prompt and joins the chosen session.
private fun onJoinConfirmed(
    model: SessionViewModel,
    session: DiscoveredSession,
    state: MutableState<DiscoveredSession?>,
) {
    // The prompt state is cleared before joining, so the prompt is closed even if join fails.
    setDiscoveredSession(state, null)
    model.join(session)
}

// Closes the password prompt and clears the typed password.
private fun onJoinCancelled(model: SessionViewModel, state: MutableState<DiscoveredSession?>) {
    setDiscoveredSession(state, null)
    model.setSessionPasswordInput("")
}

private fun onApprove(model: SessionViewModel, join: AdmissionLedger.PendingJoin) {
    model.approve(join.fingerprint)
}

private fun onReject(model: SessionViewModel, join: AdmissionLedger.PendingJoin) {
    model.reject(join.fingerprint)
}

// Remembers the pending join's fingerprint in the screen's set.
private fun onAddFingerprint(join: AdmissionLedger.PendingJoin, state: MutableState<Set<String>>) {
    // Set + builds a new set instead of changing the held one, so the state receives a fresh
    // value; a fingerprint already present leaves the contents unchanged.
    setFingerprints(state, getFingerprints(state) + join.fingerprint)
}
