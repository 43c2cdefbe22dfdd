/*
 * Renders a full-screen vehicle detail sheet that slides up from the bottom while the view model
 * exposes a selected vehicle. FichaOverlay reads vm.veiculoSelecionado and keeps the last non-null
 * vehicle in remembered state. It passes that vehicle to FichaConteudo, which draws a header
 * tinted by the vehicle's state, three metric tiles, and the lock button. Colour, label and icon
 * come from small mappings over the estado and tipo strings. The system back button and the
 * on-screen arrow both call vm.fecharFicha, while the lock button calls vm.alternarBloqueio.
 */
package br.com.bratavo.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.SatelliteAlt
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.bratavo.app.AppViewModel
import br.com.bratavo.app.data.Veiculo
import br.com.bratavo.app.ui.theme.bg
import br.com.bratavo.app.ui.theme.surface1
import br.com.bratavo.app.ui.theme.surface2
import br.com.bratavo.app.ui.theme.textoForte
import br.com.bratavo.app.ui.theme.textoSec
import br.com.bratavo.app.ui.theme.verde
import br.com.bratavo.app.ui.theme.vermelho

/**
 * These state colours feed the header gradient, icon tint and status dot; CorParado is also reused
 * as the lock button colour while a command is pending.
 */
private val CorLigado = Color(0xFF16A34A)
private val CorParado = Color(0xFF6B7280)
private val CorBloqueado = Color(0xFFDC2626)

/**
 * "blk" is checked first and "on" second; any other estado, including an unknown or empty string,
 * falls back to the parked colour.
 */
private fun corEstado(v: Veiculo): Color = when (v.estado) {
    "blk" -> CorBloqueado
    "on" -> CorLigado
    else -> CorParado
}

/**
 * Uses the same three-way split as corEstado, so the label and the colour always agree; an
 * unrecognised estado reads "Parado".
 */
private fun rotuloEstado(v: Veiculo): String = when (v.estado) {
    "blk" -> "Bloqueado"
    "on" -> "Ligado"
    else -> "Parado"
}

/**
 * Case-sensitive substring checks run in order, so a tipo containing both "moto" and "caminh" gets
 * the motorcycle icon; anything else, including an empty string, gets the car icon.
 */
private fun iconeVeiculo(tipo: String): ImageVector = when {
    tipo.contains("moto") -> Icons.Filled.TwoWheeler
    tipo.contains("caminh") -> Icons.Filled.LocalShipping
    else -> Icons.Filled.DirectionsCar
}

/**
 * Ficha do veículo selecionado — desliza de baixo.
 */
@Composable
fun FichaOverlay(vm: AppViewModel) {
    // A null selection is what closes the sheet; visibility, back handling and the cached content
    // below all key off it.
    val v = vm.veiculoSelecionado
    // Guarda o último não-nulo pra animação de saída ainda ter conteúdo.
    var ultimo by remember { mutableStateOf(v) }
    // Written during composition rather than in an effect, so the cache is already current on the
    // frame where the sheet becomes visible.
    if (v != null) ultimo = v

    // Back is intercepted only while the sheet is open; otherwise the press goes to whatever
    // handler sits beneath.
    BackHandler(enabled = v != null) { vm.fecharFicha() }

    // slideInVertically { it } offsets the content by its full height, so the sheet enters from
    // below the screen and leaves the same way.
    AnimatedVisibility(
        visible = v != null,
        enter = slideInVertically { it } + fadeIn(),
        exit = slideOutVertically { it } + fadeOut()
    ) {
        // ultimo is null only before the first selection; after closing, it still holds the
        // previous vehicle, so the exit animation has content to draw.
        ultimo?.let { FichaConteudo(it, vm) }
    }
}

@Composable
private fun FichaConteudo(v: Veiculo, vm: AppViewModel) {
    // This single colour drives the header gradient, the icon circle, the icon tint, the status
    // dot and the state label.
    val cor = corEstado(v)
    // The whole sheet scrolls as one column, so on short screens the header scrolls away with the
    // rest.
    Column(
        Modifier
            .fillMaxSize()
            .background(bg)
            .verticalScroll(rememberScrollState())
    ) {
        // ── Cabeçalho com degradê da cor do estado ──
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
                .background(
                    Brush.verticalGradient(listOf(cor.copy(alpha = 0.32f), bg))
                )
                .statusBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(top = 4.dp, bottom = 22.dp)
        ) {
            // In the header box, statusBarsPadding is applied after background, so the gradient
            // extends behind the status bar while the row is pushed below it.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(surface2)
                        .clickable { vm.fecharFicha() },
                    Alignment.Center
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar", Modifier.size(22.dp), textoForte) }
                // The weighted spacer pushes the "visto" text to the right edge; that text is left
                // out when vistoHumano is null.
                Spacer(Modifier.weight(1f))
                v.vistoHumano?.let {
                    Text("visto $it", color = textoSec, fontSize = 12.5.sp)
                }
            }

            Column(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier.size(76.dp).clip(CircleShape).background(cor.copy(alpha = 0.18f)),
                    Alignment.Center
                ) {
                    Icon(iconeVeiculo(v.tipo), null, Modifier.size(40.dp), tint = cor)
                }
                Spacer(Modifier.height(12.dp))
                Text(v.nome, color = textoForte, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(9.dp).clip(CircleShape).background(cor))
                    Spacer(Modifier.width(6.dp))
                    Text(rotuloEstado(v), color = cor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // The plate is appended after a middle dot on the same line only when placa is
                    // non-null.
                    v.placa?.let { Text("  ·  $it", color = textoSec, fontSize = 14.sp) }
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        // ── Três métricas ──
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // velocidade is shown as-is with a fixed km/h label; no conversion or rounding happens
            // here.
            StatTile(Modifier.weight(1f), Icons.Filled.Speed, "${v.velocidade}", "km/h")
            // The value and its label come from functions with the same fallback order, so both
            // describe the same source field.
            StatTile(Modifier.weight(1f), Icons.Filled.Bolt, energiaValor(v), energiaRotulo(v))
            StatTile(Modifier.weight(1f), Icons.Filled.SatelliteAlt, sinalValor(v), "sinal GPS")
        }

        Spacer(Modifier.height(24.dp))

        // ── Botão de bloqueio ──
        BotaoBloqueio(v, vm)

        Spacer(Modifier.height(10.dp))
        Text(
            "O bloqueio corta a partida do motor na próxima parada. " +
                "A segurança é feita pelo rastreador, não pelo app.",
            Modifier.fillMaxWidth().padding(horizontal = 28.dp),
            color = textoSec, fontSize = 12.sp, textAlign = TextAlign.Center
        )
        // navigationBarsPadding adds the system inset to this gap, keeping the disclaimer text
        // clear of the navigation bar.
        Spacer(Modifier.height(24.dp).navigationBarsPadding())
    }
}

