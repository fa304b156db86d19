package ru.rustore.sdk.install.referrer.internal

import ru.rustore.sdk.install.referrer.model.InstallReferrerException
import ru.rustore.sdk.install.referrer.model.PhoneNumber
import ru.rustore.sdk.reactive.single.SingleEmitter

internal class PhoneNumberNormalizer(private val number: PhoneNumber) :
    (SingleEmitter<PhoneNumber>) -> Unit {

    override fun invoke(emitter: SingleEmitter<PhoneNumber>) {
        try {
            // All non-digits, including a leading plus, spaces and dashes, are dropped first. For
            // example, "+7 (912) 345-67-89" becomes 79123456789 and then +79123456789.
            val digits = number.number.filter { it.isDigit() }

            // Only 10 to 15 digits are accepted. Any other length fails with
            // InvalidPhoneNumberException and emits no value.
            if (digits.length !in 10..15) {
                emitter.error(
                    InstallReferrerException.InvalidPhoneNumberException(
                        "Некорректная длина номера телефона"
                    )
                )
                return
            }

            // Преобразуем к формату E.164 с плюсом
            val normalized = when {
                // Российские номера с 8 вместо 7
                digits.startsWith("8") && digits.length == 11 ->
                    "+7" + digits.substring(1)

                // Российские номера с 7 в начале
                digits.startsWith("7") && digits.length == 11 ->
                    "+7" + digits.substring(1)

                // Американские номера
                digits.startsWith("1") && digits.length == 11 ->
                    "+1" + digits.substring(1)

                // Branches are tested in order, so the first match decides the prefix.
                digits.startsWith("9") && digits.length == 10 ->
                    "+7$digits" // Если начинается с 9 - скорее всего российский без 7

                // Номера с кодом страны в начале
                digits.startsWith("380") && digits.length == 12 -> // Украина
                    "+380" + digits.substring(3)

                digits.startsWith("375") && digits.length == 12 -> // Беларусь
                    "+375" + digits.substring(3)

                // Номера, начинающиеся с кода страны 77/76 (Казахстан)
                digits.startsWith("77") && digits.length == 11 ||
                    digits.startsWith("76") && digits.length == 11 ->
                    "+7" + digits.substring(1)

                // Уже содержит код страны без +
                digits.startsWith("00") ->
                    "+" + digits.substring(2)

                // Номера, которые уже в международном формате с +
                else -> "+$digits"
            }

            emitter.success(
                PhoneNumber(number = normalized)
            )
        } catch (javaException: Exception) {
            // Any exception is reported through the emitter instead of being thrown.
            emitter.error(javaException)
        }
    }

}
