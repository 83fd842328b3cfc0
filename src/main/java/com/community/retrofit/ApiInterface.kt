/*
 * Declares the Retrofit endpoints under the community/ path that the chat reads from: entities,
 * channels, message pages and replies, pinned items, suggestions, link previews, members, recent
 * files and blocks. Most methods are suspend functions returning NetworkResponse, which holds
 * either the parsed body or an ApiError. updateMessageMedia and getMessage return a Call instead,
 * so the caller must execute or enqueue it. Where a @Query argument is null, Retrofit leaves that
 * parameter out of the request. Retrofit rejects a null @Path value with an exception when it
 * builds the request.
 */
package com.community.retrofit

import com.galridex.reader.community.ChannelModel
import com.galridex.reader.community.EntitiesResponse
import com.galridex.reader.community.FileUploadResponse
import com.galridex.reader.community.FilesResponse
import com.galridex.reader.community.LinksResponse
import com.galridex.reader.community.MembersResponse
import com.galridex.reader.community.MessageModel
import com.galridex.reader.community.MessagesResponse
import com.galridex.reader.community.PinnedItemsResponse
import com.galridex.reader.community.RequestLinkPreview
import com.galridex.reader.community.SuggestionsResponse
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.retrofit.NetworkResponse
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** The community chat's API (readerapi/community/...); messages are sent over the chat socket. */
interface ApiInterface {

    /**
     * Each MultipartBody.Part in files becomes one part of a single multipart POST. An empty list
     * still sends the request, with no parts.
     */
    @Multipart
    @POST("community/files")
    fun updateMessageMedia(@Part files: List<MultipartBody.Part>): Call<FileUploadResponse>

    /**
     * Takes no arguments, so it returns the same list of entities for the signed-in session.
     */
    @GET("community/entities")
    suspend fun getEntities(): NetworkResponse<EntitiesResponse, ApiError>

    /**
     * channelUuid fills the {channel} segment of the path.
     */
    @GET("community/channels/{channel}")
    suspend fun getChannel(@Path("channel") channelUuid: String?): NetworkResponse<ChannelModel, ApiError>

    /** A page of top-level messages, newest first, before ("previous") or after ("next") [anchor]. */
    @GET("community/channels/{channel}/messages")
    suspend fun getMessages(
        @Path("channel") channelUuid: String?,
        @Query("anchor") anchor: String?,
        @Query("direction") direction: String?
    ): NetworkResponse<MessagesResponse, ApiError>

    /**
     * Returns a bare Call of MessageModel. Error bodies are not turned into ApiError here, so the
     * caller has to check the Retrofit Response itself.
     */
    @GET("community/messages/{message}")
    fun getMessage(@Path("message") messageUuid: String?): Call<MessageModel>

    /**
     * A null anchor or limit is left out of the query, and the server's defaults then decide the
     * starting point and the page size.
     */
    @GET("community/messages/{message}/replies")
    suspend fun getReplies(
        @Path("message") messageUuid: String?,
        @Query("anchor") anchor: String?,
        @Query("limit") limit: Long?
    ): NetworkResponse<MessagesResponse, ApiError>

    @GET("community/channels/{channel}/pinned")
    suspend fun getPinnedMessages(@Path("channel") channelUuid: String?): NetworkResponse<MessagesResponse, ApiError>

    /**
     * This endpoint pages by an opaque cursor rather than an anchor. A null cursor leaves the
     * parameter out.
     */
    @GET("community/entities/{entity}/pinned")
    suspend fun getEntityPinnedMessages(
        @Path("entity") entityId: String?,
        @Query("cursor") cursor: String?
    ): NetworkResponse<PinnedItemsResponse, ApiError>

    @GET("community/channels/{channel}/suggestions")
    suspend fun getSuggestions(@Path("channel") channelUuid: String?): NetworkResponse<SuggestionsResponse, ApiError>

    /**
     * The request object is serialized into the POST body by whichever converter Retrofit is
     * configured with.
     */
    @POST("community/links/preview")
    suspend fun getLinkPreviews(@Body request: RequestLinkPreview): NetworkResponse<LinksResponse, ApiError>

    /**
     * Each filter that is null is dropped from the query, so a call with only q searches without
     * the entity or channel limits.
     */
    @GET("community/members")
    suspend fun searchMembers(
        @Query("entity") entityId: String?,
        @Query("channel") channelId: String?,
        @Query("q") query: String?
    ): NetworkResponse<MembersResponse, ApiError>

    /**
     * Returns the files recently shared in the channel named by channelId.
     */
    @GET("community/channels/{channel}/files")
    suspend fun getRecentFiles(@Path("channel") channelId: String?): NetworkResponse<FilesResponse, ApiError>

    /** The channel's members by name, a page (from 0) at a time. */
    @GET("community/channels/{channel}/members")
    suspend fun getMembers(@Path("channel") channelId: String?, @Query("page") page: Int): NetworkResponse<MembersResponse, ApiError>

    /** The members this user blocked. */
    @GET("community/blocks")
    suspend fun getBlockedMembers(): NetworkResponse<MembersResponse, ApiError>

    /**
     * The server's reply body is not used, so Unit only marks success. Failures come back as
     * ApiError.
     */
    @DELETE("community/blocks/{user}")
    suspend fun unblockMember(@Path("user") userId: String?): NetworkResponse<Unit, ApiError>
}
