/*
 * Shows the login form. The two fields keep their text in saveable state, and the button hands
 * both values to vm.entrar. The view model's carregandoLogin and erroLogin drive the spinner and
 * the red message, so the screen itself holds no logic for deciding results.
 */
package br.com.bratavo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.bratavo.app.AppViewModel
import br.com.bratavo.app.ui.theme.bg
import br.com.bratavo.app.ui.theme.textoForte
import br.com.bratavo.app.ui.theme.verdeTinta
import br.com.bratavo.app.ui.theme.vermelho

/** Login por e-mail ou CPF; o AppViewModel decide o resultado e a próxima tela. */
@Composable
fun LoginScreen(vm: AppViewModel) {
    // rememberSaveable keeps the typed text across configuration changes and activity recreation,
    // and the password is kept the same way.
    var identificador by rememberSaveable { mutableStateOf("") }
    var senha by rememberSaveable { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().background(bg).systemBarsPadding().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("BrataVo", color = textoForte, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(28.dp))
        // The UI tests find this field by its label text and type into it, so renaming the label
        // breaks them.
        OutlinedTextField(
            identificador, { identificador = it }, Modifier.fillMaxWidth(),
            label = { Text("E-mail ou CPF") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        Spacer(Modifier.height(12.dp))
        // The transformation changes only what is drawn; senha still holds the plain text that is
        // passed to entrar.
        OutlinedTextField(
            senha, { senha = it }, Modifier.fillMaxWidth(),
            label = { Text("Senha") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        Spacer(Modifier.height(20.dp))
        // Each tap calls entrar with the fields' current text as typed, untrimmed.
        Button({ vm.entrar(identificador, senha) }, Modifier.fillMaxWidth().height(52.dp)) {
            // While a login is in progress the label gives way to a small spinner. AppTest waits
            // for the text Entrar, so the label has to be showing for that wait to match.
            if (vm.carregandoLogin) {
                CircularProgressIndicator(Modifier.size(22.dp), color = verdeTinta, strokeWidth = 2.5.dp)
            } else {
                Text("Entrar", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Shown only while erroLogin is non-null. The spacer sits inside the block, so no gap is
        // left when there is no message. The tests match these messages by their text.
        vm.erroLogin?.let {
            Spacer(Modifier.height(14.dp))
            Text(it, color = vermelho, fontSize = 13.5.sp, textAlign = TextAlign.Center)
        }
    }
}
