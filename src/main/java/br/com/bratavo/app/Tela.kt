package br.com.bratavo.app

/** Telas do app. Carregando = validando a sessão; depois Login ou Mapa. */
enum class Tela {
    /**
     * Carregando is the initial screen while the session is checked.
     */
    Carregando, Login, Mapa
}
