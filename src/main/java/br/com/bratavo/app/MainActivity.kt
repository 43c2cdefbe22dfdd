/*
 * The activity draws edge to edge and hands its whole content to BrataVoApp, which reads
 * AppViewModel.tela to choose one screen: the pulsing brand splash while the view model checks the
 * session, the login, or the map. On the map, the ficha overlay is drawn over it. ToastHt comes
 * last in the same Box, so the message in AppViewModel.mensagem shows over any screen and clears
 * itself after 3.2 s.
 */
package br.com.bratavo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import br.com.bratavo.app.ui.screens.FichaOverlay
import br.com.bratavo.app.ui.screens.LoginScreen
import br.com.bratavo.app.ui.screens.MapScreen
import br.com.bratavo.app.ui.theme.BrataVoTheme
import br.com.bratavo.app.ui.theme.bg
import br.com.bratavo.app.ui.theme.surface2
import br.com.bratavo.app.ui.theme.textoForte
import br.com.bratavo.app.ui.theme.textoSec
import br.com.bratavo.app.ui.theme.verde
import br.com.bratavo.app.ui.theme.verdeTinta

import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // viewModel() in BrataVoApp's default argument gets the AppViewModel kept by this
        // activity, so the same instance and its poll survive a recreation such as rotation.
        setContent { BrataVoApp() }
    }
}

/** Mostra a tela de [AppViewModel.tela]; a ficha abre por cima do mapa e o aviso por cima de tudo. */
@Composable
fun BrataVoApp(vm: AppViewModel = viewModel()) {
    BrataVoTheme {
        Box(Modifier.fillMaxSize()) {
            // tela is Compose state, so this block recomposes whenever the view model changes
            // screens, for example from Carregando to Mapa once the first vehicle load succeeds.
            when (vm.tela) {
                Tela.Carregando -> BrandScreen()
                Tela.Login -> LoginScreen(vm)
                Tela.Mapa -> {
                    // FichaOverlay is emitted after MapScreen, so it lies on top of the map inside
                    // the Box.
                    MapScreen(vm)
                    FichaOverlay(vm)
                }
            }
            // As the Box's last child, the toast draws above whatever screen is showing, the login
            // included.
            ToastHt(vm)
        }
    }
}

/**
 * The BoxScope receiver is what lets the toast use Modifier.align to sit at the bottom center.
 */
@Composable
fun BoxScope.ToastHt(vm: AppViewModel) {
    // LaunchedEffect is keyed on msg, so a new message cancels the running timer and gets a full
    // 3.2 s of its own. Clearing to null restarts the effect, which then does nothing.
    val msg = vm.mensagem
    // Clear the message after a short delay
    LaunchedEffect(msg) { if (msg != null) { delay(3200); vm.mensagem = null } }
    AnimatedVisibility(
        visible = msg != null, modifier = Modifier.align(Alignment.BottomCenter),
        enter = slideInVertically { it } + fadeIn(), exit = slideOutVertically { it } + fadeOut()
    ) {
        Box(Modifier.fillMaxWidth().padding(16.dp).navigationBarsPadding()) {
            // msg is already null during the exit slide, so the fallback gives Text an empty
            // string then.
            Text(
                msg ?: "", modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp)).background(surface2)
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                color = textoForte, fontSize = 13.5.sp, textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun BrandScreen() {
    val transition = rememberInfiniteTransition("pulse")
    // The scale goes from 1 to 1.22 in 1100 ms, and Reverse brings it back, so one full pulse
    // takes 2200 ms.
    val scale by transition.animateFloat(
        1f, 1.22f,
        infiniteRepeatable(tween(1100, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "scale"
    )
    Box(
        Modifier.fillMaxSize().background(bg),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // scale only changes drawing, not layout, so the 96 dp circle grows without pushing
            // the texts below it.
            Box(
                Modifier.size(96.dp).scale(scale).clip(CircleShape).background(verde),
                contentAlignment = Alignment.Center
            ) {
                Text("HT", color = verdeTinta, fontSize = 34.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(24.dp))
            Text("BrataVo", color = textoForte, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Rastreamento em tempo real", color = textoSec, fontSize = 14.sp)
        }
    }
}
