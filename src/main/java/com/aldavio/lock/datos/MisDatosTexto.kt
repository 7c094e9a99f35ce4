package com.aldavio.lock.datos

import com.aldavio.lock.marca.TextoPantalla
import java.time.Instant
import java.time.ZoneId
import org.json.JSONException
import org.json.JSONObject

/**
 * Traduce la respuesta con los datos del empleado a frases que un empleado entienda.
 * Todo objeto puro: sin `android.*`.
 *
 * Se decodifica con org.json a mano. Lo que falta o viene malformado se saltea, con
 * fallback al id/texto cuando el diccionario todavía no tiene el nombre que hace falta.
 */
object MisDatosTexto {

    /**
     * Derechos que el empleado puede PEDIR desde acá. REVOCACION tiene nombre para
     * mostrarse, pero no se ofrece como pedido.
     */
    val DERECHOS_PEDIBLES = listOf(
        "ACCESO", "RECTIFICACION", "OPOSICION", "SUPRESION",
    )

    /** Nombre a mostrar por cada tipo de derecho que maneja la API. */
    val NOMBRE_DERECHO = mapOf(
        "ACCESO" to "Pedir una copia de mis datos",
        "RECTIFICACION" to "Corregir un dato",
        "OPOSICION" to "Oponerme a un tratamiento",
        "SUPRESION" to "Borrar mis datos",
        "REVOCACION" to "Retirar un permiso",
    )

    /** Texto de ayuda por cada derecho que se puede pedir. */
    val AYUDA_DERECHO = mapOf(
        "ACCESO" to
            "Una copia de todo lo que la empresa tiene de vos, además de lo que ya ves acá.",
        "RECTIFICACION" to
            "Un dato tuyo que está mal o desactualizado. Contá cuál y cómo es el correcto.",
        "OPOSICION" to "Que dejen de usar tus datos para algo en particular. Contá para qué.",
        "SUPRESION" to
            "Que borren datos tuyos que ya no hacen falta. Lo que la ley obliga a guardar se queda.",
    )

    /** Categoría de app → nombre en castellano. */
    private val NOMBRES_CATEGORIA = mapOf(
        "trabajo" to "Apps de trabajo",
        "mensajeria" to "Mensajería",
        "red_social" to "Redes sociales",
        "juego" to "Juegos",
        "video" to "Video",
        "musica" to "Música",
        "navegador" to "Navegador",
        "correo" to "Correo",
        "productividad" to "Productividad",
        "sistema" to "Sistema del teléfono",
        "otras" to "Otras apps",
        "sin_categoria" to "Otras apps",
    )

    /** Resultado de un pedido de ubicación → texto; vacío si no hay nada que agregar. */
    private val RESULTADO_UBICACION = mapOf(
        "OBTENIDA" to "",
        "EN_CAMINO" to "en curso",
        "SIN_FIX" to "el teléfono no consiguió la posición",
        "FUERA_DE_JORNADA" to "no se tomó: estabas fuera de tu jornada",
        "SIN_CONSENTIMIENTO" to "no se tomó: no estaba tu permiso",
        "FALLO" to "no se pudo tomar",
    )

    fun nombreDeCategoria(categoria: String): String =
        NOMBRES_CATEGORIA[categoria]
            // Una categoría que el diccionario todavía no conoce: se presenta igual,
            // con la primera letra en mayúscula. Nunca se tira el dato.
            ?: categoria.replace('_', ' ').replaceFirstChar { it.uppercase() }

    /**
     * Duración en segundos → "42 min", "2h 5 min" o "2h". Se muestra en minutos
     * enteros, sin los segundos sobrantes.
     */
    fun duracion(segundos: Int): String {
        if (segundos < 60) return "menos de 1 min"
        val minutos = segundos / 60
        val horas = minutos / 60
        val resto = minutos % 60
        if (horas == 0) return "$minutos min"
        if (resto == 0) return "${horas}h"
        return "${horas}h $resto min"
    }

