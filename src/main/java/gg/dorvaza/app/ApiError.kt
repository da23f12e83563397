package gg.dorvaza.app

/** Erro da resposta da API, com o código HTTP. */
class ApiError(val code: Int, message: String) : Exception(message)
