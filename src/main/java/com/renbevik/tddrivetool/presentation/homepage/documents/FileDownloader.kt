/*
 * Downloads a URL into a file and reports progress as a percentage through an RxJava Observable.
 * The request runs synchronously on whichever thread subscribes. It uses 30-second connect and
 * read timeouts set on a copy of the given client.
 */
package com.renbevik.tddrivetool.presentation.homepage.documents

import io.reactivex.Observable
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class FileDownloader(
  okHttpClient: OkHttpClient
) {

  private var okHttpClient: OkHttpClient

  init {
    this.okHttpClient = okHttpClient.newBuilder()
      .connectTimeout(HTTP_TIMEOUT.toLong(), TimeUnit.SECONDS)
      .readTimeout(HTTP_TIMEOUT.toLong(), TimeUnit.SECONDS)
      .build()
  }

  fun download(url: String, file: File): Observable<Int> {
    return Observable.create<Int> { emitter ->
      val request = Request.Builder()
        .url(url)
        .build()

      val response = okHttpClient.newCall(request).execute()
      val body = response.body()
      val code = response.code()

      // Any status outside 2xx, or a missing body, throws; Observable.create passes that exception
      // to subscribers as onError.
      if (code in 200..299 && body != null) {

        val totalBytes = body.contentLength()
        val inputStream = body.byteStream()
        val fileOutputStream = FileOutputStream(file)

        fileOutputStream.use { outputStream ->
          val data = ByteArray(BUFFER_LENGTH_BYTES)
          var current = 0
          var count = inputStream.read(data)
          while (count >= 0) {
            outputStream.write(data, 0, count)
            current += count
            count = inputStream.read(data)
            // Progress counts the bytes already written, so with 16384 bytes in total, 8192
            // written gives 50. The last pass, after read returns -1, reports the full count.
            emitter.onNext((current * 100 / totalBytes).toInt())
          }
        }

        emitter.onComplete()
      } else {
        throw IllegalArgumentException("Error occurred when do http get $url")
      }
    }
  }

  companion object {
    private const val HTTP_TIMEOUT = 30
    private const val BUFFER_LENGTH_BYTES = 1024 * 8
  }

}
