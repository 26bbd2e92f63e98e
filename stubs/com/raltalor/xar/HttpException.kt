// Stand-in for the XAR client library (com.raltalor.xar): a reply that is not 2xx.
package com.raltalor.xar

import okhttp3.Response

class HttpException(val response: Response) : RuntimeException("HTTP ${response.code} ${response.message}")
