package br.com.bratavo.app.data

/** Veículo com posição, estado e dados de telemetria. */
data class Veiculo(
    val id: Int,
    val nome: String,
    val placa: String?,
    val lat: Double?,
    val lng: Double?,
    val ignicao: Boolean,
    val velocidade: Int,
    val releCortado: Boolean,
    val bloqueioPendente: String?,
    val vistoHumano: String?,
    val desde: String?,
    val tipo: String,
    val satelites: Int?,
    val energia: String?,
    val tensao: Double?,
    val bateria: Int?,
) {
    /**
     * Both coordinates must be non-null; a vehicle with only one of them counts as having no
     * position.
     */
    val temPosicao: Boolean get() = lat != null && lng != null
    /** "blk" | "on" | "off" — relé cortado tem prioridade sobre a ignição. */
    val estado: String get() = when {
        releCortado -> "blk"
        ignicao -> "on"
        else -> "off"
    }
}
