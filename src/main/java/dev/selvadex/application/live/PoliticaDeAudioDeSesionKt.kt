@file:JvmName("PoliticaDeAudioDeSesionKt")

package dev.selvadex.application.live

/**
 * Si el metrónomo de la sesión se escucha en este aparato: solo suena en el del director.
 */
internal fun elMetronomoDeLaSesionSuenaEn(esDirector: Boolean): Boolean = esDirector
