package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.AttachmentResponseBody
import com.cynoro.client.core.network.error.apiCall
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentDisposition
import io.ktor.http.Headers

class KtorAttachmentNetworkDataSource(
    private val client: HttpClient,
) : AttachmentNetworkDataSource {

    override suspend fun uploadAttachment(
        listId: String,
        todoItemId: String,
        fileName: String,
        contentType: String?,
        content: ByteArray,
    ): AttachmentResponseBody = apiCall {
        val form = formData {
            // The part's own headers carry the file name; Content-Type is added only when the
            // caller supplies one, so null leaves the part without it.
            append("file", content, Headers.build {
                append("Content-Disposition",
                    ContentDisposition.File.withParameter("filename", fileName).toString())
                if (contentType != null)
                    append("Content-Type", contentType)
            })
        }
        client.post(path(listId, todoItemId)) {
            // The multipart body supplies its own Content-Type with the boundary.
            headers.remove("Content-Type")
            setBody(MultiPartFormDataContent(form))
        }
    }

    override suspend fun downloadContent(
        listId: String,
        todoItemId: String,
        attachmentId: String,
    ): ByteArray = apiCall {
        client.get("${path(listId, todoItemId)}/$attachmentId/content")
    }

    override suspend fun deleteAttachment(
        listId: String,
        todoItemId: String,
        attachmentId: String,
    ) = apiCall<Unit> {
        // Unit is passed to apiCall explicitly, so this call yields no value.
        client.delete("${path(listId, todoItemId)}/$attachmentId")
    }

    private fun path(listId: String, todoItemId: String) =
        "/lists/$listId/todo-items/$todoItemId/attachments"
}