@Composable
private fun StatTile(modifier: Modifier, icon: ImageVector, valor: String, rotulo: String) {
    // The caller's modifier carries weight(1f), so the three tiles split the row width equally;
    // the padding after background is inner spacing.
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(surface1)
            .padding(horizontal = 8.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = textoSec)
        Spacer(Modifier.height(8.dp))
        Text(valor, color = textoForte, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(2.dp))
        Text(rotulo, color = textoSec, fontSize = 11.5.sp, textAlign = TextAlign.Center)
    }
}

@Composable
private fun BotaoBloqueio(v: Veiculo, vm: AppViewModel) {
    // releCortado is taken as the relay's current state and decides which action the button
    // offers.
    val bloqueado = v.releCortado
    // A request counts as pending only while its direction differs from the relay state. For
    // example, "BLOQUEAR" with releCortado false gives true != false, so it is pending; once
    // releCortado becomes true, it stops being pending even if the field is still set. Any other
    // non-null value is read as an unlock request.
    val pendente = v.bloqueioPendente != null &&
        ((v.bloqueioPendente == "BLOQUEAR") != v.releCortado)
    // Clicks are disabled while a command is being sent or while a request still awaits the
    // vehicle.
    val ativo = !vm.enviandoComando && !pendente

    // When inactive, the row paints surface2 instead, so this colour shows only when the button is
    // clickable.
    val cor = when {
        pendente -> CorParado
        bloqueado -> verde
        else -> vermelho
    }
    // enviandoComando is checked first, so "Enviando…" overrides the pending title.
    val titulo = when {
        vm.enviandoComando -> "Enviando…"
        pendente -> "Comando em andamento…"
        bloqueado -> "Desbloquear motor"
        else -> "Bloquear motor"
    }
    // This subtitle ignores enviandoComando, so while sending it still shows the lock or unlock
    // subtitle.
    val sub = when {
        pendente -> "Aguardando o veículo parar pra confirmar"
        bloqueado -> "Libera a partida do veículo"
        else -> "Corta a partida na próxima parada"
    }
    // The icon shows the action offered: an open padlock when the motor is currently blocked.
    val icone = if (bloqueado) Icons.Filled.LockOpen else Icons.Filled.Lock

    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (ativo) cor else surface2)
            .clickable(enabled = ativo) { vm.alternarBloqueio(v) }
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // While sending, the spinner replaces the padlock icon.
        if (vm.enviandoComando) {
            CircularProgressIndicator(Modifier.size(24.dp), color = textoForte, strokeWidth = 2.5.dp)
        } else {
            Icon(icone, null, Modifier.size(26.dp), tint = if (ativo) Color.White else textoSec)
        }
        Spacer(Modifier.width(14.dp))
        Column {
            Text(titulo, color = if (ativo) Color.White else textoForte, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(sub, color = if (ativo) Color.White.copy(alpha = 0.85f) else textoSec, fontSize = 12.5.sp)
        }
    }
}

private fun energiaValor(v: Veiculo): String = when {
    // The format uses the default locale, then swaps a dot for a comma. For example, 12.46 becomes
    // "12.5" and then "12,5V"; in a comma-decimal locale, the replace finds nothing to change.
    v.tensao != null -> String.format("%.1f", v.tensao).replace('.', ',') + "V"
    v.energia != null -> v.energia
    v.bateria != null -> "${v.bateria}%"
    else -> "—"
}

/**
 * Follows the same precedence as energiaValor (tensao, then energia, then bateria); when all three
 * are null, the label falls back to "energia" beside a dash.
 */
private fun energiaRotulo(v: Veiculo): String = when {
    v.tensao != null -> "bateria"
    v.energia != null -> "energia"
    v.bateria != null -> "rastreador"
    else -> "energia"
}

/**
 * A count of 7 shows as "7 sat"; a null count shows a dash.
 */
private fun sinalValor(v: Veiculo): String =
    v.satelites?.let { "$it sat" } ?: "—"