    /** Zona horaria de la jornada (viene en `horario`), o null si falta o no es válida. */
    fun zona(datos: JSONObject): ZoneId? {
        val horario = datos.optJSONObject("horario") ?: return null
        val id = horario.texto("zonaHoraria") ?: return null
        return runCatching { ZoneId.of(id) }.getOrNull()
    }

    /**
     * Instante ISO-8601 del servidor → texto en la zona de la jornada, con el formato
     * de TextoPantalla.momento.
     *
     * Lo que no sea un instante reconocible se deja pasar tal como vino.
     */
    fun momento(iso: String?, zona: ZoneId?): String? {
        val crudo = iso?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching { TextoPantalla.momento(Instant.parse(crudo), zona) }.getOrElse { crudo }
    }

    /**
     * `usoSemana` → una línea por día (más reciente primero), sumando los segundos
     * por app. Entradas que no traen fecha o duración se saltean.
     */
    fun usoSemana(datos: JSONObject): List<String> {
        val arr = datos.optJSONArray("usoSemana") ?: return emptyList()
        // día -> (app, segundos) de cada entrada
        val porDia = sortedMapOf<String, MutableList<Pair<String, Int>>>(reverseOrder())
        for (i in 0 until arr.length()) {
            val entrada = arr.optJSONObject(i) ?: continue
            val dia = entrada.texto("dia") ?: continue
            val segundos = entrada.optInt("segundos", 0)
            if (segundos <= 0) continue
            val categoria = entrada.texto("nombre")
                ?: entrada.texto("paquete")
                ?: nombreDeCategoria(entrada.texto("categoria") ?: "sin_categoria")
            porDia.getOrPut(dia) { mutableListOf() }.add(categoria to segundos)
        }
        return porDia.map { (dia, apps) ->
            val acumuladoPorApp = linkedMapOf<String, Int>()
            for ((nombre, segs) in apps.sortedByDescending { it.second }) {
                acumuladoPorApp[nombre] = (acumuladoPorApp[nombre] ?: 0) + segs
            }
            val detalle = acumuladoPorApp.entries.joinToString("; ") { (nombre, segs) ->
                "$nombre, ${duracion(segs)}"
            }
            "${TextoPantalla.fechaCorta(dia)}: $detalle"
        }
    }

