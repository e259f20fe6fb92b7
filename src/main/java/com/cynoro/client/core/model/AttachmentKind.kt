/*
 * Coarse attachment category that Attachment.kind derives from the content type.
 */
package com.cynoro.client.core.model

enum class AttachmentKind { IMAGE, PDF, DOCUMENT }
