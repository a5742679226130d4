@file:JvmName("ContratoDeActualizacionKt")
@file:JvmMultifileClass

package dev.selvadex.app.update

/**
 * La dirección de los metadatos de actualización.
 */
const val ENDPOINT_DE_METADATOS = "https://actualizaciones.example/releases/selvadex/latest.json"

/** El único host aceptable para cualquier URL de entrega APK anunciada en el metadato. */
const val HOST_DE_DISTRIBUCION = "actualizaciones.example"

/**
 * Tope crudo del tamaño del JSON, en bytes, ANTES de que entre un solo campo.
 */
const val TAMANO_MAXIMO_DEL_METADATO = 65_536

/**
 * Tamaño máximo aceptado del APK anunciado: 200 MiB. Por encima, el metadato es inválido.
 */
const val TAMANO_MAXIMO_DEL_APK = 200L * 1_048_576
