package br.com.bratavo.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.bratavo.app.data.BrataVoClient
import br.com.bratavo.app.data.LoginResult
import br.com.bratavo.app.data.PrecisaTrocarSenhaException
import br.com.bratavo.app.data.Veiculo
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Estado e ações da tela. Carrega a lista de veículos e a repete (poll) a cada 6 s. */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Built with the Application so it outlives any single activity, like this ViewModel.
     */
    private val client = BrataVoClient(app)

    var tela by mutableStateOf(Tela.Carregando)
        private set

    var veiculos by mutableStateOf<List<Veiculo>>(emptyList())
        private set

    var carregandoLogin by mutableStateOf(false)
        private set
    var erroLogin by mutableStateOf<String?>(null)
        private set

    /** id do veículo aberto na ficha; null = ficha fechada. */
    var veiculoSelecionadoId by mutableStateOf<Int?>(null)
        private set

    /**
     * Looked up in the current list on every read, so each poll refreshes the open sheet; null if
     * the vehicle disappears from the list.
     */
    val veiculoSelecionado: Veiculo?
        get() = veiculoSelecionadoId?.let { id -> veiculos.firstOrNull { it.id == id } }

    var enviandoComando by mutableStateOf(false)
        private set

    /** Mensagem curta (sucesso/aviso de comando) para mostrar ao usuário. */
    var mensagem by mutableStateOf<String?>(null)

    /** Se o mapa já foi ajustado aos veículos; volta a false a cada login. */
    var jaAjustouMapa = false

    private var pollJob: Job? = null

    init {
        verificarSessao()
    }

    /**
     * A successful vehicle fetch is taken as proof of a valid session; any failure, including
     * network errors, sends the user to Login.
     */
    private fun verificarSessao() {
        viewModelScope.launch {
            try {
                veiculos = client.veiculos()
                tela = Tela.Mapa
                iniciarPoll()
            } catch (e: Exception) {
                tela = Tela.Login
            }
        }
    }

    fun entrar(identificador: String, senha: String) {
        // viewModelScope runs on Main.immediate, so carregandoLogin is set before the next tap can
        // reach this check.
        if (carregandoLogin) return
        viewModelScope.launch {
            carregandoLogin = true
            erroLogin = null
            when (val r = client.login(identificador, senha)) {
                is LoginResult.Ok -> try {
                    veiculos = client.veiculos()
                    // Lets the map refit to the newly logged-in account's vehicles.
                    jaAjustouMapa = false
                    tela = Tela.Mapa
                    iniciarPoll()
                } catch (e: PrecisaTrocarSenhaException) {
                    erroLogin = "Primeiro acesso: defina sua senha no site (portal.example) e entre de novo."
                } catch (e: Exception) {
                    erroLogin = "Entrei, mas não carreguei os veículos. Tente de novo."
                }
                is LoginResult.Invalido -> erroLogin = "E-mail/CPF ou senha inválidos."
                is LoginResult.PrecisaTrocarSenha ->
                    erroLogin = "Primeiro acesso: defina sua senha no site (portal.example) e entre de novo."
                is LoginResult.Erro -> erroLogin = r.msg ?: "Erro de conexão. Verifique a internet."
            }
            carregandoLogin = false
        }
    }

    fun abrirFicha(id: Int) { veiculoSelecionadoId = id }

    fun fecharFicha() { veiculoSelecionadoId = null }

    /**
     * Bloqueio/desbloqueio do veículo. O que a ação significa depende do relé atual:
     * relé já cortado → DESBLOQUEAR (restabelece a partida);
     * caso contrário → BLOQUEAR (corta na próxima parada do motor).
     */
    fun alternarBloqueio(v: Veiculo) {
        // One command at a time; the action comes from the relay state of the Veiculo passed in.
        if (enviandoComando) return
        val tipo = if (v.releCortado) "DESBLOQUEAR" else "BLOQUEAR"
        viewModelScope.launch {
            enviandoComando = true
            // Any exception is reported as a failed send.
            val ok = try { client.comando(v.id, tipo) } catch (e: Exception) { false }
            enviandoComando = false
            mensagem = when {
                !ok -> "Não consegui enviar o comando. Tente de novo."
                tipo == "BLOQUEAR" -> "Bloqueio enviado. O motor corta na próxima parada."
                else -> "Desbloqueio enviado. A partida é liberada em instantes."
            }
            // Recarrega os veículos já, sem esperar o poll de 6 s.
            try { veiculos = client.veiculos() } catch (e: Exception) { /* ignora */ }
        }
    }

    fun sair() {
        // Cancelled first so a pending poll cannot refill the list after logout.
        pollJob?.cancel()
        client.sair()
        veiculos = emptyList()
        veiculoSelecionadoId = null
        erroLogin = null
        tela = Tela.Login
    }

    private fun iniciarPoll() {
        // Keeps a single polling loop even if login runs again.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                // Waits first, because callers have just loaded the list.
                delay(6_000)
                try { veiculos = client.veiculos() } catch (e: Exception) { /* mantém último estado */ }
            }
        }
    }
}
