/*
 * Maps server error lines, such as the "field: reason" text built by getDetailMessage, to
 * localized wording for the app variant chosen once when the companion initializes. The input is
 * split into lines, and each line is replaced only on an exact whole-line match in that variant's
 * table. The lines are then rejoined. The ORBIS table gives Italian text and the ANWO table
 * Spanish, while under OTHERS, and for any unmatched line, the text passes through unchanged.
 */
package com.norsatra.frontier.util

class ErrorMessageTranslator {

    enum class APP {
        ORBIS,
        ANWO,
        OTHERS
    }

    companion object {
        private val app: APP

        /**
         * Computed once per process, and a hash that matches neither case also falls back to
         * OTHERS.
         */
        init {
            // selects the translation set from the hash of the app id
            app = when ("tw.rendalia.orbis".hashCode()) {
                -881915950 -> APP.ORBIS
                582297419 -> APP.OTHERS
                else -> APP.OTHERS
            }
        }

        @JvmStatic
        fun translate(src: String?): String {
            // A null input yields an empty string rather than null.
            if (src == null) return ""

            // Dropping one trailing newline avoids an empty last entry, so "a: x\nb: y\n" becomes
            // ["a: x", "b: y"].
            var errorMessages = src.removeSuffix("\n").split("\n")

            errorMessages = errorMessages.map { message ->
                var transMessage = message

                if (app == APP.ORBIS) {
                    // Matching is case- and space-sensitive, so a line with an extra trailing
                    // space stays in English.
                    when (message) {
                        "confirmation_token: is invalid" -> {
                            transMessage =  "Codice di conferma non valido"
                        }
                        "password: must be between 8 and 128 characters long, have at least one number or special character, one upper case letter, and one lower case letter" -> {
                            transMessage = "password: minimo 8 caratteri, con almeno un numero o un carattere speciale, una lettera maiuscola e una lettera minuscola"
                        }
                        "reset_password_token: can't be blank" -> {
                            // Blank and invalid reset tokens map to the same message in this
                            // table.
                            transMessage = "II codice di conferma è errato, controllare e riprovare"
                        }
                        "reset_password_token: is invalid" -> {
                            transMessage = "II codice di conferma è errato, controllare e riprovare"
                        }
                        "email: has already been taken" -> {
                            transMessage = "email e\u0300 gia\u0300 stato preso"
                        }
                        "base: You have to confirm your account before continuing." -> {
                            transMessage = "Confermare il proprio Account prima di proseguire"
                        }
                    }
                } else if (app == APP.ANWO) {
                    when (message) {
                        "confirmation_token: is invalid" -> {
                            transMessage =  "confirmaci\u00f3n_tercera_clave: no v\u00e1lido"
                        }
                        "password: must be between 8 and 128 characters long, have at least one number or special character, one upper case letter, and one lower case letter" -> {
                            transMessage = "contrase\u00f1a: debe tener entre 8 y 128 caracteres, tener por lo menos un n\u00famero o caracteres especiales, una letra may\u00fascula y una min\u00fascula"
                        }
                        "reset_password_token: can't be blank" -> {
                            transMessage = "restablecer_contrase\u00f1a_tercera_clave: no v\u00e1lido"
                        }
                        "email: was already confirmed, please try signing in" -> {
                            transMessage = "email: ha sido confirmado, por favor intente iniciar sesi\u00f3n"
                        }
                        "reset_password_token: is invalid" -> {
                            transMessage = "restablecer_contrase\u00f1a_tercera_clave: no v\u00e1lido"
                        }
                        "base: unknown" -> {
                            // Only ANWO translates the "unknown" placeholder that getDetailMessage
                            // writes for an empty reason array.
                            transMessage = "base: desconocido"
                        }
                        "email: has already been taken" -> {
                            transMessage = "correo electr\u00f3nico: no disponible"
                        }
                        "base: You have to confirm your account before continuing." -> {
                            transMessage = "base: ebe confirmar su cuenta antes de continuar."
                        }
                    }
                }

                transMessage
            }

            // Rejoining adds no trailing newline, so the output differs from the input even when
            // nothing was translated: "a: x\n" returns "a: x".
            return errorMessages.joinToString("\n")
        }
    }
}
