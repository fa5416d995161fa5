package com.velletor.gebecertnfctool.model

/**
 * One page of the product screen: an image address, or else a video address.
 */
class ProductImage {
    var image: String? = null
    var video: String? = null
}
