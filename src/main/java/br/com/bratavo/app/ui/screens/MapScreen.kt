/*
 * Shows a full-screen map of the fleet's vehicles under a header with a count, a color legend and
 * a logout button. The header reads vm.veiculos directly; the AndroidView factory configures
 * osmdroid once and builds the MapView, and each update pass drops every overlay and rebuilds one
 * colored dot marker per vehicle that has a position. corVeiculo and dotDrawable turn a vehicle's
 * estado into the marker icon, the same color constants feed the legend, and tapping a marker
 * calls vm.abrirFicha with that vehicle's id.
 */
package br.com.bratavo.app.ui.screens

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import br.com.bratavo.app.AppViewModel
import br.com.bratavo.app.data.Veiculo
import br.com.bratavo.app.ui.theme.bg
import br.com.bratavo.app.ui.theme.textoForte
import br.com.bratavo.app.ui.theme.textoSec
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

// cores dos estados (servem tambem para os marcadores no mapa)
private const val COR_LIGADO = 0xFF16A34A.toInt()
private const val COR_PARADO = 0xFF6B7280.toInt()
private const val COR_BLOQUEADO = 0xFFDC2626.toInt()

/**
 * Only the codes "blk" and "on" get their own color; any other estado value is drawn gray, as
 * stopped.
 */
private fun corVeiculo(v: Veiculo): Int = when (v.estado) {
    "blk" -> COR_BLOQUEADO
    "on" -> COR_LIGADO
    else -> COR_PARADO
}

// desenha um marcador circular colorido (sem depender de drawable de recurso)
private fun dotDrawable(cor: Int): Drawable {
    // Sizes are in pixels: a 42 px filled oval with a 6 px white ring, and setBounds gives the
    // drawable an explicit drawing rectangle of the same size.
    val tamanho = 42
    return GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(cor)
        setStroke(6, 0xFFFFFFFF.toInt())
        setSize(tamanho, tamanho)
        setBounds(0, 0, tamanho, tamanho)
    }
}

@Composable
fun MapScreen(vm: AppViewModel) {
    Column(Modifier.fillMaxSize().background(bg)) {
        // faixa superior
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("FrotaViva", color = textoForte, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Counts with the same temPosicao test the map update uses, so the number matches
                // the markers drawn.
                val comPos = vm.veiculos.count { it.temPosicao }
                Text(
                    "$comPos veículo(s) no mapa",
                    color = textoSec,
                    fontSize = 12.5.sp
                )
            }
            // The legend dots reuse the marker color constants (green, gray, red), so they stay in
            // step with corVeiculo.
            Legenda(COR_LIGADO)
            Spacer(Modifier.width(8.dp)); Legenda(COR_PARADO)
            Spacer(Modifier.width(8.dp)); Legenda(COR_BLOQUEADO)
            IconButton(onClick = vm::sair) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Sair", tint = textoSec)
            }
        }

        // mapa
        Box(Modifier.weight(1f).fillMaxWidth()) {
            AndroidView(
                // The MapView paints its tiles past its own bounds, over the top row, unless clipped.
                modifier = Modifier.fillMaxSize().clipToBounds(),
                factory = {
                    // identifica o app e define o cache de tiles
                    Configuration.getInstance().apply {
                        // The osmdroid Configuration is a process-wide singleton and is set here,
                        // before the MapView is built, so tiles are requested with the app's
                        // package name as user agent and cached under cacheDir.
                        userAgentValue = it.packageName
                        osmdroidBasePath = File(it.cacheDir, "osmdroid")
                        osmdroidTileCache = File(osmdroidBasePath, "tiles")
                    }
                    MapView(it).apply {
                        setTileSource(TileSourceFactory.MAPNIK)
                        setMultiTouchControls(true)
                        setUseDataConnection(true)
                        controller.setZoom(4.0)
                        controller.setCenter(GeoPoint(-15.80, -47.90)) // Brasil como referencia inicial
                        // Starts the map here; the matching onPause runs in onRelease when the
                        // view leaves composition.
                        onResume()
                    }
                },
                onRelease = { it.onPause() },
                update = { mapa ->
                    mapa.overlays.clear()
                    val pontos = mutableListOf<GeoPoint>()
                    vm.veiculos.forEach { v ->
                        if (!v.temPosicao) return@forEach
                        // The !! operators rely on the temPosicao check above; vehicles without a
                        // position are skipped and get no marker.
                        val ponto = GeoPoint(v.lat!!, v.lng!!)
                        pontos.add(ponto)
                        val marcador = Marker(mapa).apply {
                            position = ponto
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                            icon = dotDrawable(corVeiculo(v))
                            title = v.nome
                            // Returning true tells osmdroid the tap was handled.
                            setOnMarkerClickListener { _, _ ->
                                vm.abrirFicha(v.id)
                                true
                            }
                        }
                        // Markers are rebuilt from scratch on every update because the overlays
                        // were cleared first; nothing from the previous pass is reused.
                        mapa.overlays.add(marcador)
                    }
                    // ajusta o enquadramento apenas na primeira carga com veiculos
                    if (!vm.jaAjustouMapa && pontos.isNotEmpty()) {
                        // Posted to the view's message queue, so the framing runs after the
                        // current update and layout pass.
                        mapa.post {
                            // A single point gives a zero-size box, so it uses a fixed zoom of 15
                            // centered on that vehicle instead.
                            if (pontos.size == 1) {
                                mapa.controller.setZoom(15.0)
                                mapa.controller.setCenter(pontos[0])
                            } else {
                                // Scale 1.3 widens the box around all points by 30 percent before
                                // the animated zoom with a 60 px border; for example, a box
                                // spanning 1.0 degree of latitude becomes 1.3 degrees.
                                val area = BoundingBox.fromGeoPoints(pontos)
                                    .increaseByScale(1.3f)
                                mapa.zoomToBoundingBox(area, true, 60)
                            }
                        }
                        // Set right away, not inside the posted block, so updates that arrive
                        // before the post runs already see the flag and skip the fit.
                        vm.jaAjustouMapa = true
                    }
                    mapa.invalidate()
                }
            )
        }
    }
}

@Composable
private fun Legenda(cor: Int) {
    // An 11 dp circle filled with the given ARGB color, used as a legend key.
    Box(
        Modifier
            .size(11.dp)
            .clip(CircleShape)
            .background(Color(cor))
    )
}
