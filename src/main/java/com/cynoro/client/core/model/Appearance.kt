package com.cynoro.client.core.model

/** The colour scheme the user picked: follow the system, or always light or dark. */
enum class Appearance { SYSTEM, LIGHT, DARK }
