/*
 * Talks JSON over HTTP to the fleet server. login stores the returned bearer token in private
 * preferences, and every later call through chamar attaches it, so veiculos and comando work only
 * after a successful login and until sair removes the token. Each public call moves to the IO
 * dispatcher, sends one request and turns the status code into a result or an exception. veiculo
 * maps each array entry to a Veiculo, and the small JSONObject helpers turn absent or null fields
 * into Kotlin nulls.
 */
package br.com.bratavo.app.data

import android.app.Application
import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** O servidor pede que a conta defina a senha no site antes de ver os veículos. */
class PrecisaTrocarSenhaException : Exception("Primeiro acesso")

/**
 * Cliente do servidor BrataVo. O endereço vem da propriedade de sistema bratavo.servidor (testes e
 * a partida apontam para stubs/servidor.py); sem ela, o portal. A sessão fica nas SharedPreferences,
 * então a próxima abertura do app vai direto ao mapa.
 */
class BrataVoClient(app: Application) {

    private val prefs = app.getSharedPreferences("bratavo", Context.MODE_PRIVATE)
    /**
     * Read once per instance, so a change to the system property affects only clients built
     * afterwards; the client test relies on this when it swaps the address.
     */
    private val servidor = System.getProperty("bratavo.servidor") ?: "https://portal.example"

    private class Resposta(val codigo: Int, val corpo: JSONObject)

    /**
     * Each call is one blocking request: a POST with a JSON body when envio is given (setting
     * doOutput makes it a POST), otherwise a GET. Non-JSON bodies and missing error streams both
     * become an empty object, so callers decide on codigo alone; an HTML 502 page, for example,
     * yields Resposta(502, {}). Network failures propagate as IOException.
     */
    private fun chamar(caminho: String, envio: JSONObject? = null): Resposta {
        val con = URL(servidor + caminho).openConnection() as HttpURLConnection
        try {
            con.connectTimeout = 10_000
            con.readTimeout = 15_000
            // The token is sent whenever one is stored, on the login request too.
            prefs.getString(SESSAO, null)?.let { con.setRequestProperty("Authorization", "Bearer $it") }
            if (envio != null) {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                con.outputStream.use { it.write(envio.toString().toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the reply. Bodies for status
            // 400 and up come from errorStream, which may be null and then leaves texto null.
            val codigo = con.responseCode
            val texto = (if (codigo < 400) con.inputStream else con.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            // Uma página de erro que não é JSON chega como corpo vazio; vale o código.
            val corpo = texto?.takeIf { it.trimStart().startsWith("{") }?.let(::JSONObject)
            return Resposta(codigo, corpo ?: JSONObject())
        } finally {
            con.disconnect()
        }
    }

    suspend fun login(identificador: String, senha: String): LoginResult = withContext(Dispatchers.IO) {
        val r = try {
            chamar("/api/login", JSONObject().put("identificador", identificador).put("senha", senha))
        } catch (e: IOException) {
            return@withContext LoginResult.Erro(null)
        }
        // Any code other than 200, 401 and 403, such as 500, becomes Erro with a message, while
        // Erro(null) is kept for a failed connection.
        when (r.codigo) {
            200 -> {
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so a veiculos call made right after sees the session.
                prefs.edit().putString(SESSAO, r.corpo.getString("token")).apply()
                LoginResult.Ok
            }
            401 -> LoginResult.Invalido
            403 -> LoginResult.PrecisaTrocarSenha
            else -> LoginResult.Erro("O servidor respondeu ${r.codigo}. Tente mais tarde.")
        }
    }

    /** Os veículos da conta; lança sem sessão, com a sessão recusada ou sem rede. */
    suspend fun veiculos(): List<Veiculo> = withContext(Dispatchers.IO) {
        // Fails before any network use when no token is stored.
        if (prefs.getString(SESSAO, null) == null) throw IllegalStateException("Sem sessão")
        val r = chamar("/api/veiculos")
        when (r.codigo) {
            // Keeps the server's array order. Each entry goes through veiculo, which throws
            // JSONException if a required field is missing.
            200 -> r.corpo.getJSONArray("veiculos").let { a -> List(a.length()) { veiculo(a.getJSONObject(it)) } }
            403 -> throw PrecisaTrocarSenhaException()
            else -> throw IOException("O servidor respondeu ${r.codigo}")
        }
    }

    /** tipo: "BLOQUEAR" ou "DESBLOQUEAR"; true quando o servidor aceitou o comando. */
    suspend fun comando(id: Int, tipo: String): Boolean = withContext(Dispatchers.IO) {
        // Any other status gives false, but a network failure still throws IOException from
        // chamar.
        chamar("/api/veiculos/$id/comando", JSONObject().put("tipo", tipo)).codigo == 200
    }

    fun sair() {
        prefs.edit().remove(SESSAO).apply()
    }

    /**
     * Fields read with getInt, getString or getBoolean are required. The rest go through the
     * helpers below and come back null, so "bateria": null gives bateria = null.
     */
    private fun veiculo(o: JSONObject) = Veiculo(
        id = o.getInt("id"),
        nome = o.getString("nome"),
        placa = o.texto("placa"),
        lat = o.numero("lat"),
        lng = o.numero("lng"),
        ignicao = o.getBoolean("ignicao"),
        velocidade = o.getInt("velocidade"),
        releCortado = o.getBoolean("releCortado"),
        bloqueioPendente = o.texto("bloqueioPendente"),
        vistoHumano = o.texto("vistoHumano"),
        desde = o.texto("desde"),
        tipo = o.getString("tipo"),
        satelites = o.inteiro("satelites"),
        energia = o.texto("energia"),
        tensao = o.numero("tensao"),
        bateria = o.inteiro("bateria"),
    )

    // isNull também vale para o campo ausente.
    private fun JSONObject.texto(k: String) = if (isNull(k)) null else getString(k)
    private fun JSONObject.numero(k: String) = if (isNull(k)) null else getDouble(k)
    private fun JSONObject.inteiro(k: String) = if (isNull(k)) null else getInt(k)

    private companion object {
        const val SESSAO = "sessao"
    }
}
