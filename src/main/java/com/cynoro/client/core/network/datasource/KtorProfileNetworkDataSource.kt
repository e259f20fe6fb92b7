/*
 * Implements the profile data source over Ktor, sending one HTTP request per method to paths
 * relative to the injected client. Each request is wrapped in apiCall, which is told the result
 * type to return. Avatar upload sends a single-part multipart form, while avatar removal and
 * account deletion ask apiCall for Unit.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.DeleteAccountRequestBody
import com.cynoro.client.core.network.dto.MeResponseBody
import com.cynoro.client.core.network.error.apiCall
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentDisposition
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

class KtorProfileNetworkDataSource(
    private val client: HttpClient,
) : ProfileNetworkDataSource {

    override suspend fun getMe(): MeResponseBody =
        apiCall { client.get("/me") }

    override suspend fun uploadAvatar(
        fileName: String,
        contentType: String?,
        content: ByteArray,
    ): MeResponseBody = apiCall {
        // The part headers name the uploaded file. A Content-Type is added to the part only when
        // the caller passes one, so null leaves it unset.
        val partHeaders = Headers.build {
            append(HttpHeaders.ContentDisposition, ContentDisposition.File.withParameter(ContentDisposition.Parameters.FileName, fileName).toString())
            contentType?.let { append(HttpHeaders.ContentType, it) }
        }
        val formData = formData {
            // The bytes go under the form field "file".
            append(key = "file", value = content, headers = partHeaders)
        }
        client.put("/me/avatar") {
            // The multipart body supplies its own Content-Type including the boundary.
            headers.remove(HttpHeaders.ContentType)
            setBody(MultiPartFormDataContent(formData))
        }
    }

    override suspend fun removeAvatar() {
        apiCall<Unit> { client.delete("/me/avatar") }
    }

    /**
     * userId is placed into the path as given, with no encoding here.
     */
    override suspend fun downloadAvatar(userId: String): ByteArray =
        apiCall { client.get("/users/$userId/avatar") }

    override suspend fun deleteAccount(password: String) {
        apiCall<Unit> {
            client.delete("/me") {
                // The password is sent in the body of the DELETE request as a
                // DeleteAccountRequestBody.
                setBody(DeleteAccountRequestBody(password))
            }
        }
    }
}
