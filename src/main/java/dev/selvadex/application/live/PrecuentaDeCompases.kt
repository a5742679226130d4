package dev.selvadex.application.live

/**
 * Cuántos compases de cuenta previa corren antes de que suene el compás 1
 * al apretar Play.
 */
enum class PrecuentaDeCompases(val compases: Int, val etiqueta: String) {
    UNO(1, "1 compás"),
    DOS(2, "2 compases"),
    ;

    /**
     * Lookup matches the enum constant name, so renaming a constant makes saved values fall back
     * to UNO.
     */
    companion object {
        /** Opción por defecto. */
        val DEFECTO: PrecuentaDeCompases = UNO

        /** Recupera una opción guardada; `null` o nombre desconocido cae al default. */
        fun desdeLoGuardado(valor: String?): PrecuentaDeCompases = entries.find { it.name == valor } ?: DEFECTO
    }
}
