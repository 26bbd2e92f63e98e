// Stand-in for the XAR client library's checksum algorithms (com.raltalor.xar), see README "Stand-ins".
package com.raltalor.xar.toc.model

enum class ChecksumAlgorithm { MD5, SHA1 }
