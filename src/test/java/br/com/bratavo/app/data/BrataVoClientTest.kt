/*
 * Checks BrataVoClient call by call against the stub server. Each test builds new clients on the
 * same Application, so a session stored by one client is seen by the next.
 */
package br.com.bratavo.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BrataVoClient against stubs/servidor.py, which Maven starts for the tests. */
@RunWith(RobolectricTestRunner::class)
class BrataVoClientTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun client() = BrataVoClient(app)

    @Test
    fun loginPorCpfGuardaASessaoELeTodosOsCampos() = runBlocking {
        // Login by a punctuated CPF succeeds, since the identifier is sent exactly as typed.
        assertEquals(LoginResult.Ok, client().login("123.456.789-09", "frota123"))
        val veiculos = client().veiculos()
        // Six vehicles come back in server order, so veiculos[0] is the first one the server
        // lists.
        assertEquals(listOf(1, 2, 3, 4, 5, 6), veiculos.map { it.id })
        val strada = veiculos[0]
        assertEquals("RTA1B23", strada.placa)
        assertEquals(-23.5505, strada.lat!!, 0.0)
        assertEquals(54, strada.velocidade)
        assertEquals(13.8, strada.tensao!!, 0.0)
        // A null bateria here and 87 on the next vehicle show the inteiro helper passing both null
        // and numbers through.
        assertNull(strada.bateria)
        assertEquals(87, veiculos[1].bateria)
        assertEquals("caminhão", veiculos[2].tipo)
        assertTrue(veiculos[2].releCortado)
        assertFalse(veiculos[4].temPosicao)
    }

    @Test
    fun senhaErradaEInvalido() = runBlocking {
        assertEquals(LoginResult.Invalido, client().login("ana@frota.example", "errada"))
        // Any failure passes here, whether it is the missing session or a refusal by the server.
        assertTrue(runCatching { client().veiculos() }.isFailure)
    }

    @Test
    fun primeiroAcessoPedeTrocarSenha() = runBlocking {
        assertEquals(LoginResult.PrecisaTrocarSenha, client().login("98765432100", "trocar123"))
    }

    @Test
    fun servidorForaDoArEErroSemMensagem() = runBlocking {
        val servidor = System.getProperty("bratavo.servidor")
        // Nothing is expected to answer at this address, so the connection fails and login takes
        // its IOException branch, giving Erro(null). The client reads the property when it is
        // constructed, which is why it is built after the swap.
        System.setProperty("bratavo.servidor", "http://localhost:9")
        try {
            assertEquals(LoginResult.Erro(null), client().login("ana@frota.example", "frota123"))
        } finally {
            // Restores the previous address so later tests reach the stub again.
            System.setProperty("bratavo.servidor", servidor)
        }
    }

    @Test
    fun comandoBloqueiaOParadoEDeixaPendenteOEmMovimento() = runBlocking {
        val client = client()
        client.login("ana@frota.example", "frota123")
        // Vehicle 2 is cut at once with no pending block, while vehicle 7, outside this account,
        // gets false.
        assertTrue(client.comando(2, "BLOQUEAR"))
        client.veiculos().first { it.id == 2 }.let { assertTrue(it.releCortado); assertNull(it.bloqueioPendente) }
        assertTrue(client.comando(2, "DESBLOQUEAR"))
        assertFalse(client.veiculos().first { it.id == 2 }.releCortado)
        assertFalse(client.comando(7, "BLOQUEAR"))

        // Logging in again overwrites the stored token, so the same client now acts for the second
        // account.
        client.login("carla@frota.example", "carla789")
        assertTrue(client.comando(7, "BLOQUEAR"))
        // For vehicle 7 the block is accepted but left pending, and the relay stays connected.
        client.veiculos().first { it.id == 7 }.let { assertFalse(it.releCortado); assertEquals("BLOQUEAR", it.bloqueioPendente) }
    }
}