    /**
     * `pedidosUbicacion` → quién lo pidió, cuándo, el motivo y qué pasó al final.
     * Como mucho `tope` entradas.
     */
    fun pedidos(datos: JSONObject, zona: ZoneId?, tope: Int = 8): List<String> {
        val arr = datos.optJSONArray("pedidosUbicacion") ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until minOf(arr.length(), tope)) {
            val pedido = arr.optJSONObject(i) ?: continue
            val linea = buildString {
                momento(pedido.texto("cuando"), zona)?.let { append(it).append(": ") }
                append("lo pidió ").append(pedido.texto("porQuien") ?: "tu empresa").append('.')
                pedido.texto("motivo")?.let { append(" Motivo: ").append(it.trimEnd('.')).append('.') }
                pedido.texto("resultado")?.let { resultado ->
                    RESULTADO_UBICACION[resultado]?.takeIf { it.isNotEmpty() }
                        ?.let { append(" Resultado: ").append(it).append('.') }
                }
            }
            out += linea
        }
        return out
    }

    /**
     * `consultas` → una línea por cada vez que alguien consultó los datos del empleado:
     * quién, qué, cuándo y el motivo. Como mucho `tope` entradas.
     */
    fun consultas(datos: JSONObject, zona: ZoneId?, tope: Int = 8): List<String> {
        val arr = datos.optJSONArray("consultas") ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until minOf(arr.length(), tope)) {
            val consulta = arr.optJSONObject(i) ?: continue
            val que = (consulta.texto("que") ?: "Consultó tus datos")
                .replaceFirstChar { it.lowercase() }
                .trimEnd('.')
            out += buildString {
                momento(consulta.texto("cuando"), zona)?.let { append(it).append(": ") }
                append(consulta.texto("quien") ?: "Alguien de tu empresa").append(' ').append(que).append('.')
                consulta.texto("motivo")?.let { append(" Motivo: ").append(it.trimEnd('.')).append('.') }
            }
        }
        return out
    }

    /**
     * `derechos.solicitudes` → el estado de lo que el empleado ya pidió antes, pendiente
     * o respondido. Un tipo sin nombre conocido se muestra tal cual.
     */
    fun solicitudes(datos: JSONObject, zona: ZoneId?): List<String> {
        val derechos = datos.optJSONObject("derechos") ?: return emptyList()
        val arr = derechos.optJSONArray("solicitudes") ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            val tipo = s.texto("tipo") ?: continue
            out += buildString {
                append(NOMBRE_DERECHO[tipo] ?: tipo)
                momento(s.texto("creadaAt"), zona)?.let { append(" (").append(it).append(')') }
                append(". ")
                if (s.texto("estado") == "RESPONDIDA") {
                    append("Respondida")
                    s.texto("respuesta")?.let { append(": ").append(it) }
                    if (!endsWith('.')) append('.')
                } else {
                    append("Pendiente")
                    momento(s.texto("venceAt"), zona)
                        ?.let { append(": tu empresa tiene hasta el ").append(it.substringBefore(',')).append(" para responderte") }
                    append('.')
                }
            }
        }
        return out
    }

    /** Plazo en días (`derechos.plazosDias`) para el tipo de derecho dado, si viene uno positivo. */
    fun plazoDias(datos: JSONObject, tipo: String): Int? {
        val derechos = datos.optJSONObject("derechos") ?: return null
        val plazos = derechos.optJSONObject("plazosDias") ?: return null
        val dias = plazos.optInt(tipo, -1)
        return dias.takeIf { it > 0 }
    }

    /**
     * La confirmación registrada del aviso (`aviso.confirmadoAt`) → "Confirmaste el aviso
     * de tu empresa el …". null cuando no hay una que mostrar.
     */
    fun avisoConfirmado(datos: JSONObject, zona: ZoneId?): String? {
        val aviso = datos.optJSONObject("aviso") ?: return null
        val cuando = momento(aviso.texto("confirmadoAt"), zona) ?: return null
        return "Confirmaste el aviso de tu empresa el $cuando."
    }

    /**
     * Nombre del teléfono: fabricante (con mayúscula inicial) y modelo, sin repetir el
     * fabricante cuando el modelo ya empieza con él.
     */
    fun nombreDelTelefono(fabricante: String?, modelo: String?): String? {
        val f = fabricante?.trim()?.takeIf { it.isNotEmpty() }
            ?.replaceFirstChar { it.uppercase() }
        val m = modelo?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            f != null && m != null && !m.lowercase().startsWith(f.lowercase()) -> "$f $m"
            m != null -> m
            else -> f
        }
    }

    /**
     * "Nombre, grupo. Empresa." — o null si no viene el nombre del empleado. Sin grupo
     * o sin empresa el encabezado queda más corto pero se muestra igual.
     */
    fun encabezado(datos: JSONObject): String? {
        val empleado = datos.optJSONObject("empleado") ?: return null
        val nombre = empleado.texto("nombre") ?: return null
        val grupo = empleado.texto("grupo")
        val empresa = datos.optJSONObject("empresa")?.texto("nombre")
        return buildString {
            append(nombre)
            grupo?.let { append(", ").append(it) }
            append('.')
            empresa?.let { append(' ').append(it).append('.') }
        }
    }

    /**
     * Línea del teléfono: nombre y, si viene `desde`, la fecha desde la que lo tiene.
     */
    fun equipo(datos: JSONObject, zona: ZoneId?): String? {
        val equipo = datos.optJSONObject("equipo") ?: return null
        val nombre = nombreDelTelefono(
            fabricante = equipo.texto("fabricante"),
            modelo = equipo.texto("modelo"),
        ) ?: "Teléfono de la empresa"
        val desde = momento(equipo.texto("desde"), zona)?.substringBefore(',')
        return buildString {
            append(nombre)
            desde?.let { append(". Lo tenés desde el ").append(it) }
            append('.')
        }
    }

    /** Un consentimiento tal como lo informa el servidor. */
    data class Permiso(
        val otorgado: Boolean,
        val revocable: Boolean,
        val origen: String?,
        val registradoAt: String?,
    )

    /** `consentimientos` → finalidad → consentimiento, en el orden en que llegan. */
    fun permisos(datos: JSONObject): Map<String, Permiso> {
        val arr = datos.optJSONArray("consentimientos") ?: return emptyMap()
        val out = linkedMapOf<String, Permiso>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val finalidad = c.texto("finalidad") ?: continue
            out[finalidad] = Permiso(
                otorgado = c.optBoolean("otorgado", false),
                revocable = c.optBoolean("revocable", false),
                origen = c.texto("origen"),
                registradoAt = c.texto("registradoAt"),
            )
        }
        return out
    }

    /**
     * Estado de un permiso: un retiro hecho desde esta pantalla se muestra aunque el
     * servidor todavía no lo haya confirmado; si el servidor registra que el empleado
     * lo retiró, se muestra con la fecha cuando la hay.
     */
    fun estadoPermiso(
        otorgado: Boolean,
        retiradoSinConfirmar: Boolean,
        servidor: Permiso?,
        zona: ZoneId?,
    ): String = when {
        retiradoSinConfirmar -> "Lo retiraste desde acá"
        otorgado -> "Activo"
        servidor?.origen == "EMPLEADO" && !servidor.otorgado -> {
            val fecha = momento(servidor.registradoAt, zona)?.substringBefore(',')
            if (fecha != null) "Lo retiraste el $fecha" else "Lo retiraste"
        }
        else -> "No otorgado"
    }

    /**
     * Resumen de `politicas` en una línea: qué apps están bloqueadas y cuándo, y si
     * solo se pueden usar las preinstaladas y las aprobadas. Null si no hay nada que avisar.
     */
    fun appsBloqueadas(datos: JSONObject): String? {
        val politicas = datos.optJSONObject("politicas") ?: return null
        val bloquear = politicas.optJSONArray("bloquear") ?: return null
        val nombres = mutableListOf<String>()
        for (i in 0 until bloquear.length()) {
            val item = bloquear.optJSONObject(i) ?: continue
            item.texto("nombre")?.let { nombres += it } ?: item.texto("paquete")?.let { nombres += it }
        }
        val frases = mutableListOf<String>()
        if (nombres.isNotEmpty()) {
            val cuando = if (politicas.texto("bloquearEn") == "SIEMPRE") "todo el tiempo"
            else "durante tu jornada"
            frases += "Bloqueadas $cuando: ${nombres.joinToString(", ")}"
        }
        if (politicas.optBoolean("soloPreinstaladas", false)) {
            frases += "solo se pueden usar las apps que ya venían en el equipo y las que tu empresa apruebe"
        }
        if (frases.isEmpty()) return null
        return frases.joinToString("; ") + "."
    }

    /**
     * Cuerpo del pedido de un derecho: el tipo, más el detalle si escribió algo
     * (hasta 2000 caracteres).
     */
    @Throws(JSONException::class)
    fun pedidoDeDerecho(tipo: String, detalle: String?): JSONObject =
        JSONObject().put("tipo", tipo).apply {
            val texto = detalle?.trim()?.takeIf { it.isNotEmpty() }
            if (texto != null) put("texto", texto.take(2000))
        }

    // ── helpers ───────────────────────────────────────────────────────────────

    /** String de la clave, depurado; null si falta, está en blanco o es explícitamente null. */
    private fun JSONObject.texto(clave: String): String? {
        if (isNull(clave)) return null
        return optString(clave, "").trim().takeIf { it.isNotEmpty() }
    }

    /** Claves de la respuesta que esta pantalla lee. */
    val CLAVES_LEIDAS = setOf(
        "empresa", "empleado", "equipo",
        "seRegistra", "horario", "usoSemana", "pedidosUbicacion", "politicas", "consultas", "consentimientos",
        "derechos", "aviso",
    )
}
