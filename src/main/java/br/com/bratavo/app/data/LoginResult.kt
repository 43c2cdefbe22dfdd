/*
 * Each outcome of login maps to one case. Erro is a data class, so two Erro values with the same
 * msg compare equal, which the client tests' assertEquals relies on.
 */
package br.com.bratavo.app.data

/** Resposta do servidor ao login. */
sealed class LoginResult {
    object Ok : LoginResult()
    object Invalido : LoginResult()
    /** Primeiro acesso: a conta define a senha no site antes de usar o app. */
    object PrecisaTrocarSenha : LoginResult()
    /** Sem resposta ou erro do servidor; msg null = erro de conexão. */
    data class Erro(val msg: String?) : LoginResult()
}
