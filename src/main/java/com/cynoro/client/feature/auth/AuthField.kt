/*
 * Gathers each auth field's keyboard type, IME action, capitalization and autofill settings into
 * one table keyed by enum constant.
 */
package com.cynoro.client.feature.auth

import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType

/** Auth text fields, each with its keyboard type, IME action, capitalization and autofill hint. */
internal enum class AuthField(
  val keyboardType: KeyboardType,
  val imeAction: ImeAction,
  val capitalization: KeyboardCapitalization,
  val autofill: ContentType?,
  val isPassword: Boolean = false,
) {
  /**
   * Only DisplayName capitalizes words, and only the two password fields end with Done rather than
   * Next.
   */
  DisplayName(KeyboardType.Text, ImeAction.Next, KeyboardCapitalization.Words, ContentType.PersonFullName),
  Email(KeyboardType.Email, ImeAction.Next, KeyboardCapitalization.None, ContentType.EmailAddress),
  /**
   * Password and NewPassword differ only in their autofill hint, which tells an existing password
   * apart from a new one.
   */
  Password(KeyboardType.Password, ImeAction.Done, KeyboardCapitalization.None, ContentType.Password, isPassword = true),
  NewPassword(KeyboardType.Password, ImeAction.Done, KeyboardCapitalization.None, ContentType.NewPassword, isPassword = true),
}
