/*
 * A two-value enum whose ordinals and compareTo put EDITOR before ADMIN.
 */
package com.cynoro.client.core.model

enum class Role { EDITOR, ADMIN }
