package com.velletor.gebecertnfctool.model

/**
 * The server's answer to a confirmed check, filled by Gson. Image and video hold the text of a
 * JSON array of paths, such as ["/a.jpg","/b.jpg"].
 */
class Product {
    var image: String? = null
    var video: String? = null
    var openedText: String? = null
    var openedDate: String? = null
}
